package auth;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import app.archive.PreferenceStore;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AuthRepositoryTest {

  @Test
  public void loginReplyIsSavedIntoTheFiveSessionKeys() throws Exception {
    Application app = RuntimeEnvironment.getApplication();
    ApiResponse reply = new ApiResponse();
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
}
