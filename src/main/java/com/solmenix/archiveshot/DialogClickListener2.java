package com.solmenix.archiveshot;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/** Merged DialogInterface.OnClickListener lambda implementations, selected by kind. */
public final class DialogClickListener2 implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    public final String[] texts;

    public DialogClickListener2(AppCompatActivity activity, String[] texts, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.texts = texts;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 needs a MainActivity and any other kind a SplashActivity; texts holds the
        // language choices indexed by which.
        switch (kind) {
        case 0:
            MainActivity.runLanguageChoice((MainActivity) activity, this.texts, dialog, which); return;
        default:
            SplashActivity.invokeLanguageSelection((SplashActivity) activity, this.texts, dialog, which); return;
        }
    }
}
