package com.altaro.quranpak;

/**
 * Told when the cache state of a URI is set.
 */
public interface StatusListener {
    void onStatusChanged(String fromUri, CacheItem.CacheState status);
}
