/*
 * Starts the engine's cloud-rule task at most once per manager and passes readiness on to callers.
 * start first queues the callback, then decides under lock. If closed, it reports failure. If the
 * rules are already ready, it posts ProxyStartTask(1) to the main thread. If a start is already
 * running, it just waits. Otherwise it launches Engine.startCloudRules and queues
 * ProxyStartTask(0) on the background executor. Failures replace the static cloudState and notify
 * through the main-thread handler. listeners and cloudState are static, so all instances share
 * them.
 */
package com.ly.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import engine.Engine;

import app.control.CloudRuleLoader;
import app.control.CloudRuleThreadFactory;
import app.control.ProxyStartTask;
import app.control.ProxyStatus;
import cloud.CloudRulesEngineCallback;
import tasks.UiMessageTask;

import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class CloudRulesManager {
    public final Context context;
    public final Object lock = new Object();
    public final ExecutorService executor;
    public final Handler handler;
    public boolean started;
    public boolean closed;
    /**
     * The callback is added before the lock is taken, so callers that arrive while a start is
     * running all wait on that same run.
     */
    public final CopyOnWriteArrayList<CloudRulesCallback> pendingCallbacks = new CopyOnWriteArrayList<>();
    public static final CopyOnWriteArrayList<CloudStateListener> listeners = new CopyOnWriteArrayList<>();
    /**
     * Volatile and replaced as a whole snapshot, never changed in place, so a reader on any thread
     * sees a complete status.
     */
    public static volatile ProxyStatus cloudState = new ProxyStatus("created", "all", 0L, 0L, "等待Go云控任务", "", false, false);
    public interface CloudRulesCallback {
        void onReady();
        void onError(String message);
    }
    public interface CloudStateListener {
        void onState(ProxyStatus status);
    }
    public CloudRulesManager(Context context) {
        // Keeps the application context, so the manager does not tie up an activity that passed
        // itself in.
        this.context = context.getApplicationContext();
        this.executor = Executors.newSingleThreadExecutor(new CloudRuleThreadFactory());
        this.handler = new Handler(Looper.getMainLooper());
    }

    public final void start(String softwareName, CloudRulesCallback callback) {
        pendingCallbacks.add(callback);
        synchronized (lock) {
            if (closed) {
                reportFailure("云控等待器已经关闭");
                return;
            } else if (Engine.cloudRulesReady()) {
                handler.post(new ProxyStartTask(this, 1));
                return;
            } else if (started) {
                return;
            } else {
                started = true;
            }
        }
        // Runs outside the lock, so slow loading does not block other start calls; started already
        // keeps them from starting a second time.
        CloudRuleLoader.loadCloudRules(context);
        String error = Engine.startCloudRules(softwareName != null ? softwareName.trim() : "", context.getFilesDir().getAbsolutePath(), false, new CloudRulesEngineCallback(this));
        // Only a non-empty error counts as a failure; null or "" goes on to the background task.
        // On failure, started is reset so a later start can try again.
        if (error != null) {
            if (!error.isEmpty()) {
                synchronized (lock) {
                    started = false;
                }
                reportFailure(error);
                return;
            }
        }
        executor.execute(new ProxyStartTask(this, 0));
    }

    /**
     * A null or empty error becomes a default message. The failed status is published first, then
     * the error message is posted, both on the main thread.
     */
    public final void reportFailure(String error) {
        if (error == null || error.isEmpty()) {
            error = "未知错误";
        }
        ProxyStatus status = cloudState = new ProxyStatus("failed_not_ready", "all", 0L, 0L, "云控规则尚未就绪", error, false, false);
        handler.post(new androidx.activity.CloudUpdateTask(8, status));
        handler.post(new UiMessageTask(1, this, error));
    }
}
