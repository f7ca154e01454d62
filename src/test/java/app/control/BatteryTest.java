/*
 * Robolectric tests of the battery-optimization prompt on the main screen, and of the bridge calls
 * the page uses for it. Each test sets the app's exemption in the shadow PowerManager before
 * setup, because the automatic check runs during launch. The tests then press the dialog's
 * buttons, answer the settings request that was started for result, and read the bridge's status
 * answers. A minimal cloud answer is written before each test, named through engine.cloudFile, and
 * the property is cleared afterwards.
 */
package app.control;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.PowerManager;
import android.provider.Settings;
import android.view.View;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

import host.Host;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Callable;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class BatteryTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private JsBridge bridge;

    @Before
    public void setUp() throws Exception {
        Host.reset();
        File cloud = File.createTempFile("cloud", ".json");
        cloud.deleteOnExit();
        // This is an unrestricted answer: RegionRestricted is 0 and Set is empty.
        Files.writeString(cloud.toPath(), "{\"State\":{\"Msg\":\"ok\"},\"Data\":{\"RegionRestricted\":0,\"Set\":{}}}");
        System.setProperty("engine.cloudFile", cloud.getPath());
    }

    @After
    public void tearDown() {
        // controller stays null if start() was never reached, so destroy is guarded.
        if (controller != null) controller.destroy();
        System.clearProperty("engine.cloudFile");
    }

    /** Starts the app with the exemption set; returns once the page has the bridge (the automatic check has run). */
    private void start(boolean exempt) {
        controller = Robolectric.buildActivity(MainActivity.class);
        activity = controller.get();
        // The exemption is set after the activity object exists but before setup(). That order
        // matters because setup() runs the launch-time check that decides whether the dialog
        // appears.
        exempt(exempt);
        controller.setup();
        Host.until(() -> activity.jsBridge != null, 10000);
        bridge = activity.jsBridge;
    }

    private void exempt(boolean on) {
        // This sets what PowerManager reports for this package's battery exemption, standing in
        // for the user's choice in the system settings.
        shadowOf(activity.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(activity.getPackageName(), on);
    }

    /** A bridge call as the page makes it (off the main thread); the JSON answer. */
    private JSONObject call(Callable<String> c) throws Exception {
        // The call goes through Host.await with 5000 as its limit. An answer whose success is
        // false fails the test, with the whole JSON as the failure message.
        JSONObject r = new JSONObject(Host.await(c, 5000));
        assertTrue(r.toString(), r.getBoolean("success"));
        return r;
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String button(AlertDialog d, int which) {
        View b = d.getButton(which);
        // A hidden button gives null, which lets tests assert that a dialog variant lacks that
        // button.
        return b.getVisibility() == View.VISIBLE ? ((android.widget.Button) b).getText().toString() : null;
    }

    /** Presses "去设置" and returns the settings request the app started for result. */
    private ShadowActivity.IntentForResult openSettings(AlertDialog d) {
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.until(() -> !d.isShowing(), 2000);
        ShadowActivity.IntentForResult r;
        do {   // past the notification permission and VPN consent requests
            r = shadowOf(activity).getNextStartedActivityForResult();
        } while (!Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(r.intent.getAction()));
        return r;
    }

    private String status() throws Exception {
        // data.status is the readable state string. Its text differs for exempt, not exempt, and
        // not exempt with not-again set.
        return call(bridge::getBackgroundSettingsStatus).getJSONObject("data").getString("status");
    }

    @Test
    public void startedAppOffersBatterySettingsAndTakesTheirResult() throws Exception {
        start(false);
        AlertDialog d = dialog();
        assertTrue(d.isShowing());
        assertEquals("去设置", button(d, AlertDialog.BUTTON_POSITIVE));
        assertEquals("不再提示", button(d, AlertDialog.BUTTON_NEGATIVE));
        assertEquals("关闭", button(d, AlertDialog.BUTTON_NEUTRAL));

        ShadowActivity.IntentForResult r = openSettings(d);
        // The request names this app through a package: URI, so the system screen opens for this
        // app alone.
        assertEquals("package:" + activity.getPackageName(), r.intent.getDataString());
        exempt(true);   // the user allows it in the system's screen
        // The result is delivered only after the exemption is switched on, so the app's re-check
        // finds it allowed and shows the allowed toast.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_OK, null);
        Host.until(() -> "已允许后台运行".equals(String.valueOf(ShadowToast.getTextOfLatestToast())), 2000);
        // Once the result has been handled, the checker is no longer waiting for one.
        assertFalse(activity.batteryChecker.waitingForResult);
        assertEquals("已允许后台运行", status());
        assertTrue(call(bridge::isBackgroundSettingsCompleted).getJSONObject("data").getBoolean("completed"));
    }

    @Test
    public void noMoreTipsSilencesOnlyTheAutomaticCheckUntilReset() throws Exception {
        start(false);
        assertFalse(call(bridge::getBatteryOptimizationStatus).getJSONObject("data").getBoolean("ignored"));
        assertFalse(call(bridge::isBackgroundSettingsCompleted).getJSONObject("data").getBoolean("completed"));
        assertEquals("未允许后台运行", status());
        AlertDialog first = dialog();
        first.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        Host.until(() -> !first.isShowing(), 2000);
        // Pressing not-again only adds a note to the status; the underlying state stays not
        // allowed.
        assertEquals("未允许后台运行（已设置不再提示）", status());

        call(bridge::checkBackgroundSettings);
        // After not-again, the automatic check opens no new dialog: the latest dialog is still the
        // first one.
        assertSame(first, dialog());
        call(bridge::checkBackgroundSettingsManually);
        AlertDialog manual = dialog();
        assertNotSame(first, manual);
        assertTrue(manual.isShowing());
        // The manually requested dialog has no not-again button.
        assertEquals(null, button(manual, AlertDialog.BUTTON_NEGATIVE));

        // the settings come back with the app still not exempt
        ShadowActivity.IntentForResult r = openSettings(manual);
        // A canceled result while the app is still not exempt leads to the still-not-allowed
        // toast.
        shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        Host.until(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("仍未允许后台运行"), 2000);
        assertFalse(activity.batteryChecker.waitingForResult);

        call(bridge::resetBackgroundSettingsTips);
        // Resetting the tips removes the note, and the automatic check then prompts again with its
        // not-again button.
        assertEquals("未允许后台运行", status());
        call(bridge::checkBackgroundSettings);
        assertTrue(dialog().isShowing());
        assertEquals("不再提示", button(dialog(), AlertDialog.BUTTON_NEGATIVE));
    }

    @Test
    public void exemptAppGetsNoDialogUnlessAsked() throws Exception {
        start(true);
        // An exempt app shows no dialog at launch.
        assertEquals(null, dialog());
        assertTrue(call(bridge::getBatteryOptimizationStatus).getJSONObject("data").getBoolean("ignored"));
        assertEquals("已允许后台运行", status());
        call(bridge::checkBackgroundSettings);
        call(bridge::showBatteryTips);
        // While the app is exempt, neither the automatic check nor showBatteryTips opens a dialog.
        assertEquals(null, dialog());
        call(bridge::checkBackgroundSettingsManually);
        assertEquals("已允许后台运行，无需设置", ShadowToast.getTextOfLatestToast());
        assertEquals(null, dialog());
        call(bridge::requestBatteryOptimization);
        // requestBatteryOptimization shows a dialog even for an exempt app.
        assertTrue(dialog().isShowing());
    }
}
