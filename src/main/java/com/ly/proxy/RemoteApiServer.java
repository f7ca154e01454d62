/*
 * Runs a small HTTP server on port 22999 through which another program can manage this app's
 * proxy: edit the line configuration, start or stop the VPN service, read the app list, change
 * filter settings and import saved lines. serve checks every request: /AddLine has its own access
 * rule, and all other paths need the API to be enabled and the password to match before
 * routeRequest sends the exact URI and method to a handler. Handlers read and write named text
 * files through FileUtils. They drive the VPN through vpnController and MyVpnService intents, and
 * when the context is MainActivity they post a refresh task to its UI thread. Shared state is the
 * cached API settings (loaded in the constructor, refreshed by reloadConfig) and the app-list
 * cache. Writes that read, change and save a file hold the lock on this object. Nothing is served
 * until startServer is called.
 */
package com.ly.proxy;

import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import androidx.activity.Helpers;

import app.control.JsonConsumer;

import app.control.AppInfoCache;
import app.control.FileUtils;
import app.control.JsCallbackTask;
import app.control.SettingChangedScript;
import app.control.VpnStarter;
import app.control.VpnStatusScript;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import engine.Engine;

import fi.iki.elonen.NanoHTTPD;
import fi.iki.elonen.NanoHTTPD.Response.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.ProxyModeNotifier;

/**
 * 远程API HTTP服务器
 * 基于 NanoHTTPD 实现轻量级 HTTP 服务,监听 22999 端口
 * 提供代理配置管理、加速控制、应用查询等远程操作能力
 */
public class RemoteApiServer extends NanoHTTPD {

    private static final String TAG = "LYProxy-RemoteAPI";
    /**
     * The port passed to NanoHTTPD in the constructor; the socket is opened only when startServer
     * calls start.
     */
    public static final int PORT = 22999;

    /**
     * Used for every FileUtils read and write; it is also checked against MainActivity to decide
     * whether UI refresh tasks can be posted.
     */
    private final Context context;
    /**
     * Its context is used to send stop intents to MyVpnService, and handleStartProxy calls
     * updateConfig before startVpn on it.
     */
    private final VpnStarter vpnController;
    /**
     * One Gson instance parses every request body and config file, and it is shared across request
     * threads.
     */
    private final Gson gson;

    // 配置缓存(避免每次请求都读文件)
    private volatile boolean cachedApiEnabled = false;
    /**
     * An empty value makes validatePassword accept every request, including ones without a
     * password header.
     */
    private volatile String cachedApiPassword = "";
    /**
     * Every path through loadConfigToCache sets this to true, failures included. After the
     * constructor, the lazy reload in isApiEnabled and validatePassword therefore does not run
     * again, and only reloadConfig picks up later changes to the RemoteApiConfig file.
     */
    private volatile boolean configLoaded = false;

    // 应用列表缓存(5分钟有效期)
    private volatile String cachedAppListJson = null;
    /**
     * Time in milliseconds when cachedAppListJson was last built; both are reset together by
     * clearAppListCache.
     */
    private volatile long appListCacheTime = 0;
    /**
     * 5 × 60 × 1000 = 300000 ms. A list cached at 1000000 ms is served again up to 1299999 ms; a
     * request at 1300000 ms rebuilds it.
     */
    private static final long APP_LIST_CACHE_DURATION = 5 * 60 * 1000; // 5分钟

    /**
     * The config file is read here, on the constructing thread, so the first request already sees
     * the cached API settings.
     */
    public RemoteApiServer(Context context, VpnStarter vpnController) {
        super(PORT);
        this.context = context;
        this.vpnController = vpnController;
        this.gson = new Gson();

        // 加载配置到缓存
        loadConfigToCache();
    }

    // ========== 路由分发 ==========

