/*
 * Posts an ApiResponse to VipPurchaseActivity as a task. Kind 0 handles it as a VIP price auth
 * error, and any other kind shows it as an order-creation failure.
 */
package com.solmenix.archiveshot;

import auth.ApiResponse;

/** Merged ApiResponse-argument Runnable lambda implementations, selected by kind. */
public final class VipPurchaseDataRunnable implements Runnable {
    public final int kind;
    public final VipPurchaseActivity activity;
    /**
     * Passed as is to whichever handler kind selects.
     */
    public final ApiResponse data;

    public VipPurchaseDataRunnable(VipPurchaseActivity activity, ApiResponse data, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.data = data;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.handleVipPriceAuthError(data); return;
        default:
            activity.showCreateOrderFailure(data); return;
        }
    }
}
