/*
 * Receives the result of a stream info lookup for an audio item. It closes dialog 3, clears the
 * activity's running task and fills the activity's track info fields, then opens dialog 2 to show
 * them. The fields are shared with the other track info callbacks, so all of them must be set
 * before showDialog.
 */
package com.altaro.quranpak;

final class Podcast11543$1 implements StreamInfoLoader.StreamInfoCallback {
    final Podcast11543 podcast;
    final AudioItem audioItem;

    Podcast11543$1(Podcast11543 podcast11543, AudioItem audioItem) {
        this.podcast = podcast11543;
        this.audioItem = audioItem;
    }

    @Override
    public final void onStreamInfo(StreamInfo sInfo) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        // A null or empty result shows only the item title, with no station details.
        if (sInfo == null || sInfo == StreamInfo.empty()) {
            this.podcast.trackInfoTitle = this.audioItem.getTitle();
            this.podcast.trackInfoShoutcast = "";
        } else {
            String nl = System.getProperty("line.separator");
            // The song title goes under the item title after a blank line, e.g. "Show", then a
            // blank line, then "Song".
            if (sInfo.getSongTitle().length() > 0) {
                this.podcast.trackInfoTitle = this.audioItem.getTitle() + nl + nl + sInfo.getSongTitle();
            } else {
                this.podcast.trackInfoTitle = this.audioItem.getTitle();
            }
            // Builds one line each for online status (online when status is nonzero), current and
            // unique listeners, peak listeners, max listeners and bitrate.
            this.podcast.trackInfoShoutcast = new StringBuilder()
                    .append(sInfo.getStatus() != 0 ? this.podcast.getString(R.string.metadata_status_online)
                    : this.podcast.getString(R.string.metadata_status_offline)).append(nl)
                    .append(this.podcast.getString(R.string.metadata_current_listeners,
                    Integer.valueOf(sInfo.getCurrentListeners()), Integer.valueOf(sInfo.getUniqueListeners())))
                    .append(nl)
                    .append(this.podcast.getString(R.string.metadata_peak_listeners,
                    Integer.valueOf(sInfo.getPeakListeners())))
                    .append(nl)
                    .append(this.podcast.getString(R.string.metadata_max_listeners,
                    Integer.valueOf(sInfo.getMaxListeners())))
                    .append(nl)
                    .append(this.podcast.getString(R.string.metadata_bitrate, Integer.valueOf(sInfo.getBitrate())))
                    .toString();
        }
        // Streams supply no artist, album or year, so these are blanked to clear values left by an
        // earlier item.
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoDescription = this.audioItem.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoItem = null;
        this.podcast.showDialog(2);
    }

}
