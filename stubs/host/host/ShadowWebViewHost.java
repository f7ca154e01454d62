// Host stand-in: WebView shadow standing in for the renderer. loadUrl asks the WebViewClient for the main
// frame (shouldInterceptRequest), records what was served and calls onPageStarted/onPageFinished;
// evaluateJavascript records every script sent to the page.
package host;

import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import java.io.InputStream;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowWebView;

@Implements(WebView.class)
public class ShadowWebViewHost extends ShadowWebView {
    /** Every script any WebView was asked to evaluate, in order. */
    public static final List<String> SCRIPTS = new CopyOnWriteArrayList<>();
    /** When true, each script is also printed as "JS> script". */
    public static volatile boolean print;

    @RealObject private WebView view;
    private volatile String servedUrl, servedMime;
    private volatile long servedSize = -1;

    @Implementation
    @Override
    protected void loadUrl(String url) {
        loadUrl(url, null);
    }

    @Implementation
    @Override
    protected void loadUrl(String url, Map<String, String> headers) {
        super.loadUrl(url, headers);
        new Handler(Looper.getMainLooper()).post(() -> render(url, headers));
    }

    private void render(String url, Map<String, String> headers) {
        WebViewClient client = getWebViewClient();
        if (client == null) return;
        client.onPageStarted(view, url, (Bitmap) null);
        WebResourceResponse r = client.shouldInterceptRequest(view, new MainFrameRequest(url, headers));
        long size = -1;
        String mime = null;
        if (r != null) {
            mime = r.getMimeType();
            try (InputStream in = r.getData()) {
                if (in != null) {
                    size = 0;
                    byte[] buf = new byte[8192];
                    for (int n; (n = in.read(buf)) > 0; ) size += n;
                }
            } catch (Exception e) {
                size = -1;
            }
        }
        servedUrl = url;
        servedMime = mime;
        servedSize = size;
        client.onPageFinished(view, url);
    }

    @Implementation
    @Override
    protected void evaluateJavascript(String script, ValueCallback<String> callback) {
        SCRIPTS.add(script);
        if (print) System.out.println("JS> " + script);
        super.evaluateJavascript(script, callback);
    }

    /** URL of the last page the client served (after loadUrl ran). */
    public String getServedUrl() { return servedUrl; }
    /** MIME type shouldInterceptRequest answered for the last page, null if it answered null. */
    public String getServedMime() { return servedMime; }
    /** Body size in bytes of the last served page, -1 if shouldInterceptRequest answered null. */
    public long getServedSize() { return servedSize; }

    /** The main-frame GET request a renderer sends for loadUrl. */
    static final class MainFrameRequest implements WebResourceRequest {
        private final Uri uri;
        private final Map<String, String> headers;

        MainFrameRequest(String url, Map<String, String> headers) {
            this.uri = Uri.parse(url);
            this.headers = headers == null ? Collections.emptyMap() : headers;
        }

        @Override public Uri getUrl() { return uri; }
        @Override public boolean isForMainFrame() { return true; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return headers; }
    }
}
