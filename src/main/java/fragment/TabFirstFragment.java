/*
 * Shows the project folder tree under the storage root's "project" directory as a RecyclerView
 * list, and offers a multi-select mode whose bottom bar exports, deletes, moves, renames,
 * batch-names, compresses, zip-shares and reorders the selected entries. Navigation state lives in
 * rootDir, currentDir, currentFiles and level. loadDirectory sorts a listing with FileOrderUtils,
 * turns it into FileItem rows with buildFileItems, submits them to the adapter and refreshes the
 * path text and the cached folder and file lists. onClick dispatches every button by view id
 * against the shared selectedPaths list. Scroll state is captured as a position and offset pair
 * before reloads and reapplied through the layout manager afterwards.
 */
package fragment;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.shapes.RectShape;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;
import androidx.recyclerview.widget.DividerItemDecoration;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.gallery.FileListAdapter;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;
import com.bumptech.glide.c_2;

import app.archive.FileUtils;
import archive.DismissClickListener;
import app.archive.DialogClickListener;
import app.archive.NameInputDialog;
import archive.MoveCheckResult;
import app.archive.PurchaseChecker;
import app.archive.Dialogs;
import app.archive.FileArchiveManager;
import app.archive.ThemeUtils;
import app.archive.UiUtils;
import app.archive.ZipTask;

import auth.AuthKickedObserver;
import auth.SessionStore;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;

import model.FileItem;

import app.callback.PressFeedbackTouchListener;
import app.callback.SortModeClickListener;
import app.callback.LongPressListener;
import app.callback.ReplaceOrSkipClickListener;
import app.callback.NewFolderCallback;
import app.callback.BatchGenLongClickListener;
import app.callback.TabFirstHolder;
import app.callback.RenameRuleObserver;
import app.callback.TabFirstCallbacks;
import app.callback.CopyFilesRunnable;

import order.FileOrderUtils;
import util.StringUtils;
import toast.ToastHelper;
import app.config.AppConfig;
import bus.LiveDataBus;

public class TabFirstFragment extends Fragment implements View.OnClickListener, Observer {

    /**
     * Kept as a field so the first visible row and its offset can be read and restored around list
     * reloads; the scroll helpers return 0 or do nothing while it is still null.
     */
    public LinearLayoutManager layoutManager;
    // 模板目录
    public File mouldDir;
    /**
     * Bottom-bar buttons looked up in onCreateView; each one is also dimmed while pressed and
     * routes its click to onClick.
     */
    public ConstraintLayout bottomBar,exportButton,deleteButton,moveButton,chooseAllButton;
    public ConstraintLayout renameButton,chooseMoreButton,backButton, batchNamingButton, zipShareButton;
    public ConstraintLayout foldCompressButton;
    public ConstraintLayout bottomBarMore;
    public View tabBar;
    public RecyclerView recyclerView;
    public TextView pathText;
    /**
     * Boxed flag that stays null until onCreateView sets it to false before setupDirectory runs;
     * updateMoveButtons and handleBack unbox it, so they depend on that order.
     */
    public Boolean selectionMode;
    /**
     * Absolute paths of the checked entries, in the order they were added. Entering or leaving
     * selection mode clears it, choose-all fills it in currentFiles order, and rename and batch
     * naming need exactly one entry.
     */
    public final ArrayList<String> selectedPaths = new ArrayList<>();
    // 选择框底部排序按钮
    public View orderBarSide;
    public ConstraintLayout moveUpButton, moveDownButton;
    public ImageView moveUpImage, moveDownImage,accountImage;
    public ArrayList<File> subFolders; // 缓存当前目录下的子文件夹列表（排序用）
    public ArrayList<File> childFiles; // 缓存当前目录下的子文件列表

    // 列表的手势检测器
    public GestureDetector gestureDetector;
    private HashMap<String, Boolean> folderEncryptionStates = new HashMap<>();
    private HashMap<String, Boolean> unGetpOrZipStates = new HashMap<>();
    public FileArchiveManager fileHelper;
    public FragmentActivity activity;
    /**
     * Starts at 1 in onCreate and goes up by one on each onResume that reloads the current
     * directory.
     */
    public Integer resumeCount;
    // 主界面对象
    public MainActivity mainActivity;
    // 显示项目文件的列表适配器
    public FileListAdapter fileAdapter;
    public ImageView newButtonImage;
    /**
     * The inflated root view, kept so other code can reach views after onCreateView returns.
     */
    public View rootView_;
    public String pendingName;

    /**
     * Empty public constructor, which the fragment framework needs to re-create the fragment from
     * saved state.
     */
    public TabFirstFragment() {}

    // 按目录路径保存的滚动位置（位置和偏移）
    public final HashMap<String, int[]> scrollPositions = new HashMap<>();

    /**
     * Runs before onCreateView, so fileHelper and mouldDir already exist when the first click
     * arrives. mouldDir is the "mould" directory under the storage root, whose subfolder names
     * become the choices in the new-project dialog at depth 0.
     */
    @Override
    public final void onCreate(@Nullable android.os.Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        fileHelper = new FileArchiveManager(requireContext());
        mouldDir = new File(FileArchiveManager.getStorageRoot(getContext()), "mould");
        resumeCount = 1;
    }

