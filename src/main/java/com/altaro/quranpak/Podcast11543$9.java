/*
 * Closes dialog 3 and shows a long toast saying track info could not be retrieved.
 */
package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11543$9 implements Runnable {
    final Podcast11543 podcast;

    Podcast11543$9(Podcast11543 podcast11543) {
        this.podcast = podcast11543;
    }

    @Override
    public final void run() {
        this.podcast.removeDialog(3);
        Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
