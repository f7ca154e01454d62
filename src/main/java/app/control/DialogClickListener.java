/*
 * Dialog button handler whose action depends on kind, with payload cast to match.
 */
package app.control;

import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;

public final class DialogClickListener implements DialogInterface.OnClickListener {
    public final int kind;
    public final Object payload;
    public DialogClickListener(int kind, Object payload) {
        this.kind = kind; this.payload = payload;
    }
    @Override public void onClick(DialogInterface dialog, int which) {
        switch (kind) {
            // Kind 0: payload must be a CountDownLatch; releasing it wakes any waiting thread
            // before the process exits with status 0.
            case 0:
                ((CountDownLatch) payload).countDown();
                System.exit(0);
                break;
            // Any other kind: payload must be a VpnPermissionHelper, and VPN permission is
            // requested only when no notification-permission request was launched.
            default:
                VpnPermissionHelper helper = (VpnPermissionHelper) payload;
                if (!helper.requestNotificationPermission()) {
                    helper.requestVpnPermission();
                }
        }
    }
}
