/*
 * Finishes a dialog-backed operation once its wait is over: it always dismisses the dialog and
 * reports true to FileArchiveManager.showOperationCompleted. Mode 0 also posts true on the
 * PhotoViewActivity_onDestory channel first; every other mode skips that event.
 */
package app.archive;

import android.app.Dialog;

import bus.LiveDataBus;

public final class DismissRunnable implements Runnable {
    public final int mode;
    public final FileArchiveManager owner;
    public final Dialog dialog;

    public DismissRunnable(FileArchiveManager owner, Dialog dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        Boolean success = true;
        switch (mode) {
            case 0:
                dialog.dismiss();
                LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(success);
                owner.showOperationCompleted(success);
                break;
            default:
                dialog.dismiss();
                owner.showOperationCompleted(success);
                break;
        }
    }
}
