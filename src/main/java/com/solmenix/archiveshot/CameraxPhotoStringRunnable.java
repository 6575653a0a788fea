package com.solmenix.archiveshot;

/** Merged String-argument Runnable lambda implementations, selected by kind. */
public final class CameraxPhotoStringRunnable implements Runnable {
    public final int kind;
    public final CameraxPhotoActivity$7 target;
    public final String text;

    public CameraxPhotoStringRunnable(CameraxPhotoActivity$7 target, String text, int kind) {
        this.kind = kind;
        this.target = target;
        this.text = text;
    }

    @Override
    public final void run() {
        // Any kind but 0 reports a recording error with the same text.
        switch (kind) {
        case 0:
            CameraxPhotoActivity$7.dispatchRecordingStop(target, this.text); return;
        default:
            CameraxPhotoActivity$7.dispatchRecordingError(target, this.text); return;
        }
    }
}
