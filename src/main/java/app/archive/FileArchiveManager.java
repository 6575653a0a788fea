/*
 * Provides file operations for the app's storage: copying, moving, duplicating, counting and
 * renaming media, zipping folder trees, building project folder templates, and showing result
 * toasts. The static helpers do the disk work and call each other; for example, moveFile falls
 * back to copyFileWithLargeBuffer, and migrateCacheToFiles relies on moveDirectory. The instance
 * methods use the stored Context to open a progress dialog and then start a worker thread with a
 * task object. Each task gets the dialog's progress bar and text, a two-slot int array counting
 * successes in slot 0 and failures in slot 1, a start time and an AtomicBoolean. The same counter
 * layout is used by renameMediaFiles and addFolderToZip, which post progress back to the main
 * looper.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import android.media.ExifInterface;
import bus.LiveDataBus;
import util.StringUtils;
import toast.ToastHelper;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Holds a Context for string resources, dialogs and toasts. The static helpers need no instance.
 */
public final class FileArchiveManager {
    /**
     * Stage folder names used by createStageFolders. Each call appends three more names, so the
     * list keeps entries from earlier calls on the same instance.
     */
    public final ArrayList stages = new ArrayList();
    public final Context context;

    public FileArchiveManager(Context context) {
        this.context = context;
    }

    /**
     * Walks the tree depth-first and renames the subfolders before the folder itself, skipping
     * ignored directory names. Successes are counted in completedCount[0] and failures in
     * completedCount[1], across the whole walk. After renaming, the folder is marked with status
     * 1.
     */
    public static void renameMediaInTree(File dir, ProgressBar progressBar, TextView textView, int[] completedCount, int namingMode) {
        // listFiles returns null for a non-directory or an unreadable folder. In that case nothing
        // is renamed and the status is not updated.
        File[] files = dir.listFiles();
        if (files != null) {
            for (File childFile : files) {
                if (childFile.isDirectory() && !FileUtils.isIgnoredName(childFile.getName())) {
                    renameMediaInTree(childFile, progressBar, textView, completedCount, namingMode);
                }
            }
            ArrayList images;
            ArrayList videos;
            // The boolean argument picks images (true) or videos (false). If FileUtils throws, the
            // fallback scans only the direct children. It matches images by extension and treats
            // only ".mp4" files as videos.
            try {
                images = FileUtils.listMediaFiles(dir, true);
                videos = FileUtils.listMediaFiles(dir, false);
            } catch (IOException e) {
                // Fall back to the plain directory listing
                images = new ArrayList();
                videos = new ArrayList();
                for (File childFile : files) {
                    if (!childFile.isDirectory() && !FileUtils.isIgnoredName(childFile.getName())) {
                        if (isImageFile(childFile)) {
                            images.add(childFile);
                        } else if (childFile.getName().toLowerCase().endsWith(".mp4")) {
                            videos.add(childFile);
                        }
                    }
                }
            }
            // Maps each base name to how many times it has been handed out in this folder. It is
            // shared by the image call and the video call, and is fresh per folder, so clash
            // numbering restarts in each directory.
            HashMap usedNames = new HashMap();
            renameMediaFiles(dir, images, progressBar, textView, completedCount, namingMode, usedNames, true);
            renameMediaFiles(dir, videos, progressBar, textView, completedCount, namingMode, usedNames, false);
            // A failure to record the status is ignored, because the renames have already
            // happened.
            try {
                FileUtils.updateFolderStatus(dir, 1);
            } catch (IOException e) {
            }
        }
    }

    /**
     * Streams a content URI into a local file in 1 KB chunks. The output stream is opened before
     * the null check, so the target file is created or truncated even when the URI cannot be
     * opened and the IOException is thrown.
     */
    public static void copyUriToFile(Context context, Uri uri, File file) throws IOException {
        try (InputStream inputStream = context.getContentResolver().openInputStream(uri);
             OutputStream outputStream = new FileOutputStream(file)) {
            if (inputStream == null) {
                throw new IOException("Failed to open input stream for URI: " + uri);
            }
            byte[] buffer = new byte[1024];
            while (true) {
                int read = inputStream.read(buffer);
                // read returns -1 at end of stream. It cannot return 0 here because the buffer is
                // never empty.
                if (read <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, read);
            }
        }
    }

