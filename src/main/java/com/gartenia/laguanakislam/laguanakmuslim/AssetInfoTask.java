/*
 * Reads the tags of one bundled asset on a worker thread and passes the TrackInfo, or null on
 * failure, to its MetadataCallback on the main thread.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of a bundled track.
 */
public class AssetInfoTask extends ActiveTask<AssetFileDescriptor, TrackInfo> {

    private final MetadataCallback callback;

    public AssetInfoTask(MetadataCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... files) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; its offset and length pick out this track's bytes
            // within the file it points into.
            retriever.setDataSource(files[0].getFileDescriptor(), files[0].getStartOffset(), files[0].getLength());
            return fromTags(retriever);
        } catch (RuntimeException e) {
            // Null tells the callback that nothing could be read.
            return null;
        } finally {
            try {
                // Runs on success and on failure, because the task owns the descriptor and must
                // close it.
                retriever.release();
                files[0].close();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
