/*
 * Keeps the latest cloud response and decides from it whether the app is region-restricted. The
 * cloud-load path fills appVersion and responseJson under lock. checkRegionRestriction then reads
 * responseJson. When Data.RegionRestricted is 1, it marks the callback's activity as restricted
 * and posts an IP-info update to that activity's UI thread. The callback must be a
 * PermissionResultHandler for the cast to work.
 */
package com.ly.proxy;

import android.content.Context;

import app.control.PermissionResultHandler;
import app.control.UpdateIpInfoTask;

import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegionNoticeManager {
    public final Context context;
    public final Object lock = new Object();
    public volatile String appVersion = "";
    public volatile String responseJson = "";
    public ScheduledExecutorService scheduler;
    public final String softwareName;
    public volatile RegionCallback callback;
    public CloudService cloudService;
    public interface RegionListener {
    }
    public interface RegionCallback {
    }
    public RegionNoticeManager(Context context, String softwareName) {
        this.context = context;
        this.softwareName = softwareName;
        this.cloudService = new CloudService();
    }

    /**
     * Does nothing when there is no callback, the response is blank, Data is missing, the flag is
     * not 1, or the JSON is malformed.
     */
    public final void checkRegionRestriction() {
        // The volatile field is read once into a local variable, so one check uses a single
        // callback even if the field changes meanwhile.
        RegionCallback currentCallback = callback;
        if (currentCallback != null) {
            String localResponse;
            synchronized (lock) {
                localResponse = responseJson;
            }
            MainActivity activity = ((PermissionResultHandler) currentCallback).activity;
            if (localResponse == null || localResponse.trim().isEmpty()) {
                return;
            }
            try {
                JSONObject json = new JSONObject(localResponse);
                JSONObject data = json.optJSONObject("Data");
                if (data == null || data.optInt("RegionRestricted", 0) != 1) {
                    return;
                }
                JSONObject state = json.optJSONObject("State");
                String msg = state == null ? "" : state.optString("Msg", "");
                // State.Msg is used unless it is empty or "ok" in any case. Otherwise the message
                // falls back to UpdateNotice, then Data.Msg, then a default. For example,
                // State.Msg "OK", no UpdateNotice and Data.Msg "X" give "X".
                if (msg.isEmpty() || "ok".equalsIgnoreCase(msg)) {
                    msg = data.optString("UpdateNotice", data.optString("Msg", "当前地区无法使用本软件"));
                }
                String regionIP = data.optString("RegionIP", "");
                String regionName = data.optString("RegionName", "");
                // Set on the calling thread before the post, so code that runs later on this
                // thread already sees the restriction.
                activity.regionRestricted = true;
                activity.runOnUiThread(new UpdateIpInfoTask(activity, msg, regionIP, regionName));
            } catch (JSONException ignored) {
            }
        }
    }
}
