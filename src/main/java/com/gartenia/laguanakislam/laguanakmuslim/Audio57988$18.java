package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Shows the track info dialog using only the item's own title and description.
 */
final class ShowTrackInfoRunnable implements Runnable {
   final Audio57988 audio;
   final AudioItem item;
   
   ShowTrackInfoRunnable(Audio57988 audio,
                         AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void run() {
      audio.removeDialog(3);
      audio.removeProgressIndicator();
      audio.stopProgressIndicator();
      audio.trackInfoTitle = item.title;
      // Metadata fields are blanked so values from an earlier track do not carry over.
      audio.trackInfoArtist = "";
      audio.trackInfoAlbum = "";
      audio.trackInfoYear = "";
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.loadTrackInfoHtml();
      audio.showingTrackInfo = true;
      audio.showDialog(2);
   }
}
