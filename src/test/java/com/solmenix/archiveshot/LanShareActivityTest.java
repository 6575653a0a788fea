/*
 * Exercises LanShareActivity under Robolectric while making real HTTP requests to the server it
 * opens, reached through the loopback address. wifi sets what WifiManager reports, and
 * firstFreePort predicts which port the screen should take by probing upward from 8080. get,
 * serving and body read that server. The first test reaches the screen from the home list's
 * multi-select share dialog; the others build it directly to check the port fallback, the no-Wi-Fi
 * state and the banner slot.
 */
package com.solmenix.archiveshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.RadioButton;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import app.archive.FileArchiveManager;
import app.archive.ConsentState;
import app.archive.PurchaseChecker;
import fragment.TabFirstFragment;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWifiInfo;
import testsupport.Fresh;

/** LAN share: opened from the home page's share dialog, it serves the chosen files on the Wi-Fi address. */
@RunWith(RobolectricTestRunner.class)
public class LanShareActivityTest {
  Application app;

  @Before
  public void fresh() throws Exception {
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
    // Granted so the screen may read the Wi-Fi connection info.
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
  }

  /** The phone's Wi-Fi address as WifiManager reports it; null leaves it unconnected. */
  void wifi(String ip) throws Exception {
    // A fresh WifiInfo with no address stands for no connection. With one, that address is what
    // the screen should put in its URL.
    WifiInfo info = ShadowWifiInfo.newInstance();
    if (ip != null) shadowOf(info).setInetAddress(InetAddress.getByName(ip));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
  }

  static int firstFreePort(int from) {
    // Binds and at once closes a ServerSocket on each port from from upward, returning the first
    // that binds. Ports whose bind throws are skipped, and the loop has no upper bound.
    for (int p = from; ; p++) try (ServerSocket s = new ServerSocket(p)) { return p; } catch (IOException busy) { }
  }

  static HttpURLConnection get(int port, String path) throws IOException {
    // Only opens the connection: the request is sent when the caller reads the response code or
    // the body.
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }

  static boolean serving(int port) {
    // True only when the root page answers 200. A refused connection or any other I/O failure
    // counts as not serving.
    try { return get(port, "/").getResponseCode() == 200; } catch (IOException refused) { return false; }
  }

  static byte[] body(HttpURLConnection c) throws IOException {
    try (InputStream in = c.getInputStream()) { return in.readAllBytes(); }
  }

  static void settle() {
    // Five rounds that advance the main looper by 50 ms and then sleep 30 ms of real time, so work
    // done on other threads can post back and be run.
    for (int i = 0; i < 5; i++) {
      shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
      try { Thread.sleep(30); } catch (InterruptedException e) { throw new RuntimeException(e); }
    }
  }

  static View row(TabFirstFragment f, String name) {
    // Settles first so the list is laid out. It then searches only the attached child rows for one
    // whose item_tv text matches, so a row scrolled out of view fails the test.
    settle();
    RecyclerView rv = f.recyclerView;
    for (int i = 0; i < rv.getChildCount(); i++) {
      View v = rv.getChildAt(i);
      TextView t = v.findViewById(R.id.item_tv);
      if (t != null && t.getText().toString().equals(name)) return v;
    }
    throw new AssertionError("no row " + name);
  }

  static String shown(LanShareActivity a) {
    return ((TextView) a.findViewById(R.id.tv_ip_address)).getText().toString();
  }

