package androidx.activity;

import android.view.View;

import app.control.ProxyWebViewClient;
import com.ly.proxy.MainActivity;

/** Kind 4 runs after a main-frame load error: the main screen shows its retry view. */
public final class LoadErrorTask implements Runnable {
    public final int kind;
    public final Object target;

    public LoadErrorTask(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void run() {
        MainActivity activity = (MainActivity) ((ProxyWebViewClient) target).proxy.webView.getContext();
        if (!activity.isFinishing()) {
            activity.loadding_view.setVisibility(View.GONE);
            activity.open_url.setVisibility(View.VISIBLE);
        }
    }
}
