/*
 * Contract for an object drawn with a circular reveal. It holds the reveal geometry, a scrim
 * colour and an overlay drawable, draws to a Canvas, and can build and destroy a reveal cache.
 */
package circularreveal;

import android.graphics.Canvas;
import android.graphics.drawable.Drawable;

import com.google.android.material.circularreveal.CircularRevealWidget.RevealInfo;

public interface CircularRevealWidget {
    public void buildCircularRevealCache();

    public int getCircularRevealScrimColor();

    public RevealInfo getRevealInfo();

    public void destroyCircularRevealCache();

    public void draw(Canvas canvas);

    public boolean isOpaque();

    public void setCircularRevealOverlayDrawable(Drawable drawable);

    public void setCircularRevealScrimColor(int color);

    public void setRevealInfo(RevealInfo revealInfo);
}
