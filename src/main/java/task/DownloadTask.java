package task;

import com.ly.proxy.JsBridge;
import com.ly.proxy.JsBridgeCallback;

/** Kind 2 runs the page's download request for a version through the bridge's updater. */
public final class DownloadTask implements Runnable {
    public final int kind;
    public final JsBridge bridge;
    public final String version;

    public DownloadTask(int kind, JsBridge bridge, String version) {
        this.kind = kind;
        this.bridge = bridge;
        this.version = version;
    }

    @Override
    public final void run() {
        bridge.updateManager.startDownload(version, new JsBridgeCallback(bridge));
    }
}
