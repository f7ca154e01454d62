/*
 * Runs one step of the VPN service lifecycle, chosen by kind. Kind 0 records the start time, sets
 * the alternate-DNS flag from the proxy config, and starts the cloud rule manager with a
 * VpnCloudCallback. Kind 1 stops the VPN and then posts kind 2, which stops the service. Any other
 * kind tries to start the engine. On failure it stops the VPN and queues a VpnStopTask to stop the
 * service. On success it marks the service running, starts the notification updater and arms the
 * keep-alive manager once.
 */
package app.control;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Handler;
import android.os.PowerManager;
import android.os.SystemClock;
import android.text.TextUtils;

import androidx.core.app.AlarmManagerCompat;

import com.ly.proxy.KeepAliveManager;
import com.ly.proxy.MyVpnService;
import com.ly.proxy.VpnCloudCallback;

import engine.Engine;

import java.util.Locale;

public final class VpnStartTask implements Runnable {

    public final int kind;
    public final MyVpnService service;

    public VpnStartTask(MyVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                MyVpnService s = this.service;
                // Integer division drops the milliseconds; for example, 1,234,567 ms becomes 1,234
                // s.
                s.startTimeSec = System.currentTimeMillis() / 1000L;
                // Lowercasing with Locale.ROOT makes the match case-insensitive on any device
                // locale. The match is a literal substring, so a config written with a space after
                // the colon does not match.
                MyVpnService.useAlternateDns = s.proxyConfig.toLowerCase(Locale.ROOT).contains("\"type\":\"ssly\"");
                s.cloudRuleManager.start(s.cloudSoftwareName, new VpnCloudCallback(s));
                break;
            }
            case 1: {
                MyVpnService s = this.service;
                s.stopVpn();
                // Posting stopSelf through the main handler makes it run after stopVpn has
                // returned, on the main looper.
                s.mainHandler.post(new VpnStartTask(s, 2));
                break;
            }
            case 2:
                this.service.stopSelf();
                break;
            default: {
                MyVpnService s = this.service;
                s.getClass();
                // Clearing the error first means a message from an earlier start cannot survive a
                // successful one.
                s.lastError = null;

                // Up to five start attempts, one second apart; an engine that started but is not ready ends the attempts.
                boolean started = false;
                // A false result or a thrown exception from startVpn falls through to the sleep
                // and the next try. The sleep also follows the fifth try, so five failures take
                // about five seconds.
                for (int i = 0; i < 5; i++) {
                    try {
                        if (s.startVpn()) {
                            boolean engineStarted = false;
                            try {
                                // Catching Error as well as Exception means a failing engine call
                                // counts as not started instead of ending the worker thread.
                                engineStarted = Engine.isStarted();
                            } catch (Exception | Error ignored) {
                            }
                            if (engineStarted) {
                                started = true;
                                break;
                            }
                            try {
                                String lastError = "";
                                try {
                                    String err = Engine.lastStartError();
                                    if (err != null) lastError = err.trim();
                                } catch (RuntimeException | Error ignored) {
                                }
                                // A null or blank engine error is replaced by fixed text, so
                                // lastError is never left empty on this path.
                                if (TextUtils.isEmpty(lastError)) {
                                    lastError = "引擎未进入就绪状态";
                                }
                                s.lastError = lastError;
                                // This break leaves the loop with started still false and skips
                                // the sleep.
                                break;
                            } catch (RuntimeException e) {
                                s.lastError = e.getMessage() != null ? e.getMessage() : "引擎启动失败";
                            }
                        }
                    } catch (RuntimeException e) {
                        // A null exception message is replaced by fixed text, so lastError is
                        // never null on this path.
                        s.lastError = e.getMessage() != null ? e.getMessage() : "引擎启动失败";
                    }
                    // On interruption, the interrupt flag is restored and retrying stops, with
                    // started left false so the cleanup below runs.
                    try { Thread.sleep(1000); } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }

                if (!started) {
                    s.stopVpn();
                    // VpnStopTask kind 2 calls stopSelf on the main handler after the VPN has been
                    // stopped here.
                    s.mainHandler.post(new VpnStopTask(s, 2));
                } else {
                    // A stop requested while the attempts ran wins: under the service lock, the
                    // task returns without marking the service running or arming keep-alive.
                    synchronized (s.lock) {
                        if (s.stopped || s.stopping || !s.started) {
                            return;
                        }
                    }
                    MyVpnService.running = true;
                    // Binding the handler to the main looper makes NotificationUpdater run on the
                    // main thread.
                    s.workHandler = new Handler(s.getMainLooper());
                    s.workHandler.post(new NotificationUpdater(s));
                    KeepAliveManager km = s.keepAliveManager;
                    // The armed flag makes setup run once per KeepAliveManager. Each of the three
                    // steps has its own try, so one failure does not skip the others, and armed is
                    // set even if steps failed.
                    if (km != null && !km.armed) {
                        try {
                            if (km.wakeLock == null || !km.wakeLock.isHeld()) {
                                PowerManager pm = (PowerManager) km.context.getSystemService(Context.POWER_SERVICE);
                                if (pm != null) {
                                    km.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "VPN:KeepAlive");
                                    // A non-reference-counted lock is freed by a single release,
                                    // and the 30000 ms timeout frees it automatically if it is
                                    // never released.
                                    km.wakeLock.setReferenceCounted(false);
                                    km.wakeLock.acquire(30000L);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            if (km.screenReceiver == null) {
                                km.screenReceiver = new KeepAliveManager.ScreenStateReceiver();
                                IntentFilter screenFilter = new IntentFilter();
                                screenFilter.addAction(Intent.ACTION_SCREEN_ON);
                                screenFilter.addAction(Intent.ACTION_SCREEN_OFF);
                                screenFilter.addAction(Intent.ACTION_USER_PRESENT);
                                // From API 33, the receiver is registered with
                                // RECEIVER_NOT_EXPORTED, so other apps cannot send to it.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                                    km.context.registerReceiver(km.screenReceiver, screenFilter, Context.RECEIVER_NOT_EXPORTED);
                                } else {
                                    km.context.registerReceiver(km.screenReceiver, screenFilter);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        try {
                            AlarmManager am = (AlarmManager) km.context.getSystemService(Context.ALARM_SERVICE);
                            if (am != null) {
                                PendingIntent pi = KeepAliveManager.heartbeat(km.context);
                                // 15 minutes on the elapsed-realtime clock.
                                long triggerTime = SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES;
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                                    // From API 23, one exact wake-up alarm fires once at
                                    // triggerTime. The older branch instead repeats inexactly
                                    // every fifteen minutes.
                                    AlarmManagerCompat.setExact(am, AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, pi);
                                } else {
                                    am.setInexactRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, triggerTime, AlarmManager.INTERVAL_FIFTEEN_MINUTES, pi);
                                }
                            }
                        } catch (Exception ignored) {
                        }
                        km.armed = true;
                    }
                }
                break;
            }
        }
    }
}
