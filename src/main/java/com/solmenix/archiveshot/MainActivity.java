/*
 * Hosts the main screen: a ViewPager2 whose pages change only from code, through the bottom tab
 * buttons, the Jump methods and one back-press callback. That callback passes each back press to
 * the handler the page's fragment registered through the set...Callback methods. onCreate applies
 * the theme and stored language, registers the camera result launcher, and subscribes to event-bus
 * channels that keep the current image selection and move or copy it into a target folder. It then
 * prepares the storage folders and may open the camera at once when the stored first page is 1.
 * Camera access goes through a runtime-permission flow with an explanatory bar, and every camera
 * result reloads the home list. onResume either recreates the activity after a language change or
 * shows a one-time welcome dialog and starts a background update check, and a rewarded-ad entry
 * point adds a capped credit and refreshes the home list footer.
 */
package com.solmenix.archiveshot;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.OnBackPressedDispatcher;
import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Observer;
import androidx.viewpager2.widget.ViewPager2;

import app.archive.ActionCallback;
import app.archive.AppUpdateInfo;
import app.archive.ConsentState;
import app.archive.FileArchiveManager;
import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.PrivacyManager;
import app.archive.ThemeUtils;
import app.archive.TypedHolder;
import app.archive.UpdateChecker;
import app.archive.UpdateDialog;

import auth.AuthKickedObserver;

import app.callback.AccountView;
import app.callback.BackHandler;
import app.callback.TabFirstCallbacks;
import app.callback.TabThirdBackHandler;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.config.AppConfig;

import bus.LiveDataBus;

import fragment.TabThirdFragment;

