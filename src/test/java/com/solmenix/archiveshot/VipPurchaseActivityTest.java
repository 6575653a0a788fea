/*
 * Tests VipPurchaseActivity for a fresh user signed in on the shared ApiServer. The first test
 * opens the screen the way the profile's VIP button does and confirms a purchase. It checks that
 * the server gained one order while VIP stays off after the payment ends cancelled. The second
 * plants a bad access token: a refresh that works replaces both tokens and keeps the session, and
 * a failed refresh signs the user out and starts AuthActivity. Both tests wait for the price
 * "29.90" to appear before acting.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.widget.Button;
import android.widget.TextView;
import app.archive.PreferenceStore;
import app.archive.PurchaseChecker;
import auth.AuthManager;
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

/** VIP purchase against the API stand-in and the billing stand-in; token refresh (1007/1008) on its calls. */
@RunWith(RobolectricTestRunner.class)
public class VipPurchaseActivityTest {
  private ApiServer server;
  private Application app;
  /**
   * The tokens are read and overwritten directly through this store.
   */
  private PreferenceStore prefs;

  @Before
  public void setUp() throws Exception {
    server = ApiServer.shared();
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    prefs = PreferenceStore.getInstance(app);
    String phone = Account.newPhone();
    server.addUser(phone, "vic" + phone.substring(7), "abcd1234");
    Account.signIn(app, phone, "abcd1234");
  }

  private static String text(VipPurchaseActivity vip, int id) {
    return ((TextView) vip.findViewById(id)).getText().toString();
  }

  @Test
  public void buyingCreatesAnOrderButThePaymentIsUnpaidSoVipStaysOff() throws Exception {
    UserProfileActivity profile = Robolectric.buildActivity(UserProfileActivity.class).setup().get();
    profile.findViewById(R.id.btn_profile_vip).performClick();
    Intent open = shadowOf(profile).getNextStartedActivity();
    // The screen is built from the intent the profile screen started, so it gets whatever extras
    // that button adds.
    VipPurchaseActivity vip = Robolectric.buildActivity(VipPurchaseActivity.class, open).setup().get();
    // Polls until the price label contains "29.90".
    Account.waitFor(() -> text(vip, R.id.tv_vip_price).contains("29.90"));

    // The count is taken just before buying, so the later check counts exactly one new order on
    // the shared server, whatever earlier tests added.
    int orders = server.orders.size();
    Button buy = vip.findViewById(R.id.btn_vip_buy);
    buy.performClick();
    // Confirms the dialog shown by the buy button.
    ShadowDialog.getLatestDialog().findViewById(android.R.id.button1).performClick();
    Account.waitFor(() -> vip.getString(R.string.vip_pay_cancelled).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(orders + 1, server.orders.size());
    assertFalse(PurchaseChecker.getInstance(app).isVipActive());
    // After the cancel the button becomes enabled again and its label returns to
    // vip_buy_now_alipay.
    Account.waitFor(buy::isEnabled);
    assertEquals(vip.getString(R.string.vip_buy_now_alipay), buy.getText().toString());
  }

  @Test
  public void aStaleAccessTokenIsRefreshedAndAFailedRefreshSendsTheUserToLogin() throws Exception {
    // The refresh token is kept so the test can show that the refresh replaced it.
    String refresh = prefs.getString("AUTH_REFRESH_TOKEN");
    // Only the access token is spoiled. The refresh token stays valid, so the screen's first call
    // has to refresh.
    prefs.putString("AUTH_ACCESS_TOKEN", "stale");
    VipPurchaseActivity vip = Robolectric.buildActivity(VipPurchaseActivity.class).setup().get();
    Account.waitFor(() -> text(vip, R.id.tv_vip_price).contains("29.90"));
    assertNotEquals("stale", prefs.getString("AUTH_ACCESS_TOKEN"));
    assertNotEquals(refresh, prefs.getString("AUTH_REFRESH_TOKEN"));
    assertTrue(AuthManager.getInstance(app).isLoggedIn());

    // With both tokens spoiled the refresh cannot succeed. That should give the token-expired
    // toast, AuthActivity and a signed-out state.
    prefs.putString("AUTH_ACCESS_TOKEN", "stale");
    prefs.putString("AUTH_REFRESH_TOKEN", "stale");
    VipPurchaseActivity again = Robolectric.buildActivity(VipPurchaseActivity.class).setup().get();
    Account.waitFor(() -> again.getString(R.string.auth_err_token_expired).equals(ShadowToast.getTextOfLatestToast()));
    assertEquals(AuthActivity.class.getName(), shadowOf(again).getNextStartedActivity().getComponent().getClassName());
    assertFalse(AuthManager.getInstance(app).isLoggedIn());
  }
}
