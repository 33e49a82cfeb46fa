/*
 * Runnable that closes dialog 3 and shows a long toast saying track info could not be fetched.
 */
package com.altaro.quranpak;

import android.widget.Toast;

final class Podcast11547$9
  implements Runnable
{
  final Podcast11547 podcast;

  Podcast11547$9(Podcast11547 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run() {
    this.podcast.removeDialog(3);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
