/*
 * Requests notification and VPN permission for an activity through ActivityResultLauncher fields
 * that the owner assigns after construction; a launcher left null makes its request a no-op.
 */
package app.control;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.Build;

import androidx.activity.result.ActivityResultLauncher;

import androidx.core.content.ContextCompat;

/**
 * 请求通知权限与 VPN 权限。
 */
public final class VpnPermissionHelper {

    public final Activity activity;
    public ActivityResultLauncher<Intent> vpnPermissionLauncher;
    public ActivityResultLauncher<String> notificationPermissionLauncher;
    public ActivityResultLauncher<Intent> settingsLauncher;

    /**
     * Returns true only when it launched a request (API 33+, permission not granted, launcher
     * set); false tells callers such as DialogClickListener to move on to VPN permission.
     */
    public final boolean requestNotificationPermission() {
        // 仅在 API >= 33 时需要
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            return false;
        }

        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.POST_NOTIFICATIONS)
                != PackageManager.PERMISSION_GRANTED) {
            // 通过启动器请求通知权限
            if (notificationPermissionLauncher != null) {
                notificationPermissionLauncher.launch(Manifest.permission.POST_NOTIFICATIONS);
                return true;
            }
        }
        return false;
    }

    public final void requestVpnPermission() {
        // prepare returns null when the user has already consented, so nothing is launched.
        Intent intent = VpnService.prepare(activity);
        if (intent == null) {
            return;
        }

        if (vpnPermissionLauncher != null) {
            vpnPermissionLauncher.launch(intent);
        }
    }

    public VpnPermissionHelper(Activity activity) {
        this.activity = activity;
    }
}
