package com.altaro.quranpak;

import android.os.Environment;

/**
 * The audio cache's settings and the state of the storage its files live on.
 */
public final class CachePrefs {

    /**
     * True when external storage is mounted for writing, so downloads can be stored.
     */
    public static boolean isExternalStorageAvailable() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * True when the downloaded files can be read, so a downloaded mark is kept while its file
     * exists.
     */
    public static boolean isCacheAvailable() {
        String state = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(state) || Environment.MEDIA_MOUNTED_READ_ONLY.equals(state);
    }

    /**
     * Downloads that were queued but never started are queued again when a list syncs with the
     * cache.
     */
    public static boolean isSyncQueueEnabled() {
        return true;
    }
}
