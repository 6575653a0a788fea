/*
 * A content provider for the "media" authority that keeps rows in a list. add and insert append a
 * row with the next id and a path in the cache dir. query filters rows by an id in the URI or by
 * path and name arguments, then projects the columns. openFile opens a row's file, and delete
 * removes rows by id.
 */
package testsupport;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;
import java.util.List;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Robolectric;

/** The device's media store (authority "media") for tests: rows kept in a list, each file's bytes in a file. */
public final class FakeMediaStore extends ContentProvider {
  /** Rows: _id, relative_path, _display_name, _data (the file holding the bytes). */
  public final List<Object[]> rows = new ArrayList<>();
  /**
   * This is the last id handed out. add pre-increments it, so ids start at 1, while the file name
   * uses the value before the increment: the first add gives "media0_<name>" with id 1.
   */
  private long next;

  public static FakeMediaStore install() {
    return Robolectric.setupContentProvider(FakeMediaStore.class, "media");
  }

  /** Adds a device photo as the gallery would have it; returns its file. */
  public File add(String relativePath, String name) {
    // Only the path is recorded; the file first exists when something writes it, for example
    // openFile in write mode.
    File f = new File(RuntimeEnvironment.getApplication().getCacheDir(), "media" + next + "_" + name);
    rows.add(new Object[] {++next, relativePath, name, f.getPath()});
    return f;
  }

  private static final String[] COLS = {"_id", "relative_path", "_display_name", "_data"};

  @Override public boolean onCreate() { return true; }

  @Override
  public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
    if (projection == null) projection = COLS;
    MatrixCursor c = new MatrixCursor(projection);
    for (Object[] r : rows) {
      // A numeric last segment marks a single-item URI, and only the row with that id passes.
      if (uri.getLastPathSegment().matches("\\d+") && ContentUris.parseId(uri) != (long) r[0]) continue;
      // The selection string is ignored; args[0] must equal relative_path and args[1] must equal
      // _display_name.
      if (args != null && !(args[0].equals(r[1]) && args[1].equals(r[2]))) continue;
      Object[] out = new Object[projection.length];
      // Each requested column is looked up by its index in COLS; a name not in COLS gives index -1
      // and throws.
      for (int i = 0; i < out.length; i++) out[i] = r[java.util.Arrays.asList(COLS).indexOf(projection[i])];
      c.addRow(out);
    }
    return c;
  }

  @Override
  public Uri insert(Uri uri, ContentValues v) {
    add(v.getAsString("relative_path"), v.getAsString("_display_name"));
    // After add, next holds the id just assigned, so the returned URI names the new row.
    return ContentUris.withAppendedId(uri, next);
  }

  @Override
  public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
    File f = null;
    for (Object[] r : rows) if ((long) r[0] == ContentUris.parseId(uri)) f = new File((String) r[3]);
    // Any mode containing "w" opens the file read-write and truncated, creating it if needed; any
    // other mode opens it read-only.
    return ParcelFileDescriptor.open(f, ParcelFileDescriptor.parseMode(mode.contains("w") ? "rwt" : "r"));
  }

  @Override public String getType(Uri uri) { return null; }
  /**
   * Returns 1 if any row with that id was removed, otherwise 0.
   */
  @Override public int delete(Uri uri, String s, String[] a) { return rows.removeIf(r -> (long) r[0] == ContentUris.parseId(uri)) ? 1 : 0; }
  @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
}
