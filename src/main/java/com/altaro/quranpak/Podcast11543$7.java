/*
 * Receives track info for an audio item. It closes dialog 3, clears the running task, copies
 * artist, album and year onto the activity and opens dialog 2. The station field is blanked
 * because this path carries no stream data.
 */
package com.altaro.quranpak;

final class Podcast11543$7 implements TrackInfoCallback {
    final Podcast11543 podcast;
    final AudioItem audioItem;

    Podcast11543$7(Podcast11543 podcast11543, AudioItem audioItem) {
        this.podcast = podcast11543;
        this.audioItem = audioItem;
    }
    
    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.trackInfoTitle = this.audioItem.getTitle();
        // With no info, the fields are blanked rather than left holding a previous item's values.
        if (info != null) {
            this.podcast.trackInfoArtist = info.getArtist();
            this.podcast.trackInfoAlbum = info.getAlbum();
            this.podcast.trackInfoYear = info.getYear();
        } else {
            this.podcast.trackInfoArtist = "";
            this.podcast.trackInfoAlbum = "";
            this.podcast.trackInfoYear = "";
        }
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.trackInfoItem = null;
        this.podcast.showDialog(2);
    }
}
