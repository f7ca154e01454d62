/*
 * Runs one of three startup steps for MainActivity, chosen by kind. Kind 0 wires a JsBridge into
 * the WebView, clears the cache, loads the home URL and queues kind 1 on the UI thread; it also
 * starts the remote API server when the feature flag is set. Kind 1 swaps the splash view for the
 * WebView. Any other kind runs a battery status check.
 */
package app.control;

import android.view.View;

import tasks.UiMessageTask;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;
import com.ly.proxy.RemoteApiServer;

public final class StartupTask implements Runnable {

    public final int kind;
    public final MainActivity activity;

    public StartupTask(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MainActivity a = this.activity;
                // Setup runs only while the activity is not marked initialized.
                if (!a.initialized) {
                    JsBridge bridge = new JsBridge(a, a.webView, a.vpnController, a.updateManager, a.serverState);
                    a.jsBridge = bridge;
                    // Registering the bridge before loadUrl lets the loaded page reach it as
                    // window.Android, because interfaces take effect on the next page load.
                    a.proxyWebState.webView.addJavascriptInterface(bridge, "Android");
                    a.updateManager.callback = new PermissionCallback(a, 3);
                    // Clearing the cache with disk files included makes the home page load fresh
                    // from the network.
                    a.proxyWebState.webView.clearCache(true);
                    a.proxyWebState.webView.loadUrl(a.homeUrl);
                    // The view swap is queued to the UI thread, because visibility changes must
                    // happen there.
                    a.runOnUiThread(new StartupTask(a, 1));
                    if (FeatureFlags.remoteApiEnabled) {
                        try {
                            a.remoteApiServer = new RemoteApiServer(a, a.vpnController);
                            a.remoteApiServer.startServer();
                        } catch (Exception e) {
                            // A failed server start is reported through UiMessageTask kind 3 on
                            // the UI thread, and the rest of startup is unaffected.
                            a.runOnUiThread(new UiMessageTask(3, a, e));
                        }
                    }
                }
                break;
            }
            case 1: {
                MainActivity a = this.activity;
                a.splashView.setVisibility(View.GONE);
                a.webView.setVisibility(View.VISIBLE);
                break;
            }
            default: {
                MainActivity a = this.activity;
                new BatteryStatusChecker(a).check(true);
                break;
            }
        }
    }
}
