/*
 * Receives a file's tags from a metadata task and turns them into the info dialog's fields on the
 * audio screen.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Fills the track info fields from fetched metadata, then shows the track info dialog.
 */
final class Audio57988MetadataCallback implements MetadataCallback {
   final Audio57988 audio;
   final AudioItem item;
   
   Audio57988MetadataCallback(Audio57988 audio,
                              AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo trackInfo) {
      audio.removeDialog(Audio57988.DIALOG_WAIT);
      audio.trackInfoTitle = item.title;
      // A null TrackInfo means the tags could not be read.
      if (trackInfo != null) {
         audio.trackInfoArtist = trackInfo.artist;
         audio.trackInfoAlbum = trackInfo.album;
         audio.trackInfoYear = trackInfo.year;
      } else {
         // Cleared rather than left as is, so values from an earlier track never appear for this
         // one.
         audio.trackInfoArtist = "";
         audio.trackInfoAlbum = "";
         audio.trackInfoYear = "";
      }
      // A file has no stream status, so that part is always emptied here.
      audio.trackInfoShoutcast = "";
      audio.trackInfoDescription = item.description;
      audio.showingTrackInfo = true;
      audio.showDialog(Audio57988.DIALOG_TRACK_INFO);
   }
}
