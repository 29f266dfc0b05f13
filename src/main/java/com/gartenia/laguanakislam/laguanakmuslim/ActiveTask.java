/*
 * Base for the background tasks that read track info: subclasses do the reading in doInBackground
 * and use fromTags to turn a prepared MediaMetadataRetriever into a TrackInfo.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets a track's info off the main thread and hands it to its listener on the main thread.
 */
public abstract class ActiveTask<P, R> extends AsyncTask<P, Void, R> {

    /**
     * extractMetadata gives null for any tag the source lacks, so each field may be null.
     */
    static TrackInfo fromTags(MediaMetadataRetriever retriever) {
        TrackInfo info = new TrackInfo();
        info.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        info.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        info.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
        info.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
        return info;
    }
}
