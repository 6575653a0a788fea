package com.solmenix.archiveshot;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

/** Merged EditText-argument View.OnClickListener lambda implementations, selected by kind. */
public final class UserProfileEditClickListener implements View.OnClickListener {
    public final int kind;
    public final UserProfileActivity activity;
    public final EditText editText;
    /**
     * Typed as KeyEvent.Callback so one field can hold either a Button (kind 0) or an AlertDialog (other
     * kinds); it is cast per branch.
     */
    public final KeyEvent.Callback callback;

    public UserProfileEditClickListener(UserProfileActivity activity, EditText editText, KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.editText = editText;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The cast of callback must agree with kind, or onClick throws ClassCastException.
        switch (kind) {
        case 0:
            activity.onGetSmsCodeClick(this.editText, (Button) this.callback, view); return;
        default:
            String code = activity.text(this.editText);
            if (code.isEmpty()) {
                Toast.makeText(activity, R.string.auth_err_sms_not_requested, Toast.LENGTH_SHORT).show();
                return;
            }
            ((AlertDialog) this.callback).dismiss();
            activity.showBindPhoneDialog(code); return;
        }
    }
}
