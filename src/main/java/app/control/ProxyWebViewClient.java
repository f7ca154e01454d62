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

public final class ProxyWebViewClient extends BaseWebViewClient {
    public final ProxyWebState proxy;

    public ProxyWebViewClient(ProxyWebState proxyWebState) {
        this.proxy = proxyWebState;
    }

    @Override
    public final void onPageFinished(WebView webView, String url) {
        super.onPageFinished(webView, url);
        // Runs after every finished load, including reloads, so the page always gets the icon
        // loader again.
        this.proxy.injectIconLoader(webView);
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
        // Returning true cancels the original navigation, and loadUrl then loads the same URL in
        // this WebView instead of handing it to another app.
        webView.loadUrl(webResourceRequest.getUrl().toString());
        return true;
    }

    @SuppressWarnings("deprecation")
    @Override
    public final boolean shouldOverrideUrlLoading(WebView webView, String url) {
        // Older API levels call this String overload, so it must behave the same as the
        // request-based one.
        webView.loadUrl(url);
        return true;
    }

    @Override
    public final void onReceivedError(WebView webView, WebResourceRequest webResourceRequest, WebResourceError webResourceError) {
        super.onReceivedError(webView, webResourceRequest, webResourceError);
        // Subresource failures schedule nothing; only a failed main-frame load posts LoadErrorTask
        // after 2000 ms.
        if (webResourceRequest.isForMainFrame()) {
            // Retry the main page after a short delay
            this.proxy.handler.postDelayed(new androidx.activity.LoadErrorTask(4, this), 2000);
        }
    }

    @Override
    public final WebResourceResponse shouldInterceptRequest(WebView webView, WebResourceRequest webResourceRequest) {
        z0.PageHost host = this.proxy.host;
        // With no host set, nothing is intercepted and every request goes to the default handling.
        if (host != null) {
            String urlHost = webResourceRequest.getUrl().getHost();
            if ("app-icon.local".equals(urlHost) && "/__app_icon__".equals(webResourceRequest.getUrl().getPath())) {
                String packageName = webResourceRequest.getUrl().getQueryParameter("package");
                Context context = host.context;
                byte[] iconBytes = null;
                if (!(packageName == null || packageName.isEmpty())) {
                    try {
                        PackageManager packageManager = context.getPackageManager();
                        // lastUpdateTime is part of the key, so an app update gives a new key,
                        // e.g. p:12345 becomes p:67890, and the old icon is not reused.
                        String cacheKey = packageName + ":" + AppInfoCache.getPackageInfoCompat(packageManager, packageName).lastUpdateTime;
                        LruCache<String, byte[]> cache = AppInfoCache.iconBytesCache;
                        // The lock covers only get and put, so two threads can both render the
                        // same icon; the later put simply replaces the earlier one.
                        synchronized (cache) {
                            iconBytes = cache.get(cacheKey);
                        }
                        if (iconBytes == null) {
                            Drawable icon = packageManager.getApplicationIcon(packageName);
                            // The drawable is scaled into a fixed 64x64 ARGB bitmap whatever its
                            // own size. PNG is lossless, so the quality value 100 has no effect.
                            Bitmap bitmap = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
                            Canvas canvas = new Canvas(bitmap);
                            icon.setBounds(0, 0, 64, 64);
                            icon.draw(canvas);
                            ByteArrayOutputStream png = new ByteArrayOutputStream();
                            // A failed compress leaves iconBytes null and nothing is cached, so
                            // the request gets a 404 and a later request tries again.
                            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, png)) {
                                bitmap.recycle();
                            } else {
                                iconBytes = png.toByteArray();
                                bitmap.recycle();
                                synchronized (cache) {
                                    cache.put(cacheKey, iconBytes);
                                }
                            }
                        }
                    } catch (Exception e) {
                    }
                }
                if (iconBytes == null) {
                    // The no-store header keeps a missing icon from being cached, while a found
                    // icon may be cached for an hour.
                    return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found", Collections.singletonMap("Cache-Control", "no-store"), new ByteArrayInputStream(new byte[0]));
                } else {
                    return new WebResourceResponse("image/png", null, 200, "OK", Collections.singletonMap("Cache-Control", "public, max-age=3600"), new ByteArrayInputStream(iconBytes));
                }
            } else if (urlHost != null && urlHost.equals("127.0.0.1")) {
                try {
                    String path = webResourceRequest.getUrl().getPath();
                    // Examples: / and /app map to web/index.html, and /css/a.css maps to
                    // web/css/a.css.
                    if (path == null || path.isEmpty() || path.equals("/") || path.equals("/app")) {
                        path = "/index.html";
                    }
                    if (path.startsWith("/")) {
                        path = path.substring(1);
                    }
                    if (path.equals("app")) {
                        path = "index.html";
                    }
                    String assetPath = "web/".concat(path);
                    InputStream stream = host.context.getAssets().open(assetPath);
                    // The MIME type is chosen from the path by PageHost.mimeType, and the text
                    // encoding is always given as UTF-8.
                    return new WebResourceResponse(z0.PageHost.mimeType(path), "UTF-8", stream);
                } catch (IOException e) {
                    try {
                        // A missing asset gets index.html as text/html; if that also fails, the
                        // request falls through to the default handling.
                        InputStream stream = host.context.getAssets().open("web/index.html");
                        return new WebResourceResponse("text/html", "UTF-8", stream);
                    } catch (IOException ignored) {
                    }
                }
            }
        }
        return super.shouldInterceptRequest(webView, webResourceRequest);
    }
}
