/*
 * Hosts the launcher screen and wires its parts together in onCreate. It finds the views, sets up
 * the WebView and its client, and builds the region manager, VPN starter, updater, battery checker
 * and status listener. It then registers the result launchers, asks for permissions and starts the
 * cloud load on a background thread. Once the region is allowed, applyCloudConfig() does the
 * one-time startup, refreshUi() follows with the version prompt and the battery check, and
 * onDestroy() undoes the registrations that outlive the screen.
 */
package com.ly.proxy;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import app.control.BatteryStatusChecker;
import app.control.ClickAction;
import app.control.PermissionCallback;
import app.control.PermissionResultHandler;
import app.control.ProxyWebState;
import app.control.ProxyWebViewClient;
import app.control.StartupTask;
import app.control.StatusListener;
import app.control.VpnPermissionHelper;
import app.control.VpnStarter;

import com.laoyu.proxy.R;

import org.json.JSONObject;

/**
 * The launcher screen: a splash while the cloud data loads, then the local page in a WebView with
 * the Android bridge, or the region notice when the cloud data restricts this region.
 */
public class MainActivity extends ComponentActivity {
    /** The software name the cloud data and cloud rules are asked for. */
    public static final String SOFTWARE_NAME = "示例安卓版";

    public WebView webView;
    public View splashView;
    public ProxyWebState proxyWebState;
    public String homeUrl = "http://127.0.0.1/app";
    public boolean initialized;
    public JsBridge jsBridge;
    public RegionNoticeManager serverState;
    public VpnStarter vpnController;
    public ApkUpdater updateManager;
    public RemoteApiServer remoteApiServer;
    public BatteryStatusChecker batteryChecker;
    public VpnPermissionHelper vpnPermissionHelper;
    public ActivityResultLauncher<Intent> batterySettingsLauncher;
    public StatusListener statusListener;
    /**
     * These flags are volatile, so a value written on one thread is seen on others without
     * locking.
     */
    public volatile boolean regionRestricted;
    public volatile boolean cloudConfigReady;
    public volatile boolean closing;

    public View buttonPage;
    public View ip_details_layout;
    public TextView cloud_status_text;
    public TextView ip_text;
    public TextView region_text;
    public View status_layout;
    public View open_url;
    public View loadding_view;
    public TextView statusTextView;
    public TextView statusDetailTextView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        webView = findViewById(R.id.webView);
        splashView = findViewById(R.id.splashView);
        buttonPage = findViewById(R.id.buttonPage);
        ip_details_layout = findViewById(R.id.ip_details_layout);
        cloud_status_text = findViewById(R.id.cloud_status_text);
        ip_text = findViewById(R.id.ip_text);
        region_text = findViewById(R.id.region_text);
        status_layout = findViewById(R.id.status_layout);
        open_url = findViewById(R.id.open_url);
        loadding_view = findViewById(R.id.loadding_view);
        statusTextView = findViewById(R.id.statusTextView);
        statusDetailTextView = findViewById(R.id.statusDetailTextView);
        findViewById(R.id.retryButton).setOnClickListener(new ClickAction(0, this));
        findViewById(R.id.exitButton).setOnClickListener(new ClickAction(1, this));

        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        // The page host and the WebView client share one ProxyWebState, so both work on the same
        // WebView.
        proxyWebState = new ProxyWebState(webView);
        proxyWebState.host = new z0.PageHost(this);
        webView.setWebViewClient(new ProxyWebViewClient(proxyWebState));

        serverState = new RegionNoticeManager(this, SOFTWARE_NAME);
        // Results from the region manager, the cloud load and the launchers come back through
        // these handler objects, each picked by its kind number.
        serverState.callback = new PermissionResultHandler(this, 2);
        serverState.cloudService.statusViewHolder = new PermissionCallback(this, 0);
        vpnController = new VpnStarter(this, getString(R.string.app_name));
        updateManager = new ApkUpdater(this);
        batteryChecker = new BatteryStatusChecker(this);
        statusListener = new StatusListener(this);
        // CloudRulesManager.listeners is static, so this listener is removed again in onDestroy.
        // Otherwise it would keep this activity reachable.
        CloudRulesManager.listeners.add(statusListener);

