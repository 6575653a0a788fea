/*
 * Checks PreferenceStore's typed reads: missing keys give null, longs are parsed from stored
 * strings, and written values survive a rebuilt instance.
 */
package app.archive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferenceStoreTest {

  private static PreferenceStore freshStore() {
    // Clearing the shared instance makes getInstance build a new store, so later reads must come
    // from what was persisted, not from the old object.
    PreferenceStore.instance = null;
    return PreferenceStore.getInstance(RuntimeEnvironment.getApplication());
  }

  @Test
  public void missingKeyReadsNull() {
    PreferenceStore store = freshStore();
    assertNull(store.getString("NONE"));
    assertNull(store.getBoolean("NONE"));
    assertNull(store.getInt("NONE"));
    assertNull(store.getLong("NONE"));
  }

  @Test
  public void longsAreKeptAsStringsAndAnUnparseableOneReadsNull() {
    PreferenceStore store = freshStore();
    store.putString("WINDOW_START_MS", "1700000000000");
    assertEquals(Long.valueOf(1700000000000L), store.getLong("WINDOW_START_MS"));
    // The literal text null does not parse as a number, so getLong gives null rather than
    // throwing.
    store.putString("WINDOW_START_MS", "null");
    assertNull(store.getLong("WINDOW_START_MS"));
  }

  @Test
  public void putIntTakesTheValueFirstAndValuesSurviveARestart() {
    PreferenceStore store = freshStore();
    // putInt takes the value before the key, unlike the other setters.
    store.putInt(3, "COUNT");
    store.putBoolean("FLAG", true);
    store.putString("NAME", "档案");
    PreferenceStore reopened = freshStore();
    assertEquals(Integer.valueOf(3), reopened.getInt("COUNT"));
    assertEquals(Boolean.TRUE, reopened.getBoolean("FLAG"));
    assertEquals("档案", reopened.getString("NAME"));
  }
}
