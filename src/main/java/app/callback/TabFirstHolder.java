/*
 * Reacts to values from the bus for the first tab's file browser, and does one job chosen by the
 * event type fixed at construction. The jobs are leaving selection mode, refreshing a rotated
 * image's thumbnail, creating a project folder, copying a template into it, and refreshing the
 * folder. Project creation needs two calls in order: case 2 stores pendingName on the fragment,
 * and case 3 builds the same project path from it before scheduling CreateProjectTask. Each branch
 * posts a reset value to its own bus channel after doing its work.
 */
package app.callback;

import android.os.Handler;
import android.view.View;

import app.archive.FileArchiveManager;
import app.gallery.FileListAdapter;
import bus.LiveDataBus;
import model.FileItem;
import fragment.TabFirstFragment;

import java.io.File;
import java.io.IOException;

public final  class TabFirstHolder implements androidx.lifecycle.Observer<Object>{
    public final TabFirstFragment fragment;
    /**
     * Selects the branch in onChanged. Values 0 to 3 have their own cases, and any other value
     * runs the folder refresh in the default branch.
     */
    public final int eventType;

    public TabFirstHolder(TabFirstFragment fragment, int eventType) {
        this.eventType = eventType;
        this.fragment = fragment;
    }

    @Override
    public void onChanged(Object o) {
        switch (eventType) {
            case 0:    // 退出选择模式并刷新文件列表
                boolean enabled = (boolean) o;
                if (enabled){
                    // The directory is listed again before loadDirectory, so the list shows what
                    // is on disk now rather than the cached array.
                    fragment.currentFiles = fragment.currentDir.listFiles();
                    fragment.selectionMode = false;
                    fragment.loadDirectory(fragment.currentFiles,false);
                    FileListAdapter adapter = fragment.fileAdapter;
                    if (adapter != null && adapter.hasFooter){
                        // The footer comes after the last file item, so its position equals the
                        // item count. For example, with 5 items the footer is at position 5.
                        int lastIndex = adapter.differ.getCurrentList().size(); // 底部提示行在 adapter 中的位置
                        adapter.notifyItemChanged(lastIndex, "payload_footer_hint");
                    }
                    fragment.restoreScroll();
                    fragment.mainActivity.Bottom_button_Enable(0);
                    fragment.hideBottomBar();
                    fragment.newButtonImage.setVisibility(View.VISIBLE);
                    LiveDataBus.INSTANCE.with("PhotoViewActivity_onDestory").post(false);
                }
                break;
            case 1:  // 图片旋转后刷新对应缩略图
                String imagePath = (String) o;
                if (imagePath != null) {
                    if (fragment.currentFiles != null && fragment.fileAdapter != null) {
                        int index = -1;
                        // Searches by absolute path and skips directories through isFile. If
                        // nothing matches, index stays -1 and no item is rebound.
                        for (int i = 0; i < fragment.currentFiles.length; i++) {
                            File f = fragment.currentFiles[i];
                            if (f != null && f.isFile() && f.getAbsolutePath().equals(imagePath)) {
                                index = i;
                                break;
                            }
                        }

                        if (index >= 0) {
                            FileListAdapter adapter = fragment.fileAdapter;
                            // The position found in currentFiles is reused as the adapter
                            // position, and this bound check keeps it inside the adapter's current
                            // list.
                            if (index < adapter.differ.getCurrentList().size()) {
                                FileItem item = adapter.differ.getCurrentList().get(index);
                                // Removes the cached entry for this path, so the thumbnail rebind
                                // loads the image again instead of reusing the old one.
                                FileListAdapter.memoryCache.remove(item.path);
                                adapter.notifyItemChanged(index, "payload_thumbnail");
                            }
                        }
                    }

                    LiveDataBus.INSTANCE.with("Image_rotated").post(null);
                }
                break;
            case 2: // 新建工程
                String name = (String) o;
                if (name != null){
                    // Stored on the fragment because case 3 rebuilds the project path from it
                    // later.
                    fragment.pendingName = name;// 工程名
                    String fullPath = fragment.rootDir.getAbsolutePath() + "/" + fragment.pendingName;
                    File destDir = new File(fullPath);
                    destDir.mkdirs();// 创建

                    LiveDataBus.INSTANCE.with("NEW_PROJECT_NAME").post(null);

                }
                break;
            case 3:
                String folderName = (String) o;    // 拷贝模板
                if (folderName != null) {
                    FileArchiveManager fileHelper = fragment.fileHelper;
                    String mouldPath = fragment.mouldDir.getPath() + "/" + folderName;
                    // Uses the pendingName set by an earlier case 2 event, so the template goes
                    // into that project folder.
                    String projectPath = fragment.rootDir.getAbsolutePath() + "/" + fragment.pendingName;
                    File mouldSource = new File(mouldPath);
                    File projectDest = new File(projectPath);
                    if (mouldSource.exists()) {
                        if (!FileArchiveManager.isSubPath(mouldSource, projectDest)) {
                            try {
                                FileArchiveManager.copyDirectory(mouldSource, projectDest);
                            } catch (IOException e) {
                                // The failure is only printed. The bus reset and the delayed task
                                // still run even after a failed copy.
                                e.printStackTrace();
                            }
                        }
                    }
                    LiveDataBus.INSTANCE.with("TAB_fIRST_FRAGMENT_COPY_MOULD").post(null);

                    Handler handler = new Handler();
                    // The handler is bound to the calling thread's looper, and CreateProjectTask
                    // runs 200 ms after the copy step.
                    handler.postDelayed(new CreateProjectTask(this), 200);

                }
                break;
            default: // 刷新文件夹
                // Reuses the variable declared in case 0, which is legal because all cases share
                // the switch scope. Unlike case 0, this branch skips the footer refresh and posts
                // to its own channel.
                enabled = (boolean) o;
                if (enabled){
                    fragment.currentFiles = fragment.currentDir.listFiles();
                    fragment.selectionMode = false;
                    fragment.loadDirectory(fragment.currentFiles,false);
                    fragment.restoreScroll();
                    fragment.hideBottomBar();
                    fragment.newButtonImage.setVisibility(View.VISIBLE);
                    fragment.mainActivity.Bottom_button_Enable(0);
                    LiveDataBus.INSTANCE.with("TAB_FIRST_FRAGMENT_FLODER_REFURBISH").post(false);
                }
                break;



        }
    }
}
