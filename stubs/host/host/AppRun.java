// Host stand-in: the start command's runner. Launches the app as a phone's launcher does, answers the
// notification permission and VPN consent as a user would, keeps the host running and prints what the
// main screen shows (and each TUN the VPN service establishes); optionally plays the page's part by calling
// the `Android` bridge from a file.
// Run: mvn -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false [-Dapp.seconds=60] [-Dapp.notify=allow|deny]
//      [-Dapp.consent=allow|deny] [-Dapp.battery=deny|allow|exempt] [-Dapp.calls=<file>]
// Calls file lines besides ["method", args...] and sleep N: click <dialog button text>, back (the user
// returns from the screen the app started for a result).
// app.battery: how the user answers the system's battery optimisation request (exempt: the app is exempt from the start).
package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.res.Resources;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.TextView;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppRun {
    private static final long CALL_TIMEOUT_MS = 120_000;

    private Activity activity;
    private String shown = "";
    private final Map<Integer, String> notes = new HashMap<>();
    private String latestNote = "(none)";
    private int toasts, tuns;
    private long start, lastAnswer, lastShow;
    private boolean notify, consent, consentAnswered;
    private String battery;

    @Test
    public void run() throws Exception {
        notify = !"deny".equals(System.getProperty("app.notify", "allow"));
        consent = !"deny".equals(System.getProperty("app.consent", "allow"));
        long seconds = Long.parseLong(System.getProperty("app.seconds", "60"));
        String calls = System.getProperty("app.calls", "");
        battery = System.getProperty("app.battery", "deny");
        ShadowWebViewHost.print = true;
        if (battery.equals("exempt")) exempt();

        org.robolectric.android.controller.ActivityController<?> launch = Robolectric.buildActivity(com.ly.proxy.MainActivity.class).create();
        activity = launch.get();
        start = lastAnswer = System.currentTimeMillis();
        show();   // as created: the splash, before the main looper runs anything the app posted
        launch.start().postCreate(null).resume().visible();
        show();
        Host.afterRound = this::user;
        if (!calls.isEmpty()) {
            // the page calls once it has the bridge and the startup dialogs are answered (or 3 s passed without one)
            while (!activity.isFinishing() && elapsed() < 60_000
                    && (bridge() == null || !consentAnswered && System.currentTimeMillis() - lastAnswer < 3000)) {
                Host.pump(100);
            }
            for (String line : Files.readAllLines(Paths.get(calls), StandardCharsets.UTF_8)) {
                line = line.trim();
                if (line.isEmpty() || line.startsWith("#")) continue;
                if (line.startsWith("sleep")) {
                    Host.pump((long) (Double.parseDouble(line.substring(5).trim()) * 1000));
                } else if (line.startsWith("click ")) {
                    click(line.substring(6).trim());
                } else if (line.equals("back")) {
                    back();
                } else {
                    call(JsonParser.parseString(line).getAsJsonArray());
                }
            }
        }
        while (seconds == 0 || elapsed() < seconds * 1000) Host.pump(100);
        Host.afterRound = null;
        show();
    }

    private long elapsed() { return System.currentTimeMillis() - start; }

    /** After each host round: the user answers what the app asks, and the screen is printed when it changed. */
    private void user() {
        if (Host.permissionPending(activity)) {
            System.out.println("USER permission " + String.join(",", shadowOf(activity).getLastRequestedPermission().requestedPermissions)
                    + " -> " + (notify ? "allow" : "deny"));
            Host.answerPermission(activity, notify);
            lastAnswer = System.currentTimeMillis();
        }
        if (Host.consentPending(activity)) {
            System.out.println("USER VPN consent -> " + (consent ? "allow" : "deny"));
            Host.answerConsent(activity, consent);
            lastAnswer = System.currentTimeMillis();
            consentAnswered = true;
        }
        ShadowActivity.IntentForResult r = consentAnswered ? shadowOf(activity).peekNextStartedActivityForResult() : null;
        if (r != null && Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS.equals(r.intent.getAction())) {
            shadowOf(activity).getNextStartedActivityForResult();
            boolean allow = !battery.equals("deny");
            System.out.println("USER battery optimisation request " + r.intent.getData() + " -> " + (allow ? "allow" : "deny"));
            if (allow) exempt();
            shadowOf(activity).receiveResult(r.intent, allow ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        }
        if (System.currentTimeMillis() - lastShow >= 100) show();
    }

    private static void exempt() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(PowerManager.class)).setIgnoringBatteryOptimizations(app.getPackageName(), true);
    }

    /** Prints the screen when it differs from what was printed last. */
    private void show() {
        lastShow = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        View root = activity.findViewById(android.R.id.content);
        Resources res = activity.getResources();
        List<String> ids = new ArrayList<>();
        visibleIds(root, res, ids);
        sb.append("  visible: ").append(ids).append('\n');
        if (root != null) walk(root, sb);
        WebView web = webView(root);
        if (web != null) {
            sb.append("  WebView url=").append(web.getUrl()).append(" Android=")
                    .append(bridge() != null ? "attached" : "none").append('\n');
        }
        sb.append("  notification: ").append(notification()).append('\n');
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        if (d != null && d.isShowing()) {
            ShadowAlertDialog sd = shadowOf(d);
            sb.append("  dialog: ").append(sd.getTitle()).append(" | ").append(sd.getMessage());
            for (int b : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                if (d.getButton(b) != null && d.getButton(b).getVisibility() == View.VISIBLE) sb.append(" [").append(d.getButton(b).getText()).append(']');
            }
            sb.append('\n');
        }
        if (activity.isFinishing()) sb.append("  activity finishing\n");
        String s = sb.toString();
        List<TunDevice.Config> tun = TunDevice.all();
        for (; tuns < tun.size(); tuns++) System.out.println("TUN " + tun.get(tuns));
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("TOAST " + ShadowToast.getTextOfLatestToast());
        }
        if (!s.equals(shown)) {
            shown = s;
            System.out.printf("SCREEN t=%.1fs%n%s", elapsed() / 1000.0, s);
        }
    }

    /** Visible containers whose id starts with splash, web or status (splashView, webView, status_layout…). */
    private static void visibleIds(View v, Resources res, List<String> out) {
        if (v == null || v.getVisibility() != View.VISIBLE) return;
        if (v.getId() != View.NO_ID && !(v instanceof TextView)) {
            try {
                String name = res.getResourceEntryName(v.getId());
                if (name.matches("(?i)(splash|web|status).*")) out.add(name);
            } catch (Resources.NotFoundException ignored) {
                // an id made in code
            }
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) visibleIds(g.getChildAt(i), res, out);
        }
    }

    private static void walk(View v, StringBuilder sb) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            sb.append("  ").append(v.getClass().getSimpleName()).append(": ").append(((TextView) v).getText()).append('\n');
        }
        if (v instanceof ViewGroup && !(v instanceof WebView)) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) walk(g.getChildAt(i), sb);
        }
    }

    private static WebView webView(View v) {
        if (v instanceof WebView) return (WebView) v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                WebView w = webView(g.getChildAt(i));
                if (w != null) return w;
            }
        }
        return null;
    }

    private Object bridge() {
        WebView w = webView(activity.findViewById(android.R.id.content));
        return w == null ? null : ((ShadowWebViewHost) Shadow.extract(w)).getJavascriptInterface("Android");
    }

    /** The latest posted or changed notification: "title | text". */
    private String notification() {
        NotificationManager nm = RuntimeEnvironment.getApplication().getSystemService(NotificationManager.class);
        Map<Integer, String> now = new HashMap<>();
        for (StatusBarNotification sbn : shadowOf(nm).getActiveNotifications()) {
            Notification n = sbn.getNotification();
            String s = n.extras.getCharSequence(Notification.EXTRA_TITLE) + " | " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
            now.put(sbn.getId(), s);
            if (!s.equals(notes.get(sbn.getId()))) latestNote = s;
        }
        if (!now.containsValue(latestNote)) latestNote = now.isEmpty() ? "(none)" : now.values().iterator().next();
        notes.clear();
        notes.putAll(now);
        return latestNote;
    }

    /** The user presses the button of a showing dialog whose text is text. */
    private void click(String text) {
        View b = null;
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            if (!(d instanceof AlertDialog) || !d.isShowing()) continue;
            for (int w : new int[] {AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_NEUTRAL, AlertDialog.BUTTON_NEGATIVE}) {
                View v = ((AlertDialog) d).getButton(w);
                if (v != null && text.contentEquals(((TextView) v).getText())) b = v;
            }
        }
        System.out.println("CLICK " + text + (b != null && b.performClick() ? "" : " -> no such button"));
        Host.pump(0);
    }

    /** The user comes back from the screen the app last started for a result (RESULT_CANCELED). */
    private void back() {
        ShadowActivity.IntentForResult r;
        do r = shadowOf(activity).getNextStartedActivityForResult();
        while (r != null && "android.content.pm.action.REQUEST_PERMISSIONS".equals(r.intent.getAction()));
        System.out.println("BACK from " + (r == null ? "(nothing)" : r.intent));
        if (r != null) shadowOf(activity).receiveResult(r.intent, Activity.RESULT_CANCELED, null);
        Host.pump(0);
    }

    /** The page's part: ["method", args...] on the object attached as `Android`. */
    private void call(JsonArray a) {
        String name = a.get(0).getAsString();
        List<JsonElement> args = new ArrayList<>();
        for (int i = 1; i < a.size(); i++) args.add(a.get(i));
        String shownArgs = args.toString().substring(1, args.toString().length() - 1);
        Object target = bridge();
        String result;
        try {
            if (target == null) throw new IllegalStateException("no object attached as Android");
            Method m = find(target, name, args.size());
            Object[] values = new Object[args.size()];
            for (int i = 0; i < values.length; i++) values[i] = convert(args.get(i), m.getParameterTypes()[i]);
            Object r = Host.await(() -> {
                try {
                    return m.invoke(target, values);
                } catch (InvocationTargetException e) {
                    throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
                }
            }, CALL_TIMEOUT_MS);
            result = String.valueOf(r);
        } catch (Exception e) {
            result = "threw " + e;
        }
        System.out.println("CALL " + name + "(" + shownArgs + ") -> " + result);
    }

    private static Method find(Object target, String name, int argc) throws NoSuchMethodException {
        for (Method m : target.getClass().getMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == argc && m.isAnnotationPresent(JavascriptInterface.class)) {
                return m;
            }
        }
        throw new NoSuchMethodException("no @JavascriptInterface " + name + " with " + argc + " argument(s)");
    }

    private static Object convert(JsonElement e, Class<?> t) {
        if (e == null || e.isJsonNull()) {
            if (!t.isPrimitive()) return null;
            e = new JsonPrimitive(0);   // what JS null/undefined becomes for a primitive parameter
        }
        if (t == String.class) return e.isJsonPrimitive() ? e.getAsString() : e.toString();
        if (t == int.class || t == Integer.class) return e.getAsInt();
        if (t == long.class || t == Long.class) return e.getAsLong();
        if (t == double.class || t == Double.class) return e.getAsDouble();
        if (t == float.class || t == Float.class) return e.getAsFloat();
        if (t == boolean.class || t == Boolean.class) return e.getAsBoolean();
        return e.toString();
    }
}
