// Stand-in for androidx.datastore:datastore-rxjava2 (not served): Preferences held in memory and kept in their file
// in DataStore's own format (datastore-preferences-core's serializer); an update runs at once on the caller's thread.
package androidx.datastore.rxjava2;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.preferences.core.PreferencesFactory;
import androidx.datastore.preferences.core.PreferencesSerializer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import io.reactivex.Flowable;
import io.reactivex.Single;
import io.reactivex.functions.Function;

@SuppressWarnings("unchecked")
public final class RxDataStore<T> {
    private final File file;
    private volatile T current;

    public RxDataStore(File file) {
        this.file = file;
        Preferences prefs = PreferencesFactory.createEmpty();
        // The serializer's suspend functions never suspend, so no continuation is needed.
        try (InputStream in = new FileInputStream(file)) {
            prefs = (Preferences) PreferencesSerializer.INSTANCE.readFrom(in, null);
        } catch (IOException ignored) {
        }
        current = (T) prefs;
    }

    public Flowable<T> data() {
        // Emits the value once and completes, unlike DataStore's data(), which also emits every
        // later update.
        return Flowable.fromCallable(() -> current);
    }

    public synchronized Single<T> updateDataAsync(Function<T, Single<T>> transform) {
        try {
            Preferences next = ((Preferences) transform.apply(current).blockingGet()).toPreferences();
            File tmp = new File(file.getPath() + ".tmp");
            file.getParentFile().mkdirs();
            try (OutputStream out = new FileOutputStream(tmp)) {
                PreferencesSerializer.INSTANCE.writeTo(next, out, null);
            }
            if (!tmp.renameTo(file)) throw new IOException("Unable to rename " + tmp);
            current = (T) next;
            return Single.just(current);
        } catch (Throwable e) {
            return Single.error(e);
        }
    }
}
