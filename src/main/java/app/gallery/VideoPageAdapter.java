package app.gallery;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmenix.archiveshot.R;

import java.util.ArrayList;

/**
 * One page per video path; a null list yields zero pages.
 */
public final class VideoPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public VideoClickListener listener;
    public ArrayList videoPaths;

    @Override
    public final int getItemCount() {
        ArrayList arrayList = this.videoPaths;
        if (arrayList != null) {
            return arrayList.size();
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int i) {
        VideoPageViewHolder videoPageViewHolder = (VideoPageViewHolder) holder;
        String str = (String) this.videoPaths.get(i);
        VideoView videoView = videoPageViewHolder.videoView;
        videoView.setVideoPath(str);
        // onVideoReady runs right after setting the path, before playback is prepared, and only
        // when an activity is attached.
        VideoClickListener videoClickListener = videoPageViewHolder.adapter.listener;
        if (videoClickListener != null) {
            videoClickListener.onVideoReady(videoView, i);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return new VideoPageViewHolder(this, LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.item_video_page, viewGroup, false));
    }
}
