/*
 * Drives the page-facing JsBridge of a freshly launched MainActivity and checks its JSON answers.
 * Before each test, Host is reset, a cloud answer is written to a temporary file whose path goes
 * into the engine.cloudFile property, and the activity is set up; the test then waits until
 * jsBridge is assigned. Each bridge call returns a JSON string carrying a success flag and usually
 * a data field, which ok and refused parse and assert. Icon URLs handed out by the bridge are not
 * fetched over the network but through the activity's own WebViewClient, using a request built as
 * a dynamic proxy.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;

import app.control.AppInfoCache;
import host.Host;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The page's data calls through the bridge of the started app. */
@RunWith(RobolectricTestRunner.class)
public class PageDataTest {
    /**
     * TemporaryFolder creates the files whose paths are passed through system properties and
     * deletes them after each test.
     */
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity a;
    private JsBridge bridge;

    @Before
    public void start() throws Exception {
        Host.reset();
        // The property has to be set before setup, because the launch reads its cloud answer from
        // this file.
        System.setProperty("engine.cloudFile", file("{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{}}}"));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        a = controller.get();
        // jsBridge may be assigned only after setup returns, so the test polls for it for up to
        // 10000 ms before using it.
        Host.until(() -> a.jsBridge != null, 10000);
        bridge = a.jsBridge;
    }

    @After
    public void stop() {
        // System properties are JVM-wide, so both are cleared here; otherwise they would reach
        // later tests. engine.adFile is set by only one test, but clearing it when it is unset is
        // harmless.
        controller.destroy();
        System.clearProperty("engine.cloudFile");
        System.clearProperty("engine.adFile");
    }

    /**
     * Returns the path of a new temporary file holding text, ready to be used as a property value.
     */
    private String file(String text) throws Exception {
        File f = tmp.newFile();
        Files.writeString(f.toPath(), text);
        return f.getPath();
    }

    /**
     * Parses the answer and asserts success is true, passing the raw answer as the failure
     * message, then returns the object so callers can read data. An answer that is not JSON fails
     * with a JSONException.
     */
    private static JSONObject ok(String answer) throws Exception {
        JSONObject o = new JSONObject(answer);
        assertTrue(answer, o.getBoolean("success"));
        return o;
    }

    private static void refused(String answer) throws Exception {
        assertFalse(answer, new JSONObject(answer).getBoolean("success"));
    }

    /**
     * In getSavedLines the data field is a string that itself holds a JSON array, so it is parsed
     * a second time.
     */
    private JSONArray lines() throws Exception {
        return new JSONArray(ok(bridge.getSavedLines()).getString("data"));
    }

    /**
     * Waits until the clock moves past the millisecond this call started in, so two saves in a row
     * get different ids. The single-quoted keys are accepted by org.json's lenient parser.
     */
    private String save(int port) throws Exception {
        long before = System.currentTimeMillis();
        Host.until(() -> System.currentTimeMillis() > before, 1000); // a line's id is its save time in ms
        return ok(bridge.saveLine("{'type':'socks5','ip':'127.0.0.1','port':" + port + "}")).getJSONObject("data").getString("id");
    }

    /** What the app's WebViewClient serves for url. */
    private WebResourceResponse fetch(String url) {
        // The proxy returns Uri.parse(url) for getUrl and null for every other method, so only the
        // URL of the request carries a value.
        WebResourceRequest request = (WebResourceRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {WebResourceRequest.class}, (p, m, args) -> "getUrl".equals(m.getName()) ? Uri.parse(url) : null);
        return shadowOf(a.webView).getWebViewClient().shouldInterceptRequest(a.webView, request);
    }

    private String testLine(int port) throws Exception {
        // Returns the data.result text of testLine, which starts with a connect-success or
        // connect-failure phrase.
        return ok(bridge.testLine("{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":" + port + "}")).getJSONObject("data").getString("result");
    }

    @Test
    public void savedLinesAreSavedListedUpdatedAndDeleted() throws Exception {
        // Robolectric gives each test fresh app storage, so the list starts empty.
        assertEquals(0, lines().length());
        String first = save(1081);
        String second = save(1082);
        JSONArray saved = lines();
        assertEquals(2, saved.length());
        // Lines are listed in save order: the first save comes first.
        assertEquals(first, saved.getJSONObject(0).getString("id"));
        assertTrue(saved.getJSONObject(1).getLong("savedTime") > 0);
        ok(bridge.updateLine("{'id':'" + second + "','type':'http','ip':'127.0.0.1','port':8080}"));
        ok(bridge.deleteLine(first));
        saved = lines();
        assertEquals(1, saved.length());
        assertEquals(second, saved.getJSONObject(0).getString("id"));
        assertEquals("http", saved.getJSONObject(0).getString("type"));
        assertEquals(8080, saved.getJSONObject(0).getInt("port"));
    }

    @Test
    public void testLineConnectsToTheLinesPort() throws Exception {
        int closed;
        // Port 0 lets the OS choose a free port. Because the socket is bound and listening, a
        // connect succeeds even though nothing is ever accepted.
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            closed = s.getLocalPort();
            String answer = testLine(closed);
            assertTrue(answer, answer.startsWith("连接成功"));
        }
        // By now the socket is closed, so the same port refuses the connection and the answer
        // starts with 连接失败.
        String answer = testLine(closed);
        assertTrue(answer, answer.startsWith("连接失败"));
    }

