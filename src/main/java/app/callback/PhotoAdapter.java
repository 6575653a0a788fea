package app.callback;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import app.archive.DialogClickListener;
import app.gallery.PathClickListener;

import bitmap.CenterCrop;
import bitmap.CenterInside;
import bitmap.DownsampleStrategy;
import bitmap.FitCenter;

import com.solmenix.archiveshot.R;
import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.bumptech.glide.RequestManager;

import fragment.GalleryFragment;

import java.util.ArrayList;

import request.BaseRequestOptions;
import target.ImageViewTarget;
import util.Preconditions;

    public final class PhotoAdapter extends RecyclerView.Adapter {
        public final GalleryFragment f;
        public final ArrayList paths;

        /**
         * The list is kept as given, not copied, so changes made by the caller show up in
         * getItemCount and in binding.
         */
        public PhotoAdapter(GalleryFragment fragment, ArrayList list) {
            this.f = fragment;
            this.paths = list;
        }

        @Override
        public final RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_photo, parent, false);
            PhotoViewHolder holder = new PhotoViewHolder(view);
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

            // requireContext throws when the fragment is detached, so binding must happen while it
            // is attached.
            Context context = f.requireContext();
            Preconditions.c(context,
                    "You cannot start a load on a not yet attached View or a Fragment where getActivity() returns null (which usually occurs when getActivity() is called before the Fragment is attached or after the Fragment is destroyed).");
            RequestManager glideRequestManager = Glide.b(context).f.b(context);
            RequestBuilder glideRequest = new RequestBuilder(glideRequestManager.a, glideRequestManager,
                    Drawable.class, glideRequestManager.b).z(path);
            // The placeholder is shown while the image loads, and the error image replaces it if
            // the load fails.
            RequestBuilder placeholderRequest = (RequestBuilder) glideRequest.B().i(R.mipmap.ic_placeholder);
            RequestBuilder errorRequest = (RequestBuilder) placeholderRequest.e(R.mipmap.photo_error);
            BaseRequestOptions requestOptions = errorRequest;
            // The target is attached to a view, so this must run on the main thread; other threads
            // throw here.
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalArgumentException("You must call this method on the main thread");
            }
            Preconditions.b(holder.photoView);
            // 未设置变换时按 ImageView 的 scaleType 选择变换
            if (!BaseRequestOptions.f(requestOptions.a, 2048) && holder.photoView.getScaleType() != null) {
                switch (holder.photoView.getScaleType()) {
                    case CENTER_CROP: {
                        requestOptions = requestOptions.clone().g(DownsampleStrategy.d, new CenterCrop());
                    }
                    break;
                    case FIT_CENTER:
                    case FIT_START:
                    case FIT_END: {
                        requestOptions = requestOptions.clone().g(DownsampleStrategy.b, new FitCenter());
                        // Setting q on the clone applies only to these fit-style scale types; the
                        // CENTER_CROP branch leaves it unset.
                        requestOptions.q = true;
                    }
                    break;
                    case CENTER_INSIDE: {
                        requestOptions = requestOptions.clone().g(DownsampleStrategy.c, new CenterInside());
                        requestOptions.q = true;
                    }
                    break;
                    case FIT_XY: {
                        // FIT_XY uses the same center-inside transform as CENTER_INSIDE.
                        requestOptions = requestOptions.clone().g(DownsampleStrategy.c, new CenterInside());
                        requestOptions.q = true;
                    }
                    break;
                    default:
                }
            }
            Class<?> resourceClass = errorRequest.u;
            // A Bitmap resource gets target kind 0 and any Drawable subtype gets kind 1; every
            // other class throws below.
            ImageViewTarget target = Bitmap.class.equals(resourceClass)
                    ? new ImageViewTarget(holder.photoView, 0)
                    : Drawable.class.isAssignableFrom(resourceClass)
                    ? new ImageViewTarget(holder.photoView, 1)
                    : null;
            if (target == null) {
                throw new IllegalArgumentException("Unhandled class: " + resourceClass + ", try .as*(Class).transcode(ResourceTranscoder)");
            } else {
                errorRequest.y(target, requestOptions);

                // Selection comes from the fragment's own ordered path list, not from this
                // adapter's list, so the number shows the pick order.
                boolean selected = f.paths.contains(path);
                holder.circleBackground.setSelected(selected);
                holder.selectedOverlay.setVisibility(View.VISIBLE); // 始终显示序号圆圈

                if (selected) {
                    // For example, the third path picked shows "3". When a path appears more than
                    // once, indexOf uses its first position.
                    int order = f.paths.indexOf(path) + 1; // 从1开始显示
                    holder.orderText.setText(String.valueOf(order));
                    holder.orderText.setVisibility(View.VISIBLE);
                } else {
                    holder.orderText.setVisibility(View.GONE);
                }

                holder.photoView.setOnClickListener(new PathClickListener(2, this, path));

                holder.selectedOverlay.setOnClickListener(new DialogClickListener(this, path, holder, 1));
            }
        }

        @Override
        public final int getItemCount() {
            return this.paths.size();
        }
    }
