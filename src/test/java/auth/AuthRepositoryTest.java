/*
 * Checks that a login reply fills the session keys, and that a refresh followed by a failed retry
 * keeps the new tokens. The second test signs in a new account on ApiServer.shared and ends with a
 * request to API_BASE_URL.
 */
package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.archive.PreferenceStore;
import com.solmenix.archiveshot.BuildConfig;
import java.io.IOException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ApiServer;
import testsupport.Account;
import testsupport.Fresh;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {

  @Test
  public void loginReplyIsSavedIntoTheFiveSessionKeys() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ApiResponse reply = new ApiResponse();
    // Each field of reply.data is expected under its own AUTH_ key, and isLoggedIn must then be
    // true.
    reply.data = new JSONObject().put("accessToken", "at1").put("refreshToken", "rt1")
        .put("userId", "u7").put("displayName", "Ann").put("phone", "13800000000");
    AuthRepository repository = AuthManager.getInstance(app).repository;
    repository.saveLoginResponse(reply);
    PreferenceStore prefs = repository.sessionStore.prefs;
    assertEquals("at1", prefs.getString("AUTH_ACCESS_TOKEN"));
    assertEquals("rt1", prefs.getString("AUTH_REFRESH_TOKEN"));
    assertEquals("u7", prefs.getString("AUTH_REMOTE_USER_ID"));
    assertEquals("Ann", prefs.getString("AUTH_REMOTE_DISPLAY_NAME"));
    assertEquals("13800000000", prefs.getString("AUTH_REMOTE_PHONE"));
    assertTrue(AuthManager.getInstance(app).isLoggedIn());
  }

  @Test
  public void aNetworkErrorInTheRetryAfterARefreshKeepsTheFreshTokens() throws Exception {
    ApiServer server = ApiServer.shared();
    Fresh.install();
    Application app = RuntimeEnvironment.getApplication();
    String phone = Account.newPhone();
    // The user name is kim followed by the phone from its eighth character on; the same password
    // is then used to sign in.
    server.addUser(phone, "kim" + phone.substring(7), "abcd1234");
    Account.signIn(app, phone, "abcd1234");
    PreferenceStore prefs = PreferenceStore.getInstance(app);
    // Kept so the asserts below can show that the refresh replaced it.
    String refresh = prefs.getString("AUTH_REFRESH_TOKEN");
    AuthApiClient client = AuthManager.getInstance(app).repository.apiClient;
    // the retried request meets a closed port
    assertThrows(IOException.class, () -> client.refreshAndRetry("http://127.0.0.1:1/api/user/profile", "GET", null));
    assertTrue(AuthManager.getInstance(app).isLoggedIn());
    // The refresh token changed before the retry failed, and the failure did not log the user out.
    assertNotEquals(refresh, prefs.getString("AUTH_REFRESH_TOKEN"));
    // A profile request with the stored tokens against the configured base URL returns code 0.
    assertEquals(0, client.getUser(BuildConfig.API_BASE_URL + "/user/profile").code);
  }
}
