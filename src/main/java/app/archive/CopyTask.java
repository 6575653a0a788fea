/*
 * Performs one of three batch file jobs over a list of paths, chosen by the constructor: copy into
 * destDir (mode 0), move into destDir (mode 1), or import images from file paths or content URIs
 * (mode 2). Every path is tallied in the shared counts array, with counts[0] for successes and
 * counts[1] for failures. Progress is posted through the Handler as items are processed. After the
 * loop the done flag is set and one final Runnable is posted to close the dialog and report the
 * totals.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

public final class CopyTask implements Runnable {
    public final int mode;
    public final FileArchiveManager host;
    public final List<String> paths;
    /**
     * Holds the TextView in modes 0 and 1 and a Context in mode 2; run casts it back according to
     * mode, so the field's type always matches the constructor that set the mode.
     */
    public final Object context;
    /**
     * Two-slot tally shared with the caller: counts[0] is successes and counts[1] is failures,
     * incremented by run without locking.
     */
    public final int[] counts;
    public final File destDir;
    public final Handler handler;
    public final ProgressBar progressBar;
    /**
     * Shared flag set to true once the loop has finished, before the final task is posted.
     */
    public final AtomicBoolean done;
    public final long startTime;
    public final Dialog dialog;

    /**
     * Copy constructor: the TextView is kept in context for the per-item progress text, and mode 0
     * is selected.
     */
    public CopyTask(FileArchiveManager manager, ArrayList<String> paths, int[] counts, File destDir, Handler handler, ProgressBar progressBar, TextView textView, AtomicBoolean done, long startTime, Dialog dialog) {
        this.mode = 0;
        this.host = manager;
        this.paths = paths;
        this.context = textView;
        this.counts = counts;
        this.destDir = destDir;
        this.handler = handler;
        this.progressBar = progressBar;
        this.done = done;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    // The label is not stored; this constructor selects the move mode.
    public CopyTask(FileArchiveManager manager, ArrayList<String> paths, String label, int[] counts, File destDir, Handler handler, ProgressBar progressBar, TextView textView, AtomicBoolean done, long startTime, Dialog dialog) {
        this.mode = 1;
        this.host = manager;
        this.paths = paths;
        this.context = textView;
        this.counts = counts;
        this.destDir = destDir;
        this.handler = handler;
        this.progressBar = progressBar;
        this.done = done;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    /**
     * Import constructor: takes a Context instead of a TextView, because mode 2 needs a
     * ContentResolver and reports progress without text.
     */
    public CopyTask(FileArchiveManager manager, ArrayList<String> paths, Context context, int[] counts, File destDir, Handler handler, ProgressBar progressBar, AtomicBoolean done, long startTime, Dialog dialog) {
        this.mode = 2;
        this.host = manager;
        this.paths = paths;
        this.context = context;
        this.counts = counts;
        this.destDir = destDir;
        this.handler = handler;
        this.progressBar = progressBar;
        this.done = done;
        this.startTime = startTime;
        this.dialog = dialog;
    }

    @Override
    public void run() {
        FileArchiveManager manager;
        // The default branch handles mode 2, the only value besides 0 and 1 that a constructor
        // sets.
        switch (this.mode) {
            case 0: {
                List<String> paths = this.paths;
                TextView textView = (TextView) this.context;
                int[] counts = this.counts;
                File destDir = this.destDir;
                Handler handler = this.handler;
                ProgressBar progressBar = this.progressBar;
                for (int index = 0; index < paths.size(); index++) {
                    String photoPath = paths.get(index);
                    File originalFile = new File(photoPath);
                    if (!originalFile.exists()) {
                        // A missing source counts as failed and skips the progress post, so
                        // progress can jump: if item 0 is missing and item 1 copies, the next
                        // update shows 2.
                        counts[1] = counts[1] + 1;
                    } else {
                        String targetFileName = originalFile.getName();
                        File destFile = new File(destDir, targetFileName);
                        try {
                            FileArchiveManager.copyFile(originalFile, destFile);
                            String name = originalFile.getName();
                            try {
                                // A failed media scan is ignored; the file still counts as copied.
                                FileUtils.scanFile(destDir, name);
                            } catch (IOException ignored) {
                            }
                            counts[0] = counts[0] + 1;
                        } catch (IOException copyError) {
                            copyError.printStackTrace();
                            counts[1] = counts[1] + 1;
                        }
                        // A fresh two-element copy is posted, so the UI task sees the tallies as
                        // of this item even though the loop keeps changing the shared array.
                        handler.post(new ProgressCountsTask(this.host, progressBar, index + 1, textView, new int[]{counts[0], counts[1]}));
                    }
                }
                // Set before the final post, so the task that closes the dialog already sees done
                // as true.
                this.done.set(true);
                // The last argument is 1 here and 0 in the move branch; DelayedDismissTask
                // interprets it.
                handler.post(new DelayedDismissTask(this.host, startTime, handler, this.dialog, 1));
                break;
            }
            case 1: {
                List<String> paths = this.paths;
                TextView textView = (TextView) this.context;
                int[] counts = this.counts;
                File destDir = this.destDir;
                Handler handler = this.handler;
                ProgressBar progressBar = this.progressBar;
                for (int index = 0; index < paths.size(); index++) {
                    String photoPath = paths.get(index);
                    File originalFile = new File(photoPath);
                    if (!originalFile.exists()) {
                        counts[1] = counts[1] + 1;
                    } else {
                        String targetFileName = originalFile.getName();
                        File destFile = new File(destDir, targetFileName);
                        try {
                            FileArchiveManager.copyFile(originalFile, destFile);
                            // The source is deleted only after copyFile returned without throwing;
                            // if deletion fails the copy stays in destDir and the item counts as
                            // failed. A source already in destDir (copyFile's own canonical test)
                            // is left in place.
                            if (destFile.getCanonicalFile().equals(originalFile.getCanonicalFile()) || originalFile.delete()) {
                                File sourceParent = originalFile.getParentFile();
                                String name = originalFile.getName();
                                try {
                                    // The media entry for the old location is removed before the
                                    // new file is scanned; if either throws, the move still counts
                                    // as a success.
                                    FileUtils.removeMediaEntry(sourceParent, name);
                                    FileUtils.scanFile(destDir, name);
                                } catch (IOException ignored) {
                                }
                                counts[0] = counts[0] + 1;
                            } else {
                                counts[1] = counts[1] + 1;
                            }
                        } catch (IOException copyError) {
                            copyError.printStackTrace();
                            counts[1] = counts[1] + 1;
                        }
                        handler.post(new ProgressCountsTask(this.host, progressBar, index + 1, textView, new int[]{counts[0], counts[1]}));
                    }
                }
                this.done.set(true);
                handler.post(new DelayedDismissTask(this.host, startTime, handler, this.dialog, 0));
                break;
            }
            default: {
                // Safe to cast only because the mode 2 constructor stored a Context here.
                Context context = (Context) this.context;
                manager = this.host;
                List<String> paths = this.paths;
                int[] counts = this.counts;
                File destDir = this.destDir;
                Handler handler = this.handler;
                ProgressBar progressBar = this.progressBar;
                AtomicBoolean done = this.done;
                long startTime = this.startTime;
                Dialog dialog = this.dialog;
                for (int index = 0; index < paths.size(); index++) {
                    String pathItem = paths.get(index);
                    // Content URIs are read through the ContentResolver; any other string is
                    // treated as a file-system path.
                    if (pathItem.startsWith("content://")) {
                        Uri uri = Uri.parse(pathItem);
                        String extractedName = null;
                        if (uri.getScheme().equals("content")) {
                            // Only the display-name column is requested; query errors are printed
                            // and the name stays null, so the URI's last path segment is used
                            // instead.
                            try (Cursor cursor = context.getContentResolver().query(uri, new String[]{"_display_name"}, null, null, null)) {
                                if (cursor != null && cursor.moveToFirst()) {
                                    extractedName = cursor.getString(cursor.getColumnIndexOrThrow("_display_name"));
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                        if (extractedName == null) {
                            // For example, a URI ending in /images/123 with no display name yields
                            // "123", which then fails the extension test below.
                            extractedName = uri.getLastPathSegment();
                        }
                        if (extractedName == null) {
                            counts[1] = counts[1] + 1;
                            continue;
                        } else {
                            String checkName = extractedName.toLowerCase();
                            // The name is lowercased first, so "IMG.JPG" matches ".jpg".
                            String[] picExts = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};
                            boolean isPic = false;
                            for (String ext : picExts) {
                                if (checkName.endsWith(ext)) {
                                    isPic = true;
                                    break;
                                }
                            }
                            if (!isPic) {
                                counts[1] = counts[1] + 1;
                                continue;
                            } else {
                                // Taking getName of the extracted name drops any directory part,
                                // so "a/b.jpg" lands as destDir/b.jpg.
                                File destFile = new File(destDir, new File(extractedName).getName());
                                // Existing files are never overwritten in this mode; a name clash
                                // counts as a failure.
                                if (destFile.exists()) {
                                    counts[1] = counts[1] + 1;
                                    continue;
                                } else {
                                    try {
                                        FileArchiveManager.copyUriToFile(context, uri, destFile);
                                        String name = destFile.getName();
                                        try {
                                            FileUtils.scanFile(destDir, name);
                                        } catch (IOException ignored) {
                                        }
                                        counts[0] = counts[0] + 1;
                                    } catch (IOException ioException) {
                                        ioException.printStackTrace();
                                        counts[1] = counts[1] + 1;
                                    }
                                }
                            }
                        }
                    } else {
                        File sourceFile = new File(pathItem);
                        // Plain paths go through isImageFile rather than the extension list used
                        // for URIs.
                        if (!sourceFile.exists() || !FileArchiveManager.isImageFile(sourceFile)) {
                            counts[1] = counts[1] + 1;
                            continue;
                        } else {
                            // When isSubPath(destDir, source parent) returns true, the file is not
                            // copied and counts as failed.
                            if (!FileArchiveManager.isSubPath(destDir, sourceFile.getParentFile())) {
                                String sourceName = sourceFile.getName();
                                File destFile = new File(destDir, sourceName);
                                if (destFile.exists()) {
                                    counts[1] = counts[1] + 1;
                                    continue;
                                } else {
                                    try {
                                        FileArchiveManager.copyFile(sourceFile, destFile);
                                        String finalName = sourceFile.getName();
                                        try {
                                            FileUtils.scanFile(destDir, finalName);
                                        } catch (IOException ignored) {
                                        }
                                        counts[0] = counts[0] + 1;
                                    } catch (IOException ioException) {
                                        ioException.printStackTrace();
                                        counts[1] = counts[1] + 1;
                                    }
                                }
                            } else {
                                counts[1] = counts[1] + 1;
                                continue;
                            }
                        }
                    }
                    // Progress is only reported for items where a copy was attempted.
                    handler.post(new ProgressSetTask(progressBar, index + 1, 1));
                }
                done.set(true);
                // The live counts array is passed, not a copy; the loop has ended, so it no longer
                // changes.
                handler.post(new DelayedCallTask(manager, startTime, handler, dialog, context, counts));
                break;
            }
        }
    }
}
