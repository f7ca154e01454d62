/*
 * Before each test, MainActivity is launched with a cloud answer, the notification permission and
 * VPN consent are granted in that order, and the setup waits until remoteApiServer is alive. Every
 * request goes over a real loopback socket inside Host.await, off the main thread. Results are
 * checked three ways: the status code and body, the files the app writes (SavedLines and
 * AppProxyConfig, read with FileUtils), and the page scripts recorded by ShadowWebViewHost. Plain
 * tool calls to /AddLine succeed without enabling the API. Calls carrying an Origin header, and
 * the /api paths, answer 403 until enableApi is called.
 */
package com.ly.proxy;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import app.control.FileUtils;
import app.control.VpnStarter;

import host.Host;
import host.ShadowWebViewHost;
import host.TunDevice;

import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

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

/** The HTTP API on 127.0.0.1:22999 of the started app, called through a real socket as a tool does. */
@RunWith(RobolectricTestRunner.class)
public class RemoteApiTest {
    /**
     * The first line gives its type as the number 0 and the second as " http " with spaces. They
     * are saved as "socks5" and "http", and account and password are saved under user and pass.
     */
    private static final String TWO_LINES = "{\"data\":[{\"type\":0,\"ip\":\"127.0.0.1\",\"port\":1080,\"account\":\"u1\",\"password\":\"p1\"},"
            + "{\"type\":\" http \",\"ip\":\"127.0.0.1\",\"port\":8080,\"account\":\"u2\",\"password\":\"p2\"}]}";

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity app;

    @Before
    public void startApp() throws Exception {
        Host.reset();
        File cloud = tmp.newFile("cloud.json");
        Files.writeString(cloud.toPath(), "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{\"Notice\":\"n\"},\"Version\":\"1.0.0\"}}");
        System.setProperty("engine.cloudFile", cloud.getPath());
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        app = controller.get();
        // Consent is only asked after the notification answer, so the test waits for it before
        // answering.
        Host.answerPermission(app, true);
        Host.until(() -> Host.consentPending(app), 5000);
        Host.answerConsent(app, true);
        // The server can come up well after consent, hence the 30000 ms limit.
        Host.until(() -> app.remoteApiServer != null, 30000);
        assertTrue("the HTTP API is not listening on 22999", app.remoteApiServer.isAlive());
    }

    @After
    public void stopApp() {
        // A test that started the VPN has it stopped through the service's stop extra, and the
        // test waits for it to stop before the activity is destroyed.
        if (!VpnStarter.isVpnStopped()) {
            app.startService(new Intent(app, MyVpnService.class).putExtra("stop", true));
            Host.until(VpnStarter::isVpnStopped, 10000);
        }
        controller.destroy();
        System.clearProperty("engine.cloudFile");
    }

    @Test
    public void addLineSavesTheLinesAndTellsThePage() throws Exception {
        // Element 0 of http's result is the status code and the body joined by a space.
        assertEquals("200 新增导入 2 条线路", http("POST", "/AddLine", TWO_LINES, null)[0]);
        JSONArray lines = new JSONArray(FileUtils.readTextFile(app, "SavedLines"));
        assertEquals(2, lines.length());
        JSONObject first = lines.getJSONObject(0);
        assertEquals("socks5 127.0.0.1 1080 u1 p1", first.getString("type") + " " + first.getString("ip") + " "
                + first.getInt("port") + " " + first.getString("user") + " " + first.getString("pass"));
        assertEquals("http", lines.getJSONObject(1).getString("type"));
        // The page learns of new lines through a window.onLinesUpdated script.
        Host.until(() -> scripted("window.onLinesUpdated()"), 5000);
    }

