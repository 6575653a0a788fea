/*
 * Browses a template folder tree under the storage root's "mould" folder as a list, showing
 * per-folder media counts and a readable path line. Row taps, long presses, the back key and a
 * refresh message on the LiveDataBus go to listener objects that hold this fragment and act on its
 * shared state: currentDir, currentFiles, selectMode, selectedItems and the saved scroll offset.
 * Every redraw goes through showFiles, which replaces the adapter, so callers record the first
 * visible row and its pixel offset beforehand and restore them afterward. The bottom bar renames
 * one selected folder or duplicates or deletes the selection. The plus button opens a new-folder
 * dialog whose label depends on depth, and a long press on it goes to
 * BatchGenerationLongClickListener.
 */
package fragment;

import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import app.archive.NameInputDialog;
import app.archive.Dialogs;
import app.archive.FileArchiveManager;
import app.archive.FileComparator;
import app.archive.UiUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

import app.callback.TabThirdItemLongClickListener;
import app.callback.RestoreScrollRunnable;
import app.callback.BatchGenerationLongClickListener;
import app.callback.ThirdTabAdapter;
import app.callback.TabThirdItemClickListener;
import app.callback.LongPressListener;
import app.callback.LiveDataObserver;
import app.callback.TabThirdBackHandler;

import bus.LiveDataBus;

import folder.NewFolderCallback;

