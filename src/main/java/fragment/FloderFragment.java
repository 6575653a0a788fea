/*
 * Lists the "project" folder under the app's storage root and lets the user pick a target folder
 * for copying or moving images. loadProjectFiles resets to that root and calls showFiles, which
 * drops ignored names, sorts, counts media inside subfolders recursively and feeds a list adapter;
 * row taps go to FolderItemClickListener. The copy and move buttons post the shown folder's
 * absolute path on "IMAGES_COPYING_TO" or "IMAGES_MOVING_TO", reset to the root, and return to the
 * first fragment through MainActivity. onResume re-lists whichever folder is current.
 */
package fragment;

import android.os.Bundle;
import android.os.Environment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.Fragment;
import androidx.lifecycle.Observer;

import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;

import app.archive.FileUtils;
import app.archive.FileArchiveManager;
import app.archive.UiUtils;
import app.archive.TypedHolder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

import app.callback.LiveDataObserver;
import app.callback.FolderCountAdapter;
import app.callback.FolderItemClickListener;

import bus.LiveDataBus;
import order.FileOrderUtils;

public class FloderFragment extends Fragment implements View.OnClickListener, Observer {

    public MainActivity mainActivity;

    public View rootView; // 根视图引用
    public TextView filePathText;
    public ListView fileListView;
    /**
     * The folder on screen; set to rootDir on each load and reset to it after copy or move.
     */
    public File currentDir ;
    public File rootDir; // 定义根路径
    /**
     * After showFiles it holds the rows in list order, so a row position indexes the matching
     * File.
     */
    public File[] currentFiles; // 当前目录下的文件
    public ConstraintLayout cancelButton;
    public ConstraintLayout copyButton;
    public ConstraintLayout moveButton;
    /**
     * Starts at 1 in onCreate and goes up by one on each resume that re-lists a folder.
     */
    public Integer refreshCount;

