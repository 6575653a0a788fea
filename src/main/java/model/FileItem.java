/*
 * Immutable row data for the project list; signature holds the lastModified value passed to the
 * constructor.
 */
package model;

// One row of the project list.
public final class FileItem {
    public final String path, name, countLabel;
    public final int iconRes, type;
    public final long signature;

    public FileItem(String path, String name, boolean isDir, int iconRes, String countLabel, int type, long lastModified) {
        this.path = path;
        this.name = name;
        this.iconRes = iconRes;
        this.countLabel = countLabel;
        this.type = type;
        this.signature = lastModified;
    }
}
