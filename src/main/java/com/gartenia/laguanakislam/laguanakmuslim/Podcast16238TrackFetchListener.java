package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Carries the item through the asynchronous fetch so the result is shown against the item the
 * fetch was started for.
 */
final class Podcast16238TrackFetchListener implements StreamInfoTask.FetchListener {
    final Podcast16238 podcast;
    final AudioItem item;

    Podcast16238TrackFetchListener(Podcast16238 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onFetched(FetchResult result) {
        podcast.showTrackInfo(item, result);
    }

    @Override
    public final void onFailed(String lastBadHtml, int failureType) {
        if (failureType == -3
                || failureType == -1) {
            podcast.lastFailedHtml = lastBadHtml;
        }
    }
}
