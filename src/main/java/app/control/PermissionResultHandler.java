/*
 * Activity-result callback for two requests, chosen by kind. Kind 0 handles the battery-settings
 * result and updates the checker only when it was waiting for one. The other kind takes the
 * Boolean result of the notification permission request. A grant goes straight on to the VPN
 * permission request. A denial opens a dialog whose positive button either asks again or opens
 * settings.
 */
package app.control;

import android.app.AlertDialog;
import android.os.Build;
import android.text.TextUtils;

import androidx.activity.result.ActivityResultCallback;
import androidx.core.app.ActivityCompat;

import com.ly.proxy.MainActivity;
import com.ly.proxy.RegionNoticeManager;

public final class PermissionResultHandler implements ActivityResultCallback, RegionNoticeManager.RegionCallback {
    public final MainActivity activity;
    public final int kind;

    public PermissionResultHandler(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 0:
                BatteryStatusChecker checker = this.activity.batteryChecker;
                // Only a result the checker asked for counts; a result that arrives without
                // waitingForResult set is ignored.
                if (checker.isSupported() && checker.waitingForResult) {
                    checker.update(true);
                }
                // The flag is cleared on every path, so a later result cannot trigger update from
                // this request.
                checker.waitingForResult = false;
                return;
            default:
                VpnPermissionHelper helper = this.activity.vpnPermissionHelper;
                // The result is a Boolean from a single-permission request; null would throw on
                // unboxing.
                if ((Boolean) result) {
                    helper.requestVpnPermission();
                    return;
                }
                int sdk = Build.VERSION.SDK_INT;
                boolean canAskAgain;
                if (sdk >= Build.VERSION_CODES.TIRAMISU) {
                    // The string comparison is always true, so this is false whenever the API 33 check
                    // is false. The sdk < 23 branch cannot hold inside this API 33 check.
                    canAskAgain = (!(Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) && TextUtils.equals("android.permission.POST_NOTIFICATIONS", "android.permission.POST_NOTIFICATIONS")) || sdk < Build.VERSION_CODES.M
                            ? false
                            : ActivityCompat.shouldShowRequestPermissionRationale(helper.activity, "android.permission.POST_NOTIFICATIONS");
                } else {
                    // Below API 33 the dialog always offers settings, since there is no runtime
                    // notification permission to ask for again.
                    canAskAgain = false;
                }
                AlertDialog.Builder builder = new AlertDialog.Builder(helper.activity).setTitle("需要通知权限").setMessage("VPN运行时需要通过通知栏展示运行状态和流量。拒绝权限后，Android 13及以上可能不会在通知栏显示前台服务通知。").setNegativeButton("继续使用", new SettingsClickListener(helper, 0));
                // The rationale check is true only when the user denied without choosing never to
                // be asked again, so re-asking is offered only while the system will still show
                // the prompt.
                if (canAskAgain) {
                    builder.setPositiveButton("重新授权", new DialogClickListener(1, helper));
                } else {
                    builder.setPositiveButton("打开设置", new SettingsClickListener(helper, 1));
                }
                // Dismissing the dialog without a button goes to DialogCancelListener, not to
                // either button's listener.
                builder.setOnCancelListener(new DialogCancelListener(helper)).show();
                return;
        }
    }
}
