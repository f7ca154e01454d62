package app.control;

import com.ly.proxy.MyVpnService;

/**
 * 延迟重试 {@code startForegroundWithRetry}，重试次数加一，并传递回调与配置。
 */
public final class RetryWithRunnable implements Runnable {
    public final MyVpnService service;
    public final String cachedConfig;
    public final Runnable cleanup;
    public final int retryCount;

    public RetryWithRunnable(MyVpnService service, String cachedConfig, Runnable cleanup, int retryCount) {
        this.service = service;
        this.cachedConfig = cachedConfig;
        this.cleanup = cleanup;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        service.startForegroundWithRetry(retryCount + 1, cleanup, cachedConfig);
    }
}
