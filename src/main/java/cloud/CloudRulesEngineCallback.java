/*
 * Adapts the engine's cloud-rule progress callback into one shared ProxyStatus and forwards it to
 * the cloud-rules listeners.
 */
package cloud;

import androidx.activity.CloudUpdateTask;

import app.control.ProxyStatus;
import com.ly.proxy.CloudRulesManager;

import engine.CloudRuleProgressListener;

/** Turns the engine's cloud-rule progress into CloudRulesManager.cloudState and tells the listeners. */
public final class CloudRulesEngineCallback implements CloudRuleProgressListener {
    public final CloudRulesManager manager;

    public CloudRulesEngineCallback(CloudRulesManager manager) {
        this.manager = manager;
    }

    @Override
    public void onProgress(String stage, String message, long downloadedBytes, long totalBytes,
                           String currentEntry, String targetPath, boolean resumed) {
        // The same status object is kept in the static cloudState for later readers and posted as
        // CloudUpdateTask kind 8 to the manager's handler, so the listeners run on that handler's
        // thread and not on the engine's.
        ProxyStatus status = CloudRulesManager.cloudState = new ProxyStatus(stage, "all", downloadedBytes, totalBytes,
                message, "", false, true);
        manager.handler.post(new CloudUpdateTask(8, status));
    }
}
