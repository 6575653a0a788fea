/*
 * On a long press inside a list, checks whether the press landed on empty space and, if so, puts
 * the owning fragment into selection mode. Kind 0 expects a TabFirstFragment and hit-tests the
 * RecyclerView children by hand. Any other kind expects a TabThirdFragment and asks its ListView
 * which row lies under the finger. Neither branch does anything when the fragment is already in
 * selection mode.
 */
package app.callback;

import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import fragment.TabFirstFragment;
import fragment.TabThirdFragment;

    // 长按列表空白处的手势监听
    public final class LongPressListener extends GestureDetector.SimpleOnGestureListener {
        public final int kind;
        public final Fragment f;

        public LongPressListener(Fragment f, int kind) {
            this.kind = kind;
            this.f = f;
        }

        @Override
        public final void onLongPress(MotionEvent e) {
            // f is cast according to kind, so kind 0 must be paired with a TabFirstFragment and
            // every other value with a TabThirdFragment, or the cast throws.
            switch(kind) {
                case 0:
                    TabFirstFragment tabFirst = (TabFirstFragment) f;
                    if (!tabFirst.selectionMode) {
                        RecyclerView recyclerView = tabFirst.recyclerView;
                        View target = null;
                        float touchX = e.getX();
                        float touchY = e.getY();
                        // 遍历所有子View做坐标命中检测
                        for (int i = recyclerView.getChildCount() - 1; i >= 0; i--) {
                            View child = recyclerView.getChildAt(i);
                            float translationX = child.getTranslationX();
                            float translationY = child.getTranslationY();
                            float left = child.getLeft() + translationX;
                            float right = child.getRight() + translationX;
                            float top = child.getTop() + translationY;
                            float bottom = child.getBottom() + translationY;
                            if (touchX >= left &&
                                touchX <= right &&
                                touchY >= top &&
                                touchY <= bottom) {
                                target = child;
                                break;
                            }
                        }
                        if (target == null) {
                            tabFirst.enterSelectionMode();
                        }
                    }
                    break;
                default:
                    TabThirdFragment tabThird = (TabThirdFragment) f;
                    if (!tabThird.selectMode) {
                        int x = (int) e.getX();
                        float y = e.getY();
                        int position = tabThird.fileListView.pointToPosition(x, (int) y);
                        // pointToPosition returns -1 when no row covers the touch point.
                        if (position == -1) {
                            tabThird.enterSelectionMode();
                        }
                    }
                    break;
            }
        }
    }
