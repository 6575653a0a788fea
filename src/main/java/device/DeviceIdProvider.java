package device;

import android.content.Context;

import app.archive.PreferenceStore;

import java.util.UUID;

/** One id per install, made once and kept in PreferenceStore; sent as X-Device-Id. */
public final class DeviceIdProvider {

    /**
     * synchronized so that two first calls at the same time cannot create and store two different
     * ids.
     */
    public static synchronized String getDeviceId(Context context) {
        PreferenceStore store = PreferenceStore.getInstance(context);
        String id = store.getString("DEVICE_INSTALL_ID");
        // An empty stored value counts as missing and is replaced.
        if (id == null || id.isEmpty()) {
            id = UUID.randomUUID().toString();
            store.putString("DEVICE_INSTALL_ID", id);
        }
        return id;
    }
}
