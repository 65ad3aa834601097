package com.mivorio.dev842139.app1074577;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * STAND-IN for the ad network's banner helper, which is not part of this program. It loads no ad:
 * the banner area stays empty and hidden.
 */
public final class AdBannerHelper {

    private AdBannerHelper() {
    }

    /** Would load a banner into adLayout; loads none and hides the empty area. */
    public static void loadBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.setVisibility(View.GONE);
    }

    /** Would reload the banner shown last; there is none. */
    public static void refreshBanner() {
    }
}
