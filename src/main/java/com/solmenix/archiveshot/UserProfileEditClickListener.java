package com.solmenix.archiveshot;

import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.j_2;

/** Merged EditText-argument View.OnClickListener lambda implementations, selected by kind. */
public final class UserProfileEditClickListener implements View.OnClickListener {
    public final int kind;
    public final UserProfileActivity activity;
    public final EditText text;
    /**
     * Typed as KeyEvent.Callback so one field can hold either a Button (kind 0) or a j_2 (other
     * kinds); it is cast per branch.
     */
    public final KeyEvent.Callback callback;

    public UserProfileEditClickListener(UserProfileActivity activity, EditText text, KeyEvent.Callback callback, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
        this.callback = callback;
    }

    @Override
    public final void onClick(View view) {
        // The cast of callback must agree with kind, or onClick throws ClassCastException.
        switch (kind) {
        case 0:
            UserProfileActivity.onGetSmsCodeClick(activity, this.text, (Button) this.callback, view); return;
        default:
            UserProfileActivity.onPhoneStepNext(activity, this.text, (j_2) this.callback, view); return;
        }
    }
}
