/*
 * Exercises UserProfileActivity against the shared ApiServer. setUp registers a fresh phone number
 * with password abcd1234, signs it in and builds the profile screen. Tests work the screen's
 * dialogs by clicking: views() reaches their unnamed fields and buttons in layout order, and
 * toastIs waits for the expected toast. loginCode then posts a password login through the app's
 * own AuthApiClient, so the server's answer confirms that a change really happened there and not
 * only on screen.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import app.archive.PreferenceStore;
import app.archive.PurchaseChecker;
import auth.AuthApiClient;
import auth.AuthManager;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import testsupport.Account;
import testsupport.Fresh;

/** The profile screen against the API stand-in: change phone, change password, log out, delete the account. */
@RunWith(RobolectricTestRunner.class)
public class UserProfileActivityTest {
  /**
   * One ApiServer instance is shared by all tests, so anything they add to it outlives the test.
   */
  private ApiServer server;
  private Application app;
  private String phone;
  private UserProfileActivity profile;

  @Before
  public void setUp() throws Exception {
    server = ApiServer.shared();
    // The captchas are cleared before each test because the server is shared.
    server.captchas.clear();
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    // A new number for each test means addUser never meets a user left on the shared server by an
    // earlier test.
    phone = Account.newPhone();
    // The display name is "pat" followed by the number's characters from index 7 on.
    server.addUser(phone, "pat" + phone.substring(7), "abcd1234");
    Account.signIn(app, phone, "abcd1234");
    profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
  }

  /** The views of a class in a dialog, in layout order (the dialog's own buttons come last). */
  private static <T extends View> List<T> views(Dialog d, Class<T> cls) {
    List<T> found = new ArrayList<>();
    collect(d.getWindow().getDecorView(), cls, found);
    return found;
  }

  /**
   * Adds v first if it matches and then recurses into each child in index order. A matching
   * ViewGroup is therefore listed before its own descendants.
   */
  private static <T extends View> void collect(View v, Class<T> cls, List<T> found) {
    if (cls.isInstance(v)) found.add(cls.cast(v));
    if (v instanceof ViewGroup) {
      for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), cls, found);
    }
  }

  private void confirmDialog() {
    // android.R.id.button1 is the positive button of an alert-style dialog.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
  }

  private void toastIs(int res) throws Exception {
    // Polls with Account.waitFor instead of checking once, because the server's reply and the
    // toast it triggers may arrive after the click.
    Account.waitFor(() -> profile.getString(res).equals(ShadowToast.getTextOfLatestToast()));
  }

  private int loginCode(String identifier, String password) throws Exception {
    // Posts straight to /auth/login/password with the app's own client and returns only the
    // response's code field.
    return AuthManager.getInstance(app).repository.apiClient.postJson(BuildConfig.API_BASE_URL + "/auth/login/password",
        AuthApiClient.buildJsonBody("identifier", identifier, "password", password)).code;
  }

  @Test
  public void changePhoneVerifiesTheOldPhoneThenBindsTheNewOne() throws Exception {
    TextView shown = profile.findViewById(R.id.tv_profile_phone);
    // The masked phone keeps the first three characters, then shows four asterisks, then the
    // characters from index 7 on.
    assertEquals(phone.substring(0, 3) + "****" + phone.substring(7), shown.getText().toString());
    profile.findViewById(R.id.btn_profile_phone_edit).performClick();
    Dialog step1 = ShadowDialog.getLatestDialog();
    // This is the first Button in the dialog's content, since the dialog's own buttons come last.
    // Clicking it leads to the captcha and the SMS code for the old phone.
    views(step1, Button.class).get(0).performClick();
    Account.passCaptcha(profile.getSupportFragmentManager(), "captcha_old_phone");
    toastIs(R.string.captcha_sms_sent);
    // The code is read from what the server recorded for the old phone.
    views(step1, EditText.class).get(0).setText(server.smsCodes.get(phone));
    // Confirming step one opens step two, which is picked up below as the latest dialog.
    step1.findViewById(android.R.id.button1).performClick();

    String newPhone = Account.newPhone();
    Dialog step2 = ShadowDialog.getLatestDialog();
    // In step two, field 0 takes the new phone and field 1 takes its SMS code.
    views(step2, EditText.class).get(0).setText(newPhone);
    views(step2, Button.class).get(0).performClick();
    Account.passCaptcha(profile.getSupportFragmentManager(), "captcha_bind");
    // The first step's toast has the same text, so wait for the new phone's code itself.
    Account.waitFor(() -> server.smsCodes.containsKey(newPhone));
    views(step2, EditText.class).get(1).setText(server.smsCodes.get(newPhone));
    step2.findViewById(android.R.id.button1).performClick();
    toastIs(R.string.auth_success);
    assertEquals(newPhone.substring(0, 3) + "****" + newPhone.substring(7), shown.getText().toString());
    assertEquals(newPhone, PreferenceStore.getInstance(app).getString("AUTH_REMOTE_PHONE"));
    // The account now logs in under the new number with the unchanged password.
    assertEquals(0, loginCode(newPhone, "abcd1234"));
  }

  @Test
  public void changePasswordSendsTheOldAndNewPassword() throws Exception {
    profile.findViewById(R.id.btn_profile_change_password).performClick();
    // The fields, in layout order, are the old password, the new password and its confirmation.
    List<EditText> fields = views(ShadowDialog.getLatestDialog(), EditText.class);
    fields.get(0).setText("abcd1234");
    fields.get(1).setText("newpass99");
    fields.get(2).setText("newpass99");
    confirmDialog();
    toastIs(R.string.auth_change_password_success);
    // The old password now gets code 1002 and the new one gets 0, which shows the server stored
    // the change.
    assertEquals(1002, loginCode(phone, "abcd1234"));
    assertEquals(0, loginCode(phone, "newpass99"));
  }

  @Test
  public void logoutClearsTheSessionAndVip() throws Exception {
    // VIP is switched on first, so the last assertion shows that logout cleared it rather than
    // that it was never on.
    PurchaseChecker.getInstance(app).setActive(true);
    profile.findViewById(R.id.btn_profile_logout).performClick();
    confirmDialog();
    // The toast is read only after the screen finishes, so it is the logout toast.
    Account.waitFor(profile::isFinishing);
    assertEquals(profile.getString(R.string.auth_logout), ShadowToast.getTextOfLatestToast());
    assertFalse(AuthManager.getInstance(app).isLoggedIn());
    assertFalse(PurchaseChecker.getInstance(app).isVipActive());
  }

  @Test
  public void deleteAccountRemovesTheUserOnTheServerAndSignsOut() throws Exception {
    profile.findViewById(R.id.btn_profile_delete).performClick();
    confirmDialog();
    Account.waitFor(profile::isFinishing);
    assertEquals(profile.getString(R.string.auth_delete_success), ShadowToast.getTextOfLatestToast());
    assertFalse(AuthManager.getInstance(app).isLoggedIn());
    // Logging in with the same credentials now gets 1004, which differs from the 1002 a wrong
    // password gets in the test above.
    assertEquals(1004, loginCode(phone, "abcd1234"));
  }
}