    /**
     * Inflates the layout, wires every button to onClick, builds the adapter and its helper
     * callbacks, resolves the sort-bar colours, then loads the root directory and subscribes to
     * the bus events. The adapter must exist before setupDirectory runs, because setupDirectory
     * writes the adapter's callbacks without a null check.
     */
    @SuppressLint("ClickableViewAccessibility")
    @Override
    public final View onCreateView(@NonNull LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable android.os.Bundle savedInstanceState) {
        // Stored so the compress branch in onClick can reach the application context for its
        // toasts.
        activity = getActivity();
        // 使用 LayoutInflater 动态加载 Fragment 的布局文件
        View rootView = inflater.inflate(R.layout.fragment_tab_first, container, false);
        rootView_ = rootView;

        // 设置返回按钮点击事件
        rootView.findViewById(R.id.back).setOnClickListener(this);
        // back_root jumps straight to the root directory, and bg_leading_in opens the gallery for
        // the current directory; both are handled in onClick.
        rootView.findViewById(R.id.back_root).setOnClickListener(this);
        rootView.findViewById(R.id.bg_leading_in).setOnClickListener(this);

        pathText = rootView.findViewById(R.id.tv_filepath);
        newButtonImage = rootView.findViewById(R.id.frag_first_btnnew);

        // 设置项目列表控件
        recyclerView = rootView.findViewById(R.id.rv_file);

        // 设置线性布局管理器，以垂直列表方式显示内容
        // 将 layoutManager 存到成员变量，便于后续刷新后恢复滚动位置（使用 restoreScrollPosition）
        layoutManager = new LinearLayoutManager(requireContext());
        recyclerView.setLayoutManager(layoutManager);

        // 设置 RecyclerView 的分隔线，使用黑色细线分隔条目
        ShapeDrawable divider = new ShapeDrawable(new RectShape());
        // A 1 px rectangle painted opaque black serves as the line drawn between rows.
        divider.setIntrinsicHeight(1);
        divider.getPaint().setColor(0xFF000000);

        DividerItemDecoration dec = new DividerItemDecoration(requireContext(), DividerItemDecoration.VERTICAL);

        dec.setDrawable(divider);
        recyclerView.addItemDecoration(dec);

        // 配置适配器
        fileAdapter = new FileListAdapter(this);
        // The adapter gets helper objects that hold this fragment, so its row events reach the
        // fragment's public fields and methods.
        fileAdapter.selectionHolder = new NewFolderCallback(this);

        // 底部“添加项目”footer 的回调
        fileAdapter.footerCallback = new TabFirstCallbacks(this);

        recyclerView.setAdapter(fileAdapter);

        // AppBar 和底部栏引用
        tabBar = rootView.findViewById(R.id.rg_tab_bar);
        foldCompressButton = rootView.findViewById(R.id.im_fold_compress);
        bottomBar = rootView.findViewById(R.id.bottomBar);
        bottomBarMore = rootView.findViewById(R.id.bottomBar_more);
        orderBarSide = rootView.findViewById(R.id.order_bar_side);
        moveUpButton = rootView.findViewById(R.id.tab_first_btn_move_up);
        moveDownButton = rootView.findViewById(R.id.tab_first_btn_move_down);
        moveUpImage = rootView.findViewById(R.id.img_move_up);
        moveDownImage = rootView.findViewById(R.id.img_move_down);

        CheckBox checkBox = rootView.findViewById(R.id.itemCheckBox);
        moveButton = rootView.findViewById(R.id.btnMove);

        // 账户按钮
        accountImage = rootView.findViewById(R.id.image_btn_account);
        chooseAllButton = rootView.findViewById(R.id.tab_first_btn_choose_all);
        renameButton = rootView.findViewById(R.id.tab_first_btn_rename);
        zipShareButton = rootView.findViewById(R.id.im_zip_share);
        deleteButton = rootView.findViewById(R.id.btnDelete);
        exportButton = rootView.findViewById(R.id.btnexport);
        chooseMoreButton = rootView.findViewById(R.id.choose_more);
        backButton = rootView.findViewById(R.id.btnBack);
        batchNamingButton = rootView.findViewById(R.id.im_batch_naming);
        // Each bottom-bar button dims its children while pressed, giving touch feedback on top of
        // the click handling in onClick.
        UiUtils.dimChildrenWhilePressed(deleteButton);
        UiUtils.dimChildrenWhilePressed(chooseAllButton);
        UiUtils.dimChildrenWhilePressed(renameButton);
        UiUtils.dimChildrenWhilePressed(exportButton);
        UiUtils.dimChildrenWhilePressed(chooseMoreButton);
        UiUtils.dimChildrenWhilePressed(moveButton);
        UiUtils.dimChildrenWhilePressed(backButton);
        UiUtils.dimChildrenWhilePressed(batchNamingButton);
        UiUtils.dimChildrenWhilePressed(zipShareButton);
        UiUtils.dimChildrenWhilePressed(foldCompressButton);

        // 设置排序按钮图标的主题颜色和按压效果
        if (getContext() != null && moveUpImage != null && moveDownImage != null) {
            Context ctx = requireContext();

            int[] themeColors = ThemeUtils.themeColors;

            int themeId = ThemeUtils.getThemeIndex(ctx);    // 获取主题ID

            // 设置图标颜色
            int colorMove = ContextCompat.getColor(ctx,
                    (themeId >= 0 && themeId < 7) ? themeColors[themeId] : themeColors[0]);
            moveUpImage.setColorFilter(colorMove, PorterDuff.Mode.SRC_IN);
            moveDownImage.setColorFilter(colorMove, PorterDuff.Mode.SRC_IN);

            // Each sort button gets its own pressed background (top or bottom half of the bar) and
            // the icon it should react with.
            moveUpButton.setOnTouchListener(new PressFeedbackTouchListener(moveUpButton, R.drawable.order_bar_press_top, moveUpImage));
            moveDownButton.setOnTouchListener(new PressFeedbackTouchListener(moveDownButton, R.drawable.order_bar_press_bottom, moveDownImage));
        }

        // Click listeners are attached outside the colour guard, so the sort buttons still work
        // even if the icons were not themed.
        moveUpButton.setOnClickListener(this);
        moveDownButton.setOnClickListener(this);
        pathText.setOnClickListener(this);

        // 设置底部栏按钮事件
        rootView.findViewById(R.id.btnexport).setOnClickListener(this);
        rootView.findViewById(R.id.btnDelete).setOnClickListener(this);
        rootView.findViewById(R.id.btnMove).setOnClickListener(this);
        rootView.findViewById(R.id.tab_first_btn_rename).setOnClickListener(this);
        rootView.findViewById(R.id.tab_first_btn_choose_all).setOnClickListener(this);
        rootView.findViewById(R.id.choose_more).setOnClickListener(this);
        rootView.findViewById(R.id.btnBack).setOnClickListener(this);
        rootView.findViewById(R.id.im_batch_naming).setOnClickListener(this);
        newButtonImage.setOnClickListener(this);
        accountImage.setOnClickListener(this);
        foldCompressButton.setOnClickListener(this);
        zipShareButton.setOnClickListener(this);

        // 绑定添加按钮的长按监听器
        newButtonImage.setOnLongClickListener(new BatchGenLongClickListener(this));

        // 添加底部padding（高度和底部填充）
        int bottomPaddingDp = 100; // 底部留白高度
        // Converts 100 dp to pixels with the screen density; at a density of 2.75 that is 275 px.
        // Turning off clipToPadding lets rows scroll through that padding, so the last row can be
        // scrolled clear of the bottom bar area.
        int bottomPaddingPx = (int) (bottomPaddingDp * getResources().getDisplayMetrics().density);
        recyclerView.setPadding(0, 0, 0, bottomPaddingPx);
        recyclerView.setClipToPadding(false);

        // 非选择模式为默认状态
        selectionMode = false;

        // 初始化根目录状态
        setupDirectory();

        // 注册事件监听（随视图的生命周期，视图重建时不会重复注册）
        LiveDataBus bus = LiveDataBus.INSTANCE;
        // Each observer is bound to the view lifecycle owner, so LiveData removes it when the view
        // is destroyed and a rebuilt view registers a fresh set. The integer given to
        // TabFirstHolder selects which of its handlers reacts to that event key.
        bus.with("PhotoViewActivity_onDestory")
                .observe(getViewLifecycleOwner(), new TabFirstHolder(this, 0));
        bus.with("REWARDED_AD_CREDIT_CHANGED").observe(getViewLifecycleOwner(), new AuthKickedObserver(this, 2));
        bus.with("Image_rotated")
                .observe(getViewLifecycleOwner(), new TabFirstHolder(this, 1));
        bus.with("NEW_PROJECT_NAME")
                .observe(getViewLifecycleOwner(), new TabFirstHolder(this, 2));
        bus.with("PHOTO_BATCH_RENAME_RULE")
                .observe(getViewLifecycleOwner(), new RenameRuleObserver(this));
        bus.with("TAB_fIRST_FRAGMENT_COPY_MOULD")
                .observe(getViewLifecycleOwner(), new TabFirstHolder(this, 3));

        bus.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH")
                .observe(getViewLifecycleOwner(), new TabFirstHolder(this, 4));

        // Runs setupDirectory again once the observers are in place; each call resets currentDir
        // to rootDir, reloads the listing and installs a new GestureDetector and touch listener.
        setupDirectory();

        return rootView;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Only the observer registered as this fragment is removed. The other bus observers are
        // tied to the view's lifecycle.
        LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").removeObserver(this);
    }

