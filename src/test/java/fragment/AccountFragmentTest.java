/*
 * Drives MainActivity's account tab, page 5 of the vp_content pager, against the shared server
 * from ApiServer.shared(). Each test starts with Fresh.install() and marks the home welcome dialog
 * as shown, so the dialogs being asserted are the ones under test. openTab and openTabSignedIn
 * store the ActivityController in main. Tests then pause and resume it to make the tab refresh,
 * and they use Account.waitFor wherever a result depends on a server reply. The update test sets
 * the api.version.code and api.version.name system properties to choose the version the check
 * reports, and clears them in a finally block.
 */
package fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.PreferenceStore;
import app.archive.PurchaseChecker;
import auth.AuthManager;
import com.solmenix.archiveshot.AuthActivity;
import com.solmenix.archiveshot.BuildConfig;
import com.solmenix.archiveshot.MainActivity;
import com.solmenix.archiveshot.R;
import com.solmenix.archiveshot.UserProfileActivity;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import testsupport.Account;
import testsupport.Fresh;

/** The account tab (page 5 of MainActivity) against the API stand-in: login state, update check, session kicked. */
@RunWith(RobolectricTestRunner.class)
public class AccountFragmentTest {
  private ApiServer server;
  private Application app;
  /**
   * Controller of the MainActivity last started by openTab. Tests pause, resume and recreate the
   * activity through it.
   */
  private ActivityController<MainActivity> main;

  @Before
  public void setUp() throws Exception {
    server = ApiServer.shared();
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    // Without this flag the home page's welcome dialog could become ShadowDialog's latest dialog
    // and hide the update or session dialogs these tests look for.
    PreferenceStore.getInstance(app).putBoolean("HOME_WELCOME_DIALOG_SHOWN", true);
  }

  /** Starts MainActivity and opens the account tab with the home page's account button. */
  private MainActivity openTab() {
    main = Robolectric.buildActivity(MainActivity.class).setup();
    // Idling runs the fragment transactions and posted work from setup, so the account button
    // exists and is attached before it is clicked.
    shadowOf(Looper.getMainLooper()).idle();
    main.get().findViewById(R.id.image_btn_account).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // The account button must switch the pager to page 5. This fails early if the tab order
    // changes.
    assertEquals(5, ((ViewPager2) main.get().findViewById(R.id.vp_content)).getCurrentItem());
    return main.get();
  }

  /** Signs a new user of the stand-in in, then opens the tab and waits for the profile row. */
  private MainActivity openTabSignedIn(String phone) throws Exception {
    // The username is a prefix plus the phone's characters from index 7 on. For an 11-digit phone,
    // that is its last four digits.
    server.addUser(phone, "kim" + phone.substring(7), "abcd1234");
    Account.signIn(app, phone, "abcd1234");
    MainActivity a = openTab();
    // The profile row turns visible only once the signed-in state has been applied, which may
    // happen after openTab's idle.
    Account.waitFor(() -> a.findViewById(R.id.layout_user_profile).getVisibility() == View.VISIBLE);
    return a;
  }

  private static String text(MainActivity a, int id) {
    return ((TextView) a.findViewById(id)).getText().toString();
  }

