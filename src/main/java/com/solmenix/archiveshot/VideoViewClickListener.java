/*
 * Maps a click to a VideoViewActivity action by kind: close, share, delete, start playing, or, for
 * any other kind, toggle between play and pause.
 */
package com.solmenix.archiveshot;

import android.view.View;

/** Merged View.OnClickListener lambda implementations of VideoViewActivity, selected by kind. */
public final class VideoViewClickListener implements View.OnClickListener {
    public final int kind;
    public final VideoViewActivity activity;

    public VideoViewClickListener(VideoViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
        case 0:
            activity.finish(); return;
        case 1:
            activity.shareCurrentVideo(); return;
        case 2:
            activity.deleteCurrentVideo(); return;
        case 3:
            // The clicked view itself is hidden before playback starts.
            view.setVisibility(View.GONE); activity.startPlaying(); return;
        default:
            activity.togglePlayPause(); return;
        }
    }
}
