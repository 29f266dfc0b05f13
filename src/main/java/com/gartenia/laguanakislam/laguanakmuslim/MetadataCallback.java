/*
 * Callback for track tag results.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Hears the tags a file task read; null when the file could not be read.
 */
public interface MetadataCallback {
    void onTrackInfo(TrackInfo info);
}