    @Test
    public void addLinesSentAtOnceAllStand() throws Exception {
        // Eight concurrent requests each add one line with a distinct account (c0 to c7). All
        // eight must end up in SavedLines, so concurrent writes must not overwrite each other.
        HttpClient client = HttpClient.newHttpClient();
        List<CompletableFuture<HttpResponse<String>>> sent = new ArrayList<>();
        for (int i = 0; i < 8; i++) {
            sent.add(client.sendAsync(HttpRequest.newBuilder(URI.create("http://127.0.0.1:22999/AddLine")).POST(HttpRequest.BodyPublishers.ofString(
                    "{\"data\":[{\"ip\":\"127.0.0.1\",\"port\":1080,\"account\":\"c" + i + "\"}]}")).build(), HttpResponse.BodyHandlers.ofString()));
        }
        for (CompletableFuture<HttpResponse<String>> r : sent) {
            // Host.await keeps the host running while each response is awaited. The body alone is
            // compared here, without a status code.
            assertEquals("新增导入 1 条线路", Host.await(() -> r.get().body(), 40000));
        }
        assertEquals(8, new JSONArray(FileUtils.readTextFile(app, "SavedLines")).length());
    }

    @Test
    public void addLineReplacesTheSameAccountAndRejectsBadInputInPlainText() throws Exception {
        http("POST", "/AddLine", TWO_LINES, null);
        // With replace true, the entry whose account is u1 is updated in place: the count stays 2,
        // type 3 is saved as "ssly", and ip, port and pass are replaced.
        String[] r = http("POST", "/AddLine",
                "{\"replace\":true,\"data\":[{\"type\":3,\"ip\":\"127.0.0.2\",\"port\":1081,\"account\":\"u1\",\"password\":\"p9\"}]}", null);
        assertEquals("200 更新导入 1 条线路", r[0]);
        // The CORS header is "*" on success as well as on rejection.
        assertEquals("*", r[2]);
        String saved = FileUtils.readTextFile(app, "SavedLines");
        JSONArray lines = new JSONArray(saved);
        assertEquals(2, lines.length());
        assertEquals("ssly 127.0.0.2 1081 p9", lines.getJSONObject(0).getString("type") + " "
                + lines.getJSONObject(0).getString("ip") + " " + lines.getJSONObject(0).getInt("port") + " "
                + lines.getJSONObject(0).getString("pass"));
        // Each case pairs a request body with its expected "code message". Lines are numbered from
        // 1, so the second item of the port case is reported as 第2条.
        String[][] rejected = {
            {"{\"data\":[{\"type\":0,\"ip\":\"127.0.0.1\",\"account\":\"u3\"}]}", "400 第1条线路缺少端口(port)"},
            {"{\"data\":[{\"type\":0,\"ip\":\"127.0.0.1\",\"port\":1080},{\"ip\":\"127.0.0.1\",\"port\":70000}]}",
                "400 第2条线路端口号无效(必须在1-65535之间): 70000"},
            {"{\"data\":[{\"type\":\"vmess\",\"ip\":\"127.0.0.1\",\"port\":1080}]}", "400 第1条线路不支持的线路类型: vmess"},
            {"", "400 请求体不能为空"},
            {"{\"replace\":true}", "400 缺少data参数"},
        };
        for (String[] c : rejected) {
            r = http("POST", "/AddLine", c[0], null);
            assertEquals(c[0], c[1], r[0]);
            assertEquals("text/plain; charset=utf-8", r[1]);
            assertEquals("*", r[2]);
        }
        // The file is unchanged even after the mixed case whose first line was valid, so one bad
        // item rejects the whole request.
        assertEquals(saved, FileUtils.readTextFile(app, "SavedLines"));
    }

