package app.archive;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Background job: renames photos under the root, marks the shared flag done, then hands the dialog
 * back to the main thread for dismissal.
 */
public final class MoveTask implements Runnable {
    public final FileArchiveManager owner;
    public final File sourceFile;
    public final ProgressBar progressBar;
    public final TextView progressText;
    public final int[] counts;
    public final int total;
    public final AtomicBoolean done;
    public final long startTime;
    public final Dialog dialog;

    public MoveTask(FileArchiveManager fileArchiveManager, File sourceRoot, ProgressBar progressBar, TextView progressText,
                    int[] counts, int totalItems, AtomicBoolean done, long startTime, Dialog dialog) {
        this.owner = fileArchiveManager;
        sourceFile = sourceRoot;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.counts = counts;
        total = totalItems;
        this.done = done;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FileArchiveManager.renameMediaInTree(sourceFile, progressBar, progressText, counts, total);
        done.set(true);
        // Dialog work has to run on the main looper, not on this worker thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new DelayedDismissTask(
                this.owner, startTime, dialog, counts));
    }
}
