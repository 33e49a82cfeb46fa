/*
 * Callback that fills the podcast's track info fields from a TrackInfo result for audioItem,
 * leaving artist, album and year empty when the result is null, then clears trackInfoTask and
 * shows dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11547$7
  implements TrackInfoCallback
{
  final Podcast11547 podcast;
  final AudioItem audioItem;

  Podcast11547$7(Podcast11547 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    this.podcast.trackInfoTitle = this.audioItem.getTitle();
    if (trackInfo != null)
    {
      this.podcast.trackInfoArtist = trackInfo.getArtist();
      this.podcast.trackInfoAlbum = trackInfo.getAlbum();
      this.podcast.trackInfoYear = trackInfo.getYear();
    }
    else
    {
      this.podcast.trackInfoArtist = "";
      this.podcast.trackInfoAlbum = "";
      this.podcast.trackInfoYear = "";
    }
    // Stream status text is always empty for this kind of lookup.
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.getDescription();

    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.trackInfoItem = null;
    this.podcast.showDialog(2);
  }
}
