package com.solmenix.archiveshot;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.ImageView;

import androidx.appcompat.app.AppCompatActivity;

import app.archive.ThemeUtils;

// 细节预览界面
public class PhotoDetailActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is applied before super.onCreate and setContentView so the inflated views use
        // it.
        ThemeUtils.applyActivityTheme(this,false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_detail);

        ImageView photoView = findViewById(R.id.iv_photo);

        String photoPath = getIntent().getStringExtra("photo_path");

        Bitmap bitmap = BitmapFactory.decodeFile(photoPath);
        // A missing, deleted or undecodable photo leaves nothing to show: the screen closes.
        if (bitmap == null) {
            finish();
            return;
        }

        // 宽度 处理
        int bitmapWidth = bitmap.getWidth();

        // 整数除法：宽度每满2000像素，缩放分母加1
        double divisor = bitmapWidth / 2000;
        // Width is divided as int before widening, so 4500 px gives 2, then divisor 3 and zoom 1/3,
        // a 1500 px preview; widths under 2000 keep zoom 1.
        divisor = divisor + 1;
        // 计算预览的图片的缩放比率
        double zoomWeight = 1 / divisor;
        // 对图片进行放大或者缩小
        bitmap = Bitmap.createScaledBitmap(
                bitmap,
                (int) (bitmap.getWidth() * zoomWeight),
                (int) (bitmap.getHeight() * zoomWeight),
                false);

        photoView.setImageBitmap(bitmap);
    }
}
