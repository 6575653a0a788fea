/*
 * Sorts files by a timestamp, then by case-insensitive name when the timestamps tie.
 */
package app.archive;

import java.io.File;
import java.util.Comparator;

public final class FileTimeComparator implements Comparator {
    public final boolean ascending;

    public FileTimeComparator(boolean ascending) {
        this.ascending = ascending;
    }

    @Override
    public int compare(Object a, Object b) {
        File f1 = (File) a;
        File f2 = (File) b;
        // Ascending mode uses the file's lastModified value, while descending mode takes its time
        // from FileUtils.getFileTime, so the two directions may rank by different timestamps.
        long t1 = ascending ? f1.lastModified() : FileUtils.getFileTime(f1);
        long t2 = ascending ? f2.lastModified() : FileUtils.getFileTime(f2);
        // Descending puts the newest first; equal times keep the name order either way.
        int result = ascending ? Long.compare(t1, t2) : Long.compare(t2, t1);
        if (result != 0) {
            return result;
        }
        // 时间相同时按名称排序
        return f1.getName().compareToIgnoreCase(f2.getName());
    }

}
