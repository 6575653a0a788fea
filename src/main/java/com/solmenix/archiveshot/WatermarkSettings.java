/*
 * Edits the watermark options (on/off switch, position, three text lines, text size and colour)
 * and persists them in PreferenceStore. Each option button opens a dropdown PopupWindow of
 * localized labels; picking a row turns its list position into an enum through saveSelectedIndex,
 * while the custom row opens a text dialog whose confirmed text is kept per line. Button labels
 * are re-derived from the enum indices by setButtonTextByIndex, so the label lists must be built
 * before any state is loaded. First launch applies defaults, later launches restore saved indices
 * and texts, and each pause or destroy writes them back.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.Switch;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.ThemeUtils;

import java.util.ArrayList;

/**
 * 水印设置
 */

public class WatermarkSettings extends AppCompatActivity implements
        CompoundButton.OnCheckedChangeListener, View.OnClickListener{
    private ImageView water_mark_setting_back;
    private Switch water_mark_switch;
    private Button water_mark_position;
    private Button water_mark1_spinner;
    private Button water_mark2_spinner;
    private Button water_mark3_spinner;
    private Button water_mark_text_size;
    private Button water_mark_text_color;
    /**
     * Recreated by initpopupMenu; all four popups wrap the same inflated view.
     */
    private PopupWindow popupWindow_water_mark_position;
    /**
     * List position is passed straight to TextContent.fromIndex and getIndex indexes back into it,
     * so the order none, project, folder, time, custom must line up with the enum's indices.
     */
    private ArrayList<String> marktext;
    private PopupWindow popupWindow_water_mark_spinner;
    private PopupWindow popupWindow_water_mark_text_size;
    private PopupWindow popupWindow_water_mark_text_color;
    /**
     * Width of water_mark1_spinner after its first layout, reused as the width of every popup; it
     * is 0 until that layout happens.
     */
    private int button_width;
    private int screenWidth;
    /**
     * Row position here is the value handed to Position.fromIndex, and getIndex is used to look
     * the label back up.
     */
    private ArrayList<String> markposition;
    /**
     * Order large, medium, small; for example picking small passes 2 to TextSize.fromIndex.
     */
    private ArrayList<String> mark_text_size;
    /**
     * Row position is passed to TextColor.fromIndex, so the six colours must stay in the order the
     * enum expects.
     */
    private ArrayList<String> mark_text_color;
    private PreferenceStore datastore;
    /**
     * A missing stored flag and a failed read both count as a first open.
     */
    private Boolean isFirstOpen;


    // 当前水印设置索引
    private WatermarkIndexEnum.Position waterMarkPosition = WatermarkIndexEnum.Position.BOTTOM_LEFT;
    private WatermarkIndexEnum.TextContent waterMark1Content = WatermarkIndexEnum.TextContent.PROJECT_NAME;
    private WatermarkIndexEnum.TextContent waterMark2Content = WatermarkIndexEnum.TextContent.FOLDER_NAME;
    private WatermarkIndexEnum.TextContent waterMark3Content = WatermarkIndexEnum.TextContent.CAPTURE_TIME;
    private WatermarkIndexEnum.TextSize waterMarkTextSize = WatermarkIndexEnum.TextSize.MEDIUM;
    private WatermarkIndexEnum.TextColor waterMarkTextColor = WatermarkIndexEnum.TextColor.WHITE;

    // 自定义文本存储
    private String waterMark1CustomText = "";
    /**
     * Each custom text is kept, and saved, even while its line shows another option; it is
     * displayed only when that line's content is CUSTOM.
     */
    private String waterMark2CustomText = "";
    private String waterMark3CustomText = "";

    private LanguageManager languageManager;
    @Override
    public void attachBaseContext(Context newBase) {
        // Wraps the base context with the stored language code before the activity uses it, so
        // resource lookups in this screen resolve in that language.
        LanguageManager manager = LanguageManager.getInstance();
        manager.init(newBase); // 初始化
        String lang = manager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, lang));
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate and setContentView so the inflated views are
        // created with it.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_watermark_settings);

        // 初始化视图控件
        water_mark_setting_back = findViewById(R.id.water_mark_setting_back);
        water_mark_switch = findViewById(R.id.water_mark_switch);
        water_mark_position = findViewById(R.id.water_mark_position);
        water_mark1_spinner = findViewById(R.id.water_mark1_spinner);
        water_mark2_spinner = findViewById(R.id.water_mark2_spinner);
        water_mark3_spinner = findViewById(R.id.water_mark3_spinner);
        water_mark_text_size = findViewById(R.id.water_mark_text_size);
        water_mark_text_color = findViewById(R.id.water_mark_text_color);

        // The store has to exist before the first-open flag and saved state are read below.
        datastore = PreferenceStore.getInstance(WatermarkSettings.this);

        // 初始化语言
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        String lang = languageManager.getLanguageCode(this);
        // Runs before the label lists are built with getString.
        LanguageManager.applyLanguage(WatermarkSettings.this, lang);

        // The button's width is only known after layout, so it is read in a one-shot global layout
        // callback.
        water_mark1_spinner.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {//使用全局可见布局事件处理
            @Override
            public void onGlobalLayout() {
                // Removed first so later layout passes don't rebuild the popups again.
                water_mark1_spinner.getViewTreeObserver().removeOnGlobalLayoutListener(this);//移除监听器（防止重复执行）
                button_width = water_mark1_spinner.getWidth();
                // Rebuilds all four popups at the measured width, replacing the ones made below
                // with width 0.
                initpopupMenu();//调用初始化方法
            }
        });

        // 初始化PopupWindow
        initpopupMenu();

        // 初始化选项数据
        marktext = new ArrayList<>();
        marktext.add(getString(R.string.watermark_none));
        marktext.add(getString(R.string.watermark_project_name));
        marktext.add(getString(R.string.watermark_folder_name));
        marktext.add(getString(R.string.watermark_capture_time));

        // 添加"自定义"选项
        marktext.add(getString(R.string.watermark_custom));

        // All label lists must be filled before setDefaultState or restoreLastState, since
        // setButtonTextByIndex calls size and get on them.
        markposition = new ArrayList<>();
        markposition.add(getString(R.string.watermark_position_bottom_left));
        markposition.add(getString(R.string.watermark_position_bottom_right));

        mark_text_size = new ArrayList<>();
        mark_text_size.add(getString(R.string.watermark_size_large));
        mark_text_size.add(getString(R.string.watermark_size_medium));
        mark_text_size.add(getString(R.string.watermark_size_small));

        mark_text_color = new ArrayList<>();
        mark_text_color.add(getString(R.string.watermark_color_white));
        mark_text_color.add(getString(R.string.watermark_color_dark_gray));
        mark_text_color.add(getString(R.string.watermark_color_red));
        mark_text_color.add(getString(R.string.watermark_color_blue));
        mark_text_color.add(getString(R.string.watermark_color_green));
        mark_text_color.add(getString(R.string.watermark_color_orange));

        // 检查是否第一次打开
        isFirstOpen = Boolean.TRUE;
        // Worked case: on first launch no flag is stored, getBoolean yields null, defaults are
        // applied and false is stored; the next launch reads false and restores the saved state
        // instead.
        try {
            isFirstOpen = datastore.getBoolean("WATER_MARK_SETTING_IS_FIRST_OPEN");
            if (isFirstOpen == null) {
                isFirstOpen = Boolean.TRUE;
            }
        } catch (Exception e) {
            // A failing read is treated as a first open; false is stored here and again below, so
            // the next launch takes the restore branch.
            isFirstOpen = Boolean.TRUE;
            datastore.putBoolean("WATER_MARK_SETTING_IS_FIRST_OPEN", false);
        }

        if (isFirstOpen) {
            setDefaultState();
            datastore.putBoolean("WATER_MARK_SETTING_IS_FIRST_OPEN", false);
            isFirstOpen = false;
        } else {
            restoreLastState();
        }

        // 注册监听器
        water_mark_switch.setOnCheckedChangeListener(this);
        water_mark_position.setOnClickListener(this);
        water_mark1_spinner.setOnClickListener(this);
        water_mark2_spinner.setOnClickListener(this);
        water_mark3_spinner.setOnClickListener(this);
        water_mark_text_size.setOnClickListener(this);
        water_mark_text_color.setOnClickListener(this);

        water_mark_setting_back.setOnClickListener(this);
    }

    /**
     * Creates the four dropdown windows at the current button_width. It runs once in onCreate with
     * width 0 and again after the first layout. Because all four wrap one view, the ListView found
     * in updatePopupWindowContent is a single instance whose adapter and listener are replaced on
     * each show.
     */
    private void initpopupMenu(){
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View view = inflater.inflate(R.layout.popup_window_layout, null);//自定义PopupWindow的layout

        // 初始化四个PopupWindow实例
        popupWindow_water_mark_position = new PopupWindow(view, button_width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow_water_mark_spinner = new PopupWindow(view, button_width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow_water_mark_text_size = new PopupWindow(view, button_width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        popupWindow_water_mark_text_color = new PopupWindow(view, button_width, ViewGroup.LayoutParams.WRAP_CONTENT, true);
    }

    @Override
    public void onClick(View v) {
        // The three text-line buttons share one popup and label list; the clicked view itself is
        // passed as the button so the pick lands on the right line.
        if(v.getId() == R.id.water_mark1_spinner || v.getId() == R.id.water_mark2_spinner || v.getId() == R.id.water_mark3_spinner) {
            updatePopupWindowContent((Button) v, popupWindow_water_mark_spinner, marktext);
        }
        else if (v.getId() == R.id.water_mark_position) {
            updatePopupWindowContent(water_mark_position, popupWindow_water_mark_position, markposition);
        } else if (v.getId() == R.id.water_mark_text_size) {
            updatePopupWindowContent(water_mark_text_size, popupWindow_water_mark_text_size, mark_text_size);
        } else if (v.getId() == R.id.water_mark_text_color) {
            updatePopupWindowContent(water_mark_text_color, popupWindow_water_mark_text_color, mark_text_color);
        } else if (v.getId() == R.id.water_mark_setting_back) {
            WatermarkSettings.this.finish();
        }
    }
    /**
     * Sets the adapter and row listener on every show because the list view is shared by all
     * popups; keeping an older listener would write the pick to whichever button opened the list
     * before.
     */
    private void updatePopupWindowContent(Button associatedButton, PopupWindow popupWindow, ArrayList<String> dataList) {
        ListView listView = popupWindow.getContentView().findViewById(R.id.listView);
        // 设置 adapter（显示 dataList 数据）
        listView.setAdapter(new ArrayAdapter<>(WatermarkSettings.this, R.layout.water_mark_spinner, dataList));
        // 设置 item 点击监听器（通过监听器更新按钮文本）
        listView.setOnItemClickListener((parent, view, position, id) ->
                onPopupItemSelected(dataList, associatedButton, popupWindow, parent, view, position, id));
        // Anchored directly below associatedButton with no offset.
        popupWindow.showAsDropDown(associatedButton, 0, 0);//显示弹出窗口
    }

    void onPopupItemSelected(ArrayList<String> dataList, Button associatedButton, PopupWindow popupWindow,
                                     AdapterView<?> parent, View view, int position, long id) {
        // The row position indexes dataList, which also backs the adapter. The custom row is
        // recognized by comparing its label with the localized custom string, and that choice is
        // committed only if the dialog is confirmed with non-empty text; any other row is
        // committed at once. In both cases the popup is closed.
        String selectedText = dataList.get(position);

        // 检查是否选择了"自定义"选项
        if (selectedText.equals(getString(R.string.watermark_custom))) {
            // 弹出自定义文本输入框
            showCustomInputDialog(associatedButton);
        } else {
            // 普通选项，直接更新
            associatedButton.setText(selectedText);

            // 保存当前选择（使用索引）
            saveSelectedIndex(associatedButton, position);

            update_water_mark_byButtonText();//更新水印
        }

        // 关闭 PopupWindow
        popupWindow.dismiss();
    }

    /**
     * 设置文字内容
     * 根据按钮和位置索引，更新对应的水印设置索引
     */
    private void saveSelectedIndex(Button button, int index) {
        // The target setting is found by comparing the button reference with each field; a button
        // matching none changes nothing. For example, tapping the medium row (position 1) on
        // water_mark_text_size sets waterMarkTextSize from TextSize.fromIndex(1).
        if (button == water_mark_position) {
            waterMarkPosition = WatermarkIndexEnum.Position.fromIndex(index);
        }
        else if (button == water_mark1_spinner) {
            waterMark1Content = WatermarkIndexEnum.TextContent.fromIndex(index);
            // 自定义文本已经在 saveCustomText 中保存
        }
        else if (button == water_mark2_spinner) {
            waterMark2Content = WatermarkIndexEnum.TextContent.fromIndex(index);
            // 自定义文本已经在 saveCustomText 中保存
        }
        else if (button == water_mark3_spinner) {
            waterMark3Content = WatermarkIndexEnum.TextContent.fromIndex(index);
            // 自定义文本已经在 saveCustomText 中保存
        }
        else if (button == water_mark_text_size) {
            waterMarkTextSize = WatermarkIndexEnum.TextSize.fromIndex(index);
        }
        else if (button == water_mark_text_color) {
            waterMarkTextColor = WatermarkIndexEnum.TextColor.fromIndex(index);
        }
    }


    /**
     * Only the three text-line buttons carry custom text; any other button is ignored.
     */
    private void saveCustomText(Button button, String customText) {
        if (button == water_mark1_spinner) {
            waterMark1CustomText = customText;
        }
        else if (button == water_mark2_spinner) {
            waterMark2CustomText = customText;
        }
        else if (button == water_mark3_spinner) {
            waterMark3CustomText = customText;
        }
    }

    /**
     * 显示自定义水印文本输入框
     */
    private void showCustomInputDialog(Button associatedButton) {
        // 创建 AlertDialog.Builder
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.watermark_custom_input_title));

        // 创建输入框
        final EditText input = new EditText(this);
        // A new, empty EditText is built for each dialog, so earlier custom text is not prefilled.
        builder.setView(input);

        // 设置确认按钮
        builder.setPositiveButton(getString(R.string.watermark_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Empty input changes nothing: the button text, custom text and content
                        // index all keep their previous values.
                        String customText = input.getText().toString();
                        // The button shows the typed text directly rather than a marktext label,
                        // and the content index becomes CUSTOM so a later restore shows the same
                        // text.
                        if (!customText.isEmpty()) {
                            // 保存自定义文本
                            associatedButton.setText(customText);

                            // 保存自定义文本到对应变量
                            saveCustomText(associatedButton, customText);

                            // 保存选择类型为"自定义"
                            saveSelectedIndex(associatedButton, WatermarkIndexEnum.TextContent.CUSTOM.getIndex());

                            // 更新水印
                            update_water_mark_byButtonText();
                        }
                    }
                });

        // 设置取消按钮
        builder.setNegativeButton(getString(R.string.watermark_cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Cancel closes the dialog without touching any setting.
                        dialog.cancel();
                    }
                });

        // 显示对话框
        builder.show();
    }


    /**
     * The switch needs no handling here because store_LastState reads its checked state directly.
     */
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

    }

    /**
     * 恢复默认状态 开关on 左下角 工程名/文件夹名/拍摄时间 中号 白色
     */
    private void setDefaultState() {
        // 打开总开关
        water_mark_switch.setChecked(true);
        // 设置默认索引值并更新按钮
        waterMarkPosition = WatermarkIndexEnum.Position.BOTTOM_LEFT;
        waterMark1Content = WatermarkIndexEnum.TextContent.PROJECT_NAME;
        waterMark2Content = WatermarkIndexEnum.TextContent.FOLDER_NAME;
        waterMark3Content = WatermarkIndexEnum.TextContent.CAPTURE_TIME;
        waterMarkTextSize = WatermarkIndexEnum.TextSize.MEDIUM;
        waterMarkTextColor = WatermarkIndexEnum.TextColor.WHITE;

        // 清除自定义文本
        waterMark1CustomText = "";
        waterMark2CustomText = "";
        waterMark3CustomText = "";

        // 更新所有按钮显示
        setButtonTextByIndex();
    }

    /**
     * 读取恢复上次状态
     */
    private void restoreLastState() {
        // 读取各个状态
        Boolean is_water_mark_open = datastore.getBoolean("WATER_MARK_SWITCH");
        // Each saved value falls back to the same default setDefaultState uses when its key yields
        // null; the switch defaults to on.
        water_mark_switch.setChecked(is_water_mark_open != null ? is_water_mark_open : true);

        Integer position = datastore.getInt("WATER_MARK_POSITION_INDEX");
        // Stored integers go through fromIndex; the resulting enum's index is bounds-checked
        // against the label lists later in setButtonTextByIndex.
        waterMarkPosition = position != null ? WatermarkIndexEnum.Position.fromIndex(position) : WatermarkIndexEnum.Position.BOTTOM_LEFT;

        Integer wm1_type = datastore.getInt("WATER_MARK1_SPINNER_INDEX");
        waterMark1Content = wm1_type != null ? WatermarkIndexEnum.TextContent.fromIndex(wm1_type) : WatermarkIndexEnum.TextContent.PROJECT_NAME;

        Integer wm2_type = datastore.getInt("WATER_MARK2_SPINNER_INDEX");
        waterMark2Content = wm2_type != null ? WatermarkIndexEnum.TextContent.fromIndex(wm2_type) : WatermarkIndexEnum.TextContent.FOLDER_NAME;

        Integer wm3_type = datastore.getInt("WATER_MARK3_SPINNER_INDEX");
        waterMark3Content = wm3_type != null ? WatermarkIndexEnum.TextContent.fromIndex(wm3_type) : WatermarkIndexEnum.TextContent.CAPTURE_TIME;

        Integer text_size = datastore.getInt("WATER_MARK_TEXT_SIZE_INDEX");
        waterMarkTextSize = text_size != null ? WatermarkIndexEnum.TextSize.fromIndex(text_size) : WatermarkIndexEnum.TextSize.MEDIUM;

        Integer text_color = datastore.getInt("WATER_MARK_TEXT_COLOR_INDEX");
        waterMarkTextColor = text_color != null ? WatermarkIndexEnum.TextColor.fromIndex(text_color) : WatermarkIndexEnum.TextColor.WHITE;

        // 读取自定义文本
        String wm1CustomText = datastore.getString("WATER_MARK1_CUSTOM_TEXT");
        // Missing text becomes an empty string, which setButtonTextByIndex shows as the plain
        // custom label when the line is CUSTOM.
        waterMark1CustomText = wm1CustomText != null ? wm1CustomText : "";

        String wm2CustomText = datastore.getString("WATER_MARK2_CUSTOM_TEXT");
        waterMark2CustomText = wm2CustomText != null ? wm2CustomText : "";

        String wm3CustomText = datastore.getString("WATER_MARK3_CUSTOM_TEXT");
        waterMark3CustomText = wm3CustomText != null ? wm3CustomText : "";

        // 根据索引设置按钮文本
        setButtonTextByIndex();
    }

    /**
     * 根据当前水印索引更新所有按钮文本
     */
    private void setButtonTextByIndex() {
        // 水印位置
        int posIndex = waterMarkPosition.getIndex();
        // An index outside the list leaves the button's current text as it is rather than
        // throwing.
        if (posIndex >= 0 && posIndex < markposition.size()) {
            water_mark_position.setText(markposition.get(posIndex));
        }

        // 水印1内容
        if (waterMark1Content == WatermarkIndexEnum.TextContent.CUSTOM) {
            // 自定义内容：显示自定义文本，若无则显示"自定义"
            String customText = waterMark1CustomText.isEmpty() ? getString(R.string.watermark_custom) : waterMark1CustomText;
            water_mark1_spinner.setText(customText);
        } else {
            int index1 = waterMark1Content.getIndex();
            // Non-custom content indexes straight into marktext; for example index 3 shows the
            // capture-time label.
            if (index1 >= 0 && index1 < marktext.size()) {
                water_mark1_spinner.setText(marktext.get(index1));
            }
        }

        // 水印2内容
        if (waterMark2Content == WatermarkIndexEnum.TextContent.CUSTOM) {
            String customText = waterMark2CustomText.isEmpty() ? getString(R.string.watermark_custom) : waterMark2CustomText;
            water_mark2_spinner.setText(customText);
        } else {
            int index2 = waterMark2Content.getIndex();
            if (index2 >= 0 && index2 < marktext.size()) {
                water_mark2_spinner.setText(marktext.get(index2));
            }
        }

        // 水印3内容
        if (waterMark3Content == WatermarkIndexEnum.TextContent.CUSTOM) {
            String customText = waterMark3CustomText.isEmpty() ? getString(R.string.watermark_custom) : waterMark3CustomText;
            water_mark3_spinner.setText(customText);
        } else {
            int index3 = waterMark3Content.getIndex();
            if (index3 >= 0 && index3 < marktext.size()) {
                water_mark3_spinner.setText(marktext.get(index3));
            }
        }

        // 文字大小
        int sizeIndex = waterMarkTextSize.getIndex();
        if (sizeIndex >= 0 && sizeIndex < mark_text_size.size()) {
            water_mark_text_size.setText(mark_text_size.get(sizeIndex));
        }

        // 文字颜色
        int colorIndex = waterMarkTextColor.getIndex();
        if (colorIndex >= 0 && colorIndex < mark_text_color.size()) {
            water_mark_text_color.setText(mark_text_color.get(colorIndex));
        }
    }

    private void update_water_mark_byButtonText() {
    }

    /**
     * 退出时存储信息方法
     */
    private void store_LastState() {
        // Indices are saved rather than labels, so stored choices still map to the right label
        // after a language change. Note that putInt takes the value before the key, unlike
        // putBoolean and putString.
        datastore.putBoolean("WATER_MARK_SWITCH", water_mark_switch.isChecked());
        datastore.putInt(waterMarkPosition.getIndex(), "WATER_MARK_POSITION_INDEX");
        datastore.putInt(waterMark1Content.getIndex(), "WATER_MARK1_SPINNER_INDEX");
        datastore.putInt(waterMark2Content.getIndex(), "WATER_MARK2_SPINNER_INDEX");
        datastore.putInt(waterMark3Content.getIndex(), "WATER_MARK3_SPINNER_INDEX");
        datastore.putInt(waterMarkTextSize.getIndex(), "WATER_MARK_TEXT_SIZE_INDEX");
        datastore.putInt(waterMarkTextColor.getIndex(), "WATER_MARK_TEXT_COLOR_INDEX");

        // 存储自定义文本
        datastore.putString("WATER_MARK1_CUSTOM_TEXT", waterMark1CustomText);
        datastore.putString("WATER_MARK2_CUSTOM_TEXT", waterMark2CustomText);
        datastore.putString("WATER_MARK3_CUSTOM_TEXT", waterMark3CustomText);
    }

    /**
     *  销毁
     */
    @Override
    public void onDestroy() {
        super.onDestroy();

        // onPause normally runs first and has already saved; this repeats the write with the
        // current fields.
        store_LastState();
    }

    /**
     *  退后台
     */
    @Override
    public void onPause() {
        super.onPause();

        // Saving on every pause means leaving the screen, switching apps or rotating all persist
        // the current selection.
        store_LastState();
    }

}
