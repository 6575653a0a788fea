/*
 * Shares a list of zip files over the local network by running a small HTTP server on the device
 * and showing its address. On create it makes sure the Wi-Fi state permission is granted, asking
 * for it with an explanatory bar if needed, then reads the Wi-Fi IP and starts the server. The
 * server picks the first free port from 8080 to 8092, retries up to three times three seconds
 * apart, and closes the screen if it still cannot start. Visitors get an HTML index of the files
 * and download them by name; stopping the button or destroying the activity stops the server and
 * cancels pending retries. A banner ad fills part of the screen unless a check hides it.
 */
package com.solmenix.archiveshot;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;
import androidx.core.content.PermissionChecker;

import app.archive.LanguageManager;
import app.archive.ThemeUtils;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.IHTTPSession;
import fi.iki.elonen.NanoHTTPD.Response;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;

public class LanShareActivity extends AppCompatActivity {

    /**
     * Intent key for the list of absolute zip paths; the list is read once in onCreate and then
     * used by every request the server handles.
     */
    private static final String EXTRA_ZIP_PATHS = "zip_paths";
    private static final int START_PORT = 8080;
    /**
     * The range is inclusive, so thirteen ports are tried.
     */
    private static final int END_PORT = 8092;
    private static final int MAX_RETRY_COUNT = 3;
    /**
     * With three retries the server gets four start attempts in total, the first immediate and the
     * rest three seconds apart.
     */
    private static final long RETRY_DELAY_MS = 3000;

    private ArrayList<String> zipPaths;
    private FileServer server;
    private TextView tvIpAddress;
    private Button btnStopServer;

    /**
     * Holds the port the running server uses, or -1 before a start succeeds.
     */
    private int actualPort = -1;

    /**
     * Shared by both failure paths in startFileServer and never reset, so the three retries cover
     * the whole life of the activity.
     */
    private int retryCount = 0;
    /**
     * Bound to the main looper so retried starts run on the UI thread and can update views and
     * show toasts.
     */
    private Handler retryHandler = new Handler(Looper.getMainLooper());
    private LanguageManager languageManager;

    private FrameLayout bannerContainer;
    private View permissionPurposeBar;
    private TextView permissionPurposeMessage;
    private ActivityResultLauncher<String> wifiPermissionLauncher;

    @Override
    public void attachBaseContext(Context newBase) {
        LanguageManager langManager = LanguageManager.getInstance();
        langManager.init(newBase);
        super.attachBaseContext(LanguageManager.wrapContext(newBase, langManager.getLanguageCode(newBase)));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        ThemeUtils.applyActivityTheme(this, false);
        super.onCreate(savedInstanceState);

        // The launcher is registered before the activity is started, as the activity result API
        // requires; its callback is onWifiPermissionResult.
        wifiPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(),
                this::onWifiPermissionResult);

        languageManager = LanguageManager.getInstance();
        languageManager.init(this);
        String language = languageManager.getLanguageCode(this);
        languageManager.applyLanguage(this, language);

        setContentView(R.layout.activity_lan_share);

        zipPaths = getIntent().getStringArrayListExtra(EXTRA_ZIP_PATHS);
        tvIpAddress = findViewById(R.id.tv_ip_address);
        btnStopServer = findViewById(R.id.btn_stop_server);
        bannerContainer = findViewById(R.id.ad_placeholder_lan_share);
        permissionPurposeBar = findViewById(R.id.permission_purpose_bar);
        permissionPurposeMessage = findViewById(R.id.permission_purpose_message);
        if (permissionPurposeMessage != null) {
            permissionPurposeMessage.setText(getString(R.string.lanshare_wifi_permission_purpose));
        }

