/*
 * Handles the update dialog's confirm click. When isVersionSaved is true, it stores the shown
 * versionCode under APP_UPDATE_DISMISSED_VERSION_CODE, then closes the dialog.
 */
package app.archive;

import android.app.Dialog;
import android.content.Context;
import android.view.View;

// 更新弹窗「知道了」按钮点击监听器
public final class UpdateDismissListener implements View.OnClickListener {

    // 为 true 时记住已忽略的版本号
    public final boolean isVersionSaved;
    // 上下文
    public final Context context;
    // 更新信息
    public final AppUpdateInfo info;
    // 弹窗
    public final Dialog dialog;

    public UpdateDismissListener(boolean isVersionSaved, Context context, AppUpdateInfo info, Dialog dialog) {
        this.isVersionSaved = isVersionSaved;
        this.context = context;
        this.info = info;
        this.dialog = dialog;
    }

    // 处理按钮点击事件
    @Override
    public void onClick(View v) {
        if (isVersionSaved) {
            PreferenceStore dataStore = PreferenceStore.getInstance(context);
            if (dataStore != null && info != null) {
                // putInt blocks until the value is written, so the dialog closes only after the
                // store holds the version.
                dataStore.putInt(info.versionCode, "APP_UPDATE_DISMISSED_VERSION_CODE");
            }
        }
        dialog.dismiss();
    }
}
