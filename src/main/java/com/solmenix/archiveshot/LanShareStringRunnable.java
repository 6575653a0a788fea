/*
 * Retries starting the LanShareActivity file server with the stored string as a posted task. Kind
 * 0 calls retryStartFileServerLater and any other kind calls retryStartFileServer, both given the
 * same string.
 */
package com.solmenix.archiveshot;

/** Merged String-argument Runnable lambda implementations of LanShareActivity, selected by kind. */
public final class LanShareStringRunnable implements Runnable {
    public final int kind;
    public final LanShareActivity activity;
    public final String text;

    public LanShareStringRunnable(LanShareActivity activity, String text, int kind) {
        this.kind = kind;
        this.activity = activity;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            activity.retryStartFileServerLater(this.text); return;
        default:
            activity.retryStartFileServer(this.text); return;
        }
    }
}
