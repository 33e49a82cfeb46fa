package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11546$9 implements Runnable {
	final Podcast11546 podcast;
	
	Podcast11546$9(Podcast11546 Podcast11546) {
		podcast = Podcast11546;
	}

	@Override
	public final void run() {
		// 3 = progress dialog
		podcast.removeDialog(3);
		// Reports failure instead of showing track info.
		Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}	
}
