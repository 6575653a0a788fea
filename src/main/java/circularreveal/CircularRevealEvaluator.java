package circularreveal;

import android.animation.TypeEvaluator;

import common.Utils;

/**
 * Interpolates RevealInfo values between a start and an end by the animation fraction.
 */
public final class CircularRevealEvaluator
implements TypeEvaluator {
    public static final CircularRevealEvaluator INSTANCE = new CircularRevealEvaluator();
    public final RevealInfo revealInfo = new RevealInfo();

    @Override
    public Object evaluate(float fraction, Object startValue, Object endValue) {
        RevealInfo start = (RevealInfo) startValue;
        RevealInfo end = (RevealInfo) endValue;
        float centerX = Utils.lerp(start.centerX, end.centerX, fraction);
        float centerY = Utils.lerp(start.centerY, end.centerY, fraction);
        float radius = Utils.lerp(start.radius, end.radius, fraction);
        // One shared RevealInfo is reused on every call, so a caller that keeps the result sees it
        // change on the next frame.
        RevealInfo revealInfo = this.revealInfo;
        revealInfo.centerX = centerX;
        revealInfo.centerY = centerY;
        revealInfo.radius = radius;
        return revealInfo;
    }
}
