/*
 * Carries one download-progress snapshot: task id, bytes done, total bytes and speed. When run, it
 * passes them to a page-side JavaScript callback through the WebView held by the activity's
 * JsBridge.
 */
package app.control;

import com.ly.proxy.JsBridge;
import com.ly.proxy.MainActivity;

public final class DownloadProgressReporter implements Runnable {

    public final MainActivity activity;
    public final int taskId;
    public final long bytesDone;
    public final long bytesTotal;
    public final long speed;

    public DownloadProgressReporter(MainActivity activity, int taskId, long bytesDone, long bytesTotal, long speed) {
        this.activity = activity;
        this.taskId = taskId;
        this.bytesDone = bytesDone;
        this.bytesTotal = bytesTotal;
        this.speed = speed;
    }

    @Override
    public final void run() {
        JsBridge bridge = this.activity.jsBridge;
        bridge.getClass();
        try {
            // The guard makes the script do nothing when the page has not defined
            // window.onDownloadProgress, so an early update cannot raise a page error.
            String script = String.format(
                    "if (window.onDownloadProgress) { window.onDownloadProgress(%d, %d, %d, %d); }",
                    taskId, bytesDone, bytesTotal, speed);
            // The null callback discards the script's result, and any exception is swallowed so
            // one failed update does not break later ones.
            bridge.webView.evaluateJavascript(script, null);
        } catch (Exception ignored) {
        }
    }
}
