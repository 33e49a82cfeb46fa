/*
 * Shows the track info dialog for one item using only its title and description, after removing
 * the progress dialog and clearing the pending item and task.
 */
package com.altaro.quranpak;

final class Podcast11546$8 implements Runnable {
	final Podcast11546 podcast;
	final AudioItem item;
	
	Podcast11546$8(Podcast11546 Podcast11546, AudioItem audioItem) {
		podcast = Podcast11546;
		item = audioItem;
	}

	@Override
	public final void run() {
		// 3 = progress dialog
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		podcast.pendingTrackInfoItem = null;
		podcast.trackInfoTitle = item.getTitle();
		// No lookup result is used here, so artist, album, year and stream text stay blank.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		// 2 = track info dialog
		podcast.showDialog(2);
	}	
}
