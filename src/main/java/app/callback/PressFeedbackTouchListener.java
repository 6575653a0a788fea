/*
 * Gives press feedback on an enabled ConstraintLayout button. On touch down it swaps in the
 * pressed background and fades the icon to 45% alpha. On up or cancel it clears the background and
 * restores full opacity.
 */
package app.callback;

import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.constraintlayout.widget.ConstraintLayout;

    public final class PressFeedbackTouchListener implements View.OnTouchListener {
        public final ConstraintLayout button;
        public final int pressedBackground;
        public final ImageView icon;

        public PressFeedbackTouchListener(ConstraintLayout button, int pressedBg, ImageView icon) {
            this.button = button;
            this.pressedBackground = pressedBg;
            this.icon = icon;
        }

        @Override
        public final boolean onTouch(View v, MotionEvent event) {
            // Returning false in every case leaves the touch unconsumed, so the view's normal
            // click handling still runs; a disabled button gets no visual change.
            if (!button.isEnabled()) {
                return false;
            }
            switch (event.getAction()) {
                case MotionEvent.ACTION_DOWN: {
                    button.setBackgroundResource(pressedBackground);
                    icon.setAlpha(0.45f);
                    return false;
                }
                case MotionEvent.ACTION_UP:
                case MotionEvent.ACTION_CANCEL: {
                    button.setBackgroundResource(0);
                    icon.setAlpha(1f);
                    return false;
                }
                default: {
                    return false;
                }
            }
        }
    }
