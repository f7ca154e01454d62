/*
 * Robolectric tests of how the activity applies the cloud answer read from the file named by
 * engine.cloudFile. An unrestricted answer shows the page and feeds the bridge's settings and
 * version calls. A restricted answer shows the notice screen, and neither the bridge nor the VPN
 * service appears. Answers are written to a temporary folder. refresh() swaps the file and runs
 * the scheduled task by hand, so later answers apply without waiting for the schedule.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;

import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.Delayed;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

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

@RunWith(RobolectricTestRunner.class)
public class CloudDataTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() {
        Host.reset();
    }

    @After
    public void tearDown() {
        if (controller != null) {
            // The service is stopped before the activity is destroyed, and Host.pump(0) then gives
            // queued work a turn before both properties are cleared.
            activity.stopService(new Intent(activity, MyVpnService.class));
            controller.destroy();
            Host.pump(0);
        }
        System.clearProperty("engine.cloudFile");
        System.clearProperty("engine.basicSetFile");
    }

    private String file(String name, String text) throws Exception {
        File f = new File(dir.getRoot(), name);
        Files.write(f.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return f.getPath();
    }

    private void launch(String answer) throws Exception {
        System.setProperty("engine.cloudFile", file("launch.json", answer));
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    /** Points the engine at a new answer and runs the task the 30-minute schedule holds. */
    private void refresh(String answer) throws Exception {
        System.setProperty("engine.cloudFile", file("refresh.json", answer));
        // The head of the scheduler's queue is the task the schedule holds. Removing it from the
        // queue keeps the executor from also running it while the test does.
        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) activity.serverState.scheduler;
        Runnable task = scheduler.getQueue().peek();
        scheduler.getQueue().remove(task);
        // The task runs once through Host.await, with 10_000 as its limit, using whichever file
        // the property names at that moment.
        Host.await(() -> { task.run(); return null; }, 10_000);
    }

    private JSONObject data(String bridgeResult) throws Exception {
        JSONObject r = new JSONObject(bridgeResult);
        assertTrue(bridgeResult, r.getBoolean("success"));
        return r.getJSONObject("data");
    }

    @Test
    public void unrestrictedAnswerShowsThePageAndServesSettingsAndVersion() throws Exception {
        String answer = "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,"
                + "\"Set\":{\"notice\":\"t-set\",\"n\":7},\"Version\":\"9.9.1\",\"Changelog\":\"c\"}}";
        launch(answer);
        Host.until(() -> activity.webView.getVisibility() == View.VISIBLE, 10_000);
        assertEquals(View.GONE, activity.status_layout.getVisibility());
        JsBridge bridge = activity.jsBridge;
        // Data.Set reaches the page exactly as it stands, numbers included.
        assertEquals("{\"notice\":\"t-set\",\"n\":7}", data(Host.await(bridge::getServerSettings, 5000)).toString());
        JSONObject version = data(Host.await(bridge::getVersionInfo, 5000));
        assertEquals(BuildConfig.VERSION_NAME, version.getString("currentVersion"));
        // versionInfo is the whole cloud answer, not only its Data part.
        assertEquals(new JSONObject(answer).toString(), version.getJSONObject("versionInfo").toString());

        ScheduledThreadPoolExecutor scheduler = (ScheduledThreadPoolExecutor) activity.serverState.scheduler;
        long delay = ((Delayed) scheduler.getQueue().peek()).getDelay(TimeUnit.SECONDS);
        // The next run is due in about 30 minutes. The 60-second tolerance covers time passed
        // since it was scheduled.
        assertEquals(30 * 60, delay, 60);
        // a refreshed answer without Data.Set: the engine's basic settings, and the new version data
        System.setProperty("engine.basicSetFile", file("basic.json", "{\"basic\":\"t-basic\"}"));
        refresh("{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Version\":\"9.9.2\"}}");
        // With no Data.Set in the new answer, the settings come from the file named by
        // engine.basicSetFile.
        assertEquals("{\"basic\":\"t-basic\"}", data(Host.await(bridge::getServerSettings, 5000)).toString());
        assertEquals("9.9.2", data(Host.await(bridge::getVersionInfo, 5000))
                .getJSONObject("versionInfo").getJSONObject("Data").getString("Version"));
    }

    @Test
    public void restrictedAnswerShowsTheNoticeWithMessageFallbacks() throws Exception {
        launch("{\"State\":{\"Msg\":\"t-state\"},\"Data\":{\"RegionRestricted\":1,\"RegionIP\":\"127.0.0.1\","
                + "\"RegionName\":\"t-region\",\"UpdateNotice\":\"t-notice\",\"Msg\":\"t-msg\"}}");
        Host.until(() -> activity.status_layout.getVisibility() == View.VISIBLE, 10_000);
        // Here the State.Msg of t-state is shown, ahead of both UpdateNotice and Data.Msg.
        assertEquals("t-state", activity.cloud_status_text.getText().toString());
        // RegionIP and RegionName fill the IP and region lines.
        assertEquals("当前 IP：127.0.0.1", activity.ip_text.getText().toString());
        assertEquals("当前地区：t-region", activity.region_text.getText().toString());
        assertEquals(View.GONE, activity.buttonPage.getVisibility());
        Host.pump(200);
        assertFalse(activity.cloudConfigReady);
        // Even after pumping, the cloud config is not ready, no bridge exists and no VPN service
        // controller was created.
        assertNull(activity.jsBridge);
        assertNull(Host.controller(MyVpnService.class));

        refresh("{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":1,\"UpdateNotice\":\"t-notice\",\"Msg\":\"t-msg\"}}");
        // With State.Msg set to ok and an UpdateNotice present, the notice is what gets shown.
        Host.until(() -> activity.cloud_status_text.getText().toString().equals("t-notice"), 5000);
        // Without RegionIP, the IP line shows the unknown text.
        assertEquals("当前 IP：未知", activity.ip_text.getText().toString());
        refresh("{\"Data\":{\"RegionRestricted\":1,\"Msg\":\"t-msg\"}}");
        // With no State and no UpdateNotice, Data.Msg is the text left to show.
        Host.until(() -> activity.cloud_status_text.getText().toString().equals("t-msg"), 5000);
    }
}
