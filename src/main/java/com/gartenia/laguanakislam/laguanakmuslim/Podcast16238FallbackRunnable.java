/*
 * Runnable that shows the track-info dialog using only the item's own title and description. It
 * blanks the artist, album, year and shoutcast fields and removes the progress dialog before
 * showing the new one.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class Podcast16238FallbackRunnable implements Runnable {
    final Podcast16238 podcast;
    final AudioItem item;

    Podcast16238FallbackRunnable(Podcast16238 podcast, AudioItem item) {
        this.podcast = podcast;
        this.item = item;
    }

    @Override
    public final void run() {
        podcast.removeDialog(Podcast16238.DIALOG_GETTING_TRACK_INFO);
        // Resets the scroll position so the dialog opens at the top.
        podcast.trackInfoScrollY = 0;
        podcast.trackInfoTitle = item.title;
        podcast.trackInfoArtist = "";
        podcast.trackInfoAlbum = "";
        podcast.trackInfoYear = "";
        podcast.trackInfoShoutcast = "";
        podcast.trackInfoDescription = item.description;
        podcast.showingTrackInfo = true;
        podcast.showDialog(Podcast16238.DIALOG_TRACK_INFO);
    }
}
