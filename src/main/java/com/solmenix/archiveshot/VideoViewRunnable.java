/*
 * Posts a step that seeks the VideoViewActivity video to its first frame and pauses it.
 */
package com.solmenix.archiveshot;

/** Merged no-arg Runnable lambda implementations of VideoViewActivity, selected by kind. */
public final class VideoViewRunnable implements Runnable {
    public final int kind;
    public final VideoViewActivity activity;

    public VideoViewRunnable(VideoViewActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        // Both branches call the same method, so every kind value gives the same result.
        switch (kind) {
        case 0:
            activity.seekToFirstFrameAndPause(); return;
        default:
            activity.seekToFirstFrameAndPause(); return;
        }
    }
}
