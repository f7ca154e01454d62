/*
 * Links cloud-rule readiness to the VPN service. onReady starts the VPN worker only if the service
 * is started and is neither stopped nor stopping. onError stops the VPN and the service.
 */
package com.ly.proxy;

import app.control.VpnStartTask;

public final class VpnCloudCallback implements CloudRulesManager.CloudRulesCallback {

    public final MyVpnService service;

    public VpnCloudCallback(MyVpnService service) {
        this.service = service;
    }

    @Override
    public final void onReady() {
        synchronized (service.lock) {
            // The state is checked under the service lock, but the worker thread is started after
            // the lock is released.
            if (!service.started || service.stopped || service.stopping) {
                return;
            }
        }
        Thread worker = new Thread(new VpnStartTask(service, 3), "vpn-start-worker");
        worker.start();
    }

    @Override
    public final void onError(String message) {
        service.stopVpn();
        service.stopSelf();
    }
}
