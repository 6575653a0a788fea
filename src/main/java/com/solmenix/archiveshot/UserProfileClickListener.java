package com.solmenix.archiveshot;

import android.view.View;

/** Merged View.OnClickListener lambda implementations of UserProfileActivity, selected by kind. */
public final class UserProfileClickListener implements View.OnClickListener {
    public final int kind;
    public final UserProfileActivity activity;

    public UserProfileClickListener(UserProfileActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        // Any kind above 4 or below 0 reaches the default branch, so a stray value deletes the
        // account rather than doing nothing.
        switch (kind) {
        case 0:
            UserProfileActivity.onBackClick(activity, view); return;
        case 1:
            UserProfileActivity.onVipClick(activity, view); return;
        case 2:
            UserProfileActivity.onPhoneEditClick(activity, view); return;
        case 3:
            UserProfileActivity.onChangePasswordClick(activity, view); return;
        case 4:
            UserProfileActivity.onLogoutClick(activity, view); return;
        default:
            UserProfileActivity.onDeleteAccountClick(activity, view); return;
        }
    }
}
