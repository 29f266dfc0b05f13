/*
 * Tries each RFC 822 form in turn and returns the first successful parse, or null when none fits.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Reads the publication dates of podcast feeds, written as RFC 822 dates ("Tue, 01 Dec 2026
 * 10:00:00 +0000" or "... GMT").
 */
public final class DateParser {

    /**
     * Z reads a numeric offset such as +0000, while zzz reads a zone name such as GMT.
     */
    private static final String[] PATTERNS = {"EEE, d MMM yyyy HH:mm:ss Z", "EEE, d MMM yyyy HH:mm:ss zzz"};

    private DateParser() {
    }

    /**
     * The date, or null when the text is no such date.
     */
    public static Date parse(String text) {
        for (String pattern : PATTERNS) {
            try {
                // A fresh formatter for every call, since SimpleDateFormat is not thread-safe; the
                // text must not be null.
                return new SimpleDateFormat(pattern, Locale.US).parse(text.trim());
            } catch (ParseException e) {
                // try the next pattern
            }
        }
        return null;
    }
}
