package com.altaro.quranpak;

final class Podcast11545$7 implements TrackInfoCallback {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo)
    {
        // A null track info leaves artist, album and year empty rather than null.
        this$0.removeDialog(3);
        Podcast11545.access$4200(this$0);
        this$0.infoTitle = val$audioItem.getTitle();
        if(trackinfo != null)
        {
            this$0.infoArtist = trackinfo.getArtist();
            this$0.infoAlbum = trackinfo.getAlbum();
            this$0.infoYear = trackinfo.getYear();
        } else
        {
            this$0.infoArtist = "";
            this$0.infoAlbum = "";
            this$0.infoYear = "";
        }
        // Cleared so stats from an earlier stream do not show.
        this$0.infoStreamStats = "";
        this$0.infoDescription = val$audioItem.getDescription();
        Podcast11545.access$4600(this$0);
        this$0.infoLoaded = true;
        Podcast11545.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast11545$7(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
