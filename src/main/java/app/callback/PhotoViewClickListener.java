/*
 * Callback with a single method, run when a photo view is clicked.
 */
package app.callback;

// 照片视图点击回调接口
public interface PhotoViewClickListener {
    void onPhotoViewClick();
}
