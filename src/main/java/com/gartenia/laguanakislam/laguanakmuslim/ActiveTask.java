package com.gartenia.laguanakislam.laguanakmuslim;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

/**
 * Gets a track's info off the main thread and hands it to its listener on the main thread.
 */
public abstract class ActiveTask<P> extends AsyncTask<P, Void, ShoutcastInfo> {

    private final TrackInfoListener listener;

    protected ActiveTask(TrackInfoListener listener) {
        this.listener = listener;
    }

    /**
     * The tags of a file as the info's song title, "Artist - Title"; the empty info when it has none.
     */
    static ShoutcastInfo fromTags(MediaMetadataRetriever retriever) {
        String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
        String title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
        if (title == null) {
            return ShoutcastInfo.empty();
        }
        ShoutcastInfo info = new ShoutcastInfo();
        info.songTitle = artist != null ? artist + " - " + title : title;
        return info;
    }

    @Override
    protected void onPostExecute(ShoutcastInfo info) {
        listener.onTrackInfo(info);
    }
}
