package com.mivorio.dev535138.app780636;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;

/** Reads colours from the app theme and from the theme that an attribute of it names. */
public final class ThemeUtils {
    private ThemeUtils() {
    }

    /** The resource id the theme attribute points at, or 0 when the theme does not set it. */
    public static int resolveThemeAttribute(Context context, int attr) {
        TypedValue value = new TypedValue();
        // resourceId is also 0 when the attribute holds a plain value rather than a reference to a
        // resource.
        return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
    }

    public static Context getThemedContext(Context context, int themeResId) {
        // Colours read through the returned context come from themeResId.
        return new ContextThemeWrapper(context, themeResId);
    }

    /** The theme's colour for controls (icons, text) drawn on it. */
    public static int getControlColor(Context context) {
        return getColor(context, android.R.attr.colorControlNormal, Color.WHITE);
    }

    /** The theme's secondary text colour, or defaultColor when it has none. */
    public static int getSecondaryColor(Context context, int defaultColor) {
        return getColor(context, android.R.attr.textColorSecondary, defaultColor);
    }

    static int getColor(Context context, int attr, int defaultColor) {
        // Reads from the context's theme. The recycle in finally returns the pooled TypedArray
        // even when getColor throws.
        TypedArray a = context.obtainStyledAttributes(new int[]{attr});
        try {
            return a.getColor(0, defaultColor);
        } finally {
            a.recycle();
        }
    }
}
