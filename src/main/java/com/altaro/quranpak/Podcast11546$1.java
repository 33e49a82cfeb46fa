/*
 * Fills the track-info fields of the given Podcast11546 from a stream lookup result for one audio
 * item, then swaps the progress dialog (3) for the track info dialog (2). The item supplies the
 * title and description, while the StreamInfo adds the current song and listener statistics when
 * present.
 */
package com.altaro.quranpak;

final class Podcast11546$1 implements StreamInfoLoader.StreamInfoCallback {
	final Podcast11546 podcast;
	final AudioItem item;

	Podcast11546$1(Podcast11546 Podcast11546, AudioItem audioitem) {
		podcast = Podcast11546;
		item = audioitem;
	}

	@Override
	public final void onStreamInfo(StreamInfo streamInfo) {
		// 3 = progress dialog
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// A null result, or one equal to StreamInfo.empty(), falls back to the item's title alone
		// with blank stream text.
		if (streamInfo == null || streamInfo == StreamInfo.empty()) {
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		} else {
			String newline = System.getProperty("line.separator");
			// The song title is added only when non-empty, after a blank line: item title "X" and
			// song "Y" give "X", newline, newline, "Y".
			if (streamInfo.getSongTitle().length() > 0) {
				podcast.trackInfoTitle = (new StringBuilder())
						.append(item.getTitle()).append(newline).append(newline)
						.append(streamInfo.getSongTitle()).toString();
			} else {
				podcast.trackInfoTitle = item.getTitle();
			}
			// Status 0 reads as offline and any other value as online; each later line formats one
			// count or the bitrate through a string resource.
			podcast.trackInfoShoutcast = (new StringBuilder())
					.append(
							streamInfo.getStatus() == 0 ? podcast
									.getString(R.string.metadata_status_offline)
									: podcast
											.getString(R.string.metadata_status_online))
					.append(newline)
					.append(
							podcast.getString(
									R.string.metadata_current_listeners,
									new Object[] {
											Integer.valueOf(streamInfo.getCurrentListeners()),
											Integer.valueOf(streamInfo.getUniqueListeners()) }))
					.append(newline)
					.append(
							podcast
									.getString(
											R.string.metadata_peak_listeners,
											new Object[] { Integer
													.valueOf(streamInfo.getPeakListeners()) }))
					.append(newline)
					.append(
							podcast
									.getString(
											R.string.metadata_max_listeners,
											new Object[] { Integer
													.valueOf(streamInfo.getMaxListeners()) }))
					.append(newline).append(
							podcast.getString(R.string.metadata_bitrate,
									new Object[] { Integer.valueOf(streamInfo
											.getBitrate()) })).toString();
		}
		// Stream results never carry artist, album or year, so these are blanked; scrolling resets
		// to the top.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.pendingTrackInfoItem = null;
		// 2 = track info dialog
		podcast.showDialog(2);
	}	
}
