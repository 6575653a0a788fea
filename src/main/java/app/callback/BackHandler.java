package app.callback;

// Back handling of the template page: true when it used the press, false to let it pass on.
public interface BackHandler {
    /**
     * Returning false lets the default back behaviour run.
     */
    boolean handleBackNavigation();
}
