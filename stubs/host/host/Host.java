// Host stand-in: drives what the phone's system drives and Robolectric does not: starts and stops services
// on startService/stopService/stopSelf, lists them in ActivityManager.getRunningServices, keeps the main
// looper running as real time passes, and answers the VPN consent and runtime permission dialogs.
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.os.Process;
import android.os.SystemClock;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowVpnService;

public final class Host {
    private static final class Running {
        final ServiceController<? extends Service> controller;
        final long since = SystemClock.elapsedRealtime();
        int startId;
        Running(ServiceController<? extends Service> c) { controller = c; }
    }

    private static final String PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS";
    private static final Map<Class<?>, Running> SERVICES = new LinkedHashMap<>();
    private static List<String> listed = new ArrayList<>();
    private static ShadowActivity.PermissionsRequest answered;
    private static long lastRound;
    private static Application lastApp;
    private static boolean inHook;

    /** Runs on the main thread after every round (the start command's user answers dialogs there); null for none. */
    public static volatile Runnable afterRound;

    private Host() {}

    /** Keeps the host running for millis of wall time (call on the main/test thread). */
    public static void pump(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            round();
            sleep();
        } while (System.currentTimeMillis() < end);
        round();
    }

    /** Runs call on a background thread while this (main) thread keeps pumping; returns its result or rethrows. */
    public static <T> T await(Callable<T> call, long timeoutMs) throws Exception {
        FutureTask<T> task = new FutureTask<>(call);
        Thread t = new Thread(task, "host-await");
        t.setDaemon(true);
        t.start();
        long end = System.currentTimeMillis() + timeoutMs;
        while (!task.isDone()) {
            if (System.currentTimeMillis() > end) {
                t.interrupt();
                throw new TimeoutException("Host.await: no result in " + timeoutMs + " ms");
            }
            round();
            sleep();
        }
        round();
        try {
            return task.get();
        } catch (ExecutionException e) {
            Throwable c = e.getCause();
            if (c instanceof Exception) throw (Exception) c;
            throw (Error) c;
        }
    }

    /** Pumps until cond holds; AssertionError if it does not within timeoutMs. */
    public static void until(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        round();
        while (!cond.getAsBoolean()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("Host.until: condition not met in " + timeoutMs + " ms");
            sleep();
            round();
        }
    }

    /** The live controller of a started service class, or null when it is not running. */
    public static ServiceController<?> controller(Class<?> serviceClass) {
        Running r = SERVICES.get(serviceClass);
        return r == null ? null : r.controller;
    }

    /** For tests: forget services, the TUN device, recorded scripts and answered requests. */
    public static void reset() {
        SERVICES.clear();
        listed = new ArrayList<>();
        answered = null;
        lastRound = 0;
        afterRound = null;
        TunDevice.reset();
        ShadowWebViewHost.SCRIPTS.clear();
    }

    /** True when activity a started the VPN consent (VpnService.prepare's intent) for result and it is unanswered. */
    public static boolean consentPending(Activity a) {
        Intent consent = android.net.VpnService.prepare(a);
        ShadowActivity.IntentForResult r;
        // Robolectric also records each requestPermissions as a started-for-result intent: answerPermission's part
        while ((r = shadowOf(a).peekNextStartedActivityForResult()) != null
                && PERMISSIONS_REQUEST.equals(r.intent.getAction())) {
            shadowOf(a).getNextStartedActivityForResult();
        }
        return r != null && consent != null && consent.filterEquals(r.intent);
    }

    /** The user answers the VPN consent dialog that activity a started. */
    public static void answerConsent(Activity a, boolean allow) {
        round();
        if (!consentPending(a)) {
            ShadowActivity.IntentForResult next = shadowOf(a).peekNextStartedActivityForResult();
            throw new IllegalStateException("Host.answerConsent: no VPN consent was requested"
                    + (next == null ? "" : " (next started for result: " + next.intent + ")"));
        }
        ShadowActivity.IntentForResult r = shadowOf(a).getNextStartedActivityForResult();
        if (allow) ShadowVpnService.setPrepareResult(null);   // later VpnService.prepare() returns null
        shadowOf(a).receiveResult(r.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        round();
    }

    /** True when activity a has a runtime permission request not answered yet. */
    public static boolean permissionPending(Activity a) {
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        return p != null && p != answered;
    }

    /** The user answers the last runtime permission request of activity a. */
    public static void answerPermission(Activity a, boolean grant) {
        round();
        ShadowActivity.PermissionsRequest p = shadowOf(a).getLastRequestedPermission();
        if (p == null || p == answered) throw new IllegalStateException("Host.answerPermission: no permission request pending");
        answered = p;
        Application app = RuntimeEnvironment.getApplication();
        if (grant) shadowOf(app).grantPermissions(p.requestedPermissions);
        else shadowOf(app).denyPermissions(p.requestedPermissions);
        int[] results = new int[p.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // as the system's answer does (Activity.dispatchRequestPermissionsResult): the next request may be made
        org.robolectric.util.ReflectionHelpers.setField(a, "mHasCurrentPermissionsRequest", false);
        a.onRequestPermissionsResult(p.requestCode, p.requestedPermissions, results);
        round();
    }

    /** One round: start/stop services, update the running list, run the main looper up to now. */
    private static void round() {
        if (Looper.myLooper() != Looper.getMainLooper()) throw new IllegalStateException("Host runs on the main thread");
        Application app = RuntimeEnvironment.getApplication();
        if (app != lastApp) {   // a new test (new Application): services of an earlier one are gone
            SERVICES.clear();
            listed = new ArrayList<>();
            answered = null;
            lastRound = 0;
            lastApp = app;
        }
        for (int i = 0; i < 100; i++) {   // bounded: a service may start another
            boolean busy = false;
            Intent in;
            while ((in = shadowOf(app).getNextStartedService()) != null) { start(app, in); busy = true; }
            while ((in = shadowOf(app).getNextStoppedService()) != null) { busy |= stop(app, in); }
            for (Iterator<Running> it = SERVICES.values().iterator(); it.hasNext(); ) {
                Running r = it.next();
                ShadowService s = shadowOf(r.controller.get());
                int id = s.getStopSelfId() != 0 ? s.getStopSelfId() : s.getStopSelfResultId();
                if (s.isStoppedBySelf() && (id <= 0 || id == r.startId)) {
                    it.remove();
                    r.controller.destroy();
                    busy = true;
                }
            }
            listServices(app);
            // the looper clock follows wall time
            long now = System.currentTimeMillis();
            long dt = lastRound == 0 ? 0 : Math.max(0, now - lastRound);
            lastRound = now;
            if (dt > 0) shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(dt));
            else shadowOf(Looper.getMainLooper()).idle();
            if (!busy && shadowOf(app).peekNextStartedService() == null) break;
        }
        Runnable hook = afterRound;
        if (hook != null && !inHook) {
            inHook = true;
            try {
                hook.run();
            } finally {
                inHook = false;
            }
        }
    }

    private static void start(Application app, Intent in) {
        Class<? extends Service> c = serviceClass(app, in);
        if (c == null) {
            System.err.println("Host: no service for " + in);
            return;
        }
        Running r = SERVICES.get(c);
        if (r == null) {
            r = new Running(Robolectric.buildService(c, in).create());
            SERVICES.put(c, r);
            r.controller.startCommand(0, ++r.startId);
        } else {
            r.controller.withIntent(in).startCommand(0, ++r.startId);
        }
    }

    private static boolean stop(Application app, Intent in) {
        Class<? extends Service> c = serviceClass(app, in);
        Running r = c == null ? null : SERVICES.remove(c);
        if (r == null) return false;
        r.controller.destroy();
        return true;
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Application app, Intent in) {
        ComponentName cn = in.getComponent();
        if (cn == null) {
            ResolveInfo ri = app.getPackageManager().resolveService(in, 0);
            if (ri == null || ri.serviceInfo == null) return null;
            cn = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name);
        }
        try {
            return (Class<? extends Service>) Class.forName(cn.getClassName(), true, Host.class.getClassLoader());
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    private static void listServices(Application app) {
        List<String> now = new ArrayList<>();
        for (Running r : SERVICES.values()) now.add(r.controller.get().getClass().getName() + foreground(r));
        if (now.equals(listed)) return;
        listed = now;
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Running r : SERVICES.values()) {
            ActivityManager.RunningServiceInfo i = new ActivityManager.RunningServiceInfo();
            i.service = new ComponentName(app, r.controller.get().getClass());
            i.started = true;
            i.pid = Process.myPid();
            i.uid = Process.myUid();
            i.process = app.getPackageName();
            i.activeSince = r.since;
            i.foreground = foreground(r);
            infos.add(i);
        }
        shadowOf(app.getSystemService(ActivityManager.class)).setServices(infos);
    }

    private static boolean foreground(Running r) {
        ShadowService s = shadowOf(r.controller.get());
        return s.getLastForegroundNotification() != null && !s.isForegroundStopped();
    }

    private static void sleep() {
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            throw new IllegalStateException("Host interrupted", e);
        }
    }
}
