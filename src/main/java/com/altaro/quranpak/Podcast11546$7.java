/*
 * Fills the track-info fields of the given Podcast11546 from a TrackInfo result for one audio
 * item, then replaces the progress dialog (3) with the track info dialog (2).
 */
package com.altaro.quranpak;

final class Podcast11546$7 implements TrackInfoCallback {
	final Podcast11546 podcast;
	final AudioItem item;
	
	Podcast11546$7(Podcast11546 Podcast11546,
			AudioItem audioItem) {
		podcast = Podcast11546;
		item = audioItem;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// 3 = progress dialog
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.trackInfoTitle = item.getTitle();
		// A null result leaves artist, album and year blank; stream text is always empty on this
		// path.
		if (trackInfo != null) {
			podcast.trackInfoArtist = trackInfo.getArtist();
			podcast.trackInfoAlbum = trackInfo.getAlbum();
			podcast.trackInfoYear = trackInfo.getYear();
		} else {
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		// 2 = track info dialog
		podcast.showDialog(2);
	}	
}
