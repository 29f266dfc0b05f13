/*
 * Static tests and conversions on the Uri of a followed link: app-scheme links, bundled file pages
 * and tel links each get their own handling.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.net.Uri;

/**
 * Tells what a link in a web page is: a link to a screen of this app, a page the WebView keeps, or
 * a phone number; and names it in a toast.
 */
public final class UriHelper {

    private UriHelper() {
    }

    /**
     * A link to a screen of this app: andromo://ScreenClass/page.html.
     */
    public static boolean isAppLink(Uri uri) {
        return "andromo".equals(uri.getScheme());
    }

    /**
     * The link as a reader knows it: without escapes.
     */
    public static String getDisplayName(Uri uri) {
        return Uri.decode(uri.toString());
    }

    /**
     * The dialer's form of a tel: link: the number alone, so tel://123 and tel:123 both dial 123.
     */
    public static Uri toDialUri(Uri uri) {
        String number = uri.getSchemeSpecificPart();
        while (number.startsWith("/")) {
            number = number.substring(1);
        }
        return Uri.fromParts("tel", number, null);
    }

    /**
     * A bundled page, which the WebView shows itself rather than a browser.
     */
    public static boolean shouldLoadInternally(Uri uri) {
        return "file".equals(uri.getScheme());
    }

    /**
     * The last part of a path, which names a bundled page well enough.
     */
    public static String shorten(String name) {
        // Without a slash, lastIndexOf returns -1 and the whole name is kept. A trailing slash
        // leaves an empty last part, and then the full name is returned as well: docs/ stays
        // docs/.
        String last = name.substring(name.lastIndexOf('/') + 1);
        return last.length() > 0 ? last : name;
    }
}
