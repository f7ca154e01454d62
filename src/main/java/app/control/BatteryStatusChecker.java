/*
 * Decides whether to ask the user to exempt the app from battery optimisation, then runs that
 * request from start to finish. check() decides whether a dialog is needed, show() builds it,
 * perform() launches the system request from its positive button, and update() reports the outcome
 * once the settings screen returns. show() and perform() both call dismiss() first, so at most one
 * dialog is live. The "no_more_battery_tips" preference is read by check() and getStatusText() and
 * written by the opt-out button.
 */
package app.control;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.PowerManager;
import android.provider.Settings;
import android.widget.Toast;

import com.ly.proxy.MainActivity;

/**
 * Tells whether the app is exempt from battery optimisation and, when it is not, offers a dialog
 * that opens the system's setting. "不再提示" silences the automatic check, not a manual one.
 */
public final class BatteryStatusChecker implements c2.DialogAction {
    public final MainActivity activity;
    /**
     * Set to true by perform() just before the system request is launched.
     */
    public boolean waitingForResult;
    public AlertDialog dialog;

    public BatteryStatusChecker(MainActivity activity) {
        this.activity = activity;
    }

    /** Battery optimisation exists from API 23. */
    public final boolean isSupported() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public final boolean isExempt() {
        // Below API 23 there is nothing to be exempt from, so the app counts as exempt, and a
        // missing PowerManager is treated the same way.
        if (!isSupported()) {
            return true;
        }
        PowerManager pm = (PowerManager) activity.getSystemService(Context.POWER_SERVICE);
        return pm == null || pm.isIgnoringBatteryOptimizations(activity.getPackageName());
    }

    public final SharedPreferences prefs() {
        return activity.getSharedPreferences("BatteryOptimizationPrefs", Context.MODE_PRIVATE);
    }

    public final void check(boolean manual) {
        if (isExempt()) {
            if (manual) {
                Toast.makeText(activity, "已允许后台运行，无需设置", Toast.LENGTH_SHORT).show();
            }
            return;
        }
        // An automatic check stops here once the user has chosen the opt-out button, but a manual
        // check still shows the dialog.
        if (!manual && prefs().getBoolean("no_more_battery_tips", false)) {
            return;
        }
        show(manual);
    }

    public final void show(boolean manual) {
        if (activity.isFinishing()) {
            return;
        }
        // Dropping any earlier dialog first keeps a single dialog on screen when show() is called
        // twice.
        dismiss();
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setTitle("后台运行设置")
                .setMessage("为保证加速在后台稳定运行，请在系统设置中允许本应用不受电池优化限制。")
                .setPositiveButton("去设置", null)
                .setNeutralButton("关闭", null);
        // Only the automatic prompt offers the opt-out, so the dialog opened from a manual check
        // has no way to silence later automatic checks.
        if (!manual) {
            builder.setNegativeButton("不再提示",
                    (dialogInterface, which) -> prefs().edit().putBoolean("no_more_battery_tips", true).apply());
        }
        dialog = builder.show();
        // Set after show() so the button opens the settings through ClickAction kind 2.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ClickAction(2, this));
    }

    /** The dialog's "去设置": the result comes back to PermissionResultHandler kind 0. */
    @Override
    public final void perform() {
        dismiss();
        activity.batteryChecker.waitingForResult = true;
        activity.batterySettingsLauncher.launch(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                Uri.parse("package:" + activity.getPackageName())));
    }

    /**
     * With fromSettings true, an exempt app gets a short confirmation and the dialog closes, and a
     * still-restricted app gets a longer warning. With false, only the exempt case shows anything.
     */
    public final void update(boolean fromSettings) {
        if (isExempt()) {
            dismiss();
            Toast.makeText(activity, "已允许后台运行", Toast.LENGTH_SHORT).show();
        } else if (fromSettings) {
            Toast.makeText(activity, "仍未允许后台运行，加速可能被系统中断", Toast.LENGTH_LONG).show();
        }
    }

    public final void dismiss() {
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
        dialog = null;
    }

    public final String getStatusText() {
        if (isExempt()) {
            return "已允许后台运行";
        }
        return prefs().getBoolean("no_more_battery_tips", false) ? "未允许后台运行（已设置不再提示）" : "未允许后台运行";
    }
}
