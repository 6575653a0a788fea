/*
 * Asks the app's backend for the latest Android version and returns it as an AppUpdateInfo. A
 * shared OkHttpClient with 5-second connect, read and write timeouts sends a GET to API_BASE_URL
 * plus /app/version. The reply must be a 2xx status with a non-empty JSON body whose code is 0 and
 * which has a data object. Any failure surfaces as an exception, rethrown unchecked through
 * sneakyThrow, so the method needs no throws clause.
 */
package app.archive;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

import com.solmenix.archiveshot.BuildConfig;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

public abstract class UpdateChecker {

    /**
     * Built once in the static block and reused for every request, so OkHttp can pool connections.
     */
    public static final OkHttpClient httpClient;

    static {
        OkHttpClient.Builder builder = new OkHttpClient.Builder();
        builder.connectTimeout(5L, TimeUnit.SECONDS);
        builder.readTimeout(5L, TimeUnit.SECONDS);
        builder.writeTimeout(5L, TimeUnit.SECONDS);
        httpClient = builder.build();
    }

    /**
     * 阻塞同步方法，应在后台线程调用
     */
    public static AppUpdateInfo fetchLatestVersion() {
        try {
            String url = BuildConfig.API_BASE_URL + "/app/version?platform=android";
            Request.Builder requestBuilder = new Request.Builder();
            requestBuilder.url(url);
            requestBuilder.method("GET", null);
            Request request = requestBuilder.build();
            // try-with-resources closes the response and frees the connection, even when a check
            // below throws.
            try (Response response = httpClient.newCall(request).execute()) {
                int code = response.code();
                ResponseBody responseBody = response.body();
                String body = "";
                if (responseBody != null) {
                    body = responseBody.string();
                }
                // Example: a 204 with no body and a 500 both fail here, with the status code in
                // the message.
                if (code < 200 || code >= 300 || body.isEmpty()) {
                    throw new IOException("HTTP " + code + " empty or failed");
                }
                JSONObject root = new JSONObject(body);
                // A missing code defaults to -1, so it counts as a business failure.
                int bizCode = root.optInt("code", -1);
                if (bizCode != 0) {
                    throw new IOException("business code=" + root.optInt("code"));
                }
                JSONObject data = root.optJSONObject("data");
                if (data == null) {
                    throw new IOException("missing data");
                }
                AppUpdateInfo info = new AppUpdateInfo();
                // Missing fields default to 0 or to empty strings instead of causing a failure.
                info.versionCode = data.optInt("latestVersionCode", 0);
                info.versionName = data.optString("latestVersionName", "");
                info.releaseNotes = data.optString("releaseNotes", "");
                return info;
            } catch (IOException e) {
                throw e;
            } catch (Exception e) {
                throw new IOException("parse version response failed", e);
            }
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows any throwable, checked ones included, without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The cast is unchecked and erased, so the original throwable is thrown as it is. The
        // RuntimeException return type only lets callers write throw sneakyThrow(...).
        throw (T) thrown;
    }
}
