/*
 * Sends the app's JSON calls through one OkHttp client and turns every reply envelope into an
 * ApiResponse via parseResponse. Calls that carry a token read the access token from the session
 * store each time a request is built. When a reply code is 1007 or 1008, they go through
 * refreshAndRetry, which posts the refresh token, saves the new token pair and repeats the request
 * once. A 1010 code in any decoded reply clears the session, marks PurchaseChecker inactive and
 * posts true on the AUTH_SESSION_KICKED bus channel. Network failures and unreadable replies
 * surface as IOException, while an ended session surfaces as a 1007 reply.
 */
package auth;

import android.content.Context;

import app.archive.PreferenceStore;
import app.archive.PurchaseChecker;
import bus.LiveDataBus;
import com.solmenix.archiveshot.BuildConfig;
import device.DeviceIdProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

/**
 * 鉴权 HTTP 客户端
 * 负责 Bearer Token 携带、Token 过期自动刷新重试、服务端 JSON 统一解析
 */
public final class AuthApiClient {

    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    public final OkHttpClient httpClient;
    public final SessionStore session;
    public final Context context;

    public AuthApiClient(Context context, SessionStore session) {
        // Only the application context is kept, so a long-lived client never holds a reference to
        // an activity or service.
        this.context = context.getApplicationContext();
        this.session = session;
        // Connect waits up to 15 seconds and each read up to 20; every call of this instance
        // shares this one client and its connection pool.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(15L, TimeUnit.SECONDS)
                .readTimeout(20L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * 携带 Token 的 GET 请求（自动刷新重试）
     */
    public ApiResponse getUser(String endpoint) throws IOException {
        // A 1007 here can also be the synthetic reply parseResponse makes for an empty or non-JSON
        // 401/403, so those statuses trigger a refresh too. The retry happens once: whatever the
        // retried request answers, even 1007 again, is returned as is.
        Request request = buildRequest(endpoint, "GET", null);
        ApiResponse response = parseResponse(request);
        // Token 过期或失效 → 刷新后重试一次
        if (response.code == 1007
                || response.code == 1008) {
            return refreshAndRetry(endpoint, "GET", null);
        }
        return response;
    }

    /**
     * 无 Token 的 POST 请求
     */
    public ApiResponse postJson(String endpoint, JSONObject body) throws IOException {
        // Carries no Authorization header, and the device id is read again on every call.
        // refreshAndRetry and AuthManager.resetPassword post through here, so their requests do
        // not depend on whatever access token is stored.
        String deviceId = DeviceIdProvider.getDeviceId(context);
        Request request = new Request.Builder()
                .url(endpoint)
                .header("X-Device-Id", deviceId)
                .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
                .build();
        return parseResponse(request);
    }

    /** 携带 Token 的 POST 请求（自动刷新重试） */
    public ApiResponse postWithRefresh(String endpoint, JSONObject body) throws IOException {
        // Same refresh rule as getUser; the body object is passed on so the retry resends the
        // identical JSON.
        Request request = buildRequest(endpoint, "POST", body);
        ApiResponse response = parseResponse(request);
        if (response.code == 1007
                || response.code == 1008) {
            return refreshAndRetry(endpoint, "POST", body);
        }
        return response;
    }

    /**
     * Reads the arguments as alternating keys and values: ("a", "1", "b", "2") gives
     * {"a":"1","b":"2"}. A repeated key keeps its last value. An odd argument count makes the
     * final key read past the array; that error, like any JSONException, is rethrown as
     * IOException.
     */
    public static JSONObject buildJsonBody(String... keyValues) throws IOException {
        try {
            JSONObject json = new JSONObject();
            for (int index = 0; index < keyValues.length; index += 2) {
                json.put(keyValues[index], keyValues[index + 1]);
            }
            return json;
        } catch (Exception e) {
            throw new IOException("build json body failed", e);
        }
    }

    /**
     * 绑定手机号（oldSmsCode 非空时一并提交）
     */
    public ApiResponse bindPhone(String phone, String smsCode, String oldSmsCode) throws IOException {
        try {
            JSONObject body = new JSONObject();
            body.put("phone", phone);
            body.put("smsCode", smsCode);
            // A null or empty old code leaves the field out of the body rather than sending an
            // empty string.
            if (oldSmsCode != null && !oldSmsCode.isEmpty()) {
                body.put("oldSmsCode", oldSmsCode);
            }
            return postWithRefresh(
                    BuildConfig.API_BASE_URL + "/user/phone/bind", body);
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("build bind phone body failed", e);
        }
    }

    /**
     * 构建携带 Token 的请求（GET 或 POST）
     */
    public Request buildRequest(String endpoint, String method, JSONObject body) {
        // The token is looked up on every build, which is how the retry in refreshAndRetry picks
        // up the token it has just saved. With no stored token the header is still sent, as
        // "Bearer " with nothing after it.
        String accessToken = session.prefs.getString("AUTH_ACCESS_TOKEN");
        Request.Builder builder = new Request.Builder().url(endpoint);

        builder.header("Authorization", "Bearer " + (accessToken != null ? accessToken : ""));
        builder.header("X-Device-Id", DeviceIdProvider.getDeviceId(context));

        // Any method string other than exactly "GET" is sent as POST; a null body posts the empty
        // object "{}".
        if ("GET".equals(method)) {
            builder.get();
        } else {
            String bodyStr = body != null ? body.toString() : "{}";
            builder.post(RequestBody.create(JSON_MEDIA_TYPE, bodyStr));
        }

        return builder.build();
    }

    /**
     * 执行请求并解析服务端 JSON 包装为 {@link ApiResponse}
     */
    public ApiResponse parseResponse(Request request) throws IOException {
        // try-with-resources closes the response and its body on every path, including the early
        // returns and throws below.
        try (Response response = this.httpClient.newCall(request).execute()) {
            int httpCode = response.code();
            ResponseBody body = response.body();
            String rawBody = body != null ? body.string() : "";
            // With an empty body, 401 and 403 become the synthetic 1007 reply, so callers take the
            // refresh path; any other status, even 200, is an IOException.
            if (rawBody.isEmpty()) {
                // 401/403 且无 body 时统一为会话过期
                if (httpCode == 401 || httpCode == 403) {
                    return sessionExpiredResponse();
                }
                String contentType = response.header("Content-Type");
                throw new IOException("HTTP " + httpCode + " empty body, url=" + request.url()
                        + (contentType != null ? ", Content-Type=" + contentType : ""));
            }

            JSONObject json;
            try {
                // Once the body parses, the HTTP status is no longer looked at: the envelope's own
                // code decides the outcome.
                json = new JSONObject(rawBody);
            } catch (Exception e) {
                // 401/403 时 JSON 解析失败按会话过期处理
                if (httpCode == 401 || httpCode == 403) {
                    return sessionExpiredResponse();
                }
                // Keeps the exception message bounded: a 1000-character body is reported as its
                // first 240 characters plus "...".
                String preview = rawBody.length() > 240
                        ? rawBody.substring(0, 240) + "..."
                        : rawBody;
                throw new IOException("HTTP " + httpCode
                        + " invalid json, url=" + request.url()
                        + ", preview=" + preview, e);
            }

            ApiResponse result = new ApiResponse();
            // A missing code becomes -1, which isSuccess rejects and ErrorCode.fromCode maps to
            // INTERNAL_ERROR; a missing message becomes "".
            result.code = json.optInt("code", -1);
            result.message = json.optString("message", "");
            result.data = json.optJSONObject("data");

            // The kick handling runs inside parsing, so every caller gets it without checking; the
            // reply is still returned with code 1010 for the caller to report.
            if (result.code == 1010) {
                this.session.clear();
                PurchaseChecker.getInstance(this.context).setActive(false);
                LiveDataBus.INSTANCE.with("AUTH_SESSION_KICKED").post(true);
            }

            return result;
        }
    }

    /**
     * Uses the same code as a real expired-token reply and leaves data null, so getUser and
     * postWithRefresh treat it as expired and fromCode maps it to TOKEN_EXPIRED.
     */
    public static ApiResponse sessionExpiredResponse() {
        ApiResponse result = new ApiResponse();
        result.code = 1007;
        result.message = "登录已过期";
        return result;
    }

    /**
     * 发送反馈到服务端
     * <p>
     * POST /api/feedback/submit
     * 有 token 则携带 Authorization 头
     *
     * @param category   反馈分类
     * @param content    反馈内容
     * @param contact    联系方式（可选）
     * @param deviceId   设备 ID（可选，默认自动获取）
     */
    public ApiResponse submitFeedback(String category, String content,
                                      String contact, String deviceId) throws IOException {
        try {
            JSONObject body = new JSONObject();
            // A null category or content is sent as an empty string instead of being dropped from
            // the body.
            body.put("category", category != null ? category : "");
            body.put("content", content != null ? content : "");
            // Contact is sent trimmed, and a blank one is left out.
            if (contact != null && !contact.trim().isEmpty()) {
                body.put("contact", contact.trim());
            }

            Request.Builder builder = new Request.Builder()
                    .url(BuildConfig.API_BASE_URL + "/feedback/submit")
                    .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()));

            // 设备 ID
            String effectiveDeviceId = (deviceId != null && !deviceId.trim().isEmpty())
                    ? deviceId.trim()
                    : DeviceIdProvider.getDeviceId(context);
            // A non-blank id from the caller is used trimmed; otherwise the provider's id is read,
            // as in the other requests.
            builder.header("X-Device-Id", effectiveDeviceId);

            // 有 token 则携带（可选）
            String token = session.prefs.getString("AUTH_ACCESS_TOKEN");
            // The token is optional here and never refreshed: a 1007 reply is returned to the
            // caller as is, and a blank token sends no Authorization header at all.
            if (token != null && !token.trim().isEmpty()) {
                builder.header("Authorization", "Bearer " + token.trim());
            }

            return parseResponse(builder.build());
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("submit feedback failed", e);
        }
    }

