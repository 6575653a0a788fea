/*
 * Exposes a CircularRevealWidget's reveal info as a Property named circularReveal, so an animator
 * can read and write it through getRevealInfo and setRevealInfo. The target object must implement
 * that interface.
 */
package circularreveal;

import android.util.Property;

import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;

public final class CircularRevealProperty
extends Property {
    public static final CircularRevealProperty CIRCULAR_REVEAL = new CircularRevealProperty(RevealInfo.class, "circularReveal");

    public CircularRevealProperty(Class clazz, String name) {
        super(clazz, name);
    }

    @Override
    public Object get(Object object) {
        return ((CircularRevealWidget) object).getRevealInfo();
    }

    @Override
    public void set(Object object, Object value) {
        ((CircularRevealWidget) object).setRevealInfo((RevealInfo) value);
    }
}
