/*
 * Robolectric tests of app launch. The splash stays up until the cloud data arrives; then the
 * WebView shows the local page with the JavaScript bridge. setUp writes a minimal cloud answer and
 * runs the activity through its lifecycle. It continues only once the page has run the app-icon
 * loader script. The tests then check what was served, how the WebViewClient intercepts local and
 * icon requests, and the retry screen after a main-frame error.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebViewClient;
import com.laoyu.proxy.R;
import engine.Engine;
import host.Host;
import host.ShadowWebViewHost;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Map;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private ShadowWebViewHost web;
    private WebViewClient client;
    private String loader;

    @Before
    public void start() throws Exception {
        Host.reset();
        Path cloud = Files.createTempFile("cloud", ".json");
        Files.writeString(cloud, "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{},\"Version\":\"0.0.1\"}}");
        System.setProperty("engine.cloudFile", cloud.toString());
        // Only create() runs at this point, so the splash and hidden WebView can be checked before
        // start and resume.
        controller = Robolectric.buildActivity(MainActivity.class).create();
        a = controller.get();
        // the splash shows until the cloud data is in
        assertEquals(View.VISIBLE, a.splashView.getVisibility());
        assertEquals(View.GONE, a.webView.getVisibility());
        controller.start().postCreate(null).resume().visible();
        web = Shadow.extract(a.webView);
        client = web.getWebViewClient();
        loader = read(a.getResources().openRawResource(R.raw.app_icon_loader));
        // SCRIPTS collects scripts the shadow WebView evaluated. Finding the loader's exact text
        // there is taken as the page having loaded.
        Host.until(() -> ShadowWebViewHost.SCRIPTS.contains(loader), 10_000);
    }

    @After
    public void stop() {
        controller.destroy();
        System.clearProperty("engine.cloudFile");
    }

    @Test
    public void appStartsOnThePageWithTheBridge() {
        assertTrue(Engine.androidPackages().contains("com.tencent.mm"));   // MyApplication installed the rule assets
        assertEquals(View.GONE, a.splashView.getVisibility());
        assertEquals(View.VISIBLE, a.webView.getVisibility());
        // The main frame is served under a loopback host, and its body comes from assets.
        assertEquals("http://127.0.0.1/app", web.getServedUrl());
        assertEquals("text/html", web.getServedMime());
        assertTrue(web.getServedSize() > 0);
        assertTrue(web.getJavascriptInterface("Android") instanceof JsBridge);
    }

    @Test
    public void localRequestsAreServedFromAssets() throws Exception {
        String index = read(a.getAssets().open("web/index.html"));
        // Each of these paths, the stylesheet path included, answers with index.html as text/html.
        for (String path : new String[] {"/app", "/", "/css/x.css", "/index.html"}) {
            WebResourceResponse r = client.shouldInterceptRequest(a.webView, request("http://127.0.0.1" + path));
            assertEquals(path, "text/html", r.getMimeType());
            assertEquals(path, index, read(r.getData()));
        }
        PackageInfo game = new PackageInfo();
        game.packageName = "com.example.game";
        shadowOf(a.getPackageManager()).installPackage(game);
        // This installs a fake package with a solid red icon, so the icon endpoint has something
        // to render.
        shadowOf(a.getPackageManager()).setApplicationIcon(game.packageName, new ColorDrawable(Color.RED));
        WebResourceResponse icon = client.shouldInterceptRequest(a.webView,
                request("https://app-icon.local/__app_icon__?package=com.example.game"));
        assertEquals(200, icon.getStatusCode());
        assertEquals("image/png", icon.getMimeType());
        Bitmap b = BitmapFactory.decodeStream(icon.getData());
        assertNotNull(b);
        // The icon comes back as a 64 by 64 PNG, even though a ColorDrawable has no size of its
        // own.
        assertEquals(64, b.getWidth());
        assertEquals(64, b.getHeight());
        WebResourceResponse none = client.shouldInterceptRequest(a.webView,
                request("https://app-icon.local/__app_icon__?package=no.such.app"));
        // An unknown package gets a 404 response instead of null, so the WebView does not go on to
        // fetch the made-up host itself.
        assertEquals(404, none.getStatusCode());
    }

    @Test
    public void mainFrameErrorShowsRetryAndRetryReloads() {
        client.onReceivedError(a.webView, request(a.homeUrl), new WebResourceError() {
            @Override public int getErrorCode() { return WebViewClient.ERROR_CONNECT; }
            @Override public CharSequence getDescription() { return "refused"; }
        });
        // Idling the main looper for two seconds lets posted error handling run before the retry
        // view is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.VISIBLE, a.open_url.getVisibility());
        // Clearing SCRIPTS means the loader's next appearance proves a new load, not the one from
        // setUp.
        ShadowWebViewHost.SCRIPTS.clear();
        a.findViewById(R.id.retryButton).performClick();
        assertEquals(View.GONE, a.open_url.getVisibility());
        Host.until(() -> ShadowWebViewHost.SCRIPTS.contains(loader), 5_000);   // the page loaded again
        assertEquals(a.homeUrl, web.getServedUrl());
    }

    private static String read(InputStream in) throws java.io.IOException {
        // try (in) closes each stream after it is read, for asset streams and response bodies
        // alike.
        try (in) {
            return new String(in.readAllBytes(), java.nio.charset.StandardCharsets.UTF_8);
        }
    }

    private static WebResourceRequest request(String url) {
        return new WebResourceRequest() {
            @Override public Uri getUrl() { return Uri.parse(url); }
            // Every request built here reports itself as main-frame, so the error test passes a
            // failure of the page itself.
            @Override public boolean isForMainFrame() { return true; }
            @Override public boolean isRedirect() { return false; }
            @Override public boolean hasGesture() { return false; }
            @Override public String getMethod() { return "GET"; }
            @Override public Map<String, String> getRequestHeaders() { return Map.of(); }
        };
    }
}
