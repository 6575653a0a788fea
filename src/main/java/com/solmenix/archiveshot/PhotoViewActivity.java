/*
 * Shows a full-screen, swipeable pager over image paths passed in the launching intent, and lets
 * the user share, rotate, rename or delete the image at the pager's current position. The pager's
 * current item is the index into imagePaths for every action, so that list must stay in step with
 * what the adapter shows. Rotation is turned at once in the visible fragment, then the JPEG is
 * rewritten on a single-thread executor and a bus message asks thumbnails to refresh. Renaming
 * also edits the folder's metadata file under a per-folder lock and rescans both paths. On
 * destroy, a flag set by rotate, rename or delete posts a bus message so other screens can reload.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.Glide;

import fragment.ImageFragment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import app.archive.FileArchiveManager;
import app.archive.FileUtils;
import app.archive.LanguageManager;
import app.archive.ThemeUtils;
import app.callback.PhotoViewClickListener;
import bus.LiveDataBus;
import gallery.PhotoPagerAdapter;
import toast.ToastHelper;
import util.StringUtils;

/**
 * Handles the five toolbar buttons through onClick, and receives taps on an image through
 * onPhotoViewClick, which the adapter calls because this activity is passed to it as the listener.
 */
public class PhotoViewActivity extends AppCompatActivity implements View.OnClickListener,PhotoViewClickListener {

    /**
     * The pager's current item is read by share, rotate, rename, delete and the name label, so
     * each action works on whichever page is visible.
     */
    private ViewPager2 viewPager2;
    // 保存图片列表
    private ArrayList<String> imagePaths;
    // 适配器
    private PhotoPagerAdapter adapter;
    // 当前图片名称
    private TextView image_name;
    // 顶部 工具栏
    private LinearLayout top_tools;
    // 底部 工具栏
    private LinearLayout bottom_tools;
    // 工具栏 是否可见
    private boolean areToolsVisible = true;
    // 保存管理类
    private FileArchiveManager appDirectoryManager;
    // 旋转后的图片
    private Bitmap rotatedBitmap;
    // 线程池
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    // 全局变量 记录打开PhotoViewActivity后 是否进行了图片的操作
    private boolean hasModifiedImages = false;

    // 翻译
    private LanguageManager languageManager;