    /**
     * Token 过期或失效时刷新 Token 后重试一次。
     * 刷新成功时保存新的 accessToken 与 refreshToken。
     * 网络错误时抛出 IOException，会话保持不变。
     */
    public ApiResponse refreshAndRetry(String endpoint, String method, JSONObject body) throws IOException {
        // Without a stored refresh token nothing is sent: the session is cleared and the expired
        // reply is returned at once.
        String refreshToken = session.prefs.getString("AUTH_REFRESH_TOKEN");
        if (refreshToken == null || refreshToken.isEmpty()) {
            session.clear();
            return sessionExpiredResponse();
        }

        try {
            // Sent through postJson, so the refresh request carries the device id but not the old
            // access token.
            JSONObject refreshBody = buildJsonBody("refreshToken", refreshToken);
            ApiResponse refreshResult = postJson(
                    BuildConfig.API_BASE_URL + "/auth/token/refresh", refreshBody);
            // 刷新返回 1010：会话已被踢下线
            if (refreshResult.code == 1010) {
                // postJson has already run the same clear, deactivate and bus post inside
                // parseResponse for this 1010, so on this path they run a second time. The reply
                // built here carries a fixed message instead of the server's.
                this.session.clear();
                PurchaseChecker.getInstance(this.context).setActive(false);
                LiveDataBus.INSTANCE.with("AUTH_SESSION_KICKED").post(true);
                ApiResponse kickResult = new ApiResponse();
                kickResult.code = 1010;
                kickResult.message = "账号已在其他设备登录，本机已下线";
                return kickResult;
            }
            if (refreshResult.isSuccess() && refreshResult.data != null) {
                // Both tokens are read before either is written, so a reply missing one of them
                // throws into the generic catch with nothing stored, and the session is then
                // cleared.
                String newAccess = refreshResult.data.getString("accessToken");
                // 保存服务端换发的新 refreshToken
                String newRefresh = refreshResult.data.getString("refreshToken");
                PreferenceStore store = session.prefs;
                // Both tokens must be saved before the retry is built, because buildRequest reads
                // the access token from the store.
                store.putString("AUTH_ACCESS_TOKEN", newAccess);
                store.putString("AUTH_REFRESH_TOKEN", newRefresh);
                // 用新的 accessToken 重试原请求
                Request retryRequest = buildRequest(endpoint, method, body);
                // The retry's answer is not checked for 1007 again, so each call makes at most one
                // refresh.
                return parseResponse(retryRequest);
            }
        } catch (IOException e) {
            // A network error, in the refresh or in the retry, says nothing of the session: it
            // reaches the caller as one, and the stored (maybe fresh) tokens stay.
            throw e;
        } catch (Exception ignored) {
        }

        // 刷新失败 → 会话过期
        this.session.clear();
        // A refused refresh, or an answer without both tokens, ends as an expired session rather
        // than an exception.
        return sessionExpiredResponse();
    }
}
