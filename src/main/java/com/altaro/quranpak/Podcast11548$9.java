/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11548$9
    implements Runnable
{
    final Podcast11548 outer;

    Podcast11548$9(Podcast11548 podcast)
    {
        outer = podcast;
    }

    @Override
    public final void run()
    {
        outer.removeDialog(3);
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
