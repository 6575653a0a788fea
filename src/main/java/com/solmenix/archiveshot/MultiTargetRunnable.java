package com.solmenix.archiveshot;

import android.widget.Button;

import app.archive.ActionCallback;
import app.archive.AppUpdateInfo;
import auth.AuthResult;

/** Merged target-and-argument Runnable lambda implementations, selected by kind. */
public final class MultiTargetRunnable implements Runnable {
    /**
     * Chooses both the target type and the argument type; 0 to 5 are explicit and any other value
     * handles the delete-account result.
     */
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
        // Every branch casts both fields, so a target and argument that do not match the kind
        // throw ClassCastException when run executes.
        switch (kind) {
        case 0:
            MainActivity$5.runVideoErrorToast((MainActivity$5) this.target, (ActionCallback) this.argument); return;
        case 1:
            CameraxPhotoActivity.showSavedToast((CameraxPhotoActivity) this.target, (String) this.argument); return;
        case 2:
            FeedbackActivity.submitFailedClick((FeedbackActivity) this.target, (Button) this.argument); return;
        case 3:
            MainActivity.handleAutoUpdateResult((MainActivity) this.target, (AppUpdateInfo) this.argument); return;
        case 4:
            UserProfileActivity.deleteAccountRequest((UserProfileActivity) this.target, (String) this.argument); return;
        case 5:
            UserProfileActivity.handleBindSmsNetworkError((UserProfileActivity) this.target, (Button) this.argument); return;
        default:
            UserProfileActivity.handleDeleteAccountResult((UserProfileActivity) this.target, (AuthResult) this.argument); return;
        }
    }
}
