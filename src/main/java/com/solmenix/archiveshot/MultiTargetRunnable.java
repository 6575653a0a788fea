/*
 * Runs one of seven callbacks chosen by kind, with target cast to the receiver and argument cast
 * to whatever that branch needs. Kind 4, kind 5 and any kind above 5 go to UserProfileActivity.
 * Kind 3 shows an update dialog on MainActivity, and kind 2 reports a failed feedback submission.
 */
package com.solmenix.archiveshot;

import android.widget.Button;
import android.widget.Toast;

import app.archive.ActionCallback;
import app.archive.AppUpdateInfo;
import app.archive.UpdateDialog;
import auth.AuthResult;

/** Merged target-and-argument Runnable lambda implementations, selected by kind. */
public final class MultiTargetRunnable implements Runnable {
    public final int kind;
    public final Object target;
    public final Object argument;

    public MultiTargetRunnable(int kind, Object target, Object argument) {
        this.kind = kind;
        this.target = target;
        this.argument = argument;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            ((CsjAdManager.RewardAdCallback) this.target).onVideoError(); return;
        case 1:
            ((CameraxPhotoActivity) this.target).onCaptureResult((String) this.argument); return;
        case 2:
            FeedbackActivity activity = (FeedbackActivity) this.target;
            ((Button) this.argument).setEnabled(true);
            Toast.makeText(activity, activity.getString(R.string.feedback_submit_failed, activity.getString(R.string.auth_err_network)), Toast.LENGTH_LONG).show();
            return;
        case 3:
            // The dialog is skipped if MainActivity is finishing, so it is not shown on a closing
            // screen.
            if (!((MainActivity) this.target).isFinishing()) UpdateDialog.showUpdateDialog((MainActivity) this.target, (AppUpdateInfo) this.argument, true);
            return;
        case 4:
            ((UserProfileActivity) this.target).onDeleteAccountConfirmed(null, 0); return;
        case 5:
            ((UserProfileActivity) this.target).handleBindSmsNetworkError((Button) this.argument); return;
        default:
            ((UserProfileActivity) this.target).handleDeleteAccountResult((AuthResult) this.argument); return;
        }
    }
}
