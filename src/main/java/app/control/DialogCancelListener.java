/*
 * Keeps the permission flow going when a dialog is cancelled, by asking the owning
 * VpnPermissionHelper to request VPN permission.
 */
package app.control;

import android.content.DialogInterface;

public final class DialogCancelListener implements DialogInterface.OnCancelListener {
        public final VpnPermissionHelper owner;
        public DialogCancelListener(VpnPermissionHelper owner) { this.owner = owner; }
        @Override public void onCancel(DialogInterface dialogInterface) {
            owner.requestVpnPermission();
        }
    }
