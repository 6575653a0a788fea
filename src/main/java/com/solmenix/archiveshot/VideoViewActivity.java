/*
 * Shows a swipeable pager of local video files, starting at the index passed in the launching
 * intent, with play/pause, a seek bar, sharing and deletion for the page in view. The pager
 * adapter reports each page's VideoView through onVideoReady and onVideoClick, and onPageSelected
 * looks up the new page's view holder. Either route can set currentVideoView, the single player
 * that all controls act on. Starting playback sets isPlaying, posts the once-a-second progress
 * tick and locks swiping, and pausing or completion undo all three. Deletion removes the path from
 * the list shared with the adapter, rebinds the pager and finishes the activity when no videos
 * remain.
 */
package com.solmenix.archiveshot;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.bumptech.glide.c_2;
import com.bumptech.glide.d_2;

import app.gallery.VideoClickListener;
import app.gallery.VideoPageAdapter;
import app.gallery.VideoPageViewHolder;

import app.archive.ThemeUtils;

import java.io.File;
import java.util.ArrayList;

/**
 * The activity acts as the adapter's VideoClickListener, so page view holders call back into
 * onVideoReady and onVideoClick with their position.
 */
public class VideoViewActivity extends AppCompatActivity implements VideoClickListener {
    private static final String TAG = "VideoViewActivity";

    private ViewPager2 videoPager;
    private ImageView ivBack;
    private TextView tvVideoName;
    private LinearLayout btnShare;
    private LinearLayout btnDelete;
    private LinearLayout btnPlayPause;

    private LinearLayout layoutTop;
    private LinearLayout layoutBottom;

    private View videoControlOverlay;
    private ImageView ivCenterPlay;
    private ImageView ivBottomPlayPause;
    private TextView tvPlayPauseLabel;
    private android.widget.SeekBar seekbarProgress;
    private TextView tvCurrentTime;
    private TextView tvTotalTime;
    private LinearLayout progressContainer;


    /**
     * This is the same list object the adapter reads. Removing an entry here changes the adapter's
     * data, and the pager reflects it once it is notified.
     */
    private ArrayList<String> videoPaths;
    /**
     * The index of the page in view, kept in step by onPageSelected and confirmDelete, and
     * compared against reported positions in onVideoReady.
     */
    private int currentIndex = 0;
    /**
     * Set only by startPlaying. Pausing, completion and a page change clear it, and the progress
     * runnable stops rescheduling itself once it is false.
     */
    private boolean isPlaying = false;
    private android.os.Handler progressHandler = new android.os.Handler(android.os.Looper.getMainLooper());
    /**
     * While playing, this ticks on the main looper and moves the seek bar and elapsed-time label
     * to the player position in milliseconds. That matches the seek bar max, which the prepared
     * listener sets to the duration in milliseconds. Before preparation the duration is not
     * positive, so the bar is left alone, but the tick is still rescheduled.
     */
    private Runnable updateProgressRunnable = new Runnable() {
        @Override
        public void run() {
            if (currentVideoView != null && isPlaying) {
                int currentPosition = currentVideoView.getCurrentPosition();
                int duration = currentVideoView.getDuration();
                // 确保视频已准备好（duration > 0）
                if (duration > 0) {
                    seekbarProgress.setProgress(currentPosition);
                    tvCurrentTime.setText(d_2.formatTime(currentPosition));
                }
                // The runnable reschedules itself one second later and ends only when the check
                // above fails or its callbacks are removed.
                progressHandler.postDelayed(this, 1000);
            }
        }
    };
    /**
     * The player of the current page, or null until the pager or adapter has supplied it. Every
     * control checks it for null before use.
     */
    private android.widget.VideoView currentVideoView;

    private VideoPageAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate so that it is in effect when the layout is
        // inflated.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_video_view);

        // 获取传递的数据
        videoPaths = getIntent().getStringArrayListExtra("VIDEO_PATHS");
        // When the intent has no index extra, the first video is shown.
        currentIndex = getIntent().getIntExtra("CURRENT_VIDEO_INDEX", 0);

