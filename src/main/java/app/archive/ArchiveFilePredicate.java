/*
 * Accepts a file exactly when FileUtils.isArchiveFileName accepts its bare name, ignoring its
 * path.
 */
package app.archive;

import java.io.File;
import java.util.function.Predicate;

public final class ArchiveFilePredicate implements Predicate<File> {
    @Override
    public boolean test(File file) {
        return FileUtils.isArchiveFileName(file.getName());
    }
}
