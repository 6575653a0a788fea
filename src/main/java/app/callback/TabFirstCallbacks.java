/*
 * Backs TabFirstFragment's rewarded-ad list item and its delete confirmation. bindRewardedView
 * fills the item from TypedHolder's reward credits and wires its click and long-click listeners.
 * onConfirm deletes the selected files, lists the directory again and returns the fragment from
 * selection mode to the normal view, keeping its scroll position.
 */
package app.callback;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.solmenix.archiveshot.R;

import app.archive.ActionCallback;
import app.archive.ConfirmListener;
import app.archive.FileUtils;
import app.archive.TypedHolder;
import app.gallery.ViewClickListener;

import fragment.TabFirstFragment;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public final class TabFirstCallbacks implements ConfirmListener,ActionCallback {
        public final TabFirstFragment f;

        public TabFirstCallbacks(TabFirstFragment fragment) {
            this.f = fragment;
        }



    @Override
    public void bindRewardedView(@NonNull View view) {
        // Without a context the credits and strings can't be read, so the view is left unbound,
        // listeners included.
        if (f.getContext() == null) {
            return;
        }

        TextView creditsHint = view.findViewById(R.id.item_rewarded_hint);
        if (creditsHint != null) {
            TypedHolder cfg = TypedHolder.getInstance(f.requireContext());
            int credits = cfg.getRewardCredits();
            boolean removeAdsActive = cfg.isRewardUnlocked();
            int hintRes = removeAdsActive
                    ? R.string.rewarded_ad_inventory_active_hint
                    : R.string.rewarded_ad_inventory_hint;
            // The hint string gets the current credits and the fixed cap of 10 as format
            // arguments.
            creditsHint.setText(f.getString(hintRes, credits, 10));
        }
        if (f.isAdded()) {
            int credits = TypedHolder.getInstance(f.requireContext()).getRewardCredits();
            // At 10 or more credits the item is dimmed to 0.7 alpha; with 9 credits it stays at
            // 1.0.
            view.setAlpha(credits >= 10 ? 0.7f : 1.0f);
            String displayText = f.getString(R.string.rewarded_ad_entry_title_with_count, credits);
            TextView textView = view.findViewById(R.id.item_rewarded_title);
            if (textView != null) {
                textView.setText(displayText);
            }
            ImageView adIconView = view.findViewById(R.id.item_rewarded_icon);
            if (adIconView != null) {
                // The icon's content description repeats the title, so screen readers announce the
                // credit count.
                adIconView.setContentDescription(displayText);
            }

        }
        view.setOnClickListener(new ViewClickListener(f, 9));
        view.setOnLongClickListener(new RemoveAdsLongClickListener(f));
    }
        // 确定删除回调
        @Override
        public void onConfirm() {
            ArrayList<String> selectedPicToDelete = f.selectedPaths;
            // The scroll position is saved before anything is deleted, so restoreScroll can return
            // to it after the shorter list is loaded.
            f.saveScroll();
            for (int i = 0; i < selectedPicToDelete.size(); i++) {
                String picPath = selectedPicToDelete.get(i);
                File file = new File(picPath);
                // Paths that are not regular files are skipped. An IOException on one file is
                // ignored, so the remaining files are still deleted.
                if (file.isFile()) {
                    try {
                        FileUtils.deleteFile(file.getParentFile(), file.getName());
                    } catch (IOException e) {
                        /* 忽略 */
                    }
                }
                // Runs for every selected path, whether or not that file was deleted.
                com.bumptech.glide.c_2.deleteAndEvict(picPath);
            }
            f.currentFiles = f.currentDir.listFiles();
            f.newButtonImage.setVisibility(View.VISIBLE);
            f.hideBottomBar();
            f.selectionMode = Boolean.FALSE;
            f.loadDirectory(f.currentFiles, f.selectionMode);
            f.restoreScroll();
            f.mainActivity.Bottom_button_Enable(0);
        }

    }
