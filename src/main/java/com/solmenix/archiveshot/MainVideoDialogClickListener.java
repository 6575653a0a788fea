/*
 * Handles a dialog button for one of two activities by kind. Kind 0 enables bottom button 3 on
 * MainActivity and then jumps to the account fragment. Any other kind passes the dialog and which
 * to VideoViewActivity to confirm a delete.
 */
package com.solmenix.archiveshot;

import android.content.DialogInterface;

import androidx.appcompat.app.AppCompatActivity;

/** Merged DialogInterface.OnClickListener lambda implementations, selected by kind. */
public final class MainVideoDialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final AppCompatActivity activity;

    public MainVideoDialogClickListener(AppCompatActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        switch (kind) {
        case 0:
            ((MainActivity) activity).Bottom_button_Enable(3); ((MainActivity) activity).JumpToAccountFragment(); return;
        default:
            ((VideoViewActivity) activity).confirmDelete(dialog, which); return;
        }
    }
}
