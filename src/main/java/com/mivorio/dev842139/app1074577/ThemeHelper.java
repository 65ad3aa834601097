package com.mivorio.dev842139.app1074577;

import android.content.Context;
import android.os.Build;

/**
 * Tells which of the app's theme families the device supports.
 */
public class ThemeHelper {

    /** True for "material" from Android 5.0 (API 21) on; unknown theme names are unsupported. */
    public boolean isSupported(Context context, String themeName) {
        if ("material".equals(themeName))
            return Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        return false;
    }
}
