/*
 * Exports each file in files through c_2.exportFile into a FolderTreeCam subfolder that mirrors
 * its place under AppConfig.projectDir, counting successes and failures. After every file it posts
 * a ProgressUpdateRunnable to the handler. The progress bar, text and dialog are only touched
 * inside runnables posted to that handler, and the last post dismisses the dialog and shows a
 * completion toast.
 */
package app.callback;

import android.app.Dialog;
import android.os.Handler;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import app.config.AppConfig;

import fragment.TabFirstFragment;

import java.io.File;
import java.util.ArrayList;

// 复制文件任务：逐个保存并通过 Handler 更新进度
    public final class CopyFilesRunnable implements Runnable {
        public final TabFirstFragment f;
        public final ArrayList files;
        public final int quality;
        public final Handler handler;
        public final ProgressBar progressBar;
        public final TextView progressText;
        public final int total;
        public final Dialog dialog;

        public CopyFilesRunnable(TabFirstFragment fragment, ArrayList files, int
                quality, Handler handler, ProgressBar progressBar, TextView progressText,
                                 int total,
                                 Dialog progressDialog) {
            this.f = fragment;
            this.files = files;
            this.quality = quality;
            this.handler = handler;
            this.progressBar = progressBar;
            this.progressText = progressText;
            this.total = total;
            this.dialog = progressDialog;
        }

        @Override
        public final void run() {
            int index = 0;
            int successCount = 0;
            int failCount = 0;
            while (index < files.size()) {
                File file = (File) files.get(index);
                try {
                    // 计算相对于根目录的路径
                    String relativePath = file.getParentFile().getAbsolutePath().substring
                            (AppConfig.projectDir.length() + 1);
                    // For projectDir "/p" and file "/p/a/b/1.jpg", the parent "/p/a/b" minus the
                    // leading "/p/" gives "a/b", so the target is "FolderTreeCam/a/b".
                    String relativeDir = "FolderTreeCam/" + relativePath;
                    String inputPath = file.getAbsolutePath();

                    // 保存到 FolderTreeCam 下的同一相对目录
                    com.bumptech.glide.c_2.exportFile(f.requireContext(), inputPath, relativeDir, quality);
                    successCount++;
                } catch (Exception e) {
                    // Any exception, such as a parent path outside projectDir or a failed export,
                    // only increments failCount, and the loop moves on to the next file.
                    failCount++;
                }
                index++;
                // index is incremented before the post, so the reported progress counts completed
                // files, running from 1 up to files.size().
                handler.post(new ProgressUpdateRunnable(f, progressBar, index, progressText, total, successCount, failCount));
            }
            handler.post(() -> {
                dialog.dismiss();
                util.StringUtils.showToast(f, com.solmenix.archiveshot.R.string.execution_completed, f.requireContext(), Toast.LENGTH_SHORT);
            });
        }
    }
