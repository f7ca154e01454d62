package app.control;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

import androidx.activity.result.ActivityResultLauncher;

public final class SettingsClickListener implements DialogInterface.OnClickListener {
        public final int k;
        public final VpnPermissionHelper owner;
        public SettingsClickListener(VpnPermissionHelper owner, int k) {
            this.k = k; this.owner = owner;
        }
        @Override public void onClick(DialogInterface d, int w) {
            if (k == 0) {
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
            ActivityResultLauncher<Intent> sl = owner.settingsLauncher;
            if (sl != null) {
                sl.launch(intent);
            } else {
                owner.activity.startActivity(intent);
                owner.requestVpnPermission();
            }
        }
    }
