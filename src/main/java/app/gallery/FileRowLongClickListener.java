/*
 * Starts multi-select from a long press on a project row, adding that row's absolute path to the
 * page's selection and refreshing its move buttons.
 */
package app.gallery;

import android.view.View;

import fragment.TabFirstFragment;

import java.io.File;

// Long press on a project row: outside selection mode, enters it with that row selected.
public final class FileRowLongClickListener implements View.OnLongClickListener {
    public final FileListAdapter adapter;
    public final FileViewHolder holder;

    public FileRowLongClickListener(FileListAdapter adapter, FileViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        // Negative when the holder is no longer bound; the upper bound guards against a list that
        // shrank.
        int pos = holder.getBindingAdapterPosition();
        if (!adapter.selectionMode && pos >= 0 && pos < adapter.differ.getCurrentList().size()) {
            TabFirstFragment f = adapter.fragment;
            f.enterSelectionMode();
            f.selectedPaths.add(new File(f.currentDir, adapter.differ.getCurrentList().get(pos).name).getAbsolutePath());
            f.updateMoveButtons(false);
        }
        // Always consumes the press, even when nothing changed, so no click follows it.
        return true;
    }
}
