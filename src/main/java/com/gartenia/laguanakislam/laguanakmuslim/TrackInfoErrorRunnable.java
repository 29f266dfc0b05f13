/*
 * Runs on the UI thread after a failed track-info fetch: it removes dialog 3 from the Audio57986
 * activity and shows a long toast with the unable_to_get_track_info text.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
  final Audio57986 outer;

  TrackInfoErrorRunnable(Audio57986 argOuter)
  {
    outer = argOuter;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
