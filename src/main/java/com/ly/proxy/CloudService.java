package com.ly.proxy;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.control.DispatchTask;

import engine.Engine;

import java.util.concurrent.CountDownLatch;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads the cloud data (settings, version info, region notice) through the engine. appVersion is
 * the app's current version and responseJson the engine's answer.
 */
public final class CloudService {
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public volatile String appVersion = "";
    public volatile String responseJson = "";
    /** Shows the load's progress on the splash, through DispatchTask kind 2. */
    public volatile StatusViewHolder statusViewHolder;

    public interface LoadListener {
    }

    public interface StatusViewHolder {
    }

    /**
     * At launch (interactive) an engine error is shown in the "提示" dialog, whose button ends the
     * app, and this thread waits for it; a later refresh keeps the data it had.
     */
    public final void load(Context context, String softwareName, boolean interactive) {
        appVersion = BuildConfig.VERSION_NAME;
        showStatus(interactive, "正在获取云端数据", softwareName);
        String answer = null;
        try {
            answer = Engine.initialize(softwareName, BuildConfig.VERSION_NAME);
            new JSONObject(answer);
        } catch (JSONException | RuntimeException e) {
            if (interactive) {
                // The engine answers with its error text when it has no cloud data.
                String error = answer != null ? answer : "获取云端数据失败: " + e.getMessage();
                CountDownLatch latch = new CountDownLatch(1);
                mainHandler.post(new DispatchTask(context, error, latch, 1));
                try {
                    latch.await();
                } catch (InterruptedException ie) {
                    Thread.currentThread().interrupt();
                }
            }
            return;
        }
        responseJson = answer;
        showStatus(interactive, "云端数据已加载", "");
    }

    private void showStatus(boolean interactive, String text, String detail) {
        StatusViewHolder holder = statusViewHolder;
        if (interactive && holder != null) {
            mainHandler.post(new DispatchTask(holder, text, detail, 2));
        }
    }
}
