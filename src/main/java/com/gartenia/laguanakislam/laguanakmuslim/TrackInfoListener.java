package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Hears what a track-info task found.
 */
public interface TrackInfoListener {
    void onTrackInfo(ShoutcastInfo info);
}
