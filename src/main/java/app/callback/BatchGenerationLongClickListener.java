/*
 * On a long press of the third tab's new button, starts batch generation when the current folder
 * depth is 1 or 2; at depth 0 or above 2 it shows a toast giving the reason. Starting plays a
 * short shrink animation, sets the bottom buttons and the global batch mode, and opens the batch
 * folders screen for the current directory. It then posts that same path on the bus under the
 * batch folders key.
 */
package app.callback;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.Toast;

import com.solmenix.archiveshot.R;

import bus.LiveDataBus;

import app.config.AppConfig;

import fragment.TabThirdFragment;

public class BatchGenerationLongClickListener implements View.OnLongClickListener {

    public final TabThirdFragment fragment;

    public BatchGenerationLongClickListener(TabThirdFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public boolean onLongClick(View v) {
        // computeFolderLevel is called again in each branch; a negative level matches no branch
        // and the press shows nothing.
        if (fragment.computeFolderLevel() == 1 || fragment.computeFolderLevel() == 2) {
            // 添加缩放下沉动画
            Animation scaleAnim = new ScaleAnimation(1.0f, 0.7f, 1.0f, 0.7f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
                    ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
            // A 100 ms shrink to 70% about the view centre; without fillAfter the button returns
            // to full size when the animation ends.
            scaleAnim.setDuration(100);
            fragment.newButton.startAnimation(scaleAnim);
            fragment.mainActivity.Bottom_button_Enable(3);
            AppConfig.batchGenMode = 3;
            fragment.mainActivity.JumpToBatchGenFlodersFragment(fragment.currentDir.getAbsolutePath());
            LiveDataBus.INSTANCE.with("BATCH_GEN_FOLDERS_FRAGMENT_CURRENT_PARENT")
                    .post(fragment.currentDir.getAbsolutePath());
        } else if (fragment.computeFolderLevel() == 0) {
            Toast.makeText(fragment.getContext(),
                           fragment.getString(R.string.batch_generation_not_allowed),
                           Toast.LENGTH_SHORT).show();
        } else if (fragment.computeFolderLevel() > 2) {
            Toast.makeText(fragment.getContext(),
                           fragment.getString(R.string.max_folder_level_exceeded),
                           Toast.LENGTH_SHORT).show();
        }
        // Always true, so the long press is consumed and no ordinary click follows it.
        return true;
    }
}
