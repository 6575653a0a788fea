/*
 * Forwards a click on the privacy dialog to SplashActivity, passing the captured PrivacyManager
 * and dialog along with the clicked view. Kind 0 reports disagreement, and any other kind reports
 * agreement.
 */
package com.solmenix.archiveshot;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import app.archive.PrivacyManager;

/** Merged privacy dialog View.OnClickListener lambda implementations of SplashActivity, selected by kind. */
public final class SplashClickListener implements View.OnClickListener {
    public final int kind;
    public final SplashActivity activity;
    public final PrivacyManager privacyManager;
    /**
     * Handed to the handler together with the manager so it can act on that same dialog.
     */
    public final AlertDialog dialog;

    public SplashClickListener(SplashActivity activity, PrivacyManager privacyManager, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.privacyManager = privacyManager;
        this.dialog = dialog;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            activity.onPrivacyDisagree(this.privacyManager, this.dialog, view); return;
        default:
            activity.onPrivacyAgree(this.privacyManager, this.dialog, view); return;
        }
    }
}
