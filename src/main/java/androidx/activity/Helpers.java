package androidx.activity;

import app.dispatch.DispatchTask;
import app.dispatch.Dispatcher;
import app.dispatch.Job;

import engine.Engine;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

/** Shared helpers: the cloud-exempt packages, and the task queue's log lines. */
public final class Helpers {

    /** Package names the cloud rules exempt from the VPN; empty when the engine has none. */
    public static Set<String> cloudExemptPackages() {
        Set<String> packages = new HashSet<>();
        try {
            String json = Engine.androidPackages();
            JSONArray array = new JSONArray(json == null || json.trim().isEmpty() ? "[]" : json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject entry = array.optJSONObject(i);
                String name = entry == null ? "" : entry.optString("package_name");
                if (!name.isEmpty()) {
                    packages.add(name);
                }
            }
        } catch (Exception | Error ignored) {
        }
        return packages;
    }

    /** Logs one line about a task of a job at FINE. */
    public static void logTask(DispatchTask task, Job job, String message) {
        Dispatcher.logger.log(Level.FINE, job.name + " " + String.format("%-22s", message) + ": " + task.name);
    }

    /** A duration in nanoseconds as text in µs, ms or s. */
    public static String formatDuration(long nanos) {
        if (nanos < 999_500L) {
            return ((nanos + 500L) / 1_000L) + " µs";
        } else if (nanos < 999_500_000L) {
            return ((nanos + 500_000L) / 1_000_000L) + " ms";
        }
        return ((nanos + 500_000_000L) / 1_000_000_000L) + " s";
    }
}
