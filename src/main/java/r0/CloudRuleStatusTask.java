package r0;

import android.widget.TextView;

import app.control.ProxyStatus;
import com.laoyu.proxy.R;
import com.ly.proxy.MainActivity;

/** Kind 2 shows a cloud-rule status on the main screen: the splash detail line and the status bar. */
public final class CloudRuleStatusTask implements Runnable {
    public final int kind;
    public final MainActivity activity;
    public final ProxyStatus status;

    public CloudRuleStatusTask(int kind, MainActivity activity, ProxyStatus status) {
        this.kind = kind;
        this.activity = activity;
        this.status = status;
    }

    @Override
    public final void run() {
        String text = "云控规则：" + status.message + (status.region.isEmpty() ? "" : "（" + status.region + "）");
        activity.statusDetailTextView.setText(text);
        ((TextView) activity.ip_details_layout.findViewById(R.id.cloudRuleText)).setText(text);
    }
}
