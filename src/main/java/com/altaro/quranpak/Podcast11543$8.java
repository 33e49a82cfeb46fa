/*
 * Shows dialog 2 with only the audio item's title and description. It closes dialog 3 and clears
 * the running task, and blanks every other track info field so nothing from an earlier item
 * remains.
 */
package com.altaro.quranpak;

final class Podcast11543$8 implements Runnable {
    final Podcast11543 podcast;
    final AudioItem audioItem;

    Podcast11543$8(Podcast11543 podcast11543, AudioItem audioItem) {
        this.podcast = podcast11543;
        this.audioItem = audioItem;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        this.podcast.currentTask = null;
        this.podcast.trackInfoItem = null;
        this.podcast.trackInfoTitle = this.audioItem.getTitle();
        this.podcast.trackInfoArtist = "";
        this.podcast.trackInfoAlbum = "";
        this.podcast.trackInfoYear = "";
        this.podcast.trackInfoShoutcast = "";
        this.podcast.trackInfoDescription = this.audioItem.getDescription();
        this.podcast.trackInfoScrollY = 0;
        this.podcast.showingTrackInfo = true;
        this.podcast.showDialog(2);
    }
}
