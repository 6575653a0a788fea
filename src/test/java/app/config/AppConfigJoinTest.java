package app.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Environment;
import android.os.Looper;
import android.widget.EditText;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;
import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;
import fragment.TabFirstFragment;
import fragment.TabThirdFragment;
import fragment.batch_generation_folders_Fragment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppConfigJoinTest {

  private static <T> T find(MainActivity a, Class<T> c) {
    shadowOf(Looper.getMainLooper()).idle();
    for (Fragment x : a.getSupportFragmentManager().getFragments()) if (c.isInstance(x)) return c.cast(x);
    return null;
  }

  private static void build(MainActivity a, String names) {
    batch_generation_folders_Fragment b = find(a, batch_generation_folders_Fragment.class);
    ((EditText) b.requireView().findViewById(R.id.batch_genne_editText)).setText(names);
    b.requireView().findViewById(R.id.btn_batch_genne_build).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void batchFoldersReturnToThePageThatOpenedThem() {
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
    ViewPager2 pager = a.findViewById(R.id.vp_content);
    TabFirstFragment first = find(a, TabFirstFragment.class);
    assertEquals(AppConfig.projectDir, first.rootDir.getPath());
    first.currentDir = first.currentFiles[0];
    first.newButtonImage.performLongClick();
    build(a, "P1");
    assertEquals(0, pager.getCurrentItem());
    assertTrue(new File(first.currentDir, "P1").isDirectory());
    a.JumpToThirdFragment();
    TabThirdFragment third = find(a, TabThirdFragment.class);
    third.currentDir = third.currentFiles[0];
    third.newButton.performLongClick();
    build(a, "T1\nT2");
    assertEquals(2, pager.getCurrentItem());
    assertTrue(new File(third.currentDir, "T2").isDirectory());
  }
}
