package app.control;

import android.os.Build;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.core.content.ContextCompat;

import com.ly.proxy.CloudService;
import com.ly.proxy.FileDownloader;
import com.ly.proxy.MainActivity;

/**
 * Kind 1 handles the VPN consent result. Other kinds run after the notification permission
 * request.
 */
public final class PermissionCallback implements CloudService.StatusViewHolder, ActivityResultCallback, FileDownloader.DownloadListener {
    public final MainActivity activity;
    public final int kind;

    public PermissionCallback(MainActivity mainActivity, int i) {
        this.kind = i;
        this.activity = mainActivity;
    }

    @Override
    public final void onActivityResult(Object obj) {
        switch (this.kind) {
            case 1:
                VpnPermissionHelper vpnPermissionHelper = this.activity.vpnPermissionHelper;
                // Any result code other than -1 shows the toast and finishes the activity.
                if (((ActivityResult) obj).getResultCode() != -1) {
                    Toast.makeText(vpnPermissionHelper.activity, "未授权创建代理连接，程序即将退出", 0).show();
                    vpnPermissionHelper.activity.finish();
                }
                return;
            default:
                VpnPermissionHelper vpnPermissionHelper2 = this.activity.vpnPermissionHelper;
                // On API 33 and up, a nonzero check result only warns. The VPN permission request
                // goes ahead in every case.
                if (Build.VERSION.SDK_INT >= 33 && ContextCompat.checkSelfPermission(vpnPermissionHelper2.activity, "android.permission.POST_NOTIFICATIONS") != 0) {
                    Toast.makeText(vpnPermissionHelper2.activity, "通知仍未开启，VPN可以运行，但通知栏可能不可见", 1).show();
                }
                vpnPermissionHelper2.requestVpnPermission();
                return;
        }
    }

    /** Kind 3 is ApkUpdater's download listener: progress goes to the page on the UI thread. */
    @Override
    public final void onProgress(long downloaded, long total, long bytesPerSecond) {
        activity.runOnUiThread(new DownloadProgressReporter(activity, kind, downloaded, total, bytesPerSecond));
    }
}
