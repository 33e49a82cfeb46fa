package com.altaro.quranpak;

/**
 * Per-URI audio cache: state, saved position, downloaded file. Every method takes the track's URI.
 */
public interface AudioCacheStore {
    CacheItem getItem(String uri);

    /**
     * The directory downloaded files go to.
     */
    String getCachePath();

    void setStatusListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void setProgressStatus(String uri, int progress, CacheItem.CacheState status);

    void setStatus(String uri, CacheItem.CacheState status);

    void setFilePath(String uri, String path);

    void setDownloaded(String uri, boolean downloaded);

    boolean contains(String uri);

    /**
     * True when the URI's download finished.
     */
    boolean isCached(String uri);

    int getProgress(String uri);

    CacheItem.CacheState getStatus(String uri);

    String getFilePath(String uri);

    String getDisplayName(String uri);

    /**
     * The file in getCachePath that the URI downloads to.
     */
    String getTempPath(String uri);
}
