/*
 * Receives a TrackInfo result and fills the podcast's track-info fields from it and from the
 * item's title and description. It then replaces the progress dialog with the track-info dialog
 * and marks it as showing.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class Podcast16239MetadataCallback implements MetadataCallback {
    final Podcast16239 podcast;
    final AudioItem item;

    Podcast16239MetadataCallback(Podcast16239 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        podcast.removeDialog(Podcast16239.DIALOG_GETTING_TRACK_INFO);
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        // A null result falls back to empty strings, which gives the same display as the fallback
        // runnable.
        if (info != null) {
            podcast.trackInfoArtist = info.artist;
            podcast.trackInfoAlbum = info.album;
            podcast.trackInfoYear = info.year;
        } else {
            podcast.trackInfoArtist = "";
            podcast.trackInfoAlbum = "";
            podcast.trackInfoYear = "";
        }
        // Shoutcast text is always blank on this path, even when info is non-null.
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast16239.DIALOG_TRACK_INFO);
    }
}
