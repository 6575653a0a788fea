package app.archive;

import android.content.Context;

/** The one VIP flag: set from the server's /vip/status (AuthManager.refreshVipStatus), cleared on logout, delete and kick. */
public final class PurchaseChecker {
    private static PurchaseChecker instance;
    private final Context context;

    private PurchaseChecker(Context context) {
        // Only the application context is kept, so the singleton holds no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized PurchaseChecker getInstance(Context context) {
        if (instance == null) {
            instance = new PurchaseChecker(context);
        }
        return instance;
    }

    public boolean isVipActive() {
        // Anything other than a stored true, including a missing value, reads as not VIP.
        return Boolean.TRUE.equals(PreferenceStore.getInstance(context).getBoolean("VIP_ACTIVE"));
    }

    public void setActive(boolean active) {
        PreferenceStore.getInstance(context).putBoolean("VIP_ACTIVE", active);
    }
}
