package app.config;

// App-wide paths and page state, written by MainActivity and the pages.
public final class AppConfig {
    /**
     * These are static and null until something writes them; readers must not assume a value.
     */
    public static String baseDir;
    public static String projectDir;
    // 3 = batch folder creation was opened from the template tab.
    public static int batchGenMode;
    public static int accountEntry;
}
