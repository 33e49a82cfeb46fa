package com.altaro.quranpak;

import android.widget.Toast;

/**
 * Failure path: removes dialog 3 and shows a toast in place of the track info.
 */
final class Podcast11543$9 implements Runnable {
    final Podcast11543 podcast;

    Podcast11543$9(Podcast11543 podcast11543) {
        this.podcast = podcast11543;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, 1).show();
    }
}
