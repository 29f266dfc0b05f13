/*
 * Passes the result of a track-info fetch for one AudioItem back to Audio57986. A ShoutcastInfo
 * goes straight to showTrackInfo on the caller's thread. An error may record the url, then posts
 * TrackInfoErrorRunnable to the UI thread.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class TrackInfoFetchListener implements TrackInfoListener
{
  final Audio57986 outer;
  final AudioItem          item;

  TrackInfoFetchListener(Audio57986 argOuter, AudioItem argItem)
  {
    outer = argOuter;
    item = argItem;
  }

  @Override
  public final void onTrackInfo(ShoutcastInfo info)
  {
    outer.showTrackInfo(item, info);
  }

  @Override
  public final void onFetchError(String url, int code)
  {
    // Only codes -3 and -1 keep the url in lastBadHtml; other errors are dropped.
    if (code == -3 || code == -1)
    {
      outer.lastBadHtml = url;
    }
    outer.runOnUiThread(new TrackInfoErrorRunnable(outer));
  }
}
