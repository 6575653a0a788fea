/*
 * Checks that DeviceIdProvider returns a non-empty ID, the same ID on a second call, and still the
 * same ID after the PreferenceStore singleton is cleared.
 */
package device;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import app.archive.PreferenceStore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class DeviceIdProviderTest {

  @Test
  public void installIdIsStableAcrossCallsAndAfterTheStoreIsRecreated() {
    Application app = RuntimeEnvironment.getApplication();
    PreferenceStore.instance = null;
    String id = DeviceIdProvider.getDeviceId(app);
    assertFalse(id.isEmpty());
    assertEquals(id, DeviceIdProvider.getDeviceId(app));
    // Clearing the static instance again means the last call goes through a newly built store.
    PreferenceStore.instance = null;
    assertEquals(id, DeviceIdProvider.getDeviceId(app));
  }
}
