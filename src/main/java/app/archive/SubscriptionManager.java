/*
 * Singleton whose isSubscribed reports PurchaseChecker's VIP flag as is.
 */
package app.archive;

import android.content.Context;

/** Subscription state: the server's VIP flag (PurchaseChecker); there is no other subscription. */
public final class SubscriptionManager {
    private static SubscriptionManager instance;
    private final Context context;

    private SubscriptionManager(Context context) {
        // The application context is kept, so the singleton holds on to no activity.
        this.context = context.getApplicationContext();
    }

    public static synchronized SubscriptionManager getInstance(Context context) {
        if (instance == null) {
            instance = new SubscriptionManager(context);
        }
        return instance;
    }

    public boolean isSubscribed() {
        return PurchaseChecker.getInstance(context).isVipActive();
    }
}
