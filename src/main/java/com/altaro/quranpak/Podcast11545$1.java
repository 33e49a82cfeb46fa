package com.altaro.quranpak;

final class Podcast11545$1 implements StreamInfoFetcher.StreamInfoCallback {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void onMetadataLoaded(StreamInfo streaminfo)
    {
        // Runs when stream metadata arrives. A null result or StreamInfo.empty() falls back to the
        // item's own title with no stats.
        this$0.removeDialog(3);
        Podcast11545.access$4200(this$0);
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String s = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line, and only when it is
            // non-empty.
            if(streaminfo.getSongTitle().length() > 0)
                this$0.infoTitle = (new StringBuilder()).append(val$audioItem.getTitle()).append(s).append(s).append(streaminfo.getSongTitle()).toString();
            else
                this$0.infoTitle = val$audioItem.getTitle();
            // A non-zero stream status reads as online. The lines are, in order: status, current
            // and unique listeners, peak, maximum, bitrate.
            this$0.infoStreamStats = (new StringBuilder()).append(streaminfo.getStreamStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(s).append(this$0.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(s).append(this$0.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(s).append(this$0.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        } else
        {
            this$0.infoTitle = val$audioItem.getTitle();
            this$0.infoStreamStats = "";
        }
        // Cleared so values from an earlier track do not show.
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoYear = "";
        this$0.infoDescription = val$audioItem.getDescription();
        Podcast11545.access$4600(this$0);
        this$0.infoLoaded = true;
        Podcast11545.access$4900(this$0);
        this$0.showDialog(2);
    }

    Podcast11545$1(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
