/*
 * Collects a feedback category, message and optional contact, then sends them with an install id
 * to the server from a background thread. Before each send it checks a local counter kept in
 * PreferenceStore that allows two successful submissions per 48-hour window, and the counter is
 * only advanced after the server reports success. When the local limit is hit or the server
 * answers with code 9002, a dialog steers the user to the support email instead. The email address
 * can also be copied or opened in a mail app at any time.
 */
package com.solmenix.archiveshot;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import app.archive.LanguageManager;
import app.archive.PreferenceStore;
import app.archive.ThemeUtils;
import auth.ApiResponse;
import auth.AuthApiClient;
import auth.SessionStore;
import device.DeviceIdProvider;

public class FeedbackActivity extends AppCompatActivity {

    /** 固定时间窗内本地最多提交次数，超过后提示改用邮箱。 */
    private static final long LOCAL_LIMIT_WINDOW_MS = 48L * 60 * 60 * 1000;
    /**
     * Only successful submissions count toward this limit; the third attempt inside one window is
     * refused locally.
     */
    private static final int LOCAL_LIMIT_MAX_COUNT = 2;

    @Override
    public void attachBaseContext(Context newBase) {
        // The stored language code is applied here, before the activity's resources are created,
        // so every string and layout loads in the chosen language.
        LanguageManager langManager = LanguageManager.getInstance();
        langManager.init(newBase);
        String language = langManager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, language));
    }

    public static void start(Context context) {
        context.startActivity(new Intent(context, FeedbackActivity.class));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);

        ImageView back = findViewById(R.id.iv_feedback_back);
        back.setOnClickListener(v -> getOnBackPressedDispatcher().onBackPressed());

        Spinner spCategory = findViewById(R.id.sp_feedback_category);
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                this,
                R.array.feedback_category_options,
                android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spCategory.setAdapter(adapter);

        EditText etContent = findViewById(R.id.et_feedback_content);
        EditText etContact = findViewById(R.id.et_feedback_contact);

        String supportEmail = getString(R.string.support_email_value);
        TextView tvEmail = findViewById(R.id.tv_support_email_value);
        tvEmail.setText(supportEmail);

        View btnCopyEmail = findViewById(R.id.btn_support_copy);
        btnCopyEmail.setOnClickListener(v -> copyToClipboard(supportEmail));
        View btnSendEmail = findViewById(R.id.btn_support_send);
        btnSendEmail.setOnClickListener(v -> openEmailClient(supportEmail));

        Button submitBtn = findViewById(R.id.btn_feedback_submit);
        // Order matters: the local limit is checked before the content, so a user at the limit
        // sees the email dialog even with an empty message.
        submitBtn.setOnClickListener(v -> {
            PreferenceStore prefs = PreferenceStore.getInstance(this);
            if (isLocalSubmitLimitReached(prefs)) {
                showLimitDialog(getString(R.string.feedback_local_limit_message, supportEmail), supportEmail);
                return;
            }
            String content = text(etContent);
            if (content.isEmpty()) {
                Toast.makeText(this, R.string.feedback_content_hint, Toast.LENGTH_SHORT).show();
                return;
            }
            // All inputs are read on the UI thread before the worker starts, because the views
            // must not be touched from the background thread.
            String category = toCategoryCode(spCategory.getSelectedItemPosition());
            String contact = text(etContact);
            String installId = DeviceIdProvider.getDeviceId(this);
            // Disabling the button stops a second tap from starting a parallel request; every
            // result path below, including the exception path, enables it again.
            submitBtn.setEnabled(false);
            new Thread(() -> {
                try {
                    SessionStore store = SessionStore.getInstance(this);
                    AuthApiClient client = new AuthApiClient(this, store);
                    ApiResponse resp = client.submitFeedback(category, content, contact, installId);
                    // Results go back to the UI thread because toasts, dialogs and finish() must
                    // run there.
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        if (resp != null && resp.isSuccess()) {
                            // 仅提交成功后递增本地计数
                            recordLocalSubmit(prefs);
                            Toast.makeText(this, R.string.feedback_submit_success, Toast.LENGTH_SHORT).show();
                            finish();
                            return;
                        }
                        // 9002：服务端限流
                        if (resp != null && resp.code == 9002) {
                            showLimitDialog(getString(R.string.feedback_rate_limited_message, supportEmail), supportEmail);
                            return;
                        }
                        // A null response and a response with an empty message both end in the
                        // generic network error text.
                        String msg = resp == null ? "" : resp.message;
                        // message 为空时改用网络错误文案
                        String detail = (msg == null || msg.isEmpty())
                                ? getString(R.string.auth_err_network)
                                : msg;
                        Toast.makeText(this, getString(R.string.feedback_submit_failed, detail), Toast.LENGTH_LONG).show();
                    });
                } catch (Exception ignored) {
                    runOnUiThread(() -> {
                        submitBtn.setEnabled(true);
                        Toast.makeText(this, getString(R.string.feedback_submit_failed,
                                getString(R.string.auth_err_network)), Toast.LENGTH_LONG).show();
                    });
                }
            }, "feedback-submit").start();
        });
    }

    /**
     * Returns whether the current window already holds the maximum count, resetting an expired or
     * missing window as a side effect. Example: first use at time T stores start=T and count 0 and
     * returns false; after two successes count is 2, so a call before T+48h returns true, and a
     * call at or after T+48h starts a new window and returns false.
     */
    private static boolean isLocalSubmitLimitReached(PreferenceStore prefs) {
        long now = System.currentTimeMillis();
        Long start = prefs.getLong("FEEDBACK_SUBMIT_WINDOW_START_MS");
        Integer count = prefs.getInt("FEEDBACK_SUBMIT_COUNT");
        if (start == null || start <= 0L || now - start >= LOCAL_LIMIT_WINDOW_MS) {
            prefs.putString("FEEDBACK_SUBMIT_WINDOW_START_MS", String.valueOf(now));
            prefs.putInt(0, "FEEDBACK_SUBMIT_COUNT");
            return false;
        }
        return (count == null ? 0 : count) >= LOCAL_LIMIT_MAX_COUNT;
    }

    /**
     * Increments the count for the current window, or starts a new window with count 1 if it is
     * missing or expired. Because isLocalSubmitLimitReached normally resets an expired window
     * first, the reset branch here mainly covers a window that expires while a request is in
     * flight.
     */
    private static void recordLocalSubmit(PreferenceStore prefs) {
        long now = System.currentTimeMillis();
        Long start = prefs.getLong("FEEDBACK_SUBMIT_WINDOW_START_MS");
        Integer count = prefs.getInt("FEEDBACK_SUBMIT_COUNT");
        if (start == null || start <= 0L || now - start >= LOCAL_LIMIT_WINDOW_MS) {
            prefs.putString("FEEDBACK_SUBMIT_WINDOW_START_MS", String.valueOf(now));
            prefs.putInt(1, "FEEDBACK_SUBMIT_COUNT");
        } else {
            int submitted = count == null ? 0 : count;
            prefs.putInt(submitted + 1, "FEEDBACK_SUBMIT_COUNT");
        }
    }

    /** 限流/次数不足：提示改用邮箱。 */
    private void showLimitDialog(String message, String supportEmail) {
        androidx.appcompat.app.AlertDialog.Builder builder = new androidx.appcompat.app.AlertDialog.Builder(this);
        builder.setTitle(R.string.feedback_limit_title);
        builder.setMessage(message);
        builder.setPositiveButton(R.string.support_email_send, (dialog, which) -> openEmailClient(supportEmail));
        builder.setNegativeButton(R.string.support_email_copy, (dialog, which) -> copyToClipboard(supportEmail));
        builder.setNeutralButton(android.R.string.ok, null);
        builder.show();
    }

    void copyToClipboard(String email) {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText("support_email", email));
        }
        // The confirmation toast is shown even when no clipboard service was returned.
        Toast.makeText(this, R.string.support_email_copied, Toast.LENGTH_SHORT).show();
    }

    void openEmailClient(String email) {
        try {
            // ACTION_SENDTO with a mailto: URI limits the chooser to email apps; the address is
            // URI-encoded so its characters survive parsing.
            Intent intent = new Intent(Intent.ACTION_SENDTO);
            intent.setData(Uri.parse("mailto:" + Uri.encode(email)));
            intent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.feedback_title));
            startActivity(intent);
        } catch (Exception ignore) {
            Toast.makeText(this, R.string.auth_err_network, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Returns trimmed text, or an empty string for a null view or null text, so whitespace-only
     * input counts as empty.
     */
    private static String text(EditText editText) {
        if (editText == null) {
            return "";
        }
        CharSequence value = editText.getText();
        if (value == null) {
            return "";
        }
        return value.toString().trim();
    }

    /**
     * Positions follow the order of feedback_category_options; any other position, including -1
     * when nothing is selected, maps to OTHER.
     */
    private static String toCategoryCode(int position) {
        switch (position) {
            case 0:
                return "BUG";
            case 1:
                return "SUGGESTION";
            case 2:
                return "ACCOUNT";
            default:
                return "OTHER";
        }
    }
}
