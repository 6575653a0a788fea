/*
 * Once the name dialog confirms, creates the folder inside currentDir, lists the directory again
 * and reloads the list, keeping the fragment's current selection mode.
 */
package app.callback;

import app.archive.OnNameConfirmListener;

import fragment.TabFirstFragment;

    public final class NewFolderCallback implements OnNameConfirmListener {
        public final TabFirstFragment f;

        public NewFolderCallback(TabFirstFragment fragment) {
            this.f = fragment;
        }

        @Override
        public void onNameConfirmed(String folderName) {
            f.fileHelper.createFolder(f.currentDir.getAbsolutePath(), folderName, Boolean.TRUE);
            f.currentFiles = f.currentDir.listFiles();
            f.loadDirectory(f.currentFiles, f.selectionMode);
        }
    }
