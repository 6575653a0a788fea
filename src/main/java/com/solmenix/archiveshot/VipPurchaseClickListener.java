/*
 * Maps a click to one of three VipPurchaseActivity handlers by kind, each receiving the clicked
 * view. Kind 0 opens auth from the start, kind 1 goes back, and any other kind opens the
 * agreement.
 */
package com.solmenix.archiveshot;

import android.view.View;

/** Merged View.OnClickListener lambda implementations of VipPurchaseActivity, selected by kind. */
public final class VipPurchaseClickListener implements View.OnClickListener {
    public final int kind;
    public final VipPurchaseActivity activity;

    public VipPurchaseClickListener(VipPurchaseActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            activity.openAuthFromStart(view); return;
        case 1:
            activity.onBackClicked(view); return;
        default:
            activity.onAgreementClicked(view); return;
        }
    }
}
