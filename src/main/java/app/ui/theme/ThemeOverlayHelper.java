/*
 * Returns the given context unchanged, or wraps it in a ThemedContext built on the
 * materialThemeOverlay resource and then layers any theme attribute from the same attribute set on
 * top. The overlay lookup uses the default style attribute and resource, while the theme lookup
 * reads only the explicit attribute set.
 */
package app.ui.theme;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import com.laoyu.proxy.R;

import themed.ThemedContext;

/** Wraps a context in the theme named by the materialThemeOverlay attribute, if one is set. */
public final class ThemeOverlayHelper {
    public static final int[] themeAttrs = {
        android.R.attr.theme,
        R.attr.theme,
    };
    public static final int[] overlayAttrs = {
        R.attr.materialThemeOverlay,
    };

    public static Context applyOverlay(
        Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        TypedArray overlay = context.obtainStyledAttributes(attrs, overlayAttrs, defStyleAttr, defStyleRes);
        int overlayId = overlay.getResourceId(0, 0);
        overlay.recycle();
        boolean alreadyApplied = context instanceof ThemedContext && ((ThemedContext) context).themeResId == overlayId;
        // Skipping when no overlay is set, or when the context already is a ThemedContext of that
        // overlay, avoids wrapping twice.
        if (overlayId == 0 || alreadyApplied) return context;
        ThemedContext wrapped = new ThemedContext(context, overlayId);
        TypedArray theme = context.obtainStyledAttributes(attrs, themeAttrs);
        int themeId = theme.getResourceId(0, 0);
        int appThemeId = theme.getResourceId(1, 0);
        theme.recycle();
        // Fall back to the app's theme attribute when android:theme is not set
        if (themeId == 0) themeId = appThemeId;
        // Passing true for force lets the view's own theme override values that the overlay set.
        if (themeId != 0) wrapped.getTheme().applyStyle(themeId, true);
        return wrapped;
    }
}
