/*
 * Drives AuthActivity's two pager pages against the shared ApiServer: the phone page at position 0
 * (SMS login and forgot password) and the account page at position 1 (register and username
 * login). Each test clears the server's captchas, resets storage and builds a new activity. The
 * helpers chain as page, type, smsCode and submitted. smsCode clicks, passes the captcha dialog,
 * waits for the sent toast and reads the code the server recorded. submitted waits for the
 * activity to finish and checks the session.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.PreferenceStore;
import auth.AuthManager;
import java.time.Duration;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import standin.ApiServer;
import testsupport.Account;
import testsupport.Fresh;

/** Login screen against the API stand-in: SMS login with the slider captcha, register, forgot password, input rules. */
@RunWith(RobolectricTestRunner.class)
public class AuthActivityTest {
  /**
   * The server is shared across tests; phones from Account.newPhone keep users of different tests
   * from colliding.
   */
  private ApiServer server;
  private AuthActivity auth;

  @Before
  public void setUp() throws Exception {
    server = ApiServer.shared();
    // Drops captchas issued in earlier tests, so only this test's captcha ids remain.
    server.captchas.clear();
    Fresh.install();
    auth = Robolectric.buildActivity(AuthActivity.class).setup().get();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void type(int id, String text) {
    ((EditText) auth.findViewById(id)).setText(text);
  }

  /**
   * Switches pages without a smooth scroll, then idles so ViewPager2 creates the page's fragment.
   * FragmentStateAdapter tags fragments "f" plus the item id, which equals the position by
   * default. The captcha dialog lives in that fragment's child manager, so that manager is
   * returned.
   */
  private FragmentManager page(int position) {
    ((ViewPager2) auth.findViewById(R.id.pager_auth)).setCurrentItem(position, false);
    shadowOf(Looper.getMainLooper()).idle();
    return auth.getSupportFragmentManager().findFragmentByTag("f" + position).getChildFragmentManager();
  }

  private void toastIs(int res) throws Exception {
    // The toast follows network work off the main thread, so it is polled rather than asserted at
    // once.
    Account.waitFor(() -> auth.getString(res).equals(ShadowToast.getTextOfLatestToast()));
  }

  /** Gets an SMS code for the phone typed in: captcha, request, and the code from the server's log. */
  private String smsCode(FragmentManager fm, int button, String phone) throws Exception {
    // The click must come first because it is what opens the "captcha" dialog in fm.
    auth.findViewById(button).performClick();
    Account.passCaptcha(fm, "captcha");
    toastIs(R.string.captcha_sms_sent);
    // Null here would mean the server sent no SMS to that phone.
    return server.smsCodes.get(phone);
  }

  private void submitted(int button) throws Exception {
    auth.findViewById(button).performClick();
    // The activity only finishes after the login round trip, so the test waits for it.
    Account.waitFor(auth::isFinishing);
    assertEquals(auth.getString(R.string.auth_success_login), ShadowToast.getTextOfLatestToast());
    assertTrue(AuthManager.getInstance(auth).isLoggedIn());
  }

  @Test
  public void smsLoginPassesTheSliderCaptchaWaitsOutTheCooldownAndStoresTheSession() throws Exception {
    String phone = Account.newPhone();
    // The display name is "sam" plus the last four digits of the 11-digit phone.
    server.addUser(phone, "sam" + phone.substring(7), "abcd1234");
    FragmentManager fm = page(0);
    type(R.id.et_phone, phone);
    Button getSms = auth.findViewById(R.id.btn_get_sms);
    String label = getSms.getText().toString();
    String code = smsCode(fm, R.id.btn_get_sms, phone);
    // While the cooldown runs, the button is disabled and its label changes; 60 seconds of looper
    // time restore both.
    assertFalse(getSms.isEnabled());
    assertNotEquals(label, getSms.getText().toString());
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(60));
    assertTrue(getSms.isEnabled());
    assertEquals(label, getSms.getText().toString());

    type(R.id.et_sms_code, code);
    ((CheckBox) auth.findViewById(R.id.cb_phone_terms)).setChecked(true);
    submitted(R.id.btn_phone_submit);
    PreferenceStore prefs = PreferenceStore.getInstance(auth);
    assertEquals(phone, prefs.getString("AUTH_REMOTE_PHONE"));
    assertEquals("sam" + phone.substring(7), prefs.getString("AUTH_REMOTE_DISPLAY_NAME"));
  }

