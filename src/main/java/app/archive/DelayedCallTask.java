/*
 * Runs after a compression job to close its progress dialog and report the two counts to
 * FileArchiveManager.showCompressionCompleted, keeping the dialog up until at least 1500 ms after
 * startTime. The counts array is read only when the report is made, so writes the caller makes to
 * it in the meantime are seen.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;

public final class DelayedCallTask implements Runnable {
    public final FileArchiveManager owner;
    public final long startTime;
    public final Handler handler;
    public final Dialog dialog;
    public final Context context;
    public final int[] counts;

    public DelayedCallTask(FileArchiveManager owner, long startTime, Handler handler, Dialog dialog, Context context, int[] counts) {
        this.owner = owner;
        this.startTime = startTime;
        this.handler = handler;
        this.dialog = dialog;
        this.context = context;
        this.counts= counts;
    }

    @Override
    public void run() {
        long elapsed = System.currentTimeMillis() - startTime;
        // Example: if 400 ms have passed, the close and report are posted on handler to run 1100
        // ms later; at 1500 ms or more they run at once.
        if (elapsed < 1500L) {
            handler.postDelayed(() -> {
                dialog.dismiss();
                owner.showCompressionCompleted(context, counts[0], counts[1]);
            }, 1500L - elapsed);
        } else {
            dialog.dismiss();
            owner.showCompressionCompleted(context, counts[0], counts[1]);
        }
    }
}
