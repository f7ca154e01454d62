/*
 * Multipurpose Runnable whose run chooses its work by kind, casting target, text and extra to
 * match. Kind 0 downloads and installs an update, 1 shows a blocking notice dialog, 2 updates the
 * status text views, and every other kind delivers a bridge response to the page.
 */
package app.control;

import android.app.AlertDialog;
import android.content.Context;
import android.widget.TextView;

import com.ly.proxy.ApkUpdater;
import com.ly.proxy.FileDownloader;
import com.ly.proxy.JsBridge;
import com.ly.proxy.JsBridgeCallback;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.CountDownLatch;

import org.json.JSONObject;

import tasks.UiMessageTask;

/** 按 kind 分派的多用途 Runnable：下载安装更新、提示对话框、更新状态文本、回调 JS。 */
public final class DispatchTask implements Runnable {
    public final int kind;
    public final Object target;
    public final String text;
    public final Object extra;

    public DispatchTask(Object target, String text, Object extra, int kind) {
        this.kind = kind; this.target = target; this.text = text; this.extra = extra;
    }

    @Override
    public void run() {
        switch (kind) {
            case 0: {
                ApkUpdater updater = (ApkUpdater) target;
                String apkUrl = text;
                ApkUpdater.UpdateCallback callback = (ApkUpdater.UpdateCallback) extra;
                    String errorMessage = null;
                    // The update file is app_update.apk in the directory returned by
                    // getExternalFilesDir(null).
                    File apkFile = new File(updater.context.getExternalFilesDir(null), "app_update.apk");
                    try {
                        FileDownloader.download(apkUrl, apkFile.getPath(), updater.callback);
                        // 仅在 APK 文件下载成功后才持久化版本
                        if (updater.targetVersion != null && !updater.targetVersion.isEmpty()) {
                            updater.saveVersion(updater.targetVersion);
                        }
                        updater.installApk(apkFile);
                        return;
                    } catch (IOException e) {
                        errorMessage = "下载失败: " + e.getMessage();
                        if (callback != null) {
                            UiMessageTask errTask = new UiMessageTask(4, callback, errorMessage);
                            ((JsBridgeCallback) callback).bridge.mainHandler.post(errTask);
                        }
                    } catch (Exception e) {
                        errorMessage = "下载异常: " + e.getMessage();
                        if (callback != null) {
                            UiMessageTask errTask = new UiMessageTask(4, callback, errorMessage);
                            ((JsBridgeCallback) callback).bridge.mainHandler.post(errTask);
                        }
                    }
                return;
            }

            case 1: {
                Context dialogContext = (Context) target;
                String dialogMessage = text;
                CountDownLatch dialogLatch = (CountDownLatch) extra;
                    // The dialog cannot be cancelled, so the button is the only way out; its
                    // DialogClickListener kind 0 releases the latch and exits the process.
                    AlertDialog.Builder builder = new AlertDialog.Builder(dialogContext)
                        .setTitle("提示")
                        .setMessage(dialogMessage)
                        .setCancelable(false)
                        .setPositiveButton("确定", new DialogClickListener(0, dialogLatch));
                    builder.show();
                    return;
            }

            default: {
                JsBridge jsBridge = (JsBridge) target;
                String callbackId = text;
                String responseJson = (String) extra;
                try {
                    // callbackId is quoted as a JS string, but responseJson is inserted as-is and
                    // must already be a valid literal. For example, id cb1 with {"ok":true} yields
                    // window.onAndroidBridgeResponse("cb1", {"ok":true}). The typeof guard makes a
                    // page without the handler a no-op.
                    String js = String.format(
                        "javascript:if(typeof window.onAndroidBridgeResponse === 'function') { window.onAndroidBridgeResponse(%s, %s); }",
                        JSONObject.quote(callbackId),
                        responseJson
                    );
                    jsBridge.webView.evaluateJavascript(js, null);
                } catch (Exception e) {
                }
                return;
            }

            // Written after default, but Java still matches kind 2 here; default takes every kind
            // other than 0, 1 and 2.
            case 2: {
                PermissionCallback viewHolder = (PermissionCallback) target;
                String widgetText = text;
                String widgetContentDescription = (String) extra;
                // 安全地更新 UI 组件
                TextView mainStatusTextView = viewHolder.activity.statusTextView;
                if (mainStatusTextView != null) {
                    mainStatusTextView.setText(widgetText);
                }
                TextView statusDescriptionTextView = viewHolder.activity.statusDetailTextView;
                if (statusDescriptionTextView != null) {
                    statusDescriptionTextView.setText(widgetContentDescription);
                }
                return;
            }
        }
    }
}
