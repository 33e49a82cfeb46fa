package com.altaro.quranpak;

import android.os.AsyncTask;

/**
 * A background lookup of a track's details for the track-info dialog; the screens keep the
 * running one to cancel it.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
