package folder;

import app.archive.OnNameConfirmListener;

import fragment.TabThirdFragment;

// New template folder: created in the current folder, then the list is shown again at the same place.
public final class NewFolderCallback implements OnNameConfirmListener {
    public final TabThirdFragment f;

    public NewFolderCallback(TabThirdFragment fragment) {
        this.f = fragment;
    }

    @Override
    public void onNameConfirmed(String folderName) {
        f.saveListPosition();
        f.fileUtils.createFolder(f.currentDir.getAbsolutePath(), folderName, Boolean.TRUE);
        f.currentFiles = f.currentDir.listFiles();
        f.showFiles(f.currentFiles);
        f.restoreListPosition();
    }
}
