/*
 * Runs the device VPN. onStartCommand takes its settings from the intent and saves them to the
 * VpnConfig preferences, or on a null intent restores them from there, then enters the foreground
 * through startForegroundWithRetry with a start task. startVpn builds the TUN interface with
 * per-app rules from applyAppRules, hands its detached descriptor to the native Engine with the
 * proxy config and direct rules, and starts it. stopVpn undoes this and posts the rest of the
 * teardown to the main thread; lock with stopped and stopping lets only one stop proceed.
 * Notifications share id 1 and channel vpn_channel, and destroyed makes pending notification
 * retries return early after onDestroy.
 */
package com.ly.proxy;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;

import androidx.core.app.NotificationCompat;

import com.google.gson.JsonElement;
import com.laoyu.proxy.R;

import engine.Engine;
import engine.SocketProtector;

import app.control.CrashHandler;
import app.control.RetryWithCount;
import app.control.RetryWithRunnable;
import app.control.VpnStopTask;
import app.control.VpnStartTask;

import java.io.IOException;

import org.json.JSONArray;

public class MyVpnService extends VpnService {

    /**
     * Holds the established TUN interface only until startVpn detaches its descriptor. After that
     * it is null and the engine owns the fd, so stopVpn closes it only when a start failed before
     * the detach.
     */
    public ParcelFileDescriptor tunDescriptor;
 
    public boolean skipLan;
    public String appName;
    public String cloudSoftwareName;
    public long startTimeSec;
    /**
     * stopped and stopping are changed only under lock. stopped starts true, so stopVpn does
     * nothing until onStartCommand clears it for a new start.
     */
    public boolean stopped = true;
    public boolean stopping = false;
    public final Object lock = new Object();

    /**
     * Cleared first in stopVpn and reset to false in onStartCommand before a start; being static,
     * it can be read without a service instance.
     */
    public static volatile boolean running = false;
    /**
     * Set in onStartCommand so only one start runs at a time, and cleared in stopVpn's finally
     * block. While true, onTaskRemoved skips the superclass call and a stop intent starts a worker
     * thread instead of calling stopSelf.
     */
    public volatile boolean started;
    /**
     * Set at the start of onDestroy; startForegroundWithRetry and updateNotification return early
     * once it is set, so delayed retries do nothing after destruction.
     */
    public volatile boolean destroyed;

    public NotificationManager notificationManager;
    public KeepAliveManager keepAliveManager;
    public CloudRulesManager cloudRuleManager;
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public Handler workHandler;

    public Thread.UncaughtExceptionHandler previousHandler;

    // VPN运行时配置
    public static volatile String lastError;
    /**
     * Chooses the TUN DNS server in startVpn and, when false, the DNS address that addBypassRules
     * adds as a direct rule.
     */
    public static boolean useAlternateDns;
    /**
     * 0 applies no filter list and excludes this app, 1 allows only the filter packages, 2
     * disallows the filter packages and excludes this app; see startVpn and applyAppRules.
     */
    public int proxyMode;
    public String proxyConfig;
    /**
     * Space-separated package names, applied by applyAppRules according to proxyMode.
     */
    public String proxyFilter;
    public int tunFd = -1;
    public String lastStatus = "";

    /**
     * Each counter read falls back to 0 on its own failure, so a broken upload read still leaves
     * the download shown. Example: upload 1536, download 0 and 3725 elapsed seconds give "上传：1.5
     * KB / 下载：0 B  已加速时长：1小时02分钟05秒".
     */
    public final String trafficSummary() {
        long upload = 0, download = 0;
        try { upload = Engine.getUpload(); } catch (Exception | Error ignored) {}
        try { download = Engine.getDownload(); } catch (Exception | Error ignored) {}
        try {
            long duration = System.currentTimeMillis() / 1000 - startTimeSec;
            return "上传：" + formatBytes(upload) + " / 下载：" + formatBytes(download) + "  已加速时长：" + formatDuration(duration);
        } catch (Exception e) { 
            return "流量获取失败"; 
        }
    }

