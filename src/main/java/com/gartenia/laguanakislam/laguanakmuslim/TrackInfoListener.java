/*
 * The callbacks StreamInfoTask makes from onPostExecute: onTrackInfo with the parsed status, or
 * onFetchError with the stream url and a code.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Hears what the stream-info task found.
 */
public interface TrackInfoListener {
    void onTrackInfo(ShoutcastInfo info);

    /**
     * The status page of the stream at url could not be read (code -1) or held no status (-3).
     */
    void onFetchError(String url, int code);
}
