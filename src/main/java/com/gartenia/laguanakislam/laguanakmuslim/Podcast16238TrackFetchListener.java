/*
 * Bridges a track-info fetch to the podcast screen. Success hands the ShoutcastInfo and the item
 * to showTrackInfo; failure posts the error runnable to the UI thread.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class Podcast16238TrackFetchListener implements TrackInfoListener {
    final Podcast16238 podcast;
    final AudioItem item;

    Podcast16238TrackFetchListener(Podcast16238 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onFetchError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastFailedHtml; other codes only show the error.
        if (code == -3
                || code == -1) {
            podcast.lastFailedHtml = url;
        }
        podcast.runOnUiThread(new Podcast16238ErrorRunnable(podcast));
    }
}
