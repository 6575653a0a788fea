/*
 * Shows the signed-in account's display name, masked phone number and VIP state, and offers
 * dialogs to bind or change the phone, change the password, log out, delete the account, or open
 * the VIP purchase screen. onCreate wires views and click handlers, and onResume calls refreshUi,
 * which reads name and phone from the stored session preferences and the VIP flag from
 * PurchaseChecker. Every network call runs on a new Thread through the shared AuthRepository and
 * posts its outcome back with runOnUiThread to a handler that shows a toast. The SMS, bind and
 * password handlers also re-enable the button they disabled or dismiss their dialog. Changing a
 * number takes two dialogs: a captcha-gated SMS to the current number, then the same bind dialog
 * used for a first binding, carrying that first code along.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.app.AlertDialog;

import com.solmenix.archiveshot.auth.SliderCaptchaDialogFragment;
import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textfield.TextInputLayout;

import app.archive.LanguageManager;
import app.archive.PurchaseChecker;
import app.archive.ThemeUtils;

import auth.ApiResponse;
import auth.AuthApiClient;
import auth.AuthManager;
import auth.AuthRepository;
import auth.AuthResult;
import auth.CaptchaApi;
import auth.ErrorCode;
import auth.ErrorMessages;
import auth.InputValidator;
import auth.SmsResponse;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 会员中心页面。
 *
 * 功能：
 *  - 展示用户名、VIP/授权状态、绑定手机号
 *  - 支持绑定手机号（原手机为空）或换绑手机号（原手机有值，走两步流程）
 *  - 修改密码（需输入旧密码 + 两次新密码）
 *  - 退出登录（需确认）
 *  - 注销账号（需二次确认，调用 POST /api/user/delete）
 *  - VIP 按钮跳转至 VipPurchaseActivity
 */
public class UserProfileActivity extends AppCompatActivity {

    /**
     * The three text views are looked up once in bindViews and rewritten on every refreshUi.
     */
    private TextView tvUserName;
    private TextView tvVipStatus;
    private TextView tvPhone;

    /**
     * Its label switches between bind and change depending on whether a phone number is stored.
     */
    private Button btnPhoneEdit;

    /**
     * Declared as a TextView but used as a clickable button; refreshUi sets its text, color and
     * typeface from the VIP state.
     */
    private TextView btnVip;


    /**
     * Obtained in onCreate before any click handler can run; refreshUi and all worker threads
     * reach the session and API client through its repository.
     */
    private AuthManager authManager;