        vpnPermissionHelper = new VpnPermissionHelper(this);
        // All four launchers are registered during onCreate, because AndroidX only allows
        // registerForActivityResult before the activity is started.
        vpnPermissionHelper.vpnPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new PermissionCallback(this, 1));
        vpnPermissionHelper.notificationPermissionLauncher = registerForActivityResult(
                new ActivityResultContracts.RequestPermission(), new PermissionResultHandler(this, 1));
        vpnPermissionHelper.settingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new PermissionCallback(this, 2));
        batterySettingsLauncher = registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(), new PermissionResultHandler(this, 0));
        // The VPN permission is requested here only when requestNotificationPermission() returns
        // false.
        if (!vpnPermissionHelper.requestNotificationPermission()) {
            vpnPermissionHelper.requestVpnPermission();
        }

        // The cloud data is loaded on its own thread named cloud-load, because CloudService.load
        // calls the engine synchronously. The result reaches this screen through CloudLoadCallback
        // and MainRegionListener.
        new Thread(new CloudServiceStartTask(serverState.cloudService, this, SOFTWARE_NAME,
                new CloudLoadCallback(serverState, new MainRegionListener(this))), "cloud-load").start();
    }

    /**
     * The cloud data allows this region: set up the bridge, the page and the HTTP API once, and
     * have the service prepare the cloud rules before acceleration is asked for.
     */
    public void applyCloudConfig() {
        // The initialized guard makes the startup and the PREPARE_CLOUD request run once, however
        // often the cloud data is applied.
        if (!initialized) {
            new StartupTask(this, 0).run();
            initialized = true;
            Intent prepare = new Intent(this, MyVpnService.class).setAction("com.ly.proxy.action.PREPARE_CLOUD");
            // The prepare request carries the software name so the service fetches cloud rules for
            // the same name the cloud data was loaded for.
            ContextCompat.startForegroundService(this, prepare.putExtra("cloudSoftwareName", SOFTWARE_NAME));
        }
    }

    /** Tells the page of a newer version named by the cloud data, then runs the battery check. */
    public void refreshUi() {
        try {
            // A parse failure, such as an empty responseJson, is swallowed so the battery check
            // below still runs.
            JSONObject data = new JSONObject(serverState.responseJson).optJSONObject("Data");
            String version = data == null ? "" : data.optString("Version", "");
            if (jsBridge != null && isNewer(version, BuildConfig.VERSION_NAME)) {
                // data cannot be null here, because a null data gives an empty version and isNewer
                // returns false for that.
                new JsBridgeCallback(jsBridge).onUpdateNeeded(version, data.optString("Changelog", ""));
            }
        } catch (Exception ignored) {
        }
        batteryChecker.check(false);
    }

    /** Compares dotted version numbers part by part; a missing part counts as 0. */
    public static boolean isNewer(String version, String current) {
        if (version == null || version.trim().isEmpty()) {
            return false;
        }
        // Each part is compared as an integer, so "1.2.10" beats "1.2.9" at the third part, while
        // "1.0" against "1.0.0" ties at every part and returns false.
        String[] a = version.trim().split("\\.");
        String[] b = current.split("\\.");
        for (int i = 0; i < Math.max(a.length, b.length); i++) {
            int x = i < a.length ? parse(a[i]) : 0;
            int y = i < b.length ? parse(b[i]) : 0;
            if (x != y) {
                return x > y;
            }
        }
        return false;
    }

    private static int parse(String part) {
        try {
            // Non-digits are stripped first, so "3-beta" counts as 3. A part left empty or too
            // large for an int throws and counts as 0.
            return Integer.parseInt(part.replaceAll("\\D", ""));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public void reloadPage() {
        webView.loadUrl(homeUrl);
    }

    @Override
    protected void onDestroy() {
        // closing is set first, before the listener, the HTTP API and the scheduler are stopped.
        closing = true;
        CloudRulesManager.listeners.remove(statusListener);
        // remoteApiServer is only set when the HTTP API was started, so it can still be null here.
        if (remoteApiServer != null) {
            remoteApiServer.stopServer();
        }
        // shutdownNow stops the region manager's periodic refresh, and the null check covers a
        // scheduler that was never created.
        if (serverState.scheduler != null) {
            serverState.scheduler.shutdownNow();
        }
        super.onDestroy();
    }
}
