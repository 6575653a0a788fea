package camera;

/** Called by widget.CameraXView at the moment a photo is taken. */
public interface ShutterListener {
    /**
     * Runs on the thread that calls captureHD, before the picture is requested.
     */
    void onShutter();
}
