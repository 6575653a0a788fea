/*
 * Gives the app one shared entry point for account work, built on the shared AuthRepository, whose
 * API client, session store and context it uses directly. Failures are turned into AuthResult
 * values or swallowed rather than thrown. Login state and the remote user id are read straight
 * from stored preference keys.
 */
package auth;

import android.content.Context;

import app.archive.PurchaseChecker;
import com.solmenix.archiveshot.BuildConfig;

import java.io.IOException;

import org.json.JSONObject;

/**
 * 鉴权管理器（单例），持有 ApplicationContext。
 */
public final class AuthManager {

    public final AuthRepository repository;

    // ── 单例 ──
    public static AuthManager instance;

    /**
     * The first caller's context, reduced to its application context, builds the instance; later
     * calls ignore their argument.
     */
    public static synchronized AuthManager getInstance(Context context) {
        if (instance == null) {
            instance = new AuthManager(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * Reuses AuthRepository.instance if it is set and creates it under the class lock otherwise,
     * so every manager built here shares one repository.
     */
    public AuthManager(Context context) {
        AuthRepository repository;
        synchronized (AuthRepository.class) {
            if (AuthRepository.instance == null) {
                AuthRepository.instance = new AuthRepository(context.getApplicationContext());
            }
            repository = AuthRepository.instance;
        }
        this.repository = repository;
    }

    // ═══════════════════════════════════════════════════════════════════════
    // 公开 API
    // ═══════════════════════════════════════════════════════════════════════

    /** 重置密码（忘记密码流程：手机号 + 验证码 + 新密码） */
    public AuthResult resetPassword(String phone, String smsCode, String newPassword) {
        AuthRepository repository = this.repository;
        try {
            AuthApiClient client = repository.apiClient;
            // On success the reply goes to saveLoginResponse and then onLoggedIn before success is
            // returned. A non-zero code such as 3003 becomes failure(INVALID_SMS_CODE); any
            // IOException, including a body-building failure, becomes NETWORK_ERROR.
            ApiResponse response = client.postJson(
                    BuildConfig.API_BASE_URL + "/auth/password/reset",
                    AuthApiClient.buildJsonBody("phone", phone, "smsCode", smsCode,
                            "newPassword", newPassword));
            if (response.isSuccess()) {
                repository.saveLoginResponse(response);
                repository.onLoggedIn();
                return AuthResult.success();
            }
            return AuthResult.failure(ErrorCode.fromCode(response.code));
        } catch (IOException e) {
            return AuthResult.failure(ErrorCode.NETWORK_ERROR);
        }
    }

    /** 刷新 VIP 状态（从服务端 GET /api/vip/status 同步，静默执行） */
    public void refreshVipStatus() {
        AuthRepository repository = this.repository;
        try {
            // Goes through getUser, so an expired token is refreshed once before the status is
            // read.
            ApiResponse response = ((AuthApiClient) repository.apiClient)
                    .getUser(BuildConfig.API_BASE_URL + "/vip/status");
            // 状态诊断信息
            try {
                JSONObject diagnostics = new JSONObject();
                diagnostics.put("apiCode", response.code);
                diagnostics.put("apiSuccess", response.isSuccess());
                if (response.data != null) {
                    diagnostics.put("active", response.data.optBoolean("active", false));
                } else {
                    diagnostics.put("dataNull", true);
                }
            } catch (Exception ignored) {
            }
            // The purchase flag changes here only on a successful reply with data, and a missing
            // "active" reads as false. A failed call or an IOException leaves the flag as it is,
            // though a 1010 reply has already cleared it inside parseResponse.
            if (response.isSuccess() && response.data != null) {
                boolean active = response.data.optBoolean("active", false);
                PurchaseChecker.getInstance((Context) repository.context).setActive(active);
            }
        } catch (IOException e) {
            try {
                new JSONObject().put("ioError", true);
            } catch (Exception ignored) {
            }
        }
    }

    /** 获取服务器分配的用户 ID */
    public String getRemoteUserId() {
        // A missing id reads as "" rather than null.
        String userId = this.repository.sessionStore.prefs
                .getString("AUTH_REMOTE_USER_ID");
        if (userId != null) {
            return userId;
        }
        return "";
    }

    /** 是否已登录 */
    public boolean isLoggedIn() {
        // Any non-empty stored token counts as logged in; its expiry is not checked here.
        String token = this.repository.sessionStore.prefs
                .getString("AUTH_ACCESS_TOKEN");
        return token != null && !token.isEmpty();
    }

}
