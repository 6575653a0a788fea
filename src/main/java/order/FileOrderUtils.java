/*
 * Orders a folder's entries for display and moves a selected block within the folder's saved
 * custom order. sortFiles reads the folder's meta, drops ignored names and sorts the given list in
 * place; listSubFolders and listChildFiles build on it. checkMove tests a selection against the
 * shown list and records its index span, which moveSelection then shifts by one place before
 * writing the whole order back.
 */
package order;

import app.archive.FileComparator;
import app.archive.FileTimeComparator;
import app.archive.FileUtils;
import archive.MoveCheckResult;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

// Listing order of a folder: folders first, then files; each by the folder's sort mode
// (1 name, 2 time, 3 the custom order kept in its meta). Ignored (hidden/meta) names are dropped.
public final class FileOrderUtils {

    /**
     * Gives the position of name in order, or Integer.MAX_VALUE when it is absent. Unlisted names
     * therefore sort after every listed one and tie among themselves.
     */
    public static int rank(List<String> order, String name) {
        int i = order.indexOf(name);
        return i < 0 ? Integer.MAX_VALUE : i;
    }

    @SuppressWarnings("unchecked")
    public static void sortFiles(File dir, List<File> list) {
        list.removeIf(f -> FileUtils.isIgnoredName(f.getName()));
        FileUtils.FolderMeta meta = FileUtils.readSortConfig(dir);
        // Mode 2 sorts by time. Every other mode, 3 included, uses the name comparator, which for
        // mode 3 only breaks ties between equal ranks.
        Comparator<File> order = meta.sortMode == 2 ? new FileTimeComparator(true) : new FileComparator(0);
        if (meta.sortMode == 3) {
            order = Comparator.<File>comparingInt(f -> rank(f.isDirectory() ? meta.folders : meta.files, f.getName())).thenComparing(order);
        }
        // The key is false for directories and false sorts before true, so folders come first.
        list.sort(Comparator.<File, Boolean>comparing(f -> !f.isDirectory()).thenComparing(order));
    }

    private static List<File> list(File dir, boolean folders) {
        File[] files = dir.listFiles();
        ArrayList<File> list = new ArrayList<>();
        // listFiles gives null when dir is not a readable folder, and that case yields an empty
        // list.
        for (File f : files == null ? new File[0] : files) if (f.isDirectory() == folders) list.add(f);
        sortFiles(dir, list);
        return list;
    }

    public static List<File> listSubFolders(File dir) {
        return list(dir, true);
    }

    public static List<File> listChildFiles(File dir) {
        return list(dir, false);
    }

    // The selection may move when it is one contiguous run of folders, or of files, in the shown list.
    public static MoveCheckResult checkMove(List<File> current, ArrayList<String> selected) {
        MoveCheckResult result = new MoveCheckResult();
        if (selected.isEmpty()) return result;
        // The kind of the first selected path decides the group. A selected path of the other
        // kind, or one not in the shown list, fails the indexOf check below.
        boolean folders = new File(selected.get(0)).isDirectory();
        ArrayList<String> group = new ArrayList<>();
        for (File f : current) if (f.isDirectory() == folders) group.add(f.getAbsolutePath());
        int first = Integer.MAX_VALUE, last = -1;
        for (String p : selected) {
            int i = group.indexOf(new File(p).getAbsolutePath());
            if (i < 0) {
                result.message = "reorder_select_contiguous";
                return result;
            }
            first = Math.min(first, i);
            last = Math.max(last, i);
        }
        // The span equals the count only when there are no gaps. Indices 2, 3, 4 give a span of 3
        // for 3 paths; indices 2 and 4 give 3 for 2 paths and are refused.
        if (last - first + 1 != selected.size()) {
            result.message = "reorder_select_contiguous";
            return result;
        }
        result.allowed = true;
        result.first = first;
        result.last = last;
        result.mode = folders ? 2 : 1;
        return result;
    }

    // Moves the checked block one place up or down and keeps the result as the folder's custom order.
    public static void moveSelection(File dir, MoveCheckResult result, boolean up) throws IOException {
        ArrayList<String> folders = new ArrayList<>(FileUtils.listFolderOrder(dir));
        ArrayList<String> files = new ArrayList<>(FileUtils.listFileOrder(dir));
        List<String> group = result.mode == 2 ? folders : files;
        // Up rotates [first-1..last] left: group a,b,c,d with block b,c becomes b,c,a,d. Down
        // rotates [first..last+1] right, giving a,d,b,c. At either end nothing moves, but the
        // order is still written.
        if (up ? result.first > 0 : result.last + 1 < group.size()) {
            Collections.rotate(up ? group.subList(result.first - 1, result.last + 1) : group.subList(result.first, result.last + 2), up ? -1 : 1);
        }
        folders.addAll(files);
        FileUtils.writeCustomOrder(dir, folders, folders);
    }
}
