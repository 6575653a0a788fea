/*
 * Drives phone-number authentication in three forms: SMS-code login, registration with a display
 * name and password, and password reset. The mode field decides which inputs applyModeUi shows and
 * which checks and request onSubmitClick runs. The mode is saved in onSaveInstanceState and
 * restored in onViewCreated. Requesting a code runs a phone check, then a slider captcha dialog,
 * then a CaptchaApi call on a background thread; the result comes back on the UI thread, where
 * success starts a 60-second button cooldown. Submitting validates on the UI thread and sends the
 * request on a new thread, then onSubmitResult either finishes the host activity or reports the
 * error.
 */
package com.solmenix.archiveshot.auth;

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

/**
 * 手机验证码：登录 / 注册 / 忘记密码（滑块验证通过后请求短信）
 */
public class PhoneAuthFragment extends Fragment {

    /**
     * Bundle key under which the current mode survives fragment recreation.
     */
    private static final String STATE_MODE = "phone_auth_mode";

    /**
     * Values held by mode; applyModeUi and onSubmitClick switch on them.
     */
    private static final int MODE_LOGIN = 0;
    static final int MODE_REGISTER = 1;
    private static final int MODE_FORGOT = 2;

    /**
     * Starts as login; changed by the forgot link, the switch link and the not-registered dialog.
     */
    int mode = MODE_LOGIN;

    private TextView tvNotice;
    private TextView tvModeTitle;
    private TextView tvForgotEntry;
    private TextView tvSwitchMode;
    private EditText etPhone;
    private EditText etDisplayName;
    private View rowSms;
    private Button btnGetSms;
    private EditText etSmsCode;
    private TextInputLayout tilPassword;
    private TextInputLayout tilConfirmPassword;
    private EditText etPassword;
    private EditText etPasswordConfirm;
    private LinearLayout layoutTerms;
    private CheckBox cbTerms;
    private TextView tvOpenAgreement;
    private TextView tvOpenPrivacy;
    private Button btnSubmit;

    /**
     * Label captured once in onViewCreated, before any countdown rewrites it, so onFinish can
     * restore it.
     */
    private String smsButtonOriginalText;
    /**
     * Active cooldown timer or null; it is cancelled before a replacement starts and when the view
     * is destroyed.
     */
    private CountDownTimer smsTimer;