        // A missing or empty list ends the activity before any view is bound, so the later code
        // can rely on there being at least one path.
        if (videoPaths == null || videoPaths.isEmpty()) {
            Toast.makeText(this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }

        // Views are looked up first because both later steps use them; for example, the page
        // callback writes to the seek bar and labels.
        initViews();
        setupViewPager();
        setupListeners();
    }

    private void initViews() {
        videoPager = findViewById(R.id.video_pager);
        ivBack = findViewById(R.id.iv_back);
        tvVideoName = findViewById(R.id.tv_video_name);
        btnShare = findViewById(R.id.btn_share);
        btnDelete = findViewById(R.id.btn_delete);
        btnPlayPause = findViewById(R.id.btn_play_pause);
        layoutTop = findViewById(R.id.layout_top);
        layoutBottom = findViewById(R.id.layout_bottom);

        videoControlOverlay = findViewById(R.id.video_controls_overlay);
        ivCenterPlay = findViewById(R.id.iv_center_play);
        ivBottomPlayPause = findViewById(R.id.iv_bottom_play_pause);
        tvPlayPauseLabel = findViewById(R.id.tv_play_pause_label);
        seekbarProgress = findViewById(R.id.seekbar_progress);
        tvCurrentTime = findViewById(R.id.tv_current_time);
        tvTotalTime = findViewById(R.id.tv_total_time);
        progressContainer = findViewById(R.id.progress_container);

        // Shows the file name for the starting index; later updates come from onPageSelected and
        // confirmDelete.
        updateVideoName();
    }

