/*
 * Robolectric tests of cloud-rule preparation in the VPN service, and of how its state reaches the
 * notification, the main screen and any waiting callbacks. Each test reinstalls the rule assets,
 * launches the activity and waits until notification 1 reads ready. Preparation is then driven
 * through the service's PREPARE_CLOUD action. The failure test blocks the rule manager's executor
 * with a latch, so the rules can be replaced between preparing and waiting, which forces the
 * not-ready path.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.service.notification.StatusBarNotification;
import android.widget.TextView;

import app.control.CloudRuleLoader;
import com.laoyu.proxy.R;
import host.Host;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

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
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class CloudRulesTest {
    @Rule public TemporaryFolder dir = new TemporaryFolder();
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        reinstallRules();
        File answer = dir.newFile("cloud.json");
        Files.write(answer.toPath(), "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0}}".getBytes(StandardCharsets.UTF_8));
        System.setProperty("engine.cloudFile", answer.getPath());
    }

    @After
    public void tearDown() {
        if (controller != null) {
            activity.stopService(new Intent(activity, MyVpnService.class));
            controller.destroy();
            Host.pump(0);
        }
        System.clearProperty("engine.cloudFile");
    }

    /** The app's install of the rule assets, as at a new process: new rules are not prepared yet. */
    private static void reinstallRules() {
        // Clearing the static flag first puts the loader back in its fresh-process state before it
        // installs the assets again; otherwise the flag would carry over between tests in the same
        // process.
        CloudRuleLoader.rulesLoaded = false;
        CloudRuleLoader.loadCloudRules(RuntimeEnvironment.getApplication());
    }

    private static String notification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        for (StatusBarNotification n : shadowOf(nm).getActiveNotifications()) {
            // Only notification id 1 is read; its text is the rule status the tests wait on, or
            // null when that notification is absent.
            if (n.getId() == 1) return String.valueOf(n.getNotification().extras.getCharSequence(Notification.EXTRA_TEXT));
        }
        return null;
    }

    private void launchUntilReady() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        Host.until(() -> "已就绪，等待启动加速".equals(notification()), 10_000);
    }

    private void prepareCloud() {
        // Asks the service to prepare rules for MainActivity's software name through its own
        // action, just as the page's setup does.
        activity.startService(new Intent(activity, MyVpnService.class).setAction("com.ly.proxy.action.PREPARE_CLOUD")
                .putExtra("cloudSoftwareName", MainActivity.SOFTWARE_NAME));
    }

    @Test
    public void pageSetupPreparesRulesToReadyAndTellsTheMainScreen() {
        launchUntilReady();
        Host.pump(100);
        assertEquals("云控规则：云规则已就绪", activity.statusDetailTextView.getText().toString());
        assertEquals("云控规则：云规则已就绪",
                ((TextView) activity.findViewById(R.id.cloudRuleText)).getText().toString());
    }

    @Test
    public void rulesNotReadyFailEachWaitingCallbackOnce() throws Exception {
        launchUntilReady();
        CloudRulesManager manager = ((MyVpnService) Host.controller(MyVpnService.class).get()).cloudRuleManager;
        CountDownLatch hold = new CountDownLatch(1);
        // A task blocked on the latch holds a thread of the manager's executor until
        // hold.countDown(), while preparation and the rule swap happen.
        manager.executor.execute(() -> {
            try {
                hold.await();
            } catch (InterruptedException ignored) {
            }
        });
        reinstallRules();
        prepareCloud();
        Host.pump(0);
        reinstallRules();   // the prepared rules are replaced before the wait reads them: not ready
        AtomicInteger ready = new AtomicInteger(), errors = new AtomicInteger();
        // Each callback call is counted, so the test can prove onError ran once and onReady never
        // ran.
        manager.start(MainActivity.SOFTWARE_NAME, new CloudRulesManager.CloudRulesCallback() {
            @Override public void onReady() { ready.incrementAndGet(); }
            @Override public void onError(String message) { errors.incrementAndGet(); }
        });
        hold.countDown();
        Host.until(() -> errors.get() > 0, 5000);
        // The notification states why the rules are not ready, and the main screen's detail line
        // shows that reason in brackets.
        assertEquals("云控规则未就绪：云规则资源已安装，尚未准备", notification());
        assertEquals("云控规则：云控规则尚未就绪（云规则资源已安装，尚未准备）", activity.statusDetailTextView.getText().toString());

        prepareCloud();   // a later preparation succeeds; the failed callback is not run again
        Host.until(() -> "已就绪，等待启动加速".equals(notification()), 5000);
        Host.pump(100);
        assertEquals(1, errors.get());
        assertEquals(0, ready.get());
    }

    @Test
    public void nonAcceleratedPackagesListOnlyInstalledOnes() throws Exception {
        // Three packages are installed; only the first two are expected back in the
        // non-accelerated list.
        for (String name : new String[]{"com.tencent.mm", "com.baidu.BaiduMap", "org.example.other"}) {
            PackageInfo p = new PackageInfo();
            p.packageName = name;
            shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(p);
        }
        launchUntilReady();
        JSONArray list = new JSONObject(Host.await(activity.jsBridge::getNonAcceleratedPackages, 5000)).getJSONArray("data");
        // Only installed packages from the rule list come back, in this order, each with its
        // display name.
        assertEquals("[{\"packageName\":\"com.tencent.mm\",\"appName\":\"微信\"},"
                + "{\"packageName\":\"com.baidu.BaiduMap\",\"appName\":\"百度地图\"}]", list.toString());
        long at = new JSONObject(Host.await(activity.jsBridge::getNonAcceleratedPackagesUpdatedAt, 5000)).getLong("data");
        // The update time is a millisecond timestamp later than zero and no later than now.
        assertTrue(at > 0 && at <= System.currentTimeMillis());
    }
}