    // KB/MB/GB 单位，1024 进位，保留一位小数
    @SuppressLint("DefaultLocale")
    public static String formatBytes(long bytes) {
        if (bytes < 1024) return bytes + " B";
        // The exponent picks the unit: 1536 gives a log ratio of about 1.06, exp 1 and unit K, and
        // 1536/1024 prints "1.5 KB"; 1048576 gives exp 2 and "1.0 MB". Values below 1024,
        // negatives included, return above because exp would be 0 and charAt(-1) would throw.
        int exp = (int) (Math.log(bytes) / Math.log(1024));
        char unit = "KMGTPE".charAt(exp - 1);
        return String.format("%.1f %sB", bytes / Math.pow(1024, exp), unit);
    }

    // 支持天、时、分、秒，自动补零，无上限，1 天以内不显示天
    @SuppressLint("DefaultLocale")
    public static String formatDuration(long sec) {
        // Each part is taken modulo its larger unit: 90061 s gives day 1, hour 1, min 1, s 1 and
        // "1天01小时01分钟01秒"; 3725 s gives "1小时02分钟05秒"; 125 s gives "2分钟05秒".
        long day = sec / 86400, hour = sec % 86400 / 3600, min = sec % 3600 / 60, s = sec % 60;
        if (sec < 60) {
            return String.format("%d秒", s);
        }
        if (day == 0 && hour == 0) {
            return String.format("%d分钟%02d秒", min, s);
        } else if (day == 0) {
            return String.format("%d小时%02d分钟%02d秒", hour, min, s);
        } else {
            return String.format("%d天%02d小时%02d分钟%02d秒", day, hour, min, s);
        }
    }

    /** 在工作线程中停止 TUN+后台任务，在主线程中完成剩下的UI操作 */
    public final void stopVpn() {
        // The check and the set happen together under lock, so of two concurrent callers only one
        // proceeds. The other returns at once, as do all calls after a finished stop until
        // onStartCommand clears stopped.
        synchronized (lock) {
            if (stopped || stopping) return;
            stopping = true;
        }
        try {
            // 先设置 running = false，确保所有检查 running 标志的地方能立即停止
            running = false;

            // 1. 停止保活管理器
            if (keepAliveManager != null) {
                keepAliveManager.stop();
            }

            // 2. 停止底层代理引擎
            try { Engine.stop(); } catch (Exception | Error ignored) {}

            // 3. 清理状态并关闭 TUN 设备
            tunFd = -1;
            // The engine is stopped before the TUN is touched. After a successful start
            // tunDescriptor is already null, so this close runs only when startVpn failed between
            // establish and detachFd.
            if (tunDescriptor != null) {
                try { tunDescriptor.close(); tunDescriptor = null; } catch (IOException ignored) {}
            }
            // 清除 Handler 消息（在关闭 TUN 之后）
            if (workHandler != null) {
                workHandler.removeCallbacksAndMessages(null);
            }
            // VpnStopTask with argument 1 is posted, not run, so it executes on the main thread
            // whichever thread called stopVpn.
            lastStatus = "";
            // 主线程执行后续处理
            mainHandler.post(new VpnStopTask(this, 1));
        } finally {
            // Runs even if a step above throws, so started and the stop flags are reset and a
            // later start is not blocked.
            started = false;
            synchronized (lock) {
                stopped = true;
                stopping = false;
            }
        }
    }

