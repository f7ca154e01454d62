package app.control;

import com.ly.proxy.CloudRulesManager;
import com.ly.proxy.MainActivity;

public final class StatusListener implements CloudRulesManager.CloudStateListener {
    public final MainActivity activity;

    public StatusListener(MainActivity mainActivity) {
        this.activity = mainActivity;
    }

    @Override
    public final void onState(ProxyStatus proxyStatus) {
        MainActivity mainActivity = this.activity;
        // Null statuses are ignored, as are updates before the button page exists or while
        // closing. UI work is posted to the UI thread.
        if (proxyStatus != null && mainActivity.buttonPage != null && !mainActivity.closing) {
            mainActivity.runOnUiThread(new r0.CloudRuleStatusTask(2, mainActivity, proxyStatus));
        }
    }
}
