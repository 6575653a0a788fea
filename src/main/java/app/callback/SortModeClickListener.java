/*
 * Applies a sort choice from a dialog to currentDir. It writes either a plain sort mode or a
 * custom order through FileUtils, then reloads the listing while keeping the scroll position. The
 * dialog is dismissed whether or not the write failed.
 */
package app.callback;

import android.content.DialogInterface;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import app.archive.FileUtils;

import fragment.TabFirstFragment;

import java.io.IOException;
import java.util.ArrayList;

public final class SortModeClickListener
            implements DialogInterface.OnClickListener {
        public final TabFirstFragment f;
        /**
         * The directory's mode before this choice; it is only used to warn when switching from
         * custom order (3) to mode 2.
         */
        public final int sortMode;

        public SortModeClickListener(TabFirstFragment fragment, int mode) {
            this.f = fragment;
            this.sortMode = mode;
        }

        @Override
        public final void onClick(DialogInterface dialogInterface, int which) {
            // Item 0 maps to mode 1, item 1 to mode 2 and item 2 to mode 3; any other index falls
            // back to mode 1.
            int selectedMode = 1;
            if (which == 1) {
                selectedMode = 2;
            } else if (which == 2) {
                selectedMode = 3;
            }

            try {
                if (selectedMode == 3) {
                    // Custom mode is stored by rewriting the order and rows already saved for the
                    // directory, not by a mode number.
                    ArrayList existingOrder = FileUtils.readOrder(f.currentDir);
                    ArrayList rows = FileUtils.readRows(f.currentDir);
                    FileUtils.writeCustomOrder(f.currentDir, existingOrder, rows);
                } else {
                    FileUtils.writeSortMode(f.currentDir, selectedMode);
                }
                if (sortMode == 3 && selectedMode == 2) {
                    Toast.makeText(f.requireContext(), R.string.sort_mode_custom_preserved,
                            Toast.LENGTH_LONG).show();
                }
                // The scroll position is saved before the reload and restored after it, so the
                // position carries over the reload.
                f.saveScroll();
                f.currentFiles = f.currentDir.listFiles();
                f.loadDirectory(f.currentFiles, f.selectionMode);
                f.restoreScroll();
            } catch (IOException e) {
                Toast.makeText(f.requireContext(), R.string.ADM_failed, Toast.LENGTH_SHORT).show();
            }
            dialogInterface.dismiss();
        }
    }
