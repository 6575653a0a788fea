/*
 * Holds the login session: saves the tokens and profile fields of successful auth replies into the
 * session store's preferences, and after a login asks AuthManager to refresh the VIP flag.
 * register posts the sign-up form and maps failures to ErrorCode values, while syncProfile
 * refreshes only the stored profile.
 */
package auth;

import android.content.Context;

import app.archive.PreferenceStore;
import com.solmenix.archiveshot.BuildConfig;

import java.io.IOException;

import org.json.JSONObject;

/** The login session: app context, token store and API client; saves login replies and the profile. */
public final class AuthRepository {

    /**
     * Public and static, but not assigned in this class.
     */
    public static AuthRepository instance;
    public final Context context;
    public final SessionStore sessionStore;
    public final AuthApiClient apiClient;

    public AuthRepository(Context context) {
        this.context = context;
        this.sessionStore = SessionStore.getInstance(context);
        this.apiClient = new AuthApiClient(context, sessionStore);
    }

    /** Stores a login reply's data: accessToken, refreshToken, userId, displayName, phone. */
    public void saveLoginResponse(ApiResponse response) {
        PreferenceStore prefs = sessionStore.prefs;
        // optString gives an empty string for a missing key, so a reply without a token overwrites
        // the stored one with "".
        prefs.putString("AUTH_ACCESS_TOKEN", response.data.optString("accessToken"));
        prefs.putString("AUTH_REFRESH_TOKEN", response.data.optString("refreshToken"));
        saveProfile(response.data);
    }

    private void saveProfile(JSONObject data) {
        PreferenceStore prefs = sessionStore.prefs;
        // The same empty-string rule applies to each profile field.
        prefs.putString("AUTH_REMOTE_USER_ID", data.optString("userId"));
        prefs.putString("AUTH_REMOTE_DISPLAY_NAME", data.optString("displayName"));
        prefs.putString("AUTH_REMOTE_PHONE", data.optString("phone"));
    }

    /** After a login: the VIP flag follows the account now signed in. */
    public void onLoggedIn() {
        AuthManager.getInstance(context).refreshVipStatus();
    }

    public AuthResult register(String phone, String password, String smsCode, String displayName) {
        try {
            ApiResponse response = apiClient.postJson(BuildConfig.API_BASE_URL + "/auth/register",
                    AuthApiClient.buildJsonBody("phone", phone, "password", password,
                            "smsCode", smsCode, "displayName", displayName));
            if (!response.isSuccess()) {
                // A server failure is mapped from the reply's code and nothing is stored.
                return AuthResult.failure(ErrorCode.fromCode(response.code));
            }
            // Tokens and profile are stored before the VIP refresh starts.
            saveLoginResponse(response);
            onLoggedIn();
            return AuthResult.success();
        } catch (IOException e) {
            // Only IOException counts as a network error; other exceptions reach the caller.
            return AuthResult.failure(ErrorCode.NETWORK_ERROR);
        }
    }

    public void syncProfile() throws IOException {
        ApiResponse response = apiClient.getUser(BuildConfig.API_BASE_URL + "/user/profile");
        // A failed reply leaves the stored profile untouched; an IOException goes to the caller,
        // and tokens are never changed here.
        if (response.isSuccess()) {
            saveProfile(response.data);
        }
    }
}
