/*
 * Covers the template tab (page 2), batch folder creation (page 3) and gallery import (page 4) of
 * MainActivity, working in the storage root's mould and project folders. It reuses settle, jpeg
 * and confirmName from HomePageTest, so its waits follow the same idle-and-sleep rounds. find
 * locates an attached fragment by class, and row finds a ListView position by the filename key of
 * its map items. The template tab is driven through its fields, such as newButton, fileListView
 * and currentDir.
 */
package fragment;

import static fragment.HomePageTest.confirmName;
import static fragment.HomePageTest.jpeg;
import static fragment.HomePageTest.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.FileArchiveManager;
import app.callback.PhotoViewHolder;
import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;
import java.io.File;
import java.time.Duration;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.FakeMediaStore;
import testsupport.Fresh;

/** The template tab (page 2), batch folder creation (page 3) and the gallery import (page 4). */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h2000dp")
public class TemplatesAndGalleryTest {
  MainActivity a;
  File root;

  @Before
  public void start() throws Exception {
    Fresh.install();
    a = Robolectric.buildActivity(MainActivity.class).setup().get();
    root = FileArchiveManager.getStorageRoot(a);
  }

  <T> T find(Class<T> c) {
    settle();
    for (Fragment x : a.getSupportFragmentManager().getFragments()) if (c.isInstance(x)) return c.cast(x);
    return null;
  }

  static int row(ListView lv, String name) {
    settle();
    for (int i = 0; i < lv.getAdapter().getCount(); i++)
      if (name.equals(((Map<?, ?>) lv.getAdapter().getItem(i)).get("filename"))) return i;
    throw new AssertionError("no row " + name);
  }

  static void select(TabThirdFragment t, String name) {
    int i = row(t.fileListView, name);
    // Long-press only when not already in selection mode. The checkbox then toggles the item, with
    // its index looked up again after settling, since the list may have been rebuilt.
    if (!t.selectMode) t.fileListView.getOnItemLongClickListener().onItemLongClick(t.fileListView, t.fileListView.getChildAt(i), i, i);
    settle();
    t.fileListView.getChildAt(row(t.fileListView, name)).findViewById(R.id.itemCheckBox).performClick();
  }

