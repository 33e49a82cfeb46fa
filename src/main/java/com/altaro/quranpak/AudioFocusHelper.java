package com.altaro.quranpak;

import android.content.Context;
import android.media.AudioManager;

/**
 * Asks for and gives up the audio focus for music; changes go to the listener.
 */
public class AudioFocusHelper {
    private final AudioManager audioManager;
    private final AudioManager.OnAudioFocusChangeListener listener;

    public AudioFocusHelper(Context context, AudioManager.OnAudioFocusChangeListener listener) {
        this.audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        this.listener = listener;
    }

    /**
     * @param durationHint An AudioManager.AUDIOFOCUS_GAIN kind.
     * @return True when the focus was granted.
     */
    public boolean requestFocus(int durationHint) {
        return audioManager.requestAudioFocus(listener, AudioManager.STREAM_MUSIC, durationHint)
                == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
    }

    public void abandonFocus() {
        audioManager.abandonAudioFocus(listener);
    }
}
