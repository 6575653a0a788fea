package androidx.camera.video;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public abstract class VideoRecordEvent {
    public static final class Start extends VideoRecordEvent {
    }

    public static final class Finalize extends VideoRecordEvent {
        private final boolean error;

        Finalize(boolean error) {
            this.error = error;
        }

        public boolean hasError() {
            return error;
        }
    }
}
