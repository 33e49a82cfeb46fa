package com.altaro.quranpak;

/**
 * Defines playback modes supported by the audio player.
 */
enum AudioPlaybackMode {
    STREAM,
    /**
     * Declaration order fixes ordinal(), so reordering changes ordinal values.
     */
    DOWNLOAD_AND_PLAY
}
