/*
 * Tests PhotoViewActivity and the way in from MainActivity's home list, with native graphics so
 * JPEGs really decode and rotate. Each test gets a fresh install and an empty project folder P
 * under the archive storage root, and files made there with jpeg or bmp show up in the home list.
 * tapInHomeList opens that list and stores its TabFirstFragment in home, which row, find and thumb
 * then read. until polls a condition while running the main looper, since file work and list
 * updates finish on other threads. The viewer gets either the intent from a home list tap or one
 * built by hand with IMAGE_PATHS.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.FileArchiveManager;
import app.archive.FileUtils;
import app.gallery.FileViewHolder;
import fragment.ImageFragment;
import fragment.TabFirstFragment;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;
import model.FileItem;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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

  static void until(BooleanSupplier done) {
    // Up to 100 rounds, each advancing the main looper by 100 ms and parking 20 ms of real time,
    // stopping once done holds. The final assert fails if it never did.
    for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
      LockSupport.parkNanos(20_000_000);
    }
    assertTrue(done.getAsBoolean());
  }

  static boolean red(int c) {
    // Loose thresholds, because JPEG compression shifts colours: red means a red channel over 200
    // and a blue channel under 90.
    return Color.red(c) > 200 && Color.blue(c) < 90;
  }

  /** A 40x20 JPEG, red above and blue below. */
  static File jpeg(File dir, String name) throws Exception {
    Bitmap b = Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLUE);
    Paint red = new Paint();
    red.setColor(Color.RED);
    // Rows 0 to 9 are red and 10 to 19 blue, so a clockwise turn puts red in the right half of the
    // 20-pixel-wide result.
    new Canvas(b).drawRect(0, 0, 40, 10, red);
    File f = new File(dir, name);
    try (FileOutputStream out = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.JPEG, 100, out);
    }
    return f;
  }

  /** A 1x1 BMP under a .jpg name: it shows and turns, but its EXIF data can't be saved. */
  static File bmp(File dir, String name) throws Exception {
    ByteBuffer b = ByteBuffer.allocate(58).order(ByteOrder.LITTLE_ENDIAN);
    b.put((byte) 'B').put((byte) 'M').putInt(58).putInt(0).putInt(54)
        .putInt(40).putInt(1).putInt(1).putShort((short) 1).putShort((short) 24).putInt(0).putInt(4);
    File f = new File(dir, name);
    Files.write(f.toPath(), b.array());
    return f;
  }

  /** The home list's row for the given name, once it is laid out. */
  FileViewHolder row(String name) {
    // Waits until the name is in the list and its row is bound, then looks it up once more for the
    // result.
    until(() -> find(name) != null);
    return find(name);
  }

  FileViewHolder find(String name) {
    // Finds the name's position in the adapter's current list, then asks the RecyclerView for the
    // holder there. The result is null when the name is absent or its row is not laid out.
    java.util.List<FileItem> items = home.fileAdapter.differ.getCurrentList();
    for (int i = 0; i < items.size(); i++)
      if (items.get(i).name.equals(name)) return (FileViewHolder) home.recyclerView.findViewHolderForAdapterPosition(i);
    return null;
  }

  /** Starts MainActivity on the home page, opens project folder P and taps the named file there. */
  Intent tapInHomeList(String name) throws Exception {
    // visible() attaches the window so the RecyclerView lays out rows and view holders exist.
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    for (Fragment f : main.getSupportFragmentManager().getFragments())
      if (f instanceof TabFirstFragment) home = (TabFirstFragment) f;
    row("P").itemView.performClick();
    row(name).itemView.performClick();
    // Returns the intent the tap started, without launching that activity.
    return shadowOf(main).getNextStartedActivity();
  }

  PhotoViewActivity viewer(Intent intent) {
    PhotoViewActivity a = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup().get();
    // Idles once so the pages and the shown name are in place before checks.
    shadowOf(Looper.getMainLooper()).idle();
    return a;
  }

  static String shown(Activity a) {
    return ((TextView) a.findViewById(R.id.Image_Name)).getText().toString();
  }

  static void click(AlertDialog d, int which) {
    // Idles after the click so work the button's handler posted runs before the caller checks
    // files.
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
    // Only the two JPEGs are listed: the video is left out of the photo list.
    assertEquals(2, paths.size());
    // CURRENT_IMAGE_INDEX must point at b.jpg. The -1 default would make get throw.
    assertEquals(new File(folder, "b.jpg").getPath(), paths.get(photo.getIntExtra("CURRENT_IMAGE_INDEX", -1)));
    // The shown name drops the extension.
    assertEquals("b", shown(viewer(photo)));

    row("v.mp4").itemView.performClick();
    Intent video = shadowOf(home.requireActivity()).getNextStartedActivity();
    assertEquals(VideoViewActivity.class.getName(), video.getComponent().getClassName());
    // Videos get their own list, here only v.mp4 at index 0.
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
    // A fake drag of 80% of the width to the left moves to the next page; the second of looper
    // time lets the settle animation end.
    pager.beginFakeDrag();
    pager.fakeDragBy(-pager.getWidth() * 0.8f);
    pager.endFakeDrag();
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    assertEquals(1, pager.getCurrentItem());
    assertEquals("b", shown(a));
    assertTrue(viewer(new Intent()).isFinishing()); // no photos: the viewer closes
  }

  @Test
  public void shareOffersThePhotoThroughAChooserWithAFileProviderUri() throws Exception {
    ArrayList<String> paths = new ArrayList<>();
    paths.add(jpeg(folder, "a.jpg").getPath());
    PhotoViewActivity a = viewer(new Intent().putStringArrayListExtra("IMAGE_PATHS", paths));
    a.findViewById(R.id.bt_Imge_Share).performClick();
    // With no app able to receive the share, a toast appears instead of a chooser.
    assertEquals(a.getString(R.string.ADM_no_share_apps), ShadowToast.getTextOfLatestToast());

    ComponentName app = new ComponentName("other.app", "other.app.Share");
    // Declares an activity for ACTION_SEND of image types in the default category, so the second
    // tap finds a target.
    IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
    filter.addDataType("image/*");
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    shadowOf(a.getPackageManager()).addActivityIfNotPresent(app);
    shadowOf(a.getPackageManager()).addIntentFilterForActivity(app, filter);
    a.findViewById(R.id.bt_Imge_Share).performClick();
    Intent chooser = shadowOf(a).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals("image/jpeg", send.getType());
    // The stream Uri comes from the app's FileProvider with a read grant. Opening it here yields
    // the 40-pixel-wide original.
    assertTrue((send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
    Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
    assertEquals("com.solmenix.archiveshot.fileprovider", uri.getAuthority());
    assertEquals(40, BitmapFactory.decodeStream(a.getContentResolver().openInputStream(uri)).getWidth());
  }

  @Test
  public void rotateTurnsTheViewAndTheFileAndTheHomeThumbnailFollows() throws Exception {
    File f = jpeg(folder, "a.jpg");
    Intent intent = tapInHomeList("a.jpg");
    // Waits for the home thumbnail to be drawn from the unturned file, red at its top left, before
    // the viewer opens.
    until(() -> red(thumb()));
    ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class, intent).setup();
    shadowOf(Looper.getMainLooper()).idle();
    c.get().findViewById(R.id.bt_imge_Rotate).performClick();
    ImageFragment page = (ImageFragment) c.get().getSupportFragmentManager().getFragments().get(0);
    // The page turns to 90 at once, while the file is rewritten in the background.
    assertEquals(90, page.imageView.getOrientation());
    until(() -> { // turned clockwise: red on the right, blue on the left (the worker may still be writing)
      Bitmap b = BitmapFactory.decodeFile(f.getPath());
      // The turned file is 20 wide: pixel (17,37) in the right half is red and (2,37) in the left
      // half is blue.
      return b != null && b.getWidth() == 20 && red(b.getPixel(17, 37)) && Color.blue(b.getPixel(2, 37)) > 200;
    });

    c.get().findViewById(R.id.btn_imge_back).performClick();
    assertTrue(c.get().isFinishing());
    c.pause().stop().destroy();
    // After the viewer closes, the home thumbnail is redrawn from the turned file, whose top left
    // is now blue.
    until(() -> Color.blue(thumb()) > 200);
  }

  @Test
  public void aRotationThatCannotBeSavedIsReported() throws Exception {
    // bmp gives an image that decodes and turns but cannot be saved, so the rotate must end in the
    // failure toast.
    ArrayList<String> paths = new ArrayList<>(Arrays.asList(bmp(folder, "a.jpg").getPath()));
    PhotoViewActivity a = viewer(new Intent().putStringArrayListExtra("IMAGE_PATHS", paths));
    a.findViewById(R.id.bt_imge_Rotate).performClick();
    until(() -> a.getString(R.string.ADM_failed).equals(ShadowToast.getTextOfLatestToast()));
  }

  /** The top left pixel of a.jpg's thumbnail in the home list (0 while none is shown). */
  int thumb() {
    FileViewHolder r = find("a.jpg");
    return r != null && r.icon.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) r.icon.getDrawable()).getBitmap().getPixel(1, 1) : 0;
  }

  /** Opens the rename dialog, types the name and confirms. */
  static void rename(PhotoViewActivity a, String name) {
    a.findViewById(R.id.bt_imge_ReName).performClick();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    ((EditText) d.findViewById(R.id.userInput)).setText(name);
    click(d, AlertDialog.BUTTON_POSITIVE);
  }

  @Test
  public void renameMovesTheFileAndItsPlaceInTheCustomOrderAndRefusesEmptyOrTakenNames() throws Exception {
    ArrayList<String> paths = new ArrayList<>();
    paths.add(jpeg(folder, "a.jpg").getPath());
    paths.add(jpeg(folder, "b.jpg").getPath());
    // Custom order b.jpg then a.jpg; after a.jpg is renamed to c, c.jpg must keep the second
    // place.
    FileUtils.writeCustomOrder(folder, new ArrayList<>(Arrays.asList("b.jpg", "a.jpg")), FileUtils.readRows(folder));
    PhotoViewActivity a = viewer(new Intent().putStringArrayListExtra("IMAGE_PATHS", paths));
    rename(a, "c");
    assertFalse(new File(folder, "a.jpg").exists());
    assertTrue(new File(folder, "c.jpg").exists());
    assertEquals(Arrays.asList("b.jpg", "c.jpg"), FileUtils.readOrder(folder));
    assertEquals("c", shown(a));

    // Renaming to b clashes with b.jpg and must show exactly one toast, changing no file.
    int toasts = ShadowToast.shownToastCount();
    rename(a, "b");
    assertEquals(toasts + 1, ShadowToast.shownToastCount());
    rename(a, "");
    assertEquals(a.getString(R.string.error_invalid_file_name), ShadowToast.getTextOfLatestToast());
    assertEquals(3, folder.list().length); // b.jpg, c.jpg and the folder's meta file
    assertEquals("c", shown(a));
  }

  @Test
  public void deleteAfterConfirmationDropsThePageAndTheHomeListShowsTheRestOnClose() throws Exception {
    jpeg(folder, "a.jpg");
    jpeg(folder, "b.jpg");
    jpeg(folder, "c.jpg");
    ActivityController<PhotoViewActivity> c = Robolectric.buildActivity(PhotoViewActivity.class, tapInHomeList("b.jpg")).setup();
    PhotoViewActivity a = c.get();
    shadowOf(Looper.getMainLooper()).idle();
    a.findViewById(R.id.bt_imge_Delete).performClick();
    // The negative button cancels, so b.jpg stays.
    click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_NEGATIVE);
    assertTrue(new File(folder, "b.jpg").exists());
    a.findViewById(R.id.bt_imge_Delete).performClick();
    click((AlertDialog) ShadowDialog.getLatestDialog(), AlertDialog.BUTTON_POSITIVE);
    assertFalse(new File(folder, "b.jpg").exists());
    ViewPager2 pager = a.findViewById(R.id.view_pager2);
    // The deleted page is dropped, leaving two, and the page now shown is a. Its fragment is found
    // by ViewPager2's tag, f followed by the item id, and must carry a.jpg's path.
    assertEquals(2, pager.getAdapter().getItemCount());
    assertEquals("a", shown(a));
    assertEquals(new File(folder, "a.jpg").getPath(), ((ImageFragment) a.getSupportFragmentManager()
        .findFragmentByTag("f" + pager.getAdapter().getItemId(0))).getArguments().getString("image_url"));

    a.findViewById(R.id.btn_imge_back).performClick();
    c.pause().stop().destroy();
    // Closing the viewer makes the home list reload; the test waits for two entries, a.jpg then
    // c.jpg.
    until(() -> home.fileAdapter.differ.getCurrentList().size() == 2);
    assertEquals("a.jpg", home.fileAdapter.differ.getCurrentList().get(0).name);
    assertEquals("c.jpg", home.fileAdapter.differ.getCurrentList().get(1).name);
  }
}