    @Test
    public void apiAnswersOnlyWhenEnabledAndWithItsPassword() throws Exception {
        // While the API is disabled, the /api paths answer 403.
        assertEquals(403, code(http("GET", "/api/proxy/status", null, null)));
        assertEquals(403, fromPage(null));   // a web page adds no line while the API is off
        // The OPTIONS preflight is answered even while the API is off, and its allowed headers
        // include password.
        assertTrue(Host.await(() -> {   // the browser's preflight lets the page send the password
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:22999/AddLine").openConnection();
            c.setRequestMethod("OPTIONS");
            return c.getHeaderField("Access-Control-Allow-Headers");
        }, 40000).contains("password"));
        enableApi("s3cret");
        // Once a password is set, a request with no password header gets 401.
        assertEquals(401, code(http("GET", "/api/proxy/status", null, null)));
        assertEquals(401, fromPage("wrong"));
        assertEquals(200, fromPage("s3cret"));   // only this one saved its two lines
        assertEquals(2, new JSONArray(FileUtils.readTextFile(app, "SavedLines")).length());
        String[] r = http("GET", "/api/proxy/status", null, "wrong");
        assertEquals(401, code(r));
        // A 401 still carries a JSON body, with success false.
        assertFalse(new JSONObject(body(r)).getBoolean("success"));
        r = http("GET", "/api/proxy/status", null, "s3cret");
        assertEquals(200, code(r));
        // The VPN is not running before any start call.
        assertFalse(new JSONObject(body(r)).getJSONObject("data").getBoolean("running"));
        // An empty password lifts the check: status answers 200 without the header.
        enableApi("");
        assertEquals(200, code(http("GET", "/api/proxy/status", null, null)));
    }

    @Test
    public void configStartsAndStopsTheVpn() throws Exception {
        enableApi("");
        assertEquals(400, code(http("POST", "/api/proxy/start", null, null)));   // no line saved yet
        // The type is sent upper-case and the ip padded with spaces.
        assertEquals(200, code(http("POST", "/api/proxy/config",
                "{\"type\":\"SOCKS5\",\"ip\":\" 127.0.0.1 \",\"port\":1080,\"user\":\"u1\"}", null)));
        String saved = FileUtils.readTextFile(app, "AppProxyConfig");
        // The saved config has a lower-case type and a trimmed ip, pass defaults to "", and the
        // keys appear in the order type, ip, port, user, pass.
        assertEquals("{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":1080,\"user\":\"u1\",\"pass\":\"\"}", saved);
        Host.until(() -> scripted("window.onConfigUpdated()"), 5000);
        String[] r = http("POST", "/api/proxy/config", "{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":\"1080\"}", null);
        assertEquals(400, code(r));
        assertTrue(body(r), body(r).contains("port 必须为 JSON 整数"));
        assertEquals(saved, FileUtils.readTextFile(app, "AppProxyConfig"));

        // After a valid config, start sets MyVpnService.running, creates a TUN device, reports
        // running through status and tells the page.
        assertEquals(200, code(http("POST", "/api/proxy/start", null, null)));
        assertTrue(MyVpnService.running);
        assertTrue(TunDevice.last() != null);
        assertTrue(running());
        Host.until(() -> scripted("onVpnStatusChanged(true)"), 5000);
        // Stop takes effect before its 200 arrives: isVpnStopped is already true.
        assertEquals(200, code(http("POST", "/api/proxy/stop", null, null)));
        assertTrue(VpnStarter.isVpnStopped());
        assertFalse(running());
        Host.until(() -> scripted("onVpnStatusChanged(false)"), 5000);
    }

    @Test
    public void settingsRoundTripAndExemptPackagesLeaveTheList() throws Exception {
        enableApi("");
        assertEquals(200, code(http("POST", "/api/settings/skip-lan", "{\"skipLan\":true}", null)));
        assertTrue(data("/api/settings/skip-lan").getBoolean("skipLan"));
        assertEquals(200, code(http("POST", "/api/settings/auto-proxy", "{\"autoProxy\":true}", null)));
        assertTrue(data("/api/settings/auto-proxy").getBoolean("autoProxy"));
        Host.until(() -> scripted("onSettingChanged('skipLan', true)") && scripted("onSettingChanged('autoProxy', true)"), 5000);

        // An out-of-range proxyMode is rejected, and the mode stays at 0.
        assertEquals(400, code(http("POST", "/api/settings/proxy-mode", "{\"proxyMode\":3}", null)));
        assertEquals(0, data("/api/settings/proxy-mode").getInt("proxyMode"));
        // com.tencent.mm is one of the cloud-exempt packages (assets/android-rules-v1.bin)
        assertEquals(200, code(http("POST", "/api/settings/proxy-mode",
                "{\"proxyMode\":1,\"whitelist\":[\"org.example.one\",\"com.tencent.mm\",\"org.example.two\"]}", null)));
        JSONObject mode = data("/api/settings/proxy-mode");
        assertEquals(1, mode.getInt("proxyMode"));
        // The exempt package is dropped from the whitelist, and the other entries keep their
        // order.
        assertEquals("[\"org.example.one\",\"org.example.two\"]", mode.getJSONArray("whitelist").toString());
        Host.until(() -> scripted("onProxyModeChanged(1)"), 5000);
    }

