/*
 * Posted as a delayed retry that calls updateNotification with the same text and retryCount + 1,
 * so an instance built with 2 passes 3. Any retry limit is up to updateNotification.
 */
package app.control;

import com.ly.proxy.MyVpnService;

/**
 * 延迟重试 {@code updateNotification()}，重试次数加一。
 */
public final class RetryWithCount implements Runnable {
    public final MyVpnService service;
    public final String statusText;
    public final int retryCount;

    public RetryWithCount(MyVpnService service, String statusText, int retryCount) {
        this.service = service;
        this.statusText = statusText;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        service.updateNotification(statusText, retryCount + 1);
    }
}
