/*
 * Routes a view click to one of three activity handlers chosen by kind. Kinds 0 and 1 pass the
 * stored text to a FeedbackActivity, and any other kind passes it, cast to a Button, with the
 * clicked view to a UserProfileActivity.
 */
package com.solmenix.archiveshot;

import android.view.View;
import android.widget.Button;

import androidx.appcompat.app.AppCompatActivity;

/** Merged View.OnClickListener lambda implementations, selected by kind. */
public final class ActivityClickListener2 implements View.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    /**
     * Held as Object because its type depends on kind: a String for kinds 0 and 1, a Button
     * otherwise.
     */
    public final Object text;

    public ActivityClickListener2(AppCompatActivity activity, Object text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            ((FeedbackActivity) activity).copyToClipboard((String) this.text); return;
        case 1:
            ((FeedbackActivity) activity).openEmailClient((String) this.text); return;
        default:
            ((UserProfileActivity) activity).onShowCaptchaForOldPhone((Button) this.text, view); return;
        }
    }
}
