/*
 * Hosts a WebView showing the url passed under the "url" extra, which the static startActivity
 * helper sets. Taps on http or https links go to an external browser and fall back to loading in
 * the view if that fails. Back first steps through the page history and then closes the screen. A
 * url posted on the LiveDataBus "WEBVIEW_URL" channel replaces the page, and a flag checked in
 * onPageFinished then drops the old history.
 */
package com.solmenix.archiveshot;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import androidx.activity.OnBackPressedCallback;
import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;

import app.archive.LanguageManager;
import app.archive.ThemeUtils;
import bus.LiveDataBus;

/**
 * 加载webView 的activity
 *
 */
public class WebViewActivity extends AppCompatActivity {
    /**
     * Extra key written by startActivity and read in onCreate; both sides must use the same key.
     */
    private static final String ARG_URL = "url";
    private String pageUrl;          //webView 的 url 参数
    private WebView webView;            //webView
    private ImageView ivBack;  //返回
    private ImageView ivClose;
    /**
     * Set by the bus observer and cleared by onPageFinished, so only the next page to finish after
     * a posted url drops the history.
     */
    private boolean clearHistoryOnLoad;   // 新 url 加载完成后清除历史

    private LanguageManager languageManager;

    @Override
    public void attachBaseContext(Context newBase) {
        LanguageManager manager = LanguageManager.getInstance();
        manager.init(newBase);
        String lang = manager.getLanguageCode(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, lang));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so the views inflated afterwards are created with
        // it.
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);

        // init
        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        String lang = languageManager.getLanguageCode(this);
        LanguageManager.applyLanguage(this, lang);

        setContentView(R.layout.activity_web_view);
        // Null when the extra is absent; resetWebView then shows an error heading instead of a
        // page.
        pageUrl = getIntent().getStringExtra(ARG_URL);

        webView = findViewById(R.id.fragment_wv);
        ivBack = findViewById(R.id.iv_back_account);
        ivClose = findViewById(R.id.iv_drop_out_accout);

        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                getOnBackPressedDispatcher().onBackPressed();
            }
        });

        // Close skips the page history and finishes at once, unlike back.
        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                webView.clearHistory();
                finish();
            }
        });

        // Both overloads delegate to handleUrl, so link handling is the same whichever one the
        // platform calls.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl(view, request.getUrl().toString());
            }

            @Override
            @SuppressWarnings("deprecation")
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(view, url);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // A url posted on the channel drops the history once its page has loaded.
                if (clearHistoryOnLoad) {
                    clearHistoryOnLoad = false;
                    view.clearHistory();
                }
            }
        });
        resetWebView(pageUrl);

        // Enabled from the start and bound to this activity's lifecycle; both system back and the
        // back arrow go through it.
        OnBackPressedCallback callback = new OnBackPressedCallback(true) {
            @Override
            public void handleOnBackPressed() {
                if (webView.canGoBack()) {
                    webView.goBack();
                } else {
                    webView.clearHistory();
                    finish();
                }
            }
        };
        getOnBackPressedDispatcher().addCallback(this, callback);

        // 监听 WEBVIEW_URL，收到新的 url 后重新加载
        LiveDataBus.INSTANCE.with("WEBVIEW_URL").observe(this, new Observer<String>() {
            @Override
            public void onChanged(String newUrl) {
                // Null posts are ignored. The observer is lifecycle-bound, so posts arrive only
                // while the screen is started.
                if (newUrl != null) {
                    pageUrl = newUrl;
                    resetWebView(pageUrl);
                    // Cleared once the new page has loaded (onPageFinished), so back from it
                    // closes the screen rather than returning to the old url.
                    clearHistoryOnLoad = true;
                }
            }
        });
    }

    private boolean handleUrl(WebView view, String url) {
        // Trim and check protocol
        String trimmed = url.trim();
        if (!trimmed.startsWith("http://") && !trimmed.startsWith("https://")) {
            return false;
        }
        
        // Try to open in external browser first, fallback to WebView
        try {
            // If no activity can take the intent, startActivity throws and the page loads in this
            // WebView instead; both outcomes return true.
            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(trimmed));
            intent.addCategory(Intent.CATEGORY_BROWSABLE);
            startActivity(intent);
            return true;
        } catch (Exception e) {
            view.loadUrl(trimmed);
            return true;
        }
    }

    /**
     * A null url renders a heading with the localized empty-parameter message as inline HTML.
     */
    private void resetWebView(String url) {
        if (url != null) {
            webView.loadUrl(url);
        } else {
            String errMsg = "<h1>" + getString(R.string.webview_empty_param) + "</h1>";
            webView.loadData(errMsg, "text/html", "UTF-8");
        }
        webView.clearHistory();
    }

    /**
     * Starts this screen with the url stored under ARG_URL; a null url ends up on resetWebView's
     * error heading.
     */
    public static void startActivity(Context context, String url) {
        Intent intent = new Intent(context, WebViewActivity.class);
        intent.putExtra(ARG_URL, url);
        context.startActivity(intent);
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }
}
