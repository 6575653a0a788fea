/*
 * Drives a first launch through SplashActivity under Robolectric and checks what each consent
 * answer leaves behind. Each test starts with Fresh.install(). The launch helper builds the
 * splash, clicks the requested consent button, runs the main looper forward and returns the intent
 * the splash started. The agree test then builds MainActivity from that intent and checks its
 * opening page and project folders. It also launches a second time with button 0, to show that
 * once a choice is stored, no consent dialog appears.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.FileArchiveManager;
import app.archive.PreferenceStore;
import java.io.File;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import testsupport.Fresh;

/** The launch job: the first-run privacy consent, then MainActivity on its home page. */
@RunWith(RobolectricTestRunner.class)
public class SplashLaunchTest {

  /**
   * Runs before every test. The disagree test needs the consent dialog to appear, so a choice
   * stored by an earlier test must not carry into it.
   */
  @Before
  public void freshInstall() throws Exception {
    Fresh.install();
  }

  /** Starts SplashActivity, answers the consent dialog (if shown) and returns the started intent. */
  static Intent launch(int button) {
    ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
    Dialog consent = ShadowDialog.getLatestDialog();
    // Button 0 means no dialog is expected, so the dialog is neither checked nor clicked. The
    // agree test asserts afterwards that none was shown.
    if (button != 0) {
      assertNotNull(consent);
      assertTrue(consent.isShowing());
      consent.findViewById(button).performClick();
    }
    // idleFor runs every main-looper task scheduled within the next 15 seconds, so a delayed
    // hand-off from the splash has fired before the started intent is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(15));
    Intent next = shadowOf(splash.get()).getNextStartedActivity();
    assertNotNull(next);
    // The splash must finish itself as well as start the next screen, otherwise it would stay on
    // the back stack behind MainActivity.
    assertTrue(splash.get().isFinishing());
    return next;
  }

  @Test
  public void agreeStoresTheChoiceAndOpensTheHomePageWithTheDefaultProjects() {
    Intent next = launch(R.id.btn_cmp_agree);
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    assertEquals(Boolean.TRUE, store.getBoolean("PRIVACY_POLICY_ACCEPTED"));
    assertEquals("personalized", store.getString("AD_SDK_PRIVACY_MODE"));
    assertEquals("zh", store.getString("APP_LANGUAGE_CODE"));
    assertTrue(CsjAdManager.getInstance().isInitialized());

    MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
    // Lets work posted during setup complete before the pager and the project folders are checked.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(0, ((ViewPager2) main.findViewById(R.id.vp_content)).getCurrentItem());
    // The default project folders sit in "project" under FileArchiveManager's storage root. Their
    // names come from string resources, so they follow the resource set in use.
    File projects = new File(FileArchiveManager.getStorageRoot(main), "project");
    assertTrue(new File(projects, main.getString(R.string.main_template_project)).isDirectory());
    assertTrue(new File(projects, main.getString(R.string.camerax_temp_project)).isDirectory());

    // a second launch goes straight on to MainActivity
    ShadowDialog.reset();
    // ShadowDialog was reset just above, so the assertNull that follows can only see a dialog from
    // this second launch.
    assertEquals(MainActivity.class.getName(), launch(0).getComponent().getClassName());
    assertNull(ShadowDialog.getLatestDialog());
  }

  @Test
  public void disagreeAlsoGoesOnWithAdsOff() {
    Intent next = launch(R.id.btn_cmp_disagree);
    assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
    PreferenceStore store = PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
    assertEquals(Boolean.TRUE, store.getBoolean("PRIVACY_POLICY_ACCEPTED"));
    // Disagreeing also stores PRIVACY_POLICY_ACCEPTED as TRUE, so only AD_SDK_PRIVACY_MODE and
    // whether CsjAdManager was initialized tell the two answers apart.
    assertEquals("off", store.getString("AD_SDK_PRIVACY_MODE"));
    assertFalse(CsjAdManager.getInstance().isInitialized());
  }
}
