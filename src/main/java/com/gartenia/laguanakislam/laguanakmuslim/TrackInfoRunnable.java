/*
 * Shows track info for an AudioItem that has only its own data. It removes dialog 3, takes the
 * title and description from the item, blanks the artist, album, year and Shoutcast fields,
 * refreshes the view, and shows dialog 2.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class TrackInfoRunnable implements Runnable
{
  final Audio57986 outer;
  final AudioItem          item;

  TrackInfoRunnable(Audio57986 argOuter, AudioItem argItem)
  {
    outer = argOuter;
    item = argItem;
  }

  @Override
  public final void run()
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.prepareTrackInfo();
    outer.trackInfoTitle = item.title;
    outer.trackInfoArtist = "";
    outer.trackInfoAlbum = "";
    outer.trackInfoYear = "";
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoView();
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
