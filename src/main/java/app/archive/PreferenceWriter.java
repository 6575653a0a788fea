/*
 * Turns a preferences snapshot into an updated copy that holds an integer under indexKey and a
 * Long under versionKey, for use as an RxDataStore update function.
 */
package app.archive;

import androidx.datastore.preferences.core.MutablePreferences;
import androidx.datastore.preferences.core.Preferences;

import io.reactivex.Single;
import io.reactivex.functions.Function;

// 同时写入一个整数值和一个长整型（以字符串保存）值的偏好转换器
public final class PreferenceWriter implements Function {

    public final Preferences.Key indexKey;
    public final int index;
    public final Preferences.Key versionKey;
    public final Long versionCode;

    public PreferenceWriter(Preferences.Key indexKey, int index, Preferences.Key versionKey, Long versionCode) {
        this.indexKey = indexKey;
        this.index = index;
        this.versionKey = versionKey;
        this.versionCode = versionCode;
    }

    @Override
    public Object apply(Object obj) {
        Preferences prefs = (Preferences) obj;
        MutablePreferences mutable = prefs.toMutablePreferences();
        mutable.set(indexKey, index);
        // Stored as text so that PreferenceStore.getLong can parse it back; a null versionCode
        // becomes the string "null", which getLong returns as null.
        mutable.set(versionKey, String.valueOf(versionCode));
        return Single.just(mutable);
    }
}
