package app.control;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

/**
 * Runs the VPN control call and hands its result to the page callback on the UI thread.
 */
public final class VpnControlTask implements Runnable {
    public final String callbackId;
    public final JsBridge host;
    public final String password;
    public final String server;
    public final String user;

    public VpnControlTask(JsBridge jsBridge, String str, String str2, String str3, String str4) {
        this.host = jsBridge;
        this.server = str;
        this.user = str2;
        this.password = str3;
        this.callbackId = str4;
    }

    @Override
    public final void run() {
        JsBridge jsBridge = this.host;
        String str = this.server;
        String str2 = this.user;
        String str3 = this.password;
        String str4 = this.callbackId;
        String controlVpn = jsBridge.controlVpn(str, str2, str3);
        // The result is dropped when there is no WebView or the context is not the main activity,
        // because the UI-thread hop goes through that activity.
        if (jsBridge.webView != null && (jsBridge.context instanceof MainActivity)) {
            ((MainActivity) jsBridge.context).runOnUiThread(new DispatchTask(jsBridge, str4, controlVpn, 3));
        }
    }
}
