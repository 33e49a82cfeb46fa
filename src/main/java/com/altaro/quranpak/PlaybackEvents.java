package com.altaro.quranpak;

import android.media.MediaPlayer;

/**
 * What a PlayerWrapper tells its owner: the MediaPlayer's prepared, completion, error and info
 * events.
 */
public interface PlaybackEvents extends MediaPlayer.OnPreparedListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener {
}
