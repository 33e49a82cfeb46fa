package com.altaro.quranpak;

final class Podcast11545$7 implements TrackInfoCallback {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // A null track info leaves artist, album and year empty rather than null.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        this$0.trackTitle = val$audioItem.getTitle();
        if(trackinfo != null)
        {
            this$0.trackArtist = trackinfo.getArtist();
            this$0.trackAlbum = trackinfo.getAlbum();
            this$0.trackYear = trackinfo.getYear();
        } else
        {
            this$0.trackArtist = "";
            this$0.trackAlbum = "";
            this$0.trackYear = "";
        }
        // Cleared so stats from an earlier stream do not show.
        this$0.trackShoutcast = "";
        this$0.trackDescription = val$audioItem.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }

    Podcast11545$7(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
