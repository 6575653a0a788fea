/*
 * Runs one auth screen that switches among login, registration and password reset by changing
 * which fields show and what the labels say, then sends the entered values on a background thread.
 * The mode field is the shared state: click handlers and the go-register dialog change it and then
 * call applyModeUi, and onSaveInstanceState keeps it so onViewCreated can restore it before the
 * first refresh. Requesting an SMS code goes through a phone format check, a slider captcha dialog
 * and a background request, and a successful send starts a 60-second cooldown. Submitting runs the
 * checks for the current mode, disables the button and calls the login endpoint or the repository
 * or manager, then posts the result to handleSubmitResult, which closes the activity on success.
 */
package com.solmenix.archiveshot.auth;

import android.content.DialogInterface;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.solmenix.archiveshot.BuildConfig;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.WebViewActivity;
import com.google.android.material.textfield.TextInputLayout;

import auth.AuthApiClient;
import auth.AuthManager;
import auth.AuthRepository;
import auth.AuthResult;
import auth.ApiResponse;
import auth.CaptchaApi;
import auth.ErrorCode;
import auth.ErrorMessages;
import auth.InputValidator;
import auth.SmsResponse;

import java.io.IOException;

/**
 * 账号/密码授权 Tab（layout/fragment_account_password_auth.xml）
 *
 * 支持三态模式：
 * - 登录：用户名 + 密码，协议必选；登录失败 USER_NOT_FOUND 时弹出“跳转注册”确认。
 * - 注册：用户名 + 手机号 + 密码/确认密码 + 验证码，协议必选。
 * - 找回：由登录「忘记密码？」进入，支持短信验证码重置；底部可返回登录。
 *
 * 模式切换均在本 Fragment 内完成（不跳转独立 Activity）；状态通过
 * {@link #onSaveInstanceState(Bundle)} 保留模式常量。
 */
public class AccountPasswordAuthFragment extends Fragment {

    /**
     * These are stored as plain ints in the instance state, and applyModeUi ignores any other
     * value, so the previous layout stays as it is.
     */
    private static final int MODE_LOGIN = 0;
    private static final int MODE_REGISTER = 1;
    private static final int MODE_FORGOT = 2;
    private static final String STATE_MODE = "account_auth_mode";

    /**
     * Read and written only on the UI thread, and copied by onSubmitClick before its worker
     * starts.
     */
    private int mode = MODE_LOGIN;

    private TextView tvModeTitle;
    private TextView tvForgotEntry;
    private TextView tvSwitchMode;
    private EditText etUsername;
    private EditText etPhone;
    private View rowSms;
    private Button btnGetSms;
    private EditText etSmsCode;
    private TextInputLayout tilPassword;
    private TextInputLayout tilPasswordConfirm;
    private EditText etPassword;
    private EditText etPasswordConfirm;
    private LinearLayout layoutTerms;
    private CheckBox cbTerms;
    private TextView tvOpenAgreement;
    private TextView tvOpenPrivacy;
    private Button btnSubmit;

