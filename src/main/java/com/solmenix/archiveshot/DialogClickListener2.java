package com.solmenix.archiveshot;

import app.archive.LanguageManager;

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
            LanguageManager.getInstance().setLanguage(activity, this.texts[which]);
            app.archive.PreferenceStore.getInstance(activity).putBoolean("LANGUAGE_FIRST_SELECTION_DONE", false);
            LanguageManager.applyLanguage(activity, this.texts[which]);
            activity.recreate(); return;
        default:
            ((SplashActivity) activity).onLanguageSelected(this.texts, dialog, which); return;
        }
    }
}