public class TabThirdFragment extends Fragment implements View.OnClickListener {
    public File rootDir; // 根目录
    public File currentDir;    // 当前展示的目录
    public File[] currentFiles;    // 当前展示的文件
    public MainActivity mainActivity;
    /**
     * Holds the selected paths as Strings. onClick casts each entry to String, so only paths may
     * be added here.
     */
    public final ArrayList selectedItems = new ArrayList<>();  // 已选文件夹列表
    public ThirdTabAdapter fileAdapter; // 文件列表适配器
    public ConstraintLayout bottomBar; // 底部按钮栏
    public FileArchiveManager fileUtils;   // 文件工具类
    public TextView pathText;  // 路径显示框
    public ListView fileListView;  // 文件列表
    /**
     * Holds the paths copied by the duplicate button. It is refilled from selectedItems on each
     * press and cleared when nothing is selected.
     */
    public ArrayList clipboard;    // 剪切板，用于存储要复制的文件路径
    public Boolean selectMode;//标记是否处于选择模式
    public ConstraintLayout bottomBarLayout, renameButton, copyButton, deleteButton;
    public View rootView;
    public ImageView newButton;
    /**
     * Every showFiles call sets this from computeFolderLevel: 0 at the root, plus one for each
     * nested folder.
     */
    public int folderLevel;
    public final HashMap scrollPositions = new HashMap<>();
    /**
     * This is null until saveListPosition runs; after that it holds {first visible position, pixel
     * top of the first child}.
     */
    public int[] scrollState = null;
    public Boolean pendingRefresh;
    public GestureDetector gestureDetector;
    /**
     * It starts at 1 in onCreate and goes up by one on each onResume that refreshes the list.
     */
    public Integer resumeCount;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The helper and the clipboard are created once per fragment instance, so they outlive
        // recreation of the view.
        fileUtils = new FileArchiveManager(requireContext());
        clipboard = new ArrayList<>();
        pendingRefresh = false;
        resumeCount = 1;
    }

    @Override
    public View onCreateView(
            LayoutInflater inflater,
            ViewGroup container,
            Bundle savedInstanceState
    ) {
        // 使用 LayoutInflater 解析 fragment_tab_third.xml 布局
        rootView = inflater.inflate(R.layout.fragment_tab_third, container, false);
        pathText = rootView.findViewById(R.id.frag_third_filepath);
        fileListView = rootView.findViewById(R.id.frag_third_lv_file);
        bottomBarLayout = rootView.findViewById(R.id.frag_third_bottomBar);
        bottomBar = rootView.findViewById(R.id.frag_third_bottomBar);
        newButton = rootView.findViewById(R.id.frag_third_btnnew);
        renameButton = rootView.findViewById(R.id.frag_third_btnrename);
        copyButton = rootView.findViewById(R.id.frag_third_btn_creatcopys);
        deleteButton = rootView.findViewById(R.id.frag_third_btndelete);

        UiUtils.dimChildrenWhilePressed(renameButton);
        UiUtils.dimChildrenWhilePressed(copyButton);
        UiUtils.dimChildrenWhilePressed(deleteButton);

        renameButton.setOnClickListener(this);
        copyButton.setOnClickListener(this);
        deleteButton.setOnClickListener(this);
        newButton.setOnClickListener(this);
        selectMode=false;

        newButton.setOnLongClickListener(new BatchGenerationLongClickListener(this));
        // 列表底部留出100dp的填充
        int paddingInPx = (int) (100 * getResources().getDisplayMetrics().density);
        fileListView.setPadding(0, 0, 0, paddingInPx); // 左, 上, 右, 下
        fileListView.setClipToPadding(false); //允许子项在填充区域显示

        // 检查存储卡是否已挂载
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            // 获取模板文件夹
            rootDir = new File(FileArchiveManager.getStorageRoot(getContext()), "mould");
            currentDir = rootDir;
            // 列出根目录下的文件和子目录
            currentFiles = currentDir.listFiles();
            // 显示文件列表
            showFiles(currentFiles);
        } else {
            // When storage is not mounted, rootDir and currentDir stay null and the list stays
            // empty; onResume's null checks then skip its refresh.
            Toast.makeText(requireContext(), getString(R.string.sd_card_not_mounted), Toast.LENGTH_SHORT).show();
        }

        // 设置文件列表的点击事件监听器
        fileListView.setOnItemClickListener(new TabThirdItemClickListener(this));
        fileListView.setOnItemLongClickListener(new TabThirdItemLongClickListener(this));
        gestureDetector = new GestureDetector(getContext(), new LongPressListener(this, 1));
        // The detector sees every touch, but the listener returns false, so the list's own
        // scrolling and item clicks still receive the event.
        fileListView.setOnTouchListener((v, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
        // The observer is bound to the view's lifecycle owner, so it is removed when this view is
        // destroyed and added again on the next onCreateView. The delete action posts to this same
        // key.
        LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").observe(getViewLifecycleOwner(), new LiveDataObserver(this, 2));

        return rootView;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The host must be MainActivity, or the cast fails. The back handler for this tab is
        // registered on it.
        mainActivity = (MainActivity) getActivity();
        mainActivity.set_TabThird_BackPressedCallback(new TabThirdBackHandler(this));
    }

    @Override
    public void onResume() {
        super.onResume();
        if(currentDir != null && currentFiles != null) {
            // Position and pixel offset are read before showFiles replaces the adapter, because
            // setting a new adapter puts the list back at the top.
            int index = (fileListView != null) ? fileListView.getFirstVisiblePosition() : 0;
            int top = (fileListView != null && fileListView.getChildAt(0) != null) ? fileListView.getChildAt(0).getTop() : 0;
            // The cached array is shown again rather than the directory being listed again. Folder
            // counts are recomputed from disk, but entries added or removed since then do not
            // appear.
            showFiles(currentFiles);
            if (fileListView != null)
                fileListView.setSelectionFromTop(index, top);
            resumeCount ++;
        }
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Counts files ending in .jpg, .jpeg or .mp4 in any letter case, recursing into every
     * subfolder; a non-directory or unreadable directory adds 0. For example, a folder with a.JPG,
     * b.txt and a subfolder holding c.mp4 gives 2.
     */
    public static int countMediaFiles(File directory) {
        int count = 0;
        if (directory.isDirectory()) {
            File[] files = directory.listFiles();
            if (files != null) {
                for (File file : files) {
                    if (file.isFile()) {
                        String name = file.getName().toLowerCase();
                        if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4")) {
                            count++;
                        }
                    } else if (file.isDirectory()) {
                        count += countMediaFiles(file);
                    }
                }
            }
        }
        return count;
    }

     /**
      * The title is the new-folder text followed by the prefix, the hint puts the prefix between
      * two resource strings, and the input starts empty. The entered name goes to
      * NewFolderCallback.
      */
     public void showNewFolderDialog(String prefix){
        NameInputDialog nameInputDialog = new NameInputDialog(
                getContext(),
                new NewFolderCallback(this)
        );
        String newFolderText = getString(R.string.new_folder_dialog);
        String newPrefix = getString(R.string.new_prefix);
        String nameSuffix = getString(R.string.name_suffix);
        String dialogTitle = newFolderText + prefix;
        String hint = newPrefix + prefix + nameSuffix;
        nameInputDialog.show(dialogTitle,"", hint);

     }

    /**
     * Switches selection mode on: it shows the bottom bar, hides the new button, and keeps the
     * scroll offset across the rebuild.
     */
    public void enterSelectionMode() {
        int index = fileListView.getFirstVisiblePosition();
        View v = fileListView.getChildAt(0);
        int top = (v == null) ? 0 : v.getTop();
        // Selection always starts empty when the mode is entered. selectMode is set before
        // showFiles, so the adapter created there receives this fragment with the mode already
        // true.
        selectedItems.clear();
        bottomBar.setVisibility(View.VISIBLE);
        newButton.setVisibility(View.GONE);
        selectMode = true;
        showFiles(currentFiles);
        fileListView.setSelectionFromTop(index, top);
        mainActivity.Bottom_button_Enable(1);
    }

    /**
     * Replacing the root path with one space and splitting on "/" counts the segments below the
     * root. At the root the string is " ", which is 1 piece and level 0; at root/A it is " /A",
     * which is 2 pieces and level 1.
     */
    public Integer computeFolderLevel(){
        return currentDir.getAbsolutePath()
                            .replace(rootDir.getAbsolutePath(), " ")
                            .split("/").length - 1;
    }

    public void showFiles(File[] files) {
        // This sorts the caller's array in place, so passing currentFiles reorders currentFiles
        // too.
        Arrays.sort(files, new FileComparator(0));
        ArrayList<HashMap<String, Object>> fileList = new ArrayList<>();
        ArrayList<String> imagePaths = new ArrayList<>();

        for (File file: files) {
            HashMap<String, Object> map = new HashMap<>(); // 创建一个HashMap，用于存储每个文件的属性
            map.put("filename", file.getName()); // 存储文件名
            //添加文件夹的计数逻辑
            int number = 0;
            if (file.isDirectory()) {
                number = countMediaFiles(file);
            }
            // Folders get the folder icon, and so do files other than .jpg or .jpeg. This suffix
            // check is case sensitive, unlike the one in countMediaFiles.
            if (file.isDirectory())//是文件夹，设置为文件夹图标
                map.put("icon", R.mipmap.bg_folder);
            else//文件，根据文件名最后几个字母确定是什么文件
                if (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg")) {
                map.put("icon",R.mipmap.rc_file_icon_picture);
            }
            else map.put("icon",R.mipmap.bg_folder);
            // A zero count is stored as null rather than 0, so a row map holds a number only for a
            // folder with at least one media file.
            map.put("number", (number > 0) ? Integer.valueOf(number) : null);
            if(file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg"))){
                // 如果是 JPEG 文件，添加到 imagePaths 列表
                imagePaths.add(file.getAbsolutePath());
            }
            fileList.add(map); // 将HashMap添加到ArrayList中
        }
        folderLevel = computeFolderLevel();
        // A new adapter is built on every call from the row maps and this fragment. The key array
        // and the view-id array pair up by position.
        fileAdapter = new ThirdTabAdapter(
                this,
                requireContext(),
                fileList,
                R.layout.item_file,
                new String[]{"checkbox", "filename", "icon", "number"}, // 数据源的键
                new int[]{R.id.itemCheckBox, R.id.item_tv, R.id.item_icon, R.id.item_number} // 对应的视图ID
        );
        fileListView.setAdapter(fileAdapter);
        // 更新路径显示
        String displayPath = currentDir.getAbsolutePath().replace(rootDir.getAbsolutePath(), "");
        String defaultPath;
        defaultPath = displayPath.equals("") ? getString(R.string.template_management_layer) : UiUtils.getVolumeKey(displayPath);
        defaultPath = defaultPath.replace(":", " > ");
        pathText.setText(defaultPath.replace("/", " > ")); // 将路径分隔符替换为更易读的格式
    }

    /**
     * Does nothing until saveListPosition has stored a two-element state. The restore is posted to
     * the list, so it runs after pending UI-thread work such as laying out a new adapter.
     */
    public void restoreListPosition() {
        if(fileListView != null && scrollState != null && scrollState.length == 2) {
            int position = scrollState[0];
            int offset = scrollState[1];
            fileListView.post(new RestoreScrollRunnable(this, position, offset));        }
    }

    public void saveListPosition(){
        if(fileListView != null) {
            int position = fileListView.getFirstVisiblePosition();
            View v = fileListView.getChildAt(0);
            int top = (v == null) ? 0 : v.getTop();
            scrollState = new int[]{position, top};
        }
    }


    @Override
    public void onClick(View view) {
        // Rename records the scroll position first and acts only when exactly one path is
        // selected. Zero selections and several selections each get their own message.
        if (view.getId() == R.id.frag_third_btnrename) {
            saveListPosition();
            if (selectedItems.size() == 1) {
                String oldFolderPath = (String) selectedItems.get(0);
                fileUtils.showRenameFolderDialog(1, oldFolderPath);
            }
            else if (selectedItems.size() == 0) {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.select_object_to_rename),
                        Toast.LENGTH_SHORT
                ).show();
            }
            else if (selectedItems.size() > 1) {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.select_only_one_to_rename),
                        Toast.LENGTH_SHORT
                ).show();
            }
        } else if (view.getId() == R.id.frag_third_btn_creatcopys) {
            saveListPosition();
            if (selectedItems.size() > 0) {
                // 将选中的文件路径添加到剪切板中
                clipboard.clear();
                for (int i = 0; i < selectedItems.size(); i++) {
                    clipboard.add((String) selectedItems.get(i));
                }
                // selectMode is flipped (true becomes false) before the rebuild, while
                // selectedItems keeps its contents.
                selectMode = !selectMode;
                showFiles(currentFiles);
                // 显示复制成功的消息
                Toast.makeText(
                        requireContext(),
                        getString(R.string.copied_to_clipboard),
                        Toast.LENGTH_SHORT
                ).show();
            } else {
                // Nothing selected: the earlier copy's entries are dropped, so nothing is copied.
                clipboard.clear();
                Toast.makeText(
                        requireContext(),
                        getString(R.string.select_content_to_copy),
                        Toast.LENGTH_SHORT
                ).show();
            }
            // The clipboard is non-empty only when the first branch has just filled it, because
            // the other branch clears it. Each entry is duplicated once, so two selected folders
            // mean two duplicate calls.
            if (clipboard.size() > 0) {
                for (int i = 0; i < clipboard.size(); i++) {
                    fileUtils.duplicate((String) clipboard.get(i));
                }
                // After 100 ms the directory is listed again so the copies appear, and then the
                // position saved above is restored.
                new Handler().postDelayed(() -> {
                    currentFiles = currentDir.listFiles();
                    showFiles(currentFiles);
                    restoreListPosition();
                }, 100);
            }
        } else if (view.getId() == R.id.frag_third_btndelete) {
            // 删除选中的文件或文件夹
            if (selectedItems.size() > 0) {
                // Nothing is removed until the user confirms in the dialog.
                Dialogs.showConfirmDialog(
                        requireContext(),
                        getString(R.string.delete_confirmation_title),
                        getString(R.string.delete_confirmation_message),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        () -> {
                            saveListPosition();
                            // Each selected path is passed to deleteAndEvict. The list is not
                            // rebuilt here; it is rebuilt through the refresh key this fragment
                            // observes, posted after the selection is cleared.
                            for (Object path : selectedItems) com.bumptech.glide.c_2.deleteAndEvict((String) path);
                            selectedItems.clear();
                            LiveDataBus.INSTANCE.with("TAB_THIRD_FRAGMENT_FLODER_REFURBISH").post(true);
                        }
                );
            } else {
                Toast.makeText(
                        requireContext(),
                        getString(R.string.select_files_to_delete),
                        Toast.LENGTH_SHORT).show();
            }
        } else if(view.getId() == R.id.frag_third_btnnew){

            // Shrinks the button to 70% around its center for 100 ms as press feedback. The scale
            // does not stay applied once the animation ends.
            Animation scaleAnimation = new ScaleAnimation(
                    1.0f,0.7f,
                    1.0f,0.7f,
                    Animation.RELATIVE_TO_SELF,0.5f,
                    Animation.RELATIVE_TO_SELF, 0.5f
            );
            // 设置动画时长（毫秒）
            scaleAnimation.setDuration(100);
            // 应用动画到指定View
            newButton.startAnimation(scaleAnimation);

            // This is the same depth as computeFolderLevel. root/A/B gives " /A/B", which is 3
            // pieces and level 2, so a project folder is still allowed; root/A/B/C gives level 3
            // and the limit message.
            int currentDirLevel = currentDir.getAbsolutePath()
                    .replace(rootDir.getAbsolutePath(), " ")
                    .split("/").length - 1;
            // 壳文件夹 和 分镜文件夹都可以
            if(currentDirLevel == 0) {
                showNewFolderDialog(getString(R.string.project_template));
            } else if (currentDirLevel == 1 || currentDirLevel == 2) {
                showNewFolderDialog(getString(R.string.project_folder));
            } else {
                // 显示提示框提示无法创建更多文件夹
                Toast.makeText(
                    requireContext(),
                    getString(R.string.folder_level_limit_exceeded),
                    Toast.LENGTH_SHORT
                ).show();
            }
        }
    }
}
