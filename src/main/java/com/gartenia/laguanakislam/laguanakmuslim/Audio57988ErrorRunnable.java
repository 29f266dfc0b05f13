/*
 * Runnable posted to the main thread after a stream info fetch fails: it drops the wait dialog and
 * shows a long toast.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.widget.Toast;

/**
 * Closes the pending dialog and reports that track info could not be fetched.
 */
final class Audio57988ErrorRunnable implements Runnable {
   final Audio57988 audio;
   
   Audio57988ErrorRunnable(Audio57988 audio) {
      this.audio = audio;
   }

   @Override
   public final void run() {
      audio.removeDialog(Audio57988.DIALOG_WAIT);
      // audio is passed as the Context for the toast.
      Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
