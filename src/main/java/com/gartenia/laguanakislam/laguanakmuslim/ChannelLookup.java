/*
 * Maps screen classes to their positions in activity_000_classes and positions to the titles the
 * manifest gives them; MainActivity builds its list from these titles.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

import java.util.Arrays;

/**
 * Finds a screen in R.array.activity_000_classes, the screens the start screen lists, and its title.
 */
public final class ChannelLookup {

    private ChannelLookup() {
    }

    /**
     * The index of the given screen in the start screen's list, -1 when it is not listed.
     */
    public static int lookupId(Context context) {
        // Uses the context's class name, so it only finds anything when called with one of the
        // listed activities.
        return lookupId(context, context.getClass().getName());
    }

    /**
     * The index of the screen class of that name in the start screen's list, -1 when it is not listed.
     */
    public static int lookupId(Context context, String className) {
        // Only an exact, fully qualified class name matches.
        return Arrays.asList(context.getResources().getStringArray(R.array.activity_000_classes)).indexOf(className);
    }

    /**
     * The title of the screen at that index: its label in the manifest.
     */
    public static String lookupName(Context context, int id) {
        // The id must be within the array's range, or this throws.
        String className = context.getResources().getStringArray(R.array.activity_000_classes)[id];
        PackageManager pm = context.getPackageManager();
        try {
            // ComponentName resolves the class within this app's package.
            return pm.getActivityInfo(new ComponentName(context, className), 0).loadLabel(pm).toString();
        } catch (PackageManager.NameNotFoundException e) {
            // A class missing from the manifest shows its class name instead.
            return className;
        }
    }
}
