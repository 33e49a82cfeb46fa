/*
 * A track-info callback that closes dialog 3, clears the pending task, and fills the outer
 * screen's fields from the item and the returned artist, album and year. It then opens dialog 2
 * with the shoutcast text empty.
 */
package com.altaro.quranpak;

final class Podcast11548$7 implements TrackInfoCallback
{
    final Podcast11548 outer;
    final AudioItem item;

    Podcast11548$7(Podcast11548 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        outer.trackInfoTitle = item.getTitle();
        // A null result still shows the dialog, with blank artist, album and year.
        if (trackinfo != null)
        {
            outer.trackInfoArtist = trackinfo.getArtist();
            outer.trackInfoAlbum = trackinfo.getAlbum();
            outer.trackInfoYear = trackinfo.getYear();
        } else
        {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