  @Test
  public void loginButtonSignsInByPasswordAndTheTabShowsTheUserAndOpensTheProfile() throws Exception {
    String phone = Account.newPhone();
    String name = "eve" + phone.substring(7);
    server.addUser(phone, name, "abcd1234");
    MainActivity a = openTab();
    assertEquals(View.VISIBLE, a.findViewById(R.id.btn_auth_entry).getVisibility());
    assertEquals(View.GONE, a.findViewById(R.id.layout_user_profile).getVisibility());
    // Signed out, the tab shows no VIP and a quota hint formatted with 50 and 50.
    assertEquals(a.getString(R.string.auth_vip_status_no), text(a, R.id.tv_vip_status));
    assertEquals(a.getString(R.string.photo_quota_remaining_hint, 50, 50), text(a, R.id.tv_photo_quota_hint));

    a.findViewById(R.id.btn_auth_entry).performClick();
    // getNextStartedActivity returns the intent the click started. Robolectric does not launch it,
    // so the AuthActivity is built from that intent by hand.
    Intent login = shadowOf(a).getNextStartedActivity();
    assertEquals(AuthActivity.class.getName(), login.getComponent().getClassName());
    AuthActivity auth = Robolectric.buildActivity(AuthActivity.class, login).setup().get();
    ((ViewPager2) auth.findViewById(R.id.pager_auth)).setCurrentItem(1, false);
    // Page 1 of pager_auth holds the username and password form. Idling lets its views be created
    // before they are filled.
    shadowOf(Looper.getMainLooper()).idle();
    ((EditText) auth.findViewById(R.id.et_account_username)).setText(name);
    ((EditText) auth.findViewById(R.id.et_account_password)).setText("abcd1234");
    ((CheckBox) auth.findViewById(R.id.cb_account_terms)).setChecked(true);
    auth.findViewById(R.id.btn_account_submit).performClick();
    // The login screen finishes once the reply is handled. The stored AUTH_REMOTE_PHONE must be
    // the account's phone, even though the user typed the username.
    Account.waitFor(auth::isFinishing);
    assertEquals(phone, PreferenceStore.getInstance(app).getString("AUTH_REMOTE_PHONE"));

    // The tab was first drawn signed out. Pausing and resuming makes it read the login state
    // again.
    main.pause().resume();
    Account.waitFor(() -> a.findViewById(R.id.layout_user_profile).getVisibility() == View.VISIBLE);
    assertEquals(a.getString(R.string.auth_profile_name, name), text(a, R.id.tv_auth_status));
    assertEquals(View.GONE, a.findViewById(R.id.btn_auth_entry).getVisibility());
    assertEquals(a.getString(R.string.auth_vip_status_no), text(a, R.id.tv_vip_status));
    // Once a user is signed in, a click on the profile row starts UserProfileActivity.
    a.findViewById(R.id.layout_user_profile).performClick();
    assertEquals(UserProfileActivity.class.getName(),
        shadowOf(a).getNextStartedActivity().getComponent().getClassName());
  }

  @Test
  public void updateCheckOffersANewerVersionFromTheServerUntilItIsDismissed() throws Exception {
    PreferenceStore prefs = PreferenceStore.getInstance(app);
    // Opening the tab runs an automatic update check, which is expected to report version code 28
    // named 1.2.8 and show the update dialog.
    System.setProperty("api.version.code", "28");
    System.setProperty("api.version.name", "1.2.8");
    try {
      MainActivity a = openTab();
      Account.waitFor(() -> ShadowDialog.getLatestDialog() != null);
      Dialog automatic = ShadowDialog.getLatestDialog();
      assertEquals("1.2.8", ((TextView) automatic.findViewById(R.id.tv_dialog_version)).getText().toString());
      // Dismissing the automatically shown dialog records 28 as the dismissed version code.
      automatic.findViewById(R.id.btn_dialog_ok).performClick();
      assertEquals(Integer.valueOf(28), prefs.getInt("APP_UPDATE_DISMISSED_VERSION_CODE"));

      // A manual check for 29 shows a new dialog. Dismissing that one leaves the stored value at
      // 28, so only the automatic prompt records a dismissal.
      System.setProperty("api.version.code", "29");
      a.findViewById(R.id.btn_check_update).performClick();
      Account.waitFor(() -> ShadowDialog.getLatestDialog() != automatic);
      ShadowDialog.getLatestDialog().findViewById(R.id.btn_dialog_ok).performClick();
      assertEquals(Integer.valueOf(28), prefs.getInt("APP_UPDATE_DISMISSED_VERSION_CODE"));

      // When the reported code equals this build's own VERSION_CODE, the manual check shows the
      // already-latest toast instead of a dialog.
      System.setProperty("api.version.code", String.valueOf(BuildConfig.VERSION_CODE));
      a.findViewById(R.id.btn_check_update).performClick();
      Account.waitFor(() -> a.getString(R.string.app_update_already_latest).equals(ShadowToast.getTextOfLatestToast()));

      // Version 28 is the one already dismissed, so a new MainActivity must show no dialog. The
      // sleep and idle give the automatic check time to answer before asserting.
      System.setProperty("api.version.code", "28");
      ShadowDialog.reset();
      Robolectric.buildActivity(MainActivity.class).setup();
      Thread.sleep(1000);
      shadowOf(Looper.getMainLooper()).idle();
      assertNull(ShadowDialog.getLatestDialog());
    } finally {
      // Clearing in finally keeps the properties from reaching later tests in the same JVM, even
      // when an assertion fails.
      System.clearProperty("api.version.code");
      System.clearProperty("api.version.name");
    }
  }

