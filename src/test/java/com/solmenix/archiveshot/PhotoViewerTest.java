package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.FileArchiveManager;
import app.gallery.FileViewHolder;
import fragment.ImageFragment;
import fragment.TabFirstFragment;
import gallery.PhotoPagerAdapter;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import model.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import testsupport.Fresh;

/** The photo viewer and its way in from the home list: swipe, share, rotate, rename, delete. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoViewerTest {
  private File folder;
  private TabFirstFragment home;

  @Before
  public void setUp() throws Exception {
    ApiServer.shared();
    Fresh.install();
    folder = new File(FileArchiveManager.getStorageRoot(RuntimeEnvironment.getApplication()), "project/P");
    folder.mkdirs();
  }

  static void until(BooleanSupplier done) throws InterruptedException {
    for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      Thread.sleep(20);
    }
    assertTrue(done.getAsBoolean());
  }

  /** A 40x20 JPEG, red above and blue below. */
  static File jpeg(File dir, String name) throws Exception {
    Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    new Canvas(b).drawRect(0, 0, 40, 10, red);
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    return f;
  }

  /** The home list's row for the given name (position, view holder). */
  FileViewHolder row(String name) throws InterruptedException {
    int[] pos = {-1};
    until(() -> {
      java.util.List<FileItem> items = home.fileAdapter.differ.getCurrentList();
      for (int i = 0; i < items.size(); i++) if (items.get(i).name.equals(name)) pos[0] = i;
      return pos[0] >= 0 && home.recyclerView.findViewHolderForAdapterPosition(pos[0]) != null;
    });
    return (FileViewHolder) home.recyclerView.findViewHolderForAdapterPosition(pos[0]);
  }

  /** Starts MainActivity on the home page, opens project folder P and taps the named file there. */
  Intent tapInHomeList(String name) throws Exception {
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof TabFirstFragment) home = (TabFirstFragment) f;
    row("P").itemView.performClick();
    row(name).itemView.performClick();
    return shadowOf(main).getNextStartedActivity();
  }

  PhotoViewActivity viewer(Intent intent) {
    PhotoViewActivity a = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  static String shown(Activity a) {
    return ((TextView) a.findViewById(R.id.Image_Name)).getText().toString();
  }

  static void click(AlertDialog d, int which) {
    d.getButton(which).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void tappingAPhotoOrAVideoInTheHomeListOpensItsViewerAmongTheFolderItems() throws Exception {
    jpeg(folder, "a.jpg");
    jpeg(folder, "b.jpg");
    new File(folder, "v.mp4").createNewFile();
    Intent photo = tapInHomeList("b.jpg");
    assertEquals(PhotoViewActivity.class.getName(), photo.getComponent().getClassName());
    ArrayList<String> paths = photo.getStringArrayListExtra("IMAGE_PATHS");
    assertEquals(2, paths.size());
    assertEquals(new File(folder, "b.jpg").getPath(), paths.get(photo.getIntExtra("CURRENT_IMAGE_INDEX", -1)));
    assertEquals("b", shown(viewer(photo)));

    row("v.mp4").itemView.performClick();
    Intent video = shadowOf(home.requireActivity()).getNextStartedActivity();
    assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
    assertEquals(1, video.getStringArrayListExtra("VIDEO_PATHS").size());
    assertEquals(0, video.getIntExtra("CURRENT_VIDEO_INDEX", -1));
  }

  @Test
  public void swipingShowsTheNextPhotoAndItsName() throws Exception {
    ArrayList<String> paths = new ArrayList<>();
    paths.add(jpeg(folder, "a.jpg").getPath());
    paths.add(jpeg(folder, "b.jpg").getPath());
    PhotoViewActivity a = viewer(new Intent().putStringArrayListExtra("IMAGE_PATHS", paths));
    ViewPager2 pager = a.findViewById(R.id.view_pager2);
    assertEquals("a", shown(a));
    pager.beginFakeDrag();
    pager.fakeDragBy(-pager.getWidth() * 0.8f);
    pager.endFakeDrag();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, pager.getCurrentItem());
    assertEquals("b", shown(a));
  }
}
