package com.altaro.quranpak;

final class Podcast11545$8 implements Runnable {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the two callbacks, the pending
        // track is cleared here before the fields are filled.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.pendingTrack = null;
        this$0.trackTitle = val$audioItem.getTitle();
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.showDialog(2);
    }

    Podcast11545$8(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
