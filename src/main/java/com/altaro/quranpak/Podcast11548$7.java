package com.altaro.quranpak;

/**
 * Fills the track-info fields from file metadata, then swaps dialog 3 for dialog 2.
 */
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
        Podcast11548.access$4200(outer);
        outer.trackInfoTitle = item.getTitle();
        // Null metadata leaves artist, album and year blank.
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
        // Not a stream, so the stream status text is cleared.
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        Podcast11548.access$4600(outer);
        outer.showingTrackInfo = true;
        Podcast11548.access$4900(outer);
        outer.showDialog(2);
    }
}
