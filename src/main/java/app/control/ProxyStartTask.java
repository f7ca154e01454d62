/*
 * Runnable for CloudRulesManager with two modes. Mode 0 calls Engine.waitCloudRules and then
 * either publishes a ready status through the manager's handler or reports failure. It always
 * clears the manager's started flag under its lock. Mode 1 is posted by mode 0 and runs on the
 * handler. It calls onReady on each pending callback and then empties the list.
 */
package app.control;

import com.ly.proxy.CloudRulesManager;
import engine.CloudRulePrepareResult;
import engine.Engine;

public final class ProxyStartTask implements Runnable {
    public final int mode;
    public final CloudRulesManager owner;

    @Override
    public final void run() {
        switch (this.mode) {
            case 0: {
                CloudRulesManager cloudRulesManager = this.owner;
                try {
                    CloudRulePrepareResult result = Engine.waitCloudRules();
                    // The result's state and message are used only when Engine.cloudRulesReady
                    // agrees; otherwise only its message reaches reportFailure.
                    if (Engine.cloudRulesReady()) {
                        // The status is stored in cloudState before the posts, so anything run by
                        // the handler already sees it.
                        ProxyStatus status = CloudRulesManager.cloudState = new ProxyStatus(result.state(), "all", 0L, 0L,
                                result.message(), "", false, true);
                        cloudRulesManager.handler.post(new androidx.activity.CloudUpdateTask(8, status));
                        // The handler runs posts in order, so the status update task runs before
                        // any callback receives onReady.
                        cloudRulesManager.handler.post(new ProxyStartTask(cloudRulesManager, 1));
                    } else {
                        cloudRulesManager.reportFailure(result.message());
                    }
                } catch (Exception e) {
                    // Exceptions with no message fall back to toString, e.g. the class name, so
                    // reportFailure never gets null from here.
                    cloudRulesManager.reportFailure(e.getMessage() == null ? e.toString() : e.getMessage());
                } finally {
                    // The in-progress flag is cleared whatever the outcome
                    synchronized (cloudRulesManager.lock) {
                        // Clearing started allows a later request to begin another wait, including
                        // after a failure.
                        cloudRulesManager.started = false;
                    }
                }
                return;
            }
            default: {
                CloudRulesManager cloudRulesManager = this.owner;
                for (CloudRulesManager.CloudRulesCallback callback : cloudRulesManager.pendingCallbacks) {
                    callback.onReady();
                }
                // The list is cleared after the loop, so each callback registered before this
                // point is notified once.
                cloudRulesManager.pendingCallbacks.clear();
                return;
            }
        }
    }

    public ProxyStartTask(CloudRulesManager cloudRulesManager, int mode) {
        this.mode = mode;
        this.owner = cloudRulesManager;
    }
}
