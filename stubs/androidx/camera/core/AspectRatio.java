package androidx.camera.core;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public final class AspectRatio {
    public static final int RATIO_4_3 = 0;
    public static final int RATIO_16_9 = 1;
}
