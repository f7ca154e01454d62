/*
 * Runnable whose kind chooses a battery-status step on the activity. Kind 0 dismisses the
 * activity's shared batteryChecker and then checks again. Kinds 1 and 2 run check(false) or
 * check(true) on a new BatteryStatusChecker. Any other kind calls show(false) on a new one.
 */
package app.control;

import com.ly.proxy.MainActivity;

public final class MainAction implements Runnable {
    public final MainActivity activity;
    public final int kind;

    public MainAction(MainActivity activity, int kind) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0:
                this.activity.batteryChecker.dismiss();
                this.activity.batteryChecker.check(false);
                return;
            case 1:
                new BatteryStatusChecker(this.activity).check(false);
                return;
            case 2:
                new BatteryStatusChecker(this.activity).check(true);
                return;
            default:
                new BatteryStatusChecker(this.activity).show(false);
                return;
        }
    }
}