import app.gallery.FileListAdapter;
import app.gallery.TabPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener itself, so the camera button and both tab buttons share one
 * onClick that branches on the view id.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * User swiping is turned off and the field is private, so the current item changes only
     * through setCurrentItem calls in this class. The back callback branches on that index: 0
     * first, 1 folder, 2 third, 3 batch folders, 4 gallery, 5 account, and 6.
     */
    private ViewPager2 vp_content;
    private TabPagerAdapter adapter;
    private LinearLayout rg_tab_bar;

    /**
     * Used by the move and copy observers; onCreate creates a separate local manager for the
     * first-run folders.
     */
    private FileArchiveManager appDirectoryManager;
    /**
     * The two tab buttons. A selected tab shows the icon without the _cancle suffix, and an
     * unselected one shows the icon with it.
     */
    private ImageButton rb_home, rb_cart;
    private ImageView iv_photo;
    /**
     * Registered in onCreate before the activity starts. Both the direct launch and the launch
     * after a granted permission go through it, so every camera result reaches handleCameraResult.
     */
    private ActivityResultLauncher<Intent> cameraActivityResultLauncher;
    /**
     * Page 0 back handler, also asked to reload files after each camera result. It is null until
     * registered, and each use checks for that.
     */
    private AccountView backPressCallback;
    /**
     * Page 2 back handler; the back callback casts it to TabThirdBackHandler to reach its
     * fragment.
     */
    private BackHandler tabThirdBackHandler;
    /**
     * Page 1 back handler; when null, back on page 1 goes straight to page 0.
     */
    private BackHandler floderFragmentBackHandler;
    private OnBackPressedDispatcher monBackPressedDispatcher;

    /**
     * Holds the latest selection posted on IMAGES_SELECT. The move and copy observers act on
     * whatever it holds when their event arrives, so a selection has to be posted before its
     * target folder.
     */
    private ArrayList<String> selectedPaths = new ArrayList<>();
    private PreferenceStore datastore;
    private LanguageManager languageManager;
    /**
     * Ties onRequestPermissionsResult back to the camera request; any other request code is passed
     * to super and otherwise ignored.
     */
    static final int REQUEST_CAMERA_PERMISSION = 2;
    /**
     * Optional bar that explains why the camera is needed. When the layout lacks it, the
     * permission is requested without the purpose text and without the permanently-denied check.
     */
    private View permissionPurposeBar;
    private TextView permissionPurposeMessage;
    /**
     * Set once per activity instance, so onResume, which runs on every return to the screen,
     * starts at most one update check; a recreated activity starts again from false.
     */
    private boolean appUpdateAutoCheckStarted;
    /**
     * Same once-per-instance guard for the welcome dialog; the stored HOME_WELCOME_DIALOG_SHOWN
     * flag then limits it across starts.
     */
    private boolean homeWelcomeDialogChecked;

    /**
     * Opens the camera at startup when APP_FIRST_PAGE_INDEX is 1. If the read throws, for example
     * because a null Integer from getInt fails to unbox in the comparison, the key is reset to 0
     * so later starts take the plain path. putInt takes the value before the key.
     */
    private void change_first_page() {
        try {
            if (datastore.getInt("APP_FIRST_PAGE_INDEX") == 1) {
                launchCameraActivityIfPermitted();
            }
        } catch (Exception e) {
            datastore.putInt(0, "APP_FIRST_PAGE_INDEX");
        }
    }

    /**
     * Runs UpdateChecker.fetchLatestVersion on a new thread and shows the dialog back on the UI
     * thread through runOnUiThread. isFinishing is checked again there because the activity may
     * have closed while the fetch ran. Any exception, including one from a null updateInfo, is
     * swallowed, so a failed check is silent and this instance does not retry it because the flag
     * is already set.
     */
    void maybeStartAutoUpdateCheck() {
        if (appUpdateAutoCheckStarted || isFinishing() || datastore == null) return;
        appUpdateAutoCheckStarted = true;
        new Thread(() -> {
            try {
                AppUpdateInfo updateInfo = UpdateChecker.fetchLatestVersion();
                int versionCode = updateInfo.versionCode;
                // Only versions above this build's that the user has not dismissed are offered
                if (versionCode > 0 && BuildConfig.VERSION_CODE < versionCode) {
                    // Copies the field into a local, so the null check and the read that follows
                    // use the same reference on this background thread.
                    PreferenceStore store = datastore;
                    if (store != null) {
                        // Example: this build is 12 and the server reports 15. A stored dismissed
                        // code of 15 or higher returns without a dialog, while 14 or a null value
                        // shows it; the null check comes before unboxing.
                        Integer dismissedVersionCode = store.getInt("APP_UPDATE_DISMISSED_VERSION_CODE");
                        if (dismissedVersionCode != null && dismissedVersionCode >= updateInfo.versionCode) {
                            return;
                        }
                    }
                    runOnUiThread(() -> {
                        if (!isFinishing()) {
                            UpdateDialog.showUpdateDialog(MainActivity.this, updateInfo, true);
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }).start();
    }

    /**
     * Returns the stored LANGUAGE_FIRST_SELECTION_DONE flag. The Boolean is unboxed on return, so
     * a null value throws and, like any other read failure, yields true.
     */
    private boolean checkFirstLanguageSelection() {
        try {
            return datastore.getBoolean("LANGUAGE_FIRST_SELECTION_DONE");
        } catch (Exception e) {
            return true;
        }
    }

    /**
     * The shown flag is saved before the dialog is built, so the dialog appears at most once for
     * these preferences, even if the activity closes while it is open. Boolean.TRUE.equals treats
     * a null stored value as not shown.
     */
    private void showHomeWelcomeDialogIfNeeded() {
        if (homeWelcomeDialogChecked || datastore == null || isFinishing()) return;
        homeWelcomeDialogChecked = true;
        if (Boolean.TRUE.equals(datastore.getBoolean("HOME_WELCOME_DIALOG_SHOWN"))) return;
        datastore.putBoolean("HOME_WELCOME_DIALOG_SHOWN", true);
        // Padding is 16 dp in pixels: density 2.0 gives 32 px, and the int cast truncates, so 16 ×
        // 1.33 = 21.28 becomes 21. setTextSize with a single float is in sp.
        float density = getResources().getDisplayMetrics().density;
        int padding = (int) (16 * density);
        // The message sits in a ScrollView so that long translations can scroll inside the dialog.
        ScrollView scrollView = new ScrollView(this);
        TextView tv = new TextView(this);
        tv.setText(getString(R.string.home_welcome_dialog_message));
        tv.setPadding(padding, padding, padding, padding);
        tv.setTextSize(16);
        scrollView.addView(tv);
        new AlertDialog.Builder(this)
                .setTitle(getString(R.string.home_welcome_dialog_title))
                .setView(scrollView)
                .setPositiveButton(getString(R.string.home_welcome_dialog_ok), null)
                .show();
    }

    /**
     * The dialog cannot be cancelled, so the user has to pick an entry. The choice is stored and
     * applied, and the activity is recreated so attachBaseContext wraps the new context in that
     * language.
     */
    private void showLanguageSelectionDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle("选择语言 / Select Language");
        builder.setCancelable(false);

        String[] languageNames = {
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

        // Parallel to languageNames: the row at index which maps to the code at the same index, so
        // both arrays must keep the same order and length.
        String[] languageCodes = {
                "zh",    // 中文
                "en",    // English
                "fr",    // Français
                "de",    // Deutsch
                "ja",    // 日本語
                "ko",    // 한국어
                "pt",    // Português
                "ru",    // Русский
                "es",    // Español
                "vi"     // Tiếng Việt
        };

        // which is the tapped row's index; for example, 2 picks the French name and the code fr.
        builder.setItems(languageNames, (dialog, which) -> {
            String selectedLanguage = languageCodes[which];

            languageManager.setLanguage(MainActivity.this, selectedLanguage);
            // Writes false to LANGUAGE_FIRST_SELECTION_DONE after a choice, and
            // checkFirstLanguageSelection returns that stored value.
            datastore.putBoolean("LANGUAGE_FIRST_SELECTION_DONE", false);
            LanguageManager.applyLanguage(MainActivity.this, selectedLanguage);

            // Recreating runs attachBaseContext and onCreate again, and both read the language
            // back from LanguageManager.
            recreate();
        });

        builder.show();
    }

    /**
     * Runs before onCreate, so it uses a local LanguageManager reference while the field is still
     * null. init is called with the incoming context before the language code is read, and super
     * receives the wrapped context, so resources this activity loads follow the stored language.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        LanguageManager languageManager = LanguageManager.getInstance();
        languageManager.init(newBase);
        String language = languageManager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, language));
    }

    /**
     * Pops one entry from the support fragment back stack and returns true, or returns false on an
     * empty stack so the caller can fall back to other handling.
     */
    private boolean handleBackPress() {
        int backStackCount = getSupportFragmentManager().getBackStackEntryCount();
        if (backStackCount > 0) {
            getSupportFragmentManager().popBackStack();
            return true;
        }
        return false;
    }

    /**
     * Every camera result reloads the home list (reloadFiles), whatever its result code.
     */
    void handleCameraResult(ActivityResult activityResult) {
        // Nothing is reloaded until a page 0 handler has been registered through
        // setBackPressedCallback.
        if (backPressCallback != null) {
            backPressCallback.reloadFiles();
        }
    }

    private void requestPermissions() {
    }

    /**
     * With CAMERA granted, the capture activity starts at once. Otherwise the purpose bar is shown
     * and the permission is requested, and onRequestPermissionsResult later hides the bar and
     * launches the camera on a grant. shouldShowRequestPermissionRationale returns false both
     * before the first request and after a permanent denial, so the stored
     * CAMERA_PERMISSION_REQUESTED flag is what tells the two apart.
     */
    public void launchCameraActivityIfPermitted() {
        int permissionCheck = ContextCompat.checkSelfPermission(MainActivity.this, Manifest.permission.CAMERA);
        if (permissionCheck == PackageManager.PERMISSION_GRANTED) {
            cameraActivityResultLauncher.launch(new Intent(MainActivity.this, CameraxPhotoActivity.class)); // 启动 CameraxPhotoActivity
        } else {
            if (permissionPurposeMessage != null) {
                permissionPurposeMessage.setText(getString(R.string.main_camera_permission_purpose));
            }
            if (permissionPurposeBar != null) {
                permissionPurposeBar.setVisibility(View.VISIBLE);
                // Stays false when the store is null or the read throws, so an unreadable flag
                // leads to a normal request.
                boolean alreadyRequested = false;
                try {
                    Boolean requested = datastore != null ? datastore.getBoolean("CAMERA_PERMISSION_REQUESTED") : null;
                    alreadyRequested = requested != null && requested;
                } catch (Exception ignored) {
                }
                boolean shouldShowRationale = ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.this, Manifest.permission.CAMERA);
                // Permanently denied: send the user to the app's system settings
                if (alreadyRequested && !shouldShowRationale) {
                    // No permission result follows, so the bar is hidden here.
                    permissionPurposeBar.setVisibility(View.GONE);
                    Toast.makeText(MainActivity.this, getString(R.string.main_camera_permission_message), Toast.LENGTH_LONG).show();
                    // Opens this app's details page in system settings, where the user can grant
                    // the permission by hand; the package: URI selects the app.
                    final Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                    intent.setData(Uri.parse("package:" + getPackageName()));
                    startActivity(intent);
                    return;
                }
                // Recorded before the request, so that a later call after a refusal without
                // rationale is recognised as permanent.
                datastore.putBoolean("CAMERA_PERMISSION_REQUESTED", true);
                // Posting to the bar queues the request behind the pending visibility change, so
                // the bar is in place when the system dialog opens.
                permissionPurposeBar.post(() -> ActivityCompat.requestPermissions(MainActivity.this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION));
            } else {
                // Without the bar there is no purpose text and no redirect to settings; the
                // request goes out directly.
                ActivityCompat.requestPermissions(MainActivity.this,
                        new String[]{Manifest.permission.CAMERA},
                        REQUEST_CAMERA_PERMISSION);
            }
        }
    }

    /**
     * Switches pages without animation and swaps the tab icons: rb_home shows page 0 and rb_cart
     * shows page 2. Taps on rg_tab_bar itself match no branch and change nothing.
     */
    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.iv_photo) {
            launchCameraActivityIfPermitted();
        } else if (v.getId() == R.id.rb_home) {
            vp_content.setCurrentItem(0, false);
            rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
            rb_home.setImageResource(R.mipmap.ic_project_manage);

        } else if (v.getId() == R.id.rb_cart) {
            vp_content.setCurrentItem(2, false);
            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
            rb_cart.setImageResource(R.mipmap.ic_mould_design);
        }
    }

    /**
     * Order matters here. The theme is applied before super.onCreate, the result launcher is
     * registered before the activity starts as the Activity Result API requires, and
     * requestWindowFeature runs before setContentView as Android requires. The first-page check
     * runs last, once the launcher, views and permission bar exist, because it may open the
     * camera.
     */
    @Override
    public void onCreate(Bundle bundle) {
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(bundle);
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        datastore = PreferenceStore.getInstance(this);
        setupActivityResultLauncher();
        String language = languageManager.getLanguageCode(this);
        LanguageManager.applyLanguage(this, language);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(
                WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_main);
        // Observing with this activity as lifecycle owner removes the observer when the activity
        // is destroyed.
        LiveDataBus.INSTANCE.with("AUTH_SESSION_KICKED").observe(this, new AuthKickedObserver(this, 0));
        vp_content = findViewById(R.id.vp_content);
        // With user input off, page changes stay under this class's control, so the back callback
        // and the tab icons stay in step with the page.
        vp_content.setUserInputEnabled(false);
        rg_tab_bar = findViewById(R.id.rg_tab_bar);
        appDirectoryManager = new FileArchiveManager(this);
        monBackPressedDispatcher = getOnBackPressedDispatcher();
        // One enabled callback receives every back press. Each branch either lets the page's
        // registered handler consume the press or moves to a fixed page.
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                // Back handling depends on the current page. Page 0 closes the activity unless the
                // home page's handler (handleBack) consumes the press, for example by going up a
                // folder.
                if (vp_content.getCurrentItem() == 0) {
                    if (backPressCallback != null && backPressCallback.handleBack()) {
                        return;
                    }
                    finish();
                } else if (vp_content.getCurrentItem() == 1) {
                    // The fallback to page 0 here leaves the tab icons as they were.
                    if (floderFragmentBackHandler != null && floderFragmentBackHandler.handleBackNavigation()) {
                        return;
                    }
                    vp_content.setCurrentItem(0, false);
                } else if (vp_content.getCurrentItem() == 2) {
                    if (tabThirdBackHandler != null &&
                            tabThirdBackHandler.handleBackNavigation()) {
                        // Requires the registered handler to be a TabThirdBackHandler whose
                        // fragment is a TabThirdFragment; any other handler throws
                        // ClassCastException here.
                        TabThirdFragment tabThirdFragment = (TabThirdFragment) ((TabThirdBackHandler) tabThirdBackHandler).fragment;
                        // Page 2 stays current after its handler consumes the press.
                        // pendingRefresh decides whether rb_cart shows its selected icon, and
                        // rb_home is shown unselected either way.
                        if (tabThirdFragment.pendingRefresh) {
                            rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
                        } else {
                            rb_cart.setImageResource(R.mipmap.ic_mould_design);
                            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
                        }
                        return;
                    }
                    vp_content.setCurrentItem(0, false);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                } else if (vp_content.getCurrentItem() == 3) {
                    // When AppConfig.batchGenMode is 3, back from page 3 returns to page 2.
                    // In any other mode it returns to page 0.
                    if (AppConfig.batchGenMode == 3) {
                        vp_content.setCurrentItem(2, false);
                        // Bottom_button_Enable(2) shows the bar with rb_cart selected, to match
                        // page 2.
                        Bottom_button_Enable(2);
                    } else {
                        vp_content.setCurrentItem(0, false);
                        Bottom_button_Enable(0);
                    }
                } else if (vp_content.getCurrentItem() == 6) {
                    // Page 6 and the final fallback take the same steps: page 0, the full bar
                    // through Bottom_button_Enable(0), and the home icon selected. Pages 4 and 5
                    // reach the fallback.
                    vp_content.setCurrentItem(0, false);
                    Bottom_button_Enable(0);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                } else {
                    vp_content.setCurrentItem(0, false);
                    Bottom_button_Enable(0);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                }
            }
        };
        // Added without a lifecycle owner, so the callback stays registered until it is removed.
        monBackPressedDispatcher.addCallback(backPressedCallback);
        // Each post replaces the whole selection with the posted list; a null post leaves the
        // previous selection in place.
        LiveDataBus.INSTANCE.with("IMAGES_SELECT").observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> list) {
                if (list != null) {
                    selectedPaths.clear();
                    for (int i = 0; i < list.size(); i++) {
                        // The paths go into this activity's own list, so later structural changes
                        // to the posted list do not reach selectedPaths.
                        selectedPaths.add(list.get(i).toString());
                    }
                }
            }
        });
        // A non-null target moves the current selection and then posts true on
        // PhotoViewActivity_onDestory; that post also happens when appDirectoryManager is null and
        // nothing moved.
        LiveDataBus.INSTANCE.with("IMAGES_MOVING_TO").observe(this, new Observer<String>() {
            @Override
            public void onChanged(String targetFolder) {
                if (targetFolder != null) {
                    if (appDirectoryManager != null) {
                        appDirectoryManager.moveFilesTo(selectedPaths, targetFolder);
                    }
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.TRUE);
                }
            }
        });
        // Copy works like move, but it posts no follow-up event and does nothing without a
        // manager.
        LiveDataBus.INSTANCE.with("IMAGES_COPYING_TO").observe(this, new Observer<String>() {
            @Override
            public void onChanged(String targetFolder) {
                if (targetFolder != null && appDirectoryManager != null) {
                    appDirectoryManager.copyFilesTo(selectedPaths, targetFolder);
                }
            }
        });
        adapter = new TabPagerAdapter(this);
        vp_content.setAdapter(adapter);
        vp_content.setUserInputEnabled(false);
        // A second, local manager creates the first-run folders, and the field instance serves
        // move and copy.
        FileArchiveManager directoryManager = new FileArchiveManager(this);
        // Migration and the storage root come first, because the static AppConfig.baseDir and
        // projectDir must be set before the folder paths below are built from baseDir.
        FileArchiveManager.migrateCacheToFiles(this);
        AppConfig.baseDir = String.valueOf(FileArchiveManager.getStorageRoot(this));
        AppConfig.projectDir = AppConfig.baseDir + "/project";
        // Folders are created when FIRST_OPEN is true. A null value throws when unboxed in the if,
        // and the catch creates the same folders, so null counts as a first open; only false skips
        // creation.
        try {
            if (datastore.getBoolean("FIRST_OPEN")) {
                // The project folder names come from string resources, so they follow the language
                // active at this start.
                directoryManager.createStageFolders("project/" + getString(R.string.main_template_project));
                directoryManager.createStageFolders("project/" + getString(R.string.camerax_temp_project));
                directoryManager.createProjectFolders(AppConfig.baseDir + "/mould");
            }
        } catch (Exception e) {
            directoryManager.createStageFolders("project/" + getString(R.string.main_template_project));
            directoryManager.createStageFolders("project/" + getString(R.string.camerax_temp_project));
            directoryManager.createProjectFolders(AppConfig.baseDir + "/mould");
        }
        rb_home = findViewById(R.id.rb_home);
        rb_cart = findViewById(R.id.rb_cart);
        rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
        rb_home.setImageResource(R.mipmap.ic_project_manage);
        iv_photo = findViewById(R.id.iv_photo);
        permissionPurposeBar = findViewById(R.id.permission_purpose_bar);
        permissionPurposeMessage = findViewById(R.id.permission_purpose_message);
        // rg_tab_bar also gets this listener, but onClick has no branch for its id.
        findViewById(R.id.iv_photo).setOnClickListener(this);
        findViewById(R.id.rg_tab_bar).setOnClickListener(this);
        findViewById(R.id.rb_home).setOnClickListener(this);
        findViewById(R.id.rb_cart).setOnClickListener(this);
        change_first_page();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Only the camera request code is handled, and the purpose bar is hidden whatever the answer.
     * An empty grantResults, which Android delivers when the request is interrupted, counts as a
     * denial and shows the denied toast.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_CAMERA_PERMISSION) return;
        if (permissionPurposeBar != null) {
            permissionPurposeBar.setVisibility(View.GONE);
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraActivityResultLauncher.launch(new Intent(MainActivity.this, CameraxPhotoActivity.class));
        } else {
            Toast.makeText(MainActivity.this, getString(R.string.main_camera_permission_denied), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onResume(){
        super.onResume();
        // needsRecreate is static and is cleared before recreate, so the new instance's onResume
        // does not recreate again. The welcome dialog and update check wait for the instance that
        // stays.
        if (LanguageManager.needsRecreate) {
            LanguageManager.needsRecreate = false;
            recreate();
        } else {
            showHomeWelcomeDialogIfNeeded();
            maybeStartAutoUpdateCheck();
        }
    }

    /**
     * Registers the page 0 back handler. The same object also receives reloadFiles after each
     * camera result, and passing null turns off both.
     */
    public void setBackPressedCallback(AccountView callback) {
        this.backPressCallback = callback;
    }

    /**
     * Registers the page 2 handler; it has to be a TabThirdBackHandler for the back callback's
     * cast to succeed.
     */
    public void set_TabThird_BackPressedCallback(BackHandler callback) {
        this.tabThirdBackHandler = callback;
    }

    /**
     * Registers the page 1 back handler; null makes back on page 1 go straight to page 0.
     */
    public void setff_BackPressedCallback(BackHandler callback) {
        this.floderFragmentBackHandler = callback;
    }

    /**
     * Uses the StartActivityForResult contract, so the callback receives the raw ActivityResult
     * and hands it to handleCameraResult whatever its result code.
     */
    private void setupActivityResultLauncher() {
        cameraActivityResultLauncher = registerForActivityResult(
                new androidx.activity.result.contract.ActivityResultContracts.StartActivityForResult(),
                new ActivityResultCallback<ActivityResult>() {
                    @Override
                    public void onActivityResult(ActivityResult result) {
                        handleCameraResult(result);
                    }
                });
    }

    /**
     * Registers the same page-by-page back handling that onCreate installs inline. It reads
     * vp_content, rb_home and rb_cart at press time, so these must be assigned before any back
     * press arrives.
     */
    private void setupBackPressedCallback() {
        monBackPressedDispatcher = getOnBackPressedDispatcher();
        OnBackPressedCallback backPressedCallback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (vp_content.getCurrentItem() == 0) {
                    if (backPressCallback != null && backPressCallback.handleBack()) {
                        return;
                    }
                    finish();
                } else if (vp_content.getCurrentItem() == 1) {
                    if (floderFragmentBackHandler != null && floderFragmentBackHandler.handleBackNavigation()) {
                        return;
                    }
                    vp_content.setCurrentItem(0, false);
                } else if (vp_content.getCurrentItem() == 2) {
                    if (tabThirdBackHandler != null &&
                            tabThirdBackHandler.handleBackNavigation()) {
                        TabThirdFragment tabThirdFragment = (TabThirdFragment) ((TabThirdBackHandler) tabThirdBackHandler).fragment;
                        if (tabThirdFragment.pendingRefresh) {
                            rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
                        } else {
                            rb_cart.setImageResource(R.mipmap.ic_mould_design);
                            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
                        }
                        return;
                    }
                    vp_content.setCurrentItem(0, false);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                } else if (vp_content.getCurrentItem() == 3) {
                    if (AppConfig.batchGenMode == 3) {
                        vp_content.setCurrentItem(2, false);
                        Bottom_button_Enable(2);
                    } else {
                        vp_content.setCurrentItem(0, false);
                        Bottom_button_Enable(0);
                    }
                } else if (vp_content.getCurrentItem() == 6) {
                    vp_content.setCurrentItem(0, false);
                    Bottom_button_Enable(0);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                } else {
                    vp_content.setCurrentItem(0, false);
                    Bottom_button_Enable(0);
                    rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
                    rb_home.setImageResource(R.mipmap.ic_project_manage);
                }
            }
        };
        monBackPressedDispatcher.addCallback(backPressedCallback);
    }

    /**
     * Registers the same selection, move and copy observers that onCreate sets up inline, tied to
     * this activity's lifecycle.
     */
    private void setupLiveDataObservers() {
        LiveDataBus.INSTANCE.with("IMAGES_SELECT").observe(this, new Observer<List<String>>() {
            @Override
            public void onChanged(List<String> list) {
                if (list != null) {
                    selectedPaths.clear();
                    for (int i = 0; i < list.size(); i++) {
                        selectedPaths.add(list.get(i).toString());
                    }
                }
            }
        });

        LiveDataBus.INSTANCE.with("IMAGES_MOVING_TO").observe(this, new Observer<String>() {
            @Override
            public void onChanged(String targetFolder) {
                if (targetFolder != null) {
                    if (appDirectoryManager != null) {
                        appDirectoryManager.moveFilesTo(selectedPaths, targetFolder);
                    }
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(Boolean.TRUE);
                }
            }
        });

        LiveDataBus.INSTANCE.with("IMAGES_COPYING_TO").observe(this, new Observer<String>() {
            @Override
            public void onChanged(String targetFolder) {
                if (targetFolder != null && appDirectoryManager != null) {
                    appDirectoryManager.copyFilesTo(selectedPaths, targetFolder);
                }
            }
        });
    }

    /**
     * Repeats the view, pager, back-callback and observer setup that onCreate does inline, then
     * runs initializeDirectories. It looks views up, so it must run after setContentView, and
     * datastore and the camera launcher must already be set because change_first_page may open the
     * camera.
     */
    private void initializeUIComponents() {
        vp_content = findViewById(R.id.vp_content);
        vp_content.setUserInputEnabled(false);
        rg_tab_bar = findViewById(R.id.rg_tab_bar);
        rb_home = findViewById(R.id.rb_home);
        rb_cart = findViewById(R.id.rb_cart);
        rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
        rb_home.setImageResource(R.mipmap.ic_project_manage);
        iv_photo = findViewById(R.id.iv_photo);
        findViewById(R.id.iv_photo).setOnClickListener(this);
        findViewById(R.id.rg_tab_bar).setOnClickListener(this);
        findViewById(R.id.rb_home).setOnClickListener(this);
        findViewById(R.id.rb_cart).setOnClickListener(this);
        adapter = new TabPagerAdapter(this);
        vp_content.setAdapter(adapter);
        vp_content.setUserInputEnabled(false);
        setupBackPressedCallback();
        setupLiveDataObservers();
        requestPermissions();
        initializeDirectories();
        change_first_page();
    }

    /**
     * Same steps as the folder part of onCreate, but it stores the manager in appDirectoryManager,
     * so move and copy use this instance. True or a null FIRST_OPEN creates the folders, and false
     * skips them.
     */
    private void initializeDirectories() {
        appDirectoryManager = new FileArchiveManager(this);
        FileArchiveManager.migrateCacheToFiles(this);
        AppConfig.baseDir = String.valueOf(FileArchiveManager.getStorageRoot(this));
        AppConfig.projectDir = AppConfig.baseDir + "/project";
        try {
            if (datastore.getBoolean("FIRST_OPEN")) {
                appDirectoryManager.createStageFolders("project/" + getString(R.string.main_template_project));
                appDirectoryManager.createStageFolders("project/" + getString(R.string.camerax_temp_project));
                appDirectoryManager.createProjectFolders(AppConfig.baseDir + "/mould");
            }
        } catch (Exception e) {
            appDirectoryManager.createStageFolders("project/" + getString(R.string.main_template_project));
            appDirectoryManager.createStageFolders("project/" + getString(R.string.camerax_temp_project));
            appDirectoryManager.createProjectFolders(AppConfig.baseDir + "/mould");
        }
    }

    /**
     * Shows only the ad-not-available toast; no ad is loaded.
     */
    public void showRewardedAd() {
        Toast.makeText(this, getString(R.string.ad_not_available), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows the same toast as showRewardedAd.
     */
    public void showInterstitialAd() {
        Toast.makeText(this, getString(R.string.ad_not_available), Toast.LENGTH_SHORT).show();
    }

    /**
     * Shows only a toast. Neither activity nor onPurchaseSuccess is used, so the runnable never
     * runs here.
     */
    public void showRemoveAdsPurchaseDialog(Activity activity, java.lang.Runnable onPurchaseSuccess) {
        Toast.makeText(this, getString(R.string.remove_ads_gplay_unavailable), Toast.LENGTH_SHORT).show();
    }

    /**
     * Adds one reward credit when a rewarded ad closes with a verified reward. callback must be a
     * TabFirstCallbacks, because every outcome casts it to reach the home list adapter and refresh
     * its footer row; a null callback returns at once. With privacy mode OFF, no ad is loaded and
     * a dialog offers the account page instead.
     */
    public void showRewardedAdForSplashExempt(ActionCallback callback) {
        if (callback == null) return;
        CsjAdManager.RewardAdCallback adCallback = new CsjAdManager.RewardAdCallback() {
            @Override
            public void onAdShow() {
            }

            @Override
            public void onAdClose(boolean rewardVerify) {
                // runOnUiThread runs the toasts and adapter updates on the UI thread, whichever
                // thread delivers the ad callback.
                runOnUiThread(() -> {
                    if (rewardVerify) {
                        TypedHolder adManager = TypedHolder.getInstance(MainActivity.this);
                        boolean added = false;
                        // Locking the shared TypedHolder keeps the read and write of the count
                        // together, so two closes handled here cannot both start from the same
                        // value.
                        synchronized (adManager) {
                            int creditBefore = adManager.getRewardCredits();
                            // Credits are capped at 10
                            int creditAfter = Math.min(10, Math.max(0, creditBefore) + 1);
                            if (creditAfter != creditBefore) {
                                // When a credit is added from 0 while isRewardUnlocked is true,
                                // REWARDED_AD_LAST_UNLOCK_TIME is reset to the string 0 before the
                                // new count is saved.
                                if (creditBefore == 0 && adManager.isRewardUnlocked()) {
                                    ((PreferenceStore) adManager.target).putString("REWARDED_AD_LAST_UNLOCK_TIME", String.valueOf(0L));
                                }
                                ((PreferenceStore) adManager.target).putInt(creditAfter, "REWARDED_AD_CREDIT_COUNT");
                                // Listeners of REWARDED_AD_CREDIT_CHANGED are notified only after
                                // the new count is saved.
                                LiveDataBus.INSTANCE.with("REWARDED_AD_CREDIT_CHANGED").post(Boolean.TRUE);
                                added = true;
                            }
                        }
                        if (added) {
                            // The count in the toast is read again after the lock is released.
                            Toast.makeText(MainActivity.this,
                                getString(R.string.rewarded_toast_credited, adManager.getRewardCredits()),
                                Toast.LENGTH_SHORT).show();
                        } else {
                            Toast.makeText(MainActivity.this, getString(R.string.rewarded_credit_full), Toast.LENGTH_SHORT).show();
                        }
                        // The footer follows the last list item, so its position equals the list
                        // size; for example, 7 items put it at 7. The payload asks RecyclerView
                        // for a partial rebind of that row only.
                        FileListAdapter adapter = ((TabFirstCallbacks) callback).f.fileAdapter;
                        if (adapter != null && adapter.hasFooter) {
                            int footerPosition = adapter.differ.getCurrentList().size();
                            adapter.notifyItemChanged(footerPosition, "payload_footer_hint");
                        }
                    } else {
                        Toast.makeText(MainActivity.this, getString(R.string.rewarded_toast_not_completed), Toast.LENGTH_SHORT).show();
                        FileListAdapter adapter = ((TabFirstCallbacks) callback).f.fileAdapter;
                        if (adapter != null && adapter.hasFooter) {
                            int footerPosition = adapter.differ.getCurrentList().size();
                            adapter.notifyItemChanged(footerPosition, "payload_footer_hint");
                        }
                    }
                });
            }

            @Override
            public void onAdLoadFail(int code, String msg) {
                runOnUiThread(() -> {
                    // A null message is replaced by an empty string before formatting.
                    Toast.makeText(MainActivity.this, getString(R.string.rewarded_ad_load_fail_toast, msg != null ? msg : ""), Toast.LENGTH_SHORT).show();
                    FileListAdapter adapter = ((TabFirstCallbacks) callback).f.fileAdapter;
                    if (adapter != null && adapter.hasFooter) {
                        int footerPosition = adapter.differ.getCurrentList().size();
                        adapter.notifyItemChanged(footerPosition, "payload_footer_hint");
                    }
                });
            }

            @Override
            public void onVideoError() {
                runOnUiThread(() -> {
                    Toast.makeText(MainActivity.this, getString(R.string.rewarded_video_error_toast), Toast.LENGTH_SHORT).show();
                    FileListAdapter adapter = ((TabFirstCallbacks) callback).f.fileAdapter;
                    if (adapter != null && adapter.hasFooter) {
                        int footerPosition = adapter.differ.getCurrentList().size();
                        adapter.notifyItemChanged(footerPosition, "payload_footer_hint");
                    }
                });
            }
        };
        // Without ad consent, point the user to the account settings instead of showing an ad
        if (PrivacyManager.getInstance(this).getPrivacyMode() == ConsentState.OFF) {
            // The positive button hides the whole bottom bar with Bottom_button_Enable(3) and then
            // moves to page 5.
            new AlertDialog.Builder(this)
                .setMessage(getString(R.string.cmp_need_ads_for_reward))
                .setPositiveButton(getString(R.string.cmp_go_account_settings), (dialog, which) -> { Bottom_button_Enable(3); JumpToAccountFragment(); })
                .setNegativeButton(getString(R.string.main_cancel), null)
                .show();
            // The footer is refreshed here too, so the hint row updates even though no ad runs.
            FileListAdapter adapter = ((TabFirstCallbacks) callback).f.fileAdapter;
            if (adapter != null && adapter.hasFooter) {
                int footerPosition = adapter.differ.getCurrentList().size();
                adapter.notifyItemChanged(footerPosition, "payload_footer_hint");
            }
            return;
        }
        // Reached only when privacy mode is not OFF; adCallback handles every outcome.
        CsjAdManager.getInstance().loadAndShowRewardAd(this, adCallback);
    }

    /**
     * Each Jump method switches pages without animation and does nothing until onCreate has set
     * vp_content. None of them changes the tab icons.
     */
    public void JumpToFloderFragment() {
        if (vp_content != null) {
            vp_content.setCurrentItem(1, false);
        }
    }
    public void JumpToFirstFragment() {
        if (vp_content != null) {
            vp_content.setCurrentItem(0, false);
        }
    }

    /**
     * Page 5 is also the target of the consent dialog in showRewardedAdForSplashExempt.
     */
    public void JumpToAccountFragment() {
        if (vp_content != null) {
            vp_content.setCurrentItem(5, false);
        }
    }


    public void JumpToThirdFragment() {
        if (vp_content != null) {
            vp_content.setCurrentItem(2, false);
        }
    }

    /**
     * parentFolder is stored on the adapter before the switch to page 3.
     */
    public void JumpToBatchGenFlodersFragment(String parentFolder) {
        if (vp_content != null) {
            adapter.parentFolder = parentFolder;
            vp_content.setCurrentItem(3, false);
        }
    }

    /**
     * parentFolder is stored on the adapter before the switch to page 4, as for the batch page.
     */
    public void JumpToGalleryFragment(String parentFolder) {
        if (vp_content != null) {
            adapter.parentFolder = parentFolder;
            vp_content.setCurrentItem(4, false);
        }
    }
    /**
     * Sets the bottom bar for a mode: 0 selects home and shows and enables everything; 1 unselects
     * and disables both tabs and hides the camera button; 2 selects cart and enables everything; 3
     * hides the bar and the camera button. Other values change nothing, and flag must not be null
     * because comparing it with an int unboxes it.
     */
    public void Bottom_button_Enable(Integer flag) {
        if (flag==0){
            rb_home.setImageResource(R.mipmap.ic_project_manage);
            rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
            rb_home.setVisibility(View.VISIBLE);
            rb_cart.setVisibility(View.VISIBLE);
            rb_home.setEnabled(true);
            rb_cart.setEnabled(true);
            rg_tab_bar.setVisibility(View.VISIBLE);
            iv_photo.setVisibility(View.VISIBLE);
        }else if (flag==1){
            rb_home.setVisibility(View.VISIBLE);
            rb_cart.setVisibility(View.VISIBLE);
            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
            rb_cart.setImageResource(R.mipmap.ic_mould_design_cancle);
            rb_home.setEnabled(false);
            rb_cart.setEnabled(false);
            rg_tab_bar.setVisibility(View.VISIBLE);
            iv_photo.setVisibility(View.GONE);
        }else if (flag==2){
            rb_home.setImageResource(R.mipmap.ic_project_manage_cancle);
            rb_cart.setImageResource(R.mipmap.ic_mould_design);
            rb_home.setVisibility(View.VISIBLE);
            rb_cart.setVisibility(View.VISIBLE);
            rb_home.setEnabled(true);
            rb_cart.setEnabled(true);
            rg_tab_bar.setVisibility(View.VISIBLE);
            iv_photo.setVisibility(View.VISIBLE);
        }else if (flag==3){
            rb_cart.setVisibility(View.GONE);
            rb_home.setVisibility(View.GONE);
            iv_photo.setVisibility(View.GONE);
            rg_tab_bar.setVisibility(View.GONE);
        }

    }
}
