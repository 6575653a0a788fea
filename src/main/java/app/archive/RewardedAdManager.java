/*
 * Singleton that spends one rewarded-ad credit when a capture needs it and announces the change on
 * the bus.
 */
package app.archive;

import android.content.Context;

import bus.LiveDataBus;

/**
 * Rewarded-ad credits as TypedHolder type 0 keeps them: a capture with no active unlock turns one
 * credit into an 8-hour unlock (REWARDED_AD_LAST_UNLOCK_TIME).
 */
public final class RewardedAdManager {
    private static RewardedAdManager instance;
    private final TypedHolder holder;

    private RewardedAdManager(Context context) {
        holder = TypedHolder.getInstance(context);
    }

    public static synchronized RewardedAdManager getInstance(Context context) {
        if (instance == null) {
            instance = new RewardedAdManager(context);
        }
        return instance;
    }

    public int getCreditCount() {
        return holder.getRewardCredits();
    }

    public void consumeCreditForCapture() {
        // Locks the shared holder so two calls here cannot both read the same count and each spend
        // it.
        synchronized (holder) {
            int credits = holder.getRewardCredits();
            // With no credit, or while an unlock is already active, nothing is spent and no event
            // is posted.
            if (credits == 0 || holder.isRewardUnlocked()) {
                return;
            }
            PreferenceStore store = (PreferenceStore) holder.target;
            // For example, 3 credits become 2 and the unlock time becomes now.
            store.putInt(credits - 1, "REWARDED_AD_CREDIT_COUNT");
            store.putString("REWARDED_AD_LAST_UNLOCK_TIME", String.valueOf(System.currentTimeMillis()));
        }
        // Posted after leaving the lock, only when a credit was spent.
        LiveDataBus.INSTANCE.with("REWARDED_AD_CREDIT_CHANGED").post(Boolean.TRUE);
    }
}
