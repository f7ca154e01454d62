/*
 * Delayed retry for starting the foreground service. It calls startForegroundWithRetry with
 * retryCount + 1, the same start task and the same text, so an instance holding 0 passes 1.
 * Stopping after some count is left to that method.
 */
package app.control;

import com.ly.proxy.MyVpnService;

/**
 * 延迟重试 {@code startForegroundWithRetry}，重试次数加一，并传递启动任务与通知文本。
 */
public final class RetryWithRunnable implements Runnable {
    public final MyVpnService service;
    public final String statusText;
    public final Runnable startTask;
    public final int retryCount;

    public RetryWithRunnable(MyVpnService service, String statusText, Runnable startTask, int retryCount) {
        this.service = service;
        this.statusText = statusText;
        this.startTask = startTask;
        this.retryCount = retryCount;
    }

    @Override
    public void run() {
        service.startForegroundWithRetry(retryCount + 1, startTask, statusText);
    }
}
