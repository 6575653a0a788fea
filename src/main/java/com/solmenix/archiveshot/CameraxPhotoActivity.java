/*
 * Drives a full-screen camera screen that takes photos or records video into a folder picked
 * through three menu levels under a project directory, and hands watermark text and style to
 * CameraXView with each capture. onCreate wires the views, starts the camera, and restores folder
 * choices, flash and watermark settings from PreferenceStore; onResume reloads them whenever the
 * screen returns. Picking a folder rewrites photoStorageAdress to the deepest folder that exists.
 * dealPhoto and startRecordingInternal pass that folder, with the rebuilt watermark texts and the
 * current rotation, to the camera view. Results come back through postCaptureResult and the
 * recording listener, which re-enable controls and carry out any back-press exit that was waiting.
 */
package com.solmenix.archiveshot;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.Rect;
import android.hardware.SensorManager;
import android.media.MediaActionSound;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.ImageCapture;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.Guideline;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import app.archive.Corner;
import app.archive.FileArchiveManager;
import app.archive.FileUtils;
import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.PurchaseChecker;
import app.archive.RewardedAdManager;
import app.archive.SubscriptionManager;
import app.archive.ThemeUtils;
import app.archive.UiUtils;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import widget.CameraXView;
import widget.ResizableRectangleView;

public class CameraxPhotoActivity extends AppCompatActivity implements View.OnClickListener {

    private static final String TAG="CameraxPhotoActivity";

    /**
     * Free system memory, in whole megabytes, that checkAvailableMemory requires before a
     * recording may start; 499.9 MB available truncates to 499 and fails the check.
     */
    private static final long MEMORY_THRESHOLD_MB = 500L;
    /**
     * Delay in milliseconds before the memory check runnable posted by startMemoryMonitor first
     * runs after recording starts.
     */
    static final long MEMORY_CHECK_INTERVAL = 2000L;
    /**
     * Request code that ties the audio permission request in startRecording to its answer in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_AUDIO_PERMISSION = 200;
    /**
     * Created while the activity is constructed, which happens on the main thread, so runnables
     * posted here (overlay removal, button re-enable, flash restore, recording timer, memory
     * check) run on the main thread and may touch views.
     */
    final Handler mHandler=new Handler(Looper.myLooper());
    /**
     * Cached enum values; loadAndApplyResolutionSetting searches them by ratio name to set
     * currentIndex.
     */
    private AspectRatio[] aspectRatios=AspectRatio.values();
    /**
     * Index into aspectRatios of the ratio last loaded from settings; it keeps its previous value
     * when the stored ratio matches no entry.
     */
    private int currentIndex=0;
    /**
     * Screen rotation in degrees (0, 90, 180 or 270) from calculateRotation, handed to captures
     * and recordings along with the watermark settings.
     */
    int mCurrentOrientation=0;
    /**
     * Absolute path of the folder that captures and recordings are written to; null until
     * init_dataStore or a folder pick sets it, and dealPhoto and startRecordingInternal fall back
     * to the temp project folder, or root, while it is null or empty.
     */
    private String photoStorageAdress=null;
    private PreferenceStore datastore;
    /**
     * True while the crop rectangle is shown, in which case dealPhoto passes its rect to the
     * capture; toggleCaptureMode clears it on entering video mode.
     */
    private boolean cropModeEnabled=false;
    /**
     * Boxed because it is read straight from the store, where the switch may be absent;
     * watermark_get_form_datastore treats null like true when choosing the icon.
     */
    private Boolean water_mark_able;
    private FileArchiveManager appDirectoryManager;
    /**
     * Display labels for the three watermark slots; it must hold three entries before any set
     * call, which onCreate ensures by padding.
     */
    private ArrayList<String> watermarkTexts=new ArrayList<>();
    /**
     * Actual watermark strings for the three slots, rebuilt by setWatermarkTexts_to_mapping just
     * before each capture or recording; also padded to three entries in onCreate.
     */
    private ArrayList<String> watermarkTexts_mapping=new ArrayList<>();
    private Map<String, String> watermarkTexts_map=new HashMap<>();
    /**
     * Stored choice per watermark slot, 0 to 4, decoded by get_watermark_string_form_interger; a
     * missing stored value loads as 0, which gives no text.
     */
    private int spinner1_int;
    private int spinner2_int;
    private int spinner3_int;
    private String water_mark_text_size;
    private String water_mark_text_color;
    /**
     * Enum values resolved from the stored size and colour indexes, passed unchanged to the
     * capture and recording calls.
     */
    private WatermarkIndexEnum.TextSize watermarkTextSizeEnum_cache;
    private WatermarkIndexEnum.TextColor watermarkTextColorEnum_cache;
    private String watermark_position;
    private Corner position;
    private OrientationEventListener mOrientationListener;
    private File root;
    Button bt_menu_first;
    Button bt_menu_sec;
    Button bt_menu_third;
    private ListView listView;
    private ListView listView_first;
    private ListView listView_sec;
    private ListView listView_third;
    private ImageView camera_flash_lamp;
    ImageView camera_setting;
    private ImageView camera_water_mark;
    private Spinner resolutionSpinner;
    private ConstraintLayout layout_menu_button;
    private ImageView iv_menu_button;
    private ConstraintLayout layout_listView_first;
    private ConstraintLayout layout_listView_sec;
    private ConstraintLayout layout_listView_third;
    private Guideline guideline_h_begin60dp;
    private Guideline guideline_v_end10dp;
    private Guideline guideline_v_begin10dp;
    /**
     * Popup list heights set by initpopupMenu: 100 pixels per subfolder, capped at half the screen
     * width.
     */
    private int popupWindow_first_Height;
    private int popupWindow_sec_Height;
    private int popupWindow_third_Height;
    private void showToast(String message) {
        Toast.makeText(this, message, Toast.LENGTH_SHORT).show();
    }
    ImageView v_black;
    ImageView iv_switch;
    CameraXView cxv_preview;
    ImageView iv_photo;
    ImageView iv_trim;
    ImageView ivModeSwitch;
    private View permissionPurposeBar;
    private TextView permissionPurposeMessage;
    private ResizableRectangleView cropArea;
    private LanguageManager languageManager;
    private MediaPlayer shutterSoundPlayer;
    /**
     * Kept so stopMemoryMonitor can remove the same instance that startMemoryMonitor posted.
     */
    private Runnable memoryCheckRunnable;
    private Runnable recordingTimerRunnable;
    View recordingIndicator;
    LinearLayout recordingInfoLayout;
    TextView tvMemoryWarning;
    private TextView tvRecordingTime;
    /**
     * Set and cleared only by the recording listener callbacks, not when recording is requested,
     * so it follows what the camera view reports.
     */
    boolean isRecording=false;
    /**
     * Exit flags: a back press during recording or capture sets one and waits, and the stop or
     * capture callback clears it and finishes the activity.
     */
    boolean isExitingAfterRecording=false;
    private boolean isExitingAfterCapture=false;
    private boolean isVideoMode=false;
    /**
     * Remembers that a recording start was interrupted by the audio permission request, so
     * onRequestPermissionsResult can resume it.
     */
    private boolean pendingStartRecordingAfterAudioGranted=false;
    /**
     * Wall-clock start in milliseconds, set in onRecordingStarted and read by the timer runnable.
     */
    long recordingStartTime=0L;


    private int screenHeight;
    private int screenWidth;

