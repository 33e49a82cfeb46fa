/*
 * A stream-info callback that fills the outer screen's track-info fields for a streaming item. It
 * first removes dialog 3 and clears the pending task reference. It then builds the title and a
 * multi-line status text from the listener and bitrate figures. Finally it marks the info as
 * showing and opens dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11548$1 implements StreamInfoLoader.StreamInfoCallback
{
    final Podcast11548 outer;
    final AudioItem item;

    Podcast11548$1(Podcast11548 podcast, AudioItem audioitem)
    {
        outer = podcast;
        item = audioitem;
    }

    @Override
    public final void onStreamInfo(StreamInfo streaminfo)
    {
        outer.removeDialog(3);
        outer.trackInfoTask = null;
        // Both null and the shared empty instance (compared by reference) fall back to the item
        // title with no status text.
        if (streaminfo == null || streaminfo == StreamInfo.empty())
        {
            outer.trackInfoTitle = item.getTitle();
            outer.trackInfoShoutcast = "";
        } else
        {
            String newline = System.getProperty("line.separator");
            // A non-empty song title follows a blank line, e.g. "Station" + newline + newline +
            // "Song".
            if (streaminfo.getSongTitle().length() > 0)
            {
                outer.trackInfoTitle = (new StringBuilder()).append(item.getTitle()).append(newline).append(newline).append(streaminfo.getSongTitle()).toString();
            } else
            {
                outer.trackInfoTitle = item.getTitle();
            }
            // Status 0 gives the offline string and any other value the online one, followed by
            // current/unique listeners, peak, maximum and bitrate, each on its own line.
            outer.trackInfoShoutcast = (new StringBuilder()).append(streaminfo.getStatus() == 0 ? outer.getString(R.string.metadata_status_offline) : outer.getString(R.string.metadata_status_online)).append(newline).append(outer.getString(R.string.metadata_current_listeners, new Object[] {
                Integer.valueOf(streaminfo.getCurrentListeners()), Integer.valueOf(streaminfo.getUniqueListeners())
            })).append(newline).append(outer.getString(R.string.metadata_peak_listeners, new Object[] {
                Integer.valueOf(streaminfo.getPeakListeners())
            })).append(newline).append(outer.getString(R.string.metadata_max_listeners, new Object[] {
                Integer.valueOf(streaminfo.getMaxListeners())
            })).append(newline).append(outer.getString(R.string.metadata_bitrate, new Object[] {
                Integer.valueOf(streaminfo.getBitrate())
            })).toString();
        }
        // Stream info carries no artist, album or year, so these are blanked rather than left from
        // an earlier item.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoDescription = item.getDescription();
        outer.trackInfoScrollY = 0;
        outer.showingTrackInfo = true;
        outer.trackInfoItem = null;
        outer.showDialog(2);
    }
}
