package androidx.camera.core;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public interface ImageInfo {
    int getRotationDegrees();
}