    @Test
    public void installedAppsAndTheirIcons() throws Exception {
        String[] pkgs = {"com.example.alpha", "com.example.beta"};
        // Each package gets a distinct icon colour, so every fetched PNG can be matched to its
        // package by its centre pixel.
        int[] colors = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            PackageInfo p = new PackageInfo();
            p.packageName = pkgs[i];
            p.applicationInfo = new ApplicationInfo();
            p.applicationInfo.packageName = pkgs[i];
            p.applicationInfo.nonLocalizedLabel = "App" + i;
            shadowOf(a.getPackageManager()).installPackage(p);
            shadowOf(a.getPackageManager()).setApplicationIcon(pkgs[i], new ColorDrawable(colors[i]));
        }
        AppInfoCache.cachedResult = null; // the list is kept for 5 minutes, across tests too
        String apps = new JSONArray(ok(bridge.getInstalledApps()).getString("data")).toString();
        // The app's own package must be left out of the list.
        assertFalse(apps, apps.contains(a.getPackageName()));
        // Each entry must hold exactly packageName and name, with the label taken from
        // nonLocalizedLabel.
        assertTrue(apps, apps.contains("{\"packageName\":\"com.example.alpha\",\"name\":\"App0\"}"));
        assertTrue(apps, apps.contains("{\"packageName\":\"com.example.beta\",\"name\":\"App1\"}"));
        for (int i = 0; i < 2; i++) {
            // The bridge returns a URL, and the app's WebViewClient serves the icon bytes for it.
            WebResourceResponse r = fetch(ok(bridge.getAppIconUrl(pkgs[i])).getString("data"));
            assertEquals(200, r.getStatusCode());
            assertEquals("image/png", r.getMimeType());
            Bitmap png = BitmapFactory.decodeStream(r.getData());
            // The icon is rendered as a 64-pixel-wide PNG. A ColorDrawable fills the whole bitmap,
            // so pixel (32, 32) equals the installed colour.
            assertEquals(64, png.getWidth());
            assertEquals(colors[i], png.getPixel(32, 32));
        }
    }

    @Test
    public void localStorageRoundTrip() throws Exception {
        ok(bridge.setLocalStorage("settings.json", "{\"theme\":\"dark\"}"));
        assertEquals("{\"theme\":\"dark\"}", ok(bridge.getLocalStorage("settings.json")).getString("data"));
    }

    @Test
    public void clipboardRoundTrip() throws Exception {
        ok(bridge.copyToClipboard("socks5://127.0.0.1:1080"));
        assertEquals("socks5://127.0.0.1:1080", ok(bridge.getClipboardText()).getString("data"));
    }

    @Test
    public void openBrowserStartsAViewIntent() throws Exception {
        ok(bridge.openBrowser("http://127.0.0.1:8080/help"));
        Intent i;
        // Discards started activities until a VIEW intent appears. If none is found, i ends up
        // null and the getData call fails the test.
        while ((i = shadowOf(a).getNextStartedActivity()) != null && !Intent.ACTION_VIEW.equals(i.getAction())) { }
        assertEquals(Uri.parse("http://127.0.0.1:8080/help"), i.getData());
    }

    @Test
    public void adsComeFromTheAdService() throws Exception {
        // The ad answer is read from this file. The property is set after launch, which shows the
        // file is read when getAdData is called.
        System.setProperty("engine.adFile", file("{\"ok\":true,\"no_change\":false,\"ad_list\":[{\"id\":7,\"title\":\"Seven\"}]}"));
        JSONObject data = ok(bridge.getAdData()).getJSONObject("data");
        assertEquals("Seven", data.getJSONArray("ad_list").getJSONObject(0).getString("title"));
    }

    @Test
    public void trafficStatsComeFromTheEngine() throws Exception {
        // A freshly started engine reports its download total as "0 B".
        assertEquals("0 B", ok(bridge.getTrafficStats()).getJSONObject("data").getString("download"));
    }

    @Test
    public void deviceIpsLeaveOutLoopback() throws Exception {
        // Unlike saved lines, data here is a real JSON array. If the device reports no addresses,
        // the loop checks nothing.
        JSONArray ips = ok(bridge.getDeviceIpAddresses()).getJSONArray("data");
        for (int i = 0; i < ips.length(); i++) {
            JSONObject ip = ips.getJSONObject(i);
            assertFalse(ip.toString(), InetAddress.getByName(ip.getString("ip")).isLoopbackAddress());
            // type must be "ipv6" exactly when the address contains a colon, and "ipv4" otherwise.
            assertEquals(ip.toString(), ip.getString("ip").contains(":") ? "ipv6" : "ipv4", ip.getString("type"));
        }
    }

    @Test
    public void refusals() throws Exception {
        save(1081);
        // Both an empty id and an id that matches no line are refused.
        refused(bridge.updateLine("{'id':'','type':'http'}"));
        refused(bridge.updateLine("{'id':'404','type':'http'}"));
        refused(bridge.deleteLine("404"));
        assertEquals("socks5", lines().getJSONObject(0).getString("type"));
        refused(bridge.getAppIconUrl("com.example.missing"));
        // Asked for directly, the icon URL of an uninstalled package is served as a 404.
        assertEquals(404, fetch("https://app-icon.local/__app_icon__?package=com.example.missing").getStatusCode());
        // Reading a storage key that was never written is not a refusal: it succeeds with an empty
        // string.
        assertEquals("", ok(bridge.getLocalStorage("missing.json")).getString("data"));
        // The clipboard is empty in a fresh test, so reading it is refused.
        refused(bridge.getClipboardText());
    }
}