    /** 根据代理模式和引擎提供的包名配置分应用规则。 */
    public final void applyAppRules(Builder builder) {
        // Engine failures and a null result both fall back to an empty JSON array, which skips the
        // lookup below.
        String pkgJson;
        try {
            pkgJson = Engine.androidPackages();
            if (pkgJson == null) pkgJson = "[]";
        } catch (Exception | Error e) {
            pkgJson = "[]";
        }
        String[] cloudPkgs = {};
        try {
            // 引擎返回的需绕过 VPN 的包名中，已安装的那些
            if (pkgJson != null && !pkgJson.trim().isEmpty() && !"[]".equals(pkgJson.trim())) {
                // Expects an array of objects with a package_name field. Entries that are not
                // objects or lack the field are skipped, and only packages PackageManager can find
                // are kept; any parse error leaves cloudPkgs empty.
                JSONArray entries = new JSONArray(pkgJson);
                PackageManager pm = getPackageManager();
                java.util.List<String> installed = new java.util.ArrayList<>();
                for (int i = 0; i < entries.length(); i++) {
                    org.json.JSONObject entry = entries.optJSONObject(i);
                    if (entry != null) {
                        String pkg = entry.optString("package_name");
                        if (pkg != null && !pkg.isEmpty()) {
                            try {
                                pm.getPackageInfo(pkg, 0);
                                installed.add(pkg);
                            } catch (PackageManager.NameNotFoundException ignored) {
                            }
                        }
                    }
                }
                cloudPkgs = installed.toArray(new String[0]);
            }
        } catch (Exception ignored) {
        }
        // 按代理模式处理用户的过滤列表
        if (proxyMode != 0) {  
            // Mode 1 turns the filter into an allow list and any other nonzero mode into a deny
            // list. A package that is not installed makes the builder throw NameNotFoundException
            // and is skipped alone.
            for (String pkg : proxyFilter.split(" ")) {
                if (pkg.isEmpty()) continue;
                try {
                    boolean allow = false;
                    if (proxyMode == 1) {
                        // 仅限模式下，云控软件不加入允许列表
                        if (cloudPkgs != null) {
                            boolean isCloud = false;
                            for (String cloudPkg : cloudPkgs) {
                                if (pkg.equals(cloudPkg)) { isCloud = true; break; }
                            }
                            // allow ends true only for packages not in cloudPkgs, so cloud packages
                            // never enter the allow list.
                            allow = !isCloud;
                        }
                        if (allow)
                            builder.addAllowedApplication(pkg);
                    } else {
                        builder.addDisallowedApplication(pkg);
                    }
                } catch (PackageManager.NameNotFoundException ignored) {
                }
            }
        }
        // 始终排除云控软件
        for (String pkg : cloudPkgs) {
            try {
                // VpnService.Builder refuses to mix allowed and disallowed applications with
                // UnsupportedOperationException, so in mode 1 after an allow entry the loop stops
                // at its first cloud package. Those packages are already outside the VPN because
                // they were kept out of the allow list.
                builder.addDisallowedApplication(pkg);
            } catch (PackageManager.NameNotFoundException ignored) {
            } catch (UnsupportedOperationException | IllegalArgumentException | NoSuchMethodError e) {
                return;
            }
        }
    }

