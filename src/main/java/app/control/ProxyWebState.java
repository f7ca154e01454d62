/*
 * Shared state for the proxy WebView: the view itself, a handler for delayed work, and a mutable
 * page host read by ProxyWebViewClient. Also runs the bundled icon-loader script in the page.
 */
package app.control;

import android.os.Handler;
import android.webkit.WebView;

import com.laoyu.proxy.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public final class ProxyWebState {
    public final WebView webView;
    public z0.PageHost host;
    public final Handler handler;

    public ProxyWebState(WebView webView) {
        this.webView = webView;
        // The no-argument Handler binds to the constructing thread's Looper, so this must be built
        // on a thread that has one, normally the UI thread.
        handler = new Handler();
    }

    // Runs the bundled app icon loader script in the loaded page
    void injectIconLoader(WebView webView) {
        try {
            StringBuilder sb = new StringBuilder();
            // The raw resource is decoded as UTF-8 in 2048-char chunks. Both streams close even if
            // reading fails.
            try (InputStream stream = webView.getContext().getResources().openRawResource(R.raw.app_icon_loader);
                 InputStreamReader reader = new InputStreamReader(stream, "UTF-8")) {
                char[] buf = new char[2048];
                int len;
                while ((len = reader.read(buf)) != -1) {
                    sb.append(buf, 0, len);
                }
            }
            // Any I/O or runtime failure is swallowed, so the page simply runs without the script.
            webView.evaluateJavascript(sb.toString(), null);
        } catch (IOException | RuntimeException e) {
        }
    }
}
