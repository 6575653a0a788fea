package androidx.camera.core;

import android.graphics.Bitmap;
import android.graphics.Color;

import java.util.concurrent.Executor;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public final class ImageCapture extends UseCase {
    public static final int FLASH_MODE_AUTO = 0;
    public static final int FLASH_MODE_ON = 1;
    public static final int FLASH_MODE_OFF = 2;
    private final int aspectRatio;

    private ImageCapture(int aspectRatio) {
        this.aspectRatio = aspectRatio;
    }

    /**
     * Flash mode is ignored in this stub; CameraX keeps it and applies it to later captures.
     */
    public void setFlashMode(int flashMode) {
    }

    /** A frame is a plain solid grey image, in sensor orientation, at the resolution the aspect ratio asks for. */
    public void takePicture(Executor executor, OnImageCapturedCallback callback) {
        Bitmap frame = Bitmap.createBitmap(aspectRatio == AspectRatio.RATIO_4_3 ? 1440 : 1920, 1080, Bitmap.Config.ARGB_8888);
        frame.eraseColor(Color.GRAY);
        executor.execute(() -> callback.onCaptureSuccess(new ImageProxy(frame)));
    }

    public abstract static class OnImageCapturedCallback {
        public void onCaptureSuccess(ImageProxy image) {
        }

        public void onError(ImageCaptureException exception) {
        }
    }

    public static final class Builder {
        private int aspectRatio = AspectRatio.RATIO_4_3;

        public Builder setTargetAspectRatio(int aspectRatio) {
            this.aspectRatio = aspectRatio;
            return this;
        }

        public Builder setFlashMode(int flashMode) {
            return this;
        }

        public ImageCapture build() {
            return new ImageCapture(aspectRatio);
        }
    }
}
