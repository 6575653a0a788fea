/*
 * Shows one image full screen with pinch and pan zoom, loading it from the path passed in
 * EXTRA_IMAGE_PATH.
 */
package com.solmenix.archiveshot;

import android.os.Bundle;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import app.archive.ThemeUtils;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;

public class ImagePreviewActivity extends AppCompatActivity {
    public static final String EXTRA_IMAGE_PATH = "extra_image_path";

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView, which is why the title and
        // fullscreen flags come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_image_preview);
        SubsamplingScaleImageView photoView = findViewById(R.id.iv_preview);

        String path = getIntent().getStringExtra(EXTRA_IMAGE_PATH);
        // With no path in the intent the view stays empty, but the scale limits are still set.
        if (path != null) {
            photoView.setImage(ImageSource.uri(path));
        }

        // The smallest zoom fits the whole image inside the view, and users can zoom in up to five
        // times.
        photoView.setMinimumScaleType(SubsamplingScaleImageView.SCALE_TYPE_CENTER_INSIDE);
        photoView.setMinScale(1f);
        photoView.setMaxScale(5f);
    }
}
