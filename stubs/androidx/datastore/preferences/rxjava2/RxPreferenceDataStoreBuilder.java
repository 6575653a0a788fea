// Stand-in for androidx.datastore:datastore-preferences-rxjava2 (not served): builds the file-backed RxDataStore
// stand-in on files/datastore/<name>.preferences_pb, the real library's path.
package androidx.datastore.preferences.rxjava2;

import android.content.Context;

import androidx.datastore.preferences.core.Preferences;
import androidx.datastore.rxjava2.RxDataStore;

import java.io.File;

public final class RxPreferenceDataStoreBuilder {
    private final File file;

    public RxPreferenceDataStoreBuilder(Context context, String name) {
        file = new File(context.getApplicationContext().getFilesDir(), "datastore/" + name + ".preferences_pb");
    }

    public RxDataStore<Preferences> build() {
        return new RxDataStore<>(file);
    }
}
