/*
 * A track-info callback tied to a Podcast11544 instance and an AudioItem. It removes dialog 3,
 * copies the item's title and description plus any artist, album and year into the instance, and
 * shows dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11544$7 implements TrackInfoCallback
{

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		
		podcast.trackInfoTitle = item.getTitle();
		
		if (trackInfo != null)
		{
			podcast.trackInfoArtist = trackInfo.getArtist();
			podcast.trackInfoAlbum = trackInfo.getAlbum();
			podcast.trackInfoYear = trackInfo.getYear();
		}
		else
		{
			podcast.trackInfoArtist = "";
			podcast.trackInfoAlbum = "";
			podcast.trackInfoYear = "";
		}
		
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		podcast.trackInfoItem = null;
		
		podcast.showDialog(2);		
	}
	
	Podcast11544$7(Podcast11544 activity, AudioItem audioItem) 
	{
		podcast = activity;
		item = audioItem;
	}

	final Podcast11544 podcast;
	final AudioItem item;
}