  @Test
  public void templatesNewRenameDuplicateDeleteAndBrowse() {
    // JumpToThirdFragment brings up the template tab.
    a.JumpToThirdFragment();
    TabThirdFragment t = find(TabThirdFragment.class);
    File mould = new File(root, "mould");
    t.newButton.performClick();
    confirmName("T1");
    assertTrue(new File(mould, "T1").isDirectory());
    // The row index is the position; a null view is enough to open T1.
    t.fileListView.performItemClick(null, row(t.fileListView, "T1"), 0);
    settle();
    assertEquals(new File(mould, "T1"), t.currentDir);
    t.newButton.performClick();
    confirmName("stage");
    assertTrue(new File(mould, "T1/stage").isDirectory());
    // Back climbs from T1 to mould.
    a.getOnBackPressedDispatcher().onBackPressed();
    settle();
    assertEquals(mould, t.currentDir);

    select(t, "T1");
    t.renameButton.performClick();
    confirmName("T2");
    settle();
    assertTrue(new File(mould, "T2/stage").isDirectory());
    assertFalse(new File(mould, "T1").exists());
    select(t, "T2");
    // Copying T2 takes the next free name, T2(1), along with its contents.
    t.copyButton.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertTrue(new File(mould, "T2(1)/stage").isDirectory());
    // in selection mode again with nothing checked, copy only warns
    t.fileListView.getOnItemLongClickListener().onItemLongClick(t.fileListView, t.fileListView.getChildAt(0), 0, 0);
    settle();
    t.copyButton.performClick();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
    assertEquals(a.getString(R.string.select_content_to_copy), ShadowToast.getTextOfLatestToast());
    // No T2(2) appears from the warned copy.
    assertFalse(new File(mould, "T2(2)").exists());
    select(t, "T2(1)");
    t.deleteButton.performClick();
    ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_confirm).performClick();
    settle();
    assertFalse(new File(mould, "T2(1)").exists());
    // T2 is still listed after T2(1) is deleted.
    row(t.fileListView, "T2");
  }

  @Test
  public void batchFoldersReturnToThePageThatOpenedThem() {
    ViewPager2 pager = a.findViewById(R.id.vp_content);
    TabFirstFragment first = find(TabFirstFragment.class);
    // currentDir is set to the first listed entry, so the new folders are made there.
    first.currentDir = first.currentFiles[0];
    // A long press on the new button opens batch folder creation.
    first.newButtonImage.performLongClick();
    build("P1\nP2");
    // Building returns the pager to the page that opened it, here 0.
    assertEquals(0, pager.getCurrentItem());
    assertTrue(new File(first.currentDir, "P2").isDirectory());
    a.JumpToThirdFragment();
    TabThirdFragment third = find(TabThirdFragment.class);
    third.currentDir = third.currentFiles[0];
    third.newButton.performLongClick();
    // A list containing the invalid bad/name creates nothing, not even the valid T1.
    build("T1\nbad/name");
    assertFalse(new File(third.currentDir, "T1").exists());
    build("T1\nT2");
    // Opened from the template tab, it returns to page 2.
    assertEquals(2, pager.getCurrentItem());
    assertTrue(new File(third.currentDir, "T2").isDirectory());
  }

  void build(String names) {
    batch_generation_folders_Fragment b = find(batch_generation_folders_Fragment.class);
    ((EditText) b.requireView().findViewById(R.id.batch_genne_editText)).setText(names);
    b.requireView().findViewById(R.id.btn_batch_genne_build).performClick();
    settle();
  }

  @Test
  public void galleryImportCopiesUpTo20PhotosIntoTheFolderThatOpenedIt() throws Exception {
    FakeMediaStore media = FakeMediaStore.install();
    for (int i = 0; i < 21; i++) {
      // Twenty-one media entries, each backed by a real JPEG at the path FakeMediaStore gives.
      File p = media.add("DCIM/", "g" + i + ".jpg");
      jpeg(p.getParentFile(), p.getName());
    }
    // The gallery can only query images once READ_MEDIA_IMAGES is granted.
    shadowOf((Application) RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    TabFirstFragment first = find(TabFirstFragment.class);
    File[] targets = {new File(root, "project/P/a"), new File(root, "project/P/b")};
    for (File target : targets) {
      target.mkdirs();
      // Each round sets the home page's folder before opening the gallery from it.
      first.currentDir = target;
      first.requireView().findViewById(R.id.bg_leading_in).performClick();
      GalleryFragment g = find(GalleryFragment.class);
      settle();
      RecyclerView rv = g.recyclerView;
      assertEquals(21, rv.getAdapter().getItemCount());
      // Only the first round taps all 21 overlays. The 21st is refused with the limit toast,
      // leaving 20. A 100000 px tall layout binds a holder at every position.
      if (target == targets[0]) {
        for (int i = 0; i < 21; i++) {
          rv.measure(View.MeasureSpec.makeMeasureSpec(1000, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(100000, View.MeasureSpec.EXACTLY));
          rv.layout(0, 0, 1000, 100000);
          ((PhotoViewHolder) rv.findViewHolderForAdapterPosition(i)).selectedOverlay.performClick();
        }
        assertEquals(a.getString(R.string.max_selection_limit), ShadowToast.getTextOfLatestToast());
      }
      // In the second round, the 20 paths selected in the first are still held.
      assertEquals(20, g.selectedPaths.size());
      g.leadInButton.performClick();
      // Import runs in the background; this waits up to 50 steps of 100 ms of looper time for 20
      // files in the target.
      for (int i = 0; i < 50 && target.list().length < 20; i++) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      assertEquals(20, target.list().length);
      // After the import, the pager is back on page 0.
      assertEquals(0, ((ViewPager2) a.findViewById(R.id.vp_content)).getCurrentItem());
    }
  }
}
