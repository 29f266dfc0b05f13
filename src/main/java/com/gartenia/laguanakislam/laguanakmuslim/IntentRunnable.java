/*
 * Wraps a context and an intent so a screen can be started later.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;
import android.content.Intent;

/**
 * Opens a screen when run, for code that runs it later (after an interstitial ad).
 */
public class IntentRunnable implements Runnable {

    private final Context context;
    private final Intent intent;

    public IntentRunnable(Context context, Intent intent) {
        this.context = context;
        this.intent = intent;
    }

    @Override
    public void run() {
        // A non-Activity context needs FLAG_ACTIVITY_NEW_TASK on the intent.
        context.startActivity(intent);
    }
}
