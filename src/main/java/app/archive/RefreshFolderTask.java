/*
 * Closes a progress dialog after a folder operation and reports its two counts through
 * FileArchiveManager.showPermissionFailure, holding the dialog until 1500 ms after startTime by
 * handing off to DialogDismissTask with mode 1 when time remains. It then posts true on the
 * TAB_FIRST_FRAGMENT_FLODER_REFURBISH channel at once, so in the delayed case that event precedes
 * the dismissal.
 */
package app.archive;

import android.app.Dialog;
import android.os.Handler;

import bus.LiveDataBus;

public final class RefreshFolderTask implements Runnable {
    public final FileArchiveManager owner;
    public final long startTime;
    public final Handler handler;
    public final Dialog dialog;
    public final int[] counts;

    public RefreshFolderTask(FileArchiveManager owner, long startTime, Handler handler, Dialog dialog, int[] counts) {
        this.owner = owner;
        this.startTime = startTime;
        this.handler = handler;
        this.dialog = dialog;
        this.counts = counts;
    }

    @Override
    public void run() {
        Boolean success = true;
        long elapsed = System.currentTimeMillis() - startTime;
        if (elapsed < 1500L) {
            handler.postDelayed(new DialogDismissTask(owner, dialog, counts, 1), 1500L - elapsed);
        } else {
            dialog.dismiss();
            owner.showPermissionFailure(counts[0], counts[1]);
        }
        LiveDataBus.INSTANCE.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH").post(success);
    }
}
