package androidx.camera.video;

import android.content.Context;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public final class Recorder {
    public PendingRecording prepareRecording(Context context, FileOutputOptions options) {
        return new PendingRecording(options.file);
    }

    public static final class Builder {
        public Recorder build() {
            return new Recorder();
        }
    }
}
