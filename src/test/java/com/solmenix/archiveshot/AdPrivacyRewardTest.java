/*
 * Exercises MainActivity's ad privacy dialog and rewarded-credit row on a fresh install. Each test
 * resets storage through Fresh.install and opens MainActivity through home with a chosen
 * ConsentState. It then clicks through the screen and reads the outcome from PreferenceStore,
 * PrivacyManager, CsjAdManager, TypedHolder, the package manager's component state and the latest
 * toast. TTAdSdk.fill decides whether a rewarded ad can load, and it is cleared after every test
 * so the next one starts with no ad.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.View;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.viewpager2.widget.ViewPager2;
import app.archive.ConsentState;
import app.archive.PreferenceStore;
import app.archive.PrivacyManager;
import app.archive.TypedHolder;
import com.bytedance.sdk.openadsdk.TTAdSdk;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import testsupport.Fresh;

/** Ad privacy (account tab's dialog) and rewarded credits (the home list's reward row). */
@RunWith(RobolectricTestRunner.class)
public class AdPrivacyRewardTest {
  /**
   * Both fields are reassigned in freshInstall after Fresh.install, so they always refer to the
   * freshly reset storage.
   */
  Context app;
  PreferenceStore store;

  @Before
  public void freshInstall() throws Exception {
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    store = PreferenceStore.getInstance(app);
  }

  @After
  public void noFill() {
    // A static flag; left true, it would hand later tests an ad to load.
    TTAdSdk.fill = false;
  }

  MainActivity home(ConsentState consent) {
    // The mode is stored and the SDK initialised before the activity is built, so the screen sees
    // the chosen consent during setup.
    PrivacyManager.getInstance(app).setPrivacyMode(consent);
    CsjAdManager.getInstance().initialize(app, consent); // as SplashActivity does
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Runs work posted during setup before the test inspects views.
    shadowOf(Looper.getMainLooper()).idle();
    return main;
  }

  /**
   * Returns the enabled, disabled or default state of the SDK's file provider component, which the
   * privacy choice switches.
   */
  int providerState() {
    return app.getPackageManager().getComponentEnabledSetting(
        new ComponentName(app, "com.bytedance.sdk.openadsdk.TTFileProvider"));
  }

  /**
   * Opens the privacy dialog, clicks the option whose text equals the given string resource and
   * confirms. findViewsWithText matches substrings regardless of case, so the exact text
   * comparison keeps a longer option label from also being clicked.
   */
  void choose(MainActivity main, int option) {
    main.findViewById(R.id.btn_privacy_settings).performClick();
    Dialog d = ShadowDialog.getLatestDialog();
    ArrayList<View> found = new ArrayList<>();
    d.getWindow().getDecorView().findViewsWithText(found, main.getString(option), View.FIND_VIEWS_WITH_TEXT);
    for (View v : found) if (((RadioButton) v).getText().toString().equals(main.getString(option))) v.performClick();
    ((androidx.appcompat.app.AlertDialog) d).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void accountPrivacyDialogStoresTheChoiceStartsTheSdkAndSetsTheComponent() {
    MainActivity main = home(ConsentState.OFF);
    assertFalse(CsjAdManager.getInstance().isInitialized());
    main.findViewById(R.id.image_btn_account).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    // Page 5 of vp_content is where the account button leaves the pager.
    assertEquals(5, ((ViewPager2) main.findViewById(R.id.vp_content)).getCurrentItem());

    choose(main, R.string.privacy_ad_option_personalized);
    // The choice is stored as a lowercase word, "personalized" here and "off" below.
    assertEquals("personalized", store.getString("AD_SDK_PRIVACY_MODE"));
    assertEquals(ConsentState.PERSONALIZED, PrivacyManager.getInstance(app).getPrivacyMode());
    assertTrue(CsjAdManager.getInstance().isInitialized());
    // Consenting enables the provider component; choosing off below disables it again.
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_ENABLED, providerState());
    assertEquals(main.getString(R.string.privacy_ad_restart_suggested), ShadowToast.getTextOfLatestToast());

    choose(main, R.string.privacy_ad_option_off);
    assertEquals("off", store.getString("AD_SDK_PRIVACY_MODE"));
    assertEquals(PackageManager.COMPONENT_ENABLED_STATE_DISABLED, providerState());
  }

