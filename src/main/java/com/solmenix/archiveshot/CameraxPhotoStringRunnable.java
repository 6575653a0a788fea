/*
 * Delivers a stored string to a CameraxRecordingListener as a task. Kind 0 reports a recording
 * stop, and any other kind reports a recording error.
 */
package com.solmenix.archiveshot;

/** Merged String-argument Runnable lambda implementations, selected by kind. */
public final class CameraxPhotoStringRunnable implements Runnable {
    public final int kind;
    public final CameraxRecordingListener target;
    /**
     * Passed unchanged to whichever handler kind selects.
     */
    public final String text;

    public CameraxPhotoStringRunnable(CameraxRecordingListener target, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        switch (kind) {
        case 0:
            target.handleRecordingStop(this.text); return;
        default:
            target.handleRecordingError(this.text); return;
        }
    }
}
