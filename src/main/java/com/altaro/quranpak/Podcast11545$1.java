package com.altaro.quranpak;

final class Podcast11545$1 implements StreamInfoLoader.StreamInfoCallback {

    final AudioItem val$audioItem;
    final Podcast11545 this$0;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        // Runs when stream metadata arrives. A null result or StreamInfo.empty() falls back to the
        // item's own title with no stats.
        this$0.removeDialog(3);
        this$0.trackInfoTask = null;
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String s = System.getProperty("line.separator");
            // The song title goes below the item title after a blank line, and only when it is
            // non-empty.
            if(streaminfo.getSongTitle().length() > 0)
                this$0.trackTitle = (new StringBuilder()).append(val$audioItem.getTitle()).append(s).append(s).append(streaminfo.getSongTitle()).toString();
            else
                this$0.trackTitle = val$audioItem.getTitle();
            // A non-zero stream status reads as online. The lines are, in order: status, current
            // and unique listeners, peak, maximum, bitrate.
            this$0.trackShoutcast = (new StringBuilder()).append(streaminfo.getStatus() != 0 ? this$0.getString(R.string.metadata_status_online) : this$0.getString(R.string.metadata_status_offline)).append(s).append(this$0.getString(R.string.metadata_current_listeners, new Object[] {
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
            this$0.trackTitle = val$audioItem.getTitle();
            this$0.trackShoutcast = "";
        }
        // Cleared so values from an earlier track do not show.
        this$0.trackArtist = "";
        this$0.trackAlbum = "";
        this$0.trackYear = "";
        this$0.trackDescription = val$audioItem.getDescription();
        this$0.trackInfoScrollY = 0;
        this$0.showingTrackInfo = true;
        this$0.pendingTrack = null;
        this$0.showDialog(2);
    }

    Podcast11545$1(final Podcast11545 this$0, final AudioItem audioItem) {
        super();
        this.this$0 = this$0;
        val$audioItem = audioItem;
    }
}
