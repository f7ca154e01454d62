package app.control;

import android.app.Activity;
import android.content.pm.PackageManager;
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

    public PermissionCallback(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void onActivityResult(Object result) {
        switch (this.kind) {
            case 1:
                VpnPermissionHelper consentHelper = this.activity.vpnPermissionHelper;
                // Any result code other than RESULT_OK shows the toast and finishes the activity.
                if (((ActivityResult) result).getResultCode() != Activity.RESULT_OK) {
                    Toast.makeText(consentHelper.activity, "未授权创建代理连接，程序即将退出", Toast.LENGTH_SHORT).show();
                    consentHelper.activity.finish();
                }
                return;
            default:
                VpnPermissionHelper helper = this.activity.vpnPermissionHelper;
                // On API 33 and up, a permission that is still not granted only warns. The VPN
                // permission request goes ahead in every case.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && ContextCompat.checkSelfPermission(helper.activity, "android.permission.POST_NOTIFICATIONS") != PackageManager.PERMISSION_GRANTED) {
                    Toast.makeText(helper.activity, "通知仍未开启，VPN可以运行，但通知栏可能不可见", Toast.LENGTH_LONG).show();
                }
                helper.requestVpnPermission();
                return;
        }
    }

    /** Kind 3 is ApkUpdater's download listener: progress goes to the page on the UI thread. */
    @Override
    public final void onProgress(long downloaded, long total, long bytesPerSecond) {
        activity.runOnUiThread(new DownloadProgressReporter(activity, kind, downloaded, total, bytesPerSecond));
    }
}
