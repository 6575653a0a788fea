/*
 * Maps a click to one of six UserProfileActivity actions by kind. Kinds 0 and 1 receive the
 * clicked view, while kinds 2 to 4 and any kind above 4 call a show method that does not take the
 * view.
 */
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
        switch (kind) {
        case 0:
            activity.onBackClicked(view); return;
        case 1:
            activity.openVipPage(view); return;
        case 2:
            activity.showBindOrChangePhoneDialog(); return;
        case 3:
            activity.showChangePasswordDialog(); return;
        case 4:
            activity.showLogoutConfirmDialog(); return;
        default:
            // Every kind above 4 lands here, so an unknown kind opens the delete-account
            // confirmation.
            activity.showDeleteAccountConfirmDialog(); return;
        }
    }
}
