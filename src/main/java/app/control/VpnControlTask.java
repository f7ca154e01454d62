/*
 * Runnable that calls the bridge's controlVpn with the action, engine path and config JSON on
 * whatever thread runs it. It then posts the result to the UI thread as DispatchTask kind 3 with
 * the callback id. The result is dropped when the bridge has no WebView or its context is not a
 * MainActivity.
 */
package app.control;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

public final class VpnControlTask implements Runnable {
    public final String callbackId;
    public final JsBridge host;
    public final String configJson;
    public final String action;
    public final String enginePath;

    public VpnControlTask(JsBridge host, String action, String enginePath, String configJson, String callbackId) {
        this.host = host;
        this.action = action;
        this.enginePath = enginePath;
        this.configJson = configJson;
        this.callbackId = callbackId;
    }

    @Override
    public final void run() {
        String result = host.controlVpn(action, enginePath, configJson);
        if (host.webView != null && (host.context instanceof MainActivity)) {
            ((MainActivity) host.context).runOnUiThread(new DispatchTask(host, callbackId, result, 3));
        }
    }
}
