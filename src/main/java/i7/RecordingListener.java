package i7;

/** Recording callbacks of widget.CameraXView (any thread). */
public interface RecordingListener {
    void onRecordingStart();

    /**
     * videoFolder is a file path. The camera screen shows only its parent part.
     */
    void onRecordingStop(String videoFolder);

    void onRecordingError(String message);
}
