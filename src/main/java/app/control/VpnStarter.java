/*
 * Starts MyVpnService with the proxy settings passed as intent extras, then blocks the calling
 * thread while polling every 200 ms for up to 8 seconds. It waits until the service flag, the
 * engine and the system's running-service list all report the service up. updateConfig stores the
 * settings that the next startVpn sends. On failure it sends a stop intent and waits up to another
 * 8 seconds through waitForVpnStop, so a failed start can block for about 16 seconds.
 */
package app.control;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Handler;

import com.ly.proxy.MyVpnService;

import androidx.core.content.ContextCompat;

import engine.Engine;

/**
 * 启动 VPN 服务并等待其就绪；失败时停止服务并等待其停止。
 */
public final class VpnStarter {

    public final Context context;
    public final Handler handler;
    public final String appName;

    public int proxyMode;
    public String proxyConfig;
    public String proxyFilter;
    public boolean proxySkipLan;

    public VpnStarter(Context context, String appName) {
        this.context = context;
        this.appName = appName;
        this.handler = new Handler();
    }

    /**
     * 等待 VPN 停止，最大等待时间为 8 秒
     */
    public static boolean waitForVpnStop() {
        // Polls every 200 ms and returns true on the first stopped check; it returns false after
        // 8000 ms or on interrupt, with the interrupt flag restored.
        long deadline = System.currentTimeMillis() + 8000; // 最大等待时间为 8 秒

        while (System.currentTimeMillis() < deadline) {
            // 检查 VPN 是否已停止
            if (isVpnStopped()) {
                return true;
            }
            // 等待 200 毫秒后再次检查
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                break;
            }
        }
        return false;
    }

    /**
     * 更新代理配置参数
     */
    public final void updateConfig(int mode, String config, String filter, boolean skipLan) {
        // Only stored here; a running service does not see these values until startVpn sends them.
        this.proxyMode = mode;
        this.proxyConfig = config;
        this.proxyFilter = filter;
        this.proxySkipLan = skipLan;
        String.format("VPN配置已更新 - Mode: %d, Config: %s, Filter: %s, SkipLan: %b",
                mode, config, filter, skipLan);
    }

    /**
     * 启动VPN前台服务
     */
    public final boolean startVpn() {
        // 先重置 lastError
        MyVpnService.lastError = null;

        // 准备服务 Intent
        Intent serviceIntent = new Intent(context, MyVpnService.class);
        serviceIntent.putExtra("appName", appName);
        serviceIntent.putExtra("cloudSoftwareName", "示例安卓版");
        serviceIntent.putExtra("proxyMode", proxyMode);
        serviceIntent.putExtra("proxyConfig", proxyConfig);
        serviceIntent.putExtra("proxyFilter", proxyFilter);
        serviceIntent.putExtra("proxySkipLan", proxySkipLan);
        // stop false marks this as a start request; the failure path below sends stop and
        // clearConfig as true to the same service.
        serviceIntent.putExtra("stop", false);

        // 启动前台服务
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ContextCompat.startForegroundService(context, serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

        // 等待VPN启动完成，最大等待时间为 8 秒
        boolean vpnStarted = false;
        long deadline = System.currentTimeMillis() + 8000;
        // With 200 ms sleeps, about 40 checks fit in the 8000 ms window.
        while (System.currentTimeMillis() < deadline) {
            // 安全调用以避免UnsatisfiedLinkError
            boolean engineStarted = false;
            if (MyVpnService.running) {
                // Catching Error as well means a missing native library (UnsatisfiedLinkError)
                // reads as not started instead of crashing.
                try {
                    engineStarted = Engine.isStarted();
                } catch (Exception | Error e) {
                }
            }

            if (engineStarted) {
                // 明确检查系统服务列表，确保 VPN 服务实际上在 android系统服务列表中
                // 避免仅依赖标志位导致的误判（例如服务已被系统杀死但标志位未更新）
                boolean serviceListed = false;
                ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                if (manager != null) {
                    // Looks for MyVpnService's exact class name among all running services,
                    // requested with Integer.MAX_VALUE as the limit.
                    for (ActivityManager.RunningServiceInfo service :
                            manager.getRunningServices(Integer.MAX_VALUE)) {
                        if (MyVpnService.class.getName().equals(service.service.getClassName())) {
                            serviceListed = true;
                            break;
                        }
                    }
                }
                if (serviceListed) {
                    vpnStarted = true;
                    break;
                }
            }

            // lastError 已设置时结束等待
            if (MyVpnService.lastError != null) {
                break;
            }

            // 等待 200 毫秒后再次检查
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                // Interruption ends the wait as a failure; because the flag is restored, the sleep
                // in waitForVpnStop throws at once and that method makes only one check.
                Thread.currentThread().interrupt();
                break;
            }
        }

        // 启动失败时发送停止请求重置服务状态，避免状态不一致
        if (!vpnStarted) {
            Intent stopIntent = new Intent(context, MyVpnService.class);
            stopIntent.putExtra("stop", true);
            stopIntent.putExtra("clearConfig", true);
            context.startService(stopIntent);

            // 等待 VPN 完全停止（最多 8 秒）
            waitForVpnStop();
        }

        return vpnStarted;
    }

    /**
     * 检查 VPN 是否已停止：
     * 服务未运行或引擎未启动，且引擎启动状态为 0
     */
    public static boolean isVpnStopped() {
        // 安全调用以避免UnsatisfiedLinkError
        boolean engineStarted = false;
        if (MyVpnService.running) {
            try {
                engineStarted = Engine.isStarted();
            } catch (Exception | Error e) {
            }
        }

        // The VPN counts as stopped when the engine is not reported started and getStartState
        // returns 0. If getStartState throws, the state stays 0 and counts as stopped. For
        // example, running true with isStarted false and state 1 gives false.
        if (!engineStarted) {
            int startState = 0;
            try {
                startState = Engine.getStartState();
            } catch (Exception | Error e) {
            }
            if (startState == 0) {
                return true;
            }
        }

        return false;
    }
}
