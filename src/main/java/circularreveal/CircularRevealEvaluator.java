/*
 * Interpolates a circular reveal between two RevealInfo values for property animation, moving the
 * centre and radius linearly with the fraction.
 */
package circularreveal;

import android.animation.TypeEvaluator;

import com.google.android.material.math.MathUtils;
import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;

public final class CircularRevealEvaluator
implements TypeEvaluator {
    public static final CircularRevealEvaluator INSTANCE = new CircularRevealEvaluator();
    public final RevealInfo revealInfo = new RevealInfo(0f, 0f, 0f);

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        RevealInfo start = (RevealInfo) startValue;
        RevealInfo end = (RevealInfo) endValue;
        float centerX = MathUtils.lerp(start.centerX, end.centerX, fraction);
        float centerY = MathUtils.lerp(start.centerY, end.centerY, fraction);
        float radius = MathUtils.lerp(start.radius, end.radius, fraction);
        // Every call returns the same mutable object held by the shared instance, so a caller must
        // copy it to keep a frame's value. Example: a radius going from 0 to 100 at fraction 0.25
        // gives 25.
        RevealInfo revealInfo = this.revealInfo;
        revealInfo.centerX = centerX;
        revealInfo.centerY = centerY;
        revealInfo.radius = radius;
        return revealInfo;
    }
}
