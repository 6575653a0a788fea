/*
 * Back handling for the third tab, tried in order. It first leaves selection mode while keeping
 * the scroll position. At the root folder it returns the fragment's pendingRefresh flag. Otherwise
 * it moves up to the parent folder and restores the scroll position saved for that folder.
 */
package app.callback;

import android.view.View;

import fragment.TabThirdFragment;

import java.util.HashMap;

public class TabThirdBackHandler
implements BackHandler {
    public final Object fragment;

    public TabThirdBackHandler(Object fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean handleBackNavigation() {
        TabThirdFragment tabThirdFragment = (TabThirdFragment)this.fragment;
        if (tabThirdFragment.selectMode.booleanValue()) {
            // Scroll position is read before showFiles rebuilds the list and reapplied after it,
            // so leaving selection mode does not jump to the top.
            int firstVisiblePosition = tabThirdFragment.fileListView.getFirstVisiblePosition();
            View view = tabThirdFragment.fileListView.getChildAt(0);
            int top = view == null ? 0 : view.getTop();
            tabThirdFragment.selectMode = false;
            tabThirdFragment.mainActivity.Bottom_button_Enable(0);
            tabThirdFragment.newButton.setVisibility(View.VISIBLE);
            tabThirdFragment.bottomBar.setVisibility(View.GONE);
            tabThirdFragment.showFiles(tabThirdFragment.currentFiles);
            tabThirdFragment.selectedItems.clear();
            tabThirdFragment.fileListView.setSelectionFromTop(firstVisiblePosition, top);
            return true;
        }
        // The root is detected by comparing absolute path strings, not File objects.
        if (tabThirdFragment.currentDir.getAbsolutePath().equals(tabThirdFragment.rootDir.getAbsolutePath())) {
            // At the root the result is just the pendingRefresh flag, and the folder does not
            // change.
            return tabThirdFragment.pendingRefresh;
        }
        tabThirdFragment.currentDir = tabThirdFragment.currentDir.getParentFile();
        tabThirdFragment.currentFiles = tabThirdFragment.currentDir.listFiles();
        tabThirdFragment.selectMode = false;
        tabThirdFragment.showFiles(tabThirdFragment.currentFiles);
        String path = tabThirdFragment.currentDir.getAbsolutePath();
        // Saved positions are keyed by absolute path and hold first visible position and top
        // offset; an entry of any other length is ignored. Example: 8 and -40 shows row 8 with its
        // top 40 px above the list's top edge.
        HashMap<String, int[]> savedPositions = tabThirdFragment.scrollPositions;
        if (tabThirdFragment.fileListView != null && path != null && savedPositions.containsKey(path)) {
            int[] savedPosition = savedPositions.get(path);
            if (savedPosition != null && savedPosition.length == 2) {
                tabThirdFragment.fileListView.setSelectionFromTop(savedPosition[0], savedPosition[1]);
            }
        }
        return true;
    }
}
