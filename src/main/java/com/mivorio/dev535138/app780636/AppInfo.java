package com.mivorio.dev535138.app780636;

import android.content.Context;

/** The app's accent colour and the name it is shared under. */
public final class AppInfo {
    private AppInfo() {
    }

    /** The theme's accent colour; -1 when the theme sets none. */
    public static int getAccentColor(Context context) {
        // The -1 fallback is itself opaque white as a colour int, so a white accent reads the same
        // as none.
        return ThemeUtils.getColor(context, android.R.attr.colorAccent, -1);
    }

    /** The app's label, named in a share text; the accent colour does not change it. */
    public static String getShareName(Context context, int accentColor) {
        return context.getApplicationInfo().loadLabel(context.getPackageManager()).toString();
    }
}
