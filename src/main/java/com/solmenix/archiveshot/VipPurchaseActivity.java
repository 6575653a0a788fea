/*
 * Shows a VIP purchase screen that loads the price with a backoff retry loop and takes an Alipay
 * payment on a worker thread. The payment flow asks the server to create an order, passes the
 * returned order string to PayTask, and on status 9000 polls the order query endpoint until it
 * reports PAID or the rounds run out. bindBuyButton sets the buy button's text and enabled state
 * from PurchaseChecker, and it runs after dialogs close and after flows end. Volatile flags shared
 * by the main thread and worker threads stop the price loop and block a second payment. onStart
 * begins price loading and onStop cancels pending retries.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.alipay.sdk.app.EnvUtils;
import com.alipay.sdk.app.PayTask;

import app.archive.LanguageManager;
import app.archive.PurchaseChecker;
import app.archive.ThemeUtils;

import auth.ApiResponse;
import auth.AuthApiClient;
import auth.AuthManager;
import auth.ErrorCode;
import auth.ErrorMessages;
import auth.SessionStore;

import payment.AlipayResultParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Locale;
import java.util.Map;

import org.json.JSONObject;

/**
 * VIP 购买页：通过支付宝下单，并轮询订单状态确认支付结果。
 */
public class VipPurchaseActivity extends AppCompatActivity {

    /**
     * Bound to the main looper so retries run on the UI thread and one removeCallbacks call can
     * cancel any queued attempt.
     */
    private Handler mainHandler;
    /**
     * One Runnable instance is kept so the reference posted is the same one removeCallbacks later
     * removes.
     */
    private Runnable vipPriceRetryRunnable;

    private TextView priceText;
    /**
     * Set to true in onCreate, so the remote branches run; when false, the buy button records a
     * local demo purchase instead.
     */
    private boolean remoteMode;
    /**
     * Never reset once set, so after a price has been shown the retry loop does not start again
     * for this activity instance.
     */
    private volatile boolean vipPriceLoaded;
    /**
     * Cleared by stopVipPriceRetryLoop so an attempt already in flight does not reschedule itself
     * when it finishes.
     */
    private volatile boolean vipPriceRetryActive;
    /**
     * Set on the main thread in startRemoteBuyFlow and cleared by the payment worker in its
     * finally block, so it is volatile to make that write visible to click handlers.
     */
    private volatile boolean alipayFlowRunning;
    /**
     * Reset to the initial value each time the loop starts.
     */
    private volatile long vipPriceRetryDelayMs = VIP_PRICE_RETRY_INITIAL_MS;

    private static final String TAG = "VipPurchase";
    private static final long VIP_PRICE_RETRY_INITIAL_MS = 2000L;
    /**
     * Delays grow as 2000, 3200, 5120, 8192 ms, and then 13107 is capped to 10000.
     */
    private static final long VIP_PRICE_RETRY_MAX_MS = 10000L;
    private static final long ORDER_QUERY_INTERVAL_MS = 2000L;
    /**
     * Fifteen rounds with a 2000 ms sleep before each query wait at least 30 s before giving up.
     */
    private static final int ORDER_QUERY_MAX_ROUNDS = 15;

    public static void start(Context context) {
        context.startActivity(new Intent(context, VipPurchaseActivity.class));
    }

