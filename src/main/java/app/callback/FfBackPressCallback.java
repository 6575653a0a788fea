package app.callback;

// Back handling of the folder picker page: true when it went up a folder, false at its root.
public interface FfBackPressCallback {
    boolean handleBackPressed();
}
