package tasks;

import android.widget.Toast;

import com.ly.proxy.CloudRulesManager;
import com.ly.proxy.JsBridgeCallback;
import com.ly.proxy.MainActivity;

/**
 * Hands a message to the UI by kind: 1 fails each pending cloud-rule callback once, 3 tells the
 * user the HTTP API did not start, 4 hands a download error to the page.
 */
public final class UiMessageTask implements Runnable {
    public final int kind;
    public final Object target;
    public final Object message;

    public UiMessageTask(int kind, Object target, Object message) {
        this.kind = kind;
        this.target = target;
        this.message = message;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 1: {
                CloudRulesManager manager = (CloudRulesManager) target;
                for (CloudRulesManager.CloudRulesCallback callback : manager.pendingCallbacks) {
                    // remove() succeeds once per callback, so each one fails only once.
                    if (manager.pendingCallbacks.remove(callback)) {
                        callback.onError((String) message);
                    }
                }
                return;
            }
            case 3: {
                MainActivity activity = (MainActivity) target;
                Toast.makeText(activity, "远程API启动失败: " + ((Exception) message).getMessage(), Toast.LENGTH_LONG).show();
                return;
            }
            default:
                ((JsBridgeCallback) target).bridge.notifyDownloadFailed((String) message);
        }
    }
}
