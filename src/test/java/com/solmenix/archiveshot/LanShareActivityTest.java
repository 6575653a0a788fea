package com.solmenix.archiveshot;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class LanShareActivityTest {

  private static HttpURLConnection get(int port, String path) throws IOException {
    return (HttpURLConnection) new URL("http://127.0.0.1:" + port + path).openConnection();
  }

  private static byte[] body(HttpURLConnection c) throws IOException {
    try (InputStream in = c.getInputStream()) {
      return in.readAllBytes();
    }
  }

  @Test
  public void servesTheListAndEachFileUntilTheScreenCloses() throws Exception {
    testsupport.Fresh.install();
    Application app = RuntimeEnvironment.getApplication();
    shadowOf(app).grantPermissions(Manifest.permission.ACCESS_WIFI_STATE);
    WifiInfo wifi = ShadowWifiInfo.newInstance();
    shadowOf(wifi).setInetAddress(InetAddress.getByName("192.168.1.23"));
    shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(wifi);
    File a = new File(app.getFilesDir(), "a.jpg"), b = new File(app.getFilesDir(), "b.zip");
    Files.write(a.toPath(), new byte[] {1, 2, 3});
    Files.write(b.toPath(), new byte[] {9, 8});
    Intent intent = new Intent(app, LanShareActivity.class)
        .putStringArrayListExtra("zip_paths", new ArrayList<>(Arrays.asList(a.getPath(), b.getPath())));
    ActivityController<LanShareActivity> screen = Robolectric.buildActivity(LanShareActivity.class, intent).setup();

    String shown = ((TextView) screen.get().findViewById(R.id.tv_ip_address)).getText().toString();
    Matcher m = Pattern.compile("http://192\\.168\\.1\\.23:(\\d+)").matcher(shown);
    assertTrue(shown, m.find());
    int port = Integer.parseInt(m.group(1));
    String page = new String(body(get(port, "/")), "UTF-8");
    assertTrue(page, page.contains("/download/a.jpg") && page.contains("/download/b.zip"));
    assertArrayEquals(new byte[] {1, 2, 3}, body(get(port, "/download/a.jpg")));
    assertArrayEquals(new byte[] {9, 8}, body(get(port, "/download/b.zip")));
    assertEquals(404, get(port, "/download/c.jpg").getResponseCode());
    assertEquals(404, get(port, "/other").getResponseCode());

    screen.pause().stop().destroy();
    try {
      get(port, "/").getResponseCode();
      fail("server still running");
    } catch (IOException expected) {
    }
  }
}
