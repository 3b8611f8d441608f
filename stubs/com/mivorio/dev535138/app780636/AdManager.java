/*
 * Stand-in for the ad service: it shows no ads; the ad container stays empty.
 */
package com.mivorio.dev535138.app780636;

import android.app.Activity;
import android.widget.LinearLayout;

public final class AdManager {
    private AdManager() {
    }

    public static void loadAd(Activity activity, LinearLayout container, AdConfig.Placement placement) {
    }

    public static void resetState() {
    }
}
