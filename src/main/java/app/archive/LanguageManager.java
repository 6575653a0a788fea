/*
 * Stores the chosen language code in PreferenceStore and applies it by setting the locale on a
 * configuration and as the JVM default; needsRecreate tells MainActivity to rebuild itself after a
 * change.
 */
package app.archive;

import android.content.Context;
import android.content.res.Configuration;
import android.content.res.Resources;

import java.util.Locale;

// The app language: stored under APP_LANGUAGE_CODE, applied to each activity's context.
public final class LanguageManager {
    private static final LanguageManager INSTANCE = new LanguageManager();
    // Set when the language changed; MainActivity recreates itself and clears it.
    public static boolean needsRecreate;

    public static LanguageManager getInstance() {
        return INSTANCE;
    }

    public void init(Context context) {
        // Only makes sure the PreferenceStore singleton exists; nothing is read here.
        PreferenceStore.getInstance(context);
    }

    public String getLanguageCode(Context context) {
        return PreferenceStore.getInstance(context).getString("APP_LANGUAGE_CODE");
    }

    public void setLanguage(Context context, String code) {
        PreferenceStore.getInstance(context).putString("APP_LANGUAGE_CODE", code);
        // Saved first, then applied to the given context's resources at once.
        applyLanguage(context, code);
    }

    public void setNeedsRestart(boolean value) {
        needsRecreate = value;
    }

    public static Context wrapContext(Context context, String code) {
        // A null or empty code returns the context unchanged and leaves the default locale as it
        // was.
        if (code == null || code.isEmpty()) return context;
        Locale.setDefault(new Locale(code));
        Configuration config = new Configuration(context.getResources().getConfiguration());
        config.setLocale(new Locale(code));
        // A new context built from a copy of the configuration; the original context's resources
        // keep their locale.
        return context.createConfigurationContext(config);
    }

    public static void applyLanguage(Context context, String code) {
        if (code == null || code.isEmpty()) return;
        Locale.setDefault(new Locale(code));
        Resources res = context.getResources();
        // Unlike wrapContext, this edits the context's own configuration object and pushes it back
        // into its Resources.
        Configuration config = res.getConfiguration();
        config.setLocale(new Locale(code));
        res.updateConfiguration(config, res.getDisplayMetrics());
    }
}