    /**
     * Saves the mode so a recreated fragment reopens the same form instead of the login form.
     */
    @Override
    public void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MODE, mode);
    }

    @Nullable
    @Override
    public View onCreateView(
            @NonNull LayoutInflater inflater,
            @Nullable ViewGroup container,
            @Nullable Bundle savedInstanceState
    ) {
        return inflater.inflate(R.layout.fragment_phone_auth, container, false);
    }

    /**
     * Restores the mode first, falling back to login when the key is absent, so that applyModeUi
     * below draws the restored form.
     */
    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        if (savedInstanceState != null) {
            mode = savedInstanceState.getInt(STATE_MODE, MODE_LOGIN);
        }

        tvNotice = view.findViewById(R.id.tv_phone_auth_notice);
        tvModeTitle = view.findViewById(R.id.tv_phone_mode_title);
        tvForgotEntry = view.findViewById(R.id.tv_phone_forgot_entry);
        tvSwitchMode = view.findViewById(R.id.tv_phone_switch_mode);
        etPhone = view.findViewById(R.id.et_phone);
        etDisplayName = view.findViewById(R.id.et_phone_display_name);
        rowSms = view.findViewById(R.id.row_sms);
        btnGetSms = view.findViewById(R.id.btn_get_sms);
        etSmsCode = view.findViewById(R.id.et_sms_code);
        tilPassword = view.findViewById(R.id.til_phone_password);
        tilConfirmPassword = view.findViewById(R.id.til_phone_password_confirm);
        etPassword = view.findViewById(R.id.et_password);
        etPasswordConfirm = view.findViewById(R.id.et_password_confirm);
        layoutTerms = view.findViewById(R.id.layout_phone_terms);
        cbTerms = view.findViewById(R.id.cb_phone_terms);
        tvOpenAgreement = view.findViewById(R.id.tv_phone_open_agreement);
        tvOpenPrivacy = view.findViewById(R.id.tv_phone_open_privacy);
        btnSubmit = view.findViewById(R.id.btn_phone_submit);

        // Read here because later countdown ticks replace this text.
        smsButtonOriginalText = btnGetSms.getText().toString();

        // The returned instance is not kept; the methods below call getInstance again when they
        // need it.
        AuthManager.getInstance(requireContext());
        tvNotice.setVisibility(View.GONE);

        tvForgotEntry.setOnClickListener(this::enterForgotMode);
        tvSwitchMode.setOnClickListener(this::switchRegisterMode);
        tvOpenAgreement.setOnClickListener(this::launchAgreement);
        tvOpenPrivacy.setOnClickListener(this::launchPrivacyPolicy);
        applyModeUi();

        // Both buttons route through thin View-taking wrappers that call the private handlers.
        btnGetSms.setOnClickListener(this::onGetSmsClicked);
        btnSubmit.setOnClickListener(this::onSubmitClicked);
    }

    /**
     * Cancels the countdown so its callbacks stop updating the SMS button of a view being torn
     * down.
     */
    @Override
    public void onDestroyView() {
        if (smsTimer != null) {
            smsTimer.cancel();
            smsTimer = null;
        }
        super.onDestroyView();
    }

    void enterForgotMode(View unused) {
        mode = MODE_FORGOT;
        applyModeUi();
    }

    /**
     * From register mode this returns to login; from any other mode it enters register mode, then
     * redraws the form.
     */
    void switchRegisterMode(View unused) {
        if (mode == MODE_REGISTER) {
            mode = MODE_LOGIN;
        } else {
            mode = MODE_REGISTER;
        }
        applyModeUi();
    }

    /**
     * Every mode shows the SMS row. Only register shows the display name. Register and forgot show
     * both password fields with their own hint, and forgot hides the terms row. An unknown mode
     * value leaves all views as they are, apart from the cleared errors.
     */
    void applyModeUi() {
        clearPasswordErrors();

        switch (mode) {
            case MODE_LOGIN:
                tvModeTitle.setText(R.string.auth_mode_login);
                etDisplayName.setVisibility(View.GONE);
                rowSms.setVisibility(View.VISIBLE);
                tilPassword.setVisibility(View.GONE);
                tilConfirmPassword.setVisibility(View.GONE);
                layoutTerms.setVisibility(View.VISIBLE);
                tvForgotEntry.setVisibility(View.VISIBLE);
                tvSwitchMode.setText(R.string.auth_go_register);
                btnSubmit.setText(R.string.auth_mode_login);
                break;
            case MODE_REGISTER:
                tvModeTitle.setText(R.string.auth_mode_register);
                etDisplayName.setVisibility(View.VISIBLE);
                rowSms.setVisibility(View.VISIBLE);
                tilPassword.setVisibility(View.VISIBLE);
                tilConfirmPassword.setVisibility(View.VISIBLE);
                tilPassword.setHint(getString(R.string.auth_password_hint));
                tilConfirmPassword.setHint(getString(R.string.auth_confirm_password_hint));
                layoutTerms.setVisibility(View.VISIBLE);
                tvForgotEntry.setVisibility(View.GONE);
                tvSwitchMode.setText(R.string.auth_go_login);
                btnSubmit.setText(R.string.auth_mode_register);
                break;
            case MODE_FORGOT:
                tvModeTitle.setText(R.string.auth_mode_forgot_phone);
                etDisplayName.setVisibility(View.GONE);
                rowSms.setVisibility(View.VISIBLE);
                tilPassword.setVisibility(View.VISIBLE);
                tilConfirmPassword.setVisibility(View.VISIBLE);
                tilPassword.setHint(getString(R.string.auth_new_password_hint));
                tilConfirmPassword.setHint(getString(R.string.auth_confirm_password_hint));
                layoutTerms.setVisibility(View.GONE);
                tvForgotEntry.setVisibility(View.GONE);
                tvSwitchMode.setText(R.string.auth_go_login);
                btnSubmit.setText(R.string.auth_mode_forgot_phone);
                break;
            default:
                break;
        }
    }

    /**
     * Removes stale error text so it does not linger after a mode switch or a new submit.
     */
    private void clearPasswordErrors() {
        tilPassword.setError(null);
        tilConfirmPassword.setError(null);
    }

    /**
     * Opens a page bundled in the app's assets inside WebViewActivity.
     */
    void launchAgreement(View unused) {
        WebViewActivity.startActivity(requireContext(), "file:///android_asset/agreement.html");
    }

    void launchPrivacyPolicy(View unused) {
        WebViewActivity.startActivity(requireContext(), "file:///android_asset/privacy_policy.html");
    }

    void onGetSmsClicked(View unused) {
        onGetSmsClick();
    }

    void onSubmitClicked(View unused) {
        onSubmitClick();
    }

    /**
     * The pattern needs exactly 11 digits starting with 1: "13812345678" passes, while
     * "23812345678" or a 10-digit number fails. The lambda captures this checked phone, so edits
     * made while the dialog is open do not change which number gets the SMS.
     */
    private void onGetSmsClick() {
        String phone = text(etPhone);
        if (phone.isEmpty() || !phone.matches("^1\\d{10}$")) {
            Toast.makeText(requireContext(), R.string.auth_err_invalid_phone, Toast.LENGTH_SHORT).show();
            return;
        }

        SliderCaptchaDialogFragment captchaDialog = new SliderCaptchaDialogFragment();
        captchaDialog.setOnCaptchaPassedListener(captchaToken -> onCaptchaPassed(phone, captchaToken));
        // Shown in the child fragment manager; the listener receives the token only when the
        // slider is solved.
        captchaDialog.show(getChildFragmentManager(), "captcha");
    }

    private void onCaptchaPassed(String phone, String captchaToken) {
        sendSmsWithToken(phone, captchaToken);
    }

    /**
     * The button is disabled while the request is in flight. It is re-enabled on an error, or kept
     * disabled by the cooldown on success.
     */
    private void sendSmsWithToken(String phone, String captchaToken) {
        btnGetSms.setEnabled(false);

        // The blocking request runs off the UI thread. Results are posted back only while the
        // fragment still has an activity.
        new Thread(() -> {
            try {
                CaptchaApi api = new CaptchaApi(requireContext());
                SmsResponse response = api.requestSms(phone, captchaToken);

                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> onSmsResult(response, phone));
                }
            } catch (Exception e) {
                if (getActivity() != null) {
                    requireActivity().runOnUiThread(() -> onSmsNetworkError(phone));
                }
            }
        }).start();
    }

    private void onSmsResult(SmsResponse response, String phone) {
        // A code of 0 means the SMS was sent; any other code is mapped through ErrorCode to a
        // toast.
        if (response.code == 0) {
            AuthManager.getInstance(requireContext());
            Toast.makeText(requireContext(), R.string.captcha_sms_sent, Toast.LENGTH_SHORT).show();
            startSmsCooldown();
        } else {
            ErrorCode errorCode = ErrorCode.fromCode(response.code);
            toastError(errorCode);
            btnGetSms.setEnabled(true);
        }
    }

    private void onSmsNetworkError(String phone) {
        AuthManager.getInstance(requireContext());
        Toast.makeText(requireContext(), R.string.auth_err_network, Toast.LENGTH_SHORT).show();
        // Re-enabled so the user can ask for a code again.
        btnGetSms.setEnabled(true);
    }

    /**
     * Reads every field trimmed, before any check. The current mode is copied into submitMode so
     * the request and its result use the mode at click time, even if the user switches forms while
     * the thread runs.
     */
    private void onSubmitClick() {
        final String phone = text(etPhone);
        final String smsCode = text(etSmsCode);
        final String password = text(etPassword);
        final String displayName = text(etDisplayName);
        final int submitMode = mode;

        clearPasswordErrors();

        // The terms box is required for login and register only; the forgot form hides it.
        if (submitMode == MODE_LOGIN || submitMode == MODE_REGISTER) {
            if (!cbTerms.isChecked()) {
                Toast.makeText(requireContext(), R.string.auth_must_agree_terms, Toast.LENGTH_SHORT).show();
                return;
            }
        }

        // Checks run in order and stop at the first failure: name present, name accepted by
        // InputValidator, password valid, confirmation matching. Password problems appear on the
        // TextInputLayout and focus moves to that field.
        if (submitMode == MODE_REGISTER) {
            if (displayName.isEmpty()) {
                Toast.makeText(requireContext(), R.string.auth_display_name_required, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!InputValidator.isValidUsername(displayName)) {
                Toast.makeText(requireContext(), R.string.auth_err_invalid_account, Toast.LENGTH_SHORT).show();
                return;
            }
            if (!InputValidator.isValidPassword(password)) {
                tilPassword.setError(getString(R.string.auth_err_invalid_password));
                etPassword.requestFocus();
                return;
            }
            if (!passwordsMatch()) {
                tilConfirmPassword.setError(getString(R.string.auth_password_mismatch));
                etPasswordConfirm.requestFocus();
                return;
            }
        }

        // Reset repeats the password checks but has no name to check.
        if (submitMode == MODE_FORGOT) {
            if (!InputValidator.isValidPassword(password)) {
                tilPassword.setError(getString(R.string.auth_err_invalid_password));
                etPassword.requestFocus();
                return;
            }
            if (!passwordsMatch()) {
                tilConfirmPassword.setError(getString(R.string.auth_password_mismatch));
                etPasswordConfirm.requestFocus();
                return;
            }
        }

        // Stays disabled until onSubmitResult runs on the UI thread.
        btnSubmit.setEnabled(false);
        // Obtained on the UI thread and captured by the worker below.
        AuthManager authManager = AuthManager.getInstance(requireContext());

        new Thread(() -> {
            AuthResult result;
            switch (submitMode) {
                case MODE_REGISTER:
                    result = authManager.repository.register(phone, password, smsCode, displayName);
                    break;
                case MODE_FORGOT:
                    result = authManager.resetPassword(phone, smsCode, password);
                    break;
                // Posts phone and code as JSON to API_BASE_URL + "/auth/login/sms". On success it
                // stores the response and calls onLoggedIn before reporting success; otherwise it
                // maps the response code. Only IOException is caught, and it becomes
                // NETWORK_ERROR.
                case MODE_LOGIN: {
                    AuthRepository repository = authManager.repository;
                    try {
                        AuthApiClient client = repository.apiClient;
                        ApiResponse response = client.postJson(
                                BuildConfig.API_BASE_URL + "/auth/login/sms",
                                AuthApiClient.buildJsonBody("phone", phone, "smsCode", smsCode));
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
                // For a mode value outside the three known ones, no result is posted back.
                default:
                    return;
            }

            // Copied into a final local because the lambda can capture only effectively final
            // variables, and result is assigned in several branches.
            final AuthResult submitResult = result;
            if (getActivity() != null) {
                requireActivity().runOnUiThread(() -> onSubmitResult(submitResult, submitMode));
            }
        }).start();
    }

    /**
     * Compares the trimmed texts, so spaces at either end of either field are ignored.
     */
    private boolean passwordsMatch() {
        return TextUtils.equals(text(etPassword), text(etPasswordConfirm));
    }

    /**
     * The button is re-enabled first, so every outcome leaves it usable. USER_NOT_FOUND during
     * login or reset opens the register prompt; other errors go to toastError.
     */
    public void onSubmitResult(AuthResult result, int submitMode) {
        btnSubmit.setEnabled(true);
        if (result.ok) {
            finishAuthOk(R.string.auth_success_login);
            return;
        }

        ErrorCode errorCode = result.error;
        if (errorCode == ErrorCode.USER_NOT_FOUND && submitMode != MODE_REGISTER) {
            showGoRegisterDialog();
        } else {
            toastError(errorCode);
        }
    }

    /**
     * Going to register only changes the mode and redraws. The typed phone and code stay in their
     * fields, since applyModeUi does not clear text. Cancel just closes the dialog.
     */
    private void showGoRegisterDialog() {
        new AlertDialog.Builder(requireContext())
                .setTitle(R.string.auth_dialog_not_registered_title)
                .setMessage(R.string.auth_dialog_not_registered_message)
                .setPositiveButton(R.string.auth_dialog_go_register, (dialog, which) -> {
                    mode = MODE_REGISTER;
                    applyModeUi();
                })
                .setNegativeButton(R.string.main_cancel, null)
                .show();
    }

    /**
     * Finishes the host activity, which closes the authentication screen.
     */
    private void finishAuthOk(int messageResId) {
        Toast.makeText(requireContext(), messageResId, Toast.LENGTH_SHORT).show();
        requireActivity().finish();
    }

    /**
     * Runs 60000 ms with 1000 ms ticks. An earlier timer is cancelled first, so two countdowns
     * never write the label at once.
     */
    private void startSmsCooldown() {
        btnGetSms.setEnabled(false);
        if (smsTimer != null) {
            smsTimer.cancel();
        }
        smsTimer = new CountDownTimer(60000, 1000) {
            @Override
            public void onTick(long millisUntilFinished) {
                // Integer division truncates: 45300 ms remaining shows as 45.
                int seconds = (int) (millisUntilFinished / 1000);
                btnGetSms.setText(getString(R.string.auth_sms_countdown, seconds));
            }

            @Override
            public void onFinish() {
                // At the end the button is usable again and shows its original label.
                btnGetSms.setEnabled(true);
                btnGetSms.setText(smsButtonOriginalText);
            }
        }.start();
    }

    /**
     * ErrorMessages returns 0 when no message is mapped; in that case no toast is shown.
     */
    private void toastError(ErrorCode errorCode) {
        int messageRes = ErrorMessages.getMessageRes(errorCode);
        if (messageRes != 0) {
            Toast.makeText(requireContext(), messageRes, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * A null Editable yields "", so callers can call isEmpty and matches without null checks.
     */
    private static String text(EditText editText) {
        return editText.getText() != null ? editText.getText().toString().trim() : "";
    }
}
