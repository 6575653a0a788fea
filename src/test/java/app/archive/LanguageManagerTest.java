package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LanguageManagerTest {

  @Test
  public void storedLanguageWrapsContextAndRestartFlagIsShared() {
    Context ctx = RuntimeEnvironment.getApplication();
    LanguageManager lm = LanguageManager.getInstance();
    lm.init(ctx);
    lm.setLanguage(ctx, "fr");
    assertEquals("fr", PreferenceStore.getInstance(ctx).getString("APP_LANGUAGE_CODE"));
    assertEquals("fr", lm.getLanguageCode(ctx));
    Context wrapped = LanguageManager.wrapContext(ctx, lm.getLanguageCode(ctx));
    assertEquals("fr", wrapped.getResources().getConfiguration().getLocales().get(0).getLanguage());

    LanguageManager.needsRecreate = false;
    lm.setNeedsRestart(true);
    assertTrue(LanguageManager.needsRecreate);
  }
}
