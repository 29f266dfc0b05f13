/*
 * Runnable that removes the progress dialog for a track-info request and shows a long toast saying
 * the track info could not be fetched.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.widget.Toast;

final class Podcast16239ErrorRunnable implements Runnable {
    final Podcast16239 podcast;

    Podcast16239ErrorRunnable(Podcast16239 podcast) {
        this.podcast = podcast;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast16239.DIALOG_GETTING_TRACK_INFO);
        Toast.makeText(podcast, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
