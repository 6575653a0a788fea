/*
 * Answers a dialog button on FeedbackActivity with the stored text. Kind 0 opens an email client
 * with it, and any other kind copies it to the clipboard.
 */
package com.solmenix.archiveshot;

import android.content.DialogInterface;

/** Merged DialogInterface.OnClickListener lambda implementations of FeedbackActivity, selected by kind. */
public final class FeedbackDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final FeedbackActivity activity;
    public final String text;

    public FeedbackDialogClickListener(FeedbackActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
            activity.openEmailClient(this.text); return;
        default:
            activity.copyToClipboard(this.text); return;
        }
    }
}
