/*
 * Plain holder for one cache entry's fields; a new or empty() item is NONE, not downloaded, with
 * an empty file name and position 0.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.Context;

/**
 * One entry of the audio cache: its state, whether its file is downloaded and kept, the file's
 * path and the saved playback position.
 */
public class CacheItem {

    public enum CacheState {
        NONE, QUEUED, DOWNLOADING, DOWNLOADED, STREAMING, PLAYING, PAUSED, STOPPED, READY, CANCELLED, ERROR;

        public String getLabel(Context context) {
            // The label is picked by ordinal, so cache_state_labels must list a label for every
            // state in this exact order.
            return context.getResources().getStringArray(R.array.cache_state_labels)[ordinal()];
        }
    }

    public CacheState state = CacheState.NONE;
    public boolean downloaded;
    public String fileName = "";
    public int position;

    public static CacheItem empty() {
        return new CacheItem();
    }
}