    /**
     * Re-reads currentDir from disk so that changes made on other screens appear, then puts the
     * scroll position back. It skips the reload until setupDirectory has filled currentDir and
     * currentFiles. The back-press callback is installed again on every resume.
     */
    @Override
    public final void onResume() {
        super.onResume();
        if (currentDir != null && currentFiles != null) {
            int position = getFirstVisiblePosition();
            int offset = getFirstVisibleOffset();
            loadDirectory(currentFiles = currentDir.listFiles(), selectionMode);
            if (Boolean.TRUE.equals(selectionMode)) {
                // 刷新所有项的选中状态
                if (fileAdapter != null) {
                    // The "payload_checkbox" payload lets the adapter rebind only the checkbox
                    // state of each row instead of the whole row.
                    int size = fileAdapter.differ.getCurrentList().size();
                    if (size > 0) {
                        fileAdapter.notifyItemRangeChanged(0, size, "payload_checkbox");
                    }
                }
            }
            // The clamp covers a list that shrank while the screen was away; a saved position of
            // 12 against 5 rows becomes 4.
            restoreScrollPosition(clampPosition(position), offset);
            resumeCount = resumeCount + 1;
        }
        MainActivity main = mainActivity;
        if (main != null) {
            main.setBackPressedCallback(new SessionStore(this, 28));
        }
    }

