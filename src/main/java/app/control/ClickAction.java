/*
 * Click listener whose kind chooses the action. Kind 0 treats the target as a MainActivity, hides
 * two of its views and reloads the page. Kind 1 calls finishAffinity on the activity target. Any
 * other kind calls perform on the target as a c2.DialogAction.
 */
package app.control;

import android.view.View;

import com.ly.proxy.MainActivity;

public final class ClickAction implements View.OnClickListener {
    public final int kind;
    /**
     * The target's runtime type must match kind, since each branch casts it; a mismatch throws
     * ClassCastException when the click arrives.
     */
    public final Object target;

    public ClickAction(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity activity = (MainActivity) this.target;
                // Both views are hidden before the reload.
                activity.open_url.setVisibility(View.GONE);
                activity.loadding_view.setVisibility(View.GONE);
                activity.reloadPage();
                return;
            case 1:
                ((MainActivity) this.target).finishAffinity();
                return;
            default:
                ((c2.DialogAction) this.target).perform();
                return;
        }
    }
}
