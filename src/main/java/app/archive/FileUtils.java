/*
 * Keeps a hidden JSON file in each folder that holds its sort mode, a status number and the custom
 * order of its files and subfolders. Every change goes through edit, which holds one lock per
 * absolute folder path while it reads the meta, applies a change and writes it back, so concurrent
 * edits of one folder do not overwrite each other. Reads through readSortConfig fall back to
 * defaults on any error. writeCustomOrder is built from readOrder and readRows, while scanFile,
 * removeMediaEntry and updateFolderStatus keep an existing custom order in step as files arrive,
 * leave or are renamed.
 */
package app.archive;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import order.FileOrderUtils;

// Per-folder meta (hidden file ".folder_meta"): sort mode (1 name, 2 time, 3 custom) and the custom
// order of the folder's files and subfolders.
public final class FileUtils {
    /**
     * Starts with a dot, so isIgnoredName also hides the meta file itself.
     */
    private static final String META_NAME = ".folder_meta";
    /**
     * One lock object per absolute folder path; entries are added on first use and never removed
     * in this class.
     */
    private static final ConcurrentHashMap<String, Object> LOCKS = new ConcurrentHashMap<>();

    /**
     * These defaults (name sort, status 0, empty lists) are what readMeta returns for a folder
     * with no meta file.
     */
    public static final class FolderMeta {
        public int sortMode = 1, status;
        public ArrayList<String> files = new ArrayList<>(), folders = new ArrayList<>();
    }

    public static boolean isIgnoredName(String name) {
        return name.startsWith(".");
    }

    /**
     * Case-insensitive, so "Backup.ZIP" counts as an archive.
     */
    public static boolean isArchiveFileName(String name) {
        return name.toLowerCase().endsWith(".zip");
    }

    public static long getFileTime(File file) {
        return file.lastModified();
    }

    public static Object getLock(File dir) {
        // computeIfAbsent keeps the first object made for a path, so every later call with the
        // same absolute path, even through a File built differently, synchronizes on that same
        // object.
        return LOCKS.computeIfAbsent(dir.getAbsolutePath(), new ObjectFactory());
    }

    public static File getMetaFile(File dir) {
        return new File(dir, META_NAME);
    }

