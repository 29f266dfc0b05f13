/*
 * Runnable that fills the info dialog from the item alone when no metadata is available, then
 * shows the dialog.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class Audio57988FallbackRunnable implements Runnable {
   final Audio57988 audio;
   final AudioItem item;
   
   Audio57988FallbackRunnable(Audio57988 audio,
                              AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      // The wait dialog is removed first, so it never stays open under the info dialog.
      audio.removeDialog(Audio57988.DIALOG_WAIT);
      audio.trackInfoTitle = item.title;
      // Metadata fields are blanked so values from an earlier track do not carry over.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.showingTrackInfo = true;
      audio.showDialog(Audio57988.DIALOG_TRACK_INFO);
   }
}
