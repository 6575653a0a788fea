/*
 * Builds the account page: onCreateView binds its views, wires the login, profile, ICP and
 * remove-ads entries to AccountClickListener instances, and fills in the login, VIP, quota and ICP
 * text. Taps on the document buttons reach onClick, which posts the asset URL on the "WEBVIEW_URL"
 * bus channel and opens WebViewActivity with the same URL. Other buttons open a privacy-consent
 * dialog, start an update check on a worker thread, or open feedback. onResume repeats the status
 * refreshes and, when logged in, refreshes the VIP status on a worker thread before running
 * AccountActionRunnable mode 1 back on the UI thread. onViewCreated subscribes to the
 * "AUTH_SESSION_KICKED" channel for the life of the view.
 */
package fragment;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solmenix.archiveshot.BuildConfig;
import com.solmenix.archiveshot.FeedbackActivity;
import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.WebViewActivity;
import com.bumptech.glide.d_2;

import app.archive.AppUpdateInfo;
import app.archive.ConsentState;
import app.archive.PurchaseChecker;
import app.archive.PrivacyManager;
import app.archive.TypedHolder;
import app.archive.UpdateDialog;
import app.archive.PreferenceStore;

import auth.AuthManager;
import auth.AuthKickedObserver;
import auth.SessionStore;

import app.callback.AccountActionRunnable;
import app.callback.AccountClickListener;
import app.callback.PrivacyConsentClickListener;

import bus.LiveDataBus;

/**
 * Acts as its own click listener, so every button registered with setOnClickListener(this) is told
 * apart in onClick by view id.
 */
public class AccountFragment extends Fragment implements View.OnClickListener {

    // 帐号页各功能入口按钮。
    public Button btn_agreement,btn_privacy_agreement,btn_personal_info_collecion,btn_Third_party_info_sharing_list,btn_user_manual,btn_recommended_to_friends,btn_optimization_suggestion;
    // 隐私/广告授权设置。
    public Button btn_privacy_settings;
    // 去广告按钮，VIP 生效时隐藏。
    public Button btn_remove_ads;
    /**
     * Null-checked before use, so a layout without this button still inflates and runs.
     */
    public Button btn_check_update;
    /**
     * Written only by refreshPhotoQuotaHint, which returns at once when this view is absent.
     */
    public TextView tv_photo_quota_hint;
    /**
     * Set to the display name only while logged in; refreshAuthStatus does not change it when
     * logged out.
     */
    public TextView tv_auth_status;
    /**
     * Shows whether PurchaseChecker reports VIP as active, whatever the login state.
     */
    public TextView tv_vip_status;
    /**
     * Captured in onCreateView; updateRemoveAdsButton does nothing while this is null.
     */
    public MainActivity mainActivity;

    // ICP备案号相关
    public LinearLayout layout_icp_record;
    public TextView tv_icp_record_number;
    public View rootView; // 根视图引用
    /**
     * Shown while logged in and hidden otherwise; btn_auth_entry gets the opposite visibility, so
     * only one of the two shows when both exist.
     */
    public LinearLayout layout_user_profile;
    public Button btn_auth_entry;


    private static final String ARG_PARENT_FOLDER = "param1";
    private static final String ARG_UNUSED = "param2";

    public AccountFragment() {
        // Required empty public constructor
    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            getArguments().getString(ARG_PARENT_FOLDER);
            getArguments().getString(ARG_UNUSED);
        }
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        rootView = inflater.inflate(R.layout.fragment_account, container, false);

