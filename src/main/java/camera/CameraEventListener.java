package camera;

/** Receives widget.CameraXView's user-facing result message of each capture (any thread). */
public interface CameraEventListener {
    /**
     * Called for failures too, with a failure text in place of the saved one.
     */
    void onCameraEvent(String message);
}
