package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Carries the item through the asynchronous fetch so the result is shown against the item the
 * fetch was started for.
 */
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
    public final void onFetchError(String lastBadHtml, int failureType) {
        if (failureType == -3
                || failureType == -1) {
            podcast.lastFailedHtml = lastBadHtml;
        }
        podcast.runOnUiThread(new Podcast16238ErrorRunnable(podcast));
    }
}
