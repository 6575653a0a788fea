/*
 * Draws a white outline that touch can move or resize within the view's bounds, and passes double
 * taps to a reset listener. A touch-down picks which edges follow the finger. Each move shifts
 * those edges by the finger's change since the last event, and the new rectangle is kept only if
 * it stays valid.
 */
package widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/** The crop rectangle over the camera preview: drag inside to move, drag an edge or corner to resize, double tap to reset. */
public class ResizableRectangleView extends View {
    public interface OnResetListener {
        void onReset();
    }

    private final Rect rect = new Rect();
    private final Paint paint = new Paint();
    private final GestureDetector detector;
    /**
     * Serves as the touch tolerance and the minimum side length, 32 dp; the stroke is an eighth of
     * it, 4 dp.
     */
    private final float slop = 32 * getResources().getDisplayMetrics().density;
    private OnResetListener resetListener;
    private boolean left, top, right, bottom;
    private float lastX, lastY;

    public ResizableRectangleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(slop / 8);
        detector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (resetListener != null) {
                    resetListener.onReset();
                }
                return true;
            }
        });
    }

    public void setRect(Rect r) {
        rect.set(r);
        invalidate();
    }

    public Rect getRect() {
        // Returns a copy, so callers cannot change the drawn rectangle except through setRect.
        return new Rect(rect);
    }

    public void setOnResetListener(OnResetListener listener) {
        resetListener = listener;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawRect(rect, paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent e) {
        // Every event is fed to the detector so it can spot double taps; the drag handling below
        // still runs for those events.
        detector.onTouchEvent(e);
        float x = e.getX(), y = e.getY();
        if (e.getActionMasked() == MotionEvent.ACTION_DOWN) {
            left = Math.abs(x - rect.left) < slop;
            // When a touch is near both vertical edges, as in a rectangle narrower than twice the
            // slop, left wins; top wins over bottom in the same way.
            right = !left && Math.abs(x - rect.right) < slop;
            top = Math.abs(y - rect.top) < slop;
            bottom = !top && Math.abs(y - rect.bottom) < slop;
            // A touch inside the rectangle but away from every edge moves it whole. A touch
            // outside and far from the edges moves nothing.
            if (!(left || right || top || bottom) && rect.contains((int) x, (int) y)) {
                left = right = top = bottom = true;
            }
        } else if (e.getActionMasked() == MotionEvent.ACTION_MOVE) {
            int dx = (int) (x - lastX), dy = (int) (y - lastY);
            Rect r = new Rect(rect.left + (left ? dx : 0), rect.top + (top ? dy : 0), rect.right + (right ? dx : 0),
                    rect.bottom + (bottom ? dy : 0));
            // A move is dropped whole, not clamped, when a side would fall below slop or the
            // rectangle would leave the view. For example, in a 300-wide view, dragging a
            // rectangle whose right edge is at 290 by +20 is ignored.
            if (r.width() >= slop && r.height() >= slop && r.left >= 0 && r.top >= 0 && r.right <= getWidth()
                    && r.bottom <= getHeight()) {
                setRect(r);
            }
        }
        // Updated after every event, even a refused move, so the refused change is not applied
        // later.
        lastX = x;
        lastY = y;
        return true;
    }
}
