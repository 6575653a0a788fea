/*
 * Posts one of three VipPurchaseActivity steps that all act on the same captured Button. Kind 0
 * runs the remote buy flow, kind 1 refreshes the buy button, and any other kind refreshes it after
 * the flow.
 */
package com.solmenix.archiveshot;

import android.widget.Button;

/** Merged Button-argument Runnable lambda implementations, selected by kind. */
public final class VipPurchaseButtonRunnable implements Runnable {
    public final int kind;
    public final VipPurchaseActivity activity;
    /**
     * Passed to every branch unchanged.
     */
    public final Button button;

    public VipPurchaseButtonRunnable(VipPurchaseActivity activity, Button button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.runRemoteBuyFlow(this.button); return;
        case 1:
            activity.refreshBuyButton(this.button); return;
        default:
            activity.refreshBuyButtonAfterFlow(this.button); return;
        }
    }
}
