/*
 * Dispatches clicks on the account screen by an integer code fixed at construction. Code 0 opens
 * the remove-ads purchase dialog, 1 and 2 start the sign-in and profile activities, and 3 shows a
 * toast. Any other code opens the ICP filing query page in a browser.
 */
package app.callback;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.Toast;

import com.solmenix.archiveshot.AuthActivity;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.UserProfileActivity;

import fragment.AccountFragment;

public class AccountClickListener implements View.OnClickListener {

    public final AccountFragment fragment;
    public final int action;

    public AccountClickListener(AccountFragment fragment, int action) {
        this.fragment = fragment;
        this.action = action;
    }

    @Override
    public void onClick(View v) {
        switch (action) {
            // The runnable's code 3 lands in its default branch, which hides the remove-ads button
            // when run.
            case 0:
                // 去广告按钮
                fragment.mainActivity.showRemoveAdsPurchaseDialog(
                    fragment.requireActivity(),
                    new AccountActionRunnable(fragment, 3)
                );
                break;

            case 1:
                // 登录
                AuthActivity.start(fragment.requireContext());
                break;

            case 2:
                // 用户资料
                UserProfileActivity.start(fragment.requireContext());
                break;

            case 3:
                // ICP备案为空提示
                Toast.makeText(fragment.requireContext(), fragment.getString(R.string.icp_record_empty_hint), Toast.LENGTH_SHORT).show();
                break;
            default:
                // 打开 ICP 备案查询页面
                try {
                    // The URL comes from a string resource; a null, empty or whitespace-only value
                    // falls back to a fixed public query page.
                    String url = fragment.getString(R.string.icp_query_url);
                    if (url == null || url.trim().isEmpty()) {
                        url = "https://beian.miit.gov.cn/";
                    }
                    Uri uri = Uri.parse(url);
                    Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                    // With BROWSABLE added, only activities that declare that category can receive
                    // this view intent.
                    intent.addCategory(Intent.CATEGORY_BROWSABLE);
                    fragment.startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // When no activity can handle the intent, this catch shows the failure toast.
                    // The next catch shows the same toast for any other exception, so nothing
                    // propagates out of onClick.
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.icp_open_failed), Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    Toast.makeText(fragment.requireContext(), fragment.getString(R.string.icp_open_failed), Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
}
