package app.callback;

// A page's back handling: true when the page used the press, false to let it pass on.
public interface BackHandler {
    boolean handleBackNavigation();
}
