/*
 * A Runnable that removes dialog 3 and shows a long toast with the unable_to_get_track_info
 * string.
 */
package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11544$9 implements Runnable
{

	@Override
	public final void run()
	{
		podcast.removeDialog(3);
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
	
	Podcast11544$9(Podcast11544 activity) 
	{
		podcast = activity;
	}
	final Podcast11544 podcast;
}