    @Override
    public void attachBaseContext(Context newBase) {
        // LanguageManager is initialised with the raw context before wrapping, so this activity's
        // resources resolve in the stored language code.
        LanguageManager languageManager = LanguageManager.getInstance();
        languageManager.init(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(
                newBase, languageManager.getLanguageCode(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Applied before super.onCreate so the theme is in place before any view is inflated.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);
        mainHandler = new Handler(Looper.getMainLooper());
        // The first attempt calls this runnable directly, and later attempts post it again through
        // scheduleNextVipPriceAttempt.
        vipPriceRetryRunnable = this::startVipPriceAttempt;
        setContentView(R.layout.activity_vip_purchase);

        ImageView back = findViewById(R.id.iv_vip_back);
        back.setOnClickListener(this::onBackClicked);

        Button buyButton = findViewById(R.id.btn_vip_buy);
        priceText = findViewById(R.id.tv_vip_price);
        TextView demoNotice = findViewById(R.id.tv_vip_demo_notice);
        TextView refundPolicy = findViewById(R.id.tv_vip_refund_policy);
        TextView serviceAgreementEntry = findViewById(R.id.tv_vip_service_agreement_entry);

        AuthManager.getInstance(this);
        remoteMode = true;
        demoNotice.setVisibility(View.GONE);
        refundPolicy.setVisibility(remoteMode ? View.VISIBLE : View.GONE);
        if (serviceAgreementEntry != null) {
            serviceAgreementEntry.setOnClickListener(this::onAgreementClicked);
        }
        // Sets the button from stored purchase state before any click handler is attached.
        bindBuyButton(buyButton);

        if (remoteMode) {
            buyButton.setOnClickListener(v -> onRemoteBuyClicked(buyButton));
            // A background status refresh rebinds the button afterwards, so a purchase recorded
            // elsewhere shows up without a tap.
            asyncRefreshVipStatus(buyButton);
        } else {
            buyButton.setOnClickListener(v -> onSaveDemoPurchaseClicked(buyButton, v));
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!remoteMode) {
            return;
        }
        AuthManager am = AuthManager.getInstance(this);
        // When logged out, the price label becomes a login prompt that opens the auth screen when
        // tapped.
        if (am.isLoggedIn()) {
            startVipPriceRetryLoop();
        } else if (priceText != null) {
            priceText.setText(R.string.vip_pay_need_login);
            priceText.setOnClickListener(this::openAuthFromStart);
        }
    }

    @Override
    public void onStop() {
        // onStart restarts the loop if the price is still missing.
        stopVipPriceRetryLoop();
        super.onStop();
    }

    private void startVipPriceRetryLoop() {
        if (vipPriceLoaded || !AuthManager.getInstance(this).isLoggedIn()) {
            return;
        }
        // vipPriceRetryActive stops a second loop from starting when onStart runs again while one
        // is already active.
        if (priceText == null || vipPriceRetryActive) {
            return;
        }
        vipPriceRetryActive = true;
        vipPriceRetryDelayMs = VIP_PRICE_RETRY_INITIAL_MS;
        if (priceText != null) {
            priceText.setText(R.string.vip_price_label);
        }
        // Removing first leaves exactly one queued attempt, and post rather than postDelayed makes
        // the first fetch immediate.
        mainHandler.removeCallbacks(vipPriceRetryRunnable);
        mainHandler.post(vipPriceRetryRunnable);
    }

    private void stopVipPriceRetryLoop() {
        vipPriceRetryActive = false;
        mainHandler.removeCallbacks(vipPriceRetryRunnable);
    }

    void startVipPriceAttempt() {
        // Checked again when the runnable fires, because the loop may have been stopped or the
        // price loaded since it was posted.
        if (!vipPriceRetryActive || vipPriceLoaded || isFinishing()) {
            return;
        }
        // Each attempt gets its own short-lived thread for the network call.
        new Thread(this::fetchVipPrice, "vip-price").start();
    }

    void scheduleNextVipPriceAttempt() {
        if (!vipPriceRetryActive || vipPriceLoaded) {
            return;
        }
        mainHandler.removeCallbacks(vipPriceRetryRunnable);
        // The current delay is used first and then grown, e.g. a posted delay of 2000 becomes 3200
        // for the next failure.
        mainHandler.postDelayed(vipPriceRetryRunnable, vipPriceRetryDelayMs);
        vipPriceRetryDelayMs = Math.min(
                VIP_PRICE_RETRY_MAX_MS,
                Math.round(vipPriceRetryDelayMs * 1.6));
    }

    /**
     * Runs on the worker thread and sends each outcome back to the UI thread. Codes 1007 and 1008
     * stop the loop and open login, and a positive amountCents shows the price. Any other result
     * schedules the next retry, including a failed response, missing data, an absent amount (read
     * as -1), zero, or an exception.
     */
    void fetchVipPrice() {
        final SessionStore store = SessionStore.getInstance(this);
        final AuthApiClient api = new AuthApiClient(this, store);
        try {
            ApiResponse pricingResp = api.getUser(BuildConfig.API_BASE_URL + "/vip/pricing");
            if (pricingResp.code == 1007 || pricingResp.code == 1008) {
                runOnUiThread(() -> handleVipPriceAuthError(pricingResp));
                return;
            }
            if (pricingResp.isSuccess() && pricingResp.data != null) {
                int amountCents = pricingResp.data.optInt("amountCents", -1);
                if (amountCents > 0) {
                    // For example, 1990 cents formats as "19.90"; the fixed Locale.CHINA keeps '.'
                    // as the decimal separator whatever the device locale.
                    String priceDisplay = String.format(Locale.CHINA, "%.2f", amountCents / 100.0);
                    runOnUiThread(() -> applyVipPriceText(priceDisplay));
                    return;
                }
            }
        } catch (Exception ignored) { }
        runOnUiThread(this::scheduleNextVipPriceAttempt);
    }

    void handleVipPriceAuthError(ApiResponse resp) {
        if (isFinishing()) {
            return;
        }
        // The loop is stopped before redirecting so no further attempts run; 1007 maps to the
        // expired-token message and 1008 to the invalid-token one.
        stopVipPriceRetryLoop();
        int toastRes = resp.code == 1007
                ? R.string.auth_err_token_expired
                : R.string.auth_err_token_invalid;
        Toast.makeText(this, toastRes, Toast.LENGTH_SHORT).show();
        AuthActivity.start(this);
    }

    void applyVipPriceText(String priceDisplay) {
        if (isFinishing()) {
            return;
        }
        // Set before stopping so both the restart guard and scheduleNextVipPriceAttempt bail out
        // from now on.
        vipPriceLoaded = true;
        stopVipPriceRetryLoop();
        if (priceText != null) {
            priceText.setText("价格：" + priceDisplay + "元人民币（永久）");
        }
    }

    private void asyncRefreshVipStatus(Button btn) {
        AuthManager am = AuthManager.getInstance(this);
        if (!am.isLoggedIn()) {
            return;
        }
        new Thread(() -> {
            am.refreshVipStatus();
            // The button update is posted only while the activity is not finishing.
            if (!isFinishing()) {
                runOnUiThread(() -> refreshBuyButton(btn));
            }
        }).start();
    }

    void onBackClicked(View view) {
        // Routes through the dispatcher so any registered back callbacks run just as they do for
        // the system back action.
        getOnBackPressedDispatcher().onBackPressed();
    }

    void onAgreementClicked(View view) {
        WebViewActivity.startActivity(this, "file:///android_asset/vip_service_agreement.html");
    }

    void onSaveDemoPurchaseClicked(Button btn, View view) {
        // Demo path: sets the local purchase flag, then rebinding turns the button into the
        // disabled "already owned" state.
        PurchaseChecker.getInstance(this).setActive(true);
        Toast.makeText(this, R.string.vip_purchase_success_demo, Toast.LENGTH_SHORT).show();
        bindBuyButton(btn);
    }

    void onRemoteBuyClicked(Button btn) {
        AuthManager am = AuthManager.getInstance(this);
        // Checked in order: already owned, not logged in, flow already running. Only then is the
        // button disabled and the confirmation shown, so repeated taps cannot stack dialogs.
        if (PurchaseChecker.getInstance(this).isVipActive()) {
            Toast.makeText(this, R.string.vip_already_owned, Toast.LENGTH_SHORT).show();
            return;
        }
        if (!am.isLoggedIn()) {
            Toast.makeText(this, R.string.vip_pay_need_login, Toast.LENGTH_SHORT).show();
            AuthActivity.start(this);
            return;
        }
        if (alipayFlowRunning) {
            Toast.makeText(this, R.string.vip_pay_processing, Toast.LENGTH_SHORT).show();
            return;
        }
        btn.setEnabled(false);
        new AlertDialog.Builder(this)
                .setTitle(R.string.vip_pay_confirm_title)
                .setMessage(R.string.vip_pay_confirm_message)
                .setNegativeButton(R.string.vip_pay_confirm_cancel,
                        (dialog, which) -> onRemoteBuyConfirmCancel(btn, dialog, which))
                .setPositiveButton(R.string.vip_pay_confirm_continue,
                        (dialog, which) -> onRemoteBuyConfirmContinue(btn, dialog, which))
                .setOnDismissListener(dialog -> onBuyDialogDismissed(btn, dialog))
                .show();
    }

    void onRemoteBuyConfirmCancel(Button btn, DialogInterface dialog, int which) {
        if (!isFinishing()) {
            bindBuyButton(btn);
        }
    }

    void onRemoteBuyConfirmContinue(Button btn, DialogInterface dialog, int which) {
        // The dismiss listener may rebind the button after this returns, so alipayFlowRunning is
        // what blocks a second payment.
        startRemoteBuyFlow(btn);
    }

    void onBuyDialogDismissed(Button btn, DialogInterface dialog) {
        // Runs however the dialog closes, including back press or an outside touch, so the button
        // state is rebuilt from purchase state.
        if (!isFinishing()) {
            bindBuyButton(btn);
        }
    }

    void openAuthFromStart(View view) {
        AuthActivity.start(this);
    }

    private void startRemoteBuyFlow(Button btn) {
        // Checked again because state can change between the click and the confirmation; if a flow
        // is already running, the button is only restored.
        if (alipayFlowRunning) {
            if (!isFinishing()) {
                bindBuyButton(btn);
            }
            return;
        }
        alipayFlowRunning = true;
        btn.setEnabled(false);
        // payV2 and the polling sleeps block, so the whole flow runs off the UI thread.
        new Thread(() -> runRemoteBuyFlow(btn), "vip-alipay-pay").start();
    }

    /**
     * Every exit, including early returns and exceptions, passes through finally, which clears
     * alipayFlowRunning and rebinds the button if the activity is still alive.
     */
    void runRemoteBuyFlow(Button btn) {
        final SessionStore store = SessionStore.getInstance(this);
        final AuthApiClient api = new AuthApiClient(this, store);
        AuthManager authManager = AuthManager.getInstance(this);
        try {
            ApiResponse createResp = api.postWithRefresh(
                    BuildConfig.API_BASE_URL + "/vip/order/create?payChannel=ALIPAY", new JSONObject());
            // Three distinct failures each show their own toast: a non-success response, no data
            // object, and a missing or empty orderString.
            if (!createResp.isSuccess()) {
                runOnUiThread(() -> showCreateOrderFailure(createResp));
                return;
            }
            org.json.JSONObject data = createResp.data;
            if (data == null) {
                runOnUiThread(this::showOrderEmptyToast);
                return;
            }
            final String orderString = data.optString("orderString", "");
            if (orderString.isEmpty()) {
                runOnUiThread(this::showOrderEmptyNotice);
                return;
            }
            final boolean alipaySandbox = data.optBoolean("alipaySandbox", false);
            final String orderNo = data.optString("orderNo", "");

            // 诊断信息，仅构造不上报
            try {
                JSONObject diag = new JSONObject();
                diag.put("orderNoLen", orderNo != null ? orderNo.length() : 0);
                diag.put("alipaySandbox", alipaySandbox);
                diag.put("hasOrderString", !orderString.isEmpty());
            } catch (Exception ignored) { }

            // The server's sandbox flag switches the Alipay SDK environment before PayTask is
            // created.
            if (alipaySandbox) {
                EnvUtils.setEnv(EnvUtils.EnvEnum.SANDBOX);
            }

            // The flow stops if the user left the screen; finally still clears the running flag.
            if (isFinishing()) {
                return;
            }

            PayTask payTask = new PayTask(this);
            // The second argument asks the SDK to show its own loading UI while the payment runs.
            Map<String, String> payResult = payTask.payV2(orderString, true);
            int resultStatus = AlipayResultParser.parseResultStatus(payResult);
            String memo = payResult == null ? null : payResult.get("memo");

            // The client-side 9000 alone is not treated as final. Success is shown if polling saw
            // PAID or the refreshed local state is active; otherwise a long toast says
            // confirmation is slow.
            if (resultStatus == 9000) {
                // 诊断信息，仅构造不上报
                try {
                    new JSONObject().put("resultStatus", resultStatus);
                } catch (Exception ignored) { }
                boolean paySuccess = pollOrderUntilPaidOrTimeout(api, orderNo);
                authManager.refreshVipStatus();
                boolean nowPurchased = PurchaseChecker.getInstance(this).isVipActive();
                runOnUiThread(() -> {
                    if (paySuccess || nowPurchased) {
                        Toast.makeText(this, R.string.vip_pay_success, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(this, R.string.vip_pay_confirm_slow, Toast.LENGTH_LONG).show();
                    }
                    bindBuyButton(btn);
                });
            } else if (resultStatus == 6001) {
                runOnUiThread(this::showPayCancelledToast);
            } else {
                // Uses the memo when it is present; for example, status 4000 with an empty memo
                // shows the failure text followed by "(4000)".
                String hint = memo != null && !memo.isEmpty() ? memo : String.valueOf(resultStatus);
                runOnUiThread(() -> showPayFailedToast(hint));
            }
        } catch (IOException e) {
            runOnUiThread(this::showNetworkErrorToast);
        } catch (Exception e) {
            runOnUiThread(this::showInternalErrorToast);
        } finally {
            // Cleared before the UI rebind is queued, so the rebuilt button already reflects that
            // no flow is running.
            alipayFlowRunning = false;
            if (!isFinishing()) {
                runOnUiThread(() -> refreshBuyButtonAfterFlow(btn));
            }
        }
    }

    /**
     * Returns false at once for a blank order number. Each round sleeps before querying, and
     * rounds with a non-success response or no data are skipped without ending the loop. Only a
     * payStatus equal to "PAID", ignoring case, returns true, and network exceptions propagate to
     * the caller.
     */
    private boolean pollOrderUntilPaidOrTimeout(AuthApiClient api, String orderNo)
            throws IOException, InterruptedException {
        if (orderNo == null || orderNo.isEmpty()) {
            return false;
        }
        int lastQueryCode = Integer.MIN_VALUE;
        String lastPayStatus = "";
        for (int round = 0; round < ORDER_QUERY_MAX_ROUNDS; round++) {
            Thread.sleep(ORDER_QUERY_INTERVAL_MS);
            // The order number is URL-encoded as UTF-8 before it goes into the query string.
            ApiResponse queryResp = api.getUser(BuildConfig.API_BASE_URL + "/vip/order/query?orderNo="
                    + URLEncoder.encode(orderNo, StandardCharsets.UTF_8.name()));
            lastQueryCode = queryResp.code;
            if (!queryResp.isSuccess() || queryResp.data == null) {
                continue;
            }
            lastPayStatus = queryResp.data.optString("payStatus", "");
            if ("PAID".equalsIgnoreCase(lastPayStatus)) {
                // 诊断信息，仅构造不上报
                try {
                    JSONObject diag = new JSONObject();
                    diag.put("round", round + 1);
                    diag.put("payStatus", lastPayStatus);
                } catch (Exception ignored) { }
                return true;
            }
        }
        // 诊断信息，仅构造不上报
        try {
            JSONObject diag = new JSONObject();
            diag.put("lastPayStatus", lastPayStatus);
            diag.put("lastQueryCode", lastQueryCode);
            diag.put("maxRounds", ORDER_QUERY_MAX_ROUNDS);
        } catch (Exception ignored) { }
        return false;
    }

    void refreshBuyButton(Button btn) {
        bindBuyButton(btn);
    }

    /**
     * A purchased state disables the button with the "already owned" text; otherwise the label
     * depends on remoteMode.
     */
    private void bindBuyButton(Button btn) {
        PurchaseChecker pc = PurchaseChecker.getInstance(this);
        boolean purchased = pc.isVipActive();
        btn.setEnabled(!purchased);
        if (purchased) {
            btn.setText(R.string.vip_already_owned);
        } else {
            btn.setText(remoteMode ? R.string.vip_buy_now_alipay : R.string.vip_buy_now_demo);
        }
    }

    void refreshBuyButtonAfterFlow(Button btn) {
        bindBuyButton(btn);
    }

    /**
     * The message is chosen in order: a resource mapped from the error code, then the server's
     * message, then the generic internal error. A resource id of 0 means no mapping.
     */
    void showCreateOrderFailure(ApiResponse resp) {
        int msgRes = ErrorMessages.getMessageRes(
                ErrorCode.fromCode(resp.code));
        String msg;
        if (msgRes != 0) {
            msg = getString(msgRes);
        } else if (resp.message != null && !resp.message.isEmpty()) {
            msg = resp.message;
        } else {
            msg = getString(R.string.auth_err_internal);
        }
        Toast.makeText(this, msg, Toast.LENGTH_SHORT).show();
    }

    void showOrderEmptyNotice() {
        Toast.makeText(this, R.string.vip_pay_order_empty, Toast.LENGTH_SHORT).show();
    }

    void showOrderEmptyToast() {
        Toast.makeText(this, R.string.vip_pay_order_empty, Toast.LENGTH_SHORT).show();
    }

    void showPayCancelledToast() {
        Toast.makeText(this, R.string.vip_pay_cancelled, Toast.LENGTH_SHORT).show();
    }

    void showPayFailedToast(String reason) {
        // The reason is appended in parentheses after the localized failure text.
        Toast.makeText(this, getString(R.string.vip_pay_failed) + " (" + reason + ")", Toast.LENGTH_LONG).show();
    }

    void showNetworkErrorToast() {
        Toast.makeText(this, R.string.auth_err_network, Toast.LENGTH_SHORT).show();
    }

    void showInternalErrorToast() {
        Toast.makeText(this, R.string.auth_err_internal, Toast.LENGTH_SHORT).show();
    }
}