    @Override
    public Response serve(IHTTPSession session) {
        // The checks run in a fixed order. First comes the /AddLine preflight, then the /AddLine
        // access rule, then whether the API is enabled, then the password, and only then routing.
        // Moving the enabled or password checks above the /AddLine branch would make local tools
        // need a password.
        String uri = session.getUri();
        Method method = session.getMethod();
        Map<String, String> headers = session.getHeaders();

        // Exceptions from any handler, such as parseBody failures, end up here as a 500 JSON
        // response carrying the exception message.
        try {
            // 处理CORS预检请求(OPTIONS)
            if (uri.equals("/AddLine") && method == Method.OPTIONS) {
                // Only /AddLine answers browser preflight requests, and it does so before any
                // password check so a page can then send a POST with Content-Type and password
                // headers. OPTIONS on any other path goes through the normal checks and is not
                // routed.
                Response response = newFixedLengthResponse(Status.OK, "text/plain", "");
                response.addHeader("Access-Control-Allow-Origin", "*");
                response.addHeader("Access-Control-Allow-Methods", "POST, OPTIONS");
                response.addHeader("Access-Control-Allow-Headers", "Content-Type, password");
                return response;
            }

            // /AddLine接口：本机工具调用不需要密码验证（独立接口）；网页（带Origin）或其他主机的请求需启用API并验证密码
            if (uri.equals("/AddLine") && method == Method.POST
                    && (isLocalTool(session) || isApiEnabled() && validatePassword(headers))) {
                // The && binds tighter than ||, so the branch runs for a loopback caller without
                // an Origin header, or for any caller when the API is on and the password matches.
                // If the POST fails both tests it falls through: a disabled API gives 403 and a
                // wrong password gives 401. A non-POST /AddLine that passes the checks reaches
                // routeRequest and gets 404.
                return handleAddLine(session);
            }

            // 检查API是否启用
            if (!isApiEnabled()) {
                // This check comes before the password check, so a disabled API answers 403 even
                // when the password is correct.
                return newFixedLengthResponse(Status.FORBIDDEN, "application/json; charset=utf-8",
                        RemoteApiResponse.apiDisabled());
            }

            // 验证密码
            if (!validatePassword(headers)) {
                // Reached only while the API is enabled.
                return newFixedLengthResponse(Status.UNAUTHORIZED, "application/json; charset=utf-8",
                        RemoteApiResponse.invalidPassword());
            }

            // 路由分发
            return routeRequest(session, uri, method);

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("服务器内部错误: " + e.getMessage()));
        }
    }

    /**
     * Paths match exactly and case-sensitively, with no trailing slash. A known path used with the
     * wrong method falls through to the 404 response.
     */
    private Response routeRequest(IHTTPSession session, String uri, Method method)
            throws ResponseException, IOException {

        // POST /api/proxy/config - 更新代理配置
        if (uri.equals("/api/proxy/config") && method == Method.POST) {
            // Each URI and method pair appears once, so the order of these tests does not change
            // which handler runs.
            return handleUpdateProxyConfig(session);
        }

        // POST /api/proxy/start - 启动加速
        if (uri.equals("/api/proxy/start") && method == Method.POST) {
            return handleStartProxy(session);
        }

        // POST /api/proxy/stop - 停止加速
        if (uri.equals("/api/proxy/stop") && method == Method.POST) {
            return handleStopProxy(session);
        }

        // GET /api/apps - 获取应用列表
        if (uri.equals("/api/apps") && method == Method.GET) {
            // Served from a five-minute cache; see handleGetInstalledApps.
            return handleGetInstalledApps(session);
        }

        // GET /api/settings/skip-lan - 获取局域网跳过设置
        if (uri.equals("/api/settings/skip-lan") && method == Method.GET) {
            return handleGetSkipLan(session);
        }

        // POST /api/settings/skip-lan - 设置局域网跳过
        if (uri.equals("/api/settings/skip-lan") && method == Method.POST) {
            return handleSetSkipLan(session);
        }

        // GET /api/settings/auto-proxy - 获取自动加速设置
        if (uri.equals("/api/settings/auto-proxy") && method == Method.GET) {
            return handleGetAutoProxy(session);
        }

        // POST /api/settings/auto-proxy - 设置自动加速
        if (uri.equals("/api/settings/auto-proxy") && method == Method.POST) {
            return handleSetAutoProxy(session);
        }

        // GET /api/settings/proxy-mode - 获取代理模式
        if (uri.equals("/api/settings/proxy-mode") && method == Method.GET) {
            return handleGetProxyMode(session);
        }

        // POST /api/settings/proxy-mode - 设置代理模式
        if (uri.equals("/api/settings/proxy-mode") && method == Method.POST) {
            return handleSetProxyMode(session);
        }

        // GET /api/proxy/status - 获取加速服务状态
        if (uri.equals("/api/proxy/status") && method == Method.GET) {
            // Read-only; it needs no request body.
            return handleGetVpnStatus(session);
        }

        // 404
        return newFixedLengthResponse(Status.NOT_FOUND, "application/json; charset=utf-8",
                RemoteApiResponse.error("接口不存在: " + uri));
    }

    // ========== API处理方法 ==========

    /**
     * GET /api/proxy/status - 获取加速服务状态
     */
    private Response handleGetVpnStatus(IHTTPSession session) {
        // Reports running only when MyVpnService.running is set and Engine.isStarted also returns
        // true. Any failure while building the reply gives 500.
        try {
            boolean isRunning = false;
            if (MyVpnService.running) {
                boolean started;
                try {
                    // Error is caught as well as Exception, so a failure such as a class or native
                    // link error inside Engine counts as not started; serve would not catch an
                    // Error.
                    started = Engine.isStarted();
                } catch (Exception | Error e) {
                    // 引擎不可用时视为未启动
                    started = false;
                }
                if (started) {
                    isRunning = true;
                }
            }

            // The status is 200 whether or not the service runs; clients must read the running
            // flag.
            Map<String, Object> data = new HashMap<>();
            data.put("running", isRunning);

            String message = isRunning ? "加速服务正在运行" : "加速服务已停止";
            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success(data, message));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("获取状态失败: " + e.getMessage()));
        }
    }

    /**
     * GET /api/apps - 获取已安装应用列表
     * 带缓存机制:5分钟内直接返回缓存结果
     */
    private Response handleGetInstalledApps(IHTTPSession session) {
        // The time is captured once and reused as the new cache timestamp, so the five-minute
        // window starts when the request began.
        try {
            long currentTime = System.currentTimeMillis();

            // 检查本地 HTTP 缓存(5分钟有效期)
            if (cachedAppListJson != null && (currentTime - appListCacheTime) < APP_LIST_CACHE_DURATION) {
                return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", cachedAppListJson);
            }

            // A fresh bridge is built per request only to call getInstalledApps, which returns a
            // JSON string with success, data and message fields.
            JsBridge webBridge = new JsBridge(context, null, vpnController, null, null);
            String result = webBridge.getInstalledApps();

            // 包装响应
            JsonObject resultJson = gson.fromJson(result, JsonObject.class);
            if (resultJson.get("success").getAsBoolean()) {
                String data = resultJson.get("data").getAsString();
                Object appsList = gson.fromJson(data, Object.class);

                String response = RemoteApiResponse.success(appsList, "获取应用列表成功");

                // 更新本地 HTTP 缓存
                cachedAppListJson = response;
                appListCacheTime = currentTime;

                return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8", response);
            } else {
                // A success flag of false from the bridge becomes a 500 that carries the bridge's
                // own message.
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                        RemoteApiResponse.error("获取应用列表失败: " + resultJson.get("message").getAsString()));
            }

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("获取应用列表失败: " + e.getMessage()));
        }
    }

    /**
     * POST /api/proxy/config - 更新代理配置
     * 支持多行代理配置，验证失败时原子性拒绝整个配置
     */
    private Response handleUpdateProxyConfig(IHTTPSession session) throws ResponseException, IOException {
        // 解析请求体
        Map<String, String> body = new HashMap<>();
        // For a POST body that is not a form, NanoHTTPD's parseBody stores the raw body text under
        // the key postData; the other POST handlers rely on the same behaviour.
        session.parseBody(body);
        String postBody = body.get("postData");

        // A missing or empty body is rejected with 400 before validation runs.
        if (TextUtils.isEmpty(postBody)) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("请求体不能为空"));
        }

        // 验证配置格式
        ProxyConfigValidator.ValidationResult validationResult = ProxyConfigValidator.validate(postBody);
        // An invalid config is rejected as a whole and nothing is written, so the stored lines
        // stay as they were.
        if (!validationResult.valid) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.invalidConfig(validationResult.errorMessage));
        }

        // 配置验证通过，保存到文件
        String configJson = gson.toJson(validationResult.config);

        // The validator's config object is re-serialised by Gson and saved, not the raw body. A
        // running VPN keeps its old lines until it is started again.
        FileUtils.writeTextFileAtomic(context, "AppProxyConfig", configJson);

        // 通知前端刷新
        if (context instanceof MainActivity) {
            // UI refresh happens only when the context and the bridge's context are both
            // MainActivity and the bridge has a WebView. Otherwise the file is still saved and the
            // step is skipped. runOnUiThread is used because Android WebViews must be touched on
            // the UI thread; the other handlers use the same pattern.
            MainActivity mainActivity = (MainActivity) context;
            JsBridge webBridge = mainActivity.jsBridge;

            if (webBridge != null && webBridge.webView != null) {
                Context bridgeContext = webBridge.context;
                if (bridgeContext instanceof MainActivity) {
                    ((MainActivity) bridgeContext).runOnUiThread(
                        new JsCallbackTask(webBridge, 0)
                    );
                }
            }
        }

        return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                RemoteApiResponse.success("线路配置已更新，需要重新加速才生效"));
    }

    /**
     * POST /api/proxy/start - 启动加速
     */
    private Response handleStartProxy(IHTTPSession session) {
        // 如果已在加速中，先停止原有服务
        if (!VpnStarter.isVpnStopped()) {
            // A running VPN is stopped first by sending MyVpnService an intent with the stop and
            // clearConfig extras, then waiting on waitForVpnStop. The inner re-check skips the
            // intent if the service stopped between the two checks. A false result returns 500 and
            // no new start is tried.
            boolean stopSuccess;
            if (VpnStarter.isVpnStopped()) {
                stopSuccess = true;
            } else {
                Intent intent = new Intent(vpnController.context, MyVpnService.class);
                intent.putExtra("stop", true);
                intent.putExtra("clearConfig", true);
                vpnController.context.startService(intent);
                stopSuccess = VpnStarter.waitForVpnStop();
            }
            if (!stopSuccess) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                        RemoteApiResponse.error("停止原加速服务超时，请稍后重试"));
            }
        }

        // 读取线路配置
        String proxyConfig = "";
        try {
            // An IOException leaves the config empty, which produces the same 400 as a missing
            // file.
            proxyConfig = FileUtils.readTextFile(context, "AppProxyConfig");
        } catch (IOException e) {
        }

        if (TextUtils.isEmpty(proxyConfig)) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("未找到代理配置，请先配置线路"));
        }

        // 验证JSON格式是否有效
        try {
            // The parsed value is discarded; this only rejects text that Gson cannot read as a
            // JSON object before it reaches the VPN.
            gson.fromJson(proxyConfig, JsonObject.class);
        } catch (Exception e) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("线路配置格式错误，不是有效的JSON，请重新保存线路"));
        }

        // 读取过滤配置
        int proxyMode = 0;
        // The defaults are mode 0, an empty filter and LAN not skipped. They are used when the
        // filter file is missing, unreadable or malformed. Fields are read in the order proxyMode,
        // skipLan, filter, so an exception partway through keeps the values read so far and leaves
        // the rest at their defaults.
        String proxyFilter = "";
        boolean skipLan = false;

        try {
            String filterJson = "";
            try {
                filterJson = FileUtils.readTextFile(context, "AppProxyFilter");
            } catch (IOException e) {
            }
            if (!TextUtils.isEmpty(filterJson)) {
                JsonObject filterConfig = gson.fromJson(filterJson, JsonObject.class);
                if (filterConfig.has("proxyMode")) {
                    proxyMode = filterConfig.get("proxyMode").getAsInt();
                }
                if (filterConfig.has("skipLan")) {
                    skipLan = filterConfig.get("skipLan").getAsBoolean();
                }
                if (filterConfig.has("filter")) {
                    proxyFilter = filterConfig.get("filter").getAsString();
                }
            }
        } catch (Exception e) {
            // 配置解析失败，使用默认值
        }

        // 统一更新配置并启动服务
        vpnController.updateConfig(proxyMode, proxyConfig, proxyFilter, skipLan);
        // updateConfig must come before startVpn so the start uses the values read here. On
        // failure a non-empty MyVpnService.lastError is reported; otherwise the failure is
        // reported as a timeout.
        if (!vpnController.startVpn()) {
            String errorDetail = MyVpnService.lastError;
            if (!TextUtils.isEmpty(errorDetail)) {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                        RemoteApiResponse.error("启动加速失败: " + errorDetail));
            } else {
                return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                        RemoteApiResponse.error("启动加速超时，请检查线路后重试"));
            }
        }

        // 更新前端VPN状态按钮
        if (context instanceof MainActivity) {
            MainActivity mainActivity = (MainActivity) context;
            JsBridge webBridge = mainActivity.jsBridge;
            if (webBridge != null && webBridge.webView != null) {
                Context bridgeContext = webBridge.context;
                if (bridgeContext instanceof MainActivity) {
                    ((MainActivity) bridgeContext).runOnUiThread(new VpnStatusScript(webBridge, true));
                }
            }
        }

        // Reached only after startVpn returned true and the UI task, if any, was posted.
        return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                RemoteApiResponse.success("加速已启动"));
    }

    /**
     * POST /api/proxy/stop - 停止加速
     */
    private Response handleStopProxy(IHTTPSession session) {
        // 检查前台是否已经停止
        if (VpnStarter.isVpnStopped()) {
            // 前台已停止，直接返回成功
            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success("当前未在加速中"));
        }

        // 前台未停止，进行停止操作
        boolean stopSuccess = true;
        // stopSuccess starts as true. If the service stopped between the two checks, no intent is
        // sent and the request still reports success and updates the UI.
        if (!VpnStarter.isVpnStopped()) {
            Intent intent = new Intent(vpnController.context, MyVpnService.class);
            intent.putExtra("stop", true);
            intent.putExtra("clearConfig", true);
            vpnController.context.startService(intent);
            stopSuccess = VpnStarter.waitForVpnStop();
        }

        // The UI button is switched back only after waitForVpnStop confirms the stop; a timeout
        // leaves the UI untouched and returns 500.
        if (stopSuccess) {
            // 更新按钮状态 - 服务已停止，按钮从停止切换到加速
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                JsBridge webBridge = mainActivity.jsBridge;
                if (webBridge != null && webBridge.webView != null) {
                    Context bridgeContext = webBridge.context;
                    if (bridgeContext instanceof MainActivity) {
                        ((MainActivity) bridgeContext).runOnUiThread(
                            new VpnStatusScript(webBridge, false)
                        );
                    }
                }
            }

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success("加速已停止"));
        } else {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("停止加速超时，请稍后重试"));
        }
    }

    /**
     * GET /api/settings/skip-lan - 获取局域网跳过设置
     */
    private Response handleGetSkipLan(IHTTPSession session) {
        try {
            // A missing or empty filter file gives the default object, so skipLan reads false. A
            // malformed file makes Gson throw, which gives 500.
            JsonObject config = getCurrentFilterConfig();
            boolean skipLan = config.has("skipLan") ? config.get("skipLan").getAsBoolean() : false;

            Map<String, Object> data = new HashMap<>();
            data.put("skipLan", skipLan);

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success(data, "获取成功"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }

    /**
     * POST /api/settings/skip-lan - 设置局域网跳过
     */
    private Response handleSetSkipLan(IHTTPSession session) throws ResponseException, IOException {
        // 解析请求体
        Map<String, String> body = new HashMap<>();
        // The body must be a JSON object with a skipLan member. Non-object text, or a skipLan
        // value that Gson cannot turn into a boolean, throws and becomes 400.
        session.parseBody(body);
        String postBody = body.get("postData");

        if (TextUtils.isEmpty(postBody)) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("请求体不能为空"));
        }

        try {
            JsonObject json = gson.fromJson(postBody, JsonObject.class);

            if (!json.has("skipLan")) {
                return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                        RemoteApiResponse.error("缺少skipLan参数"));
            }

            boolean skipLan = json.get("skipLan").getAsBoolean();

            // 更新配置
            synchronized (this) {
                // The read, change and save happen under the lock on this object, the same lock
                // handleAddLine holds. Concurrent settings requests therefore cannot overwrite
                // each other's keys, and the other keys in the file are kept.
                JsonObject config = getCurrentFilterConfig();
                config.addProperty("skipLan", skipLan);
                saveFilterConfig(config);
            }

            // 只更新前端UI按钮(不重新加载webview)
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                JsBridge webBridge = mainActivity.jsBridge;
                if (webBridge != null && webBridge.webView != null) {
                    Context bridgeContext = webBridge.context;
                    // SettingChangedScript carries the key name and new value so only that control
                    // is refreshed.
                    if (bridgeContext instanceof MainActivity) {
                        ((MainActivity) bridgeContext).runOnUiThread(
                            new SettingChangedScript(webBridge, "skipLan", skipLan)
                        );
                    }
                }
            }

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success("设置成功，如正在加速中需要重新加速才会生效"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }

    /**
     * GET /api/settings/auto-proxy - 获取自动加速设置
     */
    private Response handleGetAutoProxy(IHTTPSession session) {
        try {
            // Same default rules as the skip-LAN read: no file or no key gives false.
            JsonObject config = getCurrentFilterConfig();
            boolean autoProxy = config.has("autoProxy") ? config.get("autoProxy").getAsBoolean() : false;

            Map<String, Object> data = new HashMap<>();
            data.put("autoProxy", autoProxy);

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success(data, "获取成功"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }

    /**
     * POST /api/settings/auto-proxy - 设置自动加速
     */
    private Response handleSetAutoProxy(IHTTPSession session) throws ResponseException, IOException {
        // 解析请求体
        Map<String, String> body = new HashMap<>();
        // Same body rules as the skip-LAN setter, with autoProxy as the required member.
        session.parseBody(body);
        String postBody = body.get("postData");

        if (TextUtils.isEmpty(postBody)) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("请求体不能为空"));
        }

        try {
            JsonObject json = gson.fromJson(postBody, JsonObject.class);

            if (!json.has("autoProxy")) {
                return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                        RemoteApiResponse.error("缺少autoProxy参数"));
            }

            boolean autoProxy = json.get("autoProxy").getAsBoolean();

            // 更新配置文件
            synchronized (this) {
                // Locked like the other filter-file writers, so autoProxy is merged into the
                // existing settings.
                JsonObject config = getCurrentFilterConfig();
                config.addProperty("autoProxy", autoProxy);
                saveFilterConfig(config);
            }

            // 只更新前端UI按钮(不重新加载webview)
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                JsBridge webBridge = mainActivity.jsBridge;
                if (webBridge != null && webBridge.webView != null) {
                    Context bridgeContext = webBridge.context;
                    if (bridgeContext instanceof MainActivity) {
                        ((MainActivity) bridgeContext).runOnUiThread(
                            new SettingChangedScript(webBridge, "autoProxy", autoProxy)
                        );
                    }
                }
            }

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success("设置成功，下次启动时自动开始加速"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }

    /**
     * GET /api/settings/proxy-mode - 获取代理模式
     */
    private Response handleGetProxyMode(IHTTPSession session) {
        try {
            JsonObject config = getCurrentFilterConfig();
            // The filter is stored as one space-separated string of app ids.
            int proxyMode = config.has("proxyMode") ? config.get("proxyMode").getAsInt() : 0;
            String filterText = config.has("filter") ? config.get("filter").getAsString() : "";

            Map<String, Object> data = new HashMap<>();
            data.put("proxyMode", proxyMode);

            // 根据代理模式返回对应的名单
            if (proxyMode == 1) {
                // 白名单模式
                String[] whitelist = TextUtils.isEmpty(filterText) ? new String[0] : filterText.split(" ");
                // An empty filter gives an empty array, because "".split(" ") would give one empty
                // entry. For example "a b" gives ["a","b"]. Mode 0, or any other stored value,
                // returns no list key.
                data.put("whitelist", whitelist);
            } else if (proxyMode == 2) {
                // 黑名单模式
                String[] blacklist = TextUtils.isEmpty(filterText) ? new String[0] : filterText.split(" ");
                data.put("blacklist", blacklist);
            }
            // 全局模式不需要返回名单

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                    RemoteApiResponse.success(data, "获取成功"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.INTERNAL_ERROR, "application/json; charset=utf-8",
                    RemoteApiResponse.error("获取失败: " + e.getMessage()));
        }
    }

    /**
     * POST /api/settings/proxy-mode - 设置代理模式
     */
    private Response handleSetProxyMode(IHTTPSession session) throws ResponseException, IOException {
        // 解析请求体
        Map<String, String> body = new HashMap<>();
        // The body must be a JSON object holding proxyMode and, for modes 1 and 2, the matching
        // list.
        session.parseBody(body);
        String postBody = body.get("postData");

        if (TextUtils.isEmpty(postBody)) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("请求体不能为空"));
        }

        try {
            JsonObject json = gson.fromJson(postBody, JsonObject.class);

            if (!json.has("proxyMode")) {
                return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                        RemoteApiResponse.error("缺少proxyMode参数"));
            }

            // A value that is not a number throws and becomes 400 through the outer catch.
            int proxyMode = json.get("proxyMode").getAsInt();

            // 验证代理模式范围
            if (proxyMode < 0 || proxyMode > 2) {
                // Only 0, 1 and 2 are stored; anything else is rejected before the file is
                // touched.
                return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                        RemoteApiResponse.error("proxyMode必须为0(全局)、1(白名单)或2(黑名单)"));
            }

            // 获取白名单/黑名单(如果有传递)
            String filterText = "";
            // 名单中需要排除的appId
            Set<String> exemptAppIds = Helpers.cloudExemptPackages();

            // Only the list for the chosen mode is read and the other is ignored. Mode 0 saves an
            // empty filter, which clears any stored list. A list member that is not an array
            // throws and gives 400. The exempt set may be null, which buildFilterExcludingExempt
            // allows.
            if (proxyMode == 1) {
                // 白名单模式 - 需要传递whitelist数组
                if (!json.has("whitelist")) {
                    return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                            RemoteApiResponse.error("白名单模式需要提供whitelist参数"));
                }
                JsonArray whitelistArray = json.getAsJsonArray("whitelist");
                // For example, whitelist ["a","b","c"] with exempt set {"b"} is stored as "a c".
                filterText = buildFilterExcludingExempt(whitelistArray, exemptAppIds);
            } else if (proxyMode == 2) {
                // 黑名单模式 - 需要传递blacklist数组
                if (!json.has("blacklist")) {
                    return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                            RemoteApiResponse.error("黑名单模式需要提供blacklist参数"));
                }
                JsonArray blacklistArray = json.getAsJsonArray("blacklist");
                filterText = buildFilterExcludingExempt(blacklistArray, exemptAppIds);
            }
            // 全局模式不需要名单

            // 更新配置
            synchronized (this) {
                // Mode and filter are written together under the lock, so a reader never sees a
                // new mode paired with an old list written by this request.
                JsonObject config = getCurrentFilterConfig();
                config.addProperty("proxyMode", proxyMode);
                config.addProperty("filter", filterText);
                saveFilterConfig(config);
            }

            String newConfigStr = getCurrentFilterConfig().toString();

            // 只更新代理模式UI位置(不重新加载webview)
            if (context instanceof MainActivity) {
                // Only the mode control is refreshed; the WebView is not reloaded.
                MainActivity mainActivity = (MainActivity) context;
                JsBridge webBridge = mainActivity.jsBridge;
                if (webBridge != null && webBridge.webView != null) {
                    Context bridgeContext = webBridge.context;
                    if (bridgeContext instanceof MainActivity) {
                        ((MainActivity) bridgeContext).runOnUiThread(
                            new ProxyModeNotifier(proxyMode, 1, webBridge)
                        );
                    }
                }
            }

            return newFixedLengthResponse(Status.OK, "application/json; charset=utf-8",
                RemoteApiResponse.success("设置成功，如正在加速中需要重新加速才会生效"));

        } catch (Exception e) {
            return newFixedLengthResponse(Status.BAD_REQUEST, "application/json; charset=utf-8",
                    RemoteApiResponse.error("设置失败: " + e.getMessage()));
        }
    }

    // ========== POST /AddLine 接口处理方法 ==========

    /**
     * POST /AddLine - 处理线路添加请求
     * 独立接口，本机工具调用无需密码验证
     *
     * 请求参数（JSON）：
     * - replace(可选): 是否替换相同Socks5用户的线路，true=替换，false=不替换
     * - data(数组，必传): 代理线路数据，每条包含：
     *   - type: 线路类型(socks5/http/https/ssly/0/1/2/3)
     *   - ip: IP
     *   - port: 端口
     *   - account: 账号
     *   - password: 密码
     *   - end_time: 到期时间
     *   - area: 地区名称（可选）
     *
     * 响应为纯文本，例如：第1条线路缺少端口(port)
     */
    private synchronized Response handleAddLine(IHTTPSession session) {
        // 读取请求体
        String postBody = null;
        // The body is first read straight from the stream, up to the content-length header, in
        // chunks of at most 8192 bytes. For example, a length of 20000 is read as 8192 + 8192 +
        // 3616, stopping early at end of stream. A missing length reads nothing. A non-numeric
        // length throws and is swallowed, leaving the body null for the parseBody fallback. Bytes
        // are decoded as UTF-8.
        try {
            InputStream inputStream = session.getInputStream();

            if (inputStream != null) {
                String contentLengthStr = session.getHeaders().get("content-length");
                int contentLength = Integer.parseInt(contentLengthStr != null ? contentLengthStr : "0");
                if (contentLength > 0) {
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[Math.min(contentLength, 8192)];
                    int remaining = contentLength;
                    int bytesRead;
                    while (remaining > 0
                            && (bytesRead = inputStream.read(buffer, 0, Math.min(buffer.length, remaining))) != -1) {
                        out.write(buffer, 0, bytesRead);
                        remaining -= bytesRead;
                    }
                    postBody = out.toString("UTF-8");
                }
            }
        } catch (Exception e) {
            // 读取错误
        }

        // The parseBody fallback runs only when the direct read produced nothing. Every /AddLine
        // reply is plain text and carries Access-Control-Allow-Origin so a browser page can read
        // it.
        if (TextUtils.isEmpty(postBody)) {
            Map<String, String> body = new HashMap<>();
            try {
                session.parseBody(body);
                postBody = body.get("postData");
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "解析请求体失败: " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        }

        if (TextUtils.isEmpty(postBody)) {
            Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8", "请求体不能为空");
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        // 解析JSON
        JsonArray dataArray;
        boolean replaceSameUser = false;
        try {
            JsonObject root = gson.fromJson(postBody, JsonObject.class);
            // Replacement is on only when replace is present and true; a missing key means every
            // line is appended.
            replaceSameUser = root.has("replace") && root.get("replace").getAsBoolean();
            // A missing data key or a JSON null is rejected. A value that is not an array makes
            // getAsJsonArray throw, which gives the generic parse-failure reply.
            if (!(root.has("data") && !root.get("data").isJsonNull())) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8", "缺少data参数");
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            dataArray = root.getAsJsonArray("data");
            if (dataArray.size() == 0) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8", "data数组不能为空");
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        } catch (Exception e) {
            Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "web接口，解析json失败 \r\n " + e.getMessage());
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        // 读取已保存的线路
        JSONArray savedLines;
        // A missing or unreadable SavedLines file starts from an empty array. A malformed file
        // stops the request before any line is imported.
        String savedLinesStr = "";
        try {
            savedLinesStr = FileUtils.readTextFile(context, "SavedLines");
        } catch (IOException e) {
        }
        try {
            if (TextUtils.isEmpty(savedLinesStr)) {
                savedLines = new JSONArray();
            } else {
                savedLines = new JSONArray(savedLinesStr);
            }
        } catch (Exception e) {
            Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "web接口，解析json失败 \r\n " + e.getMessage());
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }

        // 逐条验证并导入线路
        int importedCount = 0;
        int replacedCount = 0;
        // Every item is checked and merged into the in-memory array, and the file is written only
        // after the loop. The first bad item therefore returns an error and none of the batch is
        // saved. For example, with three items where the second lacks port, the reply is
        // "第2条线路缺少端口(port)" and the file stays unchanged.
        for (int i = 0; i < dataArray.size(); i++) {
            JsonObject item = null;
            try {
                // An element that is not an object, such as a bare string, ends the batch with the
                // parse-failure reply.
                item = dataArray.get(i).getAsJsonObject();
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            String ip = "";
            String portStr = "";
            String account = "";
            String password = "";
            String endTime = "";
            String type = "socks5"; // 默认socks5
            String area = "";

            // Each field is read on its own. A value that getAsString cannot convert, such as an
            // array, an object or a JSON null, throws and ends the batch before validation runs.
            // Numbers become their text form, so port 8080 reads as "8080".
            try {
                ip = item.has("ip") ? item.get("ip").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                portStr = item.has("port") ? item.get("port").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                account = item.has("account") ? item.get("account").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                password = item.has("password") ? item.get("password").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                endTime = item.has("end_time") ? item.get("end_time").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                type = item.has("type") ? item.get("type").getAsString() : "socks5";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
            try {
                area = item.has("area") ? item.get("area").getAsString() : "";
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }

            // 验证当前条目
            String error;
            try {
                // validateAddLineEntry returns a one-based error message or null. Its message goes
                // back as the 400 body.
                error = validateAddLineEntry(i, item);
                if (error != null) {
                    Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8", error);
                    response.addHeader("Access-Control-Allow-Origin", "*");
                    return response;
                }
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }

            try {
                // 转换线路类型
                String mappedType = convertLineType(type.trim());

                // 检查是否替换相同用户
                boolean found = false;
                // With replace on and a non-empty account, the first saved line whose user equals
                // the account is updated in place, keeping its id and savedTime. endTime and name
                // are overwritten only when given. Lines appended earlier in this batch are in
                // savedLines too, so a later item with the same account replaces them.
                if (replaceSameUser && !TextUtils.isEmpty(account)) {
                    for (int j = 0; j < savedLines.length(); j++) {
                        JSONObject savedLine = savedLines.getJSONObject(j);
                        if (account.equals(savedLine.optString("user", ""))) {
                            savedLine.put("type", mappedType);
                            savedLine.put("ip", ip);
                            // The port was already parsed and range-checked by
                            // validateAddLineEntry, so this parse gets the same value.
                            savedLine.put("port", Integer.parseInt(portStr.trim()));
                            savedLine.put("user", account);
                            savedLine.put("pass", password);
                            if (!TextUtils.isEmpty(endTime)) savedLine.put("endTime", endTime);
                            if (!TextUtils.isEmpty(area)) savedLine.put("name", area);
                            replacedCount++;
                            found = true;
                            break;
                        }
                    }
                }

                if (!found) {
                    // The item index is appended so that items added in the same millisecond still
                    // get distinct ids, for example "1234_0" and "1234_1".
                    String id = System.currentTimeMillis() + "_" + i;
                    JSONObject newLine = new JSONObject();
                    newLine.put("id", id);
                    newLine.put("type", mappedType);
                    newLine.put("ip", ip);
                    newLine.put("port", Integer.parseInt(portStr.trim()));
                    newLine.put("user", account);
                    newLine.put("pass", password);
                    newLine.put("savedTime", System.currentTimeMillis());
                    if (!TextUtils.isEmpty(endTime)) newLine.put("endTime", endTime);
                    if (!TextUtils.isEmpty(area)) newLine.put("name", area);
                    savedLines.put(newLine);
                    importedCount++;
                }
            } catch (Exception e) {
                Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                        "web接口，解析json失败 \r\n " + e.getMessage());
                response.addHeader("Access-Control-Allow-Origin", "*");
                return response;
            }
        }

        try {
            // 保存线路并更新前端
            FileUtils.writeTextFileAtomic(context, "SavedLines", savedLines.toString());
            if (context instanceof MainActivity) {
                MainActivity mainActivity = (MainActivity) context;
                JsBridge webBridge = mainActivity.jsBridge;
                if (webBridge != null && webBridge.webView != null) {
                    Context bridgeContext = webBridge.context;
                    if (bridgeContext instanceof MainActivity) {
                        ((MainActivity) bridgeContext).runOnUiThread(new JsCallbackTask(webBridge, 2));
                    }
                }
            }

            // Both counts are reported when non-zero. For example, 2 new and 1 replaced gives
            // "新增导入 2 条线路 更新导入 1 条线路".
            String message = "";
            if (importedCount > 0) {
                message = "新增导入 " + importedCount + " 条线路";
            }
            if (replacedCount > 0) {
                if (!message.isEmpty()) message += " ";
                message += "更新导入 " + replacedCount + " 条线路";
            }
            if (message.isEmpty()) {
                message = "没有有效的线路被导入";
            }

            Response response = newFixedLengthResponse(Status.OK, "text/plain; charset=utf-8", message);
            response.addHeader("Access-Control-Allow-Origin", "*");

            return response;
        } catch (Exception e) {
            // A write or UI-posting failure after all items were checked is reported with the same
            // 400 parse-failure text.
            Response response = newFixedLengthResponse(Status.BAD_REQUEST, "text/plain; charset=utf-8",
                    "web接口，解析json失败 \r\n " + e.getMessage());
            response.addHeader("Access-Control-Allow-Origin", "*");
            return response;
        }
    }

    /**
     * 将前端传入的type转换为线路类型名称
     * 0->socks5, 1->http, 2->https, 3->ssly
     */
    private String convertLineType(String type) {
        // Numeric codes are tried first, then the lowercased name. For example "1" gives http,
        // "HTTPS" gives https, and any other text gives socks5. The caller trims the value before
        // passing it.
        if (TextUtils.isEmpty(type)) {
            return "socks5";
        }
        switch (type) {
            case "0":
                return "socks5";
            case "1":
                return "http";
            case "2":
                return "https";
            case "3":
                return "ssly";
            default:
                String lowerType = type.toLowerCase();
                switch (lowerType) {
                    case "socks5":
                    case "http":
                    case "https":
                    case "ssly":
                        return lowerType;
                    default:
                        return "socks5";
                }
        }
    }

    /**
     * 验证单条线路数据
     * 缺少端口直接拒绝整批
     */
    private String validateAddLineEntry(int index, JsonObject item) {
        // 序号从1开始
        String prefix = "第" + (index + 1) + "条线路";

        // 必填：IP
        String ip = item.has("ip") && !item.get("ip").isJsonNull() ? item.get("ip").getAsString() : "";
        // Values are trimmed for the emptiness test, so "  " counts as missing. The prefix is
        // one-based, so index 0 reads as "第1条线路".
        if (TextUtils.isEmpty(ip.trim())) return prefix + "缺少IP地址(ip)";

        // 必填：端口（缺少直接拒绝整批）
        String portStr = item.has("port") && !item.get("port").isJsonNull() ? item.get("port").getAsString() : "";
        if (TextUtils.isEmpty(portStr.trim())) return prefix + "缺少端口(port)";

        // 验证端口范围
        int port;
        try {
            // The port text must parse as a plain integer. For example, a JSON number 80.0 reads
            // as "80.0" and fails here, while "0" or "70000" parse but fail the range check.
            port = Integer.parseInt(portStr.trim());
        } catch (NumberFormatException e) {
            return prefix + "端口不是有效整数: " + portStr;
        }
        if (port < 1 || port > 65535) return prefix + "端口号无效(必须在1-65535之间): " + portStr;

        // 验证type（如果提供了）
        if (item.has("type") && !item.get("type").isJsonNull()) {
            // A blank or null type passes and later maps to socks5. Anything outside
            // isValidLineType's set rejects the item.
            String type = item.get("type").getAsString();
            if (!TextUtils.isEmpty(type.trim()) && !isValidLineType(type)) {
                return prefix + "不支持的线路类型: " + type;
            }
        }

        return null; // 验证通过
    }

    /**
     * 验证线路类型是否有效
     * 支持0-3数字和字符串: socks5, http, https, ssly
     */
    private boolean isValidLineType(String type) {
        // This accepts the same names and codes that convertLineType maps. A type added here
        // without a matching case there would be imported as socks5.
        String trimmedType = type.trim().toLowerCase();
        switch (trimmedType) {
            case "socks5":
            case "http":
            case "https":
            case "ssly":
            case "0":
            case "1":
            case "2":
            case "3":
                return true;
            default:
                return false;
        }
    }

    // ========== 辅助方法 ==========

    /**
     * 加载配置到缓存
     */
    private void loadConfigToCache() {
        try {
            String configJson = "";
            try {
                // An IOException is treated as an absent file, which leaves the API disabled.
                configJson = FileUtils.readTextFile(context, "RemoteApiConfig");
            } catch (IOException e) {
            }

            // No config file means the API is off with no password.
            if (TextUtils.isEmpty(configJson)) {
                cachedApiEnabled = false;
                cachedApiPassword = "";
                configLoaded = true;
                return;
            }

            // Any parse or type failure lands in the catch below and also disables the API.
            JsonObject config = gson.fromJson(configJson, JsonObject.class);

            cachedApiEnabled = config.has("remoteApiEnabled") ?
                    config.get("remoteApiEnabled").getAsBoolean() : false;

            cachedApiPassword = config.has("remoteApiPassword") ?
                    config.get("remoteApiPassword").getAsString() : "";

            configLoaded = true;

        } catch (Exception e) {
            cachedApiEnabled = false;
            cachedApiPassword = "";
            configLoaded = true;
        }
    }

    /**
     * 重新加载配置(供外部调用)
     */
    public void reloadConfig() {
        // The only way to apply changes to the RemoteApiConfig file to a running server.
        loadConfigToCache();
    }

    /**
     * 请求是否来自本机工具：回环地址发来，且不是网页发起（浏览器会带 Origin 请求头）
     */
    private boolean isLocalTool(IHTTPSession session) {
        try {
            return !session.getHeaders().containsKey("origin")
                    && InetAddress.getByName(session.getRemoteIpAddress()).isLoopbackAddress();
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * 检查API是否启用
     */
    private boolean isApiEnabled() {
        // Normally configLoaded is already true from the constructor, so this returns the cached
        // flag.
        if (!configLoaded) {
            loadConfigToCache();
        }
        return cachedApiEnabled;
    }

    /**
     * 验证密码
     */
    private boolean validatePassword(Map<String, String> headers) {
        if (!configLoaded) {
            loadConfigToCache();
        }

        // 如果密码为空,允许访问
        if (TextUtils.isEmpty(cachedApiPassword)) {
            return true;
        }

        // 从请求头获取密码(支持多种大小写格式)
        String requestPassword = headers.get("password");
        // The comparison is exact and case-sensitive: stored "abc" rejects "ABC", and an empty
        // header is rejected outright.
        if (requestPassword == null) {
            requestPassword = headers.get("Password");
        }

        if (TextUtils.isEmpty(requestPassword)) {
            return false;
        }

        return cachedApiPassword.equals(requestPassword);
    }

    /**
     * 获取当前过滤配置
     */
    private JsonObject getCurrentFilterConfig() {
        String filterJson = "";
        try {
            filterJson = FileUtils.readTextFile(context, "AppProxyFilter");
        } catch (IOException e) {
        }
        // When the file is missing or empty, the four defaults are returned but not saved; they
        // reach the file only when a setter saves this object.
        if (TextUtils.isEmpty(filterJson)) {
            // 返回默认配置
            JsonObject defaultConfig = new JsonObject();
            defaultConfig.addProperty("proxyMode", 0);
            defaultConfig.addProperty("skipLan", false);
            defaultConfig.addProperty("filter", "");
            defaultConfig.addProperty("autoProxy", false);
            return defaultConfig;
        }
        // Malformed file text makes Gson throw to the caller, which turns it into a 500 on reads
        // or a 400 on writes.
        return gson.fromJson(filterJson, JsonObject.class);
    }

    /**
     * 保存过滤配置
     */
    private void saveFilterConfig(JsonObject config) {
        // Writes the whole object, so callers must pass the full config they read, not only the
        // changed key.
        String json = gson.toJson(config);
        FileUtils.writeTextFileAtomic(context, "AppProxyFilter", json);
    }

    /**
     * 构建名单过滤字符串，排除指定的 appId
     *
     * @param appIdArray     前端传入的名单数组
     * @param exemptAppIds   需要排除的 appId 集合，可为 null
     * @return 以空格分隔的过滤字符串
     */
    private String buildFilterExcludingExempt(JsonArray appIdArray, Set<String> exemptAppIds) {
        // Each array element is handed to a JsonConsumer built from the exempt set, the removed
        // list and the builder. An empty array gives an empty filter string.
        StringBuilder filterBuilder = new StringBuilder();
        ArrayList<String> removed = new ArrayList<>();
        appIdArray.forEach(new JsonConsumer(exemptAppIds, removed, filterBuilder));
        return filterBuilder.toString();
    }

    /**
     * 名单中的一项：豁免的 appId 记入 removed，其余以空格分隔追加到 filterBuilder
     */
    public static void collectFilterEntry(Set<String> exemptAppIds, List<String> removed,
                                          StringBuilder filterBuilder, JsonElement element) {
        // For example, exempt set {"x"} with elements "a", "x", "b" leaves the builder holding "a
        // b" and removed holding "x". A space goes only between kept ids. An element that is not a
        // primitive makes getAsString throw.
        String appId = element.getAsString();
        if (exemptAppIds != null && exemptAppIds.contains(appId)) {
            removed.add(appId);
        } else {
            if (filterBuilder.length() > 0) {
                filterBuilder.append(" ");
            }
            filterBuilder.append(appId);
        }
    }

    /**
     * 清除所有缓存
     */
    private void clearAppListCache() {
        // Both this server's response cache and the static AppInfoCache fields are cleared, so the
        // next /api/apps request rebuilds from the bridge.
        if (cachedAppListJson != null) {
            cachedAppListJson = null;
            appListCacheTime = 0;
            // 本地 HTTP 缓存已清除
        }
        // 同时清除 AppInfoCache
        if (AppInfoCache.cachedResult != null) {
            AppInfoCache.cachedResult = null;
            AppInfoCache.cacheTime = 0;
            // AppInfoCache 缓存已清除
        }
    }

    /**
     * 清除应用列表缓存(供外部调用)
     */
    public void invalidateAppListCache() {
        // Gives callers outside the class a way to force the next app-list request to rebuild.
        clearAppListCache();
    }

    // ========== 生命周期方法 ==========

    /**
     * 启动服务器
     */
    public void startServer() throws IOException {
        // SOCKET_READ_TIMEOUT is NanoHTTPD's read timeout for each connection. Passing false runs
        // the listener on a non-daemon thread. start throws IOException if the port cannot be
        // bound.
        start(SOCKET_READ_TIMEOUT, false);
    }

    /**
     * 停止服务器
     */
    public void stopServer() {
        // The listener is closed before the caches are cleared; the cached API settings are kept
        // for a later start.
        stop();
        // 清除所有缓存
        clearAppListCache();
    }
}
