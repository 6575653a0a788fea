/*
 * Displays one image, given by the "image_url" argument, in a zoomable SubsamplingScaleImageView
 * and forwards taps to an optional callback.
 */
package fragment;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.solmenix.archiveshot.R;
import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

import app.callback.PhotoViewClickListener;

// 这个 Fragment 仅用于展示一张图片
public class ImageFragment extends Fragment {
    public int rotation = 0;

    public SubsamplingScaleImageView imageView;
    public PhotoViewClickListener callback;

    public ImageFragment() {}

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_image, container, false);
        // The view carries its fragment as its tag, so code holding only the view can reach this
        // fragment and its rotation.
        view.setTag(this);
        imageView = view.findViewById(R.id.subsampling_image_view);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Without arguments, no image is loaded and no click listener is set.
        if (getArguments()!= null) {
            String imageUrl = getArguments().getString("image_url");
            // rotation is always reset to 0 here, whatever was set before.
            this.rotation = 0;
            imageView.setImage(ImageSource.uri(imageUrl));
            // callback is read at tap time, so it may be assigned after the view is created; a tap
            // with no callback does nothing.
            imageView.setOnClickListener(v -> {
                if (callback != null) callback.onPhotoViewClick();
            });
        }
    }
}
