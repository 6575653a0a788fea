/*
 * Background job that renames media under a root folder and then hands completion back to the main
 * thread. run calls FileArchiveManager.renameMediaInTree with the progress views, the counts array
 * and the naming mode. It then sets the shared done flag and posts a DelayedDismissTask, carrying
 * the start time, dialog and counts, to the main looper.
 */
package app.archive;

import android.app.Dialog;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.util.concurrent.atomic.AtomicBoolean;

public final class RenameMediaTask implements Runnable {
    public final FileArchiveManager owner;
    public final File rootDir;
    public final ProgressBar progressBar;
    public final TextView progressText;
    /**
     * The same array instance is passed to renameMediaInTree and later to DelayedDismissTask.
     */
    public final int[] counts;
    public final int namingMode;
    public final AtomicBoolean done;
    public final long startTime;
    public final Dialog dialog;

    public RenameMediaTask(FileArchiveManager fileArchiveManager, File rootDir, ProgressBar progressBar, TextView progressText,
                    int[] counts, int namingMode, AtomicBoolean done, long startTime, Dialog dialog) {
        this.owner = fileArchiveManager;
        this.rootDir = rootDir;
        this.progressBar = progressBar;
        this.progressText = progressText;
        this.counts = counts;
        this.namingMode = namingMode;
        this.done = done;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FileArchiveManager.renameMediaInTree(rootDir, progressBar, progressText, counts, namingMode);
        // Set before the main-thread post, so code polling this flag sees completion no later than
        // the dismiss task runs.
        done.set(true);
        // The final step is posted to the main looper instead of running here, because dialog work
        // must happen on the UI thread.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new DelayedDismissTask(
                this.owner, startTime, dialog, counts));
    }
}
