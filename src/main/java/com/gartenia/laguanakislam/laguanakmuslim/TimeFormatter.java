/*
 * Turns play positions, download sizes and byte counts into display strings and progress bar
 * units.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;
import android.text.format.Formatter;

import java.util.Locale;

/**
 * Formats play times for the screens.
 */
public final class TimeFormatter {

    private TimeFormatter() {
    }

    /**
     * Milliseconds as "m:ss", or "h:mm:ss" from an hour on: 83000 gives "1:23".
     */
    public static String formatMillis(int millis) {
        // Negative times show as 0:00, and milliseconds are floored, so 1999 gives 0:01.
        int seconds = Math.max(millis, 0) / 1000;
        int hours = seconds / 3600;
        if (hours > 0) {
            // Once hours show, minutes wrap at 60: 3723000 gives 1:02:03.
            return String.format(Locale.US, "%d:%02d:%02d", hours, seconds / 60 % 60, seconds % 60);
        }
        return String.format(Locale.US, "%d:%02d", seconds / 60, seconds % 60);
    }

    /**
     * A download's progress in a template with two %s: "1.2 MB", "3.4 MB".
     */
    public static String formatDownloadProgress(Context context, long bytes, long totalBytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes), Formatter.formatShortFileSize(context, totalBytes));
    }

    public static String formatDownloadSize(Context context, long bytes, String template) {
        return String.format(template, Formatter.formatShortFileSize(context, bytes));
    }

    /**
     * Bytes in kilobytes, so that a progress bar's int holds any file's size.
     */
    public static int toProgressUnits(long bytes) {
        // Floors to whole kilobytes, so 1536 gives 1. A bar's progress and its maximum must both
        // use this unit.
        return (int) (bytes / 1024);
    }
}
