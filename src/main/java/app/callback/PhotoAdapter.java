/*
 * Binds GalleryFragment's photo paths to image cells, loading each one with Glide and showing a
 * numbered circle on selected photos. Selection state lives in f.selectedPaths, and the order of
 * that list gives the number shown, so each bind reads it again. The adapter passes itself and the
 * path to PathClickListener and DialogClickListener for taps on the photo and on the overlay.
 */
package app.callback;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.DialogClickListener;
import app.gallery.PathClickListener;

import com.solmenix.archiveshot.R;
import com.bumptech.glide.Glide;

import fragment.GalleryFragment;

import java.util.ArrayList;


    public final class PhotoAdapter extends RecyclerView.Adapter {
        public final GalleryFragment f;
        public final ArrayList paths;

        public PhotoAdapter(GalleryFragment fragment, ArrayList paths) {
            this.f = fragment;
            this.paths = paths;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            PhotoViewHolder holder = new PhotoViewHolder(view);
            // The views are looked up once here and cached on the holder, so onBindViewHolder
            // never calls findViewById.
            holder.photoView = view.findViewById(R.id.iv_photo);
            holder.selectedOverlay = view.findViewById(R.id.fl_selected);
            holder.circleBackground = view.findViewById(R.id.iv_circle_background);
            holder.orderText = view.findViewById(R.id.tv_order);
            return holder;
        }

        @Override
        public final void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            PhotoViewHolder holder = (PhotoViewHolder) viewHolder;
            String path = (String) this.paths.get(position);

            Glide.with(f).load(path).placeholder(R.mipmap.ic_placeholder).error(R.mipmap.photo_error).into(holder.photoView);

            boolean selected = f.selectedPaths.contains(path);
            holder.circleBackground.setSelected(selected);
            holder.selectedOverlay.setVisibility(View.VISIBLE); // 始终显示序号圆圈

            // Both branches set the visibility of orderText because holders are recycled. A cell
            // that showed a number for a selected path must hide it when it is rebound to an
            // unselected one.
            if (selected) {
                // For selectedPaths [a, b, c], binding path c shows "3".
                int order = f.selectedPaths.indexOf(path) + 1; // 从1开始显示
                holder.orderText.setText(String.valueOf(order));
                holder.orderText.setVisibility(View.VISIBLE);
            } else {
                holder.orderText.setVisibility(View.GONE);
            }

            holder.photoView.setOnClickListener(new PathClickListener(2, this, path));

            holder.selectedOverlay.setOnClickListener(new DialogClickListener(this, path, holder, 1));
        }

        @Override
        public final int getItemCount() {
            return this.paths.size();
        }
    }
