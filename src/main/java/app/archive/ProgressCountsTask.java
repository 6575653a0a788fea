/*
 * Applies one progress step to the UI: sets the bar and writes a two-line status with step,
 * maximum, success and failure counts. counts[0] is successes and counts[1] failures, read when
 * run executes.
 */
package app.archive;

import android.content.Context;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

public final class ProgressCountsTask implements Runnable {
    public final FileArchiveManager owner;
    public final ProgressBar progressBar;
    public final int progress;
    public final TextView progressText;
    public final int[] counts;

    public ProgressCountsTask(FileArchiveManager owner, ProgressBar progressBar, int progress, TextView progressText, int[] counts) {
        this.owner = owner;
        this.progressBar = progressBar;
        this.progress = progress;
        this.progressText = progressText;
        this.counts = counts;
    }

    @Override
    public void run() {
        progressBar.setProgress(progress);
        Context context = owner.context;
        // Localized labels are joined with %d placeholders; e.g. progress 3, max 10, counts {2, 1}
        // gives "<progress>: 3/10" then "<success>: 2 <failed>: 1".
        String progressStr = context.getString(R.string.ADM_progress) + ": %d/%d\n" + context.getString(R.string.ADM_success) + ": %d " + context.getString(R.string.ADM_failed) + ": %d";
        progressText.setText(String.format(progressStr, progress, progressBar.getMax(), counts[0], counts[1]));
    }
}
