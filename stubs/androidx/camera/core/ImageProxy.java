package androidx.camera.core;

import android.graphics.Bitmap;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public class ImageProxy implements AutoCloseable {
    private final Bitmap bitmap;

    ImageProxy(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public Bitmap toBitmap() {
        return bitmap;
    }

    /** The sensor is mounted as on phones: a frame is landscape and needs 90 degrees to stand upright. */
    public ImageInfo getImageInfo() {
        return () -> 90;
    }

    /**
     * Empty in this stub; in CameraX, close releases the frame's buffer.
     */
    @Override
    public void close() {
    }
}
