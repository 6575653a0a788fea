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
        // Eight actions: 0 to 6 explicit, and any other value shows the order-empty notice.
        switch (kind) {
        case 0:
            VipPurchaseActivity.runPriceAttemptOnThread(activity); return;
        case 1:
            VipPurchaseActivity.showPayCancelledToast(activity); return;
        case 2:
            VipPurchaseActivity.runScheduledPriceRetry(activity); return;
        case 3:
            VipPurchaseActivity.fetchVipPrice(activity); return;
        case 4:
            VipPurchaseActivity.showNetworkErrorToast(activity); return;
        case 5:
            VipPurchaseActivity.showInternalErrorToast(activity); return;
        case 6:
            VipPurchaseActivity.showOrderEmptyToast(activity); return;
        default:
            VipPurchaseActivity.showOrderEmptyNotice(activity); return;
        }
    }
}
