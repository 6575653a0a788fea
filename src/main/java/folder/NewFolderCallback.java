package folder;

import app.archive.OnNameConfirmListener;

import fragment.TabThirdFragment;

// New template folder: created in the current folder, then the list is shown again at the same place.
public final class NewFolderCallback implements OnNameConfirmListener {
    public final TabThirdFragment fragment;

    public NewFolderCallback(TabThirdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onNameConfirmed(String folderName) {
        // The scroll position is saved before the list is rebuilt and restored after showFiles.
        fragment.saveListPosition();
        fragment.fileUtils.createFolder(fragment.currentDir.getAbsolutePath(), folderName, Boolean.TRUE);
        // The folder is listed again from disk so the new folder appears in the list.
        fragment.currentFiles = fragment.currentDir.listFiles();
        fragment.showFiles(fragment.currentFiles);
        fragment.restoreListPosition();
    }
}
