/*
 * Scrolls the third tab's list back to a saved position and pixel offset, clamping a position past
 * the end. It then clears the fragment's saved scroll state so that state is used only once.
 */
package app.callback;

import android.widget.SimpleAdapter;

import fragment.TabThirdFragment;

public class RestoreScrollRunnable
implements Runnable {
    public final TabThirdFragment fragment;
    public final int offset;
    public final int position;

    public RestoreScrollRunnable(TabThirdFragment tabThirdFragment, int position, int offset) {
        this.fragment = tabThirdFragment;
        this.position = position;
        this.offset = offset;
    }

    @Override
    public void run() {
        TabThirdFragment tabThirdFragment = this.fragment;
        SimpleAdapter simpleAdapter = tabThirdFragment.fileAdapter;
        int target = this.position;
        if (simpleAdapter != null) {
            int count = simpleAdapter.getCount();
            // 位置超出列表时取最后一项
            if (target >= count) {
                // Example: position 12 with 10 rows becomes 9; with no rows it becomes 0. Without
                // an adapter the position is used as given.
                target = count > 0 ? count - 1 : 0;
            }
        }
        this.fragment.fileListView.setSelectionFromTop(target, this.offset);
        this.fragment.scrollState = null;
    }
}
