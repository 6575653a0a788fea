/*
 * Runs the slider-captcha exchange without any access token. generateCaptcha fetches the images
 * and an id, and verifyCaptcha sends the slider position for that id and returns a captcha token.
 * requestSms then sends that token with a phone number to ask for an SMS code. Every request
 * carries the device id read once in the constructor and uses this class's own OkHttp client.
 * Parse and transport failures arrive as IOException, while a rejected verify returns null and an
 * SMS reply comes back as its code.
 */
package auth;

import android.content.Context;

import com.solmenix.archiveshot.BuildConfig;
import device.DeviceIdProvider;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/**
 * 滑块验证码 HTTP 客户端
 * 验证码是独立流程，不依赖用户 Token 登录态，不调用 refresh-and-retry
 */
public final class CaptchaApi {

    public static final MediaType JSON_MEDIA_TYPE =
            MediaType.parse("application/json; charset=utf-8");

    public final OkHttpClient httpClient;
    public final String deviceId;

    public CaptchaApi(Context context) {
        // The device id is read once here and reused by every request; the context itself is not
        // kept.
        this.deviceId = DeviceIdProvider.getDeviceId(context);
        // Shorter timeouts than AuthApiClient: 10 seconds to connect and 15 to read.
        this.httpClient = new OkHttpClient.Builder()
                .connectTimeout(10L, TimeUnit.SECONDS)
                .readTimeout(15L, TimeUnit.SECONDS)
                .build();
    }

    /**
     * Step 1: 生成滑块验证码
     */
    public CaptchaData generateCaptcha() throws IOException {
        Request request = new Request.Builder()
                .url(BuildConfig.API_BASE_URL + "/auth/captcha/generate")
                .header("X-Device-Id", this.deviceId)
                .post(RequestBody.create(JSON_MEDIA_TYPE, "{}"))
                .build();

        // An empty body makes the JSONObject constructor throw, which is reported as a parse
        // failure. A non-zero code throws an IOException carrying the server message, and the
        // first catch passes it on unchanged.
        try (Response response = this.httpClient.newCall(request).execute()) {
            String body = response.body() != null ? response.body().string() : "";
            JSONObject json = new JSONObject(body);
            int code = json.optInt("code", -1);
            if (code != 0) {
                throw new IOException("generate failed: " + json.optString("message"));
            }
            JSONObject data = json.getJSONObject("data");
            CaptchaData captchaData = new CaptchaData();
            // Every field is read with a throwing getter, so a data object missing any of them
            // fails the whole call instead of returning partial data.
            captchaData.captchaId = data.getString("captchaId");
            captchaData.backgroundImage = data.getString("backgroundImage");
            captchaData.sliderImage = data.getString("sliderImage");
            captchaData.sliderY = data.getInt("sliderY");
            captchaData.bgWidth = data.getInt("bgWidth");
            captchaData.bgHeight = data.getInt("bgHeight");
            return captchaData;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("parse generate response failed", e);
        }
    }

    /**
     * Step 2: 请求发送短信（携带滑块验证通过的 captchaToken）
     */
    public SmsResponse requestSms(String phone, String captchaToken) throws IOException {
        JSONObject body = new JSONObject();
        // Only JSON errors can fail here, and they are wrapped before any request is sent.
        try {
            body.put("phone", phone);
            body.put("captchaToken", captchaToken);
        } catch (Exception e) {
            throw new IOException("build sms body failed", e);
        }

        Request request = new Request.Builder()
                .url(BuildConfig.API_BASE_URL + "/auth/sms/request")
                .header("X-Device-Id", this.deviceId)
                .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
                .build();

        try (Response response = this.httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            JSONObject json = new JSONObject(responseBody);
            // Only the code is kept, and a non-zero code does not throw, so the caller decides;
            // for instance, ErrorCode.fromCode turns 3004 into SMS_SEND_TOO_FREQUENT. A missing
            // code gives -1.
            SmsResponse result = new SmsResponse();
            result.code = json.optInt("code", -1);
            json.optString("message", "");
            return result;
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("parse sms response failed", e);
        }
    }

    /**
     * Step 3: 验证滑块位置，返回 captchaToken
     *
     * @param sliderX       滑块最终位置 X
     * @param captchaId     生成验证码时返回的 ID
     * @return captchaToken 验证通过时返回，失败返回 null
     */
    public String verifyCaptcha(int sliderX, String captchaId) throws IOException {
        JSONObject body = new JSONObject();
        try {
            body.put("captchaId", captchaId);
            body.put("sliderX", sliderX);
        } catch (Exception e) {
            throw new IOException("build verify body failed", e);
        }

        Request request = new Request.Builder()
                .url(BuildConfig.API_BASE_URL + "/auth/captcha/verify")
                .header("X-Device-Id", this.deviceId)
                .post(RequestBody.create(JSON_MEDIA_TYPE, body.toString()))
                .build();

        try (Response response = this.httpClient.newCall(request).execute()) {
            String responseBody = response.body() != null ? response.body().string() : "";
            JSONObject json = new JSONObject(responseBody);
            int code = json.optInt("code", -1);
            // A rejected verify gives null instead of an exception, so callers can tell it apart
            // from transport or parse failures, which arrive as IOException.
            if (code != 0) return null;
            // data 包含 { captchaToken }
            JSONObject data = json.getJSONObject("data");
            return data.getString("captchaToken");
        } catch (IOException e) {
            throw e;
        } catch (Exception e) {
            throw new IOException("parse verify response failed", e);
        }
    }
}
