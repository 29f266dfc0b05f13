/*
 * Callback for cache entry state changes.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Told of every change to an entry of an AudioCacheMap.
 */
public interface CacheStatusCallback {
    void onStatusChanged(String key, CacheItem.CacheState state);
}
