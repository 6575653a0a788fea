/*
 * Static helpers for the ad-free check, recursive deletion and export of photos and videos into
 * the public gallery. Each export goes to a Pictures/FolderTreeCam subfolder that mirrors the
 * file's folder below a root path, so find, isExported and exportFile agree on the target. Below
 * API 29 the target is a real file under the public Pictures folder; from API 29 it is a
 * MediaStore row matched by relative path and display name.
 */
package com.bumptech.glide;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import app.archive.FileArchiveManager;
import app.archive.PurchaseChecker;
import app.archive.TypedHolder;
import app.config.AppConfig;

import com.solmenix.archiveshot.MyApplication;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;

// App code under this name (not Glide): ad-free check, delete with eviction, export to the public gallery
// (Pictures/FolderTreeCam/...).
public final class c_2 {
    /**
     * True for VIP accounts or while a rewarded-ad unlock is active.
     */
    public static boolean x0(Context context) {
        return PurchaseChecker.getInstance(context).isVipActive() || TypedHolder.getInstance(context).isRewardUnlocked();
    }

    // Deletes a file or folder (gone already is fine); a scan of the gone path drops it from the media store.
    public static void deleteAndEvict(String path) {
        delete(new File(path));
        Context app = MyApplication.app;
        // Scans the gone path so the media store drops its entry; no callback waits for the
        // result.
        MediaScannerConnection.scanFile(app, new String[]{path}, null, null);
        // Clears Glide's memory cache so a cached bitmap of the deleted file is not shown again.
        Glide.get(app).clearMemory();
    }

    private static void delete(File f) {
        File[] list = f.listFiles();
        // Children go first because File.delete fails on a non-empty directory; listFiles returns
        // null for plain files and missing paths, which ends the recursion.
        if (list != null) for (File c : list) delete(c);
        f.delete();
    }

    // Photos and videos that can be exported.
    public static boolean isExportable(File f) {
        // The .mp4 check is case-insensitive.
        return FileArchiveManager.isImageFile(f) || f.getName().toLowerCase().endsWith(".mp4");
    }

    // Whether the export of this file already exists in the gallery.
    public static boolean isExported(Context context, String path) {
        // Uses AppConfig.projectDir as the root that the gallery folder is cut from.
        return find(context, new File(path), dir(path, AppConfig.projectDir)) != null;
    }

    // Exports every media file under folder; mode as in exportFile.
    public static void exportFolder(Context context, File folder, String root, int mode) {
        File[] list = folder.listFiles();
        // Null when folder is not a directory or can't be listed, so nothing is exported.
        if (list == null) return;
        for (File f : list) {
            // Subfolders recurse with the same root, so each file's gallery folder is computed
            // from its own parent.
            if (f.isDirectory()) exportFolder(context, f, root, mode);
            else if (isExportable(f)) exportFile(context, f.getAbsolutePath(), dir(f.getAbsolutePath(), root), mode);
        }
    }

    // Copies one file to Pictures/relativeDir; an existing copy is replaced, or kept when mode is 2 (skip).
    public static void exportFile(Context context, String path, String relativeDir, int mode) {
        File f = new File(path);
        ContentResolver cr = context.getContentResolver();
        Uri old = find(context, f, relativeDir);
        // Mode 2 keeps an existing export; any other mode replaces it.
        if (old != null && mode == 2) return;
        try {
            if (Build.VERSION.SDK_INT < 29) {
                // The same target path that find checks below API 29.
                File target = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), relativeDir + "/" + f.getName());
                target.getParentFile().mkdirs();
                FileArchiveManager.copyFile(f, target);
                MediaScannerConnection.scanFile(context, new String[]{target.getPath()}, null, null);
                return;
            }
            // The old row is removed before inserting, so the gallery keeps one entry under that
            // name instead of two.
            if (old != null) cr.delete(old, null, null);
            ContentValues v = new ContentValues();
            v.put(MediaStore.MediaColumns.DISPLAY_NAME, f.getName());
            v.put(MediaStore.MediaColumns.MIME_TYPE, FileArchiveManager.getMimeType(f));
            // The trailing slash matches the RELATIVE_PATH value that find queries for.
            v.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES + "/" + relativeDir + "/");
            try (OutputStream out = cr.openOutputStream(cr.insert(collection(f), v))) {
                java.nio.file.Files.copy(f.toPath(), out);
            }
        } catch (IOException e) {
            // IO failures come back unchecked, so callers don't declare IOException.
            throw new UncheckedIOException(e);
        }
    }

    private static String dir(String path, String root) {
        // Example: root "/data/p" and file "/data/p/A/B/x.jpg" give parent "/data/p/A/B"; cutting
        // after the root and its slash leaves "A/B", so the result is "FolderTreeCam/A/B".
        return "FolderTreeCam/" + new File(path).getParent().substring(root.length() + 1);
    }

    private static Uri collection(File f) {
        // Sends .mp4 files to the video collection and every other file to images.
        return f.getName().toLowerCase().endsWith(".mp4") ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    }

    private static Uri find(Context context, File f, String relativeDir) {
        if (Build.VERSION.SDK_INT < 29) {
            File t = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), relativeDir + "/" + f.getName());
            // Below API 29 an existing file at the target path counts as exported and comes back
            // as a file Uri.
            return t.exists() ? Uri.fromFile(t) : null;
        }
        try (Cursor c = context.getContentResolver().query(collection(f), new String[]{MediaStore.MediaColumns._ID},
                MediaStore.MediaColumns.RELATIVE_PATH + "=? AND " + MediaStore.MediaColumns.DISPLAY_NAME + "=?",
                new String[]{Environment.DIRECTORY_PICTURES + "/" + relativeDir + "/", f.getName()}, null)) {
            // The first matching row's id becomes a content Uri; a null or empty cursor means no
            // export exists.
            return c != null && c.moveToFirst() ? ContentUris.withAppendedId(collection(f), c.getLong(0)) : null;
        }
    }
}
