/*
 * Hosts the CameraX photo and video use cases for one lifecycle owner and writes their results
 * into given folders. startCamera must run first: it stores the owner and listener and binds both
 * use cases. bindCamera rebinds them whenever the lens or aspect ratio changes, reusing the stored
 * flash and torch state. Photos are taken on a single worker thread, then cropped to the preview,
 * optionally cut and rotated, watermarked, saved as JPEG with an EXIF time and reported. Recording
 * events arrive on the main thread. release unbinds everything and stops the worker.
 */
package widget;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.ExifInterface;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.PendingRecording;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.video.VideoRecordEvent;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;

import com.bumptech.glide.d_2;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.WatermarkIndexEnum;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.archive.Corner;
import app.archive.FileUtils;
import app.archive.WatermarkRenderer;
import camera.CameraEventListener;
import camera.ShutterListener;

/** The camera screen's preview: binds CameraX and turns each captured frame into the saved photo. */
public class CameraXView extends FrameLayout {
    /** Called on the main thread. */
    public interface RecordingListener {
        void onRecordingStarted();

        void onRecordingStopped(String message);
    }

    /**
     * Runs the photo callbacks, so savePhoto and report run off the main thread; release shuts it
     * down.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor();
    private LifecycleOwner owner;
    private CameraSelector selector = CameraSelector.DEFAULT_BACK_CAMERA;
    private Camera camera;
    private ImageCapture imageCapture;
    private VideoCapture<Recorder> videoCapture;
    private Recording recording;
    private ShutterListener shutterListener;
    private CameraEventListener eventListener;
    private RecordingListener recordingListener;
    /**
     * The i7 listener gets failed recordings, while the nested RecordingListener gets starts and
     * successful stops.
     */
    private i7.RecordingListener recordingErrorListener;
    private int aspectRatio = AspectRatio.RATIO_16_9;
    private int flashMode = ImageCapture.FLASH_MODE_AUTO;
    /**
     * Only stored and returned here; this view does not read it itself.
     */
    private int cameraMode;
    private boolean torchOn;
    /**
     * Written on the worker thread by report and read from the UI thread, so it is volatile. It is
     * true from the shutter until the result is reported.
     */
    private volatile boolean capturing;

    public CameraXView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShutterListener(ShutterListener listener) {
        shutterListener = listener;
    }

    public void setRecordingListener(RecordingListener listener) {
        recordingListener = listener;
    }

    /** Receives the recording errors. */
    public void setRecordingListener(i7.RecordingListener listener) {
        recordingErrorListener = listener;
    }

    /** lens 0 is the back camera; the listener gets the result message of each capture. */
    public void startCamera(LifecycleOwner owner, int lens, CameraEventListener listener) {
        this.owner = owner;
        eventListener = listener;
        // Any lens other than 0 selects the front camera.
        selector = lens == 0 ? CameraSelector.DEFAULT_BACK_CAMERA : CameraSelector.DEFAULT_FRONT_CAMERA;
        bindCamera();
    }

