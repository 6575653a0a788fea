/*
 * Runs one of two UserProfileActivity logout steps, picked by the action code fixed at
 * construction.
 */
package com.solmenix.archiveshot;

// 按 action 分发 UserProfileActivity 的任务
public final class ActivityRunnable implements Runnable {
    /**
     * 0 runs onLogoutConfirmed; every other value runs onLogoutSuccess.
     */
    public final int action;
    public final UserProfileActivity activity;

    public ActivityRunnable(UserProfileActivity userProfileActivity, int action) {
        this.action = action;
        this.activity = userProfileActivity;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                // No dialog exists on this path, so a null dialog and a which value of 0 are
                // forwarded.
                activity.onLogoutConfirmed(null, 0);
                break;
            default:
                activity.onLogoutSuccess();
                break;
        }
    }
}
