/*
 * Runs one step of VPN service teardown or status work, chosen by kind. Kind 0 starts the cloud
 * rule manager with a ServiceStatusListener. Kind 1 takes the service out of the foreground and
 * cancels notification 1. Any other kind, such as the 2 posted by VpnStartTask on failure, stops
 * the service.
 */
package app.control;

import com.ly.proxy.MyVpnService;
import com.ly.proxy.ServiceStatusListener;

public final class VpnStopTask implements Runnable {

    public final int kind;
    public final MyVpnService service;

    public VpnStopTask(MyVpnService service, int kind) {
        this.kind = kind;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                service.cloudRuleManager.start(service.cloudSoftwareName, new ServiceStatusListener(service));
                break;
            }
            case 1: {
                // stopForeground(true) removes the foreground notification, and cancel(1) also
                // clears notification id 1 if it was posted outside the foreground state.
                service.stopForeground(true);
                if (service.notificationManager != null) {
                    service.notificationManager.cancel(1);
                }
                break;
            }
            default:
                this.service.stopSelf();
                break;
        }
    }
}
