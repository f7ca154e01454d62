package androidx.activity;

import app.control.ProxyStatus;
import com.ly.proxy.CloudRulesManager;
import com.ly.proxy.CloudService;
import com.ly.proxy.RegionNoticeManager;

/**
 * Kind 8 tells every CloudRulesManager listener a status. Kind 9 is the region manager's periodic
 * refresh: load the cloud data again, copy it under the lock and check the region again.
 */
public final class CloudUpdateTask implements Runnable {
    public final int kind;
    public final Object target;

    public CloudUpdateTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 8:
                for (CloudRulesManager.CloudStateListener listener : CloudRulesManager.listeners) {
                    listener.onState((ProxyStatus) target);
                }
                return;
            default: {
                RegionNoticeManager manager = (RegionNoticeManager) target;
                CloudService service = manager.cloudService;
                service.load(manager.context, manager.softwareName, false);
                synchronized (manager.lock) {
                    manager.appVersion = service.appVersion;
                    manager.responseJson = service.responseJson;
                }
                manager.checkRegionRestriction();
            }
        }
    }
}