    private void bindCamera() {
        // Nothing is bound before startCamera or after release, since both of those leave owner
        // null.
        if (owner == null) {
            return;
        }
        try {
            // get() blocks until the provider is ready. A failure is only printed, and the camera
            // fields keep their previous values.
            ProcessCameraProvider provider = ProcessCameraProvider.getInstance(getContext()).get();
            // Unbinding first makes the new use cases replace the old ones rather than join them.
            provider.unbindAll();
            imageCapture = new ImageCapture.Builder().setTargetAspectRatio(aspectRatio).setFlashMode(flashMode).build();
            videoCapture = VideoCapture.withOutput(new Recorder.Builder().build());
            camera = provider.bindToLifecycle(owner, selector, imageCapture, videoCapture);
            // The torch is not part of the use-case settings, so it is applied again on every
            // bind.
            camera.getCameraControl().enableTorch(torchOn);
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    public void setAspectRatio(String ratio) {
        // Any value other than "4:3" selects 16:9.
        aspectRatio = "4:3".equals(ratio) ? AspectRatio.RATIO_4_3 : AspectRatio.RATIO_16_9;
        bindCamera();
    }

    public void switchCamera() {
        selector = selector == CameraSelector.DEFAULT_BACK_CAMERA ? CameraSelector.DEFAULT_FRONT_CAMERA
                : CameraSelector.DEFAULT_BACK_CAMERA;
        bindCamera();
    }

    public int getCameraMode() {
        return cameraMode;
    }

    /** 0 photo, 1 video. */
    public void setCameraMode(int mode) {
        cameraMode = mode;
    }

    public int getFlashMode() {
        return flashMode;
    }

    public void setFlashMode(int mode) {
        flashMode = mode;
        applyFlash();
    }

    public boolean isTorchOn() {
        return torchOn;
    }

    /** Cycles auto, on, off, torch. */
    public void toggleFlash() {
        // Trace: auto goes to on, and on goes to off. Off turns the torch on while flashMode stays
        // off. Torch goes back to auto with the torch off.
        if (torchOn) {
            torchOn = false;
            flashMode = ImageCapture.FLASH_MODE_AUTO;
        } else if (flashMode == ImageCapture.FLASH_MODE_OFF) {
            torchOn = true;
        } else {
            flashMode = flashMode == ImageCapture.FLASH_MODE_AUTO ? ImageCapture.FLASH_MODE_ON : ImageCapture.FLASH_MODE_OFF;
        }
        applyFlash();
    }

    /**
     * Acts only once a camera is bound. Before that, the stored values take effect at the next
     * bindCamera.
     */
    private void applyFlash() {
        if (camera != null) {
            imageCapture.setFlashMode(flashMode);
            camera.getCameraControl().enableTorch(torchOn);
        }
    }

    public boolean isCapturing() {
        return capturing;
    }

    /**
     * Takes a photo into dir: the part of the frame the preview shows, cut to cropRect (this view's
     * coordinates, viewWidth x viewHeight) when given, turned upright for the device rotation (the
     * screen's counter-rotation angle), stamped with the watermark unless it is off.
     */
    public void captureHD(Boolean watermarkOn, String dir, ArrayList<String> texts, Corner corner,
            WatermarkIndexEnum.TextSize size, WatermarkIndexEnum.TextColor color, int rotation, Rect cropRect,
            int viewWidth, int viewHeight) {
        // Without a bound capture use case, the failure is reported at once and capturing is left
        // unchanged.
        if (imageCapture == null) {
            eventListener.onCameraEvent(getContext().getString(R.string.CameraXView_photo_capture_failed));
            return;
        }
        // Set before the shutter, so isCapturing is already true while the listener runs. report
        // clears it after success, a processing failure and a capture error alike.
        capturing = true;
        if (shutterListener != null) {
            shutterListener.onShutter();
        }
        imageCapture.takePicture(worker, new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(ImageProxy image) {
                int message = R.string.CameraXView_photo_cropped_saved;
                try {
                    // Any exception thrown while saving turns the reported message into the
                    // processing-failed text rather than ending the callback.
                    savePhoto(image.toBitmap(), image.getImageInfo().getRotationDegrees(), watermarkOn, dir, texts,
                            corner, size, color, rotation, cropRect, viewWidth, viewHeight);
                } catch (Exception e) {
                    e.printStackTrace();
                    message = R.string.CameraXView_photo_processed_failed;
                }
                // Closed whether saving worked or not, which frees the frame's buffer for later
                // captures.
                image.close();
                report(message);
            }

            @Override
            public void onError(ImageCaptureException exception) {
                report(R.string.CameraXView_photo_capture_failed);
            }
        });
    }

    /**
     * Runs on the worker thread for photo results, so the event listener receives them off the
     * main thread.
     */
    private void report(int message) {
        capturing = false;
        eventListener.onCameraEvent(getContext().getString(message));
    }

    private void savePhoto(Bitmap frame, int sensorRotation, Boolean watermarkOn, String dir, ArrayList<String> texts,
            Corner corner, WatermarkIndexEnum.TextSize size, WatermarkIndexEnum.TextColor color, int rotation,
            Rect cropRect, int viewWidth, int viewHeight) throws IOException {
        // The preview fills the view with the frame, whose width lies along the view's height.
        float scale = Math.max((float) viewWidth / frame.getHeight(), (float) viewHeight / frame.getWidth());
        // Using the larger ratio makes the scaled frame cover the whole view. A 4000x3000 frame in
        // a 1080x1920 view gives max(0.36, 0.48) = 0.48, so the sizes passed to centerCrop are
        // 1440 and 1920. The result is then turned by the sensor rotation.
        Bitmap photo = rotate(WatermarkRenderer.centerCrop(frame, new Rect(0, 0, viewWidth, viewHeight),
                (int) (frame.getHeight() * scale), (int) (frame.getWidth() * scale)), sensorRotation);
        if (cropRect != null) {
            // k maps view coordinates to photo pixels: a 2160-wide photo under a 1080-wide view
            // gives 2, doubling every crop edge.
            float k = (float) photo.getWidth() / viewWidth;
            Rect r = new Rect((int) (cropRect.left * k), (int) (cropRect.top * k), (int) (cropRect.right * k),
                    (int) (cropRect.bottom * k));
            // Clips the scaled rectangle to the bitmap so createBitmap gets bounds inside the
            // photo.
            r.intersect(0, 0, photo.getWidth(), photo.getHeight());
            photo = Bitmap.createBitmap(photo, r.left, r.top, r.width(), r.height());
        }
        // Rotating by minus the screen's counter-rotation turns the photo upright. The mutable
        // ARGB_8888 copy is needed because a Canvas can only draw into a mutable bitmap.
        photo = rotate(photo, -rotation).copy(Bitmap.Config.ARGB_8888, true);
        // A null watermarkOn counts as on, and texts must then hold at least three lines.
        if (!Boolean.FALSE.equals(watermarkOn)) {
            WatermarkRenderer.drawWatermark(new Canvas(photo), photo.getWidth(), photo.getHeight(), texts.get(0),
                    texts.get(1), texts.get(2), corner, size, color, getContext());
        }
        // One Date feeds both the file name and the EXIF time, so the two agree. The millisecond
        // stamp keeps quick shots from sharing a name.
        Date now = new Date();
        File file = new File(dir, "IMG_" + stamp(now) + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // JPEG quality is 95 of 100. The stream is closed before ExifInterface reopens the
            // file.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        ExifInterface exif = new ExifInterface(file.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_DATETIME, new SimpleDateFormat("yyyy:MM:dd HH:mm:ss", Locale.US).format(now));
        exif.saveAttributes();
        FileUtils.scanFile(file.getParentFile(), file.getName());
        d_2.countPhoto(getContext());
    }

    private static Bitmap rotate(Bitmap bitmap, int degrees) {
        Matrix matrix = new Matrix();
        matrix.postRotate(degrees);
        // Passing true filters the rotated pixels. The result's size follows the rotation, so 90
        // degrees swaps width and height.
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }

    private static String stamp(Date date) {
        // The digits run year, month, day, then hours, minutes, seconds, then milliseconds, with
        // underscores between the groups.
        return new SimpleDateFormat("yyyyMMdd_HHmmss_SSS", Locale.US).format(date);
    }

    /** Recorded frames come straight from the camera; this view stamps no watermark on them. */
    public void setWatermarkConfig(Boolean watermarkOn, ArrayList<String> texts, Corner corner,
            WatermarkIndexEnum.TextSize size, WatermarkIndexEnum.TextColor color, int rotation) {
    }

    /** Records an .mp4 into dir, with sound unless muted or RECORD_AUDIO is not granted. */
    public void startRecording(String dir, boolean mute) {
        // Needs a bound videoCapture, so startCamera must have run first.
        File file = new File(dir, "VID_" + stamp(new Date()) + ".mp4");
        PendingRecording pending = videoCapture.getOutput().prepareRecording(getContext(),
                new FileOutputOptions.Builder(file).build());
        // Audio is added only when not muted and the permission is held. Otherwise the video
        // records without sound instead of failing.
        if (!mute && ContextCompat.checkSelfPermission(getContext(), Manifest.permission.RECORD_AUDIO)
                == PackageManager.PERMISSION_GRANTED) {
            pending.withAudioEnabled();
        }
        // A Start event goes to recordingListener. A Finalize first clears recording, so a later
        // stopRecording does nothing.
        recording = pending.start(ContextCompat.getMainExecutor(getContext()), event -> {
            if (event instanceof VideoRecordEvent.Start) {
                recordingListener.onRecordingStarted();
            } else if (event instanceof VideoRecordEvent.Finalize) {
                recording = null;
                // A failed finalize reports through the i7 listener and skips both the scan and
                // the saved message.
                if (((VideoRecordEvent.Finalize) event).hasError()) {
                    recordingErrorListener.onRecordingError(getContext().getString(R.string.camera_video_save_failed));
                    return;
                }
                try {
                    FileUtils.scanFile(file.getParentFile(), file.getName());
                } catch (IOException ignored) {
                }
                recordingListener.onRecordingStopped(getContext().getString(R.string.camera_video_saved));
            }
        });
    }

    public void stopRecording() {
        // Does nothing when no recording is running or the last one has already finalized.
        if (recording != null) {
            recording.stop();
        }
    }

    /** Safe to call more than once. */
    public void release() {
        // Clearing owner makes later bindCamera calls, such as those from switchCamera or
        // setAspectRatio, do nothing.
        owner = null;
        try {
            ProcessCameraProvider.getInstance(getContext()).get().unbindAll();
        } catch (ExecutionException | InterruptedException e) {
            e.printStackTrace();
        }
        // After shutdown, the worker accepts no new tasks.
        worker.shutdown();
    }
}
