/*
 * Dismisses dialog 3 and shows the unable_to_get_track_info string as a long toast.
 */
package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11545$9 implements Runnable {

    final Podcast11545 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // No info dialog follows this failure.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }

    Podcast11545$9(final Podcast11545 podcast) {
        super();
        this.podcast = podcast;
    }
}
