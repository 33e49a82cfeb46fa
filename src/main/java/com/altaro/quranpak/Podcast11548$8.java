package com.altaro.quranpak;

/**
 * Fallback that shows only the item title and description, with the other fields blank.
 */
final class Podcast11548$8
    implements Runnable
{
    final Podcast11548 outer;
    final AudioItem item;

    Podcast11548$8(Podcast11548 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Podcast11548.access$4200(outer);
        Podcast11548.access$4900(outer);
        outer.trackInfoTitle = item.getTitle();
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        Podcast11548.access$4600(outer);
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
