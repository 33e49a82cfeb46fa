/*
 * Shows track info for an audio item: it dismisses dialog 3, clears the task and pending track,
 * copies artist, album and year from the result or blanks them when it is null, clears the stream
 * text and opens dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11545$7 implements TrackInfoCallback {

    final AudioItem audioItem;
    final Podcast11545 podcast;

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        podcast.removeDialog(3);
        podcast.trackInfoTask = null;
        podcast.trackTitle = audioItem.getTitle();
        // A null result still opens the dialog with the item's own title and description.
        if(trackinfo != null)
        {
            podcast.trackArtist = trackinfo.getArtist();
            podcast.trackAlbum = trackinfo.getAlbum();
            podcast.trackYear = trackinfo.getYear();
        } else
        {
            podcast.trackArtist = "";
            podcast.trackAlbum = "";
            podcast.trackYear = "";
        }
        podcast.trackShoutcast = "";
        podcast.trackDescription = audioItem.getDescription();
        podcast.trackInfoScrollY = 0;
        podcast.showingTrackInfo = true;
        podcast.pendingTrack = null;
        podcast.showDialog(2);
    }

    Podcast11545$7(final Podcast11545 podcast, final AudioItem audioItem) {
        super();
        this.podcast = podcast;
        this.audioItem = audioItem;
    }
}
