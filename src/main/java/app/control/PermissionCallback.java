package app.control;

import android.os.Build;
import android.widget.Toast;

import com.ly.proxy.CloudService;
import com.ly.proxy.FileDownloader;
import com.ly.proxy.MainActivity;

/**
 * Kind 1 handles the VPN consent result. Other kinds run after the notification permission
 * request.
 */
public final class PermissionCallback implements CloudService.StatusViewHolder, androidx.activity.result.b_2, FileDownloader.DownloadListener {
    public final MainActivity activity;
    public final int kind;

    public PermissionCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void a(Object obj) {
        switch (this.kind) {
            case 1:
                VpnPermissionHelper vpnPermissionHelper = this.activity.vpnPermissionHelper;
                // Any d other than -1 shows the toast and finishes the activity.
                if (((androidx.activity.result.a_2) obj).d != -1) {
                    Toast.makeText(vpnPermissionHelper.activity, "未授权创建代理连接，程序即将退出", 0).show();
                    vpnPermissionHelper.activity.finish();
                }
                return;
            default:
                VpnPermissionHelper vpnPermissionHelper2 = this.activity.vpnPermissionHelper;
                // On API 33 and up, a nonzero check result only warns. The VPN permission request
                // goes ahead in every case.
                if (Build.VERSION.SDK_INT >= 33 && x.a_2.a(vpnPermissionHelper2.activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    Toast.makeText(vpnPermissionHelper2.activity, "通知仍未开启，VPN可以运行，但通知栏可能不可见", 1).show();
                }
                vpnPermissionHelper2.requestVpnPermission();
                return;
        }
    }
}
