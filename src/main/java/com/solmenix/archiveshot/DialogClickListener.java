/*
 * Forwards a dialog button press to UserProfileActivity: action 0 goes to onDeleteAccountConfirmed
 * and any other value to onLogoutConfirmed, passing the dialog and button code through unchanged.
 */
package com.solmenix.archiveshot;

import android.content.DialogInterface;

// 按 action 分发 UserProfileActivity 对话框的按钮点击
public final class DialogClickListener implements DialogInterface.OnClickListener {
    /**
     * Fixed at construction; only 0 is told apart, so every nonzero code means logout.
     */
    public final int action;
    public final UserProfileActivity activity;

    public DialogClickListener(UserProfileActivity userProfileActivity, int action) {
        this.action = action;
        this.activity = userProfileActivity;
    }

    @Override // android.content.DialogInterface.OnClickListener
    public final void onClick(DialogInterface dialogInterface, int which) {
        switch (this.action) {
            case 0:
                activity.onDeleteAccountConfirmed(dialogInterface, which);
                break;
            default:
                activity.onLogoutConfirmed(dialogInterface, which);
                break;
        }
    }
}
