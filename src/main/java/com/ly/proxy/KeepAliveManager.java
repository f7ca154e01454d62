package com.ly.proxy;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.os.SystemClock;

import androidx.core.app.AlarmManagerCompat;

/**
 * Keeps the VPN alive while it runs: a wake lock, a screen receiver and a 15-minute heartbeat
 * alarm, armed by VpnStartTask and released by stop().
 */
public final class KeepAliveManager {
    public final Context context;
    public PowerManager.WakeLock wakeLock;
    public BroadcastReceiver screenReceiver;
    public boolean armed;

    public KeepAliveManager(MyVpnService service) {
        this.context = service;
    }

    public final void stop() {
        armed = false;
        try {
            if (wakeLock != null && wakeLock.isHeld()) {
                wakeLock.release();
            }
        } catch (RuntimeException ignored) {
        }
        wakeLock = null;
        try {
            if (screenReceiver != null) {
                context.unregisterReceiver(screenReceiver);
            }
        } catch (RuntimeException ignored) {
        }
        screenReceiver = null;
        AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        if (am != null) {
            am.cancel(heartbeat(context));
        }
    }

    /** The heartbeat alarm's PendingIntent, armed by VpnStartTask and the receivers, cancelled by stop(). */
    public static PendingIntent heartbeat(Context context) {
        Intent intent = new Intent(context, HeartbeatReceiver.class);
        // FLAG_IMMUTABLE is added only from API 23.
        int pendingFlags = PendingIntent.FLAG_UPDATE_CURRENT
                | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses the same
        // PendingIntent on later calls.
        return PendingIntent.getBroadcast(context, 0, intent, pendingFlags);
    }

    /** Re-arms the heartbeat 15 minutes ahead while the VPN runs; once stopped it lapses. */
    public static final class HeartbeatReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!MyVpnService.running) {
                return;
            }
            AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
            if (am != null) {
                AlarmManagerCompat.setExact(am, AlarmManager.ELAPSED_REALTIME_WAKEUP,
                        SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_FIFTEEN_MINUTES, heartbeat(context));
            }
        }
    }

    /**
     * When the screen comes back on or the user unlocks, the heartbeat that may have been held back
     * while the device slept is armed again from now.
     */
    public static final class ScreenStateReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!Intent.ACTION_SCREEN_OFF.equals(intent.getAction())) {
                new HeartbeatReceiver().onReceive(context, intent);
            }
        }
    }
}
