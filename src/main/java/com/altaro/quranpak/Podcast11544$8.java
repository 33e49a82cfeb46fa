/*
 * A Runnable that fills the Podcast11544 instance's track-info fields from the AudioItem's title
 * and description alone, blanking the rest, then shows dialog 2.
 */
package com.altaro.quranpak;

final class Podcast11544$8
	implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.trackInfoTask = null;
		// Unlike the callbacks, this clears the item before filling the fields.
		podcast.trackInfoItem = null;
		
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		
		podcast.trackInfoScrollY = 0;
		podcast.showingTrackInfo = true;
		
		podcast.showDialog(2);		
	}
	
	Podcast11544$8(Podcast11544 activity, AudioItem audioItem) 
	{
		podcast = activity;
		item = audioItem;
	}

	final Podcast11544 podcast;
	final AudioItem item;
}
