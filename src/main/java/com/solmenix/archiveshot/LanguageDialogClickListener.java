/*
 * Handles a choice in a language dialog, where which indexes into languageCodes. Kind 0 applies
 * the language in place on the hosting activity, and any other kind hands the choice to
 * SplashActivity.
 */
package com.solmenix.archiveshot;

import app.archive.LanguageManager;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/** Merged DialogInterface.OnClickListener lambda implementations, selected by kind. */
public final class LanguageDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;
    public final String[] languageCodes;

    public LanguageDialogClickListener(AppCompatActivity activity, String[] languageCodes, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.languageCodes = languageCodes;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        // Kind 0 needs a MainActivity and any other kind a SplashActivity; languageCodes holds the
        // language choices indexed by which.
        switch (kind) {
        case 0:
            // An index outside languageCodes throws ArrayIndexOutOfBoundsException before any
            // setting is changed.
            LanguageManager.getInstance().setLanguage(activity, this.languageCodes[which]);
            app.archive.PreferenceStore.getInstance(activity).putBoolean("LANGUAGE_FIRST_SELECTION_DONE", false);
            LanguageManager.applyLanguage(activity, this.languageCodes[which]);
            // recreate comes last so the activity is rebuilt only after the language is stored and
            // applied, letting its resources load in the new language.
            activity.recreate(); return;
        default:
            ((SplashActivity) activity).onLanguageSelected(this.languageCodes, dialog, which); return;
        }
    }
}
