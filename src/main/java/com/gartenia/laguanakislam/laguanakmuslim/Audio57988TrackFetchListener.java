/*
 * Connects a stream status fetch to the audio screen: results go to showTrackInfo, and failures go
 * to an error toast on the main thread.
 */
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
   public final void onFetchError(String url, int code) {
      // Only these two codes store the url; every other value leaves the previous
      // lastBadHtml in place.
      if (code == -3 || 
          code == -1) {
         audio.lastBadHtml = url;
      }
      // Posted with runOnUiThread so that the dialog and the toast are handled on the main thread.
      audio.runOnUiThread(new Audio57988ErrorRunnable(audio));
   }
}