  @Test
  public void aSignInOnAnotherDeviceKicksThisSessionAndShowsTheDialogOnce() throws Exception {
    String phone = Account.newPhone();
    MainActivity a = openTabSignedIn(phone);
    String oldToken = PreferenceStore.getInstance(app).getString("AUTH_ACCESS_TOKEN");
    // VIP is forced on so the test can show that the kick also turns it off.
    PurchaseChecker.getInstance(app).setActive(true);

    // A password login for the same user, sent with a different X-Device-Id, is expected to end
    // this device's session on the server.
    String body = "{\"identifier\":\"" + phone + "\",\"password\":\"abcd1234\"}";
    new OkHttpClient().newCall(new Request.Builder().url(BuildConfig.API_BASE_URL + "/auth/login/password")
        .header("X-Device-Id", "another-device")
        .post(RequestBody.create(MediaType.parse("application/json"), body)).build()).execute().close();
    // Resuming triggers the tab's refresh. Its reply reports the ended session and brings up the
    // kicked dialog.
    main.pause().resume();
    Account.waitFor(() -> ShadowDialog.getLatestDialog() != null);
    Dialog kicked = ShadowDialog.getLatestDialog();
    assertEquals(a.getString(R.string.auth_session_kicked_message),
        ((TextView) kicked.findViewById(android.R.id.message)).getText().toString());
    // After the kick, the user is logged out and VIP is no longer active.
    assertFalse(AuthManager.getInstance(app).isLoggedIn());
    assertFalse(PurchaseChecker.getInstance(app).isVipActive());
    Account.waitFor(() -> a.findViewById(R.id.btn_auth_entry).getVisibility() == View.VISIBLE);

    // another 1010 reply while the dialog is up, and a new MainActivity later, show no second dialog
    PreferenceStore.getInstance(app).putString("AUTH_ACCESS_TOKEN", oldToken);
    // With the old token restored, refreshVipStatus asks the server again using the ended session.
    // Idling delivers that reply while the first dialog is still up.
    AuthManager.getInstance(app).refreshVipStatus();
    shadowOf(Looper.getMainLooper()).idle();
    // android.R.id.button1 is the alert dialog's positive button.
    kicked.findViewById(android.R.id.button1).performClick();
    Robolectric.buildActivity(MainActivity.class).setup();
    shadowOf(Looper.getMainLooper()).idle();
    // Across the repeated reply and the new activity, exactly one dialog has been shown in total,
    // and it is now closed.
    assertEquals(1, ShadowDialog.getShownDialogs().size());
    assertTrue(!kicked.isShowing());
  }

  @Test
  public void aVipRefreshThatAnswersAfterTheTabIsRecreatedLeavesTheOldTabAlone() throws Exception {
    openTabSignedIn(Account.newPhone());
    // Resuming starts a VIP refresh. Recreating straight away replaces the tab before that reply
    // arrives.
    main.pause().resume();
    main.recreate(); // as a language switch does, while onResume's VIP refresh is on its way
    // The sleep and idle deliver the late reply. main.get() now returns the recreated activity,
    // whose profile row must still become visible.
    Thread.sleep(500);
    shadowOf(Looper.getMainLooper()).idle();
    Account.waitFor(() -> main.get().findViewById(R.id.layout_user_profile).getVisibility() == View.VISIBLE);
  }
}
