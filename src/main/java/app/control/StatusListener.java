/*
 * Cloud-rule state listener that passes each status to the UI thread as an r0.CloudRuleStatusTask.
 * It drops a status that is null, that arrives before buttonPage exists or that arrives while the
 * activity is closing.
 */
package app.control;

import com.ly.proxy.CloudRulesManager;
import com.ly.proxy.MainActivity;

public final class StatusListener implements CloudRulesManager.CloudStateListener {
    public final MainActivity activity;

    public StatusListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onState(ProxyStatus status) {
        if (status != null && activity.buttonPage != null && !activity.closing) {
            activity.runOnUiThread(new r0.CloudRuleStatusTask(2, activity, status));
        }
    }
}
