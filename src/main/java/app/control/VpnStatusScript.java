/*
 * Runnable that calls window.onVpnStatusChanged(true or false) in the bridge's WebView if the page
 * defines it. The leading javascript: acts as a label in the script, and any error is swallowed.
 */
package app.control;

import com.ly.proxy.JsBridge;

public final class VpnStatusScript implements Runnable {
    public final boolean connected;
    public final JsBridge host;

    public VpnStatusScript(JsBridge host, boolean connected) {
        this.host = host;
        this.connected = connected;
    }

    @Override
    public final void run() {
        try {
            String script = String.format("javascript:if(typeof window.onVpnStatusChanged === 'function') { window.onVpnStatusChanged(%b); }", connected);
            host.webView.evaluateJavascript(script, null);
        } catch (Exception e) {
        }
    }
}