    /**
     * Recursively merges source into dest and creates missing directories. Same-named files in
     * dest are overwritten. Any IOException stops the copy and leaves whatever was already copied
     * in place.
     */
    public static void copyDirectory(File source, File dest) throws IOException {
        if (!source.isDirectory()) {
            throw new IOException("Source is not a directory: " + source.getAbsolutePath());
        }
        if (!dest.exists() && !dest.mkdirs()) {
            throw new IOException("Could not create destination directory: " + dest.getAbsolutePath());
        }
        File[] children = source.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    File targetChild = new File(dest, child.getName());
                    copyDirectory(child, targetChild);
                    continue;
                }
                File targetFile = new File(dest, child.getName());
                copyFile(child, targetFile);
            }
        }
    }

    public static void copyFile(File source, File target) throws IOException {
        // Opening a FileOutputStream on the source itself would truncate it before any byte was
        // read. Comparing canonical paths catches this even through "..", relative paths or
        // symlinks.
        if (source.getCanonicalFile().equals(target.getCanonicalFile())) return;
        try (InputStream inputStream = new FileInputStream(source);
             OutputStream outputStream = new FileOutputStream(target)) {
            byte[] buffer = new byte[1024];
            while (true) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Same stream copy as copyFile, but with an 8 KB buffer and without the same-file check.
     * moveFile uses it as a fallback when rename fails.
     */
    public static void copyFileWithLargeBuffer(File source, File destFile) throws IOException {
        try (InputStream inputStream = new FileInputStream(source);
             OutputStream outputStream = new FileOutputStream(destFile)) {
            for (byte[] buffer = new byte[8192]; ; ) {
                int bytesRead = inputStream.read(buffer);
                if (bytesRead <= 0) {
                    break;
                }
                outputStream.write(buffer, 0, bytesRead);
            }
        }
    }

    /**
     * Counts regular files at any depth; directories themselves are not counted. An unreadable or
     * missing folder contributes 0.
     */
    public static int countFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File childFile : files) {
                if (childFile.isDirectory()) {
                    count += countFiles(childFile);
                } else {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Counts images and ".mp4" files at any depth. It becomes the progress maximum in
     * renamePhotosInFolder. Unlike renameMediaInTree, it does not skip ignored names.
     */
    public static int countMediaFiles(File dir) {
        int count = 0;
        File[] files = dir.listFiles();
        if (files != null) {
            for (File childFile : files) {
                if (childFile.isDirectory()) {
                    count += countMediaFiles(childFile);
                } else if (isImageFile(childFile) || childFile.getName().toLowerCase().endsWith(".mp4")) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Creates one directory per node, named by its label, then recurses into the children. It uses
     * mkdir, not mkdirs, so destDir must already exist. An existing folder is reused. If creation
     * fails, that node's whole subtree is skipped.
     */
    public static void createFolderTree(File destDir, TreeNode node) {
        File directory = new File(destDir, node.label);
        if (directory.exists() || directory.mkdir()) {
            for (TreeNode child : node.children) {
                createFolderTree(directory, child);
            }
        }
    }

    /**
     * Prefers the app-specific external files directory and falls back to internal files. It
     * creates the directory if it is missing, ignoring whether mkdirs succeeds. It returns null
     * only when both lookups return null.
     */
    public static File getStorageRoot(Context context) {
        File directory = context.getExternalFilesDir(null);
        if (directory == null) {
            directory = context.getFilesDir();
        }
        if (directory != null && !directory.exists()) {
            directory.mkdirs();
        }
        return directory;
    }

    /**
     * Returns the last extension including its dot, with case kept. Examples: "a.tar.JPG" gives
     * ".JPG"; ".nomedia" gives "" because the dot is at index 0; "name." gives "" because nothing
     * follows the dot.
     */
    public static String getExtension(String name) {
        int index = name.lastIndexOf('.');
        if (index > 0 && index < name.length() - 1) {
            return name.substring(index);
        }
        return "";
    }

    public static String getMimeType(File file) {
        String extension = getExtension(file.getName()).toLowerCase();
        switch (extension) {
            case ".bmp":
                return "image/bmp";
            case ".gif":
                return "image/gif";
            case ".jpg":
            case ".jpeg":
                return "image/jpeg";
            case ".mp4":
                return "video/mp4";
            case ".png":
                return "image/png";
            case ".zip":
                return "application/zip";
            default:
                return "*/*";
        }
    }

    /**
     * Checks only the name suffix, case-insensitively. The loop bound of 5 matches the array
     * length and must change with it.
     */
    public static boolean isImageFile(File file) {
        String name = file.getName().toLowerCase();
        String[] extensions = {".jpg", ".jpeg", ".png", ".bmp", ".gif"};
        for (int i = 0; i < 5; i++) {
            if (name.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    // Checks whether child lies inside (or equals) parent
    public static boolean isSubPath(File parent, File child) {
        try {
            String parentPath = parent.getCanonicalPath();
            String childPath = child.getCanonicalPath();
            String separator = File.separator;
            // Both paths get a trailing separator, so "/a/bc" is not taken as inside "/a/b":
            // "/a/bc/" does not start with "/a/b/". Equal paths both become "/a/b/" and match.
            String prefix = !parentPath.endsWith(separator) ? parentPath + separator : parentPath;
            return (!childPath.endsWith(separator) ? childPath + separator : childPath).startsWith(prefix);
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Accepts the image extensions plus ".zip" and ".mp4", case-insensitively. The loop bound of 7
     * must match the array length.
     */
    public static boolean isSupportedFile(File file) {
        String name = file.getName().toLowerCase();
        String[] extensions = {".zip", ".jpg", ".jpeg", ".png", ".bmp", ".gif", ".mp4"};
        for (int i = 0; i < 7; i++) {
            if (name.endsWith(extensions[i])) {
                return true;
            }
        }
        return false;
    }

    // Moves the old cache-based project and mould folders into the files directory once
    public static void migrateCacheToFiles(MainActivity activity) {
        PreferenceStore store = PreferenceStore.getInstance(activity);
        // The flag is a Boolean that is null before it is first written. Comparing with
        // done.equals treats null the same as false.
        Boolean migrated = store.getBoolean("STORAGE_MIGRATED_CACHE_TO_FILES");
        Boolean done = Boolean.TRUE;
        if (!done.equals(migrated)) {
            File cacheDirectory = activity.getExternalCacheDir();
            File filesDirectory = getStorageRoot(activity);
            if (filesDirectory != null) {
                // With no cache directory there is nothing to move, so the migration is marked
                // done at once. If the files root is null, nothing happens and the flag stays
                // unset.
                if (cacheDirectory == null || !cacheDirectory.exists()) {
                    store.putBoolean("STORAGE_MIGRATED_CACHE_TO_FILES", done);
                    return;
                }
                boolean projectMoved = moveDirectory(new File(cacheDirectory, "project"), new File(filesDirectory, "project"));
                boolean mouldMoved = moveDirectory(new File(cacheDirectory, "mould"), new File(filesDirectory, "mould"));
                // The flag is set only when both moves report success. A partial failure leaves it
                // unset, so the next call retries the move, and moveDirectory merges into what was
                // already moved.
                if (projectMoved && mouldMoved) {
                    store.putBoolean("STORAGE_MIGRATED_CACHE_TO_FILES", done);
                }
            }
        }
    }

    /**
     * Moves a file or folder and returns true only if every item arrived. A missing source counts
     * as success. When dest is absent, a single rename of the whole folder is tried first.
     * Otherwise the children are merged one by one into dest, and the source folder is removed
     * only once it is empty.
     */
    public static boolean moveDirectory(File source, File dest) {
        if (!source.exists()) {
            return true;
        }

        if (!source.isDirectory()) {
            // 文件，直接移动
            return moveFile(source, dest);
        }

        // 目录，递归移动
        if (!dest.exists()) {
            // 尝试重命名
            if (source.renameTo(dest)) {
                return true;
            }
            // 如果重命名失败，创建目录并逐个移动文件
            if (!dest.mkdirs()) {
                // 创建目录失败（可能已存在），检查是否可以继续
                if (!dest.exists()) {
                    return false; // 创建失败且目录不存在
                }
            }
        }

        File[] children = source.listFiles();
        if (children != null) {
            boolean allMoved = true;
            for (File child : children) {
                File destChild = new File(dest, child.getName());
                boolean success = child.isDirectory() ?
                        moveDirectory(child, destChild) :
                        moveFile(child, destChild);
                // The move call runs before the two values are combined, so every child is
                // attempted even after an earlier failure.
                allMoved = success && allMoved;
            }

            // 删除空源目录（如果为空）
            File[] remaining = source.listFiles();
            if (remaining == null || remaining.length == 0) {
                source.delete();
            }
            return allMoved;
        }

        // 无法列出文件时，尝试删除源目录
        if (source.exists() && !source.delete()) {
            return false;
        }
        return true;
    }

    /**
     * Returns true when the source is gone or moved. If dest already exists, the source is deleted
     * and dest is kept unchanged, so the source's content is discarded. In the copy fallback the
     * result of deleting the source is ignored, so true can be returned while the source still
     * exists.
     */
    public static boolean moveFile(File source, File dest) {
        if (!source.exists()) {
            return true;
        }

        if (dest.exists()) {
            // 目标已存在，删除源文件
            source.delete();
            return true;
        }

        // 确保目标目录存在
        File destParent = dest.getParentFile();
        if (destParent != null && !destParent.exists()) {
            if (!destParent.mkdirs() && !destParent.exists()) {
                return false;
            }
        }

        // 尝试重命名
        if (source.renameTo(dest)) {
            return true;
        }

        // 如果重命名失败，复制后删除源文件
        try {
            copyFileWithLargeBuffer(source, dest);
            source.delete();
            return true;
        } catch (IOException e) {
            // 移动失败，删除可能已创建的目标文件
            dest.delete();
            return false;
        }
    }

    // Renames files to "<folder>_<date>" (mode 1, from EXIF or last-modified time) or "<folder>_<number>"
    public static void renameMediaFiles(File dir, ArrayList files, ProgressBar progressBar, TextView textView, int[] completedCount,
            int namingMode, HashMap usedNames, boolean isImage) {
        int videoNumber = 1;
        int imageNumber = 1;
        for (Object item : files) {
            File file = (File) item;
            try {
                String folderName = dir.getName();
                String baseName;
                if (namingMode == 1) {
                    // In date mode the EXIF DateTime tag, in "yyyy:MM:dd HH:mm:ss" form, is
                    // re-formatted as yyyyMMdd_HHmmss. A missing or unparsable tag falls back to
                    // the file's last-modified time. An IOException from reading EXIF lands in the
                    // outer catch and counts as a failure.
                    String dateTime = new ExifInterface(file.getAbsolutePath()).getAttribute("DateTime");
                    Date date = null;
                    if (dateTime != null) {
                        try {
                            date = new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).parse(dateTime);
                        } catch (ParseException e) {
                        }
                    }
                    if (date == null) {
                        date = new Date(file.lastModified());
                    }
                    baseName = folderName + "_" + new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(date);
                } else if (isImage) {
                    baseName = folderName + "_" + String.format(Locale.US, "%04d", Integer.valueOf(imageNumber));
                    imageNumber++;
                } else {
                    baseName = folderName + "_" + String.format(Locale.US, "%04d", Integer.valueOf(videoNumber));
                    videoNumber++;
                }
                if (file.getName().toLowerCase().endsWith(".mp4")) {
                    baseName = "(Video)" + baseName;
                }
                String extension = getExtension(file.getName());
                File target;
                // The first use of a base name yields the name itself, and each later use appends
                // "(n)". Example: two photos taken in the same second become "Roof_T.jpg" and
                // "Roof_T(1).jpg". The loop also skips names taken by other files on disk. It
                // stops when the target is this very file, so an already correct name renames onto
                // itself.
                do {
                int usedCount = (Integer) usedNames.getOrDefault(baseName, 0);
                String newName = usedCount == 0 ? baseName : baseName + "(" + usedCount + ")";
                usedCount++;
                usedNames.put(baseName, usedCount);
                target = new File(file.getParent(), newName + extension);
                } while (target.exists() && !target.equals(file));
                if (file.renameTo(target)) {
                    completedCount[0]++;
                } else {
                    completedCount[1]++;
                }
                // Progress is posted to the main looper as the combined count of successes and
                // failures. The text view is only checked for null; it is not passed to the task.
                if (progressBar != null && textView != null) {
                    int processed = completedCount[0] + completedCount[1];
                    new Handler(Looper.getMainLooper()).post(new ProgressSetTask(progressBar, processed, 0));
                }
            } catch (IOException e) {
                completedCount[1]++;
            }
        }
    }

    /**
     * Must be called from the UI thread because it shows a dialog. A path that is not a directory
     * returns silently with no dialog. The progress maximum is the media count of the whole tree.
     * The renaming itself runs in RenameMediaTask on a new thread, which receives the dialog,
     * counters, start time and flag.
     */
    public final void renamePhotosInFolder(int namingMode, String folderPath) {
        File folder = new File(folderPath);
        if (!folder.isDirectory()) {
            return;
        }
        Context context = this.context;
        Dialog dialog = Dialogs.showProgressDialog(context, context.getString(R.string.ADM_renaming_photos));
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        TextView progressText = dialog.findViewById(R.id.progressText);
        progressBar.setMax(countMediaFiles(folder));
        int[] completedCount = new int[]{0, 0};
        long timeStart = System.currentTimeMillis();
        AtomicBoolean operationFinished = new AtomicBoolean(false);
        new Thread(new RenameMediaTask(this, folder, progressBar, progressText, completedCount, namingMode, operationFinished, timeStart, dialog)).start();
    }

    /**
     * Builds the summary from the success and failure counts. When any item failed, it appends a
     * full-width stop, a newline, the "already exists" reason and a period. The toast uses the
     * stored context.
     */
    public final void showCompressionResult(int successCount, int failCount) {
        Context context = this.context;
        String summary = context.getString(R.string.ADM_compression_completed_format) + successCount + context.getString(R.string.ADM_compression_fail) + failCount;
        Toast toast = Toast.makeText(context, failCount > 0 ? StringUtils.newBuilder(summary, "。\n").append(context.getString(R.string.ADM_failure_reason_exists)).append(".").toString() : summary, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Same message as showCompressionResult, but first posts TRUE on the
     * "PhotoViewActivity_onDestory" bus channel, then shows the toast through the given context.
     */
    public final void showCompressionCompleted(Context toastContext, int successCount, int failCount) {
        LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.TRUE);
        Context context = this.context;
        String successMessage = context.getString(R.string.ADM_compression_completed_format) + successCount + context.getString(R.string.ADM_compression_fail) + failCount;
        Toast toast = Toast.makeText(toastContext, failCount > 0 ? StringUtils.newBuilder(successMessage, "。\n").append(context.getString(R.string.ADM_failure_reason_exists)).append(".").toString() : successMessage, Toast.LENGTH_SHORT);
        toast.show();
    }

    /**
     * Unboxes the argument, so a null Boolean throws. On false it does nothing: no toast and no
     * bus post.
     */
    public final void showOperationCompleted(Boolean success) {
        if (success) {
            Context context = this.context;
            ToastHelper.showToast(context, R.string.ADM_operation_completed, context.getApplicationContext(), Toast.LENGTH_SHORT);
            LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.TRUE);
        }
    }

    /**
     * Uses the permission reason instead of the "exists" reason, adds no trailing period, and
     * shows the toast through the application context.
     */
    public final void showPermissionFailure(int successCount, int failCount) {
        Context context = this.context;
        String summary = context.getString(R.string.ADM_compression_completed_format) + successCount + context.getString(R.string.ADM_compression_fail) + failCount;
        String message = failCount > 0
                ? StringUtils.newBuilder(summary, "。\n").append(context.getString(R.string.ADM_failure_reason_permission)).toString() : summary;
        Toast.makeText(context.getApplicationContext(), message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Returns a new list of five root trees on every call. Labels come from string resources, so
     * the folder names follow the current locale. addChild returns the child node, which lets
     * deeper levels hang off the nodes held in locals.
     */
    public final ArrayList buildFolderTemplates() {
        ArrayList folders = new ArrayList();
        Context context = this.context;
        TreeNode settlementNode = new TreeNode(context.getString(R.string.folder_project_settlement));
        settlementNode.addChild(context.getString(R.string.folder_settlement_index));
        settlementNode.addChild(context.getString(R.string.folder_settlement_commitment));
        settlementNode.addChild(context.getString(R.string.folder_approved_settlement));
        settlementNode.addChild(context.getString(R.string.folder_approval_document));
        settlementNode.addChild(context.getString(R.string.folder_bidding_materials));
        settlementNode.addChild(context.getString(R.string.folder_bid_notice));
        settlementNode.addChild(context.getString(R.string.folder_contract_files));
        settlementNode.addChild(context.getString(R.string.folder_approved_construction_plan));
        settlementNode.addChild(context.getString(R.string.folder_drawing_review_minutes));
        settlementNode.addChild(context.getString(R.string.folder_survey_report));
        settlementNode.addChild(context.getString(R.string.folder_work_order));
        settlementNode.addChild(context.getString(R.string.folder_engineering_list));
        settlementNode.addChild(context.getString(R.string.folder_visa_change_order));
        settlementNode.addChild(context.getString(R.string.folder_hidden_inspection));
        settlementNode.addChild(context.getString(R.string.folder_change_letter));
        settlementNode.addChild(context.getString(R.string.folder_completion_report));
        settlementNode.addChild(context.getString(R.string.folder_construction_drawings));
        settlementNode.addChild(context.getString(R.string.folder_equipment_materials));
        settlementNode.addChild(context.getString(R.string.folder_proof_documents));
        settlementNode.addChild(context.getString(R.string.folder_test_report));
        settlementNode.addChild(context.getString(R.string.folder_test_fee_invoice));
        settlementNode.addChild(context.getString(R.string.folder_payment_vouchers));
        settlementNode.addChild(context.getString(R.string.folder_paid_invoices));
        settlementNode.addChild(context.getString(R.string.folder_penalty_forms));
        settlementNode.addChild(context.getString(R.string.folder_other_required));

        folders.add(settlementNode);
        TreeNode siteSurveyNode = new TreeNode(context.getString(R.string.folder_site_survey));
        TreeNode buildingNode = siteSurveyNode.addChild(context.getString(R.string.folder_building_1));
        buildingNode.addChild(context.getString(R.string.folder_standard_room));
        buildingNode.addChild(context.getString(R.string.folder_corridor));
        buildingNode.addChild(context.getString(R.string.folder_restroom));
        buildingNode.addChild(context.getString(R.string.folder_elevator_lobby));
        buildingNode.addChild(context.getString(R.string.folder_electrical_room));
        buildingNode.addChild(context.getString(R.string.folder_weak_current_room));
        buildingNode.addChild(context.getString(R.string.folder_water_room));
        buildingNode.addChild(context.getString(R.string.folder_power_room));
        buildingNode.addChild(context.getString(R.string.folder_roof));
        folders.add(siteSurveyNode);
        TreeNode residentialNode = new TreeNode(context.getString(R.string.folder_residential_property));
        TreeNode unitNode = residentialNode.addChild(context.getString(R.string.folder_unit_a1));
        unitNode.addChild(context.getString(R.string.folder_living_room));
        unitNode.addChild(context.getString(R.string.folder_master_bedroom));
        unitNode.addChild(context.getString(R.string.folder_guest_bedroom_1));
        unitNode.addChild(context.getString(R.string.folder_guest_bedroom_2));
        unitNode.addChild(context.getString(R.string.folder_kitchen));
        unitNode.addChild(context.getString(R.string.folder_bathroom));
        unitNode.addChild(context.getString(R.string.folder_balcony));
        unitNode.addChild(context.getString(R.string.folder_entrance_door));
        folders.add(residentialNode);
        TreeNode financialNode = new TreeNode(context.getString(R.string.folder_financial_settlement));
        TreeNode preProjectNode = financialNode.addChild(context.getString(R.string.folder_pre_project));
        preProjectNode.addChild(context.getString(R.string.folder_approval_files));
        preProjectNode.addChild(context.getString(R.string.folder_feasibility_study));
        preProjectNode.addChild(context.getString(R.string.folder_design_files));
        preProjectNode.addChild(context.getString(R.string.folder_environmental_approval));
        preProjectNode.addChild(context.getString(R.string.folder_land_permits));
        TreeNode fundMaterialsNode = financialNode.addChild(context.getString(R.string.folder_fund_materials));
        fundMaterialsNode.addChild(context.getString(R.string.folder_fund_sources));
        fundMaterialsNode.addChild(context.getString(R.string.folder_bank_statements));
        fundMaterialsNode.addChild(context.getString(R.string.folder_approved_budget));
        TreeNode biddingContractNode = financialNode.addChild(context.getString(R.string.folder_bidding_contract));
        biddingContractNode.addChild(context.getString(R.string.folder_bidding_documents));
        biddingContractNode.addChild(context.getString(R.string.folder_contract_agreement));
        TreeNode constructionMaterialsNode = financialNode.addChild(context.getString(R.string.folder_construction_materials));
        constructionMaterialsNode.addChild(context.getString(R.string.folder_commencement_report));
        constructionMaterialsNode.addChild(context.getString(R.string.folder_change_visa_materials));
        constructionMaterialsNode.addChild(context.getString(R.string.folder_hidden_engineering));
        constructionMaterialsNode.addChild(context.getString(R.string.folder_completion_materials));
        TreeNode financialMaterialsNode = financialNode.addChild(context.getString(R.string.folder_financial_materials));
        financialMaterialsNode.addChild(context.getString(R.string.folder_final_accounts));
        financialMaterialsNode.addChild(context.getString(R.string.folder_equipment_inventory));
        financialMaterialsNode.addChild(context.getString(R.string.folder_asset_delivery));
        financialMaterialsNode.addChild(context.getString(R.string.folder_construction_account));
        financialMaterialsNode.addChild(context.getString(R.string.folder_unpaid_inquiry));
        financialMaterialsNode.addChild(context.getString(R.string.folder_financial_statement));
        TreeNode otherMaterialsNode = financialNode.addChild(context.getString(R.string.folder_other_materials));
        otherMaterialsNode.addChild(context.getString(R.string.folder_internal_control));
        folders.add(financialNode);
        TreeNode productPhotosNode = new TreeNode(context.getString(R.string.folder_product_photos));
        TreeNode productXNode = productPhotosNode.addChild(context.getString(R.string.folder_product_x));
        productXNode.addChild(context.getString(R.string.folder_product_appearance));
        productXNode.addChild(context.getString(R.string.folder_product_internal));
        productXNode.addChild(context.getString(R.string.folder_official_intro));
        folders.add(productPhotosNode);
        return folders;
    }

    /**
     * Adds every non-ignored file under sourceDir to the zip. Entry names are taken relative to
     * rootDir by cutting rootPath plus one separator. Example: with root "/s/proj", the file
     * "/s/proj/a/b.jpg" becomes "a/b.jpg" and the folder "/s/proj/a" becomes the entry "a/". The
     * root itself gets no entry. Paths are absolute, not canonical, so sourceDir must start with
     * rootDir's path text.
     */
    public final void addFolderToZip(File rootDir, File sourceDir, ZipOutputStream zipOutputStream, ProgressBar progressBar, TextView textView, int[] completedCount)
            throws IOException {
        File[] childFiles = sourceDir.listFiles();
        if (childFiles == null) {
            return;
        }
        byte[] buffer = new byte[65536];
        Handler handler = new Handler(Looper.getMainLooper());
        String rootPath = rootDir.getAbsolutePath();
        String dirPath = sourceDir.getAbsolutePath();
        String dirEntryName = dirPath.equals(rootPath) ? "" : dirPath.substring(rootPath.length() + 1) + "/";
        // A failure to write the directory entry, such as a duplicate name, is ignored, and the
        // folder's files are still added.
        if (!dirEntryName.isEmpty()) {
            try {
                zipOutputStream.putNextEntry(new ZipEntry(dirEntryName));
                zipOutputStream.closeEntry();
            } catch (IOException unused) {
            }
        }
        for (File childFile : childFiles) {
            if (!FileUtils.isIgnoredName(childFile.getName())) {
                if (childFile.isDirectory()) {
                    addFolderToZip(rootDir, childFile, zipOutputStream, progressBar, textView, completedCount);
                } else {
                    String fileEntryName = childFile.getAbsolutePath().substring(rootPath.length() + 1);
                    // If putNextEntry throws here, the exception leaves the method. Read errors
                    // below are instead counted as failures, and the entry is closed with whatever
                    // bytes were already written.
                    zipOutputStream.putNextEntry(new ZipEntry(fileEntryName));
                    try (FileInputStream fileInputStream = new FileInputStream(childFile);
                         BufferedInputStream bufferedInputStream = new BufferedInputStream(fileInputStream)) {
                        while (true) {
                            int read = bufferedInputStream.read(buffer);
                            if (read == -1) {
                                break;
                            }
                            zipOutputStream.write(buffer, 0, read);
                        }
                        zipOutputStream.closeEntry();
                        completedCount[0]++;
                    } catch (IOException e) {
                        completedCount[1]++;
                        zipOutputStream.closeEntry();
                        // continue skips the progress post, so only successful files trigger an
                        // update on the main thread.
                        continue;
                    }
                    if (progressBar != null && textView != null) {
                        handler.post(new ProgressCountsTask(this, progressBar, completedCount[0] + completedCount[1], textView, completedCount));
                    }
                }
            }
        }
    }

    /**
     * The progress maximum is the number of listed items, not the files inside any folders among
     * them. CopyTask runs on a new thread with the dialog, a main-looper handler, the counters and
     * the start time.
     */
    public final void copyFilesTo(ArrayList files, String destDirectory) {
        File destDir = new File(destDirectory);
        Handler handler = new Handler(Looper.getMainLooper());
        Context context = this.context;
        Dialog dialog = Dialogs.showProgressDialog(context, context.getString(R.string.ADM_copying_files));
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        TextView progressText = dialog.findViewById(R.id.progressText);
        progressBar.setMax(files.size());
        int[] completedCount = new int[]{0, 0};
        long timeStart = System.currentTimeMillis();
        AtomicBoolean operationFinished = new AtomicBoolean(false);
        new Thread(new CopyTask(this, files, completedCount, destDir, handler, progressBar, progressText, operationFinished, timeStart, dialog)).start();
    }

    /**
     * Stage folders are created only when the project folder did not exist and mkdirs succeeded.
     * An existing project therefore gets no new stage folders, although the three names are still
     * appended to stages.
     */
    public final void createStageFolders(String projectName) {
        Context context = this.context;
        File storageRoot = getStorageRoot(context);
        File projectDir = new File(storageRoot, projectName);
        ArrayList stageNames = this.stages;
        stageNames.add(context.getString(R.string.ADM_early_stage_files));
        stageNames.add(context.getString(R.string.ADM_mid_stage_files));
        stageNames.add(context.getString(R.string.ADM_final_stage_files));
        if (!projectDir.exists() && projectDir.mkdirs()) {
            for (Object stageName : stageNames) {
                File stage = new File(projectDir, (String) stageName);
                stage.mkdirs();
            }
        }
    }

    /**
     * Shows one of three toasts when showToast is true: created, creation failed, or duplicate
     * name. mkdirs also creates missing parents. The Boolean is unboxed, so null throws, but only
     * after the existence and creation steps have run.
     */
    public final void createFolder(String parentPath, String folderName, Boolean showToast) {
        File folder = new File(parentPath, folderName);
        Context context = this.context;
        if (!folder.exists()) {
            if (folder.mkdirs()) {
                if (showToast) {
                    ToastHelper.showToast(context, R.string.ADM_folder_created_successfully, context.getApplicationContext(), Toast.LENGTH_SHORT);
                }
            } else if (showToast) {
                ToastHelper.showToast(context, R.string.ADM_folder_creation_failed, context.getApplicationContext(), Toast.LENGTH_SHORT);
            }
        } else if (showToast) {
            ToastHelper.showToast(context, R.string.ADM_duplicate_folder_name, context.getApplicationContext(), Toast.LENGTH_SHORT);
        }
    }

    /**
     * Gives up silently if the root folder cannot be created. Because createFolderTree reuses
     * existing folders, running it on an existing project only adds the missing template folders.
     */
    public final void createProjectFolders(String target) {
        File projectRoot = new File(target);
        if (!projectRoot.exists()) {
            // build folders under root dir
            if (!projectRoot.mkdirs()) {
                return;
            }
        }

        ArrayList templates = this.buildFolderTemplates();
        for (Object templateObj : templates) {
            createFolderTree(projectRoot, (TreeNode) templateObj);
        }
    }

    // Duplicates a folder or file beside itself as "<name>(n)<extension>", n the first free number.
    public final void duplicate(String path) {
        File source = new File(path);
        String extension = source.isDirectory() ? "" : getExtension(source.getName());
        String base = source.getName().substring(0, source.getName().length() - extension.length());
        File copy;
        // Tries n = 1, 2, … until the name is free. Example: "a.jpg" becomes "a(1).jpg", or
        // "a(2).jpg" if that exists; the folder "Roof" becomes "Roof(1)". For ".nomedia" the
        // extension is "", so the copy is ".nomedia(1)".
        for (int n = 1; (copy = new File(source.getParent(), base + "(" + n + ")" + extension)).exists(); n++) {
        }
        try {
            if (source.isDirectory()) {
                copyDirectory(source, copy);
            } else {
                copyFile(source, copy);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Same setup as copyFilesTo with a different dialog title. The only difference in the task
     * call is the extra destination path string passed to CopyTask.
     */
    public final void moveFilesTo(ArrayList files, String destDirectory) {
        File destDir = new File(destDirectory);
        Handler handler = new Handler(Looper.getMainLooper());
        Context context = this.context;
        Dialog dialog = Dialogs.showProgressDialog(context, context.getString(R.string.ADM_moving_files));
        ProgressBar progressBar = dialog.findViewById(R.id.progressBar);
        TextView progressText = dialog.findViewById(R.id.progressText);
        progressBar.setMax(files.size());
        int[] completedCount = new int[]{0, 0};
        long timeStart = System.currentTimeMillis();
        AtomicBoolean operationFinished = new AtomicBoolean(false);
        new Thread(new CopyTask(this, files, destDirectory, completedCount, destDir, handler, progressBar, progressText, operationFinished, timeStart, dialog)).start();
    }

    /**
     * The dialog opens with the current folder name filled in. RenameHandler receives the parent
     * path, the folder and the list index to act on the entered name.
     */
    public final void showRenameFolderDialog(Integer itemIndex, String folderPath) {
        File folder = new File(folderPath);
        String parentPath = folder.getParent();
        String currentName = folder.getName();
        RenameHandler handler = new RenameHandler(this, parentPath, folder, itemIndex);
        Context context = this.context;
        new NameInputDialog(context, handler).show(context.getString(R.string.ADM_rename_folder), currentName, context.getString(R.string.new_folder_name));
    }

    /**
     * The base name is cut at the last dot, but only when that dot is not the first character.
     * Example: "IMG.1.jpg" gives base "IMG.1" and extension ".jpg", and only the base is offered
     * for editing. A missing file shows a toast and opens no dialog.
     */
    public final void showRenamePhotoDialog(String photoPath) {
        File currentFile = new File(photoPath);
        String parentPath = currentFile.getParent();
        String photoName = currentFile.getName();
        int dotIndex = photoName.lastIndexOf('.');
        String baseName = dotIndex > 0 ? photoName.substring(0, dotIndex) : photoName;
        String extension = getExtension(photoName);
        Context context = this.context;
        if (!currentFile.exists()) {
            ToastHelper.showToast(context, R.string.ADM_photo_not_exist, context.getApplicationContext(), Toast.LENGTH_SHORT);
            return;
        }
        new NameInputDialog(context, new RenameHandler(this, parentPath, extension, currentFile, 1))
                .show(context.getString(R.string.ADM_rename_photo), baseName, context.getString(R.string.new_folder_name));
    }
}
