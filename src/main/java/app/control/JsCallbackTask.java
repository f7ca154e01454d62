/*
 * Runnable that acts on the bridge's WebView by kind. Kind 0 calls window.onConfigUpdated, 1
 * clears the cache (disk files included) and reloads, and any other kind calls
 * window.onLinesUpdated.
 */
package app.control;

import com.ly.proxy.JsBridge;

/** WebView 回调任务（onConfigUpdated / 清缓存并重载 / onLinesUpdated）。 */
public final class JsCallbackTask implements Runnable {
    public final int kind;
    public final JsBridge webBridge;
    public JsCallbackTask(JsBridge webBridge, int kind) { this.webBridge = webBridge; this.kind = kind; }
    @Override public void run() {
        switch (kind) {
            case 0:
                try {
                    // The typeof guard turns a missing page handler into a no-op, and exceptions
                    // from the call are swallowed.
                    webBridge.webView.evaluateJavascript(
                            "javascript:if(typeof window.onConfigUpdated === 'function') { window.onConfigUpdated(); }",
                            null);
                } catch (Exception e) {
                }
                break;
            case 1:
                // This branch has no try, unlike the other two, so a failure here propagates out
                // of run.
                webBridge.webView.clearCache(true);
                webBridge.webView.reload();
                break;
            default:
                try {
                    webBridge.webView.evaluateJavascript(
                            "javascript:if(typeof window.onLinesUpdated === 'function') { window.onLinesUpdated(); }",
                            null);
                } catch (Exception e) {
                }
        }
    }
}
