package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11545$9 implements Runnable {

    final Podcast11545 podcast;

    @Override
    public final void run()
    {
        podcast.removeDialog(3);
        // Duration 1 is Toast.LENGTH_LONG. No info dialog follows this failure.
        Toast.makeText(podcast, R.string.unable_to_get_track_info, 1).show();
    }

    Podcast11545$9(final Podcast11545 podcast) {
        super();
        this.podcast = podcast;
    }
}
