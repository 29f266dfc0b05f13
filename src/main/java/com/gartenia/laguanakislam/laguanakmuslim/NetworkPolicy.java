/*
 * Gates cache work on external storage being mounted.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.os.Environment;

/**
 * The audio cache lives on external storage, so downloads and deletes are allowed only while it is
 * mounted.
 */
public class NetworkPolicy {
    public static boolean isAllowed() {
        // A read-only mount gives false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }
}