  @Test
  public void shareDialogsLanChoiceServesTheListAndEachFileUntilTheScreenCloses() throws Exception {
    wifi("192.0.2.23");
    File dir = new File(FileArchiveManager.getStorageRoot(app), "project/P");
    dir.mkdirs();
    Files.write(new File(dir, "a.jpg").toPath(), new byte[] {1, 2, 3});
    Files.write(new File(dir, "b.jpg").toPath(), new byte[] {9, 8});
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    settle();
    TabFirstFragment home = null;
    for (Fragment x : main.getSupportFragmentManager().getFragments()) if (x instanceof TabFirstFragment) home = (TabFirstFragment) x;
    // Opens folder P; the long click on a.jpg enters selection, so choose all and the share button
    // act on both files.
    row(home, "P").performClick();
    row(home, "a.jpg").performLongClick();
    home.requireView().findViewById(R.id.tab_first_btn_choose_all).performClick();
    home.requireView().findViewById(R.id.im_zip_share).performClick();
    android.app.Dialog share = ShadowDialog.getLatestDialog();
    ((RadioButton) share.findViewById(R.id.radio_share_lan)).setChecked(true);
    share.findViewById(R.id.btn_dialog_confirm).performClick();
    Intent started = shadowOf(main).getNextStartedActivity();
    assertEquals(LanShareActivity.class.getName(), started.getComponent().getClassName());

    // Probed before the screen starts, so it names the port the server is expected to take: the
    // first free one from 8080.
    int port = firstFreePort(8080);
    ActivityController<LanShareActivity> screen = Robolectric.buildActivity(LanShareActivity.class, started).setup();
    // The newline right after the port makes the check exact, so a longer port number with the
    // same digits in front would not match.
    assertTrue(shown(screen.get()), shown(screen.get()).contains("http://192.0.2.23:" + port + "\n"));
    String page = new String(body(get(port, "/")), "UTF-8");
    // The index page must link both chosen files under /download/. An unchosen name and a path
    // outside /download/ both answer 404.
    assertTrue(page, page.contains("/download/a.jpg") && page.contains("/download/b.jpg"));
    assertArrayEquals(new byte[] {1, 2, 3}, body(get(port, "/download/a.jpg")));
    assertArrayEquals(new byte[] {9, 8}, body(get(port, "/download/b.jpg")));
    assertEquals(404, get(port, "/download/c.jpg").getResponseCode());
    assertEquals(404, get(port, "/other").getResponseCode());

    // The stop button must finish the screen and close the socket, so the root page no longer
    // answers.
    screen.get().findViewById(R.id.btn_stop_server).performClick();
    assertTrue(screen.get().isFinishing());
    assertFalse(serving(port));
  }

  @Test
  public void withoutAWifiAddressItSaysSoAndOffersTheSettings() throws Exception {
    // With no address, the text switches to the Wi-Fi prompt. The same button is relabelled and
    // opens this app's details page in the settings.
    wifi(null);
    LanShareActivity a = Robolectric.buildActivity(LanShareActivity.class).setup().get();
    assertEquals(a.getString(R.string.lanshare_connect_wifi), shown(a));
    TextView button = a.findViewById(R.id.btn_stop_server);
    assertEquals(a.getString(R.string.lanshare_go_to_settings), button.getText().toString());
    button.performClick();
    Intent settings = shadowOf(a).getNextStartedActivity();
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
    assertEquals("package:" + a.getPackageName(), settings.getDataString());
  }

  @Test
  public void aPortInUseGivesTheNextFreeOne() throws Exception {
    wifi("192.0.2.23");
    // Holds the port the screen would normally take, forcing it to step to the next free one. The
    // held socket closes only when the try block ends, after the checks.
    int taken = firstFreePort(8080);
    try (ServerSocket busy = new ServerSocket(taken)) {
      int next = firstFreePort(taken + 1);
      ActivityController<LanShareActivity> screen =
          Robolectric.buildActivity(LanShareActivity.class, new Intent().putStringArrayListExtra("zip_paths", new ArrayList<>())).setup();
      assertTrue(shown(screen.get()), shown(screen.get()).contains("http://192.0.2.23:" + next + "\n"));
      assertTrue(serving(next));
      screen.pause().stop().destroy(); // leaving the screen stops the server
      assertFalse(serving(next));
    }
  }

  @Test
  public void theBannerGoesThroughTheAdSdkUnlessAdFree() throws Exception {
    wifi(null);
    // Initializes the ad manager with personalized consent, so the banner is requested through the
    // ad SDK.
    CsjAdManager.getInstance().initialize(app, ConsentState.PERSONALIZED);
    ActivityController<LanShareActivity> screen = Robolectric.buildActivity(LanShareActivity.class).create();
    FrameLayout banner = screen.get().findViewById(R.id.ad_placeholder_lan_share);
    banner.addView(new View(app)); // the ad SDK's "no fill" answer, not yet run, empties the banner
    settle();
    // After settling, the slot stays visible but the seeded child is gone, which shows the SDK's
    // empty answer was handled.
    assertEquals(View.VISIBLE, banner.getVisibility());
    assertEquals(0, banner.getChildCount());
    screen.destroy();

    // With the purchase marked active, the banner slot must be hidden after setup.
    PurchaseChecker.getInstance(app).setActive(true);
    LanShareActivity adFree = Robolectric.buildActivity(LanShareActivity.class).setup().get();
    assertEquals(View.GONE, adFree.findViewById(R.id.ad_placeholder_lan_share).getVisibility());
  }
}