    private void setupListeners() {
        // 返回按钮
        ivBack.setOnClickListener(v -> finish());

        // 分享按钮
        btnShare.setOnClickListener(v -> shareCurrentVideo());

        // 删除按钮
        btnDelete.setOnClickListener(v -> deleteCurrentVideo());

        // 中央播放按钮
        ivCenterPlay.setOnClickListener(v -> {
            ivCenterPlay.setVisibility(View.GONE);
            startPlaying();
        });

        // 暂停/播放按钮
        btnPlayPause.setOnClickListener(v -> togglePlayPause());

        // 进度条拖动
        seekbarProgress.setOnSeekBarChangeListener(new android.widget.SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(android.widget.SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags seek the player. The runnable's own setProgress calls arrive
                // with fromUser false and are ignored here, so progress updates never feed back
                // into seeks.
                if (fromUser && currentVideoView != null) {
                    currentVideoView.seekTo(progress);
                    tvCurrentTime.setText(d_2.formatTime(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(android.widget.SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(android.widget.SeekBar seekBar) {
            }
        });
    }

    private void setupViewPager() {
        VideoPageAdapter pageAdapter = new VideoPageAdapter();
        // Because the adapter holds this list by reference, confirmDelete can remove a path and
        // then simply notify the adapter.
        pageAdapter.videoPaths = videoPaths;
        pageAdapter.listener = this;
        adapter = pageAdapter;
        videoPager.setAdapter(pageAdapter);
        // Jumps to the starting index without animation, before the page callback is registered.
        videoPager.setCurrentItem(currentIndex, false);

        videoPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
            @Override
            public void onPageSelected(int position) {
                // The previous page's player is stopped and the shared playing state, tick and
                // controls are reset before the new page's player is looked up.
                currentIndex = position;

                // 停止当前视频
                if (currentVideoView != null) {
                    currentVideoView.pause();
                    // Rewinding means the old page starts from its beginning if it is shown again.
                    currentVideoView.seekTo(0);
                }

                // 清除进度更新任务
                progressHandler.removeCallbacks(updateProgressRunnable);

                // 重置播放状态
                isPlaying = false;
                updatePlayPauseButton();
                updateVideoName();

                // 重置进度条和时间
                seekbarProgress.setProgress(0);
                tvCurrentTime.setText(d_2.formatTime(0));

                // 显示中央播放按钮
                ivCenterPlay.setVisibility(View.VISIBLE);

                // The lookup is deferred with post so it runs after the pending layout.
                // ViewPager2's first child is its internal RecyclerView. If no holder is found,
                // the player stays null until onVideoReady reports one for this index.
                videoPager.post(() -> {
                    RecyclerView rv = (RecyclerView) videoPager.getChildAt(0);
                    VideoPageViewHolder holder = (VideoPageViewHolder) rv.findViewHolderForAdapterPosition(position);
                    if (holder != null) {
                        currentVideoView = holder.videoView;
                    } else {
                        currentVideoView = null;
                    }

                    if (currentVideoView != null) {
                        setupCurrentVideoView();
                        seekToFirstFrameAndPause();
                    }
                });
            }
        });
    }

    private void updateVideoName() {
        // The bounds check keeps an out-of-range index from throwing; in that case the label keeps
        // its old text.
        if (videoPaths != null && currentIndex >= 0 && currentIndex < videoPaths.size()) {
            File file = new File(videoPaths.get(currentIndex));
            tvVideoName.setText(file.getName());
        }
    }

    /**
     * Installs listeners on whichever view is current and runs again for each newly current page.
     * The prepared listener sizes the seek bar to the clip: a 90000 ms clip gives a max of 90000,
     * so each tick's millisecond position maps directly onto the bar.
     */
    private void setupCurrentVideoView() {
        if (currentVideoView == null) {
            return;
        }

        // 设置视频准备监听器
        currentVideoView.setOnPreparedListener(mp -> {
            int duration = currentVideoView.getDuration();
            seekbarProgress.setMax(duration);
            seekbarProgress.setProgress(0);
            tvTotalTime.setText(d_2.formatTime(duration));
            tvCurrentTime.setText(d_2.formatTime(0));

            // 视频准备好后，seek到第一帧并暂停
            seekToFirstFrameAndPause();
        });

        // 设置播放完成监听器
        currentVideoView.setOnCompletionListener(mp -> {
            isPlaying = false;
            updatePlayPauseButton();
            progressHandler.removeCallbacks(updateProgressRunnable);
            // 恢复ViewPager2滑动
            videoPager.setUserInputEnabled(true);
        });

        // 设置错误监听器
        currentVideoView.setOnErrorListener((mp, what, extra) -> {
            Toast.makeText(VideoViewActivity.this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show();
            return true;
        });
    }

    /**
     * Until getDuration is positive and stops throwing, this re-posts itself every 100 ms on the
     * view's own queue. After that it shows frame zero, paused.
     */
    void seekToFirstFrameAndPause() {
        if (currentVideoView == null) {
            return;
        }

        // 确保视频已准备好
        try {
            int duration = currentVideoView.getDuration();
            if (duration > 0) {
                currentVideoView.seekTo(0);
                currentVideoView.pause();
            } else {
                // 如果duration还未设置，延迟执行
                currentVideoView.postDelayed(() -> seekToFirstFrameAndPause(), 100);
            }
        } catch (IllegalStateException e) {
            // 如果视频还未准备好，延迟执行
            currentVideoView.postDelayed(() -> seekToFirstFrameAndPause(), 100);
        }
    }

    void togglePlayPause() {
        if (currentVideoView == null) {
            return;
        }

        // The choice follows the isPlaying flag, not the player's own state.
        if (isPlaying) {
            pausePlaying();
        } else {
            startPlaying();
        }
    }

    void startPlaying() {
        if (currentVideoView == null) {
            return;
        }

        currentVideoView.start();
        isPlaying = true;
        updatePlayPauseButton();
        // Posting the runnable starts the tick at once. Locking swiping keeps a drag from leaving
        // the page during playback, and pausing or completion unlock it.
        progressHandler.post(updateProgressRunnable);
        ivCenterPlay.setVisibility(View.GONE);
        // 禁用ViewPager2滑动
        videoPager.setUserInputEnabled(false);
    }

    private void pausePlaying() {
        if (currentVideoView == null) {
            return;
        }

        currentVideoView.pause();
        isPlaying = false;
        updatePlayPauseButton();
        progressHandler.removeCallbacks(updateProgressRunnable);
        // 恢复ViewPager2滑动
        videoPager.setUserInputEnabled(true);
    }

    private void updatePlayPauseButton() {
        if (isPlaying) {
            ivBottomPlayPause.setImageResource(R.drawable.ic_pause);
            tvPlayPauseLabel.setText(R.string.video_pause);
        } else {
            ivBottomPlayPause.setImageResource(R.drawable.ic_play);
            tvPlayPauseLabel.setText(R.string.video_play);
        }
    }

    void shareCurrentVideo() {
        // Shares through the FileProvider authority formed from the package name plus
        // .fileprovider, granting the receiving app read access to the content URI. If the file is
        // missing on disk, only a toast is shown.
        if (videoPaths == null || currentIndex >= videoPaths.size()) return;

        String path = videoPaths.get(currentIndex);
        File file = new File(path);
        if (file.exists()) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("video/*");
            shareIntent.putExtra(Intent.EXTRA_STREAM, androidx.core.content.FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", file));
            shareIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(shareIntent, getString(R.string.video_share_title)));
        } else {
            Toast.makeText(this, R.string.video_cannot_play, Toast.LENGTH_SHORT).show();
        }
    }

    void deleteCurrentVideo() {
        if (videoPaths == null || currentIndex >= videoPaths.size()) return;

        // Nothing is deleted until the positive button calls confirmDelete; the cancel button just
        // closes the dialog.
        new AlertDialog.Builder(this)
                .setTitle(R.string.video_delete)
                .setMessage(R.string.video_delete_confirm)
                .setPositiveButton(R.string.delete, (dialog, which) -> confirmDelete(dialog, which))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    @Override
    public void onVideoReady(android.widget.VideoView videoView, int position) {
        // Reports for any other position are ignored, so the controls stay bound to the visible
        // page's player.
        if (position == currentIndex) {
            currentVideoView = videoView;
            setupCurrentVideoView();
            // 视频准备好后，seek到第一帧并暂停
            seekToFirstFrameAndPause();
        }
    }

    @Override
    public void onVideoClick(int position) {
        // Tapping a page only toggles the control overlay; playback is left untouched.
        videoControlOverlay.setVisibility(videoControlOverlay.getVisibility() == View.VISIBLE ? View.GONE : View.VISIBLE);
    }

    void confirmDelete(DialogInterface dialog, int which) {
        // The path is read here, before the list entry is removed below.
        String pathToDelete = videoPaths.get(currentIndex);

        if (currentVideoView != null) {
            // The playing state, tick and swipe lock are reset here, because a page that takes
            // over the same index gets no onPageSelected. Playback is stopped before the file is
            // removed so the player no longer reads from it.
            pausePlaying();
            ivCenterPlay.setVisibility(View.VISIBLE);
            currentVideoView.stopPlayback();
        }

        c_2.deleteAndEvict(pathToDelete);

        Toast.makeText(this, R.string.video_deleted, Toast.LENGTH_SHORT).show();

        // This also changes the adapter's data, which is only redrawn after notifyDataSetChanged.
        videoPaths.remove(currentIndex);

        // When the last video is gone, the same bus message is posted and the activity finishes
        // without refreshing the adapter.
        if (videoPaths.isEmpty()) {
            bus.LiveDataBus.INSTANCE
                    .with("PhotoViewActivity_onDestory")
                    .post(true);
            finish();
            return;
        }

        // Deleting the last item moves back one. With 3 paths at index 2, removal leaves 2 paths
        // and index 1. Deleting a middle item keeps the index, which now shows the following
        // video.
        if (currentIndex >= videoPaths.size()) {
            currentIndex = videoPaths.size() - 1;
        }

        adapter.notifyDataSetChanged();
        // Without animation, so no intermediate page is passed through.
        videoPager.setCurrentItem(currentIndex, false);
        updateVideoName();

        // Posts true on the same channel after a deletion that leaves videos, matching the post
        // made when the list empties.
        bus.LiveDataBus.INSTANCE
                .with("PhotoViewActivity_onDestory")
                .post(true);
    }

    @Override
    public void onPause() {
        super.onPause();
        // pausePlaying also resets the button and unlocks swiping. The removeCallbacks afterwards
        // still runs when nothing is playing.
        if (currentVideoView != null && isPlaying) {
            pausePlaying();
        }
        progressHandler.removeCallbacks(updateProgressRunnable);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // stopPlayback stops the current player, and the callbacks are removed so that no tick
        // runs once the activity is gone.
        if (currentVideoView != null) {
            currentVideoView.stopPlayback();
        }
        progressHandler.removeCallbacks(updateProgressRunnable);
    }
}
