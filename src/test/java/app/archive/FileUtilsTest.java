/*
 * Checks that a folder's saved custom order and sort mode come back on a later read and decide
 * what readRows returns. Listed names come first and unlisted ones follow by name, with folders
 * before files. Also checks how scanFile and removeMediaEntry change the meta's file list.
 */
package app.archive;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class FileUtilsTest {

  @Test
  public void customOrderAndSortModeSurviveAReRead() throws Exception {
    File dir = Files.createTempDirectory("meta").toFile();
    new File(dir, "a").mkdir();
    new File(dir, "b").mkdir();
    new File(dir, "x.jpg").createNewFile();
    new File(dir, "y.jpg").createNewFile();
    // Only b and y.jpg are listed, so a and x.jpg follow their listed siblings; writing the order
    // also switches the folder to mode 3.
    FileUtils.writeCustomOrder(dir, new ArrayList<>(Arrays.asList("b", "y.jpg")), FileUtils.readRows(dir));
    assertEquals(3, FileUtils.readSortConfig(dir).sortMode);
    assertEquals(Arrays.asList("b", "a", "y.jpg", "x.jpg"), FileUtils.readRows(dir));
    FileUtils.writeSortMode(dir, 1);
    assertEquals(Arrays.asList("a", "b", "x.jpg", "y.jpg"), FileUtils.readRows(dir));
    new File(dir, "x.jpg").setLastModified(2000000L);
    new File(dir, "y.jpg").setLastModified(1000000L);
    FileUtils.writeSortMode(dir, 2);
    // x.jpg is newer (2000000 ms) than y.jpg (1000000 ms), so the time order puts y.jpg at index
    // 2, the first file.
    assertEquals("y.jpg", FileUtils.readRows(dir).get(2));
    FileUtils.writeSortMode(dir, 3);
    assertEquals(Arrays.asList("b", "a", "y.jpg", "x.jpg"), FileUtils.readRows(dir));
    FileUtils.scanFile(dir, "c.jpg");
    FileUtils.removeMediaEntry(dir, "y.jpg");
    // After the removal, c.jpg sits after the remaining x.jpg.
    assertEquals(Arrays.asList("x.jpg", "c.jpg"), FileUtils.readMeta(dir).files);
  }
}
