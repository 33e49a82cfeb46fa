/*
 * Callback run when stream information for audioItem arrives; it fills the podcast's trackInfo
 * fields and then shows dialog 2. When stream info is present the title gains the current song on
 * its own line and a block of status, listener and bitrate lines is built; otherwise only the item
 * title is used and the status text is empty. It also clears trackInfoTask and resets the scroll
 * position before showDialog(2).
 */
package com.altaro.quranpak;

final class Podcast11547$1
  implements StreamInfoLoader.StreamInfoCallback
{
  final Podcast11547 podcast;
  final AudioItem audioItem;

  Podcast11547$1(Podcast11547 podcast, AudioItem audioItem) {
    this.podcast = podcast;
    this.audioItem = audioItem;
  }

  @Override
  public final void onStreamInfo(StreamInfo streamInfo)
  {
    this.podcast.removeDialog(3);
    this.podcast.trackInfoTask = null;
    // An object identical to StreamInfo.empty() is treated the same as null.
    if ((streamInfo != null) && (streamInfo != StreamInfo.empty()))
    {
      String newline = System.getProperty("line.separator");

      // Example: item title "News" with song title "Live" gives "News", two line separators, then
      // "Live"; an empty song title leaves just "News".
      if (streamInfo.getSongTitle().length() > 0)
        this.podcast.trackInfoTitle = (this.audioItem.getTitle() + newline + newline + streamInfo.getSongTitle());
      else {
        this.podcast.trackInfoTitle = this.audioItem.getTitle();
      }
      // A nonzero getStatus picks the online string, zero the offline one; each later line is a
      // format string filled with the listener counts or bitrate.
      this.podcast.trackInfoShoutcast = ((streamInfo.getStatus() != 0 ? this.podcast.getString(R.string.metadata_status_online) : this.podcast.getString(R.string.metadata_status_offline)) + newline + this.podcast.getString(R.string.metadata_current_listeners, new Object[] { Integer.valueOf(streamInfo.getCurrentListeners()), Integer.valueOf(streamInfo.getUniqueListeners()) }) + newline + this.podcast.getString(R.string.metadata_peak_listeners, new Object[] { Integer.valueOf(streamInfo.getPeakListeners()) }) + newline + this.podcast.getString(R.string.metadata_max_listeners, new Object[] { Integer.valueOf(streamInfo.getMaxListeners()) }) + newline + this.podcast.getString(R.string.metadata_bitrate, new Object[] { Integer.valueOf(streamInfo.getBitrate()) }));
    }
    else
    {
      this.podcast.trackInfoTitle = this.audioItem.getTitle();
      this.podcast.trackInfoShoutcast = "";
    }
    // Artist, album and year are always cleared in this callback.
    this.podcast.trackInfoArtist = "";
    this.podcast.trackInfoAlbum = "";
    this.podcast.trackInfoYear = "";
    this.podcast.trackInfoDescription = this.audioItem.getDescription();

    this.podcast.trackInfoScrollY = 0;
    this.podcast.showingTrackInfo = true;
    this.podcast.trackInfoItem = null;
    this.podcast.showDialog(2);
  }
}
