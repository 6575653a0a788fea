/*
 * Shows the launch screen, gates startup on a one-time privacy consent dialog, then runs
 * post-consent setup and hands off to MainActivity. onCreate reads the stored acceptance flag and,
 * if it is not set, shows the dialog; both of its buttons record acceptance, set a consent tier,
 * arm the timeout and run beginPostConsentLaunchFlow. That flow prepares ad and language state,
 * then either navigates at once or loads a splash ad whose callbacks navigate. Every start of
 * MainActivity goes through navigateToNextActivity, which runs only once, while a 12-second
 * main-thread timer and a return from background force navigation if nothing else has.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import java.io.File;

import app.archive.ConsentState;
import app.archive.FileArchiveManager;
import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.PrivacyManager;
import app.archive.ThemeUtils;

public class SplashActivity extends AppCompatActivity {
    private ViewGroup splashAdContainer;
    private TextView splashAdBadge;

    private static final String TAG = "SplashActivity";

    /**
     * 开屏广告开关。
     * true：开屏展示穿山甲开屏广告；false：关闭不请求。
     */
    private static final boolean SPLASH_ADS_ENABLED = false;

    /**
     * 内部版本检测开关
     * true: 检测内部安置目录
     * false: 不检测内部安置目录
     */
    private static final boolean ENABLE_INTERNAL_BUILD_CHECK = true;

    // 最大等待时间（毫秒）- 12秒，超过此时间未跳转则强制进入主页面
    private static final long MAX_WAIT_TIME = 12000;

    private PreferenceStore datastore;
    private LanguageManager languageManager;
    /**
     * Set as soon as navigation starts, so the timer, the ad callback, onResume and the language
     * dialog cannot each start MainActivity.
     */
    private boolean isNavigationCompleted = false;
    /**
     * Set in onStop and cleared at the end of every onResume, so it only reflects a stop since the
     * last resume.
     */
    private boolean hasGoneToBackground = false;
    /**
     * True while the consent dialog is up. For example, opening a policy link starts
     * WebViewActivity and stops this one; without this flag, the next onResume would navigate past
     * the unanswered dialog.
     */
    private boolean awaitingPrivacyCmp = false;
    /**
     * Both stay null until setupSplashTimeout runs, which is why every use checks them for null.
     */
    private Handler splashHandler;
    private Runnable splashRunnable;

    @Override
    public void attachBaseContext(Context newBase) {
        // Apply language context before Activity is created
        LanguageManager languageManager = LanguageManager.getInstance();
        // Runs before onCreate, so member fields are not set yet; the manager is initialized with
        // the raw base context before the wrapped context replaces it.
        languageManager.init(newBase);
        String languageCode = languageManager.getLanguageCode(newBase);
        Context context = LanguageManager.wrapContext(newBase, languageCode);
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate and setContentView so the inflated layout uses this theme.
        ThemeUtils.applyActivityTheme(this, true);
        super.onCreate(savedInstanceState);
        
        setContentView(R.layout.activity_splash);
        
        // Initialize managers
        datastore = PreferenceStore.getInstance(this);
        languageManager = LanguageManager.getInstance();
        
        // Initialize ad container
        splashAdContainer = findViewById(R.id.splash_ad_container);
        splashAdBadge = findViewById(R.id.tv_splash_ad_badge);

        PrivacyManager privacyManager = PrivacyManager.getInstance(this);
        // The stored value can be null when it was never written; Boolean.TRUE.equals treats null
        // as not accepted.
        Boolean consentDone = privacyManager.store.getBoolean("PRIVACY_POLICY_ACCEPTED");
        boolean cmpDone = Boolean.TRUE.equals(consentDone);

        if (!cmpDone) {
            showPrivacyConsentDialog();
            // Returning here skips the timeout, so no timer runs while the dialog waits; the
            // dialog handlers arm it later.
            return;
        }

        // The timer is armed before the flow, so if the flow navigates at once,
        // navigateToNextActivity cancels it.
        setupSplashTimeout();
        beginPostConsentLaunchFlow();
    }
    
    /**
     * Check whether current build is internal release by existence of a marker
     * directory under "project" in the storage directory or the external cache.
     */
    private boolean isInternalBuild() {
        // Checks the storage root and the external cache dir. Either may be null and is then
        // skipped; any exception counts as not internal.
        if (!ENABLE_INTERNAL_BUILD_CHECK) {
            return false;
        }

        try {
            File[] candidateRoots = {
                    FileArchiveManager.getStorageRoot(this),
                    getExternalCacheDir()
            };

            for (File root : candidateRoots) {
                if (root == null) {
                    continue;
                }

                File projectDir = new File(root, "project");
                if (!projectDir.exists() || !projectDir.isDirectory()) {
                    continue;
                }

                // A fixed marker directory under "project" in either root is enough to return
                // true.
                File companyDir = new File(projectDir, "星辰工作室");
                if (companyDir.exists() && companyDir.isDirectory()) {
                    return true;
                }
            }
        } catch (Exception ignored) {
        }

        return false;
    }

    private void beginPostConsentLaunchFlow() {
        PrivacyManager pm = PrivacyManager.getInstance(this);
        // The consent tier is read and component state applied before the ad manager is
        // initialized with that tier.
        ConsentState tier = pm.getPrivacyMode();
        pm.applyComponentState();

        CsjAdManager.getInstance().initialize(this, tier);

        // Language setup runs only on the first launch. A saved code is applied, otherwise "zh" is
        // set, then the done flag is stored so later launches skip this. A failing read counts as
        // not done.
        boolean chosen = false;
        try {
            Boolean done = datastore.getBoolean("LANGUAGE_FIRST_SELECTION_DONE");
            chosen = Boolean.TRUE.equals(done);
        } catch (Exception ignored) {
            chosen = false;
        }
        if (!chosen) {
            String savedLanguageCode = datastore.getString("APP_LANGUAGE_CODE");
            if (savedLanguageCode != null && !savedLanguageCode.trim().isEmpty()) {
                languageManager.applyLanguage(this, savedLanguageCode);
            } else {
                languageManager.setLanguage(this, "zh");
            }
            datastore.putBoolean("LANGUAGE_FIRST_SELECTION_DONE", Boolean.TRUE);
        }

        boolean internal = isInternalBuild();
        com.bumptech.glide.c_2.x0(this);

        boolean cmpReady = CsjAdManager.getInstance().isInitialized();
        // With SPLASH_ADS_ENABLED false, this always navigates at once. When it is true, the ad is
        // loaded whether or not the ad manager reports itself initialized.
        if (!SPLASH_ADS_ENABLED) {
            navigateToNextActivity();
        } else if (cmpReady) {
            loadAndShowSplashAd();
        } else {
            loadAndShowSplashAd();
        }
    }

    private void showPrivacyConsentDialog() {
        awaitingPrivacyCmp = true;
        // Inflated without a parent because the AlertDialog hosts the view.
        View content = LayoutInflater.from(this).inflate(R.layout.dialog_privacy_consent, null, false);
        bindCmpPolicyLinks(content);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(content);
        // Back presses and outside touches cannot dismiss the dialog; only the two buttons close
        // it.
        builder.setCancelable(false);
        AlertDialog dialog = builder.create();
        PrivacyManager pm = PrivacyManager.getInstance(this);

        content.findViewById(R.id.btn_cmp_disagree).setOnClickListener(v -> onPrivacyDisagree(pm, dialog, v));
        content.findViewById(R.id.btn_cmp_agree).setOnClickListener(v -> onPrivacyAgree(pm, dialog, v));

        dialog.show();
    }

    private void bindCmpPolicyLinks(View root) {
        // Copies the summary text into a SpannableString and links each of three bracketed labels
        // to a bundled asset page. LinkMovementMethod is needed for the spans to receive clicks,
        // and the transparent highlight hides the press background.
        TextView tv = root.findViewById(R.id.tv_cmp_summary);
        CharSequence src = tv.getText();
        SpannableString ss = new SpannableString(src);
        applyDocLinkSpan(ss, src, "\u300a\u7528\u6237\u534f\u8bae\u300b", "file:///android_asset/agreement.html");
        applyDocLinkSpan(ss, src, "\u300a\u9690\u79c1\u653f\u7b56\u300b", "file:///android_asset/privacy_policy.html");
        applyDocLinkSpan(ss, src, "\u300a\u7b2c\u4e09\u65b9\u4fe1\u606f\u5171\u4eab\u6e05\u5355\u300b", "file:///android_asset/third_party_data.html");
        tv.setText(ss);
        tv.setMovementMethod(LinkMovementMethod.getInstance());
        tv.setHighlightColor(Color.TRANSPARENT);
    }

    private void applyDocLinkSpan(SpannableString ss, CharSequence src, String label, final String url) {
        // Only the first occurrence is linked; if the label is absent, for example in a translated
        // summary, the text is left unchanged.
        int start = src.toString().indexOf(label);
        if (start < 0) {
            return;
        }
        int end = start + label.length();
        ClickableSpan doclink = new ClickableSpan() {
            @Override
            public void onClick(View widget) {
                WebViewActivity.startActivity(SplashActivity.this, url);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                ds.setUnderlineText(true);
                ds.setColor(0xFF1976D2);
            }
        };
        // For a six-character label found at index 10, the span covers 10 to 16. Exclusive bounds
        // keep text inserted at either edge from joining the link.
        ss.setSpan(doclink, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    }

    private void setupSplashTimeout() {
        // Called once per launch path, from onCreate or from a consent button. The runnable
        // rechecks the flag in case navigation already happened.
        splashHandler = new Handler(Looper.getMainLooper());
        splashRunnable = new Runnable() {
            @Override
            public void run() {
                if (!isNavigationCompleted) {
                    navigateToNextActivity();
                }
            }
        };
        splashHandler.postDelayed(splashRunnable, MAX_WAIT_TIME);
    }
    
    private void showLanguageSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择语言 / Select Language");
        builder.setCancelable(false);

        String[] languages = {
            getString(R.string.language_chinese),
            getString(R.string.language_english),
            getString(R.string.language_french),
            getString(R.string.language_german),
            getString(R.string.language_japanese),
            getString(R.string.language_korean),
            getString(R.string.language_portuguese),
            getString(R.string.language_russian),
            getString(R.string.language_spanish),
            getString(R.string.language_vietnamese)
        };

        // Parallel to the display names by index: choosing item 3 yields "de".
        String[] languageCodes = {"zh", "en", "fr", "de", "ja", "ko", "pt", "ru", "es", "vi"};

        builder.setItems(languages, (dialog, which) -> onLanguageSelected(languageCodes, dialog, which));
        
        builder.show();
    }
    
    void onLanguageSelected(String[] languageCodes, DialogInterface dialog, int which) {
        // Stores the choice and marks first selection done, then applies the language, dismisses
        // the dialog and navigates.
        String selectedLanguageCode = languageCodes[which];
        
        // Save language choice
        languageManager.setLanguage(this, selectedLanguageCode);
        
        // Mark first selection as done
        datastore.putBoolean("LANGUAGE_FIRST_SELECTION_DONE", Boolean.TRUE);
        
        // Apply the language
        languageManager.applyLanguage(this, selectedLanguageCode);
        
        // Close dialog and go to main activity
        dialog.dismiss();
        navigateToNextActivity();
    }

    void onPrivacyAgree(PrivacyManager pm, AlertDialog dialog, View anchor) {
        // Records acceptance and the personalized tier, then runs the same timeout-and-flow
        // sequence that onCreate uses once consent exists.
        pm.store.putBoolean("PRIVACY_POLICY_ACCEPTED", Boolean.TRUE);
        pm.setPrivacyMode(ConsentState.PERSONALIZED);
        awaitingPrivacyCmp = false;
        dialog.dismiss();
        setupSplashTimeout();
        beginPostConsentLaunchFlow();
    }

    void onPrivacyDisagree(PrivacyManager pm, AlertDialog dialog, View anchor) {
        // Stores the same accepted flag as agree, so the dialog is not shown again; only the tier
        // differs (OFF).
        pm.store.putBoolean("PRIVACY_POLICY_ACCEPTED", Boolean.TRUE);
        pm.setPrivacyMode(ConsentState.OFF);
        awaitingPrivacyCmp = false;
        dialog.dismiss();
        setupSplashTimeout();
        beginPostConsentLaunchFlow();
    }
    
    private void loadAndShowSplashAd() {
        // Without a container there is nowhere to render the ad, so the app continues straight to
        // MainActivity.
        if (splashAdContainer == null) {
            navigateToNextActivity();
            return;
        }
        
        if (splashAdBadge != null) {
            // The badge stays hidden until onAdShow confirms an ad is on screen.
            splashAdBadge.setVisibility(View.GONE);
        }

        CsjAdManager adManager = CsjAdManager.getInstance();
        adManager.loadSplashAd(this, splashAdContainer, new CsjAdManager.SplashAdCallback() {
            @Override
            public void onAdShow() {
                if (splashAdBadge != null) {
                    splashAdBadge.setVisibility(View.VISIBLE);
                }
                if (splashHandler != null && splashRunnable != null) {
                    // Cancelling the timeout keeps the 12-second limit from cutting off an ad that
                    // is showing; from then on, navigation waits for onFinish.
                    splashHandler.removeCallbacks(splashRunnable);
                }
            }
            
            @Override
            public void onFinish() {
                if (splashAdBadge != null) {
                    splashAdBadge.setVisibility(View.GONE);
                }
                navigateToNextActivity();
            }
        });
    }
    
    private void navigateToNextActivity() {
        // Prevent multiple navigations
        if (isNavigationCompleted) {
            return;
        }
        
        // The flag is set before anything else, so any later call returns early.
        isNavigationCompleted = true;
        
        // The pending timeout is removed so it cannot fire after this navigation has started.
        if (splashHandler != null && splashRunnable != null) {
            splashHandler.removeCallbacks(splashRunnable);
        }
        
        try {
            // Always navigate to MainActivity
            startActivity(new Intent(this, MainActivity.class));
            finish();
        } catch (Exception e) {
            // Retry the same navigation once
            startActivity(new Intent(this, MainActivity.class));
            finish();
        }
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // If the user returned from background before navigation happened,
        // navigate to main activity
        if (hasGoneToBackground && !isNavigationCompleted && !awaitingPrivacyCmp) {
            navigateToNextActivity();
        }
        hasGoneToBackground = false;
    }
    
    @Override
    public void onStop() {
        super.onStop();
        // Track if we've gone to background
        hasGoneToBackground = true;
    }
    
    @Override
    public void onDestroy() {
        super.onDestroy();
        // Clean up handler
        if (splashHandler != null && splashRunnable != null) {
            // Removing the pending runnable keeps the timer from starting MainActivity after this
            // activity is destroyed.
            splashHandler.removeCallbacks(splashRunnable);
        }
    }
}
