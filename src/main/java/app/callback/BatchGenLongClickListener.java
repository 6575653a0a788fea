/*
 * Handles a long press on TabFirstFragment's new-folder button, gated on the fragment's depth.
 * Depth 0 and depths above 2 only show a toast. Depths 1 and 2 play a press animation, switch the
 * bottom buttons and batch-generation mode, jump to the batch folder page and publish the current
 * directory on the LiveDataBus.
 */
package app.callback;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import app.config.AppConfig;

import bus.LiveDataBus;

import util.StringUtils;

import fragment.TabFirstFragment;

// 长按新建按钮：在第 1、2 层进入批量生成文件夹页面，否则提示
    public final class BatchGenLongClickListener implements View.OnLongClickListener {
        public final TabFirstFragment f;

        public BatchGenLongClickListener(TabFirstFragment fragment) {
            this.f = fragment;
        }

        @Override
        public final boolean onLongClick(View v) {
            // Every branch returns true, so the long press is always consumed; a negative depth
            // reaches the inner else and returns without any toast.
            if (f.getDepth() != 1 && f.getDepth() != 2) {
                if (f.getDepth() == 0) {
                    Context ctx = f.getContext();
                    StringUtils.showToast(f, R.string.batch_project_not_allowed, ctx, Toast.LENGTH_SHORT);
                    return true;
                } else {
                    if (f.getDepth() > 2) {
                        Context ctx = f.getContext();
                        StringUtils.showToast(f, R.string.max_layer_exceeded, ctx, Toast.LENGTH_SHORT);
                    }
                    return true;
                }
            } else {
                // Shrinks the image to 70% around its centre over 100 ms; fill-after is never set,
                // so the image snaps back to full size when the animation ends.
                Animation scaleAnim = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                scaleAnim.setDuration(100L);
                f.newButtonImage.startAnimation(scaleAnim);
                f.mainActivity.Bottom_button_Enable(3);
                AppConfig.batchGenMode = 1;
                f.mainActivity.JumpToBatchGenFlodersFragment(f.currentDir.getAbsolutePath());
                LiveDataBus.INSTANCE.with("BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT").post(f.currentDir.getAbsolutePath());
                return true;
            }
        }
    }
