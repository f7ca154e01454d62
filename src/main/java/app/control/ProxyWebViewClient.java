package app.control;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.LruCache;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

/**
 * Serves app icons and bundled web assets to the WebView and keeps all navigation inside it.
 */
public final class ProxyWebViewClient extends BaseWebViewClient {
    public final ProxyWebState proxy;

    public ProxyWebViewClient(ProxyWebState proxyWebState) {
        this.proxy = proxyWebState;
    }

    @Override
    public final void onPageFinished(WebView webView, String str) {
        super.onPageFinished(webView, str);
        // This runs after every page load, so the icon loader script is injected again on each
        // navigation.
        this.proxy.injectIconLoader(webView);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Loading the URL here and returning true keeps links in this WebView instead of handing
        // them to another app.
        webView.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String str) {
        webView.loadUrl(str);
        return true;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        if (webResourceRequest.isForMainFrame()) {
            // Retry the main page after a short delay
            this.proxy.handler.postDelayed(new androidx.activity.h_2(4, this), 2000);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        z0.t tVar = this.proxy.host;
        // Without a host, every request goes to the default handling.
        if (tVar != null) {
            String str = webResourceRequest.getUrl().getHost();
            // Icon requests take the form app-icon.local/__app_icon__?package=<name>. Any other
            // path on that host goes to the default handling.
            if ("app-icon.local".equals(str) && "/__app_icon__".equals(webResourceRequest.getUrl().getPath())) {
                String queryParameter = webResourceRequest.getUrl().getQueryParameter("package");
                Context context = (Context) tVar.b;
                byte[] bArr = null;
                if (!(queryParameter == null || queryParameter.isEmpty())) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        // The cache key includes the package's last update time, so an updated app
                        // gets a freshly rendered icon.
                        String str2 = queryParameter + ":" + AppInfoCache.getPackageInfoCompat(packageManager, queryParameter).lastUpdateTime;
                        LruCache lruCache = AppInfoCache.iconBytesCache;
                        // The cache is locked around each get and put, but rendering happens
                        // outside the lock, so two concurrent requests may both render the same
                        // icon.
                        synchronized (lruCache) {
                            bArr = (byte[]) lruCache.get(str2);
                        }
                        if (bArr == null) {
                            Drawable loadIcon = packageManager.getApplicationIcon(queryParameter);
                            // Every icon is drawn into a fixed 64 by 64 bitmap and stored as PNG.
                            Bitmap createBitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(createBitmap);
                            loadIcon.setBounds(0, 0, 64, 64);
                            loadIcon.draw(canvas);
                            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
                            if (!createBitmap.compress(Bitmap.CompressFormat.PNG, 100, byteArrayOutputStream)) {
                                // The bitmap is recycled on both paths. Only a successful PNG is
                                // cached.
                                createBitmap.recycle();
                            } else {
                                bArr = byteArrayOutputStream.toByteArray();
                                createBitmap.recycle();
                                synchronized (lruCache) {
                                    lruCache.put(str2, bArr);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                WebResourceResponse webResourceResponse;
                // An empty package name, an unknown package or a render failure all produce an
                // empty 404 marked not to be stored.
                if (bArr == null) {
                    webResourceResponse = new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                } else {
                    // The page may cache an icon for one hour, which is 3600 seconds.
                    webResourceResponse = new WebResourceResponse("image/png", null, 200, "OK", Collections.singletonMap("Cache-Control", "public, max-age=3600"), new ByteArrayInputStream(bArr));
                }
                return webResourceResponse;
            } else if (str != null && str.equals("127.0.0.1")) {
                try {
                    String str2 = webResourceRequest.getUrl().getPath();
                    // Empty, "/" and "/app" all map to index.html. For example, "/css/a.css" maps
                    // to the asset web/css/a.css.
                    if (str2 == null || str2.isEmpty() || str2.equals("/") || str2.equals("/app")) {
                        str2 = "/index.html";
                    }
                    if (str2.startsWith("/")) {
                        str2 = str2.substring(1);
                    }
                    if (str2.equals("app")) {
                        str2 = "index.html";
                    }
                    String assetPath = "web/".concat(str2);
                    InputStream stream = ((Context) tVar.b).getAssets().open(assetPath);
                    return new WebResourceResponse(z0.t.a(str2), "UTF-8", stream);
                } catch (IOException e2) {
                    try {
                        InputStream stream = ((Context) tVar.b).getAssets().open("web/index.html");
                        return new WebResourceResponse("text/html", "UTF-8", stream);
                    } catch (IOException unused) {
                    }
                }
            }
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }
}
