/*
 * Reads and writes the stored ad privacy choice through PreferenceStore and enables or disables a
 * provider component to match.
 */
package app.archive;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/**
 * Process-wide holder for the ad privacy choice, backed by PreferenceStore.
 */
public final class PrivacyManager {
    public final Context context;
    public final PreferenceStore store;
    public static PrivacyManager instance;

    public PrivacyManager(Context context) {
        // Only the application context is kept, so the singleton holds no Activity.
        this.context = context.getApplicationContext();
        this.store = PreferenceStore.getInstance(this.context);
    }

    /**
     * The first caller's context builds the instance; contexts from later calls are ignored.
     */
    public static synchronized PrivacyManager getInstance(Context context) {
        if (instance == null) {
            instance = new PrivacyManager(context.getApplicationContext());
        }
        return instance;
    }

    public void applyComponentState() {
        // The component is enabled only for PERSONALIZED; every other state, including the OFF
        // fallback, disables it.
        boolean enabled = (getPrivacyMode() == ConsentState.PERSONALIZED);
        try {
            ComponentName component = new ComponentName(this.context, "com.bytedance.sdk.openadsdk.TTFileProvider");
            PackageManager pm = this.context.getPackageManager();
            int state;
            if (enabled) {
                state = PackageManager.COMPONENT_ENABLED_STATE_ENABLED;
            } else {
                state = PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
            }
            // DONT_KILL_APP keeps the process running when the component state changes; any
            // exception, such as an unknown component, is swallowed.
            pm.setComponentEnabledSetting(component, state, PackageManager.DONT_KILL_APP);
        } catch (Exception ignored) {
        }
    }

    public ConsentState getPrivacyMode() {
        String saved = this.store.getString("AD_SDK_PRIVACY_MODE");
        // A blank or missing stored string falls through to the two boolean flags below.
        if (saved != null && !saved.trim().isEmpty()) {
            String trimmed = saved.trim();
            if (trimmed != null && !trimmed.isEmpty()) {
                String normalized = trimmed.trim();
                // "non_personalized" is treated as OFF
                if ("non_personalized".equals(normalized)) {
                    return ConsentState.OFF;
                }

                // A stored value that matches no ConsentState value falls out to OFF.
                for (ConsentState state : ConsentState.values()) {
                    if (state.value.equals(normalized)) {
                        return state;
                    }
                }
            }
        } else {
            // Both flags must be exactly TRUE for PERSONALIZED; a null flag counts as not
            // accepted.
            Boolean privacy = this.store.getBoolean("PRIVACY_POLICY_ACCEPTED");
            if (Boolean.TRUE.equals(privacy) && Boolean.TRUE.equals(this.store.getBoolean("PERSONALIZED_ADS_ACCEPTED"))) {
                return ConsentState.PERSONALIZED;
            }
        }
        return ConsentState.OFF;
    }

    public void setPrivacyMode(ConsentState mode) {
        String value = mode.value;
        this.store.putString("AD_SDK_PRIVACY_MODE", value);
        boolean personalized = (mode == ConsentState.PERSONALIZED);
        // PRIVACY_POLICY_ACCEPTED is left as is; once a non-blank value is stored, getPrivacyMode
        // reads it and ignores both flags.
        this.store.putBoolean("PERSONALIZED_ADS_ACCEPTED", personalized);
    }
}
