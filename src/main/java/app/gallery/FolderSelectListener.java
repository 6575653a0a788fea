/*
 * Keeps a page's selection list in step with a row's checkbox, building the row's absolute path
 * from the page's current folder and the row's name (kind 0) or its "filename" entry (kind 1).
 */
package app.gallery;

import android.widget.CompoundButton;

import app.callback.ThirdTabAdapter;

import fragment.TabFirstFragment;
import fragment.TabThirdFragment;

import java.io.File;
import java.util.List;
import java.util.Map;

import model.FileItem;

// A row's checkbox adds its path to, or removes it from, the page's selection
// (0: project row of FileListAdapter, 1: template row of ThirdTabAdapter).
public final class FolderSelectListener implements CompoundButton.OnCheckedChangeListener {
    public final int kind;
    public final Object adapter, item;

    public FolderSelectListener(int kind, Object adapter, Object item) {
        this.kind = kind;
        this.adapter = adapter;
        this.item = item;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onCheckedChanged(CompoundButton button, boolean checked) {
        List<String> selected;
        String path;
        // Any kind other than 0 is treated as a template row.
        if (kind == 0) {
            TabFirstFragment f = ((FileListAdapter) adapter).fragment;
            selected = f.selectedPaths;
            path = new File(f.currentDir, ((FileItem) item).name).getAbsolutePath();
        } else {
            TabThirdFragment f = ((ThirdTabAdapter) adapter).fragment;
            selected = f.selectedItems;
            path = new File(f.currentDir, (String) ((Map<String, Object>) item).get("filename")).getAbsolutePath();
        }
        // Removing before adding keeps a path from being listed twice when its box is checked
        // again; unchecking just drops it.
        selected.remove(path);
        if (checked) selected.add(path);
        // Only the project page refreshes its move buttons here.
        if (kind == 0) ((FileListAdapter) adapter).fragment.updateMoveButtons(false);
    }
}
