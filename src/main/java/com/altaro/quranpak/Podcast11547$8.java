/*
 * Runnable that shows the track info dialog with only audioItem's own title and description,
 * clearing artist, album, year and stream text and resetting scroll to the top.
 */
package com.altaro.quranpak;

final class Podcast11547$8
  implements Runnable
{
  final Podcast11547 podcast;
  final AudioItem audioItem;

  Podcast11547$8(Podcast11547 podcast, AudioItem audioItem)
  {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;

    this.podcast.trackInfoItem = null;
    this.podcast.trackInfoTitle = this.audioItem.getTitle();
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoShoutcast = "";
    this.podcast.trackInfoDescription = this.audioItem.getDescription();

    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.showDialog(2);
  }
}