  @Test
  public void registerOnTheAccountTabMakesTheUserAndSignsIn() throws Exception {
    String phone = Account.newPhone();
    String name = "ann" + phone.substring(7);
    FragmentManager fm = page(1);
    // the forgot form's "back to login" link leads to login, and login's link to register
    auth.findViewById(R.id.tv_account_forgot_entry).performClick();
    auth.findViewById(R.id.tv_account_switch_mode).performClick();
    TextView title = auth.findViewById(R.id.tv_account_mode_title);
    assertEquals(auth.getString(R.string.auth_mode_login), title.getText().toString());
    auth.findViewById(R.id.tv_account_switch_mode).performClick();
    assertEquals(auth.getString(R.string.auth_mode_register), title.getText().toString());
    type(R.id.et_account_username, name);
    type(R.id.et_account_phone, phone);
    type(R.id.et_account_sms_code, smsCode(fm, R.id.btn_account_get_sms, phone));
    type(R.id.et_account_password, "abcd1234");
    type(R.id.et_account_password_confirm, "abcd1234");
    ((CheckBox) auth.findViewById(R.id.cb_account_terms)).setChecked(true);
    submitted(R.id.btn_account_submit);
    assertEquals(name, PreferenceStore.getInstance(auth).getString("AUTH_REMOTE_DISPLAY_NAME"));
    // Clearing the stored session logs out locally, so the next sign-in has to go through the
    // server with the registered name and password.
    AuthManager.getInstance(auth).repository.sessionStore.clear();
    Account.signIn(auth, name, "abcd1234");
    assertTrue(AuthManager.getInstance(auth).isLoggedIn());
  }

  @Test
  public void forgotPasswordSetsTheNewPasswordAndSignsIn() throws Exception {
    String phone = Account.newPhone();
    server.addUser(phone, "bob" + phone.substring(7), "abcd1234");
    FragmentManager fm = page(0);
    auth.findViewById(R.id.tv_phone_forgot_entry).performClick();
    type(R.id.et_phone, phone);
    type(R.id.et_sms_code, smsCode(fm, R.id.btn_get_sms, phone));
    type(R.id.et_password, "newpass99");
    type(R.id.et_password_confirm, "newpass99");
    submitted(R.id.btn_phone_submit);
    AuthManager.getInstance(auth).repository.sessionStore.clear();
    // Signing in by phone with the new password proves the reset reached the server.
    Account.signIn(auth, phone, "newpass99");
    assertTrue(AuthManager.getInstance(auth).isLoggedIn());
  }

  @Test
  public void aWrongPhoneAFailedCaptchaAndAnEmptyCodeShowTheirMessages() throws Exception {
    FragmentManager fm = page(0);
    // Ten digits starting with 2 fail the phone check, so the error toast appears at once and no
    // captcha dialog is opened.
    type(R.id.et_phone, "2380000000");
    auth.findViewById(R.id.btn_get_sms).performClick();
    assertEquals(auth.getString(R.string.auth_err_invalid_phone), ShadowToast.getTextOfLatestToast());
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(fm.findFragmentByTag("captcha"));

    String phone = Account.newPhone();
    type(R.id.et_phone, phone);
    auth.findViewById(R.id.btn_get_sms).performClick();
    // A drag of 30 is expected to miss, so the hint shows the failure text and no SMS code is
    // recorded for the phone.
    DialogFragment captcha = Account.dragCaptcha(fm, "captcha", 30);
    TextView hint = captcha.requireView().findViewById(R.id.tv_captcha_hint);
    Account.waitFor(() -> auth.getString(R.string.captcha_hint_fail).equals(hint.getText().toString()));
    assertTrue(server.smsCodes.get(phone) == null);
    // The dialog stays open after a miss, so the same tag can be passed on a retry.
    Account.passCaptcha(fm, "captcha");
    toastIs(R.string.captcha_sms_sent);

    ((CheckBox) auth.findViewById(R.id.cb_phone_terms)).setChecked(true);
    // The SMS code field is left empty.
    auth.findViewById(R.id.btn_phone_submit).performClick();
    toastIs(R.string.auth_err_invalid_sms);
    assertFalse(AuthManager.getInstance(auth).isLoggedIn());
  }
}
