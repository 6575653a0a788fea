package com.solmenix.archiveshot;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import app.archive.PreferenceStore;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import standin.ApiServer;
import testsupport.Fresh;

/** The document pages: each link opens WebViewActivity on its asset page. */
@RunWith(RobolectricTestRunner.class)
public class WebPagesTest {
  /**
   * The test application context, used for preferences and for reading assets.
   */
  Context app;

  @Before
  public void freshInstall() throws Exception {
    ApiServer.shared();
    Fresh.install();
    app = RuntimeEnvironment.getApplication();
  }

  /** Opens the page the started intent asks for and checks it loads an asset that exists. */
  String open(Activity from) throws Exception {
    Intent next = shadowOf(from).getNextStartedActivity();
    assertEquals(WebViewActivity.class.getName(), next.getComponent().getClassName());
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class, next).setup().get();
    String url = shadowOf((WebView) page.findViewById(R.id.fragment_wv)).getLastLoadedUrl();
    // The URL doubles as the failure message, so a wrong address shows up in the report.
    assertTrue(url, url.startsWith("file:///android_asset/"));
    // Stripping the prefix gives the asset path that AssetManager.open expects. try-with-resources
    // closes the stream.
    try (InputStream in = app.getAssets().open(url.substring("file:///android_asset/".length()))) {
      // read() returns -1 at the end of the stream, so a result above 0 means the asset has at
      // least one byte and that byte is not zero.
      assertTrue(in.read() > 0);
    }
    return url.substring(url.lastIndexOf('/') + 1);
  }

  @Test
  public void eachDocumentLinkOpensItsAssetPage() throws Exception {
    // The language code "zh" is what makes the user manual link resolve to user_guide_zh.html.
    PreferenceStore.getInstance(app).putString("APP_LANGUAGE_CODE", "zh");
    MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
    // Opens the account page and idles so the document buttons exist before they are clicked.
    main.findViewById(R.id.image_btn_account).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    List<String> pages = new ArrayList<>();
    for (int id : new int[] {R.id.btn_agreement, R.id.btn_privacy_agreement, R.id.btn_personal_info_collecion,
        R.id.btn_Third_party_info_sharing_list, R.id.btn_user_manual}) {
      // Each click starts one intent, and open() consumes it before the next click, so each link
      // is paired with its own page.
      main.findViewById(id).performClick();
      pages.add(open(main));
    }
    assertEquals(List.of("agreement.html", "privacy_policy.html", "personal_info_list.html",
        "third_party_data.html", "user_guide_zh.html"), pages);

    Activity vip = Robolectric.buildActivity(VipPurchaseActivity.class).setup().get();
    vip.findViewById(R.id.tv_vip_service_agreement_entry).performClick();
    assertEquals("vip_service_agreement.html", open(vip));
  }

  @Test
  public void emptyAddressShowsItsMessageAndWebLinksLeaveForTheBrowser() {
    // Without intent extras there is no address, so the page loads the webview_empty_param message
    // as data instead of a URL.
    WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
    WebView web = page.findViewById(R.id.fragment_wv);
    assertTrue(shadowOf(web).getLastLoadData().data.contains(page.getString(R.string.webview_empty_param)));

    // Returning true means the app handles the https link itself by starting ACTION_VIEW. An asset
    // URL returns false, so the WebView loads it in place.
    assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "https://example.org/x"));
    Intent browser = shadowOf(page).getNextStartedActivity();
    assertEquals(Intent.ACTION_VIEW, browser.getAction());
    assertEquals("https://example.org/x", browser.getDataString());
    assertFalse(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "file:///android_asset/agreement.html"));
  }
}
