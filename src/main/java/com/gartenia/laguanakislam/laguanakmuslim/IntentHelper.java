/*
 * Static helpers that turn links into intents: a browser view, a screen of this app at a given
 * page, or a messaging intent.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

/**
 * Hands links from a web page to other apps, or to another screen of this one.
 */
public final class IntentHelper {

    private IntentHelper() {
    }

    /**
     * Opens the URL in a browser; throws ActivityNotFoundException when there is none.
     */
    public static void openUrl(Context context, String url) {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    /**
     * Opens the screen an andromo://ScreenClass/page.html link names, at that page; false when
     * the app has no such screen.
     */
    public static boolean openAppLink(Activity activity, Uri uri) {
        Intent intent = new Intent().setClassName(activity, activity.getPackageName() + "." + uri.getHost());
        String page = uri.getPath();
        // A bare "/" or an empty path passes no page.
        if (page != null && page.length() > 1) {
            intent.putExtra("com.gartenia.laguanakislam.laguanakmuslim.NAVIGATION_PAGE", page);
        }
        try {
            activity.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            return false;
        }
    }

    /**
     * The intent that opens an sms: or smsto: link in a messaging app; smsto: is the form for
     * writing a message.
     */
    public static Intent createIntent(Uri uri, String scheme) {
        // Any scheme other than "smsto" gives ACTION_VIEW.
        return new Intent("smsto".equals(scheme) ? Intent.ACTION_SENDTO : Intent.ACTION_VIEW, uri);
    }
}