    public final void installSocketProtector() {
        // From API 23 on, the engine's protector is cleared instead of set. Below that, each
        // socket fd the engine reports is passed to VpnService.protect so its traffic bypasses the
        // TUN.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            try {
                Engine.clearSocketProtector();
            } catch (Exception | Error ignored) {
            }
            return;
        }
        SocketProtector protector = fd -> {
            // fd arrives as a long; values outside 0..Integer.MAX_VALUE are refused before the int
            // cast, since 2^31 would otherwise wrap to a negative int.
            if (fd < 0 || fd > Integer.MAX_VALUE) return false;
            return protect((int) fd);
        };
        // Each failure type gets its own message; startVpn's outer catch later reduces the
        // exception to that message.
        try {
            Engine.setSocketProtector(protector);
        } catch (UnsatisfiedLinkError e) {
            throw new RuntimeException("设置Socket保护器失败：库未加载", e);
        } catch (Exception e) {
            throw new RuntimeException("设置Socket保护器失败", e);
        } catch (Error e) {
            throw new RuntimeException("设置Socket保护器失败：严重错误", e);
        }
    }

    public final boolean startVpn() {
        // 创建TUN设备
        try {
            Builder builder = new Builder()
                    .addAddress("10.1.1.2", 24)
                    .addRoute("0.0.0.0", 0)
                    .setMtu(1500);
            builder.addRoute("::", 0);
            // 按设置选择 DNS 服务器
            builder.addDnsServer(useAlternateDns ? "8.8.8.8" : "114.114.114.114");
            // 全局和排除模式下排除本应用
            if (proxyMode == 0 || proxyMode == 2)
                builder.addDisallowedApplication(getApplication().getPackageName());
            // Must come after the own-package exclusion. In mode 1 no disallowed entry exists yet,
            // so addAllowedApplication can still be used.
            applyAppRules(builder);
            tunDescriptor = builder.establish();
        } catch (PackageManager.NameNotFoundException ignored) {
            // Only NameNotFoundException from the builder makes the start return false; other
            // builder exceptions go to the caller.
            return false;
        }
        // establish returns null when the app is not prepared for VPN use.
        if (tunDescriptor == null) throw new RuntimeException("虚拟网卡未创建");
        // 创建代理配置
        try {
            engine.Key key = new engine.Key();
            key.setMark(0);
            key.setMTU(1500);
            key.setInterface("");
            key.setLogLevel("info"); // 日志等级
            key.setProxy(proxyConfig);
            key.setRestAPI("");   // 不开启RestAPI
            key.setTCPSendBufferSize("");
            key.setTCPReceiveBufferSize("");
            key.setTCPModerateReceiveBuffer(false);
            // 设置 Socket 保护器
            installSocketProtector();
            // The protector is installed and the direct rules are cleared and rebuilt before the
            // engine starts, so rules from a previous run do not carry over.
            try { Engine.emptyDirectRule(); } catch (UnsatisfiedLinkError e) {
                throw new RuntimeException("清空规则失败：库未加载", e);
            } catch (Exception e) {
                throw new RuntimeException("清空规则失败", e);
            } catch (Error e) {
                throw new RuntimeException("清空规则失败：严重错误", e);
            }
            addBypassRules();
            tunFd = tunDescriptor.detachFd();
            tunDescriptor = null;
            key.setDevice("fd://" + tunFd);
            // 启动引擎
            try { Engine.insert(key); } catch (UnsatisfiedLinkError e) {
                throw new RuntimeException("引擎配置失败：库未加载", e);
            } catch (Exception e) {
                throw new RuntimeException("引擎配置失败", e);
            } catch (Error e) {
                throw new RuntimeException("引擎配置失败：严重错误", e);
            }
            Engine.start();
            return true;
        } catch (Exception e) {
            // All failures, the wrapped ones above included, become a message-only
            // RuntimeException. A wrapper with an empty message falls back to its cause's message,
            // and if both are empty the generic text is used.
            String errorMsg = e.getMessage();
            if ((errorMsg == null || errorMsg.isEmpty()) && e.getCause() != null) {
                errorMsg = e.getCause().getMessage();
            }
            throw new RuntimeException(!TextUtils.isEmpty(errorMsg) ? errorMsg : "引擎配置失败");
        }
    }

    public final void addBypassRules() {
        try {
            // ============ 1. 处理局域网跳过规则 ============
            // 如果开启了“跳过局域网”配置，则为这些内网网段添加规则
            if (skipLan) {
                // Loopback, private, shared, link-local, documentation, benchmarking, multicast
                // and reserved IPv4 blocks are each added as a direct rule.
                String[] rules = { "127.0.0.0/8", "10.0.0.0/8", "100.64.0.0/10", "169.254.0.0/16", "172.16.0.0/12", "192.0.0.0/24", "192.0.2.0/24", "192.88.99.0/24", "192.168.0.0/16", "198.18.0.0/15", "198.51.100.0/24", "203.0.113.0/24", "224.0.0.0/4", "240.0.0.0/4", };
                for (String rule : rules) {
                    engine.Rule lanRule = new engine.Rule();  
                    lanRule.setRule(rule);
                    Engine.addDirectRule(lanRule);
                }
            }
            // ============ 2. 处理DNS服务器地址规则 ============
            engine.Rule dnsRule = new engine.Rule();
            // 只有在使用默认DNS地址时，才为其设置规则
            if (!useAlternateDns) dnsRule.setRule("114.114.114.114");
            // A direct rule is added on both paths; with useAlternateDns it has no address set
            // here.
            Engine.addDirectRule(dnsRule);
        } catch (Exception e) {
            // Any rule failure becomes one RuntimeException, which startVpn reduces to its
            // message.
            throw new RuntimeException("规则配置失败", e);
        }
    }

    /** 创建通知渠道 */
    public final void createNotificationChannel() {
        // Channels exist only from API 26; below that nothing happens. The id vpn_channel must
        // match the one buildNotification uses, and creating a channel with an existing id is
        // allowed, so this runs in both onCreate and startForegroundWithRetry.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            if (notificationManager == null) throw new IllegalStateException("NotificationManager不可用");
            String appLabel = "";
            try {
                ApplicationInfo appInfo = getPackageManager().getApplicationInfo(getPackageName(), 0);
                appLabel = (String) getPackageManager().getApplicationLabel(appInfo);
            } catch (PackageManager.NameNotFoundException ignored) {
            }
            if (appLabel == null || appLabel.trim().isEmpty()) {
                appLabel = "VPN";
            }
            NotificationChannel channel = new NotificationChannel("vpn_channel", 
                    appLabel + "-加速流量通知",
                    NotificationManager.IMPORTANCE_LOW);
            notificationManager.createNotificationChannel(channel);
        }
    }

    /** 构建通知 */
    public final Notification buildNotification(String status) {
        // SINGLE_TOP with CLEAR_TOP brings an existing MainActivity forward instead of stacking a
        // new one.
        Intent intent = new Intent(this, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // From API 31 a PendingIntent must declare its mutability, so FLAG_IMMUTABLE is added
        // there; request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across rebuilds.
        PendingIntent contentIntent = PendingIntent.getActivity(this, 0, intent, Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT : PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "vpn_channel");
        // 标题和正文最多保留 5120 个字符
        String title = "本次加速流量";
        builder.setContentTitle(title.length() > 5120 ? title.subSequence(0, 5120) : title);
        // A null status is passed through unchanged.
        builder.setContentText(status != null && status.length() > 5120 ? status.subSequence(0, 5120) : status);
        builder.setSmallIcon(R.drawable.notice);
        // PRIORITY_LOW is in line with the channel's IMPORTANCE_LOW.
        builder.setPriority(NotificationCompat.PRIORITY_LOW);
        builder.setContentIntent(contentIntent);
        // 点击后不自动取消
        builder.setAutoCancel(false);
        return builder.build();
    }

    /** 启动前台服务，必要时重试 */
    public final void startForegroundWithRetry(int attempt, Runnable startTask, String initialStatus) {
        // Delayed retries come back through here, so a service destroyed in the meantime ends
        // them.
        if (destroyed) return;
        // 1. 创建通知渠道和启动前台服务
        try {
            createNotificationChannel();
            // Notification id 1 is shared with updateNotification, so updates replace this
            // notification. It is unrelated to the attempt count.
            startForeground(1, buildNotification(initialStatus));
        } catch (RuntimeException e) {
            if (attempt < 3) {
                // The delay scales with attempt: attempt 1 waits 500 ms and attempt 2 waits
                // 1000 ms. At attempt 3 or above the service stops instead.
                mainHandler.postDelayed(new RetryWithRunnable(this, initialStatus, startTask, attempt), attempt * 500L);
            } else {
                stopVpn();
                stopSelf();
            }
            return;
        }
        // 2. 通知成功后，执行启动任务
        try {
            // The start task runs only after startForeground succeeded; if it throws, both the VPN
            // and the service are stopped.
            startTask.run();
        } catch (RuntimeException e) {
            stopVpn();
            stopSelf();
        }
    }

    /** 更新通知，必要时重试 */
    public final void updateNotification(String status, int attempt) {
        if (destroyed) return;
        try {
            if (notificationManager == null) throw new IllegalStateException("NotificationManager不可用");
            notificationManager.notify(1, buildNotification(status));
        } catch (RuntimeException e) {
            // Retries wait attempt seconds: attempt 1 waits 1000 ms and attempt 2 waits 2000 ms. A
            // failure at attempt 3 is dropped and the previous notification stays.
            if (attempt < 3) {
                mainHandler.postDelayed(new RetryWithCount(this, status, attempt), attempt * 1000L);
            }
        }
    }

    @Override
    public final void onCreate() {
        // A channel failure here is ignored because startForegroundWithRetry creates the channel
        // again and retries on failure.
        super.onCreate();
        // 安装全局崩溃捕获
        previousHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The previous default handler is stored before the replacement so it stays reachable
        // through previousHandler.
        Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
        // 初始化通知和状态变量
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // 预创建通知渠道，避免在前台服务启动时首次创建
        try { createNotificationChannel(); } catch (RuntimeException ignored) {}
        // 初始化保活管理器
        keepAliveManager = new KeepAliveManager(this);
        // 初始化云控规则管理器
        cloudRuleManager = new CloudRulesManager(this);
    }

    @Override
    public final void onTaskRemoved(Intent rootIntent) {
        // VPN 运行中不交给父类处理
        if (!started) {
            super.onTaskRemoved(rootIntent);
        }
    }

    @Override
    public final void onTrimMemory(int level) {
        super.onTrimMemory(level);
    }

    @Override
    public final void onLowMemory() {
        super.onLowMemory();
    }

    @Override
    public final void onTimeout(int startId) {
        // onTimeout(int) exists only from API 34, so the superclass call is made only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            super.onTimeout(startId);
        }
    }

    /**
     * destroyed is set and main-thread messages are dropped before stopVpn runs; the VpnStopTask
     * that stopVpn posts comes after that clear and still runs.
     */
    @Override
    public final void onDestroy() {
        // 设置销毁标志，防止回调重复执行
        destroyed = true;
        // 清空 Handler 消息队列，防止生命周期混乱
        mainHandler.removeCallbacksAndMessages(null);
        // 停止 VPN 服务
        stopVpn();
        // 停止云控规则管理器
        if (cloudRuleManager != null) {
            // closed is set under the manager's own lock before its executor is shut down, so code
            // reading closed under that lock sees it set; shutdownNow interrupts running tasks and
            // drops queued ones.
            synchronized (cloudRuleManager.lock) {
                cloudRuleManager.closed = true;
            }
            cloudRuleManager.executor.shutdownNow();
            cloudRuleManager.pendingCallbacks.clear();
            cloudRuleManager = null;
        }

        super.onDestroy();
    }

    /** 启动 VPN 服务 */
    @Override
    public final int onStartCommand(Intent intent, int flags, int startId) {
        // 处理特殊意图：PREPARE_CLOUD 用于准备云控规则而不启动 VPN
        if (intent != null && "com.ly.proxy.action.PREPARE_CLOUD".equals(intent.getAction())) {
            // 从意图 extra 中读取应用信息（不读持久化）
            appName = intent.getStringExtra("cloudSoftwareName");
            // On this path both names come from the cloudSoftwareName extra, started stays false,
            // nothing is saved, and VpnStopTask with argument 0 is the foreground start task.
            cloudSoftwareName = appName;
            startForegroundWithRetry(1, new VpnStopTask(this, 0), "正在准备云控规则");
            return START_STICKY;
        }
        // A null intent is how the system restarts a START_STICKY service after killing it;
        // settings are then restored from VpnConfig, which the explicit path below writes before
        // each start.
        if (intent == null) {
            boolean restored = false;
            try {
                SharedPreferences sp = getSharedPreferences("VpnConfig", Context.MODE_PRIVATE);
                // Restoring needs the proxyConfig key and a non-empty value that
                // ProxyConfigValidator accepts; the validated JSON then replaces the stored
                // string.
                if (sp.contains("proxyConfig")) {
                    proxyMode = sp.getInt("proxyMode", 0);
                    proxyConfig = sp.getString("proxyConfig", "");
                    proxyFilter = sp.getString("proxyFilter", "");
                    appName = sp.getString("appName", "");
                    cloudSoftwareName = sp.getString("cloudSoftwareName", appName);
                    skipLan = sp.getBoolean("proxySkipLan", false);
                    if (proxyConfig != null && !proxyConfig.isEmpty()) {
                        ProxyConfigValidator.ValidationResult validation = ProxyConfigValidator.validate(proxyConfig);
                        restored = validation.valid;
                        if (restored) {
                            JsonElement config = validation.config;
                            if (config != null) {
                                proxyConfig = config.toString();
                            }
                        } else {
                            // 持久化配置非法时清空，防止后续复用坏配置。
                            SharedPreferences.Editor clearEditor =
                                    getSharedPreferences("VpnConfig", Context.MODE_PRIVATE).edit();
                            clearEditor.clear().commit();
                        }
                    }
                }
            } catch (Exception ignored) {}
            // START_NOT_STICKY keeps the system from restarting the service again when there is
            // nothing to restore.
            if (!restored) {
                return START_NOT_STICKY;
            }
        } else {
            // A stop intent returns before any settings are read; clearConfig also drops the saved
            // settings, so a later restart finds nothing to restore.
            if (intent.getBooleanExtra("stop", false)) {
                if (intent.getBooleanExtra("clearConfig", false)) {
                    try {
                        SharedPreferences.Editor editor = getSharedPreferences("VpnConfig", Context.MODE_PRIVATE).edit();
                        editor.clear().commit();
                    } catch (Exception ignored) {}
                }
                if (started) {
                    // While started, VpnStartTask with argument 1 runs on a new thread named
                    // vpn-stop-worker; otherwise the service stops itself at once.
                    new Thread(new VpnStartTask(this, 1), "vpn-stop-worker").start();
                } else {
                    stopSelf();
                }
                return START_STICKY;
            }
            // 读取基础配置
            proxyMode = intent.getIntExtra("proxyMode", 0);
            proxyConfig = intent.getStringExtra("proxyConfig");
            proxyFilter = intent.getStringExtra("proxyFilter");
            // 读取 appName
            appName = intent.getStringExtra("appName");
            cloudSoftwareName = intent.getStringExtra("cloudSoftwareName");
            // A missing or blank cloudSoftwareName falls back to appName, e.g. appName "demo" with
            // no extra stores "demo" for both.
            if (cloudSoftwareName == null || cloudSoftwareName.trim().isEmpty()) {
                cloudSoftwareName = appName;
            }
            skipLan = intent.getBooleanExtra("proxySkipLan", false);
            // 即时持久化配置备份
            try {
                // commit writes synchronously, so the backup is on disk before the start begins
                // and a null-intent restart can read it.
                SharedPreferences.Editor editor = getSharedPreferences("VpnConfig", Context.MODE_PRIVATE).edit();
                editor.putInt("proxyMode", proxyMode);
                editor.putString("proxyConfig", proxyConfig);
                editor.putString("proxyFilter", proxyFilter);
                editor.putString("appName", appName);
                editor.putString("cloudSoftwareName", cloudSoftwareName);
                editor.putBoolean("proxySkipLan", skipLan);
                editor.commit();
            } catch (Exception ignored) {}
        }
        // 同一时间只允许一个启动任务
        if (started) return START_STICKY;
        // While started is true, later start intents return START_STICKY without touching the
        // current session, though their settings were already saved above.
        started = true;
        running = false;
        // 重置停止标志，因为服务即将启动
        synchronized (lock) { stopped = false; }
        // stopped was cleared just before, so a stopVpn after a failed start still runs its
        // teardown.
        startForegroundWithRetry(1, new VpnStartTask(this, 0), "Initializing...");
        return START_STICKY;
    }
}
