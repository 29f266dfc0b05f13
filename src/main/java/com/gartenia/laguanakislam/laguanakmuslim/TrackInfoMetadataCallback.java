/*
 * Fills the Audio57986 track-info fields for one AudioItem from a TrackInfo, then shows dialog 2.
 * The title and description always come from the item. Artist, album and year come from the info,
 * or are empty strings when it is null, and the Shoutcast field is cleared. The fields are set
 * after resetTrackInfo and before refreshTrackInfoView, so the view shows the new values.
 */
package com.gartenia.laguanakislam.laguanakmuslim;

final class TrackInfoMetadataCallback implements MetadataCallback
{
  final Audio57986 outer;
  final AudioItem          item;

  TrackInfoMetadataCallback(Audio57986 argOuter, AudioItem argItem)
  {
    outer = argOuter;
    item = argItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    outer.resetTrackInfo();
    outer.trackInfoTitle = item.title;
    if (info != null)
    {
      outer.trackInfoArtist = info.artist;
      outer.trackInfoAlbum = info.album;
      outer.trackInfoYear = info.year;
    }
    else
    {
      outer.trackInfoArtist = "";
      outer.trackInfoAlbum = "";
      outer.trackInfoYear = "";
    }
    outer.trackInfoShoutcast = "";
    outer.trackInfoDescription = item.description;
    outer.refreshTrackInfoView();
    outer.showingTrackInfo = true;
    outer.prepareTrackInfo();
    outer.showDialog(2);
  }
}
