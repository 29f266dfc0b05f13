package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Carries the item through the asynchronous fetch so the result is shown against the item the
 * fetch was started for.
 */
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
    public final void onFetchError(String lastBadHtml, int failureType) {
        if (failureType == -3
                || failureType == -1) {
            podcast.lastBadHtml = lastBadHtml;
        }
        podcast.runOnUiThread(new Podcast16239ErrorRunnable(podcast));
    }
}
