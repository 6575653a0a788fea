package app.callback;

/**
 * The home page's part in MainActivity: its own back handling and a reload of its file list.
 */
public interface AccountView {
    boolean handleBack();
    void reloadFiles();

}