    public static FolderMeta readMeta(File dir) throws IOException {
        FolderMeta meta = new FolderMeta();
        File file = getMetaFile(dir);
        // No meta yet is not an error: the defaults come back and nothing is created.
        if (!file.exists()) return meta;
        try {
            JSONObject o = new JSONObject(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
            // Missing keys fall back to sortMode 1 and status 0; missing arrays leave the lists
            // empty.
            meta.sortMode = o.optInt("sortMode", 1);
            meta.status = o.optInt("status");
            readList(o.optJSONArray("files"), meta.files);
            readList(o.optJSONArray("folders"), meta.folders);
        } catch (JSONException e) {
            // Malformed JSON surfaces as an IOException, so callers handle one exception type.
            throw new IOException(e);
        }
        return meta;
    }

    private static void readList(JSONArray a, ArrayList<String> out) {
        // A null array adds nothing, because the loop condition checks it before every pass.
        for (int i = 0; a != null && i < a.length(); i++) out.add(a.optString(i));
    }

    public static void writeMeta(File dir, FolderMeta meta) throws IOException {
        try {
            String json = new JSONObject().put("sortMode", meta.sortMode).put("status", meta.status)
                    .put("files", new JSONArray(meta.files)).put("folders", new JSONArray(meta.folders)).toString();
            // Replaces the whole file; no lock is taken here, and callers going through edit
            // already hold it.
            Files.write(getMetaFile(dir).toPath(), json.getBytes(StandardCharsets.UTF_8));
        } catch (JSONException e) {
            throw new IOException(e);
        }
    }

    // Read, change and write the meta under the folder's lock; onlyIfExists leaves folders without meta alone.
    private static void edit(File dir, boolean onlyIfExists, Consumer<FolderMeta> change) throws IOException {
        synchronized (getLock(dir)) {
            // Checked inside the lock, so a meta file created by another edit in the meantime is
            // seen.
            if (onlyIfExists && !getMetaFile(dir).exists()) return;
            FolderMeta meta = readMeta(dir);
            change.accept(meta);
            writeMeta(dir, meta);
        }
    }

    public static FolderMeta readSortConfig(File dir) {
        try {
            return readMeta(dir);
        } catch (IOException e) {
            // Any read or parse failure yields defaults, so a damaged meta file reads as name sort
            // with no custom order.
            return new FolderMeta();
        }
    }

    public static void writeSortMode(File dir, int mode) throws IOException {
        // Creates the meta file if the folder has none yet.
        edit(dir, false, m -> m.sortMode = mode);
    }

    // The saved custom order: folders, then files.
    public static ArrayList<String> readOrder(File dir) {
        FolderMeta meta = readSortConfig(dir);
        ArrayList<String> order = new ArrayList<>(meta.folders);
        order.addAll(meta.files);
        return order;
    }

    // The names on disk in the order shown now.
    public static ArrayList<String> readRows(File dir) {
        ArrayList<String> rows = new ArrayList<>(listFolderOrder(dir));
        rows.addAll(listFileOrder(dir));
        return rows;
    }

    // Custom mode: the rows keep their saved places; rows not saved yet follow in their shown order.
    public static void writeCustomOrder(File dir, ArrayList<String> order, ArrayList<String> rows) throws IOException {
        ArrayList<String> sorted = new ArrayList<>(rows);
        // List.sort is stable, so rows with equal rank keep the order they had in rows.
        sorted.sort(Comparator.comparingInt(n -> FileOrderUtils.rank(order, n)));
        edit(dir, false, m -> {
            m.sortMode = 3;
            m.folders.clear();
            m.files.clear();
            // Both lists are rebuilt from rows alone, so saved names no longer on disk drop out;
            // each name is filed by whether it is a directory at write time.
            for (String n : sorted) (new File(dir, n).isDirectory() ? m.folders : m.files).add(n);
        });
    }

    public static List<String> listFolderOrder(File dir) {
        return names(FileOrderUtils.listSubFolders(dir));
    }

    public static List<String> listFileOrder(File dir) {
        return names(FileOrderUtils.listChildFiles(dir));
    }

    private static List<String> names(List<File> files) {
        ArrayList<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        return names;
    }

    // Images (jpg/jpeg/png/bmp/gif) or mp4 videos directly in dir, in the folder's order.
    public static ArrayList<File> listMediaFiles(File dir, boolean images) throws IOException {
        if (!dir.isDirectory()) throw new IOException("not a folder: " + dir);
        ArrayList<File> media = new ArrayList<>();
        for (File f : FileOrderUtils.listChildFiles(dir)) {
            // matches needs the whole lowercased name to fit, so "IMG.JPEG" is taken but
            // "clip.mp4.part" is not.
            if (f.getName().toLowerCase().matches(images ? ".*\\.(jpe?g|png|bmp|gif)" : ".*\\.mp4")) media.add(f);
        }
        return media;
    }

    // After the folder's files were renamed: drops names that are gone, records the status.
    public static void updateFolderStatus(File dir, int status) throws IOException {
        edit(dir, true, m -> {
            m.status = status;
            // Only names whose file still exists stay; the remaining ones keep their order.
            m.files.removeIf(n -> !new File(dir, n).exists());
            m.folders.removeIf(n -> !new File(dir, n).exists());
        });
    }

    // A file arrived in dir: it joins the end of the custom order.
    public static void scanFile(File dir, String name) throws IOException {
        // Looked up before taking the lock; a name that does not exist counts as a file.
        boolean folder = new File(dir, name).isDirectory();
        edit(dir, true, m -> {
            ArrayList<String> list = folder ? m.folders : m.files;
            // A name already listed is not added twice.
            if (!list.contains(name)) list.add(name);
        });
    }

    // A file left dir: it leaves the custom order.
    public static void removeMediaEntry(File dir, String name) throws IOException {
        edit(dir, true, m -> {
            // Removed from both lists, since which one holds it is not checked; List.remove drops
            // only the first occurrence.
            m.files.remove(name);
            m.folders.remove(name);
        });
    }

    public static void deleteFile(File dir, String name) throws IOException {
        // The meta entry is removed whether or not delete returns true.
        new File(dir, name).delete();
        removeMediaEntry(dir, name);
    }
}
