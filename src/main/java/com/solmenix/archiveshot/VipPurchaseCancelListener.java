/*
 * When the buy dialog is cancelled, passes the captured button and the cancelled dialog to the
 * VipPurchaseActivity dismissal handler.
 */
package com.solmenix.archiveshot;

import android.content.DialogInterface;
import android.widget.Button;

/** Holder for the VipPurchaseActivity OnCancelListener lambda. */
public final class VipPurchaseCancelListener implements DialogInterface.OnCancelListener {
    public final VipPurchaseActivity activity;
    /**
     * Captured at construction and handed to the handler on cancel.
     */
    public final Button button;

    public VipPurchaseCancelListener(VipPurchaseActivity activity, Button button) {
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        activity.onBuyDialogDismissed(button, dialog);
    }
}
