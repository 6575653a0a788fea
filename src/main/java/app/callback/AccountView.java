package app.callback;

/**
 * View that reports login state and can refresh its account display.
 */
public interface AccountView {
    boolean isLoggedIn();
    void refreshAccount();

}
