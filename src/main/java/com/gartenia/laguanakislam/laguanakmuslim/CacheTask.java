/*
 * Reads a remote track's tags off the main thread and hands the result, or null, to a
 * MetadataCallback on the main thread.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads the tags of a track on the web.
 */
public class CacheTask extends ActiveTask<String, TrackInfo> {

    private final MetadataCallback callback;

    public CacheTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... urls) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first url is read; the empty map sends no extra request headers.
            retriever.setDataSource(urls[0], new HashMap<String, String>());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // A url the retriever cannot read throws here and yields null for the callback.
            return null;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread.
        callback.onTrackInfo(info);
    }
}
