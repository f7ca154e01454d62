/*
 * Walks MainActivity's launch-time permission sequence: the notification permission is requested
 * first, and VPN consent is asked only once that request has been answered. Host.permissionPending
 * and Host.consentPending report which request is outstanding, and answerPermission and
 * answerConsent reply to it. launch records every controller so close can destroy it, even when
 * one test launches several activities. dialog finds the latest notification dialog by its title,
 * and click checks a button's label before pressing it and pumping the looper.
 */
package com.ly.proxy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.provider.Settings;
import host.Host;
import java.util.ArrayList;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The launch asks for the notification permission (SDK 35), then for VPN consent. */
@RunWith(RobolectricTestRunner.class)
public class PermissionFlowTest {
    private final List<ActivityController<MainActivity>> launched = new ArrayList<>();

    @Before
    public void reset() {
        Host.reset();
        // Without this property no cloud answer is configured.
        System.clearProperty("engine.cloudFile");   // the cloud load stops at its error dialog: no page dialogs
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> c : launched) c.destroy();
    }

    private MainActivity launch() {
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        launched.add(c);
        // Every launch must stop at the notification request.
        assertTrue(Host.permissionPending(c.get()));
        assertFalse(Host.consentPending(c.get()));   // consent waits for the notification answer
        return c.get();
    }

    @Test
    public void grantedNotificationThenConsentKeepsTheScreen() {
        MainActivity a = launch();
        Host.answerPermission(a, true);
        assertTrue(Host.consentPending(a));
        Host.answerConsent(a, true);
        // Pumps pending main-thread work before the check, so a delayed finish would be caught.
        Host.pump(50);
        assertFalse(a.isFinishing());
        // Granting both requests shows no toast at all.
        assertEquals(0, ShadowToast.shownToastCount());
    }

    @Test
    public void refusedConsentToastsAndFinishes() {
        MainActivity a = launch();
        Host.answerPermission(a, true);
        Host.answerConsent(a, false);
        // Refusing consent shows this toast and finishes the activity.
        assertEquals("未授权创建代理连接，程序即将退出", ShadowToast.getTextOfLatestToast());
        assertTrue(a.isFinishing());
    }

    @Test
    public void refusedNotificationShowsTheDialog() {
        // "ask again" allowed: 重新授权 asks again; refused again, 继续使用 goes on to the consent
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, true);
        MainActivity a = launch();
        Host.answerPermission(a, false);
        click(dialog(), AlertDialog.BUTTON_POSITIVE, "重新授权");
        // 重新授权 puts a new notification request in flight.
        assertTrue(Host.permissionPending(a));
        Host.answerPermission(a, false);
        click(dialog(), AlertDialog.BUTTON_NEGATIVE, "继续使用");
        assertTrue(Host.consentPending(a));
        shadowOf(a).getNextStartedActivityForResult();   // left unanswered

        // not allowed: 打开设置 opens the app's notification settings, and on return the consent is asked
        shadowOf(a.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.POST_NOTIFICATIONS, false);
        MainActivity b = launch();
        Host.answerPermission(b, false);
        click(dialog(), AlertDialog.BUTTON_POSITIVE, "打开设置");
        assertFalse(Host.consentPending(b));
        Intent settings = shadowOf(b).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(b.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        // A RESULT_CANCELED return still moves on to consent, so the result code does not block
        // it.
        shadowOf(b).receiveResult(settings, Activity.RESULT_CANCELED, null);
        assertTrue(Host.consentPending(b));
        shadowOf(b).getNextStartedActivityForResult();

        // cancelling the dialog goes on to the consent
        MainActivity c = launch();
        Host.answerPermission(c, false);
        // Cancelling the dialog, rather than pressing a button, is handled once pump(0) runs the
        // posted work.
        dialog().cancel();
        Host.pump(0);
        assertTrue(Host.consentPending(c));
    }

    /** The latest "需要通知权限" dialog (the cloud load may show its own dialogs too). */
    private static AlertDialog dialog() {
        // Keeps the last match in shown order, so a dialog from an earlier launch in the same test
        // is passed over.
        AlertDialog found = null;
        for (Dialog d : ShadowDialog.getShownDialogs()) {
            if (d instanceof AlertDialog && "需要通知权限".contentEquals(shadowOf((AlertDialog) d).getTitle())) {
                found = (AlertDialog) d;
            }
        }
        // The dialog found must also still be showing.
        assertTrue(found != null && found.isShowing());
        return found;
    }

    private static void click(AlertDialog d, int which, String text) {
        // Checking the label first guards against pressing the wrong button if the dialog's layout
        // changes.
        assertEquals(text, d.getButton(which).getText().toString());
        d.getButton(which).performClick();
        Host.pump(0);
    }
}
