package testsupport;

import android.os.Environment;
import java.lang.reflect.Field;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Robolectric gives each test a new application and files dir, but the app keeps its singletons
 * in static fields: they are dropped here, so that each test starts as a new install would.
 */
public final class Fresh {
  /**
   * Class name and static field pairs, each set to null before a test.
   */
  private static final String[][] SINGLETONS = {
    {"app.archive.PreferenceStore", "instance"}, {"app.archive.PrivacyManager", "instance"},
    {"app.archive.PurchaseChecker", "instance"}, {"app.archive.RewardedAdManager", "instance"},
    {"app.archive.SubscriptionManager", "instance"}, {"app.archive.TypedHolder", "instance"},
    {"auth.AuthManager", "instance"}, {"auth.AuthRepository", "instance"},
    {"auth.SessionStore", "instance"}, {"com.solmenix.archiveshot.CsjAdManager", "sInstance"},
  };

  private Fresh() {}

  public static void install() throws Exception {
    for (String[] s : SINGLETONS) {
      Field f = Class.forName(s[0]).getDeclaredField(s[1]);
      f.setAccessible(true);
      f.set(null, null);
    }
    // The bus's channels map is emptied so observers of an earlier test do not receive events.
    clear(bus.LiveDataBus.class, "channels", bus.LiveDataBus.INSTANCE);
    clear(androidx.core.content.FileProvider.class, "sCache", null); // roots of an earlier test's dirs
    // Storage is reported mounted for each test.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
  }

  /**
   * owner is null for a static field.
   */
  private static void clear(Class<?> c, String name, Object owner) throws Exception {
    Field f = c.getDeclaredField(name);
    f.setAccessible(true);
    ((java.util.Map<?, ?>) f.get(owner)).clear();
  }
}
