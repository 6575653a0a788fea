/*
 * Settings screen with five choices: first page, language, shutter sound, picture ratio and theme
 * colour. Each is shown as a button that opens a drop-down list of localized labels. On creation
 * it reads each stored value from PreferenceStore, sets the button text, and writes a default back
 * when the value is missing or unrecognised. The popups are built only after the first layout
 * pass, because they take the measured width of the first-page button. Picking an item saves the
 * value at once. A language pick also flags a restart and closes the screen, and the first-page
 * index is written again in onDestroy.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.ThemeUtils;

import java.util.ArrayList;

public class CameraSetting extends AppCompatActivity implements View.OnClickListener {

    private ImageView settingBack;

    private Button appFirstPage;
    /**
     * Position in this list is the stored page index: 0 is the project-management page and 1 is
     * the camera page.
     */
    private ArrayList<String> firstPageOptions;

    private Button languageSelector;
    private ArrayList<String> languageOptions;

    private Button cameraSound;
    private ArrayList<String> cameraSoundOptions;

    private Button resolutionSelector;
    private ArrayList<String> resolutionOptions;

    private Button themeColorSelector;
    private ArrayList<String> themeColorOptions;

    private PopupWindow popupWindowAppFirstPage;
    private PopupWindow popupWindowLanguage;
    private PopupWindow popupWindowCameraSound;
    private PopupWindow popupWindowResolution;
    private PopupWindow popupWindowThemeColor;
    /**
     * Measured width of the first-page button, taken once after layout. All five popups use it, so
     * every drop-down has that width.
     */
    private int buttonWidth;

    private PreferenceStore datastore;
    private Integer firstPageIndexObj;
    
    // 语言管理器
    private LanguageManager languageManager;

    /** 主题色预设顺序，用于下拉项背景色 */
    private static final int[] THEME_COLOR_RES_IDS = {
            R.color.theme_orange,
            R.color.theme_blue,
            R.color.theme_green,
            R.color.theme_purple,
            R.color.theme_red,
            R.color.theme_cyan,
            R.color.theme_black
    };

    /** 黑底使用白字，其余使用黑字 */
    private static final boolean[] THEME_COLOR_NEEDS_WHITE_TEXT = {
            false, false, false, false, false, false, true
    };

    @Override
    public void attachBaseContext(Context newBase) {
        // 在attachBaseContext中应用语言设置
        LanguageManager languageManager = LanguageManager.getInstance();
        // Runs before any resource lookup, so the labels built in initOptions come out in the
        // stored language.
        languageManager.init(newBase);
        String languageCode = languageManager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, languageCode));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Set before super.onCreate so that the layout inflated next uses this theme.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera_setting);

        settingBack = findViewById(R.id.camera_setting_back);
        appFirstPage = findViewById(R.id.app_first_page);
        languageSelector = findViewById(R.id.language_selector);
        cameraSound = findViewById(R.id.camera_sound);
        resolutionSelector = findViewById(R.id.resolution_selector);
        themeColorSelector = findViewById(R.id.theme_color_selector);

        // 初始化数据存储
        datastore = PreferenceStore.getInstance(this);

        // 初始化语言管理器
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        
        // 确保当前 Activity 使用正确的语言
        String currentLanguageCode = languageManager.getLanguageCode(this);
        // The language is applied to the created activity as well as to the wrapped base context.
        LanguageManager.applyLanguage(this, currentLanguageCode);

        // 布局完成后按按钮宽度创建弹窗
        appFirstPage.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                // Removing the listener first keeps this to one run. Later layout passes would
                // otherwise replace all five popups, including one that might be on screen.
                appFirstPage.getViewTreeObserver().removeOnGlobalLayoutListener(this);

                buttonWidth = appFirstPage.getWidth();
                // onClick shows these popups, so the selectors only work once this first layout
                // pass has built them.
                initPopupMenu();
            }
        });

        // 初始化选项列表
        initOptions();

        // 加载设置
        initFirstPage();
        initLanguage();
        initCameraSound();
        initResolution();
        // initOptions must run before this call, because initThemeColor checks the stored index
        // against the size of themeColorOptions.
        initThemeColor();

        // 添加监听器
        settingBack.setOnClickListener(this);
        appFirstPage.setOnClickListener(this);
        languageSelector.setOnClickListener(this);
        cameraSound.setOnClickListener(this);
        resolutionSelector.setOnClickListener(this);
        themeColorSelector.setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        // Each selector reuses its own popup, but the list adapter is rebuilt on every tap.
        if (view.getId() == R.id.app_first_page) {
            updatePopupWindowContent(appFirstPage, popupWindowAppFirstPage, firstPageOptions);
        } else if (view.getId() == R.id.language_selector) {
            updatePopupWindowContent(languageSelector, popupWindowLanguage, languageOptions);
        } else if (view.getId() == R.id.camera_sound) {
            updatePopupWindowContent(cameraSound, popupWindowCameraSound, cameraSoundOptions);
        } else if (view.getId() == R.id.resolution_selector) {
            updatePopupWindowContent(resolutionSelector, popupWindowResolution, resolutionOptions);
        } else if (view.getId() == R.id.theme_color_selector) {
            updatePopupWindowContent(themeColorSelector, popupWindowThemeColor, themeColorOptions);
        } else if (view.getId() == R.id.camera_setting_back) {
            // Finishing leads to onDestroy, which saves the first-page index.
            finish();
        }
    }

    @Override
    public void onDestroy() {
        // storeLastState only writes a preference, so it still works after super.onDestroy.
        super.onDestroy();
        // 在Activity销毁时保存首页设置
        storeLastState();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * The order of these lists is relied on elsewhere. Theme labels line up with
     * THEME_COLOR_RES_IDS and the stored theme index, and first-page labels with the stored page
     * index. Language, sound and ratio picks are matched back by label text, so their order only
     * affects display.
     */
    private void initOptions() {
        firstPageOptions = new ArrayList<>();
        firstPageOptions.add(getString(R.string.first_page_project_manage));
        firstPageOptions.add(getString(R.string.first_page_camera));

        languageOptions = new ArrayList<>();
        languageOptions.add(getString(R.string.language_chinese));
        languageOptions.add(getString(R.string.language_english));
        languageOptions.add(getString(R.string.language_french));
        languageOptions.add(getString(R.string.language_german));
        languageOptions.add(getString(R.string.language_japanese));
        languageOptions.add(getString(R.string.language_korean));
        languageOptions.add(getString(R.string.language_portuguese));
        languageOptions.add(getString(R.string.language_russian));
        languageOptions.add(getString(R.string.language_spanish));
        languageOptions.add(getString(R.string.language_vietnamese));

        cameraSoundOptions = new ArrayList<>();
        cameraSoundOptions.add(getString(R.string.camera_sound_on));
        cameraSoundOptions.add(getString(R.string.camera_sound_off));

        resolutionOptions = new ArrayList<>();
        resolutionOptions.add(getString(R.string.resolution_16_9));
        resolutionOptions.add(getString(R.string.resolution_4_3));

        themeColorOptions = new ArrayList<>();
        themeColorOptions.add(getString(R.string.theme_color_orange));
        themeColorOptions.add(getString(R.string.theme_color_blue));
        themeColorOptions.add(getString(R.string.theme_color_green));
        themeColorOptions.add(getString(R.string.theme_color_purple));
        themeColorOptions.add(getString(R.string.theme_color_red));
        themeColorOptions.add(getString(R.string.theme_color_cyan));
        themeColorOptions.add(getString(R.string.theme_color_black));
    }

    /**
     * A missing value counts as 0. Any value other than 0 or 1, for example 5, shows the
     * project-management label and saves 0 in its place.
     */
    private void initFirstPage() {
        firstPageIndexObj = datastore.getInt("APP_FIRST_PAGE_INDEX");
        int firstPageIndex = (firstPageIndexObj != null) ? firstPageIndexObj : 0;

        if (firstPageIndex == 0) {
            appFirstPage.setText(getString(R.string.first_page_project_manage));
        } else if (firstPageIndex == 1) {
            appFirstPage.setText(getString(R.string.first_page_camera));
        } else {
            appFirstPage.setText(getString(R.string.first_page_project_manage));
            datastore.putInt(0, "APP_FIRST_PAGE_INDEX");
            firstPageIndex = 0;
        }
        // storeLastState writes this back when the screen closes, so it holds the repaired index.
        firstPageIndexObj = firstPageIndex;
    }

    /**
     * Unknown or missing codes, for example null or "it", fall through to English, and "en" is
     * saved so the next visit finds a known code.
     */
    private void initLanguage() {
        String languageCode = datastore.getString("APP_LANGUAGE_CODE");
        
        if ("zh".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_chinese));
        } else if ("en".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_english));
        } else if ("es".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_spanish));
        } else if ("ja".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_japanese));
        } else if ("fr".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_french));
        } else if ("ru".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_russian));
        } else if ("de".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_german));
        } else if ("pt".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_portuguese));
        } else if ("ko".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_korean));
        } else if ("vi".equals(languageCode)) {
            languageSelector.setText(getString(R.string.language_vietnamese));
        } else {
            languageSelector.setText(getString(R.string.language_english));
            datastore.putString("APP_LANGUAGE_CODE", "en");
        }
    }

    /**
     * Only a stored true shows "on". A missing value shows "off" and saves false, while a stored
     * false is left unchanged.
     */
    private void initCameraSound() {
        Boolean cameraSoundEnabled = datastore.getBoolean("CAMERA_SOUND_ENABLED");

        if (cameraSoundEnabled != null && cameraSoundEnabled) {
            cameraSound.setText(getString(R.string.camera_sound_on));
        } else {
            cameraSound.setText(getString(R.string.camera_sound_off));
            if (cameraSoundEnabled == null) {
                datastore.putBoolean("CAMERA_SOUND_ENABLED", false);
            }
        }
    }

    /**
     * Only the exact strings "16:9" and "4:3" are recognised. Anything else, including no stored
     * value, shows 16:9 and saves "16:9".
     */
    private void initResolution() {
        String resolution = datastore.getString("CAMERA_RESOLUTION");

        if ("16:9".equals(resolution)) {
            resolutionSelector.setText(getString(R.string.resolution_16_9));
        } else if ("4:3".equals(resolution)) {
            resolutionSelector.setText(getString(R.string.resolution_4_3));
        } else {
            resolutionSelector.setText(getString(R.string.resolution_16_9));
            datastore.putString("CAMERA_RESOLUTION", "16:9");
        }
    }

    /**
     * Valid indices are 0 to 6, one per colour label. For example, 7 or -1 shows orange and writes
     * 0 under APP_THEME_COLOR_INDEX.
     */
    private void initThemeColor() {
        int themeIndex = ThemeUtils.getThemeIndex(this);
        if (themeIndex >= 0 && themeIndex < themeColorOptions.size()) {
            themeColorSelector.setText(themeColorOptions.get(themeIndex));
        } else {
            themeColorSelector.setText(getString(R.string.theme_color_orange));
            PreferenceStore.getInstance(this).putInt(0, "APP_THEME_COLOR_INDEX");
        }
    }

    /**
     * Saves whatever firstPageIndexObj holds at destruction: the repaired index from initFirstPage
     * or the last page picked. putInt takes the value first and the key second, unlike putString
     * and putBoolean.
     */
    private void storeLastState() {
        datastore.putInt(firstPageIndexObj, "APP_FIRST_PAGE_INDEX");
    }

    /**
     * Each selector gets its own copy of the same popup layout, so the five lists never share a
     * ListView.
     */
    private void initPopupMenu() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);

        View firstPageContent = inflater.inflate(R.layout.popup_window_layout, null);
        // The last argument makes the popup focusable, so the back key closes it before the
        // activity sees the key.
        popupWindowAppFirstPage = new PopupWindow(firstPageContent, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        View languageContent = inflater.inflate(R.layout.popup_window_layout, null);
        popupWindowLanguage = new PopupWindow(languageContent, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        View cameraSoundContent = inflater.inflate(R.layout.popup_window_layout, null);
        popupWindowCameraSound = new PopupWindow(cameraSoundContent, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        View resolutionContent = inflater.inflate(R.layout.popup_window_layout, null);
        popupWindowResolution = new PopupWindow(resolutionContent, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);

        View themeColorContent = inflater.inflate(R.layout.popup_window_layout, null);
        popupWindowThemeColor = new PopupWindow(themeColorContent, buttonWidth, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    /** 主题色下拉项的适配器，给每个 item 涂上对应的主题色 */
    public class ThemeColorAdapter extends ArrayAdapter<String> {
        public ThemeColorAdapter(Context context, int resource, ArrayList<String> list) {
            super(context, resource, list);
        }

        /**
         * Takes the row from the base adapter and gives it a rounded, black-bordered background in
         * the colour at the same position of THEME_COLOR_RES_IDS. Positions outside that array
         * keep the plain row.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            if (position < 0 || position >= THEME_COLOR_RES_IDS.length) return view;
            int colorRes = THEME_COLOR_RES_IDS[position];
            int color = ContextCompat.getColor(getContext(), colorRes);

            // 圆角背景 + 边框
            GradientDrawable background = new GradientDrawable();
            background.setShape(GradientDrawable.RECTANGLE);
            // The 10 dp radius is converted for screen density; on a density of 3.0 it becomes 30
            // px.
            background.setCornerRadius(TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 10, getResources().getDisplayMetrics()));
            background.setColor(color);
            // The 1 dp border is truncated to whole pixels; on a density of 2.625 it becomes 2 px.
            int borderPx = (int) TypedValue.applyDimension(
                    TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics());
            background.setStroke(borderPx, ContextCompat.getColor(getContext(), R.color.black));
            // A new drawable is built on every call, so recycled rows never share a background
            // object.
            view.setBackground(background);

            // The label is found by android.R.id.text1, so the row layout must give its text view
            // that id.
            TextView textView = view.findViewById(android.R.id.text1);
            // Only the last entry, black, gets white text, following the parallel boolean array.
            boolean whiteText = THEME_COLOR_NEEDS_WHITE_TEXT[position];
            textView.setTextColor(whiteText
                    ? ContextCompat.getColor(getContext(), R.color.white)
                    : ContextCompat.getColor(getContext(), R.color.black));
            return view;
        }
    }

    /**
     * Adapter and click handler are reset on each open, so the popup always lists the options
     * passed in. The theme selector is recognised by reference and gets the coloured adapter; the
     * others get a plain one.
     */
    private void updatePopupWindowContent(Button button, PopupWindow popupWindow, ArrayList<String> options) {
        View contentView = popupWindow.getContentView();
        ListView listView = contentView.findViewById(R.id.listView);

        ArrayAdapter<String> adapter;
        if (button == themeColorSelector) {
            adapter = new ThemeColorAdapter(this, R.layout.theme_color_spinner_item, options);
        } else {
            adapter = new ArrayAdapter<>(this, R.layout.water_mark_spinner, options);
        }
        listView.setAdapter(adapter);

        listView.setOnItemClickListener((parent, view, position, id) ->
                onPopupItemClick(options, button, popupWindow, parent, view, position, id));

        // Zero offsets place the popup directly under the button, left-aligned with it.
        popupWindow.showAsDropDown(button, 0, 0);
    }

    /**
     * Handles a pick. It sets the button label, maps the label back to a stored value for the
     * selector it belongs to, then closes the popup.
     */
    void onPopupItemClick(ArrayList<String> options, Button button, PopupWindow popupWindow, AdapterView<?> parent,
            View view, int position, long id) {
        String selectedText = options.get(position);
        button.setText(selectedText);

        if (button == languageSelector) {
            // 确定选择的语言代码
            String languageCode = "en";
            if (selectedText.equals(getString(R.string.language_chinese))) {
                languageCode = "zh";
            } else if (selectedText.equals(getString(R.string.language_english))) {
                languageCode = "en";
            } else if (selectedText.equals(getString(R.string.language_spanish))) {
                languageCode = "es";
            } else if (selectedText.equals(getString(R.string.language_japanese))) {
                languageCode = "ja";
            } else if (selectedText.equals(getString(R.string.language_french))) {
                languageCode = "fr";
            } else if (selectedText.equals(getString(R.string.language_russian))) {
                languageCode = "ru";
            } else if (selectedText.equals(getString(R.string.language_german))) {
                languageCode = "de";
            } else if (selectedText.equals(getString(R.string.language_portuguese))) {
                languageCode = "pt";
            } else if (selectedText.equals(getString(R.string.language_korean))) {
                languageCode = "ko";
            } else if (selectedText.equals(getString(R.string.language_vietnamese))) {
                languageCode = "vi";
            }
            
            // 保存语言代码
            PreferenceStore.getInstance(this).putString("APP_LANGUAGE_CODE", languageCode);
            
            // 确保 LanguageManager 也更新了设置
            languageManager.setLanguage(this, languageCode);

            // The popup is closed here because the return below skips the shared dismiss at the
            // end.
            popupWindow.dismiss();
            
            // 标记应用需要重启以应用新语言
            languageManager.setNeedsRestart(true);
            
            // 关闭设置界面
            finish();
            // Finishing runs onDestroy, so storeLastState still writes the first-page index on
            // this path.
            return;
        } else if (button == appFirstPage) {
            // 应用首页
            firstPageIndexObj = firstPageOptions.indexOf(selectedText);
            // indexOf on the labels gives the same 0 or 1 that initFirstPage reads. For example,
            // picking the camera label stores 1.
            datastore.putInt(firstPageIndexObj, "APP_FIRST_PAGE_INDEX");
        } else if (button == cameraSound) {
            // 相机音效设置
            boolean soundEnabled = selectedText.equals(getString(R.string.camera_sound_on));
            // Any label other than the "on" text is saved as false.
            datastore.putBoolean("CAMERA_SOUND_ENABLED", soundEnabled);
        } else if (button == resolutionSelector) {
            // 分辨率设置
            String resolution = selectedText.equals(getString(R.string.resolution_16_9)) ? "16:9" : "4:3";
            // Any label other than the 16:9 text is saved as "4:3".
            datastore.putString("CAMERA_RESOLUTION", resolution);
        } else if (button == themeColorSelector) {
            // 主题色设置（仅保存索引，下次启动应用时生效）
            int index = themeColorOptions.indexOf(selectedText);
            // The index follows themeColorOptions order, so picking blue saves 1. Only the index
            // is saved; the screen keeps its current theme, as the toast tells the user.
            ThemeUtils.setThemeIndex(this, index);
            Toast.makeText(this, R.string.theme_take_effect_next_launch, Toast.LENGTH_SHORT).show();
        }
        // Shared close for every selector except language, which returns earlier.
        popupWindow.dismiss();
    }
}
