/*
 * Orders either files or byte arrays depending on the sort type fixed at construction; the caller
 * must pass elements of the matching kind, or the casts throw ClassCastException.
 */
package app.archive;

import java.io.File;
import java.util.Comparator;

// 比较器：类型 0-4 按文件名忽略大小写排序，其余按字节数组比较
public final class FileComparator implements Comparator {
    public final int sortType;

    public FileComparator(int sortType) {
        this.sortType = sortType;
    }

    @Override
    public int compare(Object obj1, Object obj2) {
        switch (sortType) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                File f1 = (File) obj1;
                File f2 = (File) obj2;
                return f1.getName().compareToIgnoreCase(f2.getName());
            default:
                byte[] bytes1 = (byte[]) obj1;
                byte[] bytes2 = (byte[]) obj2;
                // Shorter arrays sort first; equal lengths compare byte by byte as signed values,
                // so {1, 2} comes before {1, 3}, and (byte) 0x80, which is -128, comes before 1.
                if (bytes1.length != bytes2.length)
                    return bytes1.length - bytes2.length;
                for (int i = 0; i < bytes1.length; i++) {
                    if (bytes1[i] != bytes2[i])
                        return bytes1[i] - bytes2[i];
                }
                return 0;
        }
    }

}
