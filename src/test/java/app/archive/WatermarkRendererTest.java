/*
 * Draws the watermark onto black bitmaps and counts exactly red pixels by region to check where
 * the text lands. It also checks that empty lines leave the image untouched. NATIVE graphics mode
 * is needed so that drawing really changes the pixels being counted.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import com.solmenix.archiveshot.WatermarkIndexEnum;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatermarkRendererTest {

  /**
   * Counts pixels equal to color in the half-open box [x0,x1) by [y0,y1). Only exact matches
   * count, so blended edge pixels of other shades are not included.
   */
  private static int count(Bitmap b, int x0, int x1, int y0, int y1, int color) {
    int n = 0;
    for (int y = y0; y < y1; y++)
      for (int x = x0; x < x1; x++) if (b.getPixel(x, y) == color) n++;
    return n;
  }

  private static Bitmap render(Corner corner, String line1) {
    Bitmap b = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLACK);
    WatermarkRenderer.drawWatermark(new Canvas(b), 800, 600, line1, "Stage", "2026-12-13 10:00",
        corner, WatermarkIndexEnum.TextSize.SMALL, WatermarkIndexEnum.TextColor.RED,
        RuntimeEnvironment.getApplication());
    return b;
  }

  @Test
  public void textLandsAtTheChosenBottomCornerOnly() {
    Bitmap left = render(Corner.BOTTOM_LEFT, "Project");
    // The bottom-left box spans x 0 to 400 and y 450 to 600, the lowest quarter of the 600 rows.
    // The next two asserts find no red in the right half or above y 450.
    assertNotEquals(0, count(left, 0, 400, 450, 600, Color.RED));
    assertEquals(0, count(left, 400, 800, 0, 600, Color.RED));
    assertEquals(0, count(left, 0, 800, 0, 450, Color.RED));

    Bitmap right = render(Corner.BOTTOM_RIGHT, "Project");
    assertNotEquals(0, count(right, 400, 800, 450, 600, Color.RED));
    assertEquals(0, count(right, 0, 400, 0, 600, Color.RED));
  }

  @Test
  public void nothingIsDrawnWhenAllLinesAreEmpty() {
    Bitmap b = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
    b.eraseColor(Color.BLACK);
    WatermarkRenderer.drawWatermark(new Canvas(b), 200, 100, "", null, "", Corner.BOTTOM_LEFT,
        WatermarkIndexEnum.TextSize.MEDIUM, WatermarkIndexEnum.TextColor.WHITE,
        RuntimeEnvironment.getApplication());
    // All 200 x 100 = 20000 pixels stay black, and the null middle line is accepted.
    assertEquals(200 * 100, count(b, 0, 200, 0, 100, Color.BLACK));
  }
}
