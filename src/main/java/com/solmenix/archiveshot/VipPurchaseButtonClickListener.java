/*
 * Routes a click on VipPurchaseActivity by kind, using a captured Button. Kind 0 starts the remote
 * buy with that button. Any other kind calls the demo-purchase save handler with the button and
 * the clicked view.
 */
package com.solmenix.archiveshot;

import android.view.View;
import android.widget.Button;

/** Merged Button-argument View.OnClickListener lambda implementations, selected by kind. */
public final class VipPurchaseButtonClickListener implements View.OnClickListener {
    public final int kind;
    public final VipPurchaseActivity activity;
    public final Button button;

    public VipPurchaseButtonClickListener(VipPurchaseActivity activity, Button button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            activity.onRemoteBuyClicked(this.button); return;
        default:
            activity.onSaveDemoPurchaseClicked(this.button, view); return;
        }
    }
}
