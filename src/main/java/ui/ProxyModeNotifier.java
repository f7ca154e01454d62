package ui;

import com.ly.proxy.JsBridge;

/** Kind 1 tells the page the new proxy mode through window.onProxyModeChanged, if it has one. */
public final class ProxyModeNotifier implements Runnable {
    public final int mode;
    public final int kind;
    public final JsBridge bridge;

    public ProxyModeNotifier(int mode, int kind, JsBridge bridge) {
        this.mode = mode;
        this.kind = kind;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            bridge.webView.evaluateJavascript(String.format(
                    "javascript:if(typeof window.onProxyModeChanged === 'function') { window.onProxyModeChanged(%d); }", mode), null);
        } catch (Exception ignored) {
        }
    }
}
