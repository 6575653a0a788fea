package com.solmenix.archiveshot;

import android.view.View;

import androidx.appcompat.app.AlertDialog;

import auth.AuthResult;

/** Merged AuthResult Runnable lambda implementations of UserProfileActivity, selected by kind. */
public final class UserProfileRunnable implements Runnable {
    public final int kind;
    public final UserProfileActivity activity;
    public final View view;
    public final AuthResult result;
    public final AlertDialog dialog;

    public UserProfileRunnable(UserProfileActivity activity, View view, AuthResult result, AlertDialog dialog, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.view = view;
        this.result = result;
        this.dialog = dialog;
    }

    @Override
    public final void run() {
        // Only kind 0 is the change-password result; every other value handles the bind-phone
        // result with the same view, result and dialog.
        switch (kind) {
        case 0:
            activity.handleChangePasswordResult(view, result, this.dialog); return;
        default:
            activity.handleBindPhoneResult(view, result, this.dialog); return;
        }
    }
}
