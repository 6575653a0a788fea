/*
 * Runs one of two gallery jobs chosen by an integer code. Code 0 launches the fragment's
 * permission request. Any other code queries the shared image store for all images and hands their
 * content URIs to the fragment, delivered through runOnUiThread so onImagesLoaded runs on the UI
 * thread. The list is delivered even when empty, as when the query returns no cursor.
 */
package app.callback;

import android.content.ContentUris;
import android.database.Cursor;
import android.provider.MediaStore;

import fragment.GalleryFragment;

import java.util.ArrayList;

public class GalleryLoadRunnable implements Runnable {
    public final int action;
    public final GalleryFragment fragment;

    public GalleryLoadRunnable(GalleryFragment fragment, int action) {
        this.action = action;
        this.fragment = fragment;
    }

    @Override
    public void run() {
        switch (action) {
            case 0:
                // 启动权限请求
               fragment.permissionLauncher.launch(fragment.permissionName);
                break;
            default:
                // 加载图片的 Runnable
                ArrayList<String> images = new ArrayList<>();
                String[] projection = {
                        MediaStore.Images.Media._ID,
                        MediaStore.Images.Media.DATA
                };

                // Sorting by DATE_ADDED descending puts the most recently added images first.
                Cursor cursor = fragment.requireContext().getContentResolver().query(
                        MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        projection,
                        null,
                        null,
                        MediaStore.Images.Media.DATE_ADDED + " DESC"
                );

                if (cursor != null) {
                    while (cursor.moveToNext()) {
                        long id = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        // Each entry is a content URI string built from the row id, not a file
                        // path.
                        images.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id).toString());
                    }
                    cursor.close();
                }

                // 回到主线程更新 UI
                fragment.requireActivity().runOnUiThread(() -> fragment.onImagesLoaded(images));
                break;
        }
    }
}