    /**
     * Runs before onCreate, so the saved language is wrapped into the base context here; resources
     * looked up later then resolve in that locale.
     */
    @Override
    public void attachBaseContext(Context newBase) {
        // The manager must be initialised with the base context before the language code is read
        // from it.
        LanguageManager manager = LanguageManager.getInstance();
        manager.init(newBase);
        // 获取保存的语言
        String languageCode = manager.getLanguageCode(newBase);
        // 应用包装了新语言资源的上下文
        Context context = LanguageManager.wrapContext(newBase, languageCode);

        // 确保将最终的上下文传递给父类方法
        super.attachBaseContext(context);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the window and inflated views are built with
        // it.
        ThemeUtils.applyActivityTheme(this,false);
        super.onCreate(savedInstanceState);

        // The language is applied again on the activity itself, after the context wrapping done in
        // attachBaseContext.
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        String languageCode = languageManager.getLanguageCode(this);
        LanguageManager.applyLanguage(this,languageCode);

        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // 隐藏状态栏
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // The title and fullscreen requests above must come before this call; Android throws if a
        // window feature is requested after content is set.
        setContentView(R.layout.activity_photo_view);

        image_name = findViewById(R.id.Image_Name);
        top_tools = findViewById(R.id.Top_tools);
        bottom_tools = findViewById(R.id.Bottom_tools);
        appDirectoryManager = new FileArchiveManager(this);

        viewPager2 = findViewById(R.id.view_pager2);
        // A missing index extra defaults to 0, the first image.
        imagePaths = getIntent().getStringArrayListExtra("IMAGE_PATHS");
        int currentImageIndex = getIntent().getIntExtra("CURRENT_IMAGE_INDEX", 0);

        // With no paths the activity finishes, but onCreate still runs to the end; updateImageName
        // then returns early because adapter stays null.
        if (imagePaths != null && !imagePaths.isEmpty()) {

            // Passing this as the third argument makes taps on a page reach onPhotoViewClick.
            adapter = new PhotoPagerAdapter(this, imagePaths,this);
            viewPager2.setAdapter(adapter);
            // 设置当前位置
            viewPager2.setCurrentItem(currentImageIndex, false);
            // 图片显示改变监视器
            viewPager2.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    // 更新图片名称
                    updateImageName(position);
                }
            });
        } else {
            Toast.makeText(this, "\u6ca1\u6709\u627e\u5230\u56fe\u7247", Toast.LENGTH_SHORT).show();
            finish();
        }

        // 更新一下 显示名称
        updateImageName(currentImageIndex);

        // 设置监听器
        findViewById(R.id.btn_imge_back).setOnClickListener(this);
        // Every button goes to the one onClick, which tells them apart by view id.
        findViewById(R.id.bt_Imge_Share).setOnClickListener(this);
        findViewById(R.id.bt_imge_Rotate).setOnClickListener(this);
        findViewById(R.id.bt_imge_ReName).setOnClickListener(this);
        findViewById(R.id.bt_imge_Delete).setOnClickListener(this);
    }

    @Override
    public void onStart() {
        super.onStart();

    }

    @Override
    public void onClick(View v) {
        // 按钮点击处理
        if (v.getId() == R.id.btn_imge_back){
            finish();
        } else if (v.getId() == R.id.bt_Imge_Share) {

            // The file to share is the one under the pager's current position.
            String imagePath = imagePaths.get(viewPager2.getCurrentItem());
            String absolutePath = new File(imagePath).getAbsolutePath();
            Context context = appDirectoryManager.context;
            // 1. 参数效验
            if (absolutePath == null || absolutePath.isEmpty()) {

                ToastHelper.showToast(context,R.string.ADM_select_files_to_share,context.getApplicationContext(),
                        Toast.LENGTH_SHORT);
                return;
            }

            // 2. 构建完整路径
            File fileToShare = new File(absolutePath);

            // 3. 文件检查
            if (!fileToShare.exists()) {
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.ADM_file_not_exist_format) + absolutePath,
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // 4. 第二重检查：使用MimeType和扩展名
            if (!FileArchiveManager.isSupportedFile(fileToShare)) {
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.ADM_only_zip_images) + fileToShare.getName(),
                        Toast.LENGTH_SHORT).show();
                return;
            }

            // 5. 执行分享

            try {
                Intent shareIntent = new Intent();
                // A content URI from FileProvider is shared instead of a file path; the authority
                // must match the provider declared for this package with the ".fileprovider"
                // suffix, and getUriForFile throws when the file lies outside that provider's
                // configured paths.
                Uri contentUri = FileProvider.getUriForFile(context,
                        context.getPackageName() + ".fileprovider",
                        fileToShare);

                shareIntent.setAction(Intent.ACTION_SEND);
                shareIntent.putExtra(Intent.EXTRA_STREAM, contentUri);
                shareIntent.setType(FileArchiveManager.getMimeType(fileToShare));
                // Without this flag the receiving app could not read the content URI.
                shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);

                Intent chooser = Intent.createChooser(shareIntent,
                        context.getString(R.string.ADM_sharing));
                // The check is made on the plain send intent, so when no installed app accepts
                // this MIME type the chooser is not started and the no-apps message is shown.
                if (shareIntent.resolveActivity(context.getPackageManager()) != null) {
                    context.startActivity(chooser);
                    Toast.makeText(context.getApplicationContext(),
                            context.getString(R.string.ADM_opening_share),
                            Toast.LENGTH_SHORT).show();
                } else {
                    Toast.makeText(context.getApplicationContext(),
                            context.getString(R.string.ADM_no_share_apps),
                            Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                // Any failure, including the exception from getUriForFile, ends in a toast that
                // carries the exception message.
                e.printStackTrace();
                Toast.makeText(context.getApplicationContext(),
                        context.getString(R.string.ADM_share_failed) + e.getMessage(),
                        Toast.LENGTH_SHORT).show();
            }
        } else if (v.getId() == R.id.bt_imge_Rotate) {
            // The flag is set when the button is pressed, before it is known whether a fragment is
            // found or the write succeeds.
            hasModifiedImages = true;
            // 先获取当前索引
            int currentIndex = viewPager2.getCurrentItem();
            String currentPath = imagePaths.get(viewPager2.getCurrentItem());
            ArrayList<String> paths = adapter.paths;

            // 遍历路径列表，比较每一个路径与目标路径，获取到相应的下标
            for (int i = 0; i < paths.size(); i++) {
                if (currentPath.equals(paths.get(i))) {
                    // 获取到了相应的下标
                    currentIndex = i;
                }
            }

            // 当前图片的fragment
            ImageFragment currentFragment =
                    adapter.fragments.get(paths.get(currentIndex));

            // A page with no fragment in the adapter's map is not rotated, and nothing is written
            // to disk.
            if (currentFragment != null) {
                if (currentFragment.rotation > 360)
                    currentFragment.rotation = 0;

                // Steps the angle by 90 and wraps at 360: 0 becomes 90, and 270 becomes 0; a
                // stored value above 360 is first reset to 0.
                currentFragment.rotation = (currentFragment.rotation + 90) % 360;
                // The view turns at once; the slower rewrite of the file runs on the executor.
                currentFragment.imageView.setOrientation(currentFragment.rotation);
                // 启动线程
                executor.execute(new Runnable() {
                    @Override
                    public void run() {
                        // Decoding happens on the executor thread, and the single thread runs
                        // rotations in order, so a second quick tap reads the file the first one
                        // wrote.
                        Bitmap bitmap = BitmapFactory.decodeFile(currentPath);
                        try {
                            // Each press adds a fixed 90 degrees to the file, matching the
                            // 90-degree step applied to the view.
                            rotatePicture(currentPath, bitmap, 90f);
                        } catch (IOException e) {
                            // A failed write is reported; the thumbnails are still told below, as
                            // the file may have changed before the failure.
                            runOnUiThread(() -> Toast.makeText(PhotoViewActivity.this,
                                    R.string.ADM_failed, Toast.LENGTH_SHORT).show());
                        }
                        // 发送消息 通知刷新显示的缩略图
                        LiveDataBus.INSTANCE.with("Image_rotated").post(currentPath);
                    }
                });
            }

        } else if (v.getId() == R.id.bt_imge_ReName) {
            // Set when the dialog opens, so it stays true even if the user cancels or the rename
            // fails.
            hasModifiedImages = true;
            // 1. 准备对话框中显示的文件名（不含扩展名）
            String baseName = removeExtension(imagePaths.get(viewPager2.getCurrentItem()).
                    substring(imagePaths.get(viewPager2.getCurrentItem()).lastIndexOf("/") + 1));

            // The dialog only shows here; the rename itself runs later in renameImage when the
            // user confirms, and scans the old and new paths then.
            showRenameDialog(baseName);

        } else if (v.getId() == R.id.bt_imge_Delete) {
            // Deletion waits for the confirmation dialog, which calls deleteCurrentImage.
            showDeleteConfirmationDialog();
        }
    }

    // 删除当前图片的方法
    private void  deleteCurrentImage() {
        // Marks the session as modified, so onDestroy posts the bus message.
        hasModifiedImages = true;
        int currentItem = viewPager2.getCurrentItem();
        String currentImagePath = imagePaths.get(currentItem);
        File imageFile = new File(currentImagePath);
        // When the file cannot be deleted, the list and pager stay unchanged and only an error
        // toast is shown.
        if (imageFile.delete()) {
            // The path is removed from the list before the adapter is refreshed, so the adapter
            // sees the shortened list.
            imagePaths.remove(currentItem);
            if (imagePaths.isEmpty()) {
                // 如果集合中没有图片则退出
                finish();
            } else {
                // Deleting the first page rebuilds the adapter from scratch; any other page
                // notifies the adapter and moves back one, so deleting index 3 of 5 shows index 2.
                if (currentItem == 0) {
                    viewPager2.setAdapter(null);
                    adapter = new PhotoPagerAdapter(this, imagePaths,this);
                    viewPager2.setAdapter(adapter);
                } else {
                    adapter.notifyDataSetChanged();
                    // 计算新的索引：显示前一个图片
                    int newIndex = Math.max(0, currentItem - 1);
                    // 设置ViewPager2的当前项
                    viewPager2.setCurrentItem(newIndex, false);
                }
            }
        } else {
            // 如果删除失败，显示一个错误消息
            Toast.makeText(this, "\u5220\u9664\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }

    // 去除扩展名的辅助方法
    private String removeExtension(String filename) {
        // Only the last dot counts, so "a.b.jpg" gives "a.b"; a dot at position 0, as in
        // ".nomedia", is not treated as an extension, and the whole name is kept.
        int extensionIndex = filename.lastIndexOf(".");
        if (extensionIndex != -1 && extensionIndex != 0) {
            return filename.substring(0, extensionIndex);
        }
        return filename; // 如果没有扩展名，则返回原文件名
    }

    /**
     * A trailing ".jpg" or ".jpeg" typed by the user is dropped and ".jpg" is always added:
     * "trip.jpeg" becomes "trip.jpg", while "trip.png" becomes "trip.png.jpg".
     */
    private void renameImage(String currentName, String userInput) {

        // 判断 userInput 是否以 ".jpg" 或 ".jpeg" 结尾
        if (userInput.endsWith(".jpg") || userInput.endsWith(".jpeg")) {
            // 移除扩展名部分
            userInput = userInput.substring(0, userInput.lastIndexOf("."));
        }
        // Input of just ".jpg" strips to an empty name, which is rejected here.
        if (userInput.isEmpty()) {
            Toast.makeText(this, R.string.error_invalid_file_name, Toast.LENGTH_SHORT).show();
            return;
        }

        // 从原路径和新文件名构建新的路径
        String oldPath = imagePaths.get(viewPager2.getCurrentItem());
        // This name is what the duplicate check below compares against.
        String newFileName = userInput + ".jpg"; // 确保文件扩展名正确

        // 获取文件所在目录路径（不含文件名）
        String parentDir = oldPath.substring(0, oldPath.lastIndexOf("/") + 1);

        // 新文件路径
        String newPath = StringUtils.concatPath(parentDir, userInput, ".jpg");
        // The parent folder is taken from the text up to and including the last slash of the old
        // path.
        File parent = new File(parentDir);

        // 检查目录中是否已有同名文件
        if (parent.exists() && null != parent.list()){
            // File.list() returns null for a non-directory or on an I/O error; the check above
            // then skips the duplicate scan.
            for (String name : parent.list()) {
                // The comparison is exact and case-sensitive; keeping the same name matches the
                // file itself, so that rename is refused.
                if (name.equals(newFileName)) {
                    Toast.makeText(PhotoViewActivity.this,"\u6709\u540c\u540d\u6587\u4ef6\uff0c\u91cd\u547d\u540d\u5931\u8d25",Toast.LENGTH_SHORT).show();
                    return;
                }
            }
        }


        // 创建文件对象
        File oldFile = new File(oldPath);
        // renameTo reports failure by returning false, which leads to the error toast below.
        File newFile = new File(newPath);



        // 尝试重命名
        if (oldFile.renameTo(newFile)) {
            // 获取元数据
            try {
                // 获取父目录
                File parentFile = oldFile.getParentFile();
                // 获取旧文件和新文件的名称
                String oldFileName = oldFile.getName();
                String newFileNames = newFile.getName();


                // The metadata read, edit and write all happen under one hold of the folder's
                // lock, so other code using the same lock cannot interleave with them.
                Object lock = FileUtils.getLock(parentFile);
                synchronized (lock) {
                    File metaFile = FileUtils.getMetaFile(parentFile);
                    // A folder without a metadata file skips this step; the file on disk is
                    // renamed either way.
                    if(metaFile.exists()){
                        // 读取元数据
                        FileUtils.FolderMeta meta = FileUtils.readMeta(parentFile);
                        // 更新文件列表和文件夹列表中的文件名
                        ArrayList<String> files = meta.files;
                        // Only the first matching entry in each list is renamed.
                        int index = files.indexOf(oldFileName);
                        if (index >= 0) {
                            files.set(index, newFileNames);
                        }

                        // The old name is also looked up in the folder list of the same metadata.
                        ArrayList<String> folders = meta.folders;
                        index = folders.indexOf(oldFileName);
                        if (index >= 0) {
                            folders.set(index, newFileNames);
                        }

                        // 写入元数据
                        FileUtils.writeMeta(parentFile, meta);
                    }
                }
            } catch (IOException e) {
                // 元数据更新失败时忽略
            }
            // 调用 MediaScannerConnection 来扫描文件
            MediaScannerConnection.scanFile(this, new String[] {oldPath, newPath}, null, null);
            // 更新列表和适配器
            imagePaths.set(viewPager2.getCurrentItem(), newPath);
            // The list entry is replaced in place, so the pager keeps its position on the renamed
            // image.
            adapter.notifyDataSetChanged();
            // 更新图片名称显示
            updateImageName(viewPager2.getCurrentItem());
        } else {
            // 显示错误消息
            Toast.makeText(this,"\u91cd\u547d\u540d\u5931\u8d25", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The cancel button has no listener, so it only dismisses the dialog.
     */
    private void showDeleteConfirmationDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.photo_delete_title))
                .setMessage(this.getString(R.string.photo_delete_message))
                .setPositiveButton(this.getString(R.string.photo_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int id) {
                                // 用户点击了"确定"按钮，执行删除操作
                                deleteCurrentImage();
                            }
                        })
                .setNegativeButton(this.getString(R.string.photo_cancel), null);

        // 显示对话框
        builder.show();
    }

    /**
     * The dialog cannot be dismissed with back or an outside tap, so it closes only through one of
     * its two buttons.
     */
    private void showRenameDialog(String currentName) {
        // 加载自定义对话框布局
        View dialogView = LayoutInflater.from(this).inflate(R.layout.rename_dialog, null);

        // 构建对话框
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(this.getString(R.string.photo_rename_title)).setView(dialogView);

        // 获取EditText组件
        final EditText userInput = dialogView.findViewById(R.id.userInput);
        // The field starts with the current name without its extension, as built in onClick.
        userInput.setText(currentName);

        // 设置按钮
        builder.setCancelable(false)
                .setPositiveButton(this.getString(R.string.photo_confirm),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // 获取用户输入的文本
                                renameImage(currentName,userInput.getText().toString());
                            }
                        })
                .setNegativeButton(this.getString(R.string.photo_cancel), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });

        // 显示对话框
        AlertDialog dialog = builder.create();
        dialog.show();
    }


    /**
     * INVISIBLE keeps the toolbars' layout space, so the pager does not resize when they hide or
     * show.
     */
    private void toggleToolsVisibility() {
        if (areToolsVisible) {
            // 如果工具栏当前可见，则隐藏它们
            top_tools.setVisibility(View.INVISIBLE);
            bottom_tools.setVisibility(View.INVISIBLE);
        } else {
            // 如果工具栏当前不可见，则显示它们
            top_tools.setVisibility(View.VISIBLE);
            bottom_tools.setVisibility(View.VISIBLE);
        }

        // 切换可见性状态
        areToolsVisible = !areToolsVisible;
    }

    // 更新显示图片名称
    private void updateImageName(int position) {
        // The null adapter case covers the empty-list path in onCreate; the range check covers an
        // index from the intent that is out of bounds.
        if (adapter == null || imagePaths == null || position < 0 || position >= imagePaths.size()) {
            // 处理错误情况，避免数组越界或空指针异常
            return;
        }

        // For a path without a slash, lastIndexOf gives -1, so the substring starts at 0 and keeps
        // the whole string.
        String fileName = imagePaths.get(position).substring(
                imagePaths.get(position).lastIndexOf("/") + 1);
        String imageName = removeExtension(fileName);
        image_name.setText(imageName);
    }


    /**
     * The bus message is sent once per session and only when the flag is true.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        // 发送消息 通知本次活动中是否进行了图片的修改
        if (hasModifiedImages){
            LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(true);
        }

        // 清理图片内存缓存（必须在主线程调用）
        Glide.get(this).clearMemory();

        // shutdown lets a queued rotation finish but accepts no new tasks.
        executor.shutdown();
    }

    /**
     * Rotates the decoded image by the given angle, re-encodes it as JPEG over the same path, and
     * writes the orientation tag read before the overwrite back into the new file.
     */
    public void rotatePicture(String path, Bitmap bitmap, float angle) throws IOException {
        // Whole turns such as 0 or 360 return at once and leave the file untouched.
        if (angle % 360 == 0) {
            // 角度是360的倍数，图片不需要旋转
            return;
        }

        // 创建一个Matrix对象，用于定义旋转
        Matrix matrix = new Matrix();

        // 设置旋转角度
        matrix.postRotate(angle);

        // 创建旋转后的Bitmap对象
        rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0,
                bitmap.getWidth(), bitmap.getHeight(), matrix, true);

        // 加载旧的EXIF方向信息
        ExifInterface exifInterface = new ExifInterface(path);
        // The tag is read before the file is overwritten, because the JPEG written by compress
        // does not carry the source EXIF data.
        int originalOrientation = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);

        // 将旋转后的图片保存回文件
        FileOutputStream out = new FileOutputStream(path);
        try {
            // Quality 100 is the highest JPEG setting, which limits the loss added by each
            // re-encode.
            rotatedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

            // 写回原有的EXIF方向信息
            exifInterface.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(originalOrientation));
            exifInterface.saveAttributes();
        } finally {
            try {
                // A failure while closing is only logged and is not passed to the caller.
                out.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        // 回收Bitmap内存
        rotatedBitmap.recycle();
    }

    /**
     * Each tap on an image flips both toolbars between shown and hidden.
     */
    @Override
    public void onPhotoViewClick() {
        toggleToolsVisibility();
    }
}
