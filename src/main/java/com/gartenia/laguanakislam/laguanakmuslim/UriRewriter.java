package com.gartenia.laguanakislam.laguanakmuslim;

import android.net.Uri;

/**
 * Puts a link into the form that the app receiving it expects.
 */
public final class UriRewriter {

    private UriRewriter() {
    }

    /**
     * The link with its scheme in lower case, as intent filters match it; the rest stays as the
     * page wrote it. The tag is the caller's and is passed on unread.
     */
    public static Uri rewrite(Uri uri, int tag) {
        return uri.normalizeScheme();
    }

    /**
     * The link as a browser opens it, with its scheme in lower case.
     */
    public static Uri toExternal(Uri uri) {
        return uri.normalizeScheme();
    }
}
