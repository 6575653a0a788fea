/*
 * Sets a ProgressBar to a value captured at construction when run, for use as a posted task; every
 * mode makes the same setProgress call, so mode changes nothing.
 */
package app.archive;

import android.widget.ProgressBar;

public final class ProgressSetTask implements Runnable {
    public final int mode;
    public final ProgressBar progressBar;
    public final int progress;

    public ProgressSetTask(ProgressBar progressBar, int progress, int mode) {
        this.mode = mode;
        this.progressBar = progressBar;
        this.progress = progress;
    }

    @Override
    public void run() {
        switch (mode) {
            case 0:
                progressBar.setProgress(progress);
                break;
            default:
                progressBar.setProgress(progress);
                break;
        }
    }
}
