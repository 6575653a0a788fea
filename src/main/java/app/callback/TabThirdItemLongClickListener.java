/*
 * A long press on a third tab row turns selection mode on, or, when it is already on, turns it off
 * and redraws the list at the same scroll position.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;

import fragment.TabThirdFragment;

public class TabThirdItemLongClickListener
implements AdapterView.OnItemLongClickListener {
    public final TabThirdFragment fragment;

    public TabThirdItemLongClickListener(TabThirdFragment tabThirdFragment) {
        this.fragment = tabThirdFragment;
    }

    public boolean onItemLongClick(AdapterView<?> adapterView, View view, int position, long id) {
        if (!this.fragment.selectMode.booleanValue()) {
            this.fragment.enterSelectionMode();
            return true;
        }
        TabThirdFragment tabThirdFragment = this.fragment;
        // Position and top offset are captured before showFiles rebuilds the list, so the redraw
        // keeps the view where it was.
        int firstVisiblePosition = tabThirdFragment.fileListView.getFirstVisiblePosition();
        View firstChild = tabThirdFragment.fileListView.getChildAt(0);
        int top = firstChild != null ? firstChild.getTop() : 0;
        tabThirdFragment.selectMode = false;
        tabThirdFragment.showFiles(tabThirdFragment.currentFiles);
        tabThirdFragment.fileListView.setSelectionFromTop(firstVisiblePosition, top);
        // Returning true consumes the long press so the row's click does not also fire.
        return true;
    }
}
