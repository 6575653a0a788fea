package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.UseCase;
import androidx.lifecycle.LifecycleOwner;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public final class ProcessCameraProvider {
    private static final ProcessCameraProvider INSTANCE = new ProcessCameraProvider();

    /** CameraX's ListenableFuture, already done. */
    public static final class Instance extends CompletableFuture<ProcessCameraProvider> {
        public void addListener(Runnable listener, Executor executor) {
            executor.execute(listener);
        }
    }

    public static Instance getInstance(Context context) {
        Instance future = new Instance();
        future.complete(INSTANCE);
        return future;
    }

    /**
     * This stub ignores every argument and binds nothing; CameraX would bind the use cases to the
     * owner's lifecycle.
     */
    public Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        return new Camera();
    }

    public void unbindAll() {
    }
}