    /**
     * Kept so that a new cooldown or the destruction of the view can cancel the timer that is
     * running.
     */
    private CountDownTimer smsTimer;
    /**
     * Captured from the layout before any countdown rewrites the label, and put back when the
     * cooldown ends.
     */
    private String smsButtonOriginalText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_account_password_auth, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Restoring the mode before applyModeUi runs means a recreated screen reopens in the same
        // mode instead of falling back to login.
        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(STATE_MODE, MODE_LOGIN);
        }
        tvModeTitle = view.findViewById(R.id.tv_account_mode_title);
        tvForgotEntry = view.findViewById(R.id.tv_account_forgot_entry);
        tvSwitchMode = view.findViewById(R.id.tv_account_switch_mode);
        etUsername = view.findViewById(R.id.et_account_username);
        etPhone = view.findViewById(R.id.et_account_phone);
        rowSms = view.findViewById(R.id.row_account_sms);
        btnGetSms = view.findViewById(R.id.btn_account_get_sms);
        etSmsCode = view.findViewById(R.id.et_account_sms_code);
        tilPassword = view.findViewById(R.id.til_account_password);
        tilPasswordConfirm = view.findViewById(R.id.til_account_password_confirm);
        etPassword = view.findViewById(R.id.et_account_password);
        etPasswordConfirm = view.findViewById(R.id.et_account_password_confirm);
        layoutTerms = view.findViewById(R.id.layout_account_terms);
        cbTerms = view.findViewById(R.id.cb_account_terms);
        tvOpenAgreement = view.findViewById(R.id.tv_account_open_agreement);
        tvOpenPrivacy = view.findViewById(R.id.tv_account_open_privacy);
        btnSubmit = view.findViewById(R.id.btn_account_submit);

        smsButtonOriginalText = btnGetSms.getText().toString();

        tvForgotEntry.setOnClickListener(this::selectForgotMode);
        tvSwitchMode.setOnClickListener(this::toggleRegisterMode);
        tvOpenAgreement.setOnClickListener(this::openAgreement);
        tvOpenPrivacy.setOnClickListener(this::openPrivacyPolicy);

        // The first refresh needs every view looked up above, because each mode sets the
        // visibility or text of most of them.
        applyModeUi();

        btnGetSms.setOnClickListener(this::handleGetSmsClick);
        btnSubmit.setOnClickListener(this::handleSubmitClick);
    }

    /** 切换模式时刷新可见字段、标题、底部按钮与提交文案（登录/注册/找回各一套布局） */
    private void applyModeUi() {
        // Errors from an earlier mode's checks are cleared so they don't stay under fields that
        // now carry different hints.
        clearPasswordErrors();
        switch (mode) {
            case MODE_LOGIN:
                tvModeTitle.setText(R.string.auth_mode_login);
                etUsername.setHint(R.string.auth_identifier_hint);
                etPhone.setVisibility(View.GONE);
                rowSms.setVisibility(View.GONE);
                tilPassword.setVisibility(View.VISIBLE);
                tilPasswordConfirm.setVisibility(View.GONE);
                layoutTerms.setVisibility(View.VISIBLE);
                tvForgotEntry.setVisibility(View.VISIBLE);
                tvSwitchMode.setText(R.string.auth_go_register);
                tilPassword.setHint(getString(R.string.auth_password_hint));
                tilPasswordConfirm.setHint(getString(R.string.auth_confirm_password_hint));
                btnSubmit.setText(R.string.auth_mode_login);
                break;
            case MODE_REGISTER:
                tvModeTitle.setText(R.string.auth_mode_register);
                // Register and forgot show the same fields. Forgot hides the terms row, since
                // submit checks the box only in login and register, and relabels the password as a
                // new password.
                etUsername.setHint(R.string.auth_display_name_hint);
                etPhone.setVisibility(View.VISIBLE);
                rowSms.setVisibility(View.VISIBLE);
                tilPassword.setVisibility(View.VISIBLE);
                tilPasswordConfirm.setVisibility(View.VISIBLE);
                layoutTerms.setVisibility(View.VISIBLE);
                tvForgotEntry.setVisibility(View.GONE);
                tvSwitchMode.setText(R.string.auth_go_login);
                tilPassword.setHint(getString(R.string.auth_password_hint));
                tilPasswordConfirm.setHint(getString(R.string.auth_confirm_password_hint));
                btnSubmit.setText(R.string.auth_mode_register);
                break;
            case MODE_FORGOT:
                tvModeTitle.setText(R.string.auth_mode_forgot_account);
                etUsername.setHint(R.string.auth_display_name_hint);
                etPhone.setVisibility(View.VISIBLE);
                rowSms.setVisibility(View.VISIBLE);
                tilPassword.setVisibility(View.VISIBLE);
                tilPasswordConfirm.setVisibility(View.VISIBLE);
                layoutTerms.setVisibility(View.GONE);
                tvForgotEntry.setVisibility(View.GONE);
                tvSwitchMode.setText(R.string.auth_go_login);
                tilPassword.setHint(getString(R.string.auth_new_password_hint));
                tilPasswordConfirm.setHint(getString(R.string.auth_confirm_password_hint));
                btnSubmit.setText(R.string.auth_mode_forgot_account);
                break;
            default:
                break;
        }
    }

    private void clearPasswordErrors() {
        tilPassword.setError(null);
        tilPasswordConfirm.setError(null);
    }

    void selectForgotMode(View v) {
        mode = MODE_FORGOT;
        applyModeUi();
    }

    void toggleRegisterMode(View v) {
        // Login goes to register; register and forgot mode, whose link reads "back to login",
        // go to login.
        mode = mode == MODE_LOGIN ? MODE_REGISTER : MODE_LOGIN;
        applyModeUi();
    }

    void openAgreement(View v) {
        // Loads a page packed in the app's assets folder rather than a remote address.
        WebViewActivity.startActivity(requireContext(), "file:///android_asset/agreement.html");
    }

    void openPrivacyPolicy(View v) {
        WebViewActivity.startActivity(requireContext(), "file:///android_asset/privacy_policy.html");
    }

    void handleGetSmsClick(View v) {
        onGetSmsClick();
    }

    void handleSubmitClick(View v) {
        onSubmitClick();
    }

    /** 校验手机号后弹出滑块验证码对话框，通过后以 captchaVerify 换短信发送 */
    private void onGetSmsClick() {
        String phone = text(etPhone);
        // Accepts exactly 11 digits starting with 1. For example, 13812345678 passes, while
        // 1381234567 (10 digits) and 23812345678 fail. text() has already trimmed surrounding
        // spaces.
        if (phone.isEmpty() || !phone.matches("^1\\d{10}$")) {
            Toast.makeText(requireContext(), R.string.auth_err_invalid_phone, Toast.LENGTH_SHORT).show();
            return;
        }
        SliderCaptchaDialogFragment captchaDialog = new SliderCaptchaDialogFragment();
        // The phone number is captured here, after the check, so editing the field while the
        // captcha is open does not change the number the SMS goes to.
        captchaDialog.setOnCaptchaPassedListener(captchaVerify -> sendSmsWithToken(phone, captchaVerify));
        captchaDialog.show(getChildFragmentManager(), "captcha");
    }

    private void sendSmsWithToken(String phone, String captchaVerify) {
        // Disabled before the request so repeated taps cannot send a second SMS. Both failure
        // paths turn it back on, and success keeps it off through the cooldown.
        btnGetSms.setEnabled(false);
        new Thread(() -> {
            try {
                // Any exception in this block lands in the catch below. That includes
                // requireContext failing after the fragment has been detached.
                CaptchaApi captchaApi = new CaptchaApi(requireContext());
                SmsResponse response = captchaApi.requestSms(phone, captchaVerify);
                // Views may only be touched on the main thread, so the result is posted there. It
                // is dropped if the fragment has lost its activity in the meantime.
                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> handleSmsResult(response, phone));
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> showSmsNetworkError(phone));
                }
            }
        }).start();
    }

    private void handleSmsResult(SmsResponse response, String phone) {
        int code = response.code;
        // Code 0 means the SMS was sent. Any other code is mapped to an ErrorCode for the toast,
        // and the button is enabled again so the user can retry.
        if (code == 0) {
            AuthManager.getInstance(requireContext());
            Toast.makeText(requireContext(), R.string.captcha_sms_sent, Toast.LENGTH_SHORT).show();
            startSmsCooldown();
        } else {
            toastError(ErrorCode.fromCode(code));
            btnGetSms.setEnabled(true);
        }
    }

    private void showSmsNetworkError(String phone) {
        AuthManager.getInstance(requireContext());
        Toast.makeText(requireContext(), R.string.auth_err_network, Toast.LENGTH_SHORT).show();
        btnGetSms.setEnabled(true);
    }

    /** 根据模式校验输入，再在后台线程分发：登录、注册或重置密码 */
    private void onSubmitClick() {
        String username = text(etUsername);
        String phone = text(etPhone);
        String smsCode = text(etSmsCode);
        String password = text(etPassword);
        // The worker and the result handler both use this copy, so switching modes while a request
        // runs does not change which call is made or how its result is handled.
        int currentMode = mode;

        String account = username == null ? "" : username.trim();
        clearPasswordErrors();

        // The terms box is required only for login and register. Forgot mode hides it, so its
        // state is not read there.
        if ((currentMode == MODE_LOGIN || currentMode == MODE_REGISTER) && !cbTerms.isChecked()) {
            Toast.makeText(requireContext(), R.string.auth_must_agree_terms, Toast.LENGTH_SHORT).show();
            return;
        }
        // Register checks run in this order: name present, name format, password format, passwords
        // match. The first failure stops the submit. Phone and SMS code are not checked here and
        // go to the repository as entered.
        if (currentMode == MODE_REGISTER) {
            if (account.isEmpty()) {
                Toast.makeText(requireContext(), R.string.auth_display_name_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!InputValidator.isValidUsername(account)) {
                Toast.makeText(requireContext(), R.string.auth_err_invalid_account, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!InputValidator.isValidPassword(password)) {
                tilPassword.setError(getString(R.string.auth_err_invalid_password));
                etPassword.requestFocus();
                return;
            }
            if (!passwordsMatch()) {
                tilPasswordConfirm.setError(getString(R.string.auth_password_mismatch));
                etPasswordConfirm.requestFocus();
                return;
            }
        }
        // Reset checks only the new password and its confirmation.
        if (currentMode == MODE_FORGOT) {
            if (!InputValidator.isValidPassword(password)) {
                tilPassword.setError(getString(R.string.auth_err_invalid_password));
                etPassword.requestFocus();
                return;
            }
            if (!passwordsMatch()) {
                tilPasswordConfirm.setError(getString(R.string.auth_password_mismatch));
                etPasswordConfirm.requestFocus();
                return;
            }
        }

        // Stays disabled until handleSubmitResult turns it back on, so a second tap cannot start a
        // parallel request.
        btnSubmit.setEnabled(false);
        // Fetched on the UI thread, so the worker uses the manager and never needs the Context
        // itself.
        AuthManager manager = AuthManager.getInstance(requireContext());

        new Thread(() -> {
            AuthResult result;
            switch (currentMode) {
                case MODE_LOGIN: {
                    AuthRepository repository = manager.repository;
                    try {
                        AuthApiClient client = repository.apiClient;
                        // Login posts the identifier and password to the login endpoint. On
                        // success it stores the response and marks the repository as logged in
                        // before reporting success. A failed response code becomes the matching
                        // ErrorCode, and an IOException becomes NETWORK_ERROR.
                        ApiResponse response = client.postJson(BuildConfig.API_BASE_URL + "/auth/login/password",
                                AuthApiClient.buildJsonBody("identifier", username, "password", password));
                        if (response.isSuccess()) {
                            repository.saveLoginResponse(response);
                            repository.onLoggedIn();
                            result = AuthResult.success();
                        } else {
                            result = AuthResult.failure(ErrorCode.fromCode(response.code));
                        }
                    } catch (IOException e) {
                        result = AuthResult.failure(ErrorCode.NETWORK_ERROR);
                    }
                    break;
                }
                case MODE_REGISTER:
                    // Register and reset hand off to the repository and the manager, which return
                    // an AuthResult themselves.
                    result = manager.repository.register(phone, password, smsCode, account);
                    break;
                case MODE_FORGOT:
                    result = manager.resetPassword(phone, smsCode, password);
                    break;
                // An unknown mode ends the worker without posting any result.
                default:
                    return;
            }
            if (getActivity() != null) {
                final AuthResult finalResult = result;
                requireActivity().runOnUiThread(() -> handleSubmitResult(finalResult, currentMode));
            }
        }).start();
    }

    /**
     * Runs on the UI thread. Submit is enabled again first, so every failure path leaves the form
     * usable. Both success branches show the same message and close the hosting activity.
     */
    public void handleSubmitResult(AuthResult result, int completedMode) {
        btnSubmit.setEnabled(true);
        if (result.ok) {
            if (completedMode == MODE_FORGOT) {
                finishAuthOk(R.string.auth_success_login);
            } else {
                finishAuthOk(R.string.auth_success_login);
            }
            return;
        }
        ErrorCode code = result.error;
        // A missing user is offered registration only after a login attempt. The same code from
        // any other mode is just shown as a toast.
        if (code == ErrorCode.USER_NOT_FOUND && completedMode == MODE_LOGIN) {
            showGoRegisterDialog();
        } else {
            toastError(code);
        }
    }

    private void finishAuthOk(int messageRes) {
        Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show();
        requireActivity().finish();
    }

    private boolean passwordsMatch() {
        // Both sides are trimmed, so "abc " and "abc" count as a match, and two empty fields also
        // match.
        return TextUtils.equals(text(etPassword), text(etPasswordConfirm));
    }

    private void showGoRegisterDialog() {
        // 登录返回「用户不存在」时弹出确认框，用户点「跳转注册」后切到注册模式，不立即在此完成注册
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.auth_dialog_not_registered_title)
                .setMessage(R.string.auth_dialog_not_registered_message)
                .setPositiveButton(R.string.auth_dialog_go_register, this::onGoRegisterConfirmed)
                .setNegativeButton(R.string.main_cancel, null)
                .show();
    }

    void onGoRegisterConfirmed(DialogInterface dialog, int which) {
        // applyModeUi does not clear the fields, so the name typed for login carries over into the
        // registration form.
        mode = MODE_REGISTER;
        applyModeUi();
    }

    private void startSmsCooldown() {
        btnGetSms.setEnabled(false);
        // Cancelling the earlier timer keeps two timers from writing the button label at the same
        // time.
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        // The timer runs 60 s with a tick each second. Integer division truncates, so 59999 ms
        // left shows 59. onFinish restores the captured label and enables the button again.
        smsTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                int seconds = (int) (millisUntilFinished / 1000);
                btnGetSms.setText(getString(R.string.auth_sms_countdown, seconds));
            }

            @Override
            public void onFinish() {
                btnGetSms.setEnabled(true);
                btnGetSms.setText(smsButtonOriginalText);
            }
        }.start();
    }

    private static String text(EditText editText) {
        // Reads the field safely when its text is null and trims it, so a field holding only
        // spaces reads as empty.
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }

    private void toastError(ErrorCode code) {
        int messageRes = ErrorMessages.getMessageRes(code);
        // When getMessageRes returns 0, no toast is shown at all.
        if (messageRes != 0) {
            Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only the mode is saved here, and onViewCreated reads it back.
        outState.putInt(STATE_MODE, mode);
    }

    @Override
    public void onDestroyView() {
        // Cancelling stops onTick from writing to a button whose view is gone, and clearing the
        // field lets the next view start a fresh timer.
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
        super.onDestroyView();
    }
}