        // Taken before any refresh runs, because the remove-ads wiring below only happens when
        // this is non-null.
        mainActivity = (MainActivity) getActivity();
        btn_agreement=rootView.findViewById(R.id.btn_agreement);
        btn_privacy_agreement=rootView.findViewById(R.id.btn_privacy_agreement);
        btn_personal_info_collecion=rootView.findViewById(R.id.btn_personal_info_collecion);
        btn_Third_party_info_sharing_list=rootView.findViewById(R.id.btn_Third_party_info_sharing_list);
        btn_user_manual=rootView.findViewById(R.id.btn_user_manual);
        btn_recommended_to_friends=rootView.findViewById(R.id.btn_recommended_to_friends);
        btn_optimization_suggestion=rootView.findViewById(R.id.btn_optimization_suggestion);
        btn_privacy_settings=rootView.findViewById(R.id.btn_privacy_settings);
        btn_remove_ads=rootView.findViewById(R.id.btn_remove_ads);
        btn_check_update=rootView.findViewById(R.id.btn_check_update);
        tv_photo_quota_hint=rootView.findViewById(R.id.tv_photo_quota_hint);
        tv_auth_status = rootView.findViewById(R.id.tv_auth_status);
        tv_vip_status = rootView.findViewById(R.id.tv_vip_status);
        layout_user_profile = rootView.findViewById(R.id.layout_user_profile);
        btn_auth_entry = rootView.findViewById(R.id.btn_auth_entry);
        // The login and profile entries may be missing from the layout, hence the null checks; the
        // seven document buttons below are used without checks.
        if (btn_auth_entry != null) {
            btn_auth_entry.setOnClickListener(v -> {
                if (getContext() != null) {
                    // A fresh listener is built per tap, and only while the fragment is still
                    // attached, since getContext() returns null after detach; code 1 serves the
                    // login entry and code 2 the profile row.
                    new AccountClickListener(this, 1).onClick(v);
                }
            });
        }
        if (layout_user_profile != null) {
            layout_user_profile.setOnClickListener(v -> {
                if (getContext() != null) {
                    new AccountClickListener(this, 2).onClick(v);
                }
            });
        }
        // Filled in right after binding so the first frame already shows login and quota state;
        // onResume refreshes both again.
        refreshAuthStatus();
        refreshPhotoQuotaHint();
        btn_agreement.setOnClickListener(this);
        btn_privacy_agreement.setOnClickListener(this);
        btn_personal_info_collecion.setOnClickListener(this);
        btn_Third_party_info_sharing_list.setOnClickListener(this);
        btn_user_manual.setOnClickListener(this);
        btn_recommended_to_friends.setOnClickListener(this);
        btn_optimization_suggestion.setOnClickListener(this);
        if (btn_privacy_settings != null) {
            btn_privacy_settings.setOnClickListener(this);
        }
        if (btn_check_update != null) {
            btn_check_update.setOnClickListener(this);
        }
        if(mainActivity != null){
            updateRemoveAdsButton();
        }
        // 初始化ICP备案号视图
        if(rootView != null) {
            layout_icp_record = rootView.findViewById(R.id.layout_icp_record);
            tv_icp_record_number = rootView.findViewById(R.id.tv_icp_record_number);
            
            // 根据ICP备案号是否存在决定显示内容
            if (layout_icp_record != null && tv_icp_record_number != null) {
                String icpRecord = getString(R.string.icp_record_number);
                if (icpRecord == null) icpRecord = ""; // 处理字符串为空的情况
                icpRecord = icpRecord.trim(); // 去除首尾空格
                
                // 无论备案号是否为空，都显示ICP备案布局
                layout_icp_record.setVisibility(View.VISIBLE);
                
                // A blank record after trimming, e.g. "  ", shows the placeholder in grey with
                // listener code 3; a real number is shown in black with code 4, so taps can be
                // handled differently for the two cases.
                if (icpRecord.isEmpty()) {
                    tv_icp_record_number.setText(getString(R.string.icp_record_placeholder));
                    tv_icp_record_number.setTextColor(requireContext().getColor(R.color.grey));
                    tv_icp_record_number.setOnClickListener(new AccountClickListener(this, 3));
                } else {
                    tv_icp_record_number.setText(icpRecord);
                    tv_icp_record_number.setTextColor(requireContext().getColor(R.color.black));
                    tv_icp_record_number.setOnClickListener(new AccountClickListener(this, 4));
                }
            }
        }
        return rootView;
    }

    /**
     * 刷新帐号页「去广告」按钮显示与点击行为。
     * VIP 生效时隐藏按钮；否则点击后通过 MainActivity 完成购买。
     */
    public final void updateRemoveAdsButton(){
        // Both the button and the host activity are needed; with either missing nothing changes.
        if(btn_remove_ads == null || mainActivity == null) return;

        PurchaseChecker purchaseChecker = PurchaseChecker.getInstance(requireContext());
        // When VIP is active the button is hidden and no listener is attached; otherwise only the
        // listener is set and the visibility is left as it is.
        if (purchaseChecker.isVipActive()) {
            btn_remove_ads.setVisibility(android.view.View.GONE);
            return;
        }

        btn_remove_ads.setOnClickListener(new AccountClickListener(this, 0));
    }

    public final void refreshAuthStatus() {
        // Every later step needs a Context, so a detached fragment returns here.
        if (getContext() == null) {
            return;
        }
        AuthManager authManager = AuthManager.getInstance(requireContext());
        boolean isLoggedIn = authManager.isLoggedIn();
        if (tv_auth_status != null && isLoggedIn) {
            // The name is read straight from the session preferences under
            // AUTH_REMOTE_DISPLAY_NAME; a missing value becomes an empty name, so the formatted
            // text never contains "null".
            String displayName = authManager.repository.sessionStore.prefs
                    .getString("AUTH_REMOTE_DISPLAY_NAME");
            if (displayName == null) {
                displayName = "";
            }
            tv_auth_status.setText(getString(R.string.auth_profile_name, displayName));
        }
        // When logged in the profile row shows and the login entry hides; when logged out it is
        // the reverse.
        if (btn_auth_entry != null) {
            btn_auth_entry.setVisibility(isLoggedIn ? android.view.View.GONE : android.view.View.VISIBLE);
        }
        if (layout_user_profile != null) {
            layout_user_profile.setVisibility(isLoggedIn ? android.view.View.VISIBLE : android.view.View.GONE);
        }
        if (tv_vip_status != null) {
            boolean vipActive = PurchaseChecker.getInstance(requireContext()).isVipActive();
            tv_vip_status.setText(vipActive ? R.string.auth_vip_status_yes : R.string.auth_vip_status_no);
        }
    }

    /**
     * 【额度提示刷新】每次进入帐号页刷新两类信息：
     *  - 日限额剩余次数（普通拍摄入口）
     *  - 激励广告解锁是否生效及过期时间（激励入口）
     */
    public final void refreshPhotoQuotaHint() {
        if (tv_photo_quota_hint == null || getContext() == null) {
            return;
        }

        // When d_2.L returns true no count is shown: VIP and the fallback both show the unlimited
        // hint, and only an active reward unlock shows an expiry time.
        if (d_2.L(requireContext())) {
            PurchaseChecker purchaseChecker = PurchaseChecker.getInstance(requireContext());
            if (purchaseChecker.isVipActive()) {
                // VIP 不受限额限制。
                tv_photo_quota_hint.setText(getString(R.string.photo_quota_unlimited_hint));
                return;
            }
            if (TypedHolder.getInstance(requireContext()).isRewardUnlocked()) {
                // 激励广告体验 VIP：读取最近一次解锁时间并展示过期时间。
                PreferenceStore rewardedHelper = (PreferenceStore) TypedHolder.getInstance(requireContext()).target;
                // The holder's target is used as a PreferenceStore; a missing or non-positive
                // unlock time leaves expireTime null, and the text becomes "--".
                Long unlockTime = rewardedHelper.getLong("REWARDED_AD_LAST_UNLOCK_TIME");
                Long expireTime = null;
                if (unlockTime != null && unlockTime > 0L) {
                    // The unlock lasts 8 hours: 8 × 60 × 60 × 1000 = 28,800,000 ms, so an unlock
                    // at 1,000,000 ms expires at 29,800,000 ms. The L suffix keeps the product in
                    // long arithmetic.
                    expireTime = unlockTime + 8L * 60 * 60 * 1000;
                }
                // Formatted as "yyyy.MM.dd HH:mm" in the device's default time zone and locale.
                String expireTimeText = expireTime == null ? "--" :
                        new java.text.SimpleDateFormat("yyyy.MM.dd HH:mm")
                                .format(new java.util.Date(expireTime));
                tv_photo_quota_hint.setText(getString(R.string.photo_quota_reward_active_hint, expireTimeText));
                return;
            }
            tv_photo_quota_hint.setText(getString(R.string.photo_quota_unlimited_hint));
            return;
        }

        // 每日额度为 50，剩余次数不小于 0
        Context context = requireContext();
        // Remaining is 50 minus d_2.z, floored at 0: a value of 12 gives 38, and a value of 60
        // gives 0 rather than -10.
        int remaining = d_2.L(context) ? Integer.MAX_VALUE : Math.max(0, 50 - d_2.z(context));
        tv_photo_quota_hint.setText(getString(R.string.photo_quota_remaining_hint,
                remaining,
                50));
    }

    /**
     * 【点击事件分发】协议、隐私、手册等入口通过 WebView 展示本地 HTML。
     */
    @Override
    public void onClick(View v) {
        // Each document entry posts its URL on WEBVIEW_URL before starting WebViewActivity with
        // the same URL, so channel observers and the started activity receive the same page.
        if(v.getId() == R.id.btn_agreement){
            LiveDataBus.INSTANCE.with("WEBVIEW_URL").post("file:///android_asset/agreement.html");
            WebViewActivity.startActivity(getActivity(), "file:///android_asset/agreement.html");
        }else if(v.getId() == R.id.btn_privacy_agreement){
            LiveDataBus.INSTANCE.with("WEBVIEW_URL").post("file:///android_asset/privacy_policy.html");
            WebViewActivity.startActivity(getActivity(), "file:///android_asset/privacy_policy.html");
        }else if(v.getId() == R.id.btn_personal_info_collecion){
            LiveDataBus.INSTANCE.with("WEBVIEW_URL").post("file:///android_asset/personal_info_list.html");
            WebViewActivity.startActivity(getActivity(), "file:///android_asset/personal_info_list.html");
        }else if(v.getId() == R.id.btn_Third_party_info_sharing_list){
            LiveDataBus.INSTANCE.with("WEBVIEW_URL").post("file:///android_asset/third_party_data.html");
            WebViewActivity.startActivity(getActivity(), "file:///android_asset/third_party_data.html");
        }else if(v.getId() == R.id.btn_user_manual){
            PreferenceStore store = PreferenceStore.getInstance(requireContext());
            String languageCode = store.getString("APP_LANGUAGE_CODE");
            if (languageCode == null || languageCode.isEmpty()) {
                languageCode = "en";
            }
            String userGuideUrl = "file:///android_asset/user_guide_" + languageCode + ".html";
            LiveDataBus.INSTANCE.with("WEBVIEW_URL").post(userGuideUrl);
            WebViewActivity.startActivity(getActivity(), userGuideUrl);
        }else if(v.getId() == R.id.btn_recommended_to_friends){
            // 暂无操作
        }else if(v.getId() == R.id.btn_privacy_settings){
            if (getContext() != null) {
                PrivacyManager privacyManager = PrivacyManager.getInstance(requireContext());

                ConsentState currentConsent = privacyManager.getPrivacyMode();

                // Converts 20 dp to pixels for the current density; at density 3.0 this is 60 px,
                // giving 60 px side padding, 30 px top padding and no bottom padding.
                int paddingPx = (int) android.util.TypedValue.applyDimension(
                        android.util.TypedValue.COMPLEX_UNIT_DIP,
                        20,
                        getResources().getDisplayMetrics()
                );
                LinearLayout container = new LinearLayout(requireContext());
                container.setOrientation(LinearLayout.VERTICAL);
                container.setPadding(paddingPx, paddingPx / 2, paddingPx, 0);

                RadioGroup adGroup = new RadioGroup(requireContext());
                adGroup.setOrientation(RadioGroup.VERTICAL);

                RadioButton rbOff = new RadioButton(requireContext());
                // Generated ids let RadioGroup.check select buttons by id; without an id the group
                // cannot track which button is checked.
                rbOff.setId(View.generateViewId());
                rbOff.setText(R.string.privacy_ad_option_off);

                RadioButton rbPersonalized = new RadioButton(requireContext());
                rbPersonalized.setId(View.generateViewId());
                rbPersonalized.setText(R.string.privacy_ad_option_personalized);

                adGroup.addView(rbOff);
                adGroup.addView(rbPersonalized);

                // Only an explicit PERSONALIZED state pre-selects the personalized option; any
                // other state, including null, selects off.
                if (currentConsent == ConsentState.PERSONALIZED) {
                    adGroup.check(rbPersonalized.getId());
                } else {
                    adGroup.check(rbOff.getId());
                }

                container.addView(adGroup);
                AlertDialog.Builder adb = new AlertDialog.Builder(requireContext());
                adb.setTitle(R.string.privacy_ad_settings_title);
                adb.setMessage(R.string.privacy_ad_settings_hint);
                adb.setView(container);

                // The confirm listener receives the group, the personalized button and the manager
                // so it can read the final choice on confirm; cancel only dismisses, with no
                // change.
                adb.setPositiveButton(R.string.main_confirm, new PrivacyConsentClickListener(
                        this,
                        adGroup,
                        rbPersonalized,
                        privacyManager
                ));
                adb.setNegativeButton(R.string.main_cancel, null);
                adb.show();
            }
        } else if(v.getId() == R.id.btn_check_update){
            if (getContext() != null) {
                // The toast is shown first on the UI thread, and the check itself then runs on a
                // new thread through AccountActionRunnable mode 0.
                Toast.makeText(requireContext(),
                        R.string.app_update_checking,
                        Toast.LENGTH_SHORT).show();
                // 在子线程检查更新，避免阻塞主线程
                new Thread(new AccountActionRunnable(this, 0)).start();
            }
        } else if(v.getId() == R.id.btn_optimization_suggestion){
            FeedbackActivity.start(requireContext());
        }
    }

    public void onUpdateCheckResult(AppUpdateInfo info) {
        // The dialog appears only when the reported versionCode is strictly greater than the
        // installed one; an equal or lower value, e.g. 41 against an installed 42, shows the
        // already-latest toast. It uses requireContext and UI calls, so it must run on the main
        // thread while the fragment is attached.
        if (info.versionCode > BuildConfig.VERSION_CODE) {
            UpdateDialog.showUpdateDialog(requireContext(), info, false);
        } else {
            Toast.makeText(requireContext(), R.string.app_update_already_latest, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 【监听账号被踢下线事件】
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Observed with the view lifecycle owner, so the observer stops when the view is destroyed
        // and a new one is added for each recreated view.
        LiveDataBus.INSTANCE
                .with("AUTH_SESSION_KICKED")
                .observe(getViewLifecycleOwner(), new AuthKickedObserver(this, 1));
    }

    /**
     * 页面可见时刷新状态；已登录时另起线程处理帐号信息。
     */
    @Override
    public void onResume() {
        super.onResume();
        refreshAuthStatus();
        refreshPhotoQuotaHint();
        if (getContext() != null) {
            AuthManager authManager = AuthManager.getInstance(requireContext());
            if (authManager.isLoggedIn()) {
                // refreshVipStatus runs off the main thread, and the page update is then posted
                // back to the UI thread, where views may be touched.
                new Thread(() -> {
                    authManager.refreshVipStatus();
                    android.app.Activity activity = getActivity();
                    if (activity != null) {
                        // The activity may be recreated (language switch) before this runs; a
                        // fragment that is no longer added is left alone.
                        activity.runOnUiThread(() -> {
                            if (isAdded()) {
                                new AccountActionRunnable(this, 1).run();
                            }
                        });
                    }
                }).start();
            }
        }
    }
}
