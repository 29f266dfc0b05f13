package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Passes fetched stream info for one item to the audio screen.
 */
final class Audio57988TrackFetchListener implements TrackInfoListener {
   final Audio57988 audio;
   final AudioItem item;
   
   Audio57988TrackFetchListener(Audio57988 audio,
                                AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(ShoutcastInfo fetchResult) {
      audio.showTrackInfo(item, fetchResult);
   }
   @Override
   public final void onFetchError(String htmlResult, int bytesRead) {
      // Only these two bytesRead values store the HTML; every other value leaves the previous
      // trackInfoHtml in place.
      if (bytesRead == -3 || 
          bytesRead == -1) {
         audio.trackInfoHtml = htmlResult;
      }
      audio.runOnUiThread(new Audio57988ErrorRunnable(audio));
   }
}
