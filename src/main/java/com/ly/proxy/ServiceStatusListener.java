/*
 * Relays cloud rule results to the service notification: onReady and onError each replace
 * notification 1 through updateNotification, starting at attempt 1 so it may retry.
 */
package com.ly.proxy;

/** 云控规则状态回调，更新通知 */
public final class ServiceStatusListener implements CloudRulesManager.CloudRulesCallback {
     
    public final MyVpnService service; // 指向主服务，供回调使用

    public ServiceStatusListener(MyVpnService service) {
        this.service = service;
    }    

    @Override
    public final void onError(String errorMsg) {
        service.updateNotification("云控规则未就绪：" + errorMsg, 1);
    }


    @Override
    public final void onReady() {
        service.updateNotification("已就绪，等待启动加速", 1);
    }
}
