package com.altaro.quranpak;

/**
 * Fallback that shows the info dialog with only the item's title and description.
 */
final class Podcast11544$8
	implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		podcast.stopRefreshingProgressBar();
		// Unlike the callbacks, this sets the handlers before filling the fields.
		podcast.setAudioInfoDialogHandlers();
		
		podcast.trackInfoTitle = item.getTitle();
		podcast.trackInfoArtist = "";
		podcast.trackInfoAlbum = "";
		podcast.trackInfoYear = "";
		podcast.trackInfoShoutcast = "";
		podcast.trackInfoDescription = item.getDescription();
		
		podcast.setBestTextZoom();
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
