/*
 * Posts one of eight no-argument VipPurchaseActivity steps by kind, covering the VIP price fetch
 * cycle and several error or notice messages.
 */
package com.solmenix.archiveshot;

/** Merged no-arg Runnable lambda implementations of VipPurchaseActivity, selected by kind. */
public final class VipPurchaseRunnable implements Runnable {
    public final int kind;
    public final VipPurchaseActivity activity;

    public VipPurchaseRunnable(VipPurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            // Kinds 0, 2 and 3 drive the price fetch: starting an attempt, scheduling the next
            // one, and fetching the price.
            activity.startVipPriceAttempt(); return;
        case 1:
            activity.showPayCancelledToast(); return;
        case 2:
            activity.scheduleNextVipPriceAttempt(); return;
        case 3:
            activity.fetchVipPrice(); return;
        case 4:
            activity.showNetworkErrorToast(); return;
        case 5:
            activity.showInternalErrorToast(); return;
        case 6:
            activity.showOrderEmptyToast(); return;
        default:
            // Any kind above 6 shows the order-empty notice.
            activity.showOrderEmptyNotice(); return;
        }
    }
}
