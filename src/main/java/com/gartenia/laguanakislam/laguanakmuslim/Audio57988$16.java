package com.gartenia.laguanakislam.laguanakmuslim;

/**
 * Passes fetched stream info for one item to the audio screen.
 */
final class TrackInfoFetchListener implements StreamInfoTask.FetchListener {
   final Audio57988 audio;
   final AudioItem item;
   
   TrackInfoFetchListener(Audio57988 audio,
                          AudioItem item) {
      this.audio = audio;
      this.item = item;
   }

   @Override
   public final void onFetchResult(FetchResult fetchResult) {
      audio.showTrackInfo(item, fetchResult);
   }
   @Override
   public final void onHtmlResult(String htmlResult, int bytesRead) {
      // Only these two bytesRead values store the HTML; every other value leaves the previous
      // trackInfoHtml in place.
      if (bytesRead == -3 || 
          bytesRead == -1) {
         audio.trackInfoHtml = htmlResult;
      }
   }
}
