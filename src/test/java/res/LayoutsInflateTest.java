/*
 * Inflates every layout in R.layout under each of four app themes, so a layout that uses a theme
 * attribute one theme lacks makes the test fail.
 */
package res;

import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.widget.FrameLayout;
import com.solmenix.archiveshot.R;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {
  @Test
  public void everyLayoutInflatesUnderEveryTheme() throws Exception {
    Context app = RuntimeEnvironment.getApplication();
    for (int style : new int[] {R.style.Theme_FilesCamera_Orange, R.style.Theme_FilesCamera_Black,
        R.style.Theme_FilesCamera_Splash_Cyan, R.style.AppTheme}) {
      LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(app, style));
      for (Field f : R.layout.class.getFields()) {
        int id = f.getInt(null);
        // A field whose name the app package cannot resolve as a layout (getIdentifier gives 0) is
        // skipped rather than inflated.
        if (app.getResources().getIdentifier(f.getName(), "layout", app.getPackageName()) == 0) continue;
        try {
          // The FrameLayout parent lets root layout parameters be read while attachToRoot false
          // keeps the view detached.
          assertNotNull(inflater.inflate(id, new FrameLayout(app), false));
        } catch (RuntimeException e) {
          // Wrapping the error with the field name reports which layout broke.
          throw new AssertionError(f.getName(), e);
        }
      }
    }
  }
}
