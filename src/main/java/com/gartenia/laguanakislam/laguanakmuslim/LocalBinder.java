/*
 * Lets a bound client reach the service object directly.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.os.Binder;

import java.lang.ref.WeakReference;

/**
 * Hands a bound client the service itself, for services that run in the app's own process.
 */
public class LocalBinder<T> extends Binder {
    /**
     * A weak reference, so the binder does not keep the service alive; get() can return null.
     */
    public final WeakReference<T> serviceRef;

    public LocalBinder(T service) {
        serviceRef = new WeakReference<>(service);
    }
}
