/*
 * Shows one VideoView page per path in videoPaths. Each bind sets the path, then passes the view
 * and its position to the listener, if one is set.
 */
package app.gallery;

import android.view.LayoutInflater;
import android.view.ViewGroup;
import android.widget.VideoView;

import androidx.recyclerview.widget.RecyclerView;

import com.solmenix.archiveshot.R;

import java.util.ArrayList;

public final class VideoPageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public VideoClickListener listener;
    public ArrayList videoPaths;

    @Override
    public final int getItemCount() {
        // A null path list gives an empty pager.
        ArrayList paths = this.videoPaths;
        if (paths != null) {
            return paths.size();
        }
        return 0;
    }

    @Override
    public final void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        VideoPageViewHolder videoPageViewHolder = (VideoPageViewHolder) holder;
        String path = (String) this.videoPaths.get(position);
        VideoView videoView = videoPageViewHolder.videoView;
        videoView.setVideoPath(path);
        // The listener is read at bind time through the holder's adapter, which is this adapter. A
        // listener set later therefore still receives later binds.
        VideoClickListener videoClickListener = videoPageViewHolder.adapter.listener;
        if (videoClickListener != null) {
            videoClickListener.onVideoReady(videoView, position);
        }
    }

    @Override
    public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        return new VideoPageViewHolder(this, LayoutInflater.from(parent.getContext()).inflate(R.layout.item_video_page, parent, false));
    }
}