    /** 
     * 【媒体计数递归】
     * 递归统计文件夹中的 JPG、JPEG、MP4 文件数量，跳过被忽略的子文件夹
     */
    public static int countMediaFiles(File dir){
        int count = 0;
        if (!dir.isDirectory()) return 0;
        File[] list = dir.listFiles();
        // listFiles returns null on an I/O error or when access is denied, and that case counts as
        // empty.
        if (list == null) return 0;
        // Extensions match case-insensitively: a folder with a.JPG, b.mp4, c.png and a subfolder
        // holding d.jpeg counts 3. Ignored subfolders add 0.
        for (File f : list) {
            if (f.isFile()) {
                String name = f.getName().toLowerCase();
                if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".mp4")) count++;
            } else if (f.isDirectory()) {
                if (!FileUtils.isIgnoredName(f.getName())) {
                    count += countMediaFiles(f);
                }
            }
        }
        return count;
    }

    public static boolean isImageFile(File file) {
        String lower = file.getName().toLowerCase();
        return lower.endsWith(".jpg") || lower.endsWith(".jpeg");
    }

    public FloderFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        String defaultTemplateProject = requireContext().getString(R.string.ADM_template_project);
        refreshCount =1 ;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_floder, container, false);
        filePathText = rootView.findViewById(R.id.ff_filepath);
        fileListView =rootView.findViewById(R.id.ff_lv_file);
        ConstraintLayout bottomBar = rootView.findViewById(R.id.ff_bottomBar);
        cancelButton = rootView.findViewById(R.id.ff_btncancle);
        copyButton= rootView.findViewById(R.id.ff_btncopy);
        moveButton=rootView.findViewById(R.id.ff_btnMove);
        UiUtils.dimChildrenWhilePressed(cancelButton);
        UiUtils.dimChildrenWhilePressed(copyButton);
        UiUtils.dimChildrenWhilePressed(moveButton);

        // Click listeners are set after dimChildrenWhilePressed; the order affects whether taps get through
        // only as far as UiUtils.dimChildrenWhilePressed decides.
        rootView.findViewById(R.id.ff_btncancle).setOnClickListener(this);
        rootView.findViewById(R.id.ff_btncopy).setOnClickListener(this);
        rootView.findViewById(R.id.ff_btnMove).setOnClickListener(this);

        loadProjectFiles();
        // The observer is tied to the view lifecycle, so a recreated view replaces it rather than
        // adding another.
        LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").observe(getViewLifecycleOwner(), new LiveDataObserver(this, 0));

        loadProjectFiles();
        return rootView;
    }

    /**
     * 【文件列表展示】
     * 过滤被忽略的文件、排序，并按目录层级显示图标和媒体数量
     */
    public final void showFiles(File[] files) {
        List<File> fileList = new ArrayList<>();
        if (files != null) {
            for (File file : files) {
                // Ignored names are dropped before sorting, so they never reach currentFiles or
                // the adapter.
                if (!FileUtils.isIgnoredName(file.getName())) {
                    fileList.add(file);
                }
            }
        }
        // Depth is found by replacing the root prefix with a space and counting "/" segments: the
        // root itself gives " ", 1 part, depth 0; root/A gives " /A", 2 parts, depth 1. Folders at
        // depth 0 get the archive icon and deeper folders the plain folder icon.
        int currentDirDepth = currentDir.getAbsolutePath()
                .replace(rootDir.getAbsolutePath(), " ")
                .split("/").length - 1; // 减去根目录本身

        // Sorted in place, with the current folder passed in, before currentFiles is taken, so the
        // rows and currentFiles share one order.
        FileOrderUtils.sortFiles(currentDir, fileList);

        currentFiles = fileList.toArray(new File[0]);

        List<HashMap<String, Object>> fileInfos = new ArrayList<>();
        List<String> imagePaths = new ArrayList<>(); // 收集所有图片路径

        for (File file : fileList) {
            HashMap<String, Object> item = new HashMap<>();

            item.put("filename", file.getName());
            int cnt = file.isDirectory() ? countMediaFiles(file) : 0;

            int iconResId = file.isDirectory() ? (currentDirDepth == 0 ? R.mipmap.ic_archives : R.mipmap.bg_folder) : (isImageFile(file) ? R.mipmap.rc_file_icon_picture : (
                    (file.getName().toLowerCase().endsWith(".mp4")) ? R.drawable.ic_video_file_pink : R.mipmap.bg_file
                )
            );
            item.put("icon", iconResId);
            // Files, and folders with no media, store null instead of 0.
            item.put("number", cnt > 0 ? Integer.valueOf(cnt) : null);

            if (file.isFile() && (file.getName().endsWith(".jpg") || file.getName().endsWith(".jpeg"))) {
                imagePaths.add(file.getAbsolutePath());
            }

            fileInfos.add(item);
        }

        FolderCountAdapter adapter = new FolderCountAdapter(
                requireContext(),
                fileInfos,
                R.layout.item_file,
                new String[]{"filename", "icon", "number"},
                new int[]{R.id.item_tv, R.id.item_icon, R.id.item_number}
        );
        fileListView.setAdapter(adapter);
        // This is the path relative to the root, empty at the root itself, which shows the
        // first-level title; otherwise UiUtils.getVolumeKey maps it and every ":" or "/" becomes "
        // > ", so a key of "A/B" reads "A > B".
        String volumePath = currentDir.getAbsolutePath().replace(rootDir.getAbsolutePath(), "");
        String titlePath = volumePath.equals("") ? getString(R.string.tab_first_project_management_level) : UiUtils.getVolumeKey(volumePath); // 根目录显示一级标题
        String title = titlePath
                .replace(":", " > ")
                .replace("/", " > ");
        filePathText.setText(title);
    }

    /**
     * 【文件加载入口】
     */
    public final void loadProjectFiles() {
        // Without mounted storage, rootDir and currentDir keep their earlier values (null on first
        // load) and only a toast is shown; onResume and the copy/move buttons check for null.
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            File baseDir = FileArchiveManager.getStorageRoot(getContext());
            rootDir = new File(baseDir, "project");
            currentDir = rootDir;
            currentFiles = rootDir.listFiles();
            showFiles(currentFiles);
        } else {
            Toast.makeText(requireContext(), getString(R.string.sd_card_not_mounted), Toast.LENGTH_SHORT).show();
        } //初始化完rootDir了可以开始监听了


        fileListView.setOnItemClickListener(new FolderItemClickListener(this));
    }





    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.ff_btncancle){
            // mainActivity is assigned in onViewCreated, so these clicks depend on that having
            // run.
            mainActivity.JumpToFirstFragment();
        }
        else if(v.getId() == R.id.ff_btncopy){

            // The chosen folder is posted before the reset, so listeners get the current folder,
            // not the root. Without mounted storage there is no folder and nothing is posted.
            if (currentDir != null) LiveDataBus.INSTANCE.with("IMAGES_COPYING_TO").post(this.currentDir.getAbsolutePath());
            currentDir = rootDir;
            mainActivity.JumpToFirstFragment();
        } else if(v.getId() == R.id.ff_btnMove){
            if (currentDir != null) LiveDataBus.INSTANCE.with("IMAGES_MOVING_TO").post(this.currentDir.getAbsolutePath());
            currentDir = rootDir;
            mainActivity.JumpToFirstFragment();

        }
    }

    @Override
    public void onChanged(Object value) {
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The cast assumes a MainActivity host; TypedHolder mode 28 is handed to it as this page's
        // back-press handler.
        mainActivity=(MainActivity) getActivity();
        mainActivity.setff_BackPressedCallback(new TypedHolder(this,28));
    }

    @Override
    public void onPause() {
        super.onPause();
    }
    @Override
    public void onResume() {
        super.onResume();
        if (currentDir != null && currentFiles != null) {
            // Re-lists the current folder rather than the root, so returning keeps the user where
            // they were; this is skipped when no listing exists yet, such as with storage
            // unmounted or when listFiles returned null.
            currentFiles = currentDir.listFiles();
            showFiles(currentFiles);
            refreshCount++;
        }
    }
    @Override
    public void onStart() {
        super.onStart();
    }
}
