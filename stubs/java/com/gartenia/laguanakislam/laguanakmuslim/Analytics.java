package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;

/**
 * Stand-in for the analytics service, which can't be had here: it records nothing.
 */
public final class Analytics {

    private Analytics() {
    }

    public static void trackScreen(Activity activity, String screenName) {
    }

    public static void track(String category, String action, String label) {
    }
}
