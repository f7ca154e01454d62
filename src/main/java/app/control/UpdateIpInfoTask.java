/*
 * UI-thread task that swaps the activity from the button page to the status layout and shows the
 * cloud status, IP and region. It does nothing once the activity is finishing or destroyed, so it
 * never touches views of a dead activity.
 */
package app.control;

import android.view.View;

import com.ly.proxy.MainActivity;

public final class UpdateIpInfoTask implements Runnable {
    public final MainActivity activity;
    public final String ip;
    public final String region;
    public final String status;

    public UpdateIpInfoTask(MainActivity activity, String status, String ip, String region) {
        this.activity = activity;
        this.status = status;
        this.ip = ip;
        this.region = region;
    }

    @Override
    public final void run() {
        if (!activity.isFinishing() && !activity.isDestroyed()) {
            // The button page and IP details are hidden, and the status layout is shown.
            activity.buttonPage.setVisibility(View.GONE);
            activity.ip_details_layout.setVisibility(View.GONE);
            activity.cloud_status_text.setText(status);
            // ip and region must not be null, since isEmpty is called on them; an empty value
            // shows the fallback text instead.
            activity.ip_text.setText("当前 IP：" + (ip.isEmpty() ? "未知" : ip));
            activity.region_text.setText("当前地区：" + (region.isEmpty() ? "未知" : region));
            activity.status_layout.setVisibility(View.VISIBLE);
        }
    }
}
