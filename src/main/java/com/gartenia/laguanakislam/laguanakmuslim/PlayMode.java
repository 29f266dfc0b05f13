/*
 * Two ways to play a remote episode that is not cached yet; renaming a constant changes the name
 * stored for it.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * How a remote episode that is not in the cache yet is played: streamed, or downloaded first and
 * then played from the cache. PodcastPreferences stores it by name under "DEFAULT_PLAY_MODE".
 */
public enum PlayMode {
    STREAM,
    DOWNLOAD_AND_PLAY
}
