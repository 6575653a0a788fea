/*
 * Handles taps in TabThirdFragment's file list. A tapped directory becomes the current directory,
 * after the scroll spot of the old one is remembered. A tapped file only triggers a toast when it
 * is not a JPG or JPEG.
 */
package app.callback;

import android.view.View;
import android.widget.AdapterView;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import fragment.TabThirdFragment;

import java.io.File;

// 文件列表项点击：进入文件夹（记住当前滚动位置），非 JPG 文件提示无法打开
public final class TabThirdItemClickListener
        implements AdapterView.OnItemClickListener {
    public final TabThirdFragment f;

    public TabThirdItemClickListener(TabThirdFragment fragment) { this.f = fragment; }

    @Override
    public final void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
        TabThirdFragment fragment = this.f;
        // pos indexes currentFiles directly, so that array must be in the same order as the list's
        // rows.
        File clicked = fragment.currentFiles[pos];
        if (clicked.isFile()) {
            // The check ignores case, so "A.JPG" and "b.Jpeg" pass; a tap on a JPG file does
            // nothing here.
            if (!clicked.getName().toLowerCase().endsWith(".jpg")
                && !clicked.getName().toLowerCase().endsWith(".jpeg")) {
                Toast.makeText(fragment.requireContext(),
                        fragment.getString(R.string.cannot_open_file), Toast.LENGTH_SHORT).show();
            }
        } else {
            File[] subFiles = clicked.listFiles();
            String oldPath = fragment.currentDir.getAbsolutePath();
            if (fragment.fileListView != null && oldPath != null) {
                int idx = fragment.fileListView.getFirstVisiblePosition();
                int top = 0;
                View firstView = fragment.fileListView.getChildAt(0);
                if (firstView != null) top = firstView.getTop();
                // Stored per directory path as {first visible position, top offset of that row};
                // for example, {12, -30} when row 12 is scrolled 30 px up.
                fragment.scrollPositions.put(oldPath, new int[]{idx, top});
            }
            fragment.currentDir = clicked;
            fragment.currentFiles = subFiles;
            fragment.showFiles(subFiles);
        }
    }
}
