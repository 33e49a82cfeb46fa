/*
 * Fills the track-info fields of a Podcast11545 from stream info for an audio item, then swaps
 * dialog 3 for dialog 2. When a song title is known, the title gets it after a blank line. The
 * stream text lists online state, listeners, peak, maximum and bitrate, one per line.
 */
package com.altaro.quranpak;

final class Podcast11545$1 implements StreamInfoLoader.StreamInfoCallback {

    final AudioItem audioItem;
    final Podcast11545 podcast;

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        // Both null and the shared empty instance count as no info; the comparison is by
        // reference.
        if(streaminfo != null && streaminfo != StreamInfo.empty())
        {
            String newline = System.getProperty("line.separator");
            if(streaminfo.getSongTitle().length() > 0)
                podcast.trackTitle = (new StringBuilder()).append(audioItem.getTitle()).append(newline).append(newline).append(streaminfo.getSongTitle()).toString();
            else
                podcast.trackTitle = audioItem.getTitle();
            // A nonzero status reads as online. For example, status 1 with 5 current and 3 unique
            // listeners gives the online line, then the current-listeners line filled with 5 and
            // 3.
            podcast.trackShoutcast = (new StringBuilder()).append(streaminfo.getStatus() != 0 ? podcast.getString(R.string.metadata_status_online) : podcast.getString(R.string.metadata_status_offline)).append(newline).append(podcast.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(newline).append(podcast.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(newline).append(podcast.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(newline).append(podcast.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        } else
        {
            podcast.trackTitle = audioItem.getTitle();
            podcast.trackShoutcast = "";
        }
        // Cleared so that values from an earlier track do not show.
        podcast.trackArtist = "";
        podcast.trackAlbum = "";
        podcast.trackYear = "";
        podcast.trackDescription = audioItem.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }

    Podcast11545$1(final Podcast11545 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
}
