/*
 * Exposes a CircularRevealWidget's scrim colour as a named Integer Property so it can be animated.
 * set unboxes the value into the widget's int setter, and the target must implement that
 * interface.
 */
package circularreveal;

import android.util.Property;

public final class CircularRevealScrimColorProperty
extends Property {
    public static final CircularRevealScrimColorProperty CIRCULAR_REVEAL_SCRIM_COLOR = new CircularRevealScrimColorProperty(Integer.class, "circularRevealScrimColor");

    public CircularRevealScrimColorProperty(Class clazz, String name) {
        super(clazz, name);
    }

    @Override
    public Object get(Object object) {
        return ((CircularRevealWidget) object).getCircularRevealScrimColor();
    }

    @Override
    public void set(Object object, Object value) {
        ((CircularRevealWidget) object).setCircularRevealScrimColor((Integer) value);
    }
}
