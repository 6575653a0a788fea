/*
 * Tests how FileOrderUtils orders and reorders a directory's entries; each test works in its own
 * new temp directory. The default sort puts folders ahead of files and drops ".folder_meta". The
 * sort mode stored for the directory (through FileUtils) switches the list to time order.
 * checkMove accepts only a contiguous selection, and moveSelection then stores the moved order as
 * the directory's custom order.
 */
package order;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import app.archive.FileTimeComparator;
import app.archive.FileUtils;
import archive.MoveCheckResult;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileOrderUtilsTest {

  private static List<String> names(List<File> files) {
    List<String> names = new ArrayList<>();
    for (File f : files) names.add(f.getName());
    return names;
  }

  @Test
  public void foldersFirstByNameWithoutIgnoredNames() throws Exception {
    File dir = Files.createTempDirectory("order").toFile();
    // ".folder_meta" is in the list from listFiles but not in the expected result, so sortFiles
    // removes it from the list in place.
    for (String n : new String[] {"b.jpg", "A.jpg", ".folder_meta"}) new File(dir, n).createNewFile();
    new File(dir, "z").mkdir();
    ArrayList<File> list = new ArrayList<>(Arrays.asList(dir.listFiles()));
    FileOrderUtils.sortFiles(dir, list);
    assertEquals(Arrays.asList("z", "A.jpg", "b.jpg"), names(list));
  }

  @Test
  public void timeOrderIsOldestFirstInTheListAndNewestFirstDescending() throws Exception {
    File dir = Files.createTempDirectory("order").toFile();
    File older = new File(dir, "b.jpg"), newer = new File(dir, "a.jpg");
    older.createNewFile();
    newer.createNewFile();
    // Names alone would put a.jpg first, so giving b.jpg the earlier time (1,000,000 ms against
    // 2,000,000 ms) shows that time decides the order.
    older.setLastModified(1_000_000L);
    newer.setLastModified(2_000_000L);
    // The assertion below shows that mode 2 gives oldest-first order.
    FileUtils.writeSortMode(dir, 2);
    ArrayList<File> list = new ArrayList<>(Arrays.asList(newer, older));
    FileOrderUtils.sortFiles(dir, list);
    assertEquals(Arrays.asList("b.jpg", "a.jpg"), names(list));
    // With false the comparator puts the newest first, so a.jpg (2,000,000) comes before b.jpg.
    list.sort(new FileTimeComparator(false));
    assertEquals(Arrays.asList("a.jpg", "b.jpg"), names(list));
  }

  @Test
  public void contiguousSelectionMovesAndBecomesTheCustomOrder() throws Exception {
    File dir = Files.createTempDirectory("order").toFile();
    for (String n : new String[] {"1.jpg", "2.jpg", "3.jpg"}) new File(dir, n).createNewFile();
    List<File> shown = FileOrderUtils.listChildFiles(dir);
    // The first and third of three entries leave a gap, so checkMove refuses them and gives the
    // message key instead of a plan.
    ArrayList<String> gap = new ArrayList<>(Arrays.asList(shown.get(0).getPath(), shown.get(2).getPath()));
    MoveCheckResult refused = FileOrderUtils.checkMove(shown, gap);
    assertFalse(refused.allowed);
    assertEquals("reorder_select_contiguous", refused.message);
    ArrayList<String> two = new ArrayList<>(Arrays.asList(shown.get(1).getPath(), shown.get(2).getPath()));
    // With true the accepted pair 2.jpg and 3.jpg ends up ahead of 1.jpg, as the next line checks
    // through a fresh listing.
    FileOrderUtils.moveSelection(dir, FileOrderUtils.checkMove(shown, two), true);
    assertEquals(Arrays.asList("2.jpg", "3.jpg", "1.jpg"), names(FileOrderUtils.listChildFiles(dir)));
    // The move is saved as sort mode 3, so later listings keep this hand-made order.
    assertEquals(3, FileUtils.readSortConfig(dir).sortMode);
  }
}
