package app.gallery;

import android.view.View;

// Long press on a project row: outside selection mode, enters it with that row selected.
public final class ClickListenerAdapter implements View.OnLongClickListener {
    public final FileListAdapter adapter;
    public final FileViewHolder holder;

    public ClickListenerAdapter(FileListAdapter adapter, FileViewHolder holder) {
        this.adapter = adapter;
        this.holder = holder;
    }

    @Override
    public boolean onLongClick(View view) {
        if (!adapter.selectionMode) {
            adapter.fragment.enterSelectionMode();
            holder.checkBox.setChecked(true);
        }
        return true;
    }
}
