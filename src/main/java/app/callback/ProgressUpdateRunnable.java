/*
 * Holds one snapshot of copy progress. CopyFilesRunnable posts it to a Handler, and when it runs
 * it sets the progress bar and writes a two-line status text.
 */
package app.callback;

import android.widget.ProgressBar;
import android.widget.TextView;

import com.solmenix.archiveshot.R;

import fragment.TabFirstFragment;

// 进度更新
    public final class ProgressUpdateRunnable implements Runnable {
        public final TabFirstFragment f;
        public final ProgressBar progressBar;
        /**
         * The values are final and captured per post, so each queued update shows the counts as
         * they were when it was created.
         */
        public final int progress;
        public final TextView statusText;
        public final int total;
        public final int successCount;
        public final int failCount;

        public ProgressUpdateRunnable(TabFirstFragment fragment, ProgressBar progressBar, int progress, TextView statusText, int total, int successCount, int failCount) {
            this.f = fragment;
            this.progressBar = progressBar;
            this.progress = progress;
            this.statusText = statusText;
            this.total = total;
            this.successCount = successCount;
            this.failCount = failCount;
        }

        @Override
        public final void run() {
            progressBar.setProgress(progress);
            String progressFormat = f.getString(R.string.ADM_progress);
            String successFormat = f.getString(R.string.ADM_success);
            String failFormat = f.getString(R.string.ADM_failed);
            // The localized labels are joined into the pattern. With progress 3, total 10, 2
            // successes and 1 failure, the text reads "<progress label>: 3/10", a newline, then
            // "<success label>: 2 <failed label>: 1".
            String resultMessage = String.format(progressFormat + ": %d/%d\n" + successFormat + ": %d " + failFormat + ": %d", progress, total, successCount, failCount);
            statusText.setText(resultMessage);
        }
    }
