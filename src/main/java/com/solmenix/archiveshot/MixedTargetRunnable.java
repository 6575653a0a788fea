/*
 * Runs one of six callbacks chosen by kind, each reading target, view and argument as the types
 * its branch casts to; the field names do not fix their types. Kinds 2 to 4 pass a value and a
 * Button to UserProfileActivity, and kind 0 reports an ad load failure. Any kind above 4 refreshes
 * the VIP status and then the buy button.
 */
package com.solmenix.archiveshot;

import android.widget.Button;
import android.widget.FrameLayout;

import app.archive.ActionCallback;
import auth.AuthManager;
import auth.AuthResult;
import auth.SmsResponse;

/** Merged two-argument Runnable lambda implementations, selected by kind. */
public final class MixedTargetRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object view;
    public final Object argument;

    // Preview binding for CameraxPhotoActivity (kind 1)
    public MixedTargetRunnable(CameraxPhotoActivity activity, FrameLayout previewContainer, String text) {
        this.kind = 1;
        this.target = activity;
        this.argument = previewContainer;
        // Kind 1 reads the ratio string from view, so the text goes there and the container goes
        // into argument, which kind 1 never reads.
        this.view = text;
    }

    public MixedTargetRunnable(Object target, Object view, Object argument, int kind) {
        this.kind = kind;
        this.target = target;
        this.view = view;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            ((CsjAdManager.RewardAdCallback) this.target).onAdLoadFail(-3, (String) this.view); return;
        case 1:
            ((CameraxPhotoActivity) this.target).resizePreviewForRatio((String) this.view); return;
        case 2:
            ((UserProfileActivity) this.target).handleChangePhoneStep1Result((AuthResult) this.view, (Button) this.argument); return;
        case 3:
            ((UserProfileActivity) this.target).handleBindSmsResult((SmsResponse) this.view, (Button) this.argument); return;
        case 4:
            ((UserProfileActivity) this.target).requestPhoneVerifyCode((String) this.view, (Button) this.argument); return;
        default:
            VipPurchaseActivity vip = (VipPurchaseActivity) this.target;
            ((AuthManager) this.view).refreshVipStatus();
            // refreshVipStatus runs on the calling thread; the button refresh is then posted to
            // the UI thread only while the activity is not finishing.
            if (!vip.isFinishing()) vip.runOnUiThread(() -> vip.refreshBuyButton((Button) this.argument));
            return;
        }
    }
}
