/*
 * Per-uri lookups a list makes against the audio cache.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * What a list reads from the audio cache for each uri: the saved position and the cache state.
 */
public interface CacheSourceTask {
    int getPosition(String key);

    CacheItem.CacheState getState(String key);
}