        setupLanShareBannerAd();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.ACCESS_WIFI_STATE)
                != PermissionChecker.PERMISSION_GRANTED) {
            tvIpAddress.setText(getString(R.string.lanshare_requesting_wifi_permission));
            if (permissionPurposeBar != null) {
                permissionPurposeBar.setVisibility(View.VISIBLE);
                // Posting the request lets the purpose bar be drawn before the system permission
                // dialog covers the screen.
                permissionPurposeBar.post(this::requestWifiPermission);
            } else {
                wifiPermissionLauncher.launch(Manifest.permission.ACCESS_WIFI_STATE);
            }
            // Until permission is resolved the button just closes the screen;
            // onWifiPermissionResult may replace this listener.
            btnStopServer.setOnClickListener(this::stopServerFromCreateClick);
            return;
        }
        if (permissionPurposeBar != null) {
            permissionPurposeBar.setVisibility(View.GONE);
        }
        startLanShareIpAndServer();
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stopping the server here also cancels any queued retry, so no start can run after the
        // activity is gone.
        CsjAdManager.getInstance().destroyBannerAd();
        stopServer();
    }

    /**
     * Target of the delayed retry after no free port was found; it simply runs the full start
     * again.
     */
    void retryStartFileServer(String localIp) {
        startFileServer(localIp);
    }

    /**
     * Target of the delayed retry after server.start() failed; like the other retry it repeats the
     * full start, including the port search.
     */
    void retryStartFileServerLater(String localIp) {
        startFileServer(localIp);
    }

    void openAppSettingsFromCreateClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    void openAppSettingsClick(View v) {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        intent.setData(Uri.parse("package:" + getPackageName()));
        startActivity(intent);
    }

    void stopServerClick(View v) {
        stopServer();
        finish();
    }

    public static void start(Context context, ArrayList<String> zipPaths) {
        Intent intent = new Intent(context, LanShareActivity.class);
        intent.putStringArrayListExtra(EXTRA_ZIP_PATHS, zipPaths);
        context.startActivity(intent);
    }

    /**
     * Probes each port by starting and stopping a throwaway server; the first port that starts is
     * returned, or -1 when all thirteen fail.
     */
    private int findAvailablePort() {
        for (int port = START_PORT; port <= END_PORT; port++) {
            try {
                FileServer testServer = new FileServer(port);
                testServer.start();
                testServer.stop();
                return port;
            } catch (IOException e) {
                continue;
            }
        }
        return -1;
    }

    /**
     * Returns either a dotted IP address or one of the localized message strings, which
     * startLanShareIpAndServer then compares against to decide whether to start the server.
     */
    private String getLocalIpAddress() {
        if (ContextCompat.checkSelfPermission(LanShareActivity.this, Manifest.permission.ACCESS_WIFI_STATE) ==
                PermissionChecker.PERMISSION_GRANTED) {
            WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
            WifiInfo wifiInfo = wifiManager.getConnectionInfo();
            int ipAddress = wifiInfo.getIpAddress();
            // An address of 0 means the device has no Wi-Fi address, so the user is asked to
            // connect.
            if (ipAddress == 0) {
                return getString(R.string.lanshare_connect_wifi);
            }

            byte[] ipAddressArray = new byte[4];
            ipAddressArray[0] = (byte) (ipAddress & 0xFF);
            ipAddressArray[1] = (byte) ((ipAddress >> 8) & 0xFF);
            ipAddressArray[2] = (byte) ((ipAddress >> 16) & 0xFF);
            ipAddressArray[3] = (byte) ((ipAddress >> 24) & 0xFF);

            try {
                InetAddress inetAddress = InetAddress.getByAddress(ipAddressArray);
                return inetAddress.getHostAddress();
            } catch (UnknownHostException e) {
                e.printStackTrace();
                return getString(R.string.lanshare_ip_parse_error);
            }
        } else {
            return getString(R.string.lanshare_no_wifi_permission);
        }
    }

    /**
     * Inner class so it can read zipPaths and the activity's string resources while handling
     * requests.
     */
    public class FileServer extends NanoHTTPD {
        public FileServer(int port) {
            super(port);
        }

        @Override
        public Response serve(IHTTPSession session) {
            String uri = session.getUri();
            if (uri.equals("/") || uri.isEmpty()) {
                return serveIndexPage();
            } else if (uri.startsWith("/download/")) {
                // The prefix "/download/" is ten characters long, so "/download/a.zip" yields
                // "a.zip".
                String fileName = uri.substring(10);
                return serveFile(fileName);
            } else {
                return NanoHTTPD.newFixedLengthResponse(Status.NOT_FOUND,
                        "text/plain", "404 Not Found");
            }
        }

        private Response serveIndexPage() {
            StringBuilder html = new StringBuilder();
            html.append("<html><head><title>" + getString(R.string.lanshare_html_title) + "</title></head><body>");
            html.append("<h1>" + getString(R.string.lanshare_html_heading) + "</h1><ul>");

            for (String path : zipPaths) {
                File file = new File(path);
                String fileName = file.getName();
                // 文件名写入 HTML 前转义
                String safeName = TextUtils.htmlEncode(fileName);
                html.append("<li><a href=\"/download/").append(safeName).append("\">")
                        .append(safeName).append("</a></li>");
            }
            html.append("</ul></body></html>");

            return NanoHTTPD.newFixedLengthResponse(
                    Status.OK,
                    "text/html; charset=UTF-8",
                    html.toString()
            );
        }

        /**
         * Returns 404 when no shared file has this name or it no longer exists, and 500 when the
         * file cannot be opened; otherwise the zip is streamed as a chunked attachment.
         */
        private Response serveFile(String fileName) {
            File file = findFileByName(fileName);
            if (file != null && file.exists()) {
                try {
                    FileInputStream inputStream = new FileInputStream(file);
                    Response response = NanoHTTPD.newChunkedResponse(
                            Status.OK,
                            "application/zip",
                            inputStream
                    );
                    response.addHeader("Content-Disposition", "attachment; filename=\"" + file.getName() + "\"");
                    return response;
                } catch (IOException e) {
                    e.printStackTrace();
                    return NanoHTTPD.newFixedLengthResponse(
                            Status.INTERNAL_ERROR,
                            "text/plain",
                            getString(R.string.lanshare_file_read_error)
                    );
                }
            } else {
                return NanoHTTPD.newFixedLengthResponse(
                        Status.NOT_FOUND,
                        "text/plain",
                        getString(R.string.lanshare_file_not_found)
                );
            }
        }

        /**
         * Only files from the shared list can be returned, matched by exact name; if two paths
         * share a name, the first one in the list wins.
         */
        private File findFileByName(String fileName) {
            for (String path : zipPaths) {
                File file = new File(path);
                if (file.getName().equals(fileName)) {
                    return file;
                }
            }
            return null;
        }
    }

    void onWifiPermissionResult(Boolean isGranted) {
        if (permissionPurposeBar != null) {
            permissionPurposeBar.setVisibility(View.GONE);
        }
        // When granted the flow continues as if the permission had been there from the start; when
        // denied the button is turned into a link to the app settings.
        if (isGranted) {
            startLanShareIpAndServer();
        } else {
            Toast.makeText(this, getString(R.string.main_wifi_permission_denied), Toast.LENGTH_LONG).show();
            if (tvIpAddress != null) {
                tvIpAddress.setText(getString(R.string.lanshare_no_wifi_permission));
            }
            if (btnStopServer != null) {
                btnStopServer.setText(getString(R.string.lanshare_go_to_settings));
                btnStopServer.setOnClickListener(this::openAppSettingsFromCreateClick);
            }
        }
    }

    /**
     * Called through a post from onCreate so the request runs after the purpose bar is shown.
     */
    void requestWifiPermission() {
        wifiPermissionLauncher.launch(Manifest.permission.ACCESS_WIFI_STATE);
    }

    void stopServerFromCreateClick(View v) {
        stopServer();
        finish();
    }

    private void startLanShareIpAndServer() {
        String localIp = getLocalIpAddress();
        // Any of the returned messages or an all-zero address means there is no usable IP; the
        // message is shown and the button leads to the app settings instead of starting a server.
        if (localIp.startsWith(getString(R.string.lanshare_no_wifi_permission).substring(0, 4)) ||
                localIp.equals("0.0.0.0") || localIp.equals(getString(R.string.lanshare_connect_wifi))) {
            tvIpAddress.setText(localIp);
            Toast.makeText(this, localIp, Toast.LENGTH_LONG).show();
            btnStopServer.setText(getString(R.string.lanshare_go_to_settings));
            btnStopServer.setOnClickListener(this::openAppSettingsClick);
        } else {
            startFileServer(localIp);
            // The listener is set after startFileServer, so even while retries are pending the
            // button stops everything and closes the screen.
            btnStopServer.setOnClickListener(this::stopServerClick);
        }
    }

    private void setupLanShareBannerAd() {
        if (bannerContainer == null) {
            return;
        }
        // When this check returns true the container is emptied and hidden, and no ad is loaded.
        if (com.bumptech.glide.c_2.x0(this)) {
            bannerContainer.removeAllViews();
            bannerContainer.setVisibility(View.GONE);
            return;
        }
        bannerContainer.setVisibility(View.VISIBLE);
        DisplayMetrics dm = getResources().getDisplayMetrics();
        float density = dm.density;
        // The banner spans the screen width in dp with half that height. Example: 1080 pixels at
        // density 3 give 360 by 180 dp.
        float widthDp = dm.widthPixels / density;
        float heightDp = widthDp / 2f;
        CsjAdManager.getInstance().loadAndShowBannerExpressAd(this, bannerContainer, widthDp, heightDp);
    }

    private void startFileServer(String localIp) {
        int port = findAvailablePort();
        // No port in the range could be bound; the start is retried later while retries remain,
        // otherwise the screen closes.
        if (port == -1) {
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                Toast.makeText(LanShareActivity.this, getString(R.string.lanshare_server_start_failed),
                        Toast.LENGTH_SHORT).show();
                retryHandler.postDelayed(() -> retryStartFileServer(localIp), RETRY_DELAY_MS);
            } else {
                Toast.makeText(LanShareActivity.this, getString(R.string.lanshare_server_start_failed),
                        Toast.LENGTH_LONG).show();
                finish();
            }
            return;
        }
        actualPort = port;

        try {
            // A new server is created on the port found by the probe; if that start throws, the
            // retry path below handles it the same way as a failed port search.
            server = new FileServer(actualPort);
            server.start();

            // The shown text is the instruction line, the URL built from the Wi-Fi address and
            // chosen port, and a warning line.
            String serverUrl = getString(R.string.lanshare_access_instruction) + "\nhttp://" + localIp + ":" + actualPort + "\n" +
                    getString(R.string.lanshare_server_warning);
            tvIpAddress.setText(serverUrl);
        } catch (IOException e) {
            e.printStackTrace();
            if (retryCount < MAX_RETRY_COUNT) {
                retryCount++;
                Toast.makeText(LanShareActivity.this, getString(R.string.lanshare_server_start_failed),
                        Toast.LENGTH_SHORT).show();
                retryHandler.postDelayed(() -> retryStartFileServerLater(localIp), RETRY_DELAY_MS);
            } else {
                Toast.makeText(LanShareActivity.this, getString(R.string.lanshare_server_start_failed) + e.getMessage(),
                        Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    /**
     * Safe to call more than once and before any server exists; it also clears every pending retry
     * callback on the handler.
     */
    private void stopServer() {
        if (server != null) {
            server.stop();
        }
        if (retryHandler != null) {
            retryHandler.removeCallbacksAndMessages(null);
        }
    }
}
