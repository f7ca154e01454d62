package app.control;

import com.ly.proxy.MainActivity;

public final class UpdateIpInfoTask implements Runnable {
    public final MainActivity activity;
    public final String ip;
    public final String region;
    public final String status;

    public UpdateIpInfoTask(MainActivity mainActivity, String str, String str2, String str3) {
        this.activity = mainActivity;
        this.status = str;
        this.ip = str2;
        this.region = str3;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = this.activity;
        String str = this.status;
        String str2 = this.ip;
        String str3 = this.region;
        // Skipped once the activity is finishing or destroyed.
        if (!mainActivity.isFinishing() && !mainActivity.isDestroyed()) {
            // 8 is View.GONE and 0 is View.VISIBLE. The button page and IP details are hidden, and
            // the status layout is shown.
            mainActivity.buttonPage.setVisibility(8);
            mainActivity.ip_details_layout.setVisibility(8);
            mainActivity.cloud_status_text.setText(str);
            // An empty ip or region shows a placeholder. Both must be non-null, because isEmpty is
            // called on them.
            mainActivity.ip_text.setText("当前 IP：" + (str2.isEmpty() ? "未知" : str2));
            mainActivity.region_text.setText("当前地区：" + (str3.isEmpty() ? "未知" : str3));
            mainActivity.status_layout.setVisibility(0);
        }
    }
}
