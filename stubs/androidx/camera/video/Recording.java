package androidx.camera.video;

import androidx.core.util.Consumer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executor;

/** Stand-in for CameraX (not served here; the camera is a device): only what widget.CameraXView and CameraxPhotoActivity call. */
public final class Recording {
    private final File file;
    private final boolean audio;
    private final Executor executor;
    private final Consumer<VideoRecordEvent> listener;

    Recording(File file, boolean audio, Executor executor, Consumer<VideoRecordEvent> listener) {
        this.file = file;
        this.audio = audio;
        this.executor = executor;
        this.listener = listener;
    }

    /** Ends the recording: the file written is a plain placeholder, not a playable video; it says whether sound was on. */
    public void stop() {
        // Each call writes the file and reports Finalize again; in CameraX, a second stop does
        // nothing.
        boolean error = false;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(("placeholder video from the CameraX stand-in" + (audio ? ", with sound" : "")).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            error = true;
        }
        boolean hasError = error;
        executor.execute(() -> listener.accept(new VideoRecordEvent.Finalize(hasError)));
    }
}
