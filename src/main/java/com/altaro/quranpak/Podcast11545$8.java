package com.altaro.quranpak;

final class Podcast11545$8 implements Runnable {

    final AudioItem audioItem;
    final Podcast11545 podcast;

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the two callbacks, the pending
        // track is cleared here before the fields are filled.
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.pendingTrack = null;
        podcast.trackTitle = audioItem.getTitle();
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.showDialog(2);
    }

    Podcast11545$8(final Podcast11545 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
}
