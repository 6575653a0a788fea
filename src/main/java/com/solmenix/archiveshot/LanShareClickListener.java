/*
 * Maps a click to one of four LanShareActivity handlers by kind, each receiving the clicked view.
 * Kinds 0 and 2 open app settings, and kind 1 and any kind above 2 stop the server, each pair
 * split between two handler variants.
 */
package com.solmenix.archiveshot;

import android.view.View;

/** Merged View.OnClickListener lambda implementations of LanShareActivity, selected by kind. */
public final class LanShareClickListener implements View.OnClickListener {
    public final int kind;
    public final LanShareActivity activity;

    public LanShareClickListener(LanShareActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            activity.openAppSettingsClick(view); return;
        case 1:
            activity.stopServerClick(view); return;
        case 2:
            activity.openAppSettingsFromCreateClick(view); return;
        default:
            activity.stopServerFromCreateClick(view); return;
        }
    }
}
