package com.mivorio.dev842139.app1074577;

import android.content.Context;

/**
 * The app's name, icon and accent color.
 */
public final class AppStrings {

    private AppStrings() {
    }

    /** The application's icon resource; 0 when it has none. */
    public static int getAppIcon(Context context) {
        return context.getApplicationInfo().icon;
    }

    /** The theme's accent color (appcompat's colorAccent). */
    public static int getAccentColor(Context context) {
        return ThemeUtils.getAttrColor(context, R.attr.colorAccent);
    }

    /**
     * The application's label. The second argument, a value the caller got from this class, is
     * not needed to find it.
     */
    public static String getAppName(Context context, int key) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }
}
