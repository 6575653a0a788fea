/*
 * Closes the progress dialog on the thread that runs it, then reports the two counts through the
 * manager. Mode 0 also posts an event and shows the compression result; any other mode shows the
 * permission-failure message.
 */
package app.archive;

import android.app.Dialog;
import bus.LiveDataBus;

public final class DialogDismissTask implements Runnable {
    public final int mode;
    public final FileArchiveManager host;
    public final Dialog dialog;
    public final int[] counts;

    public DialogDismissTask(FileArchiveManager manager, Dialog dialog, int[] counts, int mode) {
        this.mode = mode;
        this.host = manager;
        this.dialog = dialog;
        this.counts = counts;
    }

    @Override
    public void run() {
        FileArchiveManager manager;
        int[] counts;
        switch (this.mode) {
            case 0:
                manager = this.host;
                counts = this.counts;
                dialog.dismiss();
                // Posts TRUE on the "PhotoViewActivity_onDestory" channel before the result is
                // shown.
                LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.TRUE);
                manager.showCompressionResult(counts[0], counts[1]);
                break;
            default:
                manager = this.host;
                counts = this.counts;
                dialog.dismiss();
                manager.showPermissionFailure(counts[0], counts[1]);
                break;
        }
    }
}
