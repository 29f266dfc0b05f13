/*
 * Abstract ContentProvider base that gives each thread its own Boolean flag through a ThreadLocal.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.ContentProvider;

public abstract class SQLiteContentProvider extends ContentProvider {

    private final ThreadLocal<Boolean> inTransaction = new ThreadLocal<Boolean>();
}
