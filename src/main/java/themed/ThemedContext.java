package themed;

import android.content.Context;
import android.view.ContextThemeWrapper;

/** A context wrapped in a theme, remembering which. */
public final class ThemedContext extends ContextThemeWrapper {
    public final int themeResId;

    public ThemedContext(Context base, int themeResId) {
        super(base, themeResId);
        this.themeResId = themeResId;
    }
}
