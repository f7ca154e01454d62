package app.control;

import android.view.View;

import com.ly.proxy.MainActivity;

/**
 * One listener for several buttons. kind selects the action and the type that target must have.
 */
public final class ClickAction implements View.OnClickListener {
    public final int kind;
    public final Object target;

    public ClickAction(int i, Object obj) {
        this.kind = i;
        this.target = obj;
    }

    @Override
    public final void onClick(View view) {
        switch (this.kind) {
            case 0:
                MainActivity mainActivity = (MainActivity) this.target;
                // 8 is View.GONE, so both views are hidden before the reload.
                mainActivity.open_url.setVisibility(8);
                mainActivity.loadding_view.setVisibility(8);
                mainActivity.reloadPage();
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
