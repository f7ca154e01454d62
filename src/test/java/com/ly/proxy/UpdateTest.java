/*
 * Serves a fixed random APK from a local HttpServer and puts its base URL into engine.updateBase.
 * launch then starts MainActivity with a cloud answer that names a version and a changelog. Tests
 * drive the bridge's update calls and check three things: the page scripts recorded by
 * ShadowWebViewHost, the two files in the external files directory (app_update.apk and
 * app_update_version.txt), and the VIEW intents the activity starts for the install. launch has to
 * run after serve, because it reads file locations from the new activity and needs the server
 * already listening.
 */
package com.ly.proxy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.sun.net.httpserver.HttpServer;

import host.Host;
import host.ShadowWebViewHost;

import java.io.File;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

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

/** The app update: the notice from the cloud answer, the download with progress, install and clean-up. */
@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private static final byte[] APK = new byte[200_000];
    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    private final List<ActivityController<MainActivity>> started = new ArrayList<>();
    private HttpServer server;
    private MainActivity a;
    private JsBridge bridge;
    private File apk, version;

    @Before
    public void serve() throws Exception {
        Host.reset();
        new Random(5).nextBytes(APK);
        // Port 0 picks a free loopback port, and a backlog of 0 leaves the queue size to the
        // default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", x -> {
            // Only /app-1.2.0.apk answers 200 with its exact length. Every other path gets 404,
            // where -1 means no body, so a download of 9.9.9 fails.
            boolean hit = "/app-1.2.0.apk".equals(x.getRequestURI().getPath());
            x.sendResponseHeaders(hit ? 200 : 404, hit ? APK.length : -1);
            if (hit) x.getResponseBody().write(APK);
            x.close();
        });
        server.start();
        System.setProperty("engine.updateBase", "http://127.0.0.1:" + server.getAddress().getPort() + "/");
    }

    @After
    public void stop() {
        started.forEach(ActivityController::destroy);
        server.stop(0);
        System.clearProperty("engine.updateBase");
        System.clearProperty("engine.cloudFile");
    }

    private void launch(String cloudVersion) throws Exception {
        File cloud = tmp.newFile();
        // The changelog contains escaped quotes, to check that they reach the page script still
        // escaped.
        Files.writeString(cloud.toPath(), "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{},"
                + "\"Version\":\"" + cloudVersion + "\",\"Changelog\":\"Faster \\\"lines\\\"\"}}");
        System.setProperty("engine.cloudFile", cloud.getPath());
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        started.add(c);
        Host.until(() -> c.get().jsBridge != null, 10000);
        // One more pump runs work posted after the bridge appeared, such as the update notice,
        // before the test checks anything.
        Host.pump(0);
        a = c.get();
        bridge = a.jsBridge;
        apk = new File(a.getExternalFilesDir(null), "app_update.apk");
        version = new File(a.getExternalFilesDir(null), "app_update_version.txt");
    }

    private static JSONObject ok(String answer) throws Exception {
        JSONObject o = new JSONObject(answer);
        assertTrue(answer, o.getBoolean("success"));
        return o;
    }

    /** The next install (view) intent the app started, or null. */
    private Intent nextView() {
        // Drains started activities and returns the first VIEW intent; non-VIEW intents are
        // discarded along the way.
        for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null; ) {
            if (Intent.ACTION_VIEW.equals(i.getAction())) return i;
        }
        return null;
    }

    @Test
    public void downloadReportsProgressSavesTheVersionAndStartsTheInstall() throws Exception {
        launch("1.0.0");
        ok(bridge.setUpdateTargetVersion("1.2.0"));
        assertFalse(ok(bridge.isApkDownloaded("1.2.0")).getBoolean("data"));
        ok(bridge.downloadUpdate("1.2.0"));
        Intent[] install = new Intent[1];
        // nextView drains the queue, so the first intent found is kept in install[0] across polls
        // rather than looked up again.
        Host.until(() -> (install[0] = install[0] != null ? install[0] : nextView()) != null, 10000);
        Host.pump(0);

        List<Long> done = new ArrayList<>();
        for (String s : ShadowWebViewHost.SCRIPTS) {
            // Collects the bytes-done argument of each onDownloadProgress call whose total equals
            // APK.length.
            Matcher m = Pattern.compile("onDownloadProgress\\(3, (\\d+), " + APK.length + ", \\d+\\)").matcher(s);
            if (m.find()) done.add(Long.parseLong(m.group(1)));
        }
        // Requires at least two reports, the first partial and the last equal to the full length.
        assertTrue(done.toString(), done.size() >= 2 && done.get(0) < APK.length && done.get(done.size() - 1) == APK.length);
        assertArrayEquals(APK, Files.readAllBytes(apk.toPath()));
        assertEquals("1.2.0", Files.readString(version.toPath()));

        Uri uri = install[0].getData(); // a FileProvider URI that reads the downloaded file
        assertEquals("application/vnd.android.package-archive", install[0].getType());
        assertTrue((install[0].getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        try (InputStream in = a.getContentResolver().openInputStream(uri)) {
            assertArrayEquals(APK, in.readAllBytes());
        }
        // Installing again starts another VIEW intent for the same URI.
        ok(bridge.installDownloadedApk());
        assertEquals(uri, nextView().getData());

        assertTrue(ok(bridge.isApkDownloaded("1.2.0")).getBoolean("data"));
        assertFalse(ok(bridge.isApkDownloaded("1.1.0")).getBoolean("data"));
        // Both update files are gone after the install, even though isApkDownloaded still answers
        // true for 1.2.0.
        assertFalse(apk.exists() || version.exists());
    }

    @Test
    public void failedDownloadReachesThePageAndCleanupRemovesTheFiles() throws Exception {
        launch("1.0.0");
        // Planted files from an earlier download, to see what a failed download leaves behind.
        Files.writeString(apk.toPath(), "earlier download");
        Files.writeString(version.toPath(), "1.1.0");
        ok(bridge.setUpdateTargetVersion("9.9.9"));
        ok(bridge.downloadUpdate("9.9.9"));
        // The 404 reaches the page as onDownloadFailed with the HTTP code in its message. The
        // earlier version file is left as it was.
        Host.until(() -> ShadowWebViewHost.SCRIPTS.stream().anyMatch(s -> s.contains("window.onDownloadFailed(\"下载失败: HTTP 404\")")), 10000);
        assertEquals("1.1.0", Files.readString(version.toPath()));
        assertNull(nextView());

        // Cleanup removes both files, after which the install call is refused.
        ok(bridge.cleanupDownloadedApk());
        assertFalse(apk.exists() || version.exists());
        assertFalse(new JSONObject(bridge.installDownloadedApk()).getBoolean("success"));
    }

    @Test
    public void onlyANewerCloudVersionIsAnnounced() throws Exception {
        // The expected notice pairs the app's current version 1.0.0 with the cloud's version and
        // keeps the changelog's quotes escaped.
        String told = "window.onUpdateNeeded({\"currentVersion\":\"1.0.0\",\"version\":\"1.2.0\",\"changelog\":\"Faster \\\"lines\\\"\"})";
        for (String v : new String[] {"1.2.0", "1.0.0", "0.9.9"}) {
            // All launches in this test add to the same SCRIPTS list, so it is cleared before each
            // one.
            ShadowWebViewHost.SCRIPTS.clear();
            launch(v);
            String wanted = "1.2.0".equals(v) ? told : "onUpdateNeeded(";
            // A newer cloud version is announced exactly once; an equal or older one is not
            // announced at all.
            assertEquals(v, "1.2.0".equals(v) ? 1 : 0, ShadowWebViewHost.SCRIPTS.stream().filter(s -> s.contains(wanted)).count());
        }
    }
}
