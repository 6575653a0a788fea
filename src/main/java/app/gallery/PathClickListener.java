/*
 * Click handler whose kind picks the action: 1 dismisses a dialog and then calls the confirm
 * listener, 2 opens a photo path in the image preview, and any other kind opens the tapped project
 * row, either stepping into a folder or launching the photo or video viewer.
 */
package app.gallery;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.Toast;

import app.archive.ConfirmListener;
import app.callback.PhotoAdapter;

import com.solmenix.archiveshot.ImagePreviewActivity;
import com.solmenix.archiveshot.PhotoViewActivity;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.VideoViewActivity;

import fragment.TabFirstFragment;

import java.io.File;
import java.util.ArrayList;

import model.FileItem;

// 0: open a project row (folder, photo, video); 1: confirm dialog button; 2: preview a gallery photo.
public final class PathClickListener implements View.OnClickListener {
    public final int kind;
    public final Object owner, arg;

    public PathClickListener(int kind, Object owner, Object arg) {
        this.kind = kind;
        this.owner = owner;
        this.arg = arg;
    }

    @Override
    public void onClick(View view) {
        // The dialog is dismissed before onConfirm runs, so the listener works with it already
        // closed.
        if (kind == 1) {
            ((Dialog) arg).dismiss();
            ((ConfirmListener) owner).onConfirm();
        } else if (kind == 2) {
            // Started from the clicked view's context.
            Context ctx = view.getContext();
            ctx.startActivity(new Intent(ctx, ImagePreviewActivity.class).putExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH, (String) arg));
        } else {
            FileListAdapter adapter = (FileListAdapter) owner;
            int pos = ((FileViewHolder) arg).getBindingAdapterPosition();
            // Unbound or stale positions are ignored.
            if (pos < 0 || pos >= adapter.differ.getCurrentList().size()) return;
            // In selection mode a tap only flips the row's checkbox instead of opening it.
            if (adapter.selectionMode) {
                ((FileViewHolder) arg).checkBox.toggle();
                return;
            }
            TabFirstFragment f = adapter.fragment;
            FileItem item = adapter.differ.getCurrentList().get(pos);
            if (item.type == 1) {
                // The scroll position of the folder being left is saved under its absolute path
                // before currentDir changes.
                f.scrollPositions.put(f.currentDir.getAbsolutePath(), new int[] {f.getFirstVisiblePosition(), f.getFirstVisibleOffset()});
                f.currentDir = new File(item.path);
                // listFiles returns null if the folder can't be listed; loadDirectory gets that
                // value as is.
                f.currentFiles = f.currentDir.listFiles();
                f.loadDirectory(f.currentFiles, f.selectionMode);
                // A newly entered folder starts at the top.
                f.restoreScrollPosition(0, 0);
            } else if (item.type == 2 || item.type == 3) {
                ArrayList<String> paths = new ArrayList<>();
                // The viewer gets every row of the tapped row's type in list order plus the tapped
                // one's index; for rows [photoA, video1, photoB], tapping photoB sends [photoA,
                // photoB] and index 1.
                for (FileItem row : adapter.differ.getCurrentList()) if (row.type == item.type) paths.add(row.path);
                boolean photo = item.type == 2;
                f.startActivity(new Intent(f.requireContext(), photo ? PhotoViewActivity.class : VideoViewActivity.class)
                        .putStringArrayListExtra(photo ? "IMAGE_PATHS" : "VIDEO_PATHS", paths)
                        .putExtra(photo ? "CURRENT_IMAGE_INDEX" : "CURRENT_VIDEO_INDEX", paths.indexOf(item.path)));
            } else {
                // Any other row type shows a cannot-open message.
                Toast.makeText(f.requireContext(), R.string.cannot_open_file, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
