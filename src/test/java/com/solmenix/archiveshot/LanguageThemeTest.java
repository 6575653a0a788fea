/*
 * Checks that the language and theme colour picked in CameraSetting's popups are stored and
 * applied. choose opens a fresh CameraSetting, taps a selector and clicks a row in the latest
 * popup window's list. The language test relies on the static flag LanguageManager.needsRecreate,
 * which the choice raises and which resuming an open screen clears. The theme test reads the theme
 * resource each activity was given. The last test calls attachBaseContext reflectively to see
 * which strings each activity resolves.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.widget.Button;
import android.widget.ListView;
import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.ThemeUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;
import testsupport.Fresh;

/** Language and theme colour, chosen in CameraSetting. */
@RunWith(RobolectricTestRunner.class)
public class LanguageThemeTest {
  Context app;

  @Before
  public void freshInstall() throws Exception {
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    // needsRecreate is static, so it is reset here rather than assumed to start false.
    LanguageManager.needsRecreate = false;
    PreferenceStore.getInstance(app).putString("APP_LANGUAGE_CODE", "zh"); // as the first run stores it
  }

  /** Opens the setting's popup and taps the option at {@code position}. */
  static CameraSetting choose(int selector, int position) {
    CameraSetting setting = Robolectric.buildActivity(CameraSetting.class).setup().get();
    // Idles before the click so the screen's pending setup work has run.
    shadowOf(Looper.getMainLooper()).idle();
    setting.findViewById(selector).performClick();
    ListView list = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow()
        .getContentView().findViewById(R.id.listView);
    // With a null view, position is passed as both the row position and its id.
    list.performItemClick(null, position, position);
    return setting;
  }

  @Test
  public void chosenLanguageIsStoredAndTheOpenScreensRestartIntoIt() {
    ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
    // The zh code stored in setUp makes cancel resolve in Chinese.
    assertEquals("取消", main.get().getString(R.string.cancel));
    CameraSetting setting = choose(R.id.language_selector, 1); // English
    assertEquals("en", PreferenceStore.getInstance(app).getString("APP_LANGUAGE_CODE"));
    assertTrue(setting.isFinishing());
    assertTrue(LanguageManager.needsRecreate);

    // Resuming the old home screen is what consumes needsRecreate and restarts it in the new
    // language; the idle lets that restart run.
    main.pause().resume(); // back on the home screen
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(LanguageManager.needsRecreate);
    assertEquals("Cancel", main.get().getString(R.string.cancel));
    CameraSetting again = Robolectric.buildActivity(CameraSetting.class).setup().get();
    assertEquals("English", ((Button) again.findViewById(R.id.language_selector)).getText().toString());
  }

  @Test
  public void chosenThemeColourStylesEachActivityOnItsNextStart() {
    CameraSetting setting = choose(R.id.theme_color_selector, 1); // blue
    assertEquals(1, ThemeUtils.getThemeIndex(app));
    assertEquals(setting.getString(R.string.theme_take_effect_next_launch), ShadowToast.getTextOfLatestToast());
    Activity next = Robolectric.buildActivity(CameraSetting.class).setup().get();
    // Index 1 must give the Blue style on an ordinary screen and the Blue splash style on
    // SplashActivity.
    assertEquals(R.style.Theme_FilesCamera_Blue, (int) shadowOf(next).callGetThemeResId());
    Activity splash = Robolectric.buildActivity(SplashActivity.class).create().get();
    assertEquals(R.style.Theme_FilesCamera_Splash_Blue, (int) shadowOf(splash).callGetThemeResId());
    ThemeUtils.setThemeIndex(app, 9); // out of range: orange
    next = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    assertEquals(R.style.Theme_FilesCamera_Orange, (int) shadowOf(next).callGetThemeResId());
  }

  /** Each activity that wraps its context shows the stored language; a code without strings falls back. */
  @Test
  public void everyActivityWrapsItsContextWithTheStoredLanguage() {
    Class<?>[] activities = {MainActivity.class, SplashActivity.class, CameraxPhotoActivity.class,
        CameraSetting.class, WatermarkSettings.class, PhotoViewActivity.class, LanShareActivity.class,
        WebViewActivity.class, FeedbackActivity.class, AuthActivity.class, UserProfileActivity.class,
        VipPurchaseActivity.class};
    // fr has no strings of its own here, so it is expected to fall back to the English ones.
    for (String code : new String[] {"zh", "fr"}) {
      PreferenceStore.getInstance(app).putString("APP_LANGUAGE_CODE", code);
      for (Class<?> c : activities) {
        Activity a = wrap(c);
        assertEquals(c.getSimpleName(), "zh".equals(code) ? "取消" : "Cancel", a.getString(R.string.cancel));
      }
    }
  }

  static Activity wrap(Class<?> c) {
    // Constructs the activity without Robolectric and passes the bare application to its
    // attachBaseContext, so getString goes through whatever context that override wraps. getMethod
    // only finds public methods, so an activity that keeps the method protected fails with an
    // AssertionError.
    try {
      Activity a = (Activity) c.getDeclaredConstructor().newInstance();
      c.getMethod("attachBaseContext", Context.class).invoke(a, RuntimeEnvironment.getApplication());
      return a;
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
