/*
 * Checks two image screens under Robolectric with native graphics, so bitmaps are really encoded,
 * decoded and scaled. The first test registers a fake media store that holds one photo and opens
 * the gallery page from MainActivity. It then polls until the grid has bound its first row, taps
 * it, and checks the intent for ImagePreviewActivity and that screen's zoom limit. The second test
 * writes a wide JPEG into app storage and checks the size PhotoDetailActivity shows, and that the
 * screen finishes when the file is gone.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.ImageView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import fragment.GalleryFragment;
import java.io.File;
import java.io.FileOutputStream;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import standin.ApiServer;
import testsupport.Fresh;

/** The gallery page's preview of a device photo, and the photo detail screen. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImagePreviewTest {

  /** The device's media store, holding one photo (id 7). */
  public static class Media extends ContentProvider {
    @Override public boolean onCreate() { return true; }
    /**
     * Returns one row whatever Uri, selection or order is asked for, with columns named by the
     * caller's projection. The values are id then path, so a projection of any other length would
     * make addRow throw.
     */
    @Override public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
      MatrixCursor c = new MatrixCursor(p);
      c.addRow(new Object[] {7L, "/sdcard/DCIM/a.jpg"});
      return c;
    }
    /**
     * The write and type operations do nothing; only query answers.
     */
    @Override public String getType(Uri u) { return null; }
    @Override public Uri insert(Uri u, ContentValues v) { return null; }
    @Override public int delete(Uri u, String s, String[] a) { return 0; }
    @Override public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
  }

  @Before
  public void setUp() throws Exception {
    ApiServer.shared();
    Fresh.install();
  }

  @Test
  public void aGalleryThumbnailOpensTheZoomablePreviewOfThatPhoto() throws Exception {
    // Registers Media under the authority media, the authority of MediaStore content Uris, so the
    // app's image queries reach it.
    Robolectric.setupContentProvider(Media.class, "media");
    // The permission is granted up front so the gallery can query without a prompt.
    shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES);
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().visible().get();
    // This click is expected to bring in a GalleryFragment, which the loop below searches for.
    main.findViewById(R.id.bg_leading_in).performClick();
    GalleryFragment gallery = null;
    RecyclerView grid = null;
    // Polls up to 100 times, draining the main looper and sleeping 50 ms each pass, because the
    // gallery fills its grid asynchronously. Each pass finds the fragment and its grid again. If
    // position 0 never gets a holder, the click below fails with a NullPointerException.
    for (int i = 0; i < 100 && (grid == null || grid.findViewHolderForAdapterPosition(0) == null); i++) {
      for (Fragment f : main.getSupportFragmentManager().getFragments())
        if (f instanceof GalleryFragment) gallery = (GalleryFragment) f;
      grid = gallery == null ? null : gallery.recyclerView;
      shadowOf(Looper.getMainLooper()).idle();
      Thread.sleep(50);
    }
    grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.iv_photo).performClick();
    Intent preview = shadowOf(main).getNextStartedActivity();
    assertEquals(ImagePreviewActivity.class.getName(), preview.getComponent().getClassName());
    // The expected extra is the content Uri of id 7 from Media, not the file path in its second
    // column.
    String uri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/7";
    assertEquals(uri, preview.getStringExtra(ImagePreviewActivity.EXTRA_IMAGE_PATH));

    ImagePreviewActivity a = Robolectric.buildActivity(ImagePreviewActivity.class, preview).setup().get();
    SubsamplingScaleImageView view = a.findViewById(R.id.iv_preview);
    // The preview must allow zooming to five times its base scale.
    assertEquals(5f, view.getMaxScale(), 0f);
  }

  @Test
  public void photoDetailShowsThePhotoScaledDownByWholeSteps() throws Exception {
    // A 4500 by 300 image must show as 1500 by 100. Both sides are divided by the same whole
    // factor of 3, so the aspect ratio is kept rather than fitted to an exact size.
    Bitmap b = Bitmap.createBitmap(4500, 300, Bitmap.Config.ARGB_8888);
    File f = new File(RuntimeEnvironment.getApplication().getFilesDir(), "wide.jpg");
    try (FileOutputStream out = new FileOutputStream(f)) {
      b.compress(Bitmap.CompressFormat.JPEG, 80, out);
    }
    PhotoDetailActivity a = Robolectric.buildActivity(PhotoDetailActivity.class,
        new Intent().putExtra("photo_path", f.getPath())).setup().get();
    Bitmap shown = ((BitmapDrawable) ((ImageView) a.findViewById(R.id.iv_photo)).getDrawable()).getBitmap();
    assertEquals(1500, shown.getWidth());
    assertEquals(100, shown.getHeight());

    // a photo deleted before the screen opens: it closes instead of crashing
    f.delete();
    // Finishing during setup is the expected answer to a missing file.
    assertTrue(Robolectric.buildActivity(PhotoDetailActivity.class,
        new Intent().putExtra("photo_path", f.getPath())).setup().get().isFinishing());
  }
}
