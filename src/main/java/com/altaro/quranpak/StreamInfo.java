package com.altaro.quranpak;

/**
 * A live stream server's status: whether the stream is on air, its listeners, bitrate and the
 * song playing.
 */
public class StreamInfo {
    private static final StreamInfo EMPTY = new StreamInfo("", 0, 0, 0, 0, 0, 0);

    private final String songTitle;
    private final int status;
    private final int currentListeners;
    private final int uniqueListeners;
    private final int peakListeners;
    private final int maxListeners;
    private final int bitrate;

    /**
     * @param status 0 when the stream is off air.
     */
    public StreamInfo(String songTitle, int status, int currentListeners, int uniqueListeners,
            int peakListeners, int maxListeners, int bitrate) {
        this.songTitle = songTitle;
        this.status = status;
        this.currentListeners = currentListeners;
        this.uniqueListeners = uniqueListeners;
        this.peakListeners = peakListeners;
        this.maxListeners = maxListeners;
        this.bitrate = bitrate;
    }

    /**
     * The shared "no information" value.
     */
    public static StreamInfo empty() {
        return EMPTY;
    }

    public String getSongTitle() {
        return songTitle;
    }

    public int getStatus() {
        return status;
    }

    public int getCurrentListeners() {
        return currentListeners;
    }

    public int getUniqueListeners() {
        return uniqueListeners;
    }

    public int getPeakListeners() {
        return peakListeners;
    }

    public int getMaxListeners() {
        return maxListeners;
    }

    public int getBitrate() {
        return bitrate;
    }
}
