/*
 * Exposes native operations to JavaScript running in a WebView. Most @JavascriptInterface methods
 * do their work synchronously on the calling thread and return a JSON string built by
 * JsonResponse.success or JsonResponse.error, so the page receives an error payload instead of a
 * thrown exception. Server settings and version data are read from the RegionNoticeManager under
 * its lock. VPN control goes through VpnStarter and intents to MyVpnService. Saved lines are kept
 * as one JSON array in the SavedLines file, which is rewritten whole after each change. Longer
 * work runs on new threads, results can reach the page later through evaluateJavascript, and the
 * battery and remote-API methods act only when the context is a MainActivity.
 */
package com.ly.proxy;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import engine.Engine;

import app.control.AppInfoCache;
import app.control.BatteryStatusChecker;
import app.control.FileUtils;
import app.control.JsCallbackTask;
import app.control.JsonResponse;
import app.control.MainAction;
import app.control.StartupTask;
import app.control.VpnControlTask;
import app.control.VpnStarter;

import task.DownloadTask;

import java.io.File;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.Enumeration;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds collaborators that are fixed at construction. Other classes, such as JsBridgeCallback,
 * reach the public fields to post work or read shared state.
 */
public final class JsBridge {
    public final Context context;
    public final WebView webView;
    public final VpnStarter vpnController;
    public final ApkUpdater updateManager;
    /**
     * Bound to the main looper, so code holding the bridge can post WebView calls onto the UI
     * thread from background threads.
     */
    public final Handler mainHandler;
    /**
     * Shared with other code. Its responseJson and appVersion fields are read here only while
     * holding serverState.lock.
     */
    public final RegionNoticeManager serverState;

    public JsBridge(Context context, WebView webView, VpnStarter vpnController, 
                      ApkUpdater updateManager, RegionNoticeManager serverState) {
        this.context = context;
        this.webView = webView;
        this.vpnController = vpnController;
        this.updateManager = updateManager;
        this.serverState = serverState;
        // The handler is created here instead of being passed in, so it always targets the main
        // thread no matter which thread builds the bridge.
        this.mainHandler = new Handler(Looper.getMainLooper());
    }

    // ================== 服务器设置相关 ==================

    @JavascriptInterface
    public String getServerSettings() {
        // Prefers the Set object nested under Data in the cached server response. For example,
        // {"Data":{"Set":{...}}} yields that inner object. A null or blank response, or a missing
        // Data or Set, falls back to Engine.getBasicSet. If that is blank too, an empty object is
        // returned.
        try {
            String jsonStr;
            // Only the string reference is taken under the lock. Parsing happens outside it, so
            // the lock is held briefly.
            synchronized (serverState.lock) {
                jsonStr = serverState.responseJson;
            }
            
            JSONObject settings = null;
            if (jsonStr != null && !jsonStr.trim().isEmpty()) {
                JSONObject fullResponse = new JSONObject(jsonStr);
                JSONObject data = fullResponse.optJSONObject("Data");
                if (data != null) {
                    settings = data.optJSONObject("Set");
                }
            }
            
            if (settings == null) {
                String basicSet = Engine.getBasicSet();
                if (basicSet != null && !basicSet.trim().isEmpty()) {
                    settings = new JSONObject(basicSet);
                }
            }
            
            return JsonResponse.success(settings != null ? settings : new JSONObject(), 
                                  "获取服务器设置成功").toString();
        } catch (Exception e) {
            // Malformed JSON from either source throws JSONException and is reported here as an
            // error.
            return JsonResponse.error("获取服务器设置失败: " + e.getMessage()).toString();
        }
    }

    // ================== VPN控制相关 ==================

