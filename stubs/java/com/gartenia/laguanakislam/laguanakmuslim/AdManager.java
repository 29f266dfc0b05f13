package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which can't be had here: it shows no ads and leaves the layout as
 * it is.
 */
public final class AdManager {

    private AdManager() {
    }

    public static void onActivityStopped(Activity activity) {
    }

    /**
     * Shows no interstitial: the action that follows it runs at once.
     */
    public static void showInterstitial(Activity activity, Runnable next) {
        next.run();
    }

    public static void loadAd(Activity activity, LinearLayout layout, AdSettings.Placement placement, boolean force) {
    }

    public static void reset() {
    }
}
