/*
 * Posts a string to VipPurchaseActivity as a task. Kind 0 shows it in a pay-failed toast, and any
 * other kind applies it as the VIP price text.
 */
package com.solmenix.archiveshot;

/** Merged String-argument Runnable lambda implementations of VipPurchaseActivity, selected by kind. */
public final class VipPurchaseStringRunnable implements Runnable {
    public final int kind;
    public final VipPurchaseActivity activity;
    /**
     * Its meaning depends on kind: a toast message or a price text.
     */
    public final String text;

    public VipPurchaseStringRunnable(VipPurchaseActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.showPayFailedToast(this.text); return;
        default:
            activity.applyVipPriceText(this.text); return;
        }
    }
}
