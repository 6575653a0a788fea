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
                // Types 0-4 all give the same name order.
                File f1 = (File) obj1;
                File f2 = (File) obj2;
                return f1.getName().compareToIgnoreCase(f2.getName());
            default:
                // Shorter arrays sort first; equal lengths compare bytes as signed values, so 0x80
                // sorts before 0x00.
                byte[] b3 = (byte[]) obj1;
                byte[] b4 = (byte[]) obj2;
                if (b3.length != b4.length)
                    return b3.length - b4.length;
                for (int i = 0; i < b3.length; i++) {
                    if (b3[i] != b4[i])
                        return b3[i] - b4[i];
                }
                return 0;
        }
    }

}
