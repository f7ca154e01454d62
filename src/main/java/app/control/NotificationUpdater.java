/*
 * Self-rescheduling runnable that refreshes the VPN foreground notification from the service's
 * traffic summary. Each run reads the running state under service.lock, notifies only when the
 * text has changed, and reposts itself on workHandler. When the service is not running or has no
 * notification manager it does not repost, so the loop stops until something posts it again.
 */
package app.control;

import android.app.Notification;
import android.content.Context;
import android.os.Handler;
import android.os.PowerManager;

import com.ly.proxy.MyVpnService;

/**
 * 定期刷新 VPN 通知文本：
 * - 屏幕开启：3秒
 * - 屏幕关闭：30秒
 */
public final class NotificationUpdater implements Runnable {
    /** 当前 VPN 服务实例的拥有者引用 */
    public final MyVpnService service;

    public NotificationUpdater(MyVpnService service) {
        this.service = service;
    }

    @Override
    public void run() {
        try {
            // 仅在服务运行中时更新通知并继续调度
            if (service.notificationManager != null) {
                boolean isRunning;
                // All five conditions must hold and are read together under the lock; a negative
                // tunFd counts as not running.
                synchronized (service.lock) {
                    isRunning = service.started && MyVpnService.running && !service.stopped && !service.stopping && service.tunFd >= 0;
                }
                if (isRunning) {
                    String newNotificationText = service.trafficSummary();
                    // Comparing with lastStatus skips redundant notify calls; id 1 replaces the
                    // same notification each time.
                    if (!newNotificationText.equals(service.lastStatus)) {
                        Notification notification = service.buildNotification(newNotificationText);
                        service.notificationManager.notify(1, notification);
                        service.lastStatus = newNotificationText;
                    }

                    // 屏幕关闭时延长轮询间隔
                    long delayMs;
                    Handler workHandler = service.workHandler;
                    try {
                        PowerManager powerManager = (PowerManager) service.getSystemService(Context.POWER_SERVICE);
                        if (powerManager != null && !powerManager.isInteractive()) {
                            delayMs = 30000; // 屏幕关闭：30 秒
                        } else {
                            delayMs = 3000; // 屏幕开启：3 秒
                        }
                    } catch (Exception e) {
                        delayMs = 3000;
                    }
                    workHandler.postDelayed(this, delayMs);
                }
            }
        } catch (Exception e) {
            // 出错时仅在服务活动状态下重新调度
            if (service.workHandler != null && service.started) {
                // After an error the loop keeps going every 3000 ms, but only while the service is
                // started and has a handler.
                service.workHandler.postDelayed(this, 3000);
            }
        }
    }
}
