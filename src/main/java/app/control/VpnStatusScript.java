package app.control;

import com.ly.proxy.JsBridge;

/**
 * Sends the connection state to the page's onVpnStatusChanged, if the page defines one.
 */
public final class VpnStatusScript implements Runnable {
    public final boolean connected;
    public final JsBridge host;

    public VpnStatusScript(JsBridge jsBridge, boolean z) {
        this.host = jsBridge;
        this.connected = z;
    }

    @Override
    public final void run() {
        JsBridge jsBridge = this.host;
        boolean z = this.connected;
        try {
            String format = String.format("javascript:if(typeof window.onVpnStatusChanged === 'function') { window.onVpnStatusChanged(%b); }", new Object[]{Boolean.valueOf(z)});
            // Failures, including a null WebView, are ignored.
            jsBridge.webView.evaluateJavascript(format, null);
        } catch (Exception e) {
        }
    }
}
