/*
 * Robolectric tests that open MainActivity, answer its notification-permission and VPN-consent
 * prompts, and then drive MyVpnService through the page's JsBridge. Each bridge call runs inside
 * Host.await, which keeps pumping the main looper so the service the bridge starts can run.
 * Results are checked in four places: the reply JSON, the TunDevice configuration, the engine
 * state read from Engine.getVersion, and the foreground notification with KeepAliveManager's wake
 * lock and heartbeat alarm. The last test skips the page and builds the service directly, checking
 * how a sticky restart restores the config saved in the VpnConfig preferences.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;

import engine.Engine;

import host.Host;
import host.ShadowWebViewHost;
import host.TunDevice;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class VpnTest {
    /**
     * The engine's proxy field must echo this text exactly; other tests build variants from it
     * with replace, such as an ssly type or port 0.
     */
    static final String LINE = "{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":1080,\"user\":\"u\",\"pass\":\"p\"}";
    /**
     * SELF is expected first in every disallowed list; EXEMPT and APP are installed in setUp.
     */
    static final String SELF = "com.laoyu.proxy", EXEMPT = "com.tencent.mm", APP = "com.example.app";

    private Application app;
    private ActivityController<MainActivity> activity;
    /**
     * Set only by openApp, so tearDown stops the VPN only in tests that opened the page; the
     * sticky-restart test never does.
     */
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        // Clears the service registry, TunDevice and recorded scripts, so TunDevice.last() and
        // SCRIPTS reflect only the current test.
        Host.reset();
        app = RuntimeEnvironment.getApplication();
        File cloud = File.createTempFile("cloud", ".json");
        cloud.deleteOnExit();
        // A minimal cloud reply: Msg ok, RegionRestricted 0 and an empty Set; the engine is
        // pointed at it through the property on the next line, which tearDown clears.
        Files.writeString(cloud.toPath(), "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{},\"Version\":\"0\"}}");
        System.setProperty("engine.cloudFile", cloud.getPath());
        for (String p : new String[] {EXEMPT, APP}) {   // EXEMPT is in the cloud rules' package list
            PackageInfo info = new PackageInfo();
            info.packageName = p;
            // Only installed packages survive the filter; com.not.installed, used later, is left
            // uninstalled on purpose.
            shadowOf(app.getPackageManager()).installPackage(info);
        }
    }

    @After
    public void tearDown() throws Exception {
        // Stops through the bridge so the service, notification and alarms are torn down before
        // the activity goes.
        if (bridge != null) Host.await(() -> bridge.controlVpn("stop", "", ""), 20000);
        if (activity != null) activity.destroy();
        System.clearProperty("engine.cloudFile");
    }

    /** Starts the app as the launcher does, answers its dialogs, and returns the page's bridge. */
    private JsBridge openApp() {
        // setup() runs create through visible; the app then asks for the notification permission
        // first and the VPN consent second, and the waits below follow that order.
        activity = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = activity.get();
        Host.until(() -> Host.permissionPending(a), 5000);
        Host.answerPermission(a, true);
        Host.until(() -> Host.consentPending(a), 5000);
        Host.answerConsent(a, true);
        // The bridge appears only once the page is attached, which can take longer than the
        // prompts.
        Host.until(() -> a.jsBridge != null, 10000);
        return bridge = a.jsBridge;
    }

    private String control(String action, String line, int mode, String filter) throws Exception {
        // Every control call sends skipLan true, so the LAN ranges are always in the rules; the
        // async test passes its own options to turn them off.
        String options = new JSONObject().put("mode", mode).put("filter", filter).put("skipLan", true).toString();
        // Returns the bridge's JSON reply string; the call may take up to 30 s because it waits
        // for the service to start or stop.
        return Host.await(() -> bridge.controlVpn(action, line, options), 30000);
    }

    private boolean running() throws Exception {
        return new JSONObject(bridge.getVpnStatus()).getJSONObject("data").getBoolean("running");
    }

    private static JSONObject engineState() throws Exception {
        return new JSONObject(Engine.getVersion());   // the engine stand-in's config
    }

    /**
     * Reads the notification with id 1; returns null when none with that id is active, so callers
     * wrap it in String.valueOf while polling.
     */
    private String notificationText() {
        for (StatusBarNotification n : shadowOf(app.getSystemService(NotificationManager.class)).getActiveNotifications()) {
            if (n.getId() == 1) return String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    /**
     * Keeps only alarms whose PendingIntent targets HeartbeatReceiver, so other alarms the app
     * schedules do not change the counts.
     */
    private List<ShadowAlarmManager.ScheduledAlarm> heartbeats() {
        List<ShadowAlarmManager.ScheduledAlarm> out = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm a : shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms()) {
            Intent i = shadowOf(a.operation).getSavedIntent();
            if (i.getComponent() != null && i.getComponent().getClassName().equals(KeepAliveManager.HeartbeatReceiver.class.getName())) out.add(a);
        }
        return out;
    }

    @Test
    public void startRestartAndStopFromThePage() throws Exception {
        openApp();
        assertEquals("{\"success\":true,\"message\":\"VPN已启动\",\"data\":null}", control("start", LINE, 0, APP));
        assertTrue(running());
        TunDevice.Config tun = TunDevice.last();
        assertEquals(List.of("10.1.1.2/24"), tun.addresses);
        assertEquals(List.of("0.0.0.0/0", "::/0"), tun.routes);
        assertEquals(List.of("114.114.114.114"), tun.dnsServers);
        assertEquals(1500, tun.mtu);
        assertEquals(List.of(), tun.allowedApps);
        // Mode 0 passes APP as the filter, yet only SELF and the cloud-exempt app bypass.
        assertEquals(List.of(SELF, EXEMPT), tun.disallowedApps);   // mode 0 ignores the filter
        MyVpnService service = (MyVpnService) Host.controller(MyVpnService.class).get();
        JSONObject engine = engineState();
        assertTrue(engine.getBoolean("started"));
        // The engine is handed the TUN through an fd URL built from the service's descriptor.
        assertEquals("fd://" + service.tunFd, engine.getString("device"));
        assertEquals(LINE, engine.getString("proxy"));
        JSONArray rules = engine.getJSONArray("rules");
        assertEquals(15, rules.length());   // 14 LAN ranges and the DNS server
        assertEquals("127.0.0.0/8", rules.get(0));
        assertEquals("192.168.0.0/16", rules.get(8));
        assertEquals("114.114.114.114", rules.get(14));
        // The service updates the text after start, so this polls until the zero-traffic line
        // appears.
        Host.until(() -> String.valueOf(notificationText()).startsWith("上传：0 B / 下载：0 B  已加速时长："), 5000);
        KeepAliveManager keepAlive = service.keepAliveManager;
        Host.until(() -> keepAlive.armed, 3000);   // armed just after the VPN counts as running
        assertTrue(keepAlive.wakeLock.isHeld());
        List<ShadowAlarmManager.ScheduledAlarm> beats = heartbeats();
        assertEquals(1, beats.size());
        assertEquals(AlarmManager.ELAPSED_REALTIME_WAKEUP, beats.get(0).type);
        long ahead = beats.get(0).triggerAtTime - android.os.SystemClock.elapsedRealtime();
        // The heartbeat is 900000 ms ahead when armed; the 10 s margin covers time spent since
        // arming, e.g. 895000 passes.
        assertTrue(ahead > 890000 && ahead <= 900000);
        shadowOf(app.getSystemService(AlarmManager.class)).fireAlarm(beats.get(0));
        // Firing consumes the one-shot alarm, so the count is 0 until the receiver re-arms it.
        assertEquals(0, heartbeats().size());
        // the system hands the fired alarm to the manifest receiver: it re-arms itself while the VPN runs
        new KeepAliveManager.HeartbeatReceiver().onReceive(app, shadowOf(beats.get(0).operation).getSavedIntent());
        assertEquals(1, heartbeats().size());

        // Restart with mode 2 adds APP to the bypass list between SELF and EXEMPT.
        assertEquals("{\"success\":true,\"message\":\"VPN已重启\",\"data\":null}", control("restart", LINE, 2, APP));
        assertTrue(running());
        assertEquals(List.of(SELF, APP, EXEMPT), TunDevice.last().disallowedApps);
        MyVpnService restarted = (MyVpnService) Host.controller(MyVpnService.class).get();
        // Both must be false: restart yields a new service instance, and the old instance's wake
        // lock has been released and nulled.
        assertFalse(service == restarted || service.keepAliveManager.wakeLock != null);

        assertEquals("{\"success\":true,\"message\":\"VPN已停止\",\"data\":null}", control("stop", "", 0, ""));
        assertFalse(running());
        assertFalse(engineState().getBoolean("started"));
        // Waits until the notification is gone and Host no longer lists the service as running.
        Host.until(() -> notificationText() == null && Host.controller(MyVpnService.class) == null, 3000);
        assertFalse(restarted.keepAliveManager.armed);
        assertNull(restarted.keepAliveManager.wakeLock);
        assertEquals(0, heartbeats().size());
        // Stopping also unregisters the screen-state receiver that keep-alive registered.
        assertTrue(shadowOf(app).getRegisteredReceivers().stream()
                .noneMatch(w -> w.broadcastReceiver instanceof KeepAliveManager.ScreenStateReceiver));
    }

    @Test
    public void appRulesFollowTheModeAndCloudExemptAppsAlwaysBypass() throws Exception {
        openApp();
        // mode 1: only the listed installed apps, never a cloud-exempt one, the app itself not excluded
        String missing = "com.not.installed";
        // The filter is split on whitespace, so the double space is harmless; EXEMPT and the
        // uninstalled name are dropped, leaving only APP.
        control("start", LINE, 1, EXEMPT + "  " + APP + " " + missing);
        assertTrue(running());
        assertEquals(List.of(APP), TunDevice.last().allowedApps);
        // In mode 1 nothing is disallowed, not even SELF.
        assertEquals(List.of(), TunDevice.last().disallowedApps);
        control("stop", "", 0, "");
        // mode 2 with an ssly line: the list and the exempt apps bypass; DNS 8.8.8.8, no DNS direct rule
        String ssly = LINE.replace("socks5", "ssly");
        control("start", ssly, 2, APP + " " + missing);
        assertTrue(running());
        TunDevice.Config tun = TunDevice.last();
        assertEquals(List.of(), tun.allowedApps);
        assertEquals(List.of(SELF, APP, EXEMPT), tun.disallowedApps);
        assertEquals(List.of("8.8.8.8"), tun.dnsServers);
        JSONObject engine = engineState();
        assertEquals(ssly, engine.getString("proxy"));
        assertFalse(engine.getJSONArray("rules").toString().contains("114.114.114.114"));
    }

    @Test
    public void failedStartReportsTheEngineErrorAndAsyncCallsAnswerThePage() throws Exception {
        openApp();
        // Port 0 makes the engine reject the line, and its message names the port field.
        String bad = LINE.replace("1080", "0");
        // The async variant replies by script: ShadowWebViewHost records the
        // window.onAndroidBridgeResponse call tagged with the request id biz42.
        bridge.controlVpnAsync("start", bad, "{\"mode\":0,\"filter\":\"\",\"skipLan\":false}", "biz42");
        Host.until(() -> ShadowWebViewHost.SCRIPTS.stream().anyMatch(js -> js.contains("biz42")), 20000);
        String script = ShadowWebViewHost.SCRIPTS.stream().filter(js -> js.contains("biz42")).findFirst().get();
        assertTrue(script, script.contains("window.onAndroidBridgeResponse(\"biz42\", {\"success\":false,"
                + "\"message\":\"启动VPN失败: 代理配置无效: port\""));
        assertFalse(running());
        Host.until(() -> Host.controller(MyVpnService.class) == null, 3000);
        assertFalse(app.getSharedPreferences("VpnConfig", 0).contains("proxyConfig"));   // a failed start clears it
    }

    @Test
    public void stickyRestartRestoresOnlyAValidSavedConfig() throws Exception {
        ShadowVpnService.setPrepareResult(null);   // the consent given before the system killed the service
        SharedPreferences sp = app.getSharedPreferences("VpnConfig", 0);
        // The saved line has an uppercase type, a padded IP and no credentials; the restore
        // lowercases and trims them and fills user and pass with empty strings.
        sp.edit().putInt("proxyMode", 0).putString("proxyFilter", "").putBoolean("proxySkipLan", false)
                .putString("proxyConfig", "{\"type\":\"SOCKS5\",\"ip\":\" 127.0.0.1 \",\"port\":1080}").commit();
        // A null intent on onStartCommand is how the system restarts a sticky service, so the
        // service must fall back to the saved preferences.
        ServiceController<MyVpnService> sticky = Robolectric.buildService(MyVpnService.class, null).create();
        assertEquals(Service.START_STICKY, sticky.get().onStartCommand(null, 0, 1));
        Host.until(() -> MyVpnService.running && Engine.isStarted(), 5000);
        assertEquals("{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":1080,\"user\":\"\",\"pass\":\"\"}",
                engineState().getString("proxy"));
        // Saved skipLan is false, so the only rule left is the DNS server.
        assertEquals("[\"114.114.114.114\"]", engineState().getJSONArray("rules").toString());
        sticky.destroy();
        assertFalse(MyVpnService.running || Engine.isStarted());

        TunDevice.reset();
        // A string port makes the saved line invalid: onStartCommand answers START_NOT_STICKY and
        // wipes every key from the preferences.
        sp.edit().putString("proxyConfig", "{\"type\":\"socks5\",\"ip\":\"127.0.0.1\",\"port\":\"1080\"}").commit();
        ServiceController<MyVpnService> bad = Robolectric.buildService(MyVpnService.class, null).create();
        assertEquals(Service.START_NOT_STICKY, bad.get().onStartCommand(null, 0, 1));
        assertTrue(sp.getAll().isEmpty());
        // Lets any work the service posted run before checking that no VPN or TUN came up.
        Host.pump(300);
        assertFalse(MyVpnService.running);
        assertNull(TunDevice.last());
        bad.destroy();
    }
}
