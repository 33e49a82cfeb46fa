package com.altaro.quranpak;

import android.content.Context;

/**
 * The audio cache's entry for one URI: its state, the saved playback position in milliseconds
 * (-1 for none), the path of its downloaded file and whether the download finished.
 */
public class CacheItem {

    /**
     * Stored and broadcast by name, so the names must stay as they are.
     */
    public enum CacheState {
        NONE(0),
        READY(R.string.cache_state_ready),
        QUEUED(R.string.cache_state_queued),
        DOWNLOADING(R.string.cache_state_downloading),
        DOWNLOADED(R.string.cache_state_downloaded),
        STREAMING(R.string.cache_state_streaming),
        PLAYING(R.string.cache_state_playing),
        PAUSED(R.string.cache_state_paused),
        STOPPED(R.string.cache_state_stopped),
        CANCELLED(R.string.cache_state_cancelled),
        ERROR(R.string.cache_state_error);

        private final int labelId;

        CacheState(int labelId) {
            this.labelId = labelId;
        }

        /**
         * The text shown for the state; NONE has none.
         */
        public String getLabel(Context context) {
            return labelId != 0 ? context.getString(labelId) : "";
        }
    }

    private static final CacheItem EMPTY = new CacheItem();

    CacheState state = CacheState.NONE;
    int progress = -1;
    String filePath = "";
    boolean downloaded;

    /**
     * The shared entry for a URI the cache does not hold.
     */
    public static CacheItem empty() {
        return EMPTY;
    }

    public CacheState getState() {
        return state;
    }

    public boolean isDownloaded() {
        return downloaded;
    }
}
