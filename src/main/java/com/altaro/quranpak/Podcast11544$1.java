/*
 * A stream-info callback tied to a Podcast11544 instance and an AudioItem. It removes dialog 3 and
 * clears the pending task. It then fills the instance's trackInfo fields from the item and from
 * any stream data, and shows dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11544$1 implements StreamInfoLoader.StreamInfoCallback
{

	@Override
	public final void onStreamInfo(StreamInfo streamInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		
		// StreamInfo.empty() is compared by reference. A null result or that exact object takes
		// the title-only branch.
		if (streamInfo != null && streamInfo != StreamInfo.empty())
		{
			String newline = System.getProperty("line.separator");
			
			// A non-empty song title is added after a blank line, for example "Item" + newline +
			// newline + "Song".
			if (streamInfo.getSongTitle().length() > 0)
				podcast.trackInfoTitle = item.getTitle() + newline + newline + streamInfo.getSongTitle();
			else
				podcast.trackInfoTitle = item.getTitle();
			
			// A non-zero status selects the online text. Listener counts, peak, maximum and
			// bitrate each go on their own line through formatted string resources.
			podcast.trackInfoShoutcast = (streamInfo.getStatus() != 0 ? podcast.getString(R.string.metadata_status_online) : podcast.getString(R.string.metadata_status_offline)) + newline +
									podcast.getString(R.string.metadata_current_listeners, streamInfo.getCurrentListeners(), streamInfo.getUniqueListeners()) + newline + 
									podcast.getString(R.string.metadata_peak_listeners, streamInfo.getPeakListeners()) + newline +
									podcast.getString(R.string.metadata_max_listeners, streamInfo.getMaxListeners()) + newline + 
									podcast.getString(R.string.metadata_bitrate, streamInfo.getBitrate());
		}
		else
		{
			podcast.trackInfoTitle = item.getTitle();
			podcast.trackInfoShoutcast = "";
		}
		
		// These are blanked in both branches.
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoDescription = item.getDescription();
		
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		
		podcast.showDialog(2);		
	}
	
	Podcast11544$1(Podcast11544 activity, AudioItem audioItem) 
	{
		podcast = activity;
		item = audioItem;
	}

	final Podcast11544 podcast;
	final AudioItem item;
}
