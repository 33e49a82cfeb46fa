package com.altaro.quranpak;

final class Podcast11545$8 implements Runnable {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void run()
    {
        // Shows only the item's title and description. Unlike the two callbacks, access$4900 runs
        // here before the fields are filled.
        this$0.removeDialog(3);
        Podcast11545.access$4200(this$0);
        Podcast11545.access$4900(this$0);
        this$0.infoTitle = val$audioItem.getTitle();
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoStreamStats = "";
        this$0.infoDescription = val$audioItem.getDescription();
        Podcast11545.access$4600(this$0);
        this$0.infoLoaded = true;
        this$0.showDialog(2);
    }

    Podcast11545$8(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