    @Override
    public final void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Casts the host activity to MainActivity, so the fragment has to be hosted there; the
        // cast throws ClassCastException for any other activity.
        mainActivity = (MainActivity) getActivity();
        mainActivity.setBackPressedCallback(new SessionStore(this, 28));
    }

    /**
     * Sorts the given listing by the rules FileOrderUtils keeps for currentDir, stores it back
     * into currentFiles, recomputes level, submits the rows, rewrites the path label, refreshes
     * the cached folder and file lists and updates the sort buttons. A null array, as listFiles
     * returns for an unreadable directory, is treated as an empty listing.
     */
    public final void loadDirectory(File[] files, Boolean selectionMode) {
        if (files == null) files = new File[0];

        // The ArrayList copy gives FileOrderUtils a resizable list to sort and keeps the caller's
        // array unchanged.
        ArrayList<File> list = new ArrayList<>(Arrays.asList(files));

        // 使用模块处理排序
        FileOrderUtils.sortFiles(currentDir, list);
        // currentFiles now holds the sorted order, which choose-all and checkMove later walk.
        currentFiles = list.toArray(new File[0]);

        // 更新 UI 状态
        level = getDepth();

        // 将文件数据交给适配器
        if (fileAdapter != null) {
            fileAdapter.setSelectionMode(selectionMode);

            ArrayList<FileItem> fileItems = buildFileItems(list);
            // level is updated before this line because buildFileItems picks icons from it. The
            // second argument is true only at the root level when PurchaseChecker reports no
            // active VIP.
            fileAdapter.submitFiles(fileItems, level == 0 && !PurchaseChecker.getInstance(requireContext()).isVipActive());
        }

        // 更新路径文本
        String relativePath = currentDir.getAbsolutePath().replace(rootDir.getAbsolutePath(), "");
        // The relative path is empty only at the root, which shows a fixed label. Deeper paths go
        // through UiUtils.getVolumeKey, and each ':' and '/' is then turned into " > ".
        if (relativePath.equals("")) {
            relativePath = getString(R.string.tab_first_project_management_level); // 第一层级
        } else {
            relativePath = UiUtils.getVolumeKey(relativePath);
        }
        pathText.setText(relativePath.replace(":", " > ").replace("/", " > "));

        // 缓存子文件夹列表供排序逻辑使用
        subFolders = new ArrayList<>(FileOrderUtils.listSubFolders(currentDir));

        // 缓存子文件列表
        childFiles = new ArrayList<>(FileOrderUtils.listChildFiles(currentDir));

        // 统一刷新底部按钮状态
        updateMoveButtons(false);
    }

    /**
     * Points rootDir and currentDir at "project" under the storage root and loads it, but only
     * while external storage is mounted; otherwise it shows a toast and leaves the directory
     * fields as they were. The adapter callbacks and the gesture detector are set up in both
     * cases.
     */
    public final void setupDirectory() {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            rootDir = new File(FileArchiveManager.getStorageRoot(getContext()), "project");
            currentDir = rootDir;
            currentFiles = currentDir.listFiles();
            loadDirectory(currentFiles, selectionMode);
        } else {
            StringUtils.showToast(TabFirstFragment.this, R.string.sd_card_not_mounted, requireContext(), 0);
        }

        // 将回调函数与适配器链接起来
        fileAdapter.rewardedCallback = new TabFirstCallbacks(this);
        fileAdapter.fallbackCallback = new TabFirstCallbacks(this);

        //  初始化 GestureDetector
        gestureDetector = new GestureDetector(getContext(), new LongPressListener(this, 0));
        // The touch listener passes every event to the detector and returns false, so the
        // RecyclerView still scrolls and handles item clicks normally while LongPressListener
        // watches the same gestures.
        recyclerView.setOnTouchListener((view, event) -> {
            gestureDetector.onTouchEvent(event);
            return false;
        });
    }

    /**
     * Re-sorts the cached currentFiles without listing the disk again, which is enough after a
     * reorder because only the order changes, not which entries exist. It leaves level and the
     * path label untouched and does nothing while any of its inputs is missing.
     */
    public final void refreshList() {
        // 刷新当前目录列表：重新排序缓存的文件列表并更新适配器
        if (currentDir == null || currentFiles == null || fileAdapter == null) return;
        ArrayList<File> list = new ArrayList<>(Arrays.asList(currentFiles));
        FileOrderUtils.sortFiles(currentDir, list);
        currentFiles = list.toArray(new File[0]);
        // 将最新文件交给适配器并刷新
        ArrayList<FileItem> fileItems = buildFileItems(list);
        fileAdapter.submitFiles(fileItems, level == 0 && !PurchaseChecker.getInstance(requireContext()).isVipActive());

        // 更新缓存和按钮状态
        subFolders = new ArrayList<>(FileOrderUtils.listSubFolders(currentDir));

        childFiles = new ArrayList<>(FileOrderUtils.listChildFiles(currentDir));
        updateMoveButtons(false);
    }

    /**
     * 根据当前选择更新上移/下移按钮的显示与可用性；
     * 不可移动时隐藏排序栏，并在需要时提示原因
     */
    public final void updateMoveButtons(boolean showToast) {
        // Returns early outside selection mode, and also when the sort bar view was not found in
        // the layout.
        if(orderBarSide == null || !selectionMode)return;

        //  获取移动状态
        MoveCheckResult moveCheckResult = FileOrderUtils.checkMove(Arrays.asList(currentFiles), selectedPaths);

        // 可用消息字段
        String message = moveCheckResult.message;
        boolean allowed = moveCheckResult.allowed;

        if (allowed) {
            orderBarSide.setVisibility(View.VISIBLE);
            // Moving up needs the selected block not to start at the top.
            moveUpButton.setEnabled(allowed && moveCheckResult.first > 0);
            moveDownButton.setEnabled(false);

            // Moving down is allowed only while the selection's last position is not the last entry in
            // the order list. Mode 2 uses the folder order and any other mode uses the file order. For
            // example, position 3 in a list of 4 cannot move down.
            moveDownButton.setEnabled(allowed
                    && (moveCheckResult.last + 1 < (moveCheckResult.mode == 2 ? FileUtils.listFolderOrder(currentDir).size() : FileUtils.listFileOrder(currentDir).size())));
        } else {
            // When the selection cannot be moved, the whole sort bar is hidden rather than showing
            // disabled buttons.
            orderBarSide.setVisibility(View.GONE);
            //利用message进行toast弹窗提示。
            if (showToast && message != null && !selectedPaths.isEmpty()) {
                // The message is a string resource name looked up at runtime; getIdentifier
                // returns 0 when no such resource exists, and then no toast is shown.
                int resId = getResources().getIdentifier(message, "string", requireContext().getPackageName());
                if (resId != 0) {
                    StringUtils.showToast(TabFirstFragment.this, resId, requireContext(), 0);
                }
            }
        }
    }

    /**
     * Counts .jpg, .jpeg and .mp4 files through the whole subtree, ignoring letter case. For
     * example, a folder holding a.JPG, b.mp4, d.png and sub/c.jpeg gives 3.
     */
    public static int countMediaFiles(File dir) {
        // 递归统计目录内所有 .jpg/.jpeg/.mp4 文件个数
        if (!dir.isDirectory()) {
            return 0; // 不是目录则直接返回 0
        }
        int count = 0; // 初始化计数器为 0
        File[] files = dir.listFiles(); // 列出当前目录下的所有文件/直接文件夹
        if (files == null) return 0; // 如果无法列出目录内容则返回 0

        // 遍历该目录中的所有文件和文件夹
        for (File file : files) {
            if (file.isFile()) {
                String name = file.getName().toLowerCase(); // 获取并小写化文件名以便进行不区分大小写的检查
                // 如果文件名以“.jpg”、“.jpeg”或“.mp4”结尾，则计数器递增
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4")) {
                    count++; // 找到媒体文件时递增计数器
                }
            } else if (file.isDirectory()) {
                // 发现子文件夹，递归累加
                count += countMediaFiles(file);
            }
        }

        return count; // 返回找到的媒体文件总数
    }

    /**
     * Flattens the selected paths into a list of files: directories are walked recursively, plain
     * files are kept when c_2.isExportable accepts them, and paths that are neither (for example,
     * deleted since selection) are skipped. The result follows selectedPaths order, then listFiles
     * order inside each folder.
     */
    public static ArrayList<File> collectMediaFiles(ArrayList<String> paths) {
        ArrayList<File> list = new ArrayList<>();
        for (String p : paths) {
            File f = new File(p);
            if (f.isDirectory()) collectMediaRecursive(f, list);
            else if (f.isFile() && c_2.isExportable(f)) list.add(f);
        }
        return list;
    }

    /**
     * Depth-first walk that appends into the caller's list instead of returning a new one; a
     * directory that cannot be listed adds nothing.
     */
    public static void collectMediaRecursive(File dir, ArrayList<File> list) {
        File[] files = dir.listFiles(); if (files==null) return;
        for (File f: files) {
            if (f.isDirectory()) collectMediaRecursive(f, list);
            else if (f.isFile() && c_2.isExportable(f)) list.add(f);
        }
    }

    // 导出时目标中已有同名文件：替换或跳过
    private void askReplaceOrSkip() {
        // The positive and negative buttons build the same listener type with 1 and 0. The dialog
        // has no cancel button, and closing it with back or an outside touch calls neither
        // listener.
        new AlertDialog.Builder(requireContext())
                .setTitle(getString(R.string.file_exists))
                .setMessage(getString(R.string.file_exists_replace_all))
                .setPositiveButton(getString(R.string.replace), new ReplaceOrSkipClickListener(this, 1))
                .setNegativeButton(getString(R.string.skip), new ReplaceOrSkipClickListener(this, 0))
                .show();
    }

    // 导出选择
    public final void exportSelected(int copyMode) {
        // Exports every selected entry with the given copyMode. Up to 20 media files are copied on
        // the calling thread by walking selectedPaths, with folders handed to exportFolder and
        // single files to exportFile. Larger sets go to a worker thread that reports through a
        // main-looper handler and a progress dialog.
        ArrayList<File> files = collectMediaFiles(selectedPaths);
        final int total = files.size();

        if (total == 0) {
            StringUtils.showToast(TabFirstFragment.this, R.string.execution_completed, requireContext(), 0);
            return;
        }

        // The limit counts the flattened media files, not the selected entries, so one selected
        // folder holding 30 photos goes down the background path.
        if (total <= 20) {
            // 小于等于 20 个文件在当前线程中复制
            for (int i = 0; i < selectedPaths.size(); i++) {
                Context context = requireContext();
                String path = selectedPaths.get(i);
                File file = new File(path);
                if (file.exists()) {
                    if (file.isDirectory()) {
                        // 文件夹 - 递归复制
                        String fullPath = file.toString();
                        File folder = new File(fullPath);
                        if (folder.exists() && folder.isDirectory()) {
                            c_2.exportFolder(context, folder, AppConfig.projectDir, copyMode);
                        }
                    } else if (file.isFile() && c_2.isExportable(file)) {
                        // 文件 - 单文件复制
                        String currentParent = file.getParentFile().getAbsolutePath();
                        // Assumes the file lies under AppConfig.projectDir. The +1 drops the
                        // separator that follows the root.
                        String relativePath = currentParent.substring(AppConfig.projectDir.length() + 1);
                        String filePath = file.getAbsolutePath();
                        // With projectDir "/s/project" and a file at "/s/project/A/B/x.jpg", the
                        // parent gives "A/B" and the destination becomes "FolderTreeCam/A/B".
                        String dest = "FolderTreeCam/" + relativePath;
                        c_2.exportFile(context, filePath, dest, copyMode);
                    }
                }
            }
            StringUtils.showToast(TabFirstFragment.this, R.string.execution_completed, requireContext(), 0);
        } else {
            // 大于 20 个文件在后台线程中复制
            final Handler handler = new Handler(Looper.getMainLooper());

            // 创建进度弹窗
            final Dialog progressDialog = Dialogs.showProgressDialog(requireContext(), getString(R.string.btn_export));
            // The bar's maximum is the flattened file count, and CopyFilesRunnable gets the same
            // total along with the bar, label, handler and dialog.
            ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
            TextView progressText = progressDialog.findViewById(R.id.progressText);
            progressBar.setMax(total);
            new Thread(new CopyFilesRunnable(this, files, copyMode, handler, progressBar, progressText, total, progressDialog)).start();
        }
    }

    // 顶层目录/根路径，在setupDirectory()中设置
    public File rootDir;

    // 当前子目录路径，根据当前显示的内容变化
    public File currentDir;

    // 当前目录下的子文件列表（排序后的结果）
    public File[] currentFiles;

    // 当前目录层级深度，在loadDirectory()中更新
    public int level;

    /**
     * Required by the Observer interface; the bus events are handled by the helper observers
     * registered in onCreateView, so this body is empty.
     */
    @Override
    public final void onChanged(Object value) {
    }

    /**
     * Single click handler for every wired view, chosen by view id. Most branches either act at
     * once or open a dialog whose listener finishes the work later.
     */
    @Override
    public final void onClick(View v) {
        if (v.getId() == R.id.back) {
            // The boolean from handleBack matters only to the back-press path; here it is ignored.
            handleBack();
        }  else if (v.getId() == R.id.back_root) {
            // Returns to the root from any depth and leaves selection mode, showing the add button
            // again.
            currentDir = rootDir;
            hideBottomBar();
            currentFiles = currentDir.listFiles();
            // 添加显示"添加项目"按钮
            mainActivity.Bottom_button_Enable(0);
            newButtonImage.setVisibility(View.VISIBLE);
            selectionMode = false;
            loadDirectory(currentFiles, selectionMode);
        } else if (v.getId() == R.id.bg_leading_in) {
            // The current directory is posted on the bus before the jump, so whoever listens for
            // the batch-generation parent receives it together with the gallery switch.
            mainActivity.Bottom_button_Enable(3);
            String path = currentDir.getAbsolutePath();
            LiveDataBus.INSTANCE.with("BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT")
                    .post(currentDir.getAbsolutePath());
            mainActivity.JumpToGalleryFragment(currentDir.getAbsolutePath());
            return;
        } else if (v.getId() == R.id.btnexport) {
            // Any selected .zip file blocks the whole export. After that, the 20-file limit
            // chooses between checking for name clashes on this thread and checking on a worker
            // thread. In both cases the first clash opens the replace-or-skip dialog; with no
            // clash, exportSelected(0) runs directly.
            if (selectedPaths.size() > 0) {
                // 检查是否包含 zip 文件
                for (String path : selectedPaths) {
                    File file = new File(path);
                    if (file.isFile() && file.getName().toLowerCase().endsWith(".zip")) {
                        StringUtils.showToast(TabFirstFragment.this, R.string.only_photos_folders_operation, getContext(), 0);
                        return;
                    }
                }

                ArrayList<File> files = collectMediaFiles(selectedPaths);
                final int total = files.size();

                if (total == 0) {
                    StringUtils.showToast(TabFirstFragment.this, R.string.execution_completed, requireContext(), 0);
                    return;
                }

                if (total <= 20) {
                    // 少于等于 20 项：先检查目标目录中的重名文件
                    for (File file : files) {
                        String filePath = file.getAbsolutePath(); // file path first
                        // The scan stops at the first file c_2.isExported reports, because a
                        // single clash is enough to ask the user.
                        if (c_2.isExported(requireContext(), filePath)) {
                            // 如果目标目录中已存在文件，则由用户选择替换或跳过。
                            askReplaceOrSkip();
                            return;
                        }
                    }
                    exportSelected(0);
                } else {
                    Handler handler = new Handler(Looper.getMainLooper());

                    // 使用简单的布尔标记检查用户取消状态
                    final boolean[] isCancelled = {false};

                    // 在后台线程中处理
                    Context ctx = requireContext();
                    // The context is captured before the thread starts so that the worker never
                    // calls back into the fragment; only the final decision is posted to the main
                    // looper.
                    new Thread(() -> {
                        boolean conflict = false;
                        for (File file : files) {
                            if (isCancelled[0]) return;
                            if (c_2.isExported(ctx, file.getAbsolutePath())) { conflict = true; break; }
                        }
                        // conflict is reassigned inside the loop, so it is copied into a final
                        // local that the posted lambda is allowed to capture.
                        boolean found = conflict;
                        handler.post(() -> {
                            if (!found) { exportSelected(0); return; }
                            askReplaceOrSkip();
                        });
                    }).start();
                }
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_file_first, getContext(), 0);
            }
            return;
        } else if (v.getId() == R.id.btnDelete) {
            if (selectedPaths.size() > 0) {
                // Deletion only happens once TabFirstCallbacks receives the confirm button of this
                // dialog.
                Dialogs.showConfirmDialog(
                        requireContext(),
                        getString(R.string.delete_confirmation),
                        getString(R.string.confirm_delete_files),
                        getString(R.string.delete),
                        getString(R.string.cancel),
                        new TabFirstCallbacks(this)
                );
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_file_first, getContext(), 0);
            }
        } else if (v.getId() == R.id.btnMove) {
            // Moving accepts files only; one folder in the selection stops it with a toast. The
            // target screen is opened first and then gets a copy of the selection, so later
            // changes to selectedPaths do not affect what it received.
            if (selectedPaths.size() > 0) {
                //  选择中包含文件夹时不允许移动
                for (String path : selectedPaths) {
                    if (new File(path).isDirectory()) {
                        StringUtils.showToast(TabFirstFragment.this, R.string.only_photos_move, getContext(), 0);
                        return;
                    }
                }
                mainActivity.JumpToFloderFragment();
                LiveDataBus.INSTANCE.with("IMAGES_SELECT").post(new ArrayList<>(selectedPaths));
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_photos_first, getContext(), 0);
            }
        } else if (v.getId() == R.id.tab_first_btn_rename) {
            // 保存滚动位置
            saveScroll();
            // 延迟执行重命名
            new Handler().postDelayed(() -> {
                // Runs 50 ms after saveScroll on the main looper, and the selection is checked
                // when the runnable runs, not when the button was clicked. Exactly one entry is
                // needed; a directory goes to the folder dialog with 0 and a file to the photo
                // dialog.
                if (selectedPaths.size() == 1) {
                    String path = selectedPaths.get(0);
                    if (new File(path).isDirectory()) fileHelper.showRenameFolderDialog(0, path);
                    else fileHelper.showRenamePhotoDialog(path);
                } else {
                    StringUtils.showToast(this, selectedPaths.isEmpty() ? R.string.select_object_to_rename : R.string.select_only_one_to_rename, requireContext(), 0);
                }
            }, 50);
        } else if (v.getId() == R.id.choose_more) {
            // Toggles the second row of the bottom bar and swaps the main bar's background to
            // match whether the extra row is showing.
            if (bottomBarMore.getVisibility() == View.VISIBLE) {
                bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
                bottomBarMore.setVisibility(View.GONE);
            } else {
                bottomBar.setBackgroundResource(R.drawable.bottom_bar_background_upper_angle);
                bottomBarMore.setVisibility(View.VISIBLE);
            }
        } else if (v.getId() == R.id.btnBack) {
            // Collapses the extra row and the sort bar but stays in selection mode, keeping the
            // current selection.
            bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
            bottomBar.setVisibility(View.VISIBLE);
            bottomBarMore.setVisibility(View.GONE);
            if (orderBarSide != null) orderBarSide.setVisibility(View.GONE);
        } else if (v.getId() == R.id.image_btn_account) {
                // AppConfig.accountEntry is set to 1 before the jump, so the account screen can
                // tell where it was opened from.
                mainActivity.Bottom_button_Enable(3);
                AppConfig.accountEntry = 1;
                mainActivity.JumpToAccountFragment();
        } else if(v.getId() == R.id.im_batch_naming) {
            // Batch naming needs exactly one selected entry, and it must be a directory; any other
            // case only shows a toast.
            if (selectedPaths.size() == 1) {
                String path = selectedPaths.get(0);
                File selected = new File(path);
                if (selected.isDirectory()) {
                    PhotoBatchRenameDialogFragment dialog = new PhotoBatchRenameDialogFragment();
                    dialog.show(getActivity().getSupportFragmentManager(), "PhotoBatchRenameDialogFragment");
                } else {
                    StringUtils.showToast(TabFirstFragment.this, R.string.select_folder_not_file, getContext(), 0);
                }
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_one_folder_only, getContext(), 0);
            }
        } else if (v.getId() == R.id.im_fold_compress) {
            // 文件夹压缩功能
            saveScroll(); // 保存滚动位置

            // Compresses exactly one selected folder into a zip written in the current directory,
            // named after the folder plus a yyMMdd_HHmmss timestamp, for example
            // "Site-yyMMdd_HHmmss.zip". The counted file total sets the progress maximum, and
            // ZipTask runs on a new thread with the shared progress array, cancel flag, handler
            // and start time.
            if (selectedPaths.size() == 1) {
                String sourcePath = selectedPaths.get(0);
                File sourceDir = new File(sourcePath);

                if (sourceDir.isDirectory()) {
                    // 获取当前目录路径，压缩包保存到当前目录
                    FileArchiveManager helper = fileHelper;
                    String currentPath = currentDir.getAbsolutePath();
                    Context helperContext = helper.context;
                    File sourceFolder = new File(sourcePath);
                    File targetDir = new File(currentPath);
                    if (sourceFolder.exists() && sourceFolder.isDirectory()) {
                        // The target is the directory being shown, so it normally exists; mkdirs
                        // is only tried when it is missing, and a failure stops with a toast.
                        if (!targetDir.exists() && !targetDir.mkdirs()) {
                            ToastHelper.showToast(helperContext, R.string.ADM_cannot_create_target_folder, helperContext.getApplicationContext(), 0);
                            return;
                        }
                        // An empty folder stops here, before any zip file or progress dialog is
                        // created.
                        int fileCount = FileArchiveManager.countFiles(sourceFolder);
                        if (fileCount == 0) {
                            ToastHelper.showToast(helperContext, R.string.ADM_folder_empty, helperContext.getApplicationContext(), 0);
                            return;
                        }
                        // 压缩包名：文件夹名-时间戳.zip
                        String timestamp = new SimpleDateFormat("yyMMdd_HHmmss", Locale.CHINA).format(new Date());
                        String zipName = sourceFolder.getName() + "-" + timestamp + ".zip";
                        File zipFile = new File(targetDir, zipName);
                        Handler handler = new Handler(Looper.getMainLooper());
                        Dialog progressDialog = Dialogs.showProgressDialog(helperContext, helperContext.getString(R.string.ADM_compressing_folder));
                        ProgressBar progressBar = progressDialog.findViewById(R.id.progressBar);
                        TextView progressText = progressDialog.findViewById(R.id.progressText);
                        progressBar.setMax(fileCount);
                        // The progress array and the AtomicBoolean are mutable objects handed to
                        // ZipTask, so the worker thread and the dialog can share them.
                        int[] progress = {0, 0};
                        long startTime = System.currentTimeMillis();
                        AtomicBoolean cancelled = new AtomicBoolean(false);
                        new Thread(new ZipTask(helper, zipFile, sourceFolder, progressBar, progressText, progress,
                                fileCount, cancelled, handler, startTime, progressDialog)).start();
                        return;
                    }
                    // Reached only if the source stopped being a directory between the isDirectory
                    // check above and this one.
                    ToastHelper.showToast(helperContext, R.string.ADM_source_not_directory, helperContext.getApplicationContext(), 0);

                } else if (sourceDir.isFile()) {
                    // 选中的是文件，提示只能压缩文件夹
                    StringUtils.showToast(TabFirstFragment.this, R.string.compress_folder_only, activity.getApplicationContext(), 0);
                } else {
                    StringUtils.showToast(TabFirstFragment.this, R.string. folder_not_exist, activity.getApplicationContext(), 0);
                }
            } else if (selectedPaths.size() == 0) {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_compress_folder, requireContext(), 0);
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.compress_one_only, requireContext(), 0);
            }
        } else if(v.getId() == R.id.im_zip_share){
            // 文件和文件夹压缩分享功能
            if (selectedPaths.size() == 0) {
                StringUtils.showToast(TabFirstFragment.this, R.string.select_file_folder_first, getContext(), 0);
                return;
            }

            final Dialog dialog = new android.app.Dialog(requireContext());
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            View dialogView = LayoutInflater.from(requireContext()).inflate(R.layout.dialog_share_options, null);
            dialog.setContentView(dialogView);

            TextView dialogTitle = dialogView.findViewById(R.id.tv_dialog_title);
            dialogTitle.setText(getString(R.string.send_options));
            RadioGroup radioGroup = dialogView.findViewById(R.id.radio_group_options);
            RadioButton radioShareApps = dialogView.findViewById(R.id.radio_share_apps);
            radioShareApps.setChecked(true);
            TextView btnCancel = dialogView.findViewById(R.id.btn_dialog_cancel);
            TextView btnConfirm = dialogView.findViewById(R.id.btn_dialog_confirm);

            // 从资源中设置按钮文本并设置样式
            btnCancel.setText(getString(R.string.tab_first_cancel));
            btnConfirm.setText(getString(R.string.tab_first_confirm));

            // 设置取消按钮样式
            ThemeUtils.styleChip(requireContext(), btnCancel, 0xFFEFEFF4, 0xFF666666);

            // 设置确认按钮主题颜色
            ThemeUtils.styleThemedChip(btnConfirm, requireContext());

            btnCancel.setOnClickListener(new DismissClickListener(dialog, 2));
            btnConfirm.setOnClickListener(new DialogClickListener(this, radioGroup, dialog, 4));

            // 应用主题颜色到对话窗口
            ThemeUtils.setDialogWindow(requireContext(), dialog.getWindow());

            dialog.show();
        } else if (v.getId() == R.id.frag_first_btnnew) {
            // 添加动画以获得视觉反馈
            Animation scaleDown = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f,
                                                   Animation.RELATIVE_TO_SELF, 0.5f);
            scaleDown.setDuration(100);
            newButtonImage.startAnimation(scaleDown);

            // 获取当前深度以确定对话框类型
            int currentDepth = getDepth();

            // What the add button creates depends on depth: at the root it is a project built from
            // one of the mould subfolders, at depths 1 and 2 it is a named subfolder, and from
            // depth 3 on only a toast is shown. A missing mould directory gives an empty choice
            // list.
            if (currentDepth == 0) {
                // 第一层级 - 显示模具选择对话框
                // 将模具文件名加载到数组
                ArrayList<String> spinnerItems = new ArrayList<>();
                File[] moulds = mouldDir.listFiles();
                if (moulds != null) {
                    for (File f : moulds) {
                        if (f.isDirectory()) {
                            spinnerItems.add(f.getName());
                        }
                    }
                }
                // 创建 DialogFragment 实例
                ProjectBuildDialogFragment dialog = new ProjectBuildDialogFragment();

                // 传递数据给对话框
                Bundle args = new Bundle();
                args.putStringArrayList("spinnerItems", spinnerItems);
                dialog.setArguments(args);

                // 显示对话框
                dialog.show(getActivity().getSupportFragmentManager(), "ProjectBuildDialogFragment");

            } else if (currentDepth == 1 || currentDepth == 2) {
                // 输入新文件夹名称
                NameInputDialog inputDialog = new NameInputDialog(this.getContext(), new NewFolderCallback(this));
                inputDialog.show(getString(R.string.new_folder_dialog_title), "", getString(R.string.new_folder_name));
            } else {
                StringUtils.showToast(TabFirstFragment.this, R.string.bottom_level_no_folder, getContext(), 1);
            }
        } else if (v.getId() == R.id.tab_first_btn_choose_all) {
            // 全选逻辑：判断是否“每个子项都被选中”，
            // 若是则清空选择；否则将当前目录下所有文件加入选择集合
            boolean allSelected = currentFiles != null; // 初始假设为全部已选
            if (currentFiles != null) {
                for (File file : currentFiles) {
                    String p = file.getAbsolutePath();
                    if (!selectedPaths.contains(p)) { allSelected = false; break; }
                }
            }
            if (allSelected) {
                // 全部已选中，执行全不选
                selectedPaths.clear();
            } else {
                // 部分或无选中，执行全选：加入所有子项路径
                selectedPaths.clear();
                if (currentFiles != null) {
                    for (File file : currentFiles) {
                        selectedPaths.add(file.getAbsolutePath());
                    }
                }
            }
            // 局部刷新所有项的选中状态，避免整页闪烁
            if (fileAdapter != null) {
                // pendingFlag is raised only around the partial refresh, and the finally block
                // lowers it again even if the notify call throws.
                fileAdapter.pendingFlag = true;
                try {
                    int size = fileAdapter.differ.getCurrentList().size();
                    if (size > 0) {
                        fileAdapter.notifyItemRangeChanged(0, size, "payload_checkbox");
                    }
                } finally {
                    fileAdapter.pendingFlag = false;
                }
            }
            // 刷新排序按钮状态，不可移动时提示
            updateMoveButtons(true);
        } else if (v.getId() == R.id.tab_first_btn_move_up) {
            // 子文件夹上移
            MoveCheckResult moveCheckResult = FileOrderUtils.checkMove(Arrays.asList(currentFiles), selectedPaths);
            if (!moveCheckResult.allowed) { updateMoveButtons(true); return; }
            try {
                // 保存滚动位置
                saveScroll();
                if (moveCheckResult.first > 0) {
                    // moveSelection writes the new order for currentDir, and refreshList re-sorts
                    // the cached listing with it; the saved scroll position is then reapplied
                    // after the next layout.
                    FileOrderUtils.moveSelection(currentDir, moveCheckResult,true);
                    // 刷新列表并恢复滚动位置
                    refreshList();
                    restoreScroll();
                }
                updateMoveButtons(false);
            } catch (IOException ignored) {}
        } else if (v.getId() == R.id.tab_first_btn_move_down) {
            // 子文件夹下移
            MoveCheckResult moveCheckResult = FileOrderUtils.checkMove(Arrays.asList(currentFiles), selectedPaths);
            if (!moveCheckResult.allowed) { updateMoveButtons(true); return; }
            try {
                // 保存滚动位置
                saveScroll();
                // The order list to measure against depends on the check's mode, the same choice
                // updateMoveButtons makes, so the last block position must be below that list's
                // size for down to run.
                List<?> orderList = moveCheckResult.mode == 2 ? FileUtils.listFolderOrder(currentDir) : FileUtils.listFileOrder(currentDir);
                if (moveCheckResult.last + 1 < orderList.size()) {
                    FileOrderUtils.moveSelection(currentDir, moveCheckResult, false);
                    // 刷新列表并恢复滚动位置
                    refreshList();
                    restoreScroll();
                }
                updateMoveButtons(false);
            } catch (IOException ignored) {}
        } else if(v.getId() == R.id.tv_filepath){
            // 排序选择器点击
            if (currentDir != null && level > 0) {
                int sortMode = FileUtils.readSortConfig(currentDir).sortMode;
                String[] items = new String[] {
                        getString(R.string.sort_mode_by_name),
                        getString(R.string.sort_mode_by_time),
                        getString(R.string.sort_mode_custom)
                };

                int checkedRow;
                if (sortMode == 2) {
                    checkedRow = 1;
                } else if (sortMode == 3) {
                    checkedRow = 2;
                } else {
                    checkedRow = 0;
                }
                new AlertDialog.Builder(requireContext())
                        .setTitle(R.string.sort_mode_label)
                        .setSingleChoiceItems(items, checkedRow, new SortModeClickListener(this, sortMode))
                        .setNegativeButton(R.string.cancel, null)
                        .show();
            }
        }
    }

    /**
     * 将文件列表转换为列表项
     */
    public final ArrayList<FileItem> buildFileItems(ArrayList<File> files) {
        // Turns each File into a row: folders get a recursive media count shown as "(n)" (empty
        // when 0) and type 1, and files get their size in MB with two decimals. The file types are
        // 4 for .zip, 2 for .jpg/.jpeg, 3 for .mp4 and 5 for anything else. At level 0, folders
        // and other files use the archive icon instead of the folder icon.
        ArrayList<FileItem> fileItems = new ArrayList<>();
        for (File childFile : files) {
            String itemName = childFile.getName();
            String itemPath = childFile.getAbsolutePath();
            FileItem fileItem;
            if (childFile.isDirectory()) {
                int count = countMediaFiles(childFile);
                String size = count > 0 ? String.format("(%d)", count) : "";
                if (level == 0) {
                    fileItem = new FileItem(itemPath, itemName, true, R.mipmap.ic_archives, size, 1, childFile.lastModified());
                } else {
                    fileItem = new FileItem(itemPath, itemName, true, R.mipmap.bg_folder, size, 1, childFile.lastModified());
                }
            } else {
                // Size is bytes divided by 1024 squared; 1,572,864 bytes shows as 1.50MB.
                String size = String.format("%.2fMB", childFile.length() / (1024.0 * 1024.0));
                if (itemName.toLowerCase().endsWith(".zip")) {
                    fileItem = new FileItem(itemPath, itemName, false, R.mipmap.rc_file_icon_zip, size, 4, childFile.lastModified());
                } else if (childFile.getName().toLowerCase().endsWith(".jpg") || childFile.getName().toLowerCase().endsWith(".jpeg")) {
                    fileItem = new FileItem(itemPath, itemName, false, R.mipmap.rc_file_icon_picture, size, 2, childFile.lastModified());
                } else if (childFile.getName().toLowerCase().endsWith(".mp4")) {
                    fileItem = new FileItem(itemPath, itemName, false, R.mipmap.rc_file_icon_picture, size, 3, childFile.lastModified());
                } else {
                    if (level == 0) {
                        fileItem = new FileItem(itemPath, itemName, false, R.mipmap.ic_archives, size, 5, childFile.lastModified());
                    } else {
                        fileItem = new FileItem(itemPath, itemName, false, R.mipmap.bg_folder, size, 5, childFile.lastModified());
                    }
                }
            }
            fileItems.add(fileItem);
        }
        return fileItems;
    }

    /**
     * 获取层级深度
     */
    public final int getDepth() {
        // 计算相对于根目录的层级深度
        String relativePath = currentDir.getAbsolutePath().replace(rootDir.getAbsolutePath(), " ");
        String[] parts = relativePath.split("/");
        return parts.length - 1;
    }

    /**
     * 处理返回按钮的点击事件：先退出选择模式，否则返回上一级目录
     */
    public final boolean handleBack() {
        int currentPos, currentOff;
        if (selectionMode) {
            // 在选择模式下，点击返回按钮退出选择模式
            mainActivity.Bottom_button_Enable(0);
            newButtonImage.setVisibility(View.VISIBLE);
            currentPos = getFirstVisiblePosition();
            currentOff = getFirstVisibleOffset();
            selectionMode = false;
            selectedPaths.clear();
            if (fileAdapter != null) fileAdapter.setSelectionMode(false);
            hideBottomBar();
            restoreScrollPosition(currentPos, currentOff);
            return true;
        }
        if (currentDir.getAbsolutePath().equals(rootDir.getAbsolutePath())) {
            return false;
        }
        currentDir = currentDir.getParentFile();
        currentFiles = currentDir.listFiles();
        selectionMode = false;
        loadDirectory(currentFiles, selectionMode);
        final String absPath = currentDir.getAbsolutePath();
        if (recyclerView != null && absPath != null && scrollPositions.containsKey(absPath)) {
            final int[] saved = scrollPositions.get(absPath);
            if (saved != null && saved.length == 2) {
                restoreScrollPosition(clampPosition(saved[0]), saved[1]);
            }
        }
        return true;
    }

    /**
     * findFirstVisibleItemPosition returns -1 when no row is laid out, and that is reported as 0.
     */
    public final int getFirstVisiblePosition() {
        if (layoutManager == null) return 0;
        int pos = layoutManager.findFirstVisibleItemPosition();
        return pos < 0 ? 0 : pos;
    }

    /**
     * 获取第一个可见项的像素偏移，结合 getFirstVisiblePosition 在恢复时重新定位滚动位置
     */
    public final int getFirstVisibleOffset() {
        // The offset is the top of the first visible row relative to the RecyclerView; a row
        // scrolled 40 px out of view gives -40, which restoreScrollPosition applies again.
        if (layoutManager == null) return 0;
        int pos = layoutManager.findFirstVisibleItemPosition();
        if (pos < 0) return 0;
        View child = layoutManager.findViewByPosition(pos);
        return child == null ? 0 : child.getTop();
    }

    /**
     * 将传入的位置限制在适配器项计数范围内，避免 IndexOutOf
     */
    public final int clampPosition(int pos) {
        // Keeps a position inside the adapter's rows: with 5 rows, 9 becomes 4, and negative
        // values become 0. With no rows, any non-negative position passes through unchanged.
        if (fileAdapter != null) {
            int count = fileAdapter.getItemCount();
            if (count > 0 && pos >= count) return count - 1;
        }
        return Math.max(0, pos);
    }

    /**
     * 隐藏底部操作栏
     */
    public final void hideBottomBar() {
        // Resets the background to the plain drawable, so the next time the bar is shown it does
        // not keep the rounded top used when the extra row was open.
        bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
        bottomBar.setVisibility(View.GONE);
        bottomBarMore.setVisibility(View.GONE);
        if (orderBarSide != null) orderBarSide.setVisibility(View.GONE);
    }

    /**
     * 进入多选模式并显示底部栏
     */
    public final void enterSelectionMode() {
        // The scroll position is captured before the adapter switches to selection mode and is
        // applied again right after, so the list does not jump when the checkboxes appear.
        int currentPosition = getFirstVisiblePosition();
        int currentOffset = getFirstVisibleOffset();
        selectedPaths.clear();
        newButtonImage.setVisibility(View.GONE);
        bottomBar.setBackgroundResource(R.drawable.bottom_bar_background);
        bottomBar.setVisibility(View.VISIBLE);
        bottomBarMore.setVisibility(View.GONE);
        if (orderBarSide != null) orderBarSide.setVisibility(View.GONE);
        bottomBar.setVisibility(View.VISIBLE);
        selectionMode = true;
        if (fileAdapter != null) fileAdapter.setSelectionMode(true);
        restoreScrollPosition(currentPosition, currentOffset);
        mainActivity.Bottom_button_Enable(1);
    }

    // 保存的滚动状态（位置和偏移）在刷新或重新排序前使用
    public int[] savedScroll = null;
    /**
     * Does nothing before the RecyclerView exists, so restoreScroll then falls back to any older
     * value or skips.
     */
    public final void saveScroll() {
        if (recyclerView != null) {
            savedScroll = new int[] { getFirstVisiblePosition(), getFirstVisibleOffset() };
        }
    }

    /**
     * The restore is posted so that it runs after the RecyclerView handles the update just
     * submitted, instead of against the old layout.
     */
    public final void restoreScroll() {
        if (recyclerView != null && savedScroll != null && savedScroll.length == 2) {
            final int pos = savedScroll[0];
            final int off = savedScroll[1];
            recyclerView.post(() -> restoreScrollPosition(pos, off));
        }
    }

    /**
     * scrollToPositionWithOffset records a pending position that the next layout pass uses, so it
     * works even when called right after new data was submitted.
     */
    public final void restoreScrollPosition(int position, int offset) {
        if (layoutManager != null) {
            // 设置 pending 信息并触发布局，以在适配器提交更新后正确恢复
            layoutManager.scrollToPositionWithOffset(position, offset);
        }
    }
}
