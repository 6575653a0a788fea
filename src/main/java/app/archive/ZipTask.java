/*
 * Writes every file under sourceDir into a single zip archive, delegating the walk and per-file
 * progress to the host's addFolderToZip. The three streams are closed innermost first, and close
 * errors are attached as suppressed to any earlier error. On an I/O failure the remaining files
 * are counted as failed. The done flag is then set and a RefreshFolderTask is posted with the
 * counts.
 */
package app.archive;

import android.app.Dialog;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipOutputStream;

public final class ZipTask implements Runnable {
    public final FileArchiveManager host;
    public final File zipFile;
    public final File sourceDir;
    public final ProgressBar progressBar;
    public final TextView textView;
    public final int[] counts;
    public final int total;
    public final AtomicBoolean done;
    public final Handler handler;
    public final long startTime;
    public final Dialog dialog;

    public ZipTask(FileArchiveManager manager, File zipFile, File sourceDir, ProgressBar progressBar, TextView textView, int[] counts, int total, AtomicBoolean done, Handler handler, long startTime, Dialog dialog) {
        this.host = manager;
        this.zipFile = zipFile;
        this.sourceDir = sourceDir;
        this.progressBar = progressBar;
        this.textView = textView;
        this.counts = counts;
        this.total = total;
        this.done = done;
        this.handler = handler;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FileArchiveManager manager = this.host;
        File zipFile = this.zipFile;
        File sourceDir = this.sourceDir;
        try {
            FileOutputStream fileOut = new FileOutputStream(zipFile);
            try {
                BufferedOutputStream bufferedOut = new BufferedOutputStream(fileOut);
                try {
                    ZipOutputStream zipOut = new ZipOutputStream(bufferedOut);
                    try {
                        ProgressBar progressBar = this.progressBar;
                        int[] counts = this.counts;
                        // Level 0 stores entry data without compression.
                        zipOut.setLevel(0);
                        manager.addFolderToZip(sourceDir, sourceDir, zipOut, progressBar, this.textView, counts);
                        // Closing the ZipOutputStream writes the archive's central directory, so
                        // an error there also reaches the IOException handler.
                        zipOut.close();
                    } catch (Throwable error) {
                        try {
                            zipOut.close();
                        } catch (Throwable closeError) {
                            error.addSuppressed(closeError);
                        }
                        throw error;
                    }
                    bufferedOut.close();
                } catch (Throwable error) {
                    try {
                        bufferedOut.close();
                    } catch (Throwable closeError) {
                        error.addSuppressed(closeError);
                    }
                    throw error;
                }
                fileOut.close();
            } catch (Throwable error) {
                try {
                    fileOut.close();
                } catch (Throwable closeError) {
                    error.addSuppressed(closeError);
                }
                throw error;
            }
        } catch (IOException e) {
            e.printStackTrace();
            // With total 10 and counts[0] at 4 when the error occurs, counts[1] becomes 6,
            // replacing any failures already recorded.
            int[] counts = this.counts;
            // Every file not yet zipped counts as failed.
            counts[1] = this.total - counts[0];
        }
        // Set in both the success and IOException paths, before the final task is posted.
        this.done.set(true);
        Handler handler = this.handler;
        Dialog dialog = this.dialog;
        handler.post(new RefreshFolderTask(manager, this.startTime, handler, dialog, this.counts));
    }
}