    /**
     * Finds and wires the camera controls. Runs from onCreate before init_dataStore, which uses
     * cxv_preview and camera_water_mark found here; the menu buttons, iv_trim and list containers
     * are looked up later in onCreate.
     */
    private void initView(){
        cxv_preview=findViewById(R.id.cxv_preview);
        // The camera view calls back at shutter time; playShutterSound decides from the stored
        // setting whether any sound plays.
        cxv_preview.setShutterListener(() -> playShutterSound());
        camera_flash_lamp=findViewById(R.id.camera_flash_lamp);
        camera_setting=findViewById(R.id.camera_setting);
        camera_water_mark=findViewById(R.id.camera_water_mark);
        layout_menu_button=findViewById(R.id.layout_menu_button);
        iv_menu_button=findViewById(R.id.iv_menu_button);
        camera_flash_lamp.setOnClickListener(this);
        camera_setting.setOnClickListener(this);
        camera_water_mark.setOnClickListener(this);
        iv_menu_button.setOnClickListener(this);
        v_black=findViewById(R.id.camera_back);
        iv_photo=findViewById(R.id.iv_photo);
        iv_switch = findViewById(R.id.iv_switch);
        v_black.setOnClickListener(this);
        ivModeSwitch = findViewById(R.id.iv_mode_switch);
        recordingInfoLayout = findViewById(R.id.recording_info_layout);
        tvRecordingTime = findViewById(R.id.tv_recording_time);
        tvMemoryWarning = findViewById(R.id.tv_memory_warning);
        recordingIndicator = findViewById(R.id.recording_indicator);
        setupModeSwitchButton();
        // One button serves both modes; handleCaptureButtonClick routes each tap by the camera
        // view's current mode.
        iv_photo.setOnClickListener(view -> handleCaptureButtonClick());

        findViewById(R.id.iv_switch).setOnClickListener(view -> switchCameraFacing());
        listView_first=findViewById(R.id.listView_first);
        listView_sec=findViewById(R.id.listView_sec);
        listView_third=findViewById(R.id.listView_third);
        // Starts with a 16:9 layout; loadAndApplyResolutionSetting later applies the stored ratio.
        resizePreviewForRatio("16:9");
        setupRecordingListener();
        // Sends the system back gesture through the same guarded exit as the on-screen back
        // button, so a running recording or capture finishes before the screen closes.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                handleCameraBackPress();
            }
        });
    }

    /**
     * Leaves the screen only when nothing is in flight. A running recording or capture is allowed
     * to finish: a flag is set, the back button is disabled, and the matching callback
     * (onRecordingStopped or onCaptureResult) later calls exitCameraActivity.
     */
    private void handleCameraBackPress() {
        // Another back press while an exit is already pending is ignored, so it neither stops the
        // recording again nor queues a second exit.
        if (isExitingAfterRecording || isExitingAfterCapture) return;

        if (isRecording) {
            isExitingAfterRecording = true;
            cxv_preview.stopRecording();
            if (v_black != null) {
                v_black.setEnabled(false);
            }
            return;
        }
        // Checked after isRecording, so a recording takes priority; in both cases the real exit
        // waits for the callback.
        if (cxv_preview != null && cxv_preview.isCapturing()) {
            isExitingAfterCapture = true;
            if (v_black != null) {
                v_black.setEnabled(false);
            }
            return;
        }
        // Idle: state is stored, the camera released and the activity finished at once.
        exitCameraActivity();
    }

    /**
     * Restores or seeds the folder menu texts, storage path, flash mode and watermark settings
     * from PreferenceStore. It must run after initView, because it touches cxv_preview and,
     * through watermark_get_form_datastore, camera_water_mark.
     */
    private void init_dataStore(){

        datastore = PreferenceStore.getInstance(this);

        // Any failure inside this block, such as a FIRST_OPEN flag that was never stored (null
        // cannot be unboxed), lands in the catch. The catch writes the fallback folder texts
        // and default watermark settings, and it clears FIRST_OPEN so the next launch takes the
        // normal path.
        try{
            // On the first open, the three menu levels are seeded from the first non-ignored
            // subfolder found at each depth: root, then that folder's first subfolder, then that
            // subfolder's first subfolder. A level without one shows "(空)".
            if(datastore.getBoolean("FIRST_OPEN")){

                // listFiles can return null, for example when root does not exist yet;
                // get_First_floder_toString then yields the empty placeholder.
                File[] root_array = root.listFiles();
                String firstButtonText,secondButtonText,thirdButtonText;

                firstButtonText=get_First_floder_toString(root_array);
                // When a level holds only the placeholder name, the File built from it is not a
                // directory unless a folder of that name exists, so the next listFiles returns
                // null and the deeper levels get the placeholder too.
                File first_floder=new File(root,firstButtonText);
                secondButtonText=get_First_floder_toString(first_floder.listFiles());
                File sec_floder=new File(first_floder,secondButtonText);
                thirdButtonText=get_First_floder_toString(sec_floder.listFiles());
                File third_floder=new File(sec_floder,thirdButtonText);
                // Photos go into the deepest of the three folders that exists, as on later opens;
                // with none, dealPhoto falls back to the temp project.
                if(first_floder.isDirectory()){
                    photoStorageAdress=(third_floder.isDirectory()?third_floder:sec_floder.isDirectory()?sec_floder:first_floder).getAbsolutePath();
                }
                datastore.putString("FIRST_BUTTON_TEXT",firstButtonText);
                datastore.putString("SECOND_BUTTON_TEXT",secondButtonText);
                datastore.putString("THIRD_BUTTON_TEXT",thirdButtonText);

                // Seeds watermark defaults, and the slot indexes 1, 2 and 3 match the values
                // watermark_defaut has just stored.
                watermark_defaut();
                spinner1_int=1;spinner2_int=2;spinner3_int=3;
                datastore.putInt(spinner1_int,"WATER_MARK1_SPINNER_INDEX");
                datastore.putInt(spinner2_int,"WATER_MARK2_SPINNER_INDEX");
                datastore.putInt(spinner3_int,"WATER_MARK3_SPINNER_INDEX");

                datastore.putBoolean("FIRST_OPEN",false);
            }else{

                // Boxed Integer: null means no flash mode was stored, and the camera view keeps
                // its own default.
                Integer flashModeValue=datastore.getInt("CAMERA_FLASH_MODE");
                if(flashModeValue!=null){
                    cxv_preview.setFlashMode(flashModeValue);
                }
                String btn1Text=datastore.getString("FIRST_BUTTON_TEXT");
                String btn2Text=datastore.getString("SECOND_BUTTON_TEXT");
                String btn3Text=datastore.getString("THIRD_BUTTON_TEXT");

                // Loads the watermark fields and icon; camera_water_mark has already been found by
                // initView.
                watermark_get_form_datastore();

                // Walks down the saved names and stops at the first level whose folder no longer
                // exists; saved A, B, C with only root/A/B on disk gives root/A/B.
                File btn1_file=new File(root,btn1Text);
                if(btn1_file.exists()){
                    photoStorageAdress=btn1_file.getAbsolutePath();
                    File btn2_file=new File(btn1_file,btn2Text);
                    if(btn2_file.exists()){
                        photoStorageAdress=btn2_file.getAbsolutePath();
                        File btn3_file=new File(btn2_file,btn3Text);
                        if(btn3_file.exists()){
                            photoStorageAdress=btn3_file.getAbsolutePath();
                        }
                    }
                }else{

                    // The first-level folder is gone, so output goes to the temp project folder
                    // (created if needed, else root) and the stored menu texts reset to the temp
                    // project plus two select-folder prompts.
                    File file=new File(root,getString(R.string.camerax_temp_project));
                    if(file.mkdirs()||file.exists()){
                        photoStorageAdress=file.getAbsolutePath();
                    }else{
                        photoStorageAdress=root.getAbsolutePath();
                    }
                    datastore.putString("FIRST_BUTTON_TEXT",getString(R.string.camerax_temp_project));
                    datastore.putString("SECOND_BUTTON_TEXT",getString(R.string.camerax_select_folder));
                    datastore.putString("THIRD_BUTTON_TEXT",getString(R.string.camerax_select_folder));
                }
            }
        }catch (Exception e){

            datastore.putString("FIRST_BUTTON_TEXT",getString(R.string.camerax_temp_project));
            datastore.putString("SECOND_BUTTON_TEXT",getString(R.string.camerax_select_folder));
            datastore.putString("THIRD_BUTTON_TEXT",getString(R.string.camerax_select_folder));
            watermark_defaut();
            spinner1_int=1;spinner2_int=2;spinner3_int=3;
            datastore.putBoolean("FIRST_OPEN",false);
        }

    }
    private Boolean fileIsExist(String filePath){
        File file=new File(filePath);
        return file.exists();
    }

    /**
     * Maps a spinner index to watermark text: 0 gives none, 1 gives the first path part below
     * root, 2 gives the second part, 3 gives the capture-time label, and 4 gives the custom text
     * for the watermark slot (1 to 3). Any other index gives an empty string.
     */
    private String get_watermark_string_form_interger(int spinnerIndex,int slot){

        // Path parts of the current storage folder below root; with storage at root/A/B, index 1
        // gives A and index 2 gives B.
        String[] watermark_file_parts=UiUtils.splitPathParts(photoStorageAdress,root.getAbsolutePath());
        if(spinnerIndex==0)return "";
        if(spinnerIndex==1)return watermark_file_parts[0];
        else if(spinnerIndex==2)return watermark_file_parts[1];
        else if(spinnerIndex==3)return new SimpleDateFormat("yyyy.MM.dd HH:mm", Locale.getDefault()).format(new Date());
        else if(spinnerIndex==4){
            if(slot==1){
                return datastore.getString("WATER_MARK1_CUSTOM_TEXT");
            }else if(slot==2){
                return datastore.getString("WATER_MARK2_CUSTOM_TEXT");
            }else if(slot==3){
                return datastore.getString("WATER_MARK3_CUSTOM_TEXT");
            }
                }
        return "";
    }
    /**
     * Recomputes the three watermark strings from the current slot choices and storage path.
     * Called right before each capture and recording so folder names and capture time are current;
     * watermarkTexts_mapping must already hold three entries, since set on a shorter list throws.
     */
    private void setWatermarkTexts_to_mapping(){
        UiUtils.splitPathParts(photoStorageAdress,root.getAbsolutePath());
        watermarkTexts_mapping.set(0,get_watermark_string_form_interger(spinner1_int,1));
        watermarkTexts_mapping.set(1,get_watermark_string_form_interger(spinner2_int,2));
        watermarkTexts_mapping.set(2,get_watermark_string_form_interger(spinner3_int,3));
    }

    /**
     * Returns the name of the first subfolder, in listing order, that is not on the ignore list,
     * or the empty placeholder for null input, an empty array or no qualifying folder. The order
     * is whatever File.listFiles returns; nothing is sorted here.
     */
    private String get_First_floder_toString(File[] files){
        if(files!=null){
            for(int i=0;i<files.length;i++){
                if(files[i].isDirectory()&&!FileUtils.isIgnoredName(files[i].getName())){
                    return files[i].getName();
                }
            }
        }
        return "(空)";
    }

    /**
     * Shows a stored folder name with a '>' prefix on one line, shortening long names in the
     * middle. The code that reads these buttons strips the '>' again before building paths or
     * storing the text.
     */
    public void init_btn_text(Button btn,String key){
        btn.setText(">"+datastore.getString(key));
        btn.setMaxLines(1);
        btn.setEllipsize(TextUtils.TruncateAt.MIDDLE);
    }

    /**
     * Records the screen size and sizes each level's popup from its subfolder count. It needs the
     * three menu buttons, so onCreate calls it after finding them, and each orientation event
     * calls it again.
     */
    private void initpopupMenu(){

        screenWidth = getResources().getDisplayMetrics().widthPixels;
        screenHeight = getResources().getDisplayMetrics().heightPixels;
        LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        // Example: 4 subfolders on a 1080-pixel-wide screen give min(400, 540) = 400;
        // getFirstLevelFolderCount returns at least 1, so a height is at least 100 unless half the
        // screen width is smaller.
        popupWindow_first_Height=Math.min(getFirstLevelFolderCount(getSelectedPath(bt_menu_first))*100,screenWidth/2);
        popupWindow_sec_Height=Math.min(getFirstLevelFolderCount(getSelectedPath(bt_menu_sec))*100,screenWidth/2);
        popupWindow_third_Height=Math.min(getFirstLevelFolderCount(getSelectedPath(bt_menu_third))*100,screenWidth/2);


    }
    /**
     * Rounds to the nearest pixel: 8 dp at density 2.75 is 22.0 + 0.5 = 22.5, truncated to 22; 3
     * dp gives 8.25 + 0.5 = 8.75, truncated to 8.
     */
    private int dpToPx(int dp) {
        float density = getResources().getDisplayMetrics().density;
        return (int) (dp * density + 0.5f);
    }

    /**
     * Re-anchors the folder menu and its three lists for the rotation from calculateRotation. At
     * 90 and 270 the menu and lists are rotated and the lists hang below the menu; at 0 and 180
     * the upright layout puts the lists to the right of the menu. The new params take effect only
     * when they are set back on each view at the end.
     */
    private void adjustMenuButtonPosition(float angle){
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) layout_menu_button.getLayoutParams();
        ConstraintLayout.LayoutParams params_listView_first = (ConstraintLayout.LayoutParams) layout_listView_first.getLayoutParams();
        ConstraintLayout.LayoutParams params_listView_second = (ConstraintLayout.LayoutParams) layout_listView_sec.getLayoutParams();
        ConstraintLayout.LayoutParams params_listView_third = (ConstraintLayout.LayoutParams) layout_listView_third.getLayoutParams();

        if (angle != 0 && angle != 180) {
            // At 90 degrees the menu sits top right (end guideline, 20 dp right margin, -20 dp top
            // margin); the three lists drop below it, end-aligned, staggered by right margins of
            // -10, 30 and 70 dp.
            if (angle == 90) {
                params.topToTop = R.id.guideline_h_begin60dp;
                params.endToEnd = R.id.guideline_v_end10dp;
                // UNSET clears a constraint, so each branch first removes the anchors used by the
                // other orientations before setting its own.
                params.startToStart = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params.leftMargin = dpToPx(0);
                params.rightMargin = dpToPx(20);
                params.topMargin = dpToPx(-20);

                layout_menu_button.setRotation(angle);

                layout_listView_first.setRotation(angle);
                params_listView_first.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.topToBottom = R.id.layout_menu_button;
                params_listView_first.endToEnd = R.id.layout_menu_button;
                params_listView_first.startToStart = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.leftMargin = dpToPx(0);
                params_listView_first.topMargin = dpToPx(10);
                params_listView_first.rightMargin = dpToPx(-10);
                layout_listView_sec.setRotation(angle);
                params_listView_second.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.topToBottom = R.id.layout_menu_button;
                params_listView_second.endToEnd = R.id.layout_menu_button;
                params_listView_second.startToStart = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.leftMargin = dpToPx(0);
                params_listView_second.topMargin = dpToPx(10);
                params_listView_second.rightMargin = dpToPx(30);
                layout_listView_third.setRotation(angle);
                params_listView_third.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.topToBottom = R.id.layout_menu_button;
                params_listView_third.endToEnd = R.id.layout_menu_button;
                params_listView_third.startToStart = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.leftMargin = dpToPx(0);
                params_listView_third.topMargin = dpToPx(10);
                params_listView_third.rightMargin = dpToPx(70);

                layout_menu_button.setRotation(angle);

                adjustAdditionalViews(angle);
            } else if (angle == 270) {
                params.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params.startToStart = R.id.guideline_v_begin10dp;
                params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                params.bottomToBottom = R.id.guideline_h_end80dp;
                params.leftMargin = dpToPx(10);
                params.topMargin = 200;

                layout_menu_button.setRotation(angle);
                layout_listView_first.setRotation(angle);
                params_listView_first.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.topToBottom = R.id.layout_menu_button;
                params_listView_first.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_first.startToStart = R.id.guideline_v_begin10dp;
                params_listView_first.leftMargin = dpToPx(0);
                params_listView_first.topMargin = dpToPx(10);
                params_listView_first.rightMargin = dpToPx(0);

                layout_listView_sec.setRotation(angle);
                params_listView_second.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.topToBottom = R.id.layout_menu_button;
                params_listView_second.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_second.startToStart = R.id.guideline_v_begin10dp;
                params_listView_second.leftMargin = dpToPx(40);
                params_listView_second.topMargin = dpToPx(10);
                params_listView_second.rightMargin = dpToPx(0);
                layout_listView_third.setRotation(angle);
                params_listView_third.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.startToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.topToTop = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.topToBottom = R.id.layout_menu_button;
                params_listView_third.endToEnd = ConstraintLayout.LayoutParams.UNSET;
                params_listView_third.startToStart = R.id.guideline_v_begin10dp;
                params_listView_third.leftMargin = dpToPx(80);
                params_listView_third.topMargin = dpToPx(10);
                params_listView_third.rightMargin = dpToPx(0);

                adjustAdditionalViews(angle);
            }
        } else {
            // Upside down keeps the menu upright
            if (angle == 180) {
                layout_menu_button.setRotation(0);

                layout_listView_first.setRotation(0);
                layout_listView_sec.setRotation(0);
                layout_listView_third.setRotation(0);

                adjustAdditionalViews(0);
            } else {
                layout_menu_button.setRotation(angle);

                layout_listView_first.setRotation(angle);
                layout_listView_sec.setRotation(angle);
                layout_listView_third.setRotation(angle);

                adjustAdditionalViews(angle);
            }

            // Upright layout: the menu sits at the top and start guidelines with no margins, and
            // the lists start 10 dp right of it, stepped down by top margins of 0, 40 and 80 dp.
            // topToBottom is cleared because the sideways branches set it.
            params.topToTop = R.id.guideline_h_begin60dp;
            params.startToStart = R.id.guideline_v_begin10dp;
            params.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params.leftMargin = dpToPx(0);
            params.rightMargin = dpToPx(0);
            params.topMargin = dpToPx(0);
            params_listView_first.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_first.topToTop = R.id.guideline_h_begin60dp;
            params_listView_first.startToEnd = R.id.layout_menu_button;
            params_listView_first.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params_listView_first.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_first.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params_listView_first.leftMargin = dpToPx(10);
            params_listView_first.topMargin = dpToPx(0);
            params_listView_first.rightMargin = dpToPx(0);
            params_listView_second.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_second.topToTop = R.id.layout_menu_button;
            params_listView_second.startToEnd = R.id.layout_menu_button;
            params_listView_second.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params_listView_second.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_second.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params_listView_second.leftMargin = dpToPx(10);
            params_listView_second.topMargin = dpToPx(40);
            params_listView_second.rightMargin = dpToPx(0);
            params_listView_third.topToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_third.topToTop = R.id.layout_menu_button;
            params_listView_third.startToEnd = R.id.layout_menu_button;
            params_listView_third.endToEnd = ConstraintLayout.LayoutParams.UNSET;
            params_listView_third.bottomToBottom = ConstraintLayout.LayoutParams.UNSET;
            params_listView_third.startToStart = ConstraintLayout.LayoutParams.UNSET;
            params_listView_third.leftMargin = dpToPx(10);
            params_listView_third.topMargin = dpToPx(80);
            params_listView_third.rightMargin = dpToPx(0);
        }

        // Writing the params back is what makes the constraint changes apply on the next layout
        // pass.
        layout_menu_button.setLayoutParams(params);
        layout_listView_first.setLayoutParams(params_listView_first);
        layout_listView_sec.setLayoutParams(params_listView_second);
        layout_listView_third.setLayoutParams(params_listView_third);

        layout_listView_third.requestLayout();
    }

    /**
     * Rotates the single-icon controls in place to match the menu; their positions are left to the
     * layout.
     */
    private void adjustAdditionalViews(float angle) {
        camera_flash_lamp.setRotation(angle);
        v_black.setRotation(angle);
        camera_water_mark.setRotation(angle);
        iv_switch.setRotation(angle);
        iv_menu_button.setRotation(angle);
    }

    /**
     * Turns a sensor angle of 0 to 359 into a screen rotation: 46 to 135 give 270, 136 to 225 give
     * 180, 226 to 315 give 90, and 0 to 45 or 316 to 359 give 0. For example 100 becomes 270 and
     * 300 becomes 90.
     */
    private int calculateRotation(int angle){
        if(angle>45&&angle<=315){
            if(angle>45&&angle<=135){
                return 270;
            }else if(angle>135&&angle<=225){
                return 180;
            }else{
                return 90;
            }
        }
        return 0;
    }

    /**
     * Counts the non-ignored subfolders of a path and never returns less than 1. The fixed prompt
     * name, a missing path, a plain file, an empty folder or a folder holding only ignored entries
     * all give 1. initpopupMenu multiplies the result by 100 for a popup height.
     */
    public int getFirstLevelFolderCount(String folderPath){
        File folder=new File(folderPath);
        if("请选择该层文件夹".equals(folder.getName())){
            return 1;
        }
        if(folder.exists()&&folder.isDirectory()){
            File[] files=folder.listFiles();
            if(files==null||files.length==0){
                return 1;
            }
            int directoryCount=0;
            for(File file:files){
                if(file.isDirectory()&&!FileUtils.isIgnoredName(file.getName())){
                    directoryCount++;
                }
            }
            if(directoryCount==0){
                return 1;
            }
            return directoryCount;
        }else{

            return 1;
        }
    }

    /**
     * Closes each visible folder list that the touch did not land in; the background touch
     * listener set in onCreate calls it on ACTION_DOWN.
     */
    private void checkAndHideListViews(MotionEvent event) {
        float x = event.getRawX();
        float y = event.getRawY();

        boolean isInsideListView_first = isTouchInsideListView(x, y, listView_first);
        boolean isInsideListView_sec = isTouchInsideListView(x, y, listView_sec);
        boolean isInsideListView_third = isTouchInsideListView(x, y, listView_third);

        if (!isInsideListView_first && listView_first.getVisibility() == View.VISIBLE) {
            listView_first.setVisibility(View.GONE);
        }
        if (!isInsideListView_sec && listView_sec.getVisibility() == View.VISIBLE) {
            listView_sec.setVisibility(View.GONE);
        }
        if (!isInsideListView_third && listView_third.getVisibility() == View.VISIBLE) {
            listView_third.setVisibility(View.GONE);
        }
    }

    /**
     * Compares raw screen coordinates with the list's visible rectangle in screen space, so both
     * sides share one coordinate system; a list that is not visible never counts as hit.
     */
    private boolean isTouchInsideListView(float x, float y, ListView listView) {
        if (listView.getVisibility() != View.VISIBLE) {
            return false;
        }

        int[] location = new int[2];
        listView.getLocationOnScreen(location);

        Rect contentRect = new Rect();
        listView.getGlobalVisibleRect(contentRect);

        return contentRect.contains((int) x, (int) y);
    }

    /**
     * Fills a level's list with the non-ignored subfolder names of folderPath and shows it. With
     * no subfolders a single message item appears and tapping it only closes the list; otherwise a
     * tap goes to onFolderItemClick together with the button's name as it was when the list
     * opened.
     */
    private void updateListViewContent(Button pressed_button,ListView selected_listView,String folderPath) {
        ArrayList<String> directoryNames = new ArrayList<>();
        File folder = new File(folderPath);

        if (folder.exists() && folder.isDirectory()){

            File[] files = folder.listFiles();
            if (files!=null) {
                for (File file : files) {
                    if (file.isDirectory()&&!FileUtils.isIgnoredName(file.getName())) {
                        directoryNames.add(file.getName());
                    }
                }
            }
        }
        if (directoryNames.isEmpty()){
            directoryNames.add(getString(R.string.camerax_no_folders_message));

            selected_listView.setAdapter(new ArrayAdapter<String>(this, R.layout.popup_textview, directoryNames));

            selected_listView.setOnItemClickListener((parent, view, position, id) -> selected_listView.setVisibility(View.GONE));
        }else {
            // Captured now, without the '>' prefix, so onFolderItemClick can tell whether the pick
            // changed this level.
            String currentName=pressed_button.getText().toString().replace(">","");
            selected_listView.setAdapter(new ArrayAdapter<String>(this,R.layout.popup_textview,directoryNames));
            selected_listView.setOnItemClickListener((parent, view, position, id) ->
                    onFolderItemClick(currentName, pressed_button, selected_listView, parent, view, position, id));
        }

        selected_listView.setVisibility(View.VISIBLE);
    }

    /**
     * Applies a pick from a folder list. A name different from the current one resets the deeper
     * buttons to the select-folder prompt, because their old names belonged to the previous
     * parent; the same name leaves them alone. The storage path is recomputed in both cases, then
     * the list closes.
     */
    void onFolderItemClick(String currentName, Button button, ListView listView, AdapterView<?> parent,
            View itemView, int itemPosition, long id) {
        String selectedName = (String) parent.getItemAtPosition(itemPosition);
        if (!selectedName.equals(currentName)) {
            button.setText(">".concat(selectedName));
            // A new parent folder invalidates the deeper levels
            if (button == bt_menu_first) {
                bt_menu_sec.setText(">" + getString(R.string.camerax_select_folder));
                bt_menu_third.setText(">" + getString(R.string.camerax_select_folder));
            } else if (button == bt_menu_sec) {
                bt_menu_third.setText(">" + getString(R.string.camerax_select_folder));
            }
        }
        // Runs even when the name is unchanged, which also saves photoStorageAdress to the store.
        updatePhotoStorageAdress_byButtonText();
        listView.setVisibility(View.GONE);
    }

    /**
     * Returns the folder whose children a level's list shows: root for level one, root/first for
     * level two, root/first/second for level three. With buttons '>A' and '>B' the second level
     * lists root/A and the third root/A/B; any button other than the first two is treated as the
     * third.
     */
    private String getSelectedPath(Button clicked_button) {
        String targetPath;

        String currentText = clicked_button.getText().toString().replace(">","");
        String firstLevelText = bt_menu_first.getText().toString().replace(">", "");
        String secondLevelText = bt_menu_sec.getText().toString().replace(">", "");

            if (clicked_button == bt_menu_first) {

                targetPath = root.getAbsolutePath();

            } else if (clicked_button == bt_menu_sec) {

                File directory = new File(root, firstLevelText);
                targetPath = directory.getAbsolutePath();

            } else {

                File firstLevelDir = new File(root, firstLevelText);
                File secondLevelDir = new File(firstLevelDir, secondLevelText);
                targetPath = secondLevelDir.getAbsolutePath();
            }

        return targetPath;
    }

    /**
     * Resolves the storage folder from the button texts, going as deep as folders exist: with
     * root/A present and root/A/B missing, the texts A, B, C give root/A. A missing first level
     * falls back to the temp project folder (created if possible) or root, and the result is saved
     * under photoStorageAdress.
     */
    private void updatePhotoStorageAdress_byButtonText() {

        String firstLevelText = bt_menu_first.getText().toString().replace(">", "");
        String secondLevelText = bt_menu_sec.getText().toString().replace(">", "");
        String thirdLevelText = bt_menu_third.getText().toString().replace(">", "");
        File firstLevelFolder = new File(root, firstLevelText);
        if (firstLevelFolder.exists()){

            photoStorageAdress = firstLevelFolder.getAbsolutePath();

            File secondLevelFolder = new File(firstLevelFolder, secondLevelText);
            if (secondLevelFolder.exists()){

                photoStorageAdress = secondLevelFolder.getAbsolutePath();

                File thirdLevelFolder = new File(secondLevelFolder, thirdLevelText);
                if (thirdLevelFolder.exists()){

                    photoStorageAdress = thirdLevelFolder.getAbsolutePath();
                }
            }
        }else {

            File tempProjectFolder = new File(root, getString(R.string.camerax_temp_project));
            if (tempProjectFolder.mkdirs() || tempProjectFolder.exists()) {
                photoStorageAdress = tempProjectFolder.getAbsolutePath();
            } else {
                photoStorageAdress = root.getAbsolutePath();
            }
        }

        datastore.putString("photoStorageAdress", photoStorageAdress);
    }
    private void setFlashLampAndShowToast(int imageResourceId, String message) {
        camera_flash_lamp.setImageResource(imageResourceId);
        showToast(message);
    }
    /**
     * Advances the camera view's flash state, then reads back the resulting mode and torch state
     * to choose the icon and toast, so they show what the camera view reports after the toggle. A
     * lit torch takes precedence over the flash mode.
     */
    private void toggleFlashMode() {
        if (cxv_preview == null || camera_flash_lamp == null) {
            return;
        }

        cxv_preview.toggleFlash();

        int currentFlashMode = cxv_preview.getFlashMode();
        boolean isTorchOn = cxv_preview.isTorchOn();

        if (isTorchOn) {
            setFlashLampAndShowToast(R.mipmap.flash_torch, getString(R.string.camerax_flash_torch));
        } else {
            // A mode outside these three leaves the icon unchanged and shows no toast.
            switch (currentFlashMode) {
                case ImageCapture.FLASH_MODE_AUTO:
                    setFlashLampAndShowToast(R.mipmap.flash_auto, getString(R.string.camerax_flash_auto));
                    break;
                case ImageCapture.FLASH_MODE_ON:
                    setFlashLampAndShowToast(R.mipmap.flash_on, getString(R.string.camerax_flash_on));
                    break;
                case ImageCapture.FLASH_MODE_OFF:
                    setFlashLampAndShowToast(R.mipmap.flash_off, getString(R.string.camerax_flash_off));
                    break;
            }
        }

        // Both the mode and the torch flag are stored so applyFlashSetting can restore them when
        // the screen returns.
        if (datastore != null) {
            datastore.putInt(currentFlashMode, "CAMERA_FLASH_MODE");
            datastore.putBoolean("CAMERA_TORCH_ENABLED", isTorchOn);
        }
    }
    /**
     * Loads the shutter click ahead of use; on any failure mediaActionSound stays null and
     * playShutterSound plays nothing.
     */
    private void initShutterSound() {
        try{
            mediaActionSound=new MediaActionSound();
            mediaActionSound.load(MediaActionSound.SHUTTER_CLICK);
        }catch (Exception e){
            mediaActionSound=null;
        }
    }
    /**
     * Plays the click only when CAMERA_SOUND_ENABLED is stored as true; an absent value counts as
     * off. Errors are swallowed, so a sound failure does not propagate out of the shutter
     * callback.
     */
    void playShutterSound() {
        try{

            // Uses its own getInstance lookup, so it does not depend on the datastore field having
            // been set.
            PreferenceStore datastore=PreferenceStore.getInstance(this);
            Boolean soundEnabled=datastore.getBoolean("CAMERA_SOUND_ENABLED");
            if(soundEnabled!=null&&soundEnabled){

                if(mediaActionSound!=null){
                    mediaActionSound.play(MediaActionSound.SHUTTER_CLICK);
                }
            }
        }catch (Exception e){

        }
    }
    /**
     * Saves folder and flash state, releases the camera view, sets RESULT_OK and finishes.
     * handleCameraBackPress calls it directly only when nothing is recording or capturing;
     * otherwise the result callbacks call it.
     */
    private void exitCameraActivity() {
        store_LastState();
        if (cxv_preview != null) {
            cxv_preview.release();
        }
        finishActivity();
        finish();
    }
    /**
     * Takes one photo into photoStorageAdress, optionally cropped to cropRect, which is in the
     * preview's pixel space with the preview size passed alongside. The capture button is disabled
     * here and re-enabled by onCaptureResult, so taps are not accepted until the result arrives.
     */
    private void dealPhoto(Rect cropRect) {
        if (photoStorageAdress == null || photoStorageAdress.isEmpty()){
            File tempProjectFolder = new File(root, getString(R.string.camerax_temp_project));
            if (tempProjectFolder.mkdirs() || tempProjectFolder.exists()) {
                photoStorageAdress = tempProjectFolder.getAbsolutePath();
            } else {
                photoStorageAdress = root.getAbsolutePath();
            }
        }

        // Runs before the check below, so the credit count read there is the count after this
        // call.
        activateRewardedEntitlementForCapture();

        // The capture goes ahead when any of the three conditions holds, one being at least one
        // rewarded credit left; otherwise only a long toast built from photo_quota_exceeded with
        // 50 is shown and nothing is captured.
        if (com.bumptech.glide.d_2.L(this) || RewardedAdManager.getInstance(this).getCreditCount() > 0
                || com.bumptech.glide.d_2.z(this) < 50) {
            setWatermarkTexts_to_mapping();

            // Scales from 100% to 80% about the centre in 10 ms and reverses once, giving a quick
            // press pulse on the shutter button.
            Animation animation = new ScaleAnimation(1.0f, 0.8f, 1.0f, 0.8f,
                    Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
            animation.setDuration(10);
            animation.setRepeatMode(Animation.REVERSE);
            animation.setRepeatCount(1);
            iv_photo.startAnimation(animation);
            // Stays disabled until onCaptureResult re-enables it 100 ms after the result.
            iv_photo.setEnabled(false);

            // Short black flash over the preview as capture feedback
            final View captureOverlay = new View(this);
            captureOverlay.setBackgroundColor(Color.BLACK);
            addContentView(captureOverlay, new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT));
            // The overlay is removed after 50 ms; the null check skips removal if it has already
            // been detached.
            mHandler.postDelayed(() -> {
                ViewGroup parent = (ViewGroup) captureOverlay.getParent();
                if (parent != null) {
                    parent.removeView(captureOverlay);
                }
            }, 50);

            // Passes the storage folder, watermark texts and style, current rotation, optional
            // crop rect and preview pixel size; the result arrives through the callback given to
            // startCamera in initCamera.
            cxv_preview.captureHD(
                    water_mark_able,
                    photoStorageAdress,
                    watermarkTexts_mapping,
                    position,
                    watermarkTextSizeEnum_cache,
                    watermarkTextColorEnum_cache,
                    mCurrentOrientation,
                    cropRect,
                    cxv_preview.getWidth(),
                    cxv_preview.getHeight());

        } else {
            Toast.makeText(this,
                    getString(R.string.photo_quota_exceeded, 50),
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Callback given to the camera view in initCamera; it hops to the UI thread because
     * onCaptureResult shows a toast and touches views.
     */
    void postCaptureResult(String errorMessage){
        runOnUiThread(() -> onCaptureResult(errorMessage));
    }

    /**
     * Pairs each ratio name stored under CAMERA_RESOLUTION with its icon;
     * loadAndApplyResolutionSetting matches stored names against ratioName.
     */
    public enum AspectRatio {
        RATIO_16_9("16:9", R.mipmap.ic_aspect_ratio_16_9),
        RATIO_4_3("4:3", R.mipmap.ic_aspect_ratio_4_3);

        private final String ratioName;
        private final int resourceId;

        AspectRatio(String ratioName, int resourceId) {
            this.ratioName = ratioName;
            this.resourceId = resourceId;
        }

        public String getRatioName() {
            return ratioName;
        }

        public int getResourceId() {
            return resourceId;
        }
    }
    private MediaActionSound mediaActionSound;

    /**
     * Left disabled while an exit after capture is pending, so nothing new starts before the
     * activity finishes.
     */
    void reEnableCaptureButton(){
        if(iv_photo!=null&&!isExitingAfterCapture){
            iv_photo.setEnabled(true);
        }
    }

    /**
     * Reports a finished capture with whatever message the camera view sent. The re-enable is
     * delayed 100 ms, and a pending back-press exit is carried out now, clearing its flag first.
     */
    void onCaptureResult(String successMessage){
        mHandler.postDelayed(this::reEnableCaptureButton, 100);
        Toast.makeText(this, successMessage, Toast.LENGTH_SHORT).show();

        if(isExitingAfterCapture){
            isExitingAfterCapture = false;
            exitCameraActivity();
        }
    }

    /**
     * Resizes the preview holder to the given ratio once the container has been laid out; the work
     * is posted because the container has no size before its first layout.
     */
    void resizePreviewForRatio(String ratio) {
        FrameLayout cameraContainer = findViewById(R.id.camera_container);
        FrameLayout aspectRatioHolder = findViewById(R.id.aspect_ratio_holder);
        if (cameraContainer != null && aspectRatioHolder != null) {
            cameraContainer.post(() -> fitAspectRatioHolder(cameraContainer, ratio, aspectRatioHolder));
        }
    }

    /**
     * Fits the largest box of the ratio inside the container and recentres the crop area;
     * heightPerWidth is height over width for a portrait screen. For 16:9 in a 1080x2000
     * container, 1080 x 16/9 = 1920 fits, giving 1080x1920; in 1080x1800 it does not, so width
     * becomes 1800 / (16/9) = 1012 and height stays 1800.
     */
    private void fitAspectRatioHolder(FrameLayout cameraContainer, String ratio, FrameLayout aspectRatioHolder) {
        int width = cameraContainer.getWidth();
        int height = cameraContainer.getHeight();
        // No size yet: nothing is changed rather than applying a zero layout.
        if (width == 0 || height == 0) {
            return;
        }
        // Any ratio string other than exactly 16:9 is treated as 4:3.
        double heightPerWidth = ratio.equals("16:9") ? 16.0 / 9.0 : 4.0 / 3.0;
        int fittedHeight = (int) (width * heightPerWidth);
        if (fittedHeight <= height) {
            height = fittedHeight;
        } else {
            width = (int) (height / heightPerWidth);
        }
        FrameLayout.LayoutParams layoutParams = (FrameLayout.LayoutParams) aspectRatioHolder.getLayoutParams();
        // The layout is touched only when the size changes, so an unchanged size triggers no
        // relayout.
        if (layoutParams.width != width || layoutParams.height != height) {
            layoutParams.width = width;
            layoutParams.height = height;
            layoutParams.gravity = Gravity.CENTER;
            aspectRatioHolder.setLayoutParams(layoutParams);
        }
        // Posted so the preview reports its new size; the crop rectangle is reset to half the
        // preview in each dimension, centred. For 1080x1920 the centre is (540, 960) and the half
        // sizes are 270 and 480, giving Rect(270, 480, 810, 1440). Posted work runs after onCreate
        // returns, by which time cropArea has been found.
        cxv_preview.post(new Runnable() {
            @Override
            public void run() {
                int centerX = cxv_preview.getWidth() / 2;
                int centerY = cxv_preview.getHeight() / 2;
                int rectWidth = cxv_preview.getWidth() / 2;
                int rectHeight = cxv_preview.getHeight() / 2;
                int halfWidth = rectWidth / 2;
                int halfHeight = rectHeight / 2;
                cropArea.setRect(new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth,
                        centerY + halfHeight));
            }
        });
    }

    /**
     * Subscribers and VIP users pass without any credit being spent; for everyone else
     * consumeCreditForCapture is called on RewardedAdManager for each capture.
     */
    final void activateRewardedEntitlementForCapture() {
        if (SubscriptionManager.getInstance(this).isSubscribed() || PurchaseChecker.getInstance(this).isVipActive()) {
            return;
        }
        RewardedAdManager.getInstance(this).consumeCreditForCapture();
    }

    /**
     * Applies a new ratio to both the layout and the camera view. The global layout listener
     * removes itself on its first call, so it fires once per change. When either container is
     * missing, the ratio goes straight to the camera view.
     */
    private void changeAspectRatio(String ratio) {
        FrameLayout cameraContainer = findViewById(R.id.camera_container);
        FrameLayout aspectRatioHolder = findViewById(R.id.aspect_ratio_holder);
        if (cameraContainer != null && aspectRatioHolder != null) {
            resizePreviewForRatio(ratio);
            cameraContainer.post(() -> {
                // Apply the ratio only once the holder has its new size
                aspectRatioHolder.getViewTreeObserver()
                        .addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                    @Override
                    public void onGlobalLayout() {
                        aspectRatioHolder.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        cxv_preview.setAspectRatio(ratio);
                    }
                });
                // Requests a layout pass, which leads to the global layout callback registered
                // above.
                aspectRatioHolder.requestLayout();
            });
            return;
        }
        cxv_preview.setAspectRatio(ratio);
    }

    /**
     * Compares free system memory in whole megabytes with the threshold: 600 MB free gives 600 >=
     * 500, true; 480 MB gives false. It runs before each recording start.
     */
    final boolean checkAvailableMemory() {
        ActivityManager activityManager = (ActivityManager) getSystemService(ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        activityManager.getMemoryInfo(memoryInfo);
        return memoryInfo.availMem / (1024L * 1024L) >= MEMORY_THRESHOLD_MB;
    }

    /**
     * Maps the colour enum to its localized label; any unlisted value shows as white.
     */
    private String getTextColorString(WatermarkIndexEnum.TextColor color) {
        switch (color) {
            case WHITE:
                return getString(R.string.watermark_color_white);
            case DARK_GRAY:
                return getString(R.string.watermark_color_dark_gray);
            case RED:
                return getString(R.string.watermark_color_red);
            case BLUE:
                return getString(R.string.watermark_color_blue);
            case GREEN:
                return getString(R.string.watermark_color_green);
            default:
                return getString(R.string.watermark_color_white);
        }
    }

    /**
     * Same mapping for text size, falling back to medium.
     */
    private String getTextSizeString(WatermarkIndexEnum.TextSize size) {
        switch (size) {
            case SMALL:
                return getString(R.string.watermark_size_small);
            case MEDIUM:
                return getString(R.string.watermark_size_medium);
            case LARGE:
                return getString(R.string.watermark_size_large);
            default:
                return getString(R.string.watermark_size_medium);
        }
    }

    /**
     * Camera mode 0 is photo, as set by toggleCaptureMode; otherwise the tap starts or stops a
     * recording depending on isRecording, which the recording callbacks keep current.
     */
    void handleCaptureButtonClick() {
        if (cxv_preview.getCameraMode() == 0) {
            dealPhoto(cropModeEnabled ? cropArea.getRect() : null);
            return;
        }
        if (!isRecording) {
            startRecording();
            return;
        }
        stopRecording();
    }

    /**
     * Shown while the audio permission dialog is pending and hidden when the answer arrives; both
     * helpers do nothing if the bar was not found.
     */
    private void hidePermissionPurposeBar() {
        if (permissionPurposeBar != null) {
            permissionPurposeBar.setVisibility(View.GONE);
        }
    }

    private void showPermissionPurposeBar() {
        if (permissionPurposeBar != null) {
            permissionPurposeBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Waits for the camera provider future on the main executor, then starts the preview with 0 as
     * the second argument and postCaptureResult as the capture result callback. A failed or
     * interrupted future is swallowed and the camera is not started.
     */
    void initCamera() {
        ProcessCameraProvider.getInstance(this).addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = ProcessCameraProvider.getInstance(this).get();
                cxv_preview.startCamera(this, 0, this::postCaptureResult);
            } catch (ExecutionException | InterruptedException e) {
            }
        }, ContextCompat.getMainExecutor(this));
    }

    /**
     * Refuses to switch cameras while recording and shows a fixed toast instead.
     */
    void switchCameraFacing() {
        if (!isRecording) {
            cxv_preview.switchCamera();
            return;
        }
        Toast.makeText(this, "录制中无法切换摄像头", Toast.LENGTH_SHORT).show();
    }

    /**
     * Turns the recording info bar with the device only while the bar is visible. Sideways
     * placement is posted so the bar's measured size is available; 0 and 180 clear its rotation
     * and offsets.
     */
    final void layoutRecordingInfoForRotation(int rotation) {
        if (recordingInfoLayout != null && recordingInfoLayout.getVisibility() == View.VISIBLE) {
            if (rotation != 0 && rotation != 180) {
                View parent = (View) recordingInfoLayout.getParent();
                if (parent != null) {
                    recordingInfoLayout.post(() -> positionRecordingInfo(parent, rotation));
                }
            } else {
                resetRecordingInfoLayout();
            }
        }
    }

    /**
     * Rotates the bar and translates it so its centre sits at the right (90) or left (any other
     * rotation) edge plus margin, at half the parent height. After a quarter turn its on-screen
     * width is infoHeight, hence infoHeight / 2 in the target. Example: parent 1080x1920, bar
     * 400x60 at left 340 and top 100, margin 22, rotation 90: target x = 1080 - 22 - 30 = 1028,
     * current centre (540, 130), translation (488, 830).
     */
    public void positionRecordingInfo(View parent, int rotation) {
        int parentWidth = parent.getWidth();
        int parentHeight = parent.getHeight();
        int infoWidth = recordingInfoLayout.getWidth();
        int infoHeight = recordingInfoLayout.getHeight();
        // Zero sizes mean the views are not measured yet; nothing is moved then.
        if (parentWidth == 0 || parentHeight == 0 || infoHeight == 0) {
            return;
        }
        int margin = dpToPx(8);
        recordingInfoLayout.setRotation(rotation);
        // Pin the rotated bar to the side edge, vertically centred
        float targetCenterX = rotation == 90 ? parentWidth - margin - infoHeight / 2.0f : margin + infoHeight / 2.0f;
        float currentCenterX = infoWidth / 2.0f + recordingInfoLayout.getLeft();
        float currentCenterY = infoHeight / 2.0f + recordingInfoLayout.getTop();
        recordingInfoLayout.setTranslationX(targetCenterX - currentCenterX);
        recordingInfoLayout.setTranslationY(parentHeight / 2.0f - currentCenterY);
    }

    /**
     * Undoes positionRecordingInfo so the bar returns to its laid-out position.
     */
    final void resetRecordingInfoLayout() {
        if (recordingInfoLayout == null) {
            return;
        }
        recordingInfoLayout.setRotation(0);
        recordingInfoLayout.setTranslationX(0);
        recordingInfoLayout.setTranslationY(0);
    }

    /**
     * Defers applyFlashSetting by 500 ms after the camera is started in onCreate or the screen
     * resumes; it is skipped when the views or the store are missing.
     */
    private void loadAndApplyFlashSetting() {
        if (cxv_preview != null && camera_flash_lamp != null && datastore != null) {
            mHandler.postDelayed(this::applyFlashSetting, 500);
        }
    }

    /**
     * Restores the stored flash state. With the torch flag set, it toggles until the torch reports
     * on, at most 4 times with 100 ms sleeps; the sleeps run on the main thread through mHandler
     * and can hold it for about 400 ms. Otherwise the stored mode is applied, the flash toggled
     * once if the torch reports on, and the icon chosen.
     */
    void applyFlashSetting() {
        try {
            Boolean torchEnabled = datastore.getBoolean("CAMERA_TORCH_ENABLED");
            if (torchEnabled != null && torchEnabled) {
                // The torch may need a few attempts while the camera is still starting
                int attempts = 0;
                while (!cxv_preview.isTorchOn() && attempts < 4) {
                    try {
                        cxv_preview.toggleFlash();
                        attempts++;
                        Thread.sleep(100);
                    } catch (Exception e) {
                        break;
                    }
                }
                camera_flash_lamp.setImageResource(R.mipmap.flash_torch);
                return;
            }
            Integer flashMode = datastore.getInt("CAMERA_FLASH_MODE");
            if (flashMode != null) {
                cxv_preview.setFlashMode(flashMode);
                if (cxv_preview.isTorchOn()) {
                    try {
                        cxv_preview.toggleFlash();
                    } catch (Exception e) {
                    }
                }
                // Any mode other than auto or on shows the off icon.
                switch (flashMode) {
                    case ImageCapture.FLASH_MODE_AUTO:
                        camera_flash_lamp.setImageResource(R.mipmap.flash_auto);
                        break;
                    case ImageCapture.FLASH_MODE_ON:
                        camera_flash_lamp.setImageResource(R.mipmap.flash_on);
                        break;
                    default:
                        camera_flash_lamp.setImageResource(R.mipmap.flash_off);
                        break;
                }
            }
        } catch (Exception e) {
            // On any failure the icon falls back to flash off.
            camera_flash_lamp.setImageResource(R.mipmap.flash_off);
        }
    }

    /**
     * Loads the stored ratio, defaulting to 16:9 when it is absent or empty, records its index and
     * applies it to the layout and the camera view. onCreate and onResume both call it, so a ratio
     * stored while the screen was paused applies on return.
     */
    private void loadAndApplyResolutionSetting() {
        String ratio = datastore.getString("CAMERA_RESOLUTION");
        if (ratio == null || ratio.isEmpty()) {
            ratio = "16:9";
        }
        for (int i = 0; i < aspectRatios.length; i++) {
            if (aspectRatios[i].getRatioName().equals(ratio)) {
                currentIndex = i;
                break;
            }
        }
        changeAspectRatio(ratio);
    }

    /**
     * Counter-rotates each child by -rotation so icons stay upright inside the group, then
     * reshapes the group: at 0 or 180 a full-width 48 dp bar along the top, at 90 or 270 a
     * full-height 48 dp column at the left. The group's params are cast to RelativeLayout params,
     * so its parent must be a RelativeLayout.
     */
    private void rotateViewGroup(ViewGroup group, int rotation) {
        for (int i = 0; i < group.getChildCount(); i++) {
            group.getChildAt(i).setRotation(-rotation);
        }
        if (rotation != 90 && rotation != 270) {
            RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
            layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_LEFT);
            layoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            layoutParams.width = RelativeLayout.LayoutParams.MATCH_PARENT;
            layoutParams.height = dpToPx(48);
            return;
        }
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) group.getLayoutParams();
        layoutParams.removeRule(RelativeLayout.ALIGN_PARENT_TOP);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        layoutParams.width = dpToPx(48);
        layoutParams.height = RelativeLayout.LayoutParams.MATCH_PARENT;
    }

    /**
     * Starts in photo mode with the camera icon and routes taps to toggleCaptureMode.
     */
    private void setupModeSwitchButton() {
        isVideoMode = false;
        ivModeSwitch.setImageResource(R.drawable.ic_camera_mode);
        ivModeSwitch.setOnClickListener(view -> toggleCaptureMode());
    }

    /**
     * Switches between photo and video and is refused while recording. Entering video sets camera
     * mode 1, clears crop mode and disables the trim button; returning to photo sets mode 0 and
     * re-enables trim but leaves crop off until it is tapped. Both directions re-apply the stored
     * ratio layout.
     */
    void toggleCaptureMode() {
        if (isRecording) {
            Toast.makeText(this, "录制中无法切换模式", Toast.LENGTH_SHORT).show();
            return;
        }
        boolean wasVideoMode = isVideoMode;
        isVideoMode = !wasVideoMode;
        if (!wasVideoMode) {
            ivModeSwitch.setImageResource(R.drawable.ic_video_mode);
            cxv_preview.setCameraMode(1);
            iv_photo.setImageResource(R.drawable.ic_video_record_ready);
            String ratio = datastore.getString("CAMERA_RESOLUTION");
            resizePreviewForRatio(ratio != null && !ratio.isEmpty() ? ratio : "16:9");
            // Cropping is only available for photos
            if (cropModeEnabled) {
                cropModeEnabled = false;
                cropArea.setVisibility(View.GONE);
            }
            iv_trim.setEnabled(false);
            return;
        }
        ivModeSwitch.setImageResource(R.drawable.ic_camera_mode);
        cxv_preview.setCameraMode(0);
        iv_photo.setImageResource(R.drawable.ic_photo_mode);
        String ratio = datastore.getString("CAMERA_RESOLUTION");
        resizePreviewForRatio(ratio != null && !ratio.isEmpty() ? ratio : "16:9");
        iv_trim.setEnabled(true);
    }

    /**
     * Registers the callbacks that keep isRecording, the timer, the memory monitor and the info
     * bar in step with the camera view's recording state. The anonymous listener is registered
     * after the CameraxRecordingListener instance.
     */
    private void setupRecordingListener() {
        cxv_preview.setRecordingListener(new CameraxRecordingListener(this));
        cxv_preview.setRecordingListener(new CameraXView.RecordingListener() {
            @Override
            public void onRecordingStarted() {
                // The timer and info bar start from the reported start, not from the tap, and the
                // bar is placed for the current rotation right away.
                isRecording = true;
                recordingStartTime = System.currentTimeMillis();
                recordingInfoLayout.setVisibility(View.VISIBLE);
                recordingIndicator.setVisibility(View.VISIBLE);
                layoutRecordingInfoForRotation(mCurrentOrientation);
                startRecordingTimer();
                startMemoryMonitor();
            }

            @Override
            public void onRecordingStopped(String message) {
                // Stops the timer and memory monitor, resets the info bar, restores the ready icon
                // and shows the view's message. A back press made during recording is carried out
                // only here, once the stop has been reported.
                isRecording = false;
                stopRecordingTimer();
                stopMemoryMonitor();
                resetRecordingInfoLayout();
                recordingInfoLayout.setVisibility(View.GONE);
                iv_photo.setImageResource(R.drawable.ic_video_record_ready);
                Toast.makeText(CameraxPhotoActivity.this, message, Toast.LENGTH_SHORT).show();
                if (isExitingAfterRecording) {
                    isExitingAfterRecording = false;
                    exitCameraActivity();
                }
            }
        });
    }

    /**
     * Schedules a CameraxLowMemoryCallback built with this activity to run MEMORY_CHECK_INTERVAL
     * (2000 ms) later; stopMemoryMonitor cancels it through the same reference.
     */
    final void startMemoryMonitor() {
        memoryCheckRunnable = new CameraxLowMemoryCallback(this);
        mHandler.postDelayed(memoryCheckRunnable, MEMORY_CHECK_INTERVAL);
    }

    /**
     * Starts video only once the audio permission is held. Without it, the purpose bar is shown,
     * the dialog follows, and startRecordingInternal then runs from onRequestPermissionsResult.
     */
    private void startRecording() {
        // Without the audio permission, the request is made and the start
        // is remembered, to be resumed in onRequestPermissionsResult.
        if (ActivityCompat.checkSelfPermission(this, "android.permission.RECORD_AUDIO") != PackageManager.PERMISSION_GRANTED) {
            pendingStartRecordingAfterAudioGranted = true;
            showPermissionPurposeBar();
            if (permissionPurposeBar != null) {
                // Request after the purpose bar has been drawn
                permissionPurposeBar.post(() -> ActivityCompat.requestPermissions(this,
                        new String[]{"android.permission.RECORD_AUDIO"}, REQUEST_AUDIO_PERMISSION));
                return;
            }
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.RECORD_AUDIO"},
                    REQUEST_AUDIO_PERMISSION);
            return;
        }
        startRecordingInternal();
    }

    /**
     * Checks memory, ensures there is a target folder, and passes the watermark setup with the
     * current rotation to the camera view before asking it to record into that folder. isRecording
     * is not set here; it changes when onRecordingStarted arrives.
     */
    private void startRecordingInternal() {
        // Low memory refuses the start with a toast and changes nothing else.
        if (!checkAvailableMemory()) {
            Toast.makeText(this, R.string.camera_memory_low, Toast.LENGTH_SHORT).show();
            return;
        }
        if (photoStorageAdress == null || photoStorageAdress.isEmpty()) {
            File tempProjectFolder = new File(root, getString(R.string.camerax_temp_project));
            if (tempProjectFolder.mkdirs() || tempProjectFolder.exists()) {
                photoStorageAdress = tempProjectFolder.getAbsolutePath();
            } else {
                photoStorageAdress = root.getAbsolutePath();
            }
        }
        setWatermarkTexts_to_mapping();
        cxv_preview.setWatermarkConfig(water_mark_able, watermarkTexts_mapping, position,
                watermarkTextSizeEnum_cache, watermarkTextColorEnum_cache, mCurrentOrientation);
        cxv_preview.startRecording(photoStorageAdress, false);
    }

    /**
     * Updates the elapsed-time label once per second as mm:ss; 125 s gives 2 minutes 5 seconds,
     * shown as 02:05. It is posted at once, reposts itself each second while isRecording is true
     * and stops rescheduling once it is false. Elapsed time is measured from recordingStartTime,
     * so lateness in the 1000 ms delays does not add up.
     */
    final void startRecordingTimer() {
        recordingTimerRunnable = new Runnable() {
            @Override
            public void run() {
                if (isRecording) {
                    int elapsedSeconds = (int) ((System.currentTimeMillis() - recordingStartTime) / 1000L);
                    int minutes = elapsedSeconds / 60;
                    int seconds = elapsedSeconds % 60;
                    tvRecordingTime.setText(String.format("%02d:%02d", minutes, seconds));
                    mHandler.postDelayed(this, 1000L);
                }
            }
        };
        mHandler.post(recordingTimerRunnable);
    }

    /**
     * Does nothing when no check is scheduled; clearing the field lets a later startMemoryMonitor
     * post a new runnable.
     */
    final void stopMemoryMonitor() {
        if (memoryCheckRunnable != null) {
            mHandler.removeCallbacks(memoryCheckRunnable);
            memoryCheckRunnable = null;
        }
    }

    /**
     * Only asks the camera view to stop; state cleanup happens in onRecordingStopped.
     */
    final void stopRecording() {
        cxv_preview.stopRecording();
    }

    /**
     * Cancels the pending tick and resets the label to 00:00; onDestroy calls it whether or not a
     * recording ran.
     */
    final void stopRecordingTimer() {
        if (recordingTimerRunnable != null) {
            mHandler.removeCallbacks(recordingTimerRunnable);
            recordingTimerRunnable = null;
        }
        tvRecordingTime.setText("00:00");
    }

    /**
     * Saves the three folder names without their '>' prefix, the storage path and the flash mode,
     * which init_dataStore restores on the next launch. exitCameraActivity and onDestroy both call
     * it; it reads bt_menu_* and cxv_preview, so those must already be found.
     */
    final void store_LastState() {
        datastore.putString("FIRST_BUTTON_TEXT", bt_menu_first.getText().toString().replace(">", ""));
        datastore.putString("SECOND_BUTTON_TEXT", bt_menu_sec.getText().toString().replace(">", ""));
        datastore.putString("THIRD_BUTTON_TEXT", bt_menu_third.getText().toString().replace(">", ""));
        datastore.putString("photoStorageAdress", photoStorageAdress);
        datastore.putInt(cxv_preview.getFlashMode(), "CAMERA_FLASH_MODE");
    }

    /**
     * Resets watermarking to defaults in memory and in the store: on, bottom left, slots showing
     * project name, folder name and capture time (indexes 1, 2, 3), medium white text. It leaves
     * the size and colour enum caches alone; watermark_get_form_datastore fills those from the
     * stored indexes.
     */
    private void watermark_defaut() {
        // Assigns the field and a local in one step; the local is stored under WATER_MARK_SWITCH
        // below.
        Boolean watermarkOn = water_mark_able = Boolean.TRUE;
        position = Corner.BOTTOM_LEFT;
        watermarkTexts.set(0, getString(R.string.watermark_project_name));
        watermarkTexts.set(1, getString(R.string.watermark_folder_name));
        watermarkTexts.set(2, getString(R.string.watermark_capture_time));
        water_mark_text_size = getString(R.string.watermark_size_medium);
        water_mark_text_color = getString(R.string.watermark_color_white);
        datastore.putString("WATER_MARK_POSITION", getString(R.string.watermark_position_bottom_left));
        datastore.putInt(WatermarkIndexEnum.Position.BOTTOM_LEFT.getIndex(), "WATER_MARK_POSITION_INDEX");
        datastore.putInt(WatermarkIndexEnum.TextSize.MEDIUM.getIndex(), "WATER_MARK_TEXT_SIZE_INDEX");
        datastore.putInt(WatermarkIndexEnum.TextColor.WHITE.getIndex(), "WATER_MARK_TEXT_COLOR_INDEX");
        datastore.putBoolean("WATER_MARK_SWITCH", watermarkOn);
        datastore.putString("WATER_MARK_TEXT_SIZE", getString(R.string.watermark_size_medium));
        datastore.putString("WATER_MARK_TEXT_COLOR", getString(R.string.watermark_color_white));
        datastore.putString("WATER_MARK1_SPINNER", getString(R.string.watermark_project_name));
        datastore.putString("WATER_MARK2_SPINNER", getString(R.string.watermark_folder_name));
        datastore.putString("WATER_MARK3_SPINNER", getString(R.string.watermark_capture_time));
        datastore.putInt(1, "WATER_MARK1_SPINNER_INDEX");
        datastore.putInt(2, "WATER_MARK2_SPINNER_INDEX");
        datastore.putInt(3, "WATER_MARK3_SPINNER_INDEX");
    }

    /**
     * Loads all watermark settings from the store into fields and updates the watermark icon.
     * Absent slot indexes become 0, and absent size, colour and position indexes fall back to
     * medium, white and bottom left. Every position other than BOTTOM_LEFT maps to the
     * bottom-right corner.
     */
    private void watermark_get_form_datastore() {
        water_mark_able = datastore.getBoolean("WATER_MARK_SWITCH");
        if (datastore.getInt("WATER_MARK1_SPINNER_INDEX") != null) {
            spinner1_int = datastore.getInt("WATER_MARK1_SPINNER_INDEX");
        } else {
            spinner1_int = 0;
        }
        // Labels for display, not the final text: index 4 shows the stored custom text itself, and
        // an index outside 0 to 4 gives an empty string.
        String text1 = spinner1_int == 0 ? getString(R.string.watermark_none)
                : spinner1_int == 1 ? getString(R.string.watermark_project_name)
                : spinner1_int == 2 ? getString(R.string.watermark_folder_name)
                : spinner1_int == 3 ? getString(R.string.watermark_capture_time)
                : spinner1_int == 4 ? datastore.getString("WATER_MARK1_CUSTOM_TEXT") : "";
        if (datastore.getInt("WATER_MARK2_SPINNER_INDEX") != null) {
            spinner2_int = datastore.getInt("WATER_MARK2_SPINNER_INDEX");
        } else {
            spinner2_int = 0;
        }
        String text2 = spinner2_int == 0 ? getString(R.string.watermark_none)
                : spinner2_int == 1 ? getString(R.string.watermark_project_name)
                : spinner2_int == 2 ? getString(R.string.watermark_folder_name)
                : spinner2_int == 3 ? getString(R.string.watermark_capture_time)
                : spinner2_int == 4 ? datastore.getString("WATER_MARK2_CUSTOM_TEXT") : "";
        if (datastore.getInt("WATER_MARK3_SPINNER_INDEX") != null) {
            spinner3_int = datastore.getInt("WATER_MARK3_SPINNER_INDEX");
        } else {
            spinner3_int = 0;
        }
        String text3 = "";
        if (spinner3_int == 0) {
            text3 = getString(R.string.watermark_none);
        } else if (spinner3_int == 1) {
            text3 = getString(R.string.watermark_project_name);
        } else if (spinner3_int == 2) {
            text3 = getString(R.string.watermark_folder_name);
        } else if (spinner3_int == 3) {
            text3 = getString(R.string.watermark_capture_time);
        } else if (spinner3_int == 4) {
            text3 = datastore.getString("WATER_MARK3_CUSTOM_TEXT");
        }
        watermarkTexts.set(0, text1);
        watermarkTexts.set(1, text2);
        watermarkTexts.set(2, text3);
        Integer sizeIndex = datastore.getInt("WATER_MARK_TEXT_SIZE_INDEX");
        // fromIndex turns the stored index back into an enum value; an absent index uses MEDIUM's
        // own index, so the default follows the enum.
        WatermarkIndexEnum.TextSize size = WatermarkIndexEnum.TextSize.fromIndex(sizeIndex != null ? sizeIndex
                : WatermarkIndexEnum.TextSize.MEDIUM.getIndex());
        Integer colorIndex = datastore.getInt("WATER_MARK_TEXT_COLOR_INDEX");
        WatermarkIndexEnum.TextColor color = WatermarkIndexEnum.TextColor.fromIndex(colorIndex != null
                ? colorIndex : WatermarkIndexEnum.TextColor.WHITE.getIndex());
        watermarkTextSizeEnum_cache = size;
        watermarkTextColorEnum_cache = color;
        Integer positionIndex = datastore.getInt("WATER_MARK_POSITION_INDEX");
        WatermarkIndexEnum.Position watermarkPosition = WatermarkIndexEnum.Position.fromIndex(positionIndex != null
                ? positionIndex : WatermarkIndexEnum.Position.BOTTOM_LEFT.getIndex());
        switch (watermarkPosition) {
            case BOTTOM_LEFT:
                position = Corner.BOTTOM_LEFT;
                break;
            default:
                position = Corner.BOTTOM_RIGHT;
                break;
        }
        // Only an explicit false shows the hidden-watermark icon; true or an absent value shows
        // the normal one.
        if (water_mark_able != null && !water_mark_able) {
            camera_water_mark.setImageResource(R.mipmap.ic_water_mark_gone);
            return;
        }
        camera_water_mark.setImageResource(R.mipmap.ic_water_mark);
    }

    /**
     * Wraps the base context with the stored language before the activity attaches it, so
     * resources fetched through this activity use that language from the start.
     */
    @Override
    public void attachBaseContext(Context context) {
        LanguageManager manager = LanguageManager.getInstance();
        manager.init(context);
        super.attachBaseContext(LanguageManager.wrapContext(context, manager.getLanguageCode(context)));
    }

    /**
     * Sets RESULT_OK for the caller; finishing is left to the code that calls it.
     */
    public void finishActivity() {
        setResult(RESULT_OK);
    }

    /**
     * Dispatches taps from the controls registered in initView and onCreate. Opening a folder
     * level rebuilds its list from disk and hides the other two list containers, so at most one
     * level's list shows at a time.
     */
    @Override
    public void onClick(View view) {
        if (view.getId() == R.id.menu_first) {
            updateListViewContent(bt_menu_first, listView_first, getSelectedPath(bt_menu_first));
            layout_listView_first.setVisibility(View.VISIBLE);
            layout_listView_sec.setVisibility(View.GONE);
            layout_listView_third.setVisibility(View.GONE);
            return;
        }
        if (view.getId() == R.id.menu_sec) {
            updateListViewContent(bt_menu_sec, listView_sec, getSelectedPath(bt_menu_sec));
            layout_listView_first.setVisibility(View.GONE);
            layout_listView_sec.setVisibility(View.VISIBLE);
            layout_listView_third.setVisibility(View.GONE);
            return;
        }
        if (view.getId() == R.id.menu_third) {
            updateListViewContent(bt_menu_third, listView_third, getSelectedPath(bt_menu_third));
            layout_listView_first.setVisibility(View.GONE);
            layout_listView_sec.setVisibility(View.GONE);
            layout_listView_third.setVisibility(View.VISIBLE);
            return;
        }
        if (view.getId() == R.id.camera_back) {
            handleCameraBackPress();
            return;
        }
        if (view.getId() == R.id.camera_flash_lamp) {
            toggleFlashMode();
            return;
        }
        // Closing the menu also hides all three lists; opening it shows only the menu buttons.
        if (view.getId() == R.id.iv_menu_button) {
            if (layout_menu_button.getVisibility() == View.VISIBLE) {
                layout_menu_button.setVisibility(View.GONE);
                layout_listView_first.setVisibility(View.GONE);
                layout_listView_sec.setVisibility(View.GONE);
                layout_listView_third.setVisibility(View.GONE);
                return;
            }
            layout_menu_button.setVisibility(View.VISIBLE);
            return;
        }
        // The settings screens are started without expecting a result; onResume reloads whatever
        // they leave in the store.
        if (view.getId() == R.id.camera_water_mark) {
            startActivity(new Intent(this, WatermarkSettings.class));
            return;
        }
        if (view.getId() == R.id.camera_setting) {
            startActivity(new Intent(this, CameraSetting.class));
            return;
        }
        // Toggles the crop rectangle; dealPhoto reads cropModeEnabled when the photo is taken.
        if (view.getId() == R.id.iv_trim) {
            cropModeEnabled = !cropModeEnabled;
            if (cropModeEnabled) {
                cropArea.setVisibility(View.VISIBLE);
                return;
            }
            cropArea.setVisibility(View.GONE);
        }
    }

    /**
     * Builds the screen in a fixed order: theme before super.onCreate, window setup before
     * setContentView, root and padded watermark lists before initView and init_dataStore, then
     * settings, menu buttons, crop area and orientation handling.
     */
    @Override
    public void onCreate(Bundle bundle) {
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(bundle);
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        String language = languageManager.getLanguageCode(this);
        LanguageManager.applyLanguage(this, language);
        // Window features must be requested before setContentView adds content; the flags drop the
        // title and the status bar.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_camerax_photo);
        // Every folder path used by the menus and captures is built under this project directory
        // inside the storage root from FileArchiveManager.
        root = new File(FileArchiveManager.getStorageRoot(this), "project");
        // Both lists are filled to three entries because later code only calls set on indexes 0 to
        // 2, which throws on a shorter list.
        while (watermarkTexts.size() < 3) {
            watermarkTexts.add("");
        }
        while (watermarkTexts_mapping.size() < 3) {
            watermarkTexts_mapping.add("");
        }
        // initView comes first because init_dataStore and the setting loaders use views found
        // there.
        initView();
        initCamera();
        init_dataStore();
        initShutterSound();
        permissionPurposeBar = findViewById(R.id.permission_purpose_bar);
        permissionPurposeMessage = findViewById(R.id.permission_purpose_message);
        if (permissionPurposeMessage != null) {
            permissionPurposeMessage.setText(getString(R.string.camera_audio_permission_purpose));
        }
        loadAndApplyResolutionSetting();
        loadAndApplyFlashSetting();
        setWatermarkTexts_to_mapping();
        // Found after init_dataStore; the calls above do not touch the menu buttons, which are
        // still null until here.
        bt_menu_first = findViewById(R.id.menu_first);
        bt_menu_sec = findViewById(R.id.menu_sec);
        bt_menu_third = findViewById(R.id.menu_third);
        iv_trim = findViewById(R.id.iv_trim);
        guideline_h_begin60dp = findViewById(R.id.guideline_h_begin60dp);
        guideline_v_end10dp = findViewById(R.id.guideline_v_end10dp);
        guideline_v_begin10dp = findViewById(R.id.guideline_v_begin10dp);
        layout_listView_first = findViewById(R.id.layout_listView_first);
        layout_listView_sec = findViewById(R.id.layout_listView_sec);
        layout_listView_third = findViewById(R.id.layout_listView_third);
        bt_menu_first.setOnClickListener(this);
        bt_menu_sec.setOnClickListener(this);
        bt_menu_third.setOnClickListener(this);
        iv_trim.setOnClickListener(this);
        init_btn_text(bt_menu_first, "FIRST_BUTTON_TEXT");
        init_btn_text(bt_menu_sec, "SECOND_BUTTON_TEXT");
        init_btn_text(bt_menu_third, "THIRD_BUTTON_TEXT");
        // Needs the three buttons found just above.
        initpopupMenu();
        cropArea = findViewById(R.id.crop_area);
        // A reset from the crop view recentres the rectangle at half the preview size in each
        // dimension, with the same arithmetic as the initial placement below.
        cropArea.setOnResetListener(() -> cxv_preview.post(new Runnable() {
            @Override
            public void run() {
                int centerX = cxv_preview.getWidth() / 2;
                int centerY = cxv_preview.getHeight() / 2;
                int rectWidth = cxv_preview.getWidth() / 2;
                int rectHeight = cxv_preview.getHeight() / 2;
                int halfWidth = rectWidth / 2;
                int halfHeight = rectHeight / 2;
                cropArea.setRect(new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth,
                        centerY + halfHeight));
            }
        }));
        // Start with a centred crop area of half the preview size
        cxv_preview.post(new Runnable() {
            @Override
            public void run() {
                int centerX = cxv_preview.getWidth() / 2;
                int centerY = cxv_preview.getHeight() / 2;
                int rectWidth = cxv_preview.getWidth() / 2;
                int rectHeight = cxv_preview.getHeight() / 2;
                int halfWidth = rectWidth / 2;
                int halfHeight = rectHeight / 2;
                cropArea.setRect(new Rect(centerX - halfWidth, centerY - halfHeight, centerX + halfWidth,
                        centerY + halfHeight));
            }
        });
        // Turns each sensor reading into a rotation, stores it for the next capture or recording,
        // recomputes popup heights and re-anchors the menu; the recording bar follows only while
        // recording. ORIENTATION_UNKNOWN readings, as when the device lies flat, are ignored.
        mOrientationListener = new OrientationEventListener(this, SensorManager.SENSOR_DELAY_NORMAL) {
            @Override
            public void onOrientationChanged(int orientation) {
                if (orientation != ORIENTATION_UNKNOWN) {
                    int rotation = calculateRotation(orientation);
                    mCurrentOrientation = rotation;
                    initpopupMenu();
                    adjustMenuButtonPosition(rotation);
                    if (isRecording) {
                        layoutRecordingInfoForRotation(rotation);
                    }
                }
            }
        };
        // Returning false leaves the touch unconsumed, so the background view's normal touch
        // handling still runs after the lists are checked.
        findViewById(R.id.popup_constraintLayout_background).setOnTouchListener((v, event) -> {
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                checkAndHideListViews(event);
            }
            return false;
        });
    }

    /**
     * Stops an active recording, cancels the timer and memory check, saves state, and releases the
     * camera view and shutter sound. store_LastState and release run here even when
     * exitCameraActivity already ran them.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (isRecording) {
            stopRecording();
        }
        stopRecordingTimer();
        stopMemoryMonitor();
        store_LastState();
        cxv_preview.release();
        if (mediaActionSound != null) {
            mediaActionSound.release();
            mediaActionSound = null;
        }
        finishActivity();
    }

    /**
     * Stops orientation updates while hidden and turns off a lit torch, but stores it as enabled
     * so applyFlashSetting relights it after onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (mOrientationListener != null) {
            mOrientationListener.disable();
        }
        if (cxv_preview != null && datastore != null) {
            boolean torchOn = cxv_preview.isTorchOn();
            datastore.putBoolean("CAMERA_TORCH_ENABLED", torchOn);
            if (torchOn) {
                cxv_preview.toggleFlash();
            }
        }
    }

    /**
     * Handles the answer to the audio request: hides the purpose bar, shows a toast on denial, and
     * resumes a start left pending by startRecording unless a recording is already running. The
     * pending start proceeds whether or not the permission was granted.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_AUDIO_PERMISSION) {
            hidePermissionPurposeBar();
            if (grantResults.length <= 0 || grantResults[0] != PackageManager.PERMISSION_GRANTED) {
                Toast.makeText(this, R.string.camera_permission_audio, Toast.LENGTH_LONG).show();
            }
            if (pendingStartRecordingAfterAudioGranted && !isRecording) {
                pendingStartRecordingAfterAudioGranted = false;
                startRecordingInternal();
                return;
            }
            pendingStartRecordingAfterAudioGranted = false;
        }
    }

    /**
     * Finishes if the language changed and the screen must be rebuilt; otherwise reloads
     * watermark, ratio and flash settings stored while another screen was in front, and turns
     * orientation updates back on when the sensor can detect them.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (LanguageManager.needsRecreate) {
            finish();
            return;
        }
        watermark_get_form_datastore();
        setWatermarkTexts_to_mapping();
        loadAndApplyResolutionSetting();
        loadAndApplyFlashSetting();
        // mOrientationListener is created in onCreate, which runs before onResume.
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }


}