    // ==================== 生命周期 ====================

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before the window and layout are
        // created.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        // Repeats the language setup from attachBaseContext for this activity instance, using the
        // same saved language code.
        LanguageManager langMgr = LanguageManager.getInstance();
        langMgr.init(this);
        LanguageManager.applyLanguage(this, langMgr.getLanguageCode(this));
        authManager = AuthManager.getInstance(this);
        setContentView(R.layout.activity_user_profile);
        bindViews();
        // bindActions reads btnVip and btnPhoneEdit, which are only assigned in bindViews, so
        // swapping these two calls would give a NullPointerException.
        bindActions();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Running the refresh on every resume picks up changes made while away, such as a purchase
        // on the VIP page.
        refreshUi();
    }

    @Override
    public void attachBaseContext(Context newBase) {
        LanguageManager langMgr = LanguageManager.getInstance();
        langMgr.init(newBase);
        // The base context is wrapped with the saved language before the activity sees it, so
        // resources resolved by this activity use that locale. init runs first because
        // getLanguageCode reads from the initialised manager.
        super.attachBaseContext(LanguageManager.wrapContext(newBase, langMgr.getLanguageCode(newBase)));
    }

    // ==================== 初始化 ====================

    private void bindViews() {
        // Routing through the OnBackPressedDispatcher makes the on-screen arrow behave like the
        // system back button, including any registered back callbacks.
        findViewById(R.id.iv_profile_back).setOnClickListener(v -> onBackClicked(v));
        tvUserName = findViewById(R.id.tv_profile_username);
        tvVipStatus = findViewById(R.id.tv_profile_vip_status);
        tvPhone = findViewById(R.id.tv_profile_phone);

        btnPhoneEdit = findViewById(R.id.btn_profile_phone_edit);

        btnVip = findViewById(R.id.btn_profile_vip);
    }

    private void bindActions() {
        btnVip.setOnClickListener(v -> openVipPage(v));
        btnPhoneEdit.setOnClickListener(v -> showBindOrChangePhoneDialog());
        findViewById(R.id.btn_profile_change_password)
                .setOnClickListener(v -> showChangePasswordDialog());
        findViewById(R.id.btn_profile_logout)
                .setOnClickListener(v -> showLogoutConfirmDialog());
        findViewById(R.id.btn_profile_delete)
                .setOnClickListener(v -> showDeleteAccountConfirmDialog());
    }

    // ==================== UI 刷新 ====================

    private void refreshUi() {
        // A cleared session closes the page instead of showing stale data; the return keeps the
        // views untouched.
        if (!authManager.isLoggedIn()) {
            finish();
            return;
        }
        String remoteUsername = authManager.repository.sessionStore.prefs.getString("AUTH_REMOTE_DISPLAY_NAME");
        // A missing name becomes an empty string so the formatted label does not show the word
        // null.
        String username = remoteUsername == null ? "" : remoteUsername;
        tvUserName.setText(getString(R.string.auth_profile_name, username));

        String phone = authManager.repository.sessionStore.prefs.getString("AUTH_REMOTE_PHONE");
        tvPhone.setText(resolvePhoneText(phone == null ? "" : phone));

        // Null and empty are both treated as no phone, the same test showBindOrChangePhoneDialog
        // uses to pick the flow.
        btnPhoneEdit.setText(phone == null || phone.isEmpty()
                ? R.string.user_profile_phone_bind
                : R.string.user_profile_phone_change);

        boolean hasVip = PurchaseChecker.getInstance(this).isVipActive();
        tvVipStatus.setText(hasVip ? R.string.auth_vip_status_yes : R.string.auth_vip_status_no);

        // Both branches set text, color and typeface so a state change in either direction fully
        // resets the button.
        if (hasVip) {
            btnVip.setText(getString(R.string.user_profile_vip_crown_prefix)
                    + getString(R.string.vip_already_owned));
            btnVip.setTextColor(getColor(R.color.vip_text_orange));
            btnVip.setTypeface(Typeface.DEFAULT_BOLD);
        } else {
            btnVip.setText(getString(R.string.user_profile_vip_crown_prefix)
                    + getString(R.string.user_profile_vip_entry));
            btnVip.setTextColor(getColor(R.color.vip_text_blue));
            btnVip.setTypeface(Typeface.DEFAULT);
        }
    }

    /**
     * An empty value shows the placeholder string, a value containing an asterisk is shown as-is
     * so it is not masked twice, and anything else goes through maskPhone.
     */
    private String resolvePhoneText(String rawPhone) {
        if (rawPhone.isEmpty()) {
            return getString(R.string.user_profile_phone_empty);
        }
        if (rawPhone.contains("*")) {
            return rawPhone;
        }
        return maskPhone(rawPhone);
    }

    private String maskPhone(String phone) {
        // Only 11-character values are masked; any other length is returned unchanged.
        if (phone.length() != 11) {
            return phone;
        }
        // Keeps the first three and last four characters, e.g. 13812345678 becomes 138****5678.
        return phone.substring(0, 3) + "****" + phone.substring(7);
    }

    // ==================== 返回 ====================

    void onBackClicked(View v) {
        // Delegates to the dispatcher so the back arrow and the system back key follow one path.
        getOnBackPressedDispatcher().onBackPressed();
    }

    // ==================== 绑定 / 换绑手机号 ====================

    /**
     * 判断点击"绑定/换绑手机"按钮时，走绑定流程还是换绑流程。
     * 通过本地保存的 AUTH_REMOTE_PHONE 判断：有值 → 换绑；无值 → 绑定。
     */
    void showBindOrChangePhoneDialog() {
        String currentPhone = authManager.repository.sessionStore.prefs.getString("AUTH_REMOTE_PHONE");
        // Null is normalised to empty so the single isEmpty test below covers both.
        if (currentPhone == null) currentPhone = "";

        if (!currentPhone.isEmpty()) {
            // 换绑流程：先发旧手机号验证码
            showChangePhoneStep1(currentPhone);
        } else {
            // 绑定流程：直接走新手机号绑定
            showBindPhoneDialog(null);
        }
    }

    /**
     * 换绑第一步：向旧手机号发送验证码。
     * 流程：点击"获取验证码" → 滑块验证（作用于旧手机）→ POST /api/user/phone/send-verify-code
     *        → 用户输入短信验证码 → 点击"下一步"进入 showBindPhoneDialog(验证码)。
     *
     * @param oldPhone 当前绑定的手机号，显示在提示文字中
     */
    private void showChangePhoneStep1(String oldPhone) {
        // 验证码输入框（向旧手机号发送的短信验证码）
        EditText etSmsCode = new EditText(this);
        etSmsCode.setHint(R.string.auth_sms_code_hint);
        etSmsCode.setInputType(InputType.TYPE_CLASS_NUMBER);

        // 获取验证码按钮
        Button btnGetCode = new Button(this);
        btnGetCode.setText(R.string.auth_get_sms_code);
        // The button stays enabled until the captcha passes; it is disabled in
        // requestPhoneVerifyCode once the request actually starts.
        btnGetCode.setOnClickListener(v -> {
            // 点击后弹出滑块验证，验证通过后才真正请求发送短信
            onShowCaptchaForOldPhone(btnGetCode, v);
        });

        // 提示文字：告知用户验证码将发送到原手机号
        TextView tvHint = new TextView(this);
        tvHint.setText(getString(R.string.auth_change_phone_step1_hint, oldPhone));
        // 16dp converted to pixels, e.g. a density of 2.75 gives 44 px, and the hint gets half of
        // that below it.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        tvHint.setPadding(0, 0, 0, padding / 2);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(tvHint);
        layout.addView(btnGetCode);
        layout.addView(etSmsCode);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auth_change_phone_step1_title);
        builder.setView(layout);
        builder.setNegativeButton(R.string.main_cancel, null);
        // A null listener here is replaced after show(), so an empty code can keep the dialog open
        // instead of closing it.
        builder.setPositiveButton(R.string.auth_change_phone_next, null);

        AlertDialog dialog = builder.create();
        // getButton only returns the positive button once the dialog is shown, so the listener
        // override must follow this call.
        dialog.show();

        // 点击"下一步"：校验验证码已填写，进入第二步（绑定新手机号）
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // text() trims, so a code of only spaces counts as empty; nothing beyond emptiness is
            // checked at this step.
            String code = text(etSmsCode);
            if (code.isEmpty()) {
                // 验证码为空（可能未获取），提示用户
                Toast.makeText(UserProfileActivity.this,
                        R.string.auth_err_sms_not_requested, Toast.LENGTH_SHORT).show();
                return;
            }
            // The first dialog is closed before the second opens, so cancelling step two means
            // starting again from step one.
            dialog.dismiss();
            // 进入绑定新手机号步骤，传入旧手机号收到的验证码
            showBindPhoneDialog(code);
        });
    }

    /**
     * 点击"获取验证码"（换绑第一步）：先弹滑块验证，通过后向旧手机号发短信。
     *
     * @param btnGetCode 发短信的按钮，用于禁用防重复点击
     * @param anchor     被点击的视图（未使用）
     */
    void onShowCaptchaForOldPhone(Button btnGetCode, View anchor) {
        // A new captcha fragment is built for each click, and its listener carries the same button
        // through to the request.
        SliderCaptchaDialogFragment fragment = new SliderCaptchaDialogFragment();
        fragment.setOnCaptchaPassedListener(captchaToken -> {
            // 滑块验证通过 → 向旧手机号发送短信验证码
            requestPhoneVerifyCode(captchaToken, btnGetCode);
        });
        // The tag tells this captcha apart from the one shown for binding a new number.
        fragment.show(getSupportFragmentManager(), "captcha_old_phone");
    }

    /**
     * 调用 POST /api/user/phone/send-verify-code，向当前绑定的旧手机号发短信。
     *
     * @param captchaToken 滑块验证通过后获取的凭证
     * @param btnGetCode   发短信的按钮，用于恢复可点击状态
     */
    void requestPhoneVerifyCode(String captchaToken, Button btnGetCode) {
        // Disabled on the main thread before the worker starts, so a second tap cannot launch a
        // parallel request.
        btnGetCode.setEnabled(false);
        new Thread(() -> {
            AuthRepository repository = authManager.repository;
            AuthResult result;
            try {
                // The body carries only the captcha token; no phone number is sent from here.
                ApiResponse response = repository.apiClient.postWithRefresh(
                        BuildConfig.API_BASE_URL + "/user/phone/send-verify-code",
                        AuthApiClient.buildJsonBody("captchaToken", captchaToken));
                // A failed response keeps the server's code, mapped through ErrorCode.fromCode, so
                // the toast can name the reason.
                result = response.isSuccess()
                        ? AuthResult.success()
                        : AuthResult.failure(ErrorCode.fromCode(response.code));
            } catch (IOException e) {
                // Only IOException is mapped here, to NETWORK_ERROR.
                result = AuthResult.failure(ErrorCode.NETWORK_ERROR);
            }
            // result is assigned in several branches, so it is copied into an effectively final
            // local for the lambda.
            AuthResult finalResult = result;
            // Toasts and button state must be touched on the main thread, hence the hand-off.
            runOnUiThread(() -> handleChangePhoneStep1Result(finalResult, btnGetCode));
        }).start();
    }

    /**
     * 处理换绑第一步发短信的结果。
     * 成功：提示"验证码已发送"，保持按钮禁用（防止立刻重复发送）。
     * 失败：提示错误，恢复按钮可点击。
     */
    void handleChangePhoneStep1Result(AuthResult result, Button btnGetCode) {
        // On success the button is left disabled, so another code can only be requested by
        // reopening the dialog.
        if (result.ok) {
            Toast.makeText(this, R.string.captcha_sms_sent, Toast.LENGTH_SHORT).show();
            // 保持禁用，用户通过"下一步"进入第二步，不再手动触发重发
        } else {
            Toast.makeText(this, ErrorMessages.getMessageRes(result.error),
                    Toast.LENGTH_SHORT).show();
            // Re-enabling lets the user retry, which again starts with a fresh captcha.
            btnGetCode.setEnabled(true);
        }
    }

    /**
     * 绑定/换绑第二步：输入新手机号 + 滑块验证 + 验证码，提交绑定。
     *
     * @param oldSmsCode 换绑流程传入旧手机号收到的验证码（作为 oldSmsCode 提交）；绑定流程传 null。
     */
    void showBindPhoneDialog(String oldSmsCode) {
        // 手机号输入框
        EditText etPhone = new EditText(this);
        etPhone.setHint(R.string.auth_phone_hint);
        etPhone.setInputType(InputType.TYPE_CLASS_PHONE);

        // 短信验证码输入框
        EditText etSmsCode = new EditText(this);
        etSmsCode.setHint(R.string.auth_sms_code_hint);
        etSmsCode.setInputType(InputType.TYPE_CLASS_NUMBER);

        // 获取验证码按钮
        Button btnGetCode = new Button(this);
        btnGetCode.setText(R.string.auth_get_sms_code);
        // The phone field is read at click time, so the number can be edited before each request.
        btnGetCode.setOnClickListener(v -> onGetSmsCodeClick(etPhone, btnGetCode, v));

        // Same 16dp padding as the step-one dialog, converted to pixels.
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(etPhone);
        layout.addView(btnGetCode);
        layout.addView(etSmsCode);

        // 换绑第二步用不同标题区分
        String dialogTitle = oldSmsCode != null
                ? getString(R.string.auth_change_phone_step2_title)
                : getString(R.string.user_profile_phone_bind);

        // A non-null oldSmsCode is the only sign that this is step two of a change; it picks the
        // title above and is passed unchanged to onBindPhoneConfirm.
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(dialogTitle);
        builder.setView(layout);
        builder.setNegativeButton(R.string.main_cancel, null);
        builder.setPositiveButton(R.string.main_confirm, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // Overridden after show() so that a failed bind keeps the dialog and its inputs open.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            onBindPhoneConfirm(etPhone, etSmsCode, oldSmsCode, dialog, v);
        });
    }

    /** 点击"获取验证码"：弹出滑块验证，通过后发短信。 */
    void onGetSmsCodeClick(EditText etPhone, Button btnGetCode, View anchor) {
        String phone = text(etPhone);
        // Requires exactly 11 digits starting with 1, e.g. 13812345678 passes while 23812345678 or
        // a 10-digit value fails; surrounding spaces were already trimmed.
        if (phone.isEmpty() || !phone.matches("^1\\d{10}$")) {
            Toast.makeText(this, R.string.auth_err_invalid_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        // 滑块验证为调用验证码接口的前置条件
        SliderCaptchaDialogFragment fragment = new SliderCaptchaDialogFragment();
        // The validated number is captured here, so the SMS goes to it even if the field is edited
        // while the captcha is open.
        fragment.setOnCaptchaPassedListener(captchaToken -> {
            sendBindSmsWithToken(phone, captchaToken, btnGetCode);
        });
        // Separate tag from the old-phone captcha in step one.
        fragment.show(getSupportFragmentManager(), "captcha_bind");
    }

    /**
     * 携带滑块 captchaToken 请求发验证码接口。
     *
     * @param phone        目标手机号（绑定/换绑第二步的新手机号）
     * @param captchaToken 滑块验证通过的凭证
     * @param btnGetCode   发验证码的按钮引用，用于禁用/恢复状态
     */
    private void sendBindSmsWithToken(String phone, String captchaToken, Button btnGetCode) {
        // Disabled only after the captcha passes, and kept disabled after a successful send.
        btnGetCode.setEnabled(false);
        new Thread(() -> {
            SmsResponse smsResponse;
            try {
                // Unlike the other requests, any Exception is caught here and all of them lead to
                // the network-error toast.
                smsResponse = new CaptchaApi(this).requestSms(phone, captchaToken);
            } catch (Exception e) {
                // The early return keeps handleBindSmsResult from also running with an unset
                // response.
                runOnUiThread(() -> handleBindSmsNetworkError(btnGetCode));
                return;
            }
            runOnUiThread(() -> handleBindSmsResult(smsResponse, btnGetCode));
        }).start();
    }

    void handleBindSmsResult(SmsResponse smsResponse, Button btnGetCode) {
        // Code 0 is treated as success; the button stays disabled, matching the step-one
        // behaviour.
        if (smsResponse.code == 0) {
            Toast.makeText(this, R.string.captcha_sms_sent, Toast.LENGTH_SHORT).show();
            return;
        }
        // Any other code is mapped to an ErrorCode for the toast, and the button is re-enabled for
        // another try.
        ErrorCode error = ErrorCode.fromCode(smsResponse.code);
        Toast.makeText(this, ErrorMessages.getMessageRes(error), Toast.LENGTH_SHORT).show();
        btnGetCode.setEnabled(true);
    }

    void handleBindSmsNetworkError(Button btnGetCode) {
        // Shares the re-enable step with the failure branch above so the user can retry.
        Toast.makeText(this, R.string.auth_err_network, Toast.LENGTH_SHORT).show();
        btnGetCode.setEnabled(true);
    }

    /**
     * 点击"确认绑定/换绑"：提交新手机号、验证码和旧手机号（绑定流程为 null）。
     */
    private void onBindPhoneConfirm(EditText etPhone, EditText etSmsCode,
                                    String oldSmsCode, AlertDialog dialog, View v) {
        // Both fields are read on the main thread before the worker starts, since views must not
        // be touched from the background thread.
        String phone = text(etPhone);
        String smsCode = text(etSmsCode);

        // v is the dialog's positive button; it stays disabled until handleBindPhoneResult runs.
        v.setEnabled(false);
        new Thread(() -> {
            AuthRepository repository = authManager.repository;
            AuthResult result;
            try {
                // oldSmsCode is null in the plain bind flow and carries the code sent to the current
                // number in the change flow; the server checks it as oldSmsCode.
                ApiResponse response = repository.apiClient.bindPhone(phone, smsCode, oldSmsCode);
                if (response.isSuccess()) {
                    // syncProfile runs on the worker thread before the result is posted, so it has
                    // finished by the time refreshUi reads the stored phone.
                    repository.syncProfile();
                    result = AuthResult.success();
                } else {
                    result = AuthResult.failure(ErrorCode.fromCode(response.code));
                }
            } catch (IOException e) {
                result = AuthResult.failure(ErrorCode.NETWORK_ERROR);
            }
            AuthResult finalResult = result;
            runOnUiThread(() -> handleBindPhoneResult(v, finalResult, dialog));
        }).start();
    }

    void handleBindPhoneResult(View v, AuthResult result, AlertDialog dialog) {
        // Re-enabled in every case; on success the dialog is dismissed just after.
        v.setEnabled(true);
        if (result.ok) {
            Toast.makeText(this, R.string.auth_success, Toast.LENGTH_SHORT).show();
            // Refreshing before dismissing updates the phone text and the bind/change label.
            refreshUi();
            dialog.dismiss();
            return;
        }
        // On failure the dialog stays open with its inputs, so the user can correct them and
        // confirm again.
        Toast.makeText(this, ErrorMessages.getMessageRes(result.error), Toast.LENGTH_SHORT).show();
    }

    // ==================== 修改密码 ====================

    void showChangePasswordDialog() {
        // 旧密码
        EditText etOldPassword = new EditText(this);
        etOldPassword.setHint(R.string.auth_old_password_hint);
        // The old password uses a plain EditText without a visibility toggle, unlike the two
        // new-password fields.
        etOldPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);

        // 新密码（带密码可见性切换按钮）
        TextInputLayout tilNewPassword = new TextInputLayout(this, null, 2130969704);
        tilNewPassword.setHint(getString(R.string.auth_new_password_hint));
        tilNewPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        // Built from the layout's own context so the field and its TextInputLayout share it.
        TextInputEditText etNewPassword = new TextInputEditText(tilNewPassword.getContext(), null);
        etNewPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        // The field must be a child of the TextInputLayout for the floating hint and the toggle
        // icon to attach to it.
        tilNewPassword.addView(etNewPassword);

        // 确认新密码（带密码可见性切换按钮）
        TextInputLayout tilConfirmPassword = new TextInputLayout(this, null, 2130969704);
        tilConfirmPassword.setHint(getString(R.string.auth_confirm_password_hint));
        tilConfirmPassword.setEndIconMode(TextInputLayout.END_ICON_PASSWORD_TOGGLE);
        TextInputEditText etConfirmPassword = new TextInputEditText(tilConfirmPassword.getContext(), null);
        etConfirmPassword.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
        tilConfirmPassword.addView(etConfirmPassword);

        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        int padding = (int) (getResources().getDisplayMetrics().density * 16);
        layout.setPadding(padding, padding, padding, 0);
        layout.addView(etOldPassword);
        layout.addView(tilNewPassword);
        layout.addView(tilConfirmPassword);

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auth_change_password);
        builder.setView(layout);
        builder.setNegativeButton(R.string.main_cancel, null);
        // 不在 setPositiveButton 里处理点击，防止校验失败后对话框自动关闭（show() 后再注册覆盖默认行为）
        builder.setPositiveButton(R.string.main_confirm, null);

        AlertDialog dialog = builder.create();
        dialog.show();

        // 覆盖"确认修改"按钮的点击行为，实现校验失败时不关闭对话框
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v -> {
            // The views and both layouts are passed in so the handler can show field errors and
            // move focus without closing the dialog.
            onChangePasswordConfirm(etNewPassword, etConfirmPassword, tilNewPassword,
                    tilConfirmPassword, etOldPassword, dialog, v);
        });
    }

    private void onChangePasswordConfirm(TextInputEditText newPwdView, TextInputEditText confirmView,
                                         TextInputLayout tilNewPassword, TextInputLayout tilConfirmPassword,
                                         EditText oldPwdView, AlertDialog dialog, View v) {
        String newPassword = text(newPwdView);
        String confirmPassword = text(confirmView);

        // Errors from a previous attempt are cleared first, so only the current problem is shown.
        tilNewPassword.setError(null);
        tilConfirmPassword.setError(null);

        // Checks run in order: format of the new password, then the match, so at most one error
        // shows per attempt.
        if (!InputValidator.isValidPassword(newPassword)) {
            tilNewPassword.setError(getString(R.string.auth_err_invalid_password));
            newPwdView.requestFocus();
            return;
        }
        // e.g. abc12345 against abc1234 sets the mismatch error on the confirm field and focuses
        // it.
        if (!newPassword.equals(confirmPassword)) {
            tilConfirmPassword.setError(getString(R.string.auth_password_mismatch));
            confirmView.requestFocus();
            return;
        }

        // The old password gets no local check; like the others it is trimmed by text(), so
        // leading and trailing spaces are dropped.
        String oldPassword = text(oldPwdView);
        // Blocks repeat submissions until handleChangePasswordResult re-enables it.
        v.setEnabled(false);
        new Thread(() -> {
            AuthRepository repository = authManager.repository;
            AuthResult result;
            try {
                // Old and new passwords go together in one JSON body.
                ApiResponse response = repository.apiClient.postWithRefresh(
                        BuildConfig.API_BASE_URL + "/user/password/change",
                        AuthApiClient.buildJsonBody("oldPassword", oldPassword, "newPassword", newPassword));
                result = response.isSuccess()
                        ? AuthResult.success()
                        : AuthResult.failure(ErrorCode.fromCode(response.code));
            } catch (IOException e) {
                result = AuthResult.failure(ErrorCode.NETWORK_ERROR);
            }
            AuthResult finalResult = result;
            runOnUiThread(() -> handleChangePasswordResult(v, finalResult, dialog));
        }).start();
    }

    void handleChangePasswordResult(View v, AuthResult result, AlertDialog dialog) {
        // Re-enabled before branching; only success closes the dialog.
        v.setEnabled(true);
        if (result.ok) {
            Toast.makeText(this, R.string.auth_change_password_success, Toast.LENGTH_SHORT).show();
            dialog.dismiss();
            return;
        }
        Toast.makeText(this, ErrorMessages.getMessageRes(result.error), Toast.LENGTH_SHORT).show();
    }

    // ==================== 退出登录 ====================

    /**
     * 点击"退出登录"按钮，弹出二次确认对话框。
     */
    void showLogoutConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(R.string.auth_logout_confirm);
        builder.setNegativeButton(R.string.main_cancel, null);
        // Uses the builder's default listener, so the dialog closes on tap and there is no button
        // to disable during the request.
        builder.setPositiveButton(R.string.main_confirm, (dialog, which) -> onLogoutConfirmed(dialog, which));
        builder.show();
    }

    /**
     * 用户在确认对话框点击"确认"后，在后台线程通知后端退出登录，
     * 然后清除本地登录状态并关闭页面。
     */
    void onLogoutConfirmed(DialogInterface dialog, int which) {
        // Logout has no result handler; whatever the network outcome, the thread ends by clearing
        // local state.
        new Thread(() -> {
            AuthRepository repository = authManager.repository;
            try {
                AuthApiClient apiClient = repository.apiClient;
                JSONObject body = new JSONObject();
                try {
                    // The refresh token is added only when present and non-empty; otherwise an
                    // empty JSON body is sent.
                    String refreshToken = apiClient.session.prefs.getString("AUTH_REFRESH_TOKEN");
                    if (refreshToken != null && !refreshToken.isEmpty()) {
                        body.put("refreshToken", refreshToken);
                    }
                } catch (Exception e) {
                    // Wrapping the JSON error as an IOException routes it into the outer catch, so
                    // local cleanup still runs.
                    throw new IOException("build logout body failed", e);
                }
                // The response is ignored; only the attempt matters before cleanup.
                apiClient.postWithRefresh(BuildConfig.API_BASE_URL + "/auth/logout", body);
            } catch (IOException e) {
                // 请求失败也继续清除本地登录状态
            }

            // 无论网络是否成功，均清除本地认证状态
            repository.sessionStore.clear();
            // The VIP flag is reset along with the session.
            PurchaseChecker.getInstance(repository.context).setActive(false);

            // The toast and finish must run on the main thread.
            runOnUiThread(this::onLogoutSuccess);
        }).start();
    }

    /** 本地登出清理完成后提示并关闭页面。 */
    void onLogoutSuccess() {
        Toast.makeText(this, R.string.auth_logout, Toast.LENGTH_SHORT).show();
        // Closes the page once local state is already cleared.
        finish();
    }

    // ==================== 注销账号 ====================

    /**
     * 点击"注销账号"按钮，弹出二次确认对话框。
     */
    void showDeleteAccountConfirmDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.auth_delete_account);
        builder.setMessage(R.string.auth_delete_confirm);
        builder.setNegativeButton(R.string.main_cancel, null);
        builder.setPositiveButton(R.string.main_confirm, (dialog, which) -> onDeleteAccountConfirmed(dialog, which));
        builder.show();
    }

    /**
     * 二次确认后，调用 POST /api/user/delete 注销账号。
     * 成功后清除本地登录状态并关闭页面。
     */
    void onDeleteAccountConfirmed(DialogInterface dialog, int which) {
        // No button is disabled here; the confirm dialog has already closed itself.
        new Thread(() -> {
            AuthRepository repository = authManager.repository;
            AuthResult result;
            try {
                // The request carries an empty JSON object as its body.
                ApiResponse response = repository.apiClient.postWithRefresh(
                        BuildConfig.API_BASE_URL + "/user/delete", new JSONObject());
                if (response.isSuccess()) {
                    // Unlike logout, local state is cleared only when the server reports success;
                    // on failure the user stays signed in.
                    repository.sessionStore.clear();
                    PurchaseChecker.getInstance(repository.context).setActive(false);
                    result = AuthResult.success();
                } else {
                    result = AuthResult.failure(ErrorCode.fromCode(response.code));
                }
            } catch (IOException e) {
                result = AuthResult.failure(ErrorCode.NETWORK_ERROR);
            }
            AuthResult finalResult = result;
            // Same hand-off pattern as the other requests.
            runOnUiThread(() -> handleDeleteAccountResult(finalResult));
        }).start();
    }

    void handleDeleteAccountResult(AuthResult result) {
        if (result.ok) {
            Toast.makeText(this, R.string.auth_delete_success, Toast.LENGTH_SHORT).show();
            // Leaving the page after a deletion; on failure the page stays open and shows the
            // error.
            finish();
            return;
        }
        Toast.makeText(this, ErrorMessages.getMessageRes(result.error), Toast.LENGTH_SHORT).show();
    }

    // ==================== VIP 购买 ====================

    /**
     * 点击"会员功能"按钮，跳转至 VipPurchaseActivity。
     */
    void openVipPage(View v) {
        // The current activity is passed so the purchase page starts from it.
        VipPurchaseActivity.start(this);
    }

    // ==================== 工具方法 ====================

    String text(EditText editText) {
        CharSequence text = editText.getText();
        // A null text becomes an empty string, and surrounding whitespace is trimmed, so callers
        // can rely on isEmpty checks.
        return text == null ? "" : text.toString().trim();
    }

    /**
     * Entry point for other screens; it adds no extras or flags to the intent.
     */
    public static void start(Context context) {
        context.startActivity(new Intent(context, UserProfileActivity.class));
    }
}
