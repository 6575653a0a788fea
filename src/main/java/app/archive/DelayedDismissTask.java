/*
 * Closes a progress dialog once an operation has finished, holding it on screen until 1500 ms
 * after startTime, then reports success to FileArchiveManager. The mode picks the follow-up: modes
 * 0 and 1 report through showOperationCompleted, mode 0 also posting true on the
 * PhotoViewActivity_onDestory bus channel; mode 2 posts that event and reports the two counts
 * through showCompressionResult. When time remains, the work is handed to DismissRunnable or
 * DialogDismissTask with a matching mode.
 */
package app.archive;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;

import bus.LiveDataBus;

public final class DelayedDismissTask implements Runnable {
    public final int mode;
    public final FileArchiveManager owner;
    public final long startTime;
    public final Dialog dialog;
    /**
     * Holds the Handler for modes 0 and 1 and the int[] counts for mode 2; run casts it back by
     * mode, so constructor and mode must match.
     */
    public final Object payload;

    // mode 0: 额外发送 PhotoViewActivity_onDestory 事件；mode 1: 仅调用 showOperationCompleted(true)
    public DelayedDismissTask(FileArchiveManager owner, long startTime, Handler handler, Dialog dialog, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.startTime = startTime;
        this.payload = handler;
        this.dialog = dialog;
    }

    // mode 2: 发送 PhotoViewActivity_onDestory 事件并调用 showCompressionResult
    public DelayedDismissTask(FileArchiveManager owner, long startTime, Dialog dialog, int[] counts) {
        this.mode = 2;
        this.owner = owner;
        this.startTime = startTime;
        this.dialog = dialog;
        this.payload = counts;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0: {
                Handler handler = (Handler) payload;
                Boolean success = true;
                long elapsed = System.currentTimeMillis() - startTime;
                // Example: 600 ms elapsed gives a 900 ms delay before DismissRunnable with mode 0
                // runs.
                if (elapsed < 1500L) {
                    handler.postDelayed(new DismissRunnable(owner, dialog, 0), 1500L - elapsed);
                } else {
                    dialog.dismiss();
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(success);
                    owner.showOperationCompleted(success);
                }
                break;
            }
            case 1: {
                Handler handler = (Handler) payload;
                Boolean success = true;
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 1500L) {
                    handler.postDelayed(new DismissRunnable(owner, dialog, 1), 1500L - elapsed);
                } else {
                    dialog.dismiss();
                    owner.showOperationCompleted(success);
                }
                break;
            }
            default: {
                int[] counts = (int[]) payload;
                Boolean success = true;
                long elapsed = System.currentTimeMillis() - startTime;
                if (elapsed < 1500L) {
                    // Mode 2 is built without a handler, so a new one on the main looper schedules
                    // the remaining wait.
                    Handler handler = new Handler(Looper.getMainLooper());
                    handler.postDelayed(new DialogDismissTask(owner, dialog, counts, 0), 1500L - elapsed);
                } else {
                    dialog.dismiss();
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(success);
                    owner.showCompressionResult(counts[0], counts[1]);
                }
                break;
            }
        }
    }
}
