package widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.ExifInterface;
import androidx.activity.ComponentActivity;
import app.archive.Corner;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.WatermarkIndexEnum;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CameraXViewTest {

  private static int red(Bitmap b, int x0, int x1, int y0, int y1) {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) {
        int c = b.getPixel(x, y);
        if (Color.red(c) > 200 && Color.green(c) < 90 && Color.blue(c) < 90) n++;
      }
    return n;
  }

  @Test
  public void photoIsCroppedWatermarkedAndSavedAsJpegInTheFolder() throws Exception {
    ComponentActivity activity = Robolectric.buildActivity(ComponentActivity.class).setup().get();
    File dir = new File(activity.getFilesDir(), "project/P/stage");
    dir.mkdirs();
    CameraXView view = new CameraXView(activity, null);
    ArrayBlockingQueue<String> messages = new ArrayBlockingQueue<>(1);
    view.startCamera(activity, 0, messages::add);
    view.captureHD(true, dir.getPath(), new ArrayList<>(Arrays.asList("P", "stage", "")), Corner.BOTTOM_RIGHT,
        WatermarkIndexEnum.TextSize.LARGE, WatermarkIndexEnum.TextColor.RED, 0, new Rect(0, 480, 540, 960), 540, 960);

    assertEquals(activity.getString(R.string.CameraXView_photo_cropped_saved), messages.poll(20, TimeUnit.SECONDS));
    File[] photos = dir.listFiles((d, name) -> name.endsWith(".jpg"));
    assertEquals(1, photos.length);
    assertNotNull(new ExifInterface(photos[0].getPath()).getAttribute(ExifInterface.TAG_DATETIME));
    byte[] jpeg = Files.readAllBytes(photos[0].toPath());
    Bitmap photo = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
    // The 1920x1080 frame stands upright as 1080x1920; the crop keeps its lower half.
    assertEquals(1080, photo.getWidth());
    assertEquals(960, photo.getHeight());
    assertNotEquals(0, red(photo, 540, 1080, 760, 960));
    assertEquals(0, red(photo, 0, 540, 0, 960));
    assertEquals(0, red(photo, 540, 1080, 0, 760));
  }
}
