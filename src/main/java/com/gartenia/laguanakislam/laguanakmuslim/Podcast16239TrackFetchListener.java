/*
 * Bridges a track-info fetch to the podcast screen. Success hands the ShoutcastInfo and the item
 * to startTrackInfo; failure posts the error runnable to the UI thread.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class Podcast16239TrackFetchListener implements TrackInfoListener {
    final Podcast16239 podcast;
    final AudioItem item;

    Podcast16239TrackFetchListener(Podcast16239 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(ShoutcastInfo result) {
        podcast.startTrackInfo(item, result);
    }

    @Override
    public final void onFetchError(String url, int code) {
        // Only codes -3 and -1 record the URL in lastBadHtml; other codes only show the error.
        if (code == -3
                || code == -1) {
            podcast.lastBadHtml = url;
        }
        podcast.runOnUiThread(new Podcast16239ErrorRunnable(podcast));
    }
}
