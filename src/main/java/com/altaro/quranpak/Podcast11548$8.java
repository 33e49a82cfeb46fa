/*
 * A fallback Runnable that closes dialog 3 and opens dialog 2 showing only the item's title and
 * description. Every other info field is blanked.
 */
package com.altaro.quranpak;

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
        outer.trackInfoTask = null;
        outer.trackInfoItem = null;
        outer.trackInfoTitle = item.getTitle();
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
