/*
 * Dialog button handler for a VpnPermissionHelper. Kind 0 goes straight to the VPN permission
 * request. Any other kind opens the app's notification settings on API 26 and above, or its app
 * details page below that.
 */
package app.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
        public final int kind;
        public final VpnPermissionHelper owner;
        public SettingsClickListener(VpnPermissionHelper owner, int kind) {
            this.kind = kind; this.owner = owner;
        }
        @Override public void onClick(DialogInterface dialog, int which) {
            if (kind == 0) {
                owner.requestVpnPermission();
                return;
            }
            Intent intent;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                intent = new Intent(Settings.ACTION_APP_NOTIFICATION_SETTINGS)
                        .putExtra(Settings.EXTRA_APP_PACKAGE, owner.activity.getPackageName());
            } else {
                intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS)
                        .setData(Uri.parse("package:" + owner.activity.getPackageName()));
            }
            // With settingsLauncher set, any follow-up is left to its result callback. Without it,
            // the settings page is started and VPN permission is requested at once, without
            // waiting for the user to return.
            ActivityResultLauncher<Intent> launcher = owner.settingsLauncher;
            if (launcher != null) {
                launcher.launch(intent);
            } else {
                owner.activity.startActivity(intent);
                owner.requestVpnPermission();
            }
        }
    }
