/*
 * Wraps one preferences DataStore file named "datastore" behind a lazily created singleton and
 * exposes blocking typed reads and writes. Getters take the first emitted snapshot and return null
 * for absent keys. Setters block until the update has been applied, so a put followed by a get
 * sees the new value. Long values are kept as strings and parsed back by getLong.
 */
package app.archive;

import android.content.Context;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesKeys;
import androidx.datastore.preferences.rxjava2.RxPreferenceDataStoreBuilder;
import androidx.datastore.rxjava2.RxDataStore;
import io.reactivex.Single;

// 偏好数据存储类
public final class PreferenceStore {

    // 单例 PreferenceStore
    public static PreferenceStore instance;
    // RxDataStore 实例
    public RxDataStore dataStore;

    /**
     * Synchronized so that concurrent first calls build only one DataStore; it is built from the
     * application context, so the singleton never holds the caller's Activity.
     */
    public static synchronized PreferenceStore getInstance(Context context) {
        if (instance == null) {
            PreferenceStore store = new PreferenceStore();
            store.dataStore = new RxPreferenceDataStoreBuilder(context.getApplicationContext(), "datastore").build();
            instance = store;
        }
        return instance;
    }

    public Boolean getBoolean(String key) {
        Preferences.Key<Boolean> prefKey = PreferencesKeys.booleanKey(key);
        return ((Preferences) dataStore.data().blockingFirst()).get(prefKey);
    }

    public Integer getInt(String key) {
        Preferences.Key<Integer> prefKey = PreferencesKeys.intKey(key);
        return ((Preferences) dataStore.data().blockingFirst()).get(prefKey);
    }

    /**
     * Returns null when the key is missing, holds an empty string or cannot be parsed, e.g. "12a";
     * a stored "42" gives 42L.
     */
    public Long getLong(String key) {
        Long value = null;
        try {
            String stringValue = getString(key);
            if (stringValue != null && !stringValue.isEmpty()) {
                value = Long.parseLong(stringValue);
            }
        } catch (NumberFormatException e) {
            // 解析失败时返回 null
        }
        return value;
    }

    public String getString(String key) {
        Preferences.Key<String> prefKey = PreferencesKeys.stringKey(key);
        return ((Preferences) dataStore.data().blockingFirst()).get(prefKey);
    }

    public void putBoolean(String key, Boolean value) {
        Preferences.Key<Boolean> prefKey = PreferencesKeys.booleanKey(key);
        // updateDataAsync applies the transform to the current snapshot, and blockingGet waits for
        // the write to finish, blocking the calling thread.
        dataStore.updateDataAsync(p -> { MutablePreferences m = ((Preferences) p).toMutablePreferences(); m.set(prefKey, value); return Single.just(m); }).blockingGet();
    }

    /**
     * Takes the value before the key, unlike the other setters.
     */
    public void putInt(Integer value, String key) {
        Preferences.Key<Integer> prefKey = PreferencesKeys.intKey(key);
        dataStore.updateDataAsync(p -> { MutablePreferences m = ((Preferences) p).toMutablePreferences(); m.set(prefKey, value); return Single.just(m); }).blockingGet();
    }

    public void putString(String key, String value) {
        Preferences.Key<String> prefKey = PreferencesKeys.stringKey(key);
        dataStore.updateDataAsync(p -> { MutablePreferences m = ((Preferences) p).toMutablePreferences(); m.set(prefKey, value); return Single.just(m); }).blockingGet();
    }

}