  /** The stored mode wins; without one, the two older flags must both be true. */
  @Test
  public void privacyModeRules() {
    PrivacyManager pm = PrivacyManager.getInstance(app);
    assertEquals(ConsentState.OFF, pm.getPrivacyMode());
    store.putBoolean("PRIVACY_POLICY_ACCEPTED", true);
    store.putBoolean("PERSONALIZED_ADS_ACCEPTED", true);
    assertEquals(ConsentState.PERSONALIZED, pm.getPrivacyMode());
    // A stored mode overrides both older flags; "non_personalized" still maps to OFF.
    store.putString("AD_SDK_PRIVACY_MODE", "non_personalized");
    assertEquals(ConsentState.OFF, pm.getPrivacyMode());
    // With OFF the manager stays uninitialised.
    CsjAdManager.getInstance().initialize(app, ConsentState.OFF);
    assertFalse(CsjAdManager.getInstance().isInitialized());
  }

  View rewardRow(MainActivity main) {
    // The row is reached through its icon's parent, since the icon is the view with an id.
    return (View) main.findViewById(R.id.item_rewarded_icon).getParent();
  }

  String tapReward(MainActivity main) {
    rewardRow(main).performClick();
    // Three seconds of looper time let the ad load, show and credit steps and their toast run
    // before the text is read.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
    return ShadowToast.getTextOfLatestToast();
  }

  @Test
  public void withAdsOffTheRewardRowSendsTheUserToTheAccountPage() {
    MainActivity main = home(ConsentState.OFF);
    // With consent OFF the row opens a dialog instead of loading an ad; its positive button moves
    // the pager to page 5.
    rewardRow(main).performClick();
    AlertDialog d = (AlertDialog) ShadowDialog.getLatestDialog();
    d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(5, ((ViewPager2) main.findViewById(R.id.vp_content)).getCurrentItem());
  }

  @Test
  public void aWatchedRewardedAdAddsOneCreditUpToTen() {
    MainActivity main = home(ConsentState.PERSONALIZED);
    // With fill false the load fails, the toast carries "no ad" as its reason, and no credit is
    // added.
    assertEquals(main.getString(R.string.rewarded_ad_load_fail_toast, "no ad"), tapReward(main));
    assertEquals(0, TypedHolder.getInstance(app).getRewardCredits());

    TTAdSdk.fill = true;
    // The credited toast shows the new count, and the hint reads 1 of a cap of 10.
    assertEquals(main.getString(R.string.rewarded_toast_credited, 1), tapReward(main));
    assertEquals(1, TypedHolder.getInstance(app).getRewardCredits());
    TextView hint = main.findViewById(R.id.item_rewarded_hint);
    assertEquals(main.getString(R.string.rewarded_ad_inventory_hint, 1, 10), hint.getText().toString());

    // the first credit while an unlock runs does not extend that unlock
    store.putInt(0, "REWARDED_AD_CREDIT_COUNT");
    // The unlock time is stored as a decimal string of epoch milliseconds.
    store.putString("REWARDED_AD_LAST_UNLOCK_TIME", String.valueOf(System.currentTimeMillis()));
    tapReward(main);
    assertFalse(TypedHolder.getInstance(app).isRewardUnlocked());

    store.putInt(10, "REWARDED_AD_CREDIT_COUNT");
    // At the cap of ten, a watched ad is turned away with the full message and the count stays at
    // 10.
    assertEquals(main.getString(R.string.rewarded_credit_full), tapReward(main));
    assertEquals(10, TypedHolder.getInstance(app).getRewardCredits());
  }
}