    /** Writes RemoteApiConfig and reloads it as the page does. */
    private void enableApi(String password) throws Exception {
        // The config is stored under the RemoteApiConfig key. reloadRemoteApiConfig makes the
        // server pick it up, as the page does, and both answers must report success.
        JSONObject c = new JSONObject().put("remoteApiEnabled", true).put("remoteApiPassword", password);
        assertTrue(app.jsBridge.setLocalStorage("RemoteApiConfig", c.toString()).contains("\"success\":true"));
        assertTrue(app.jsBridge.reloadRemoteApiConfig().contains("\"success\":true"));
    }

    private boolean running() throws Exception {
        return data("/api/proxy/status").getBoolean("running");
    }

    private JSONObject data(String path) throws Exception {
        String[] r = http("GET", path, null, null);
        assertEquals(body(r), 200, code(r));
        return new JSONObject(body(r)).getJSONObject("data");
    }

    private static boolean scripted(String part) {
        // SCRIPTS holds every script the page has run since reset, so a match from earlier in the
        // test also counts.
        return ShadowWebViewHost.SCRIPTS.stream().anyMatch(s -> s.contains(part));
    }

    private static int code(String[] r) {
        // The status code is always three digits, so the body begins at index 4, after the space.
        return Integer.parseInt(r[0].substring(0, 3));
    }

    private static String body(String[] r) {
        return r[0].substring(4);
    }

    /** {"code body", content type, CORS header}; the call runs off the main thread while the host keeps going. */
    private static String[] http(String method, String path, String body, String password) throws Exception {
        return Host.await(() -> {
            // The read timeout of 30000 ms ends a stuck call before Host.await's own limit of
            // 40000 ms.
            HttpURLConnection c = (HttpURLConnection) new URL("http://127.0.0.1:22999" + path).openConnection();
            c.setRequestMethod(method);
            c.setReadTimeout(30000);
            if (password != null) c.setRequestProperty("password", password);
            if (body != null) {
                c.setDoOutput(true);
                c.setRequestProperty("Content-Type", "application/json");
                c.getOutputStream().write(body.getBytes(UTF_8));
            }
            int code = c.getResponseCode();
            // HttpURLConnection throws on getInputStream when the status is 400 or above, so the
            // error stream is read instead; it can be null when there is no body.
            InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
            String text = in == null ? "" : new String(in.readAllBytes(), UTF_8);
            // The content type and the CORS header are read before disconnect closes the
            // connection.
            String[] r = {code + " " + text, c.getContentType(), c.getHeaderField("Access-Control-Allow-Origin")};
            c.disconnect();
            return r;
        }, 40000);
    }

    /** POST /AddLine as a browser page does (with an Origin header, which HttpURLConnection won't send); the status code. */
    private static int fromPage(String password) throws Exception {
        HttpRequest.Builder post = HttpRequest.newBuilder(URI.create("http://127.0.0.1:22999/AddLine"))
                .header("Origin", "http://site.example").POST(HttpRequest.BodyPublishers.ofString(TWO_LINES));
        if (password != null) post.header("password", password);
        // Only the status code is returned; a new HttpClient is built for each call.
        return Host.await(() -> HttpClient.newHttpClient().send(post.build(), HttpResponse.BodyHandlers.ofString()).statusCode(), 40000);
    }
}
