/*
 * Manages one downloaded update package in the app's external files directory, together with a
 * text file that records which version the package holds. isDownloadedVersion checks that pair
 * against a wanted version and deletes both files when they do not match. startDownload resolves a
 * URL through Engine and queues the download on a shared executor. saveVersion records the version
 * once a download is done, and installApk hands the package to the system installer. The two file
 * names are repeated in several methods and must stay identical everywhere.
 */
package com.ly.proxy;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.AtomicFile;

import androidx.core.content.FileProvider;

import engine.Engine;

import app.control.DispatchTask;
import tasks.UiMessageTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ApkUpdater {
    public final Context context;
    /**
     * Static and single-threaded, so every download queued by any ApkUpdater instance runs one at
     * a time, in order.
     */
    public static final ExecutorService executor = Executors.newSingleThreadExecutor();
    public FileDownloader.DownloadListener callback;
    public String targetVersion;

    public interface UpdateCallback {
        void onUpdateNeeded(String targetVersion, String changelog);
    }

    public ApkUpdater(Context context) {
        this.context = context;
    }

    /**
     * Each delete is guarded by an exists check, so calling this when nothing was downloaded does
     * nothing.
     */
    public final void clearDownloads() {
        File apkFile = new File(context.getExternalFilesDir(null), "app_update.apk");
        File versionFile = new File(context.getExternalFilesDir(null), "app_update_version.txt");
        if (apkFile.exists()) {
            apkFile.delete();
        }
        if (versionFile.exists()) {
            versionFile.delete();
        }
    }

    /**
     * Returns true only if the package exists and the version file's content equals version
     * exactly, with no trimming. For example, a saved "1.2.0" with a request for "1.2.0" gives
     * true. A request for "1.2.1", a missing version file or an unreadable one clears both files
     * and gives false, so a stale package is never reused.
     */
    public final boolean isDownloadedVersion(String version) {
        String savedVersion = null;
        File apkFile = new File(context.getExternalFilesDir(null), "app_update.apk");
        if (!apkFile.exists()) {
            return false;
        }
        try {
            File versionFile = new File(context.getExternalFilesDir(null), "app_update_version.txt");
            if (versionFile.exists()) {
                FileInputStream fis = new FileInputStream(versionFile);
                byte[] data = new byte[(int) versionFile.length()];
                fis.read(data);
                fis.close();
                savedVersion = new String(data);
            }
        } catch (IOException e) {
            // an unreadable version file counts as a mismatch
        }
        if (savedVersion != null && savedVersion.equals(version)) {
            return true;
        }
        clearDownloads();
        return false;
    }

    /**
     * A true result means only that the download task was queued, not that it finished. A null or
     * empty URL returns false without telling cb. An exception while resolving the URL is reported
     * to cb through its bridge's main handler.
     */
    public final boolean startDownload(String version, JsBridgeCallback cb) {
        try {
            String downloadUrl = Engine.getUpdateUrl(version);

            if (downloadUrl == null || downloadUrl.isEmpty()) {
                return false;
            }
            executor.execute(new DispatchTask(this, downloadUrl, cb, 0));
            return true;

        } catch (Exception e) {
            String errorMsg = "解析下载地址失败: " + e.getMessage();
            cb.bridge.mainHandler.post(new UiMessageTask(4, cb, errorMsg));
            return false;
        }
    }

    /**
     * Does nothing if the file is missing. FLAG_ACTIVITY_NEW_TASK is set because the context may
     * not be an activity.
     */
    public final void installApk(File file) {
        if (file.exists()) {
            Intent intent = new Intent();
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction(Intent.ACTION_VIEW);
            Uri uri;
            // From Android N, plain file URIs may not be shared with other apps, so a FileProvider
            // content URI with a read grant is used. Its authority is the package name and must
            // match a FileProvider registered for the app.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                uri = FileProvider.getUriForFile(context, context.getPackageName(), file);
                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            } else {
                uri = Uri.fromFile(file);
                intent.setDataAndType(uri, "application/vnd.android.package-archive");
            }
            context.startActivity(intent);
        }
    }

    /**
     * AtomicFile replaces the old content only when finishWrite succeeds. On an IO or runtime
     * error, failWrite drops the partial write and the error is rethrown, so the previous version
     * text survives. version must not be null.
     */
    public final void saveVersion(String version) throws IOException {
        File versionFile = new File(context.getExternalFilesDir(null), "app_update_version.txt");
        byte[] data = version.getBytes(StandardCharsets.UTF_8);
        AtomicFile atomicFile = new AtomicFile(versionFile);
        FileOutputStream fos = null;
        try {
            fos = atomicFile.startWrite();
            fos.write(data);
            atomicFile.finishWrite(fos);
        } catch (IOException | RuntimeException e) {
            if (fos != null) {
                atomicFile.failWrite(fos);
            }
            throw e;
        }
    }
}