    @JavascriptInterface
    public String getVpnStatus() {
        try {
            boolean isRunning = false;
            // Running is reported only when the service flag and the engine both agree. An engine
            // call that throws, including an Error such as a missing native library, counts as not
            // started.
            if (MyVpnService.running) {
                boolean started;
                try {
                    started = Engine.isStarted();
                } catch (Exception | Error e) {
                    started = false;
                }
                if (started) {
                    isRunning = true;
                }
            }
            
            JSONObject result = new JSONObject();
            result.put("running", isRunning);
            return JsonResponse.success(result, "获取状态成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取状态失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Runs on the JavaScript bridge thread, and both stop paths block in
     * VpnStarter.waitForVpnStop. A stop request while already stopped succeeds at once without
     * sending an intent. Any action other than stop, start or restart is rejected before
     * configJson is touched.
     */
    @JavascriptInterface
    public String controlVpn(final String action, final String enginePath, 
                               final String configJson) {
        try {
            if ("stop".equals(action)) {
                boolean stopped = true;
                if (!VpnStarter.isVpnStopped()) {
                    Intent stopIntent = new Intent(vpnController.context, MyVpnService.class);
                    stopIntent.putExtra("stop", true);
                    stopIntent.putExtra("clearConfig", true);
                    vpnController.context.startService(stopIntent);
                    stopped = VpnStarter.waitForVpnStop();
                }
                if (stopped) {
                    return JsonResponse.success(null, "VPN已停止").toString();
                } else {
                    return JsonResponse.error("停止VPN超时，请稍后重试").toString();
                }
            }
            
            if (!"start".equals(action) && !"restart".equals(action)) {
                return JsonResponse.error("未知的操作类型: " + action).toString();
            }
            
            // configJson is parsed only for start and restart. Malformed input throws into the
            // generic failure below. Missing keys default to mode 0, an empty filter, and skipLan
            // false.
            JSONObject config = new JSONObject(configJson);
            int proxyMode = config.optInt("mode", 0);
            String selectedNodes = config.optString("filter", "");
            boolean disableLan = config.optBoolean("skipLan", false);
            
            // The new configuration is pushed before any restart or start, so the stop intent
            // below already sees it. That intent sends clearConfig false, unlike the plain stop
            // path.
            vpnController.updateConfig(proxyMode, enginePath, selectedNodes, disableLan);
            
            if ("restart".equals(action)) {
                Intent stopIntent = new Intent(vpnController.context, MyVpnService.class);
                stopIntent.putExtra("stop", true);
                stopIntent.putExtra("clearConfig", false);
                vpnController.context.startService(stopIntent);
                
                // Short-circuits: if the stop wait fails, startVpn is never attempted. Both kinds
                // of failure share the timeout message.
                if (VpnStarter.waitForVpnStop() && vpnController.startVpn()) {
                    return JsonResponse.success(null, "VPN已重启").toString();
                } else {
                    return JsonResponse.error("重启VPN超时，请稍后重试").toString();
                }
            }
            
            if (vpnController.startVpn()) {
                return JsonResponse.success(null, "VPN已启动").toString();
            } else {
                // The service's lastError, when non-empty, replaces the generic timeout text, so
                // the page sees the concrete start failure.
                String errorMessage = MyVpnService.lastError;
                String errorText = (errorMessage != null && !errorMessage.isEmpty()) 
                        ? "启动VPN失败: " + errorMessage 
                        : "启动VPN超时，请检查线路后重试";
                return JsonResponse.error(errorText).toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("操作失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public void controlVpnAsync(final String action, final String enginePath, 
                         final String configJson, final String bizNo) {
        // Returns at once. The work runs on a new thread with this bridge and bizNo, so any
        // outcome must reach the page through the bridge, not through a return value.
        new Thread(new VpnControlTask( 
                this, action, enginePath, configJson, bizNo)).start();
    }

    // ================== 应用信息 ==================

    @JavascriptInterface
    public String getInstalledApps() {
        try {
            PackageManager pm = context.getPackageManager();
            String selfPackage = context.getPackageName();
            // The app's own package name is passed along with PackageManager. Building the list
            // and any caching are left to AppInfoCache.
            return JsonResponse.success(AppInfoCache.getAppListJson(context, pm, selfPackage), "获取应用列表成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取应用列表失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getAppIconUrl(String packageName) {
        if (packageName == null || packageName.isEmpty()) {
            return JsonResponse.error("包名不能为空").toString();
        }
        try {
            PackageManager pm = context.getPackageManager();
            // The return value is ignored. The call only verifies that the package exists and is
            // visible, and a NameNotFoundException skips building the URL.
            AppInfoCache.getPackageInfoCompat(pm, packageName);
            String iconUrl = new Uri.Builder().scheme("https").encodedAuthority("app-icon.local")
                    .path("/__app_icon__")
                    .appendQueryParameter("package", packageName)
                    .build()
                    .toString();
            return JsonResponse.success(iconUrl, "获取图标地址成功").toString();
        } catch (PackageManager.NameNotFoundException e) {
            return JsonResponse.error("应用不存在或不可见: " + packageName).toString();
        }
    }

    @JavascriptInterface
    public String getNonAcceleratedPackages() {
        try {
            String jsonStr;
            // Any engine failure, Error included, is treated the same as an empty list.
            try {
                jsonStr = Engine.androidPackages();
            } catch (Exception e) {
                jsonStr = "[]";
            } catch (Error e) {
                jsonStr = "[]";
            }
            // A null, blank or literal [] response returns an empty array without querying
            // PackageManager.
            if (jsonStr == null || jsonStr.trim().isEmpty() || "[]".equals(jsonStr.trim())) {
                return JsonResponse.success(new JSONArray(), "暂无不加速应用").toString();
            }
            
            // Text that is not a JSON array throws here and is reported as a failure.
            JSONArray rawArray = new JSONArray(jsonStr);
            JSONArray result = new JSONArray();
            PackageManager pm = context.getPackageManager();
            
            for (int i = 0; i < rawArray.length(); i++) {
                // Skips entries that are not objects, entries without package_name, and packages
                // not installed or not visible. The result therefore lists only apps present on
                // the device, with keys renamed to packageName and appName.
                JSONObject obj = rawArray.optJSONObject(i);
                if (obj == null) {
                    continue;
                }
                
                String packageName = obj.optString("package_name");
                if (packageName == null || packageName.isEmpty()) {
                    continue;
                }
                
                try {
                    pm.getPackageInfo(packageName, 0);
                } catch (PackageManager.NameNotFoundException e) {
                    continue;
                }
                
                JSONObject simpleObj = new JSONObject();
                simpleObj.put("packageName", packageName);
                simpleObj.put("appName", obj.optString("app_name"));
                result.put(simpleObj);
            }
            return JsonResponse.success(result, "获取不加速应用列表成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取不加速应用列表失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getNonAcceleratedPackagesUpdatedAt() {
        // A value of 0 means either that the engine returned 0 or that the call failed. The page
        // cannot tell the two apart.
        long updatedAt = 0;
        try {
            updatedAt = Engine.androidPackagesUpdatedAt();
        } catch (Exception e) {
            updatedAt = 0;
        } catch (Error e) {
            updatedAt = 0;
        }
        try {
            return JsonResponse.success(updatedAt, "获取不加速应用列表更新时间成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取不加速应用列表更新时间失败: " + e.getMessage()).toString();
        }
    }

    // ================== 更新相关 ==================

    @JavascriptInterface
    public String setUpdateTargetVersion(String version) {
        try {
            // Stores the version as given, null included, with no validation.
            updateManager.targetVersion = version;
            return JsonResponse.success(null, "已设置目标版本").toString();
        } catch (Exception e) {
            return JsonResponse.error("设置失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String isApkDownloaded(String version) {
        try {
            boolean exists = updateManager.isDownloadedVersion(version);
            return JsonResponse.success(exists, exists ? "APK已下载" : "APK未下载").toString();
        } catch (Exception e) {
            return JsonResponse.error("检查失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String installDownloadedApk() {
        try {
            // Looks for the fixed name app_update.apk in the app's external files directory.
            // Success is reported whenever the file exists and installApk returns without
            // throwing.
            File apkFile = new File(updateManager.context.getExternalFilesDir(null), "app_update.apk");
            boolean success = false;
            if (apkFile.exists()) {
                updateManager.installApk(apkFile);
                success = true;
            }
            if (success) {
                return JsonResponse.success(null, "正在启动安装").toString();
            } else {
                return JsonResponse.error("未找到已下载的APK文件").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("启动安装失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String downloadUpdate(String version) {
        try {
            // Success only means the background thread was started. The download result is not
            // part of this return value.
            new Thread(new DownloadTask(
                    2, this, version)).start();
            return JsonResponse.success(null, "已开始处理下载请求").toString();
        } catch (Exception e) {
            return JsonResponse.error("启动下载失败: " + e.getMessage()).toString();
        }
    }

    // ================== 应用控制 ==================

    @JavascriptInterface
    public String clearCache() {
        try {
            // Posted to the WebView's thread, because bridge methods run on a background thread
            // and WebView work must run on the UI thread. Success is returned before the posted
            // task has run.
            webView.post(new JsCallbackTask(this, 1));
            return JsonResponse.success(null, "缓存清除成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("清除缓存失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String cleanupDownloadedApk() {
        try {
            updateManager.clearDownloads();
            return JsonResponse.success(null, "清理成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("清理失败: " + e.getMessage()).toString();
        }
    }

    // ================== 线路相关 ==================

    @JavascriptInterface
    public String getSavedLines() {
        try {
            // A read IOException leaves the default [], and an empty file is turned into []. The
            // payload is the raw JSON text, not a parsed array, so the page must parse it.
            String jsonData = "[]";
            try {
                jsonData = FileUtils.readTextFile(context, "SavedLines");
            } catch (IOException e) {
            }
            
            if (jsonData.isEmpty()) {
                jsonData = "[]";
            }
            return JsonResponse.success(jsonData, "获取成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取线路列表失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String saveLine(String lineJson) {
        try {
            // The id is the current time in milliseconds as a string. savedTime reads the clock
            // again, so it can differ slightly from the id.
            String lineId = String.valueOf(System.currentTimeMillis());
            
            // An IOException on read is treated as no existing lines, so the first save creates
            // the file. Existing content that is not a JSON array throws and aborts the save
            // before anything is written.
            String existingData = "";
            try {
                existingData = FileUtils.readTextFile(context, "SavedLines");
            } catch (IOException e) {
            }
            
            JSONArray lines;
            if (existingData.isEmpty()) {
                lines = new JSONArray();
            } else {
                lines = new JSONArray(existingData);
            }

            // Fields from lineJson are stored as given. The generated id and savedTime override
            // any values the page sent under those keys.
            JSONObject newLine = new JSONObject(lineJson);
            newLine.put("id", lineId);
            newLine.put("savedTime", System.currentTimeMillis());
            lines.put(newLine);

            // The whole array is rewritten on every save, so the file always holds the full list.
            FileUtils.writeTextFileAtomic(context, "SavedLines", lines.toString());

            JSONObject result = new JSONObject();
            result.put("id", lineId);
            return JsonResponse.success(result, "线路保存成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("保存线路失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String updateLine(String lineJson) {
        try {
            // Only type, ip, port, user, pass and name are replaced. id and savedTime stay as they
            // were. A field missing from lineJson becomes an empty string, or 0 for port, instead
            // of keeping its old value.
            JSONObject newData = new JSONObject(lineJson);
            String lineId = newData.optString("id");
            
            if (lineId.isEmpty()) {
                return JsonResponse.error("线路ID不能为空").toString();
            }
            
            // Unlike saveLine, a read failure here is an error, because an update needs an
            // existing file.
            String existingData = FileUtils.readTextFile(context, "SavedLines");
            JSONArray lines = new JSONArray(existingData);
            boolean found = false;
            
            for (int i = 0; i < lines.length(); i++) {
                JSONObject line = lines.getJSONObject(i);
                if (lineId.equals(line.optString("id"))) {
                    line.put("type", newData.optString("type"));
                    line.put("ip", newData.optString("ip"));
                    line.put("port", newData.optInt("port"));
                    line.put("user", newData.optString("user"));
                    line.put("pass", newData.optString("pass"));
                    line.put("name", newData.optString("name"));
                    found = true;
                    // Stops at the first match, so if ids repeat, only the earliest entry changes.
                    break;
                }
            }
            
            if (!found) {
                return JsonResponse.error("线路不存在").toString();
            }
            
            FileUtils.writeTextFileAtomic(context, "SavedLines", lines.toString());
            return JsonResponse.success("", "线路更新成功").toString();
            
        } catch (JSONException e) {
            return JsonResponse.error("解析线路配置失败: " + e.getMessage()).toString();
        } catch (IOException e) {
            return JsonResponse.error("更新线路失败: " + e.getMessage()).toString();
        } catch (Exception e) {
            return JsonResponse.error("更新线路异常: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String deleteLine(String lineId) {
        try {
            String existingData = FileUtils.readTextFile(context, "SavedLines");
            JSONArray oriLines = new JSONArray(existingData);
            JSONArray newLines = new JSONArray();
            boolean deleted = false;

            // Rebuilds the array without every entry whose id matches, so repeated ids are all
            // removed. The file is rewritten only if at least one entry was dropped.
            for (int i = 0; i < oriLines.length(); i++) {
                JSONObject line = oriLines.getJSONObject(i);
                if (!lineId.equals(line.optString("id"))) {
                    newLines.put(line);
                } else {
                    deleted = true;
                }
            }

            if (deleted) {
                FileUtils.writeTextFileAtomic(context, "SavedLines", newLines.toString());
                return JsonResponse.success(null, "线路删除成功").toString();
            } else {
                return JsonResponse.error("线路不存在").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("删除线路失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String testLine(String lineJson) {
        try {
            String result;
            // Engine failures are folded into the result text instead of an error response, so the
            // page gets success with a message. UnsatisfiedLinkError is caught before Error so it
            // gets its own message.
            try {
                result = Engine.lineTestFunction(lineJson);
            } catch (UnsatisfiedLinkError e) {
                result = "错误：引擎库未加载";
            } catch (Exception e) {
                result = "错误：" + e.getMessage();
            } catch (Error e) {
                result = "错误：严重异常";
            }
            
            JSONObject response = new JSONObject();
            response.put("result", result);
            return JsonResponse.success(response, "测试完成").toString();
        } catch (Exception e) {
            return JsonResponse.error("测试失败: " + e.getMessage()).toString();
        }
    }

    // ================== 统计信息 ==================

    @JavascriptInterface
    public String getTrafficStats() {
        try {
            // Each counter is read on its own and falls back to 0 on any failure, so one failing
            // call does not hide the other.
            long upload;
            try {
                upload = Engine.getUpload();
            } catch (Exception e) {
                upload = 0;
            } catch (Error e) {
                upload = 0;
            }
            
            long download;
            try {
                download = Engine.getDownload();
            } catch (Exception e) {
                download = 0;
            } catch (Error e) {
                download = 0;
            }
            
            JSONObject traffic = new JSONObject();
            // Both formatted text and raw byte counts are sent. For example, 1536 bytes gives "1.5
            // KB" and 1536.
            traffic.put("upload", formatBytes(upload));
            traffic.put("download", formatBytes(download));
            traffic.put("uploadBytes", upload);
            traffic.put("downloadBytes", download);
            
            return JsonResponse.success(traffic, "获取流量成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取流量失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getAdData() {
        // Catch order matters: UnsatisfiedLinkError is an Error, so it must come before the
        // general Error catch. Engine failures are encoded as JSON text with an error key, so they
        // go through the same parsing below.
        String adJson;
        try {
            adJson = Engine.getAdData();
            if (adJson == null) {
                adJson = "{}";
            }
        } catch (UnsatisfiedLinkError e) {
            adJson = "{\"error\":\"引擎库未加载\"}";
        } catch (Error e) {
            adJson = "{\"error\":\"严重异常\"}";
        } catch (Exception e) {
            adJson = "{\"error\":\"" + e.getMessage() + "\"}";
        }
        
        try {
            // An empty engine string yields a default object with an empty ad_list, ok false and
            // no_change false.
            if (adJson == null || adJson.isEmpty()) {
                JSONObject emptyAdData = new JSONObject();
                emptyAdData.put("ad_list", new JSONArray());
                emptyAdData.put("ok", false);
                emptyAdData.put("no_change", false);
                return JsonResponse.success(emptyAdData, "暂无广告数据").toString();
            }
            
            try {
                JSONObject adData = new JSONObject(adJson);
                
                // An error key, whether from the catches above or from the engine itself, becomes
                // an error response.
                if (adData.has("error")) {
                    return JsonResponse.error("获取广告失败: " + adData.getString("error")).toString();
                }
                
                // Objects that have both ad_list and ok are returned as parsed JSON. Any other
                // valid object, and text that is not JSON at all, are returned as the raw string.
                if (adData.has("ad_list") && adData.has("ok")) {
                    return JsonResponse.success(adData, "获取广告数据成功").toString();
                }
                
                return JsonResponse.success(adJson, "获取广告数据成功").toString();
            } catch (JSONException e) {
                return JsonResponse.success(adJson, "获取广告数据成功").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("获取广告数据失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getVersionInfo() {
        try {
            String apkVersion;
            // Each field is read under the lock in its own synchronized block.
            synchronized (serverState.lock) {
                apkVersion = serverState.appVersion;
            }
            
            String remoteVersion;
            synchronized (serverState.lock) {
                remoteVersion = serverState.responseJson;
            }
            
            JSONObject versionInfo = new JSONObject();
            versionInfo.put("currentVersion", apkVersion);
            
            // The whole server response is embedded as an object when it parses, and as its raw
            // string when it does not. If it is absent or empty, versionInfo is left out.
            if (remoteVersion != null && !remoteVersion.isEmpty()) {
                try {
                    versionInfo.put("versionInfo", new JSONObject(remoteVersion));
                } catch (JSONException e) {
                    versionInfo.put("versionInfo", remoteVersion);
                }
            }
            
            return JsonResponse.success(versionInfo, "获取版本信息成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取版本信息失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getDeviceIpAddresses() {
        try {
            JSONArray ipArray = new JSONArray();
            // Walks every interface that is up and not loopback, and lists its addresses. Loopback
            // and link-local addresses, such as IPv6 fe80:: ones, are skipped.
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            
            while (interfaces.hasMoreElements()) {
                NetworkInterface networkInterface = interfaces.nextElement();
                if (!networkInterface.isUp() || networkInterface.isLoopback()) {
                    continue;
                }
                
                Enumeration<InetAddress> addresses = networkInterface.getInetAddresses();
                while (addresses.hasMoreElements()) {
                    InetAddress address = addresses.nextElement();
                    if (address.isLoopbackAddress() || address.isLinkLocalAddress()) {
                        continue;
                    }
                    
                    JSONObject ipObj = new JSONObject();
                    String hostAddress = address.getHostAddress();
                    if (address instanceof Inet4Address) {
                        ipObj.put("ip", hostAddress);
                        ipObj.put("type", "ipv4");
                    } else if (address instanceof Inet6Address) {
                        // Strips an IPv6 scope suffix; for example, 2001:db8::1%wlan0 becomes
                        // 2001:db8::1. The pos > 0 check ignores a % at index 0.
                        int pos = hostAddress.indexOf('%');
                        if (pos > 0) {
                            hostAddress = hostAddress.substring(0, pos);
                        }
                        ipObj.put("ip", hostAddress);
                        ipObj.put("type", "ipv6");
                    }
                    ipObj.put("interfaceName", networkInterface.getDisplayName());
                    ipArray.put(ipObj);
                }
            }
            
            return JsonResponse.success(ipArray, "获取IP地址成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取IP地址失败: " + e.getMessage()).toString();
        }
    }

    /**
     * Picks the unit from floor(log base 1024 of bytes). For example, 1536 gives exp 1, unit K and
     * 1536/1024 = 1.5, so "1.5 KB". 5,000,000 gives exp 2 and "4.8 MB". Values below 1024,
     * including 0 and negatives, print as plain bytes, which also keeps Math.log away from 0.
     * Long.MAX_VALUE reaches exp 6, the last letter E. The default locale decides the decimal
     * separator.
     */
    @SuppressLint("DefaultLocale")
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char unit = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), unit);
    }

    // ================== 通用工具方法 ==================

    @JavascriptInterface
    public String getLocalStorage(String filename) {
        // A read failure is not an error to the page: it returns success with an empty string, so
        // a missing file and an empty file look the same.
        try {
            return JsonResponse.success(FileUtils.readTextFile(context, filename), "读取成功").toString();
        } catch (IOException e) {
            return JsonResponse.success("", "文件不存在，返回空值").toString();
        }
    }

    @JavascriptInterface
    public String setLocalStorage(String filename, String content) {
        try {
            // Uses the same atomic writer and name space as the line store, so writing the name
            // SavedLines here replaces that list wholesale.
            FileUtils.writeTextFileAtomic(context, filename, content);
            return JsonResponse.success(null, "保存成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("保存失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getClipboardText() {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            // Each missing piece gives its own error. Only the first clip item's text is used, so
            // an item with no text, such as a URI-only clip, reports empty content.
            if (cm == null || !cm.hasPrimaryClip()) {
                return JsonResponse.error("剪贴板服务不可用或无内容").toString();
            }
            
            ClipData clip = cm.getPrimaryClip();
            if (clip == null || clip.getItemCount() <= 0) {
                return JsonResponse.error("剪贴板无数据").toString();
            }
            
            CharSequence text = clip.getItemAt(0).getText();
            if (text == null) {
                return JsonResponse.error("剪贴板内容为空").toString();
            }
            
            return JsonResponse.success(text.toString(), "读取成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("读取失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String copyToClipboard(String text) {
        try {
            ClipboardManager cm = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
            if (cm == null) {
                return JsonResponse.error("剪贴板服务不可用").toString();
            }
            
            // The clip label is fixed as "text"; only the content comes from the page.
            cm.setPrimaryClip(ClipData.newPlainText("text", text));
            return JsonResponse.success(null, "复制成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("复制失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String openBrowser(String url) {
        try {
            // Any URI the page passes is handed to ACTION_VIEW. If no app can handle it,
            // startActivity throws and the page gets an error.
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(url));
            context.startActivity(intent);
            return JsonResponse.success(null, "已打开浏览器").toString();
        } catch (Exception e) {
            return JsonResponse.error("打开浏览器失败: " + e.getMessage()).toString();
        }
    }

    // ================== 回调方法 ==================

    public final void notifyDownloadFailed(String error) {
        // Not exposed to JavaScript; native callers use it to reach the page. The script checks
        // window.onDownloadFailed first, so a page without the handler is ignored. Exceptions are
        // swallowed so a failed notification never reaches the caller.
        try {
            // JSONObject.quote yields an escaped JS string literal
            webView.evaluateJavascript("if (window.onDownloadFailed) { window.onDownloadFailed(" + JSONObject.quote(error) + "); }", null);
        } catch (Exception ignored) {
        }
    }

    // ================== 后台运行相关方法 ==================

    @JavascriptInterface
    public String requestBatteryOptimization() {
        try {
            // Needs the context to be the MainActivity itself; any other context gets an error.
            // The action is queued on the UI thread, so success only means it was queued.
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                mainActivity.runOnUiThread(new MainAction(
                        mainActivity, 3));
                
                return JsonResponse.success(null, "已打开电池优化设置").toString();
            } else {
                return JsonResponse.error("无法打开设置").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("请求失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String checkBackgroundSettings() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                // Queued on the UI thread like requestBatteryOptimization, so success means only
                // that the check was queued.
                mainActivity.runOnUiThread(new MainAction(
                        mainActivity, 1));
                
                return JsonResponse.success(null, "已开始检查后台运行设置").toString();
            } else {
                return JsonResponse.error("无法检查设置").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("检查失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getBatteryOptimizationStatus() {
        try {
            // Defaults differ by case. A context that is not MainActivity reports false. Devices
            // below API 23, which lack isIgnoringBatteryOptimizations, and a null PowerManager
            // both report true.
            boolean isIgnoringBatteryOptimizations = false;
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        isIgnoringBatteryOptimizations = powerManager.isIgnoringBatteryOptimizations(
                                mainActivity.getPackageName());
                    } else {
                        isIgnoringBatteryOptimizations = true;
                    }
                } else {
                    isIgnoringBatteryOptimizations = true;
                }
            }
            
            JSONObject status = new JSONObject();
            status.put("ignored", isIgnoringBatteryOptimizations);
            
            return JsonResponse.success(status, "获取电池优化状态成功").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取状态失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String isBackgroundSettingsCompleted() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                // Same check as getBatteryOptimizationStatus, but it starts at true, and a context
                // that is not MainActivity gets an error instead of false.
                boolean isInWhitelist = true;
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    PowerManager powerManager = (PowerManager) mainActivity.getSystemService(Context.POWER_SERVICE);
                    if (powerManager != null) {
                        isInWhitelist = powerManager.isIgnoringBatteryOptimizations(
                                mainActivity.getPackageName());
                    }
                }
                
                JSONObject result = new JSONObject();
                result.put("completed", isInWhitelist);
                return JsonResponse.success(result, "查询成功").toString();
            } else {
                return JsonResponse.error("无法检查设置").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("检查失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String checkBackgroundSettingsManually() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                // Queues the same kind of UI-thread action as checkBackgroundSettings, with a
                // different MainAction argument.
                mainActivity.runOnUiThread(new MainAction(
                        mainActivity, 2));
                
                return JsonResponse.success(null, "已开始检查后台运行设置").toString();
            } else {
                return JsonResponse.error("无法检查设置").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("检查失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String resetBackgroundSettingsTips() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                SharedPreferences prefs = mainActivity.getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                
                // Removes the key instead of writing a value, so the next reader sees its own
                // default. apply() commits to disk asynchronously.
                editor.remove("no_more_battery_tips");
                editor.apply();
                
                return JsonResponse.success(null, "已重置'不再提示'设置").toString();
            } else {
                return JsonResponse.error("无法重置设置").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("重置失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String showBatteryTips() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                // Queued on the UI thread; success only means the task was queued.
                mainActivity.runOnUiThread(new StartupTask(
                        mainActivity, 2));
                
                return JsonResponse.success(null, "已显示省电设置提示").toString();
            } else {
                return JsonResponse.error("无法显示提示").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("显示失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getBackgroundSettingsStatus() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                // A new checker is built on each call, and the status text is computed
                // synchronously on the bridge thread.
                BatteryStatusChecker checker = new BatteryStatusChecker(mainActivity);
                String statusText = checker.getStatusText();
                
                JSONObject status = new JSONObject();
                status.put("status", statusText);
                
                return JsonResponse.success(status, "获取状态成功").toString();
            } else {
                return JsonResponse.error("无法获取状态").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("获取状态失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String getRemoteApiStatus() {
        try {
            JSONObject status = new JSONObject();
            
            // The reply does not consult the server instance: running is a constant and port comes
            // from RemoteApiServer.PORT.
            status.put("running", true);
            status.put("port", RemoteApiServer.PORT);
            
            return JsonResponse.success(status, "远程API正在运行").toString();
        } catch (Exception e) {
            return JsonResponse.error("获取状态失败: " + e.getMessage()).toString();
        }
    }

    @JavascriptInterface
    public String reloadRemoteApiConfig() {
        try {
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                
                RemoteApiServer server = mainActivity.remoteApiServer;
                // When remoteApiServer is null nothing is reloaded, but the reply is the same
                // success message.
                if (server != null) {
                    server.reloadConfig();
                }
                
                return JsonResponse.success(null, "配置已重新加载").toString();
            } else {
                return JsonResponse.error("无法获取MainActivity实例").toString();
            }
        } catch (Exception e) {
            return JsonResponse.error("重新加载失败: " + e.getMessage()).toString();
        }
    }
}
