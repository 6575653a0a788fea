package com.solmenix.archiveshot;

import android.content.DialogInterface;
import android.widget.Button;

/** Merged DialogInterface.OnClickListener lambda implementations of VipPurchaseActivity, selected by kind. */
public final class VipPurchaseDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final VipPurchaseActivity activity;
    public final Button button;

    public VipPurchaseDialogClickListener(VipPurchaseActivity activity, Button button, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.button = button;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 handles the confirm dialog's cancel; any other value handles its continue button.
        switch (kind) {
        case 0:
            activity.onRemoteBuyConfirmCancel(button, dialog, which); return;
        default:
            activity.onRemoteBuyConfirmContinue(button, dialog, which); return;
        }
    }
}
