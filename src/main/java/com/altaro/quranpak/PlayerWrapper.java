/*
 * Wraps one MediaPlayer and mirrors its lifecycle in a private State field, which each call and
 * each listener callback updates, so canPerform answers from that field instead of asking the
 * player. The wrapper registers itself as all four MediaPlayer listeners and updates its state
 * before forwarding each event to the owner's PlaybackEvents. Calls are meant to run in order: a
 * setDataSource overload, then prepareAsync, then start, pause or seekTo. Calls made while
 * preparing are kept in startWhenPrepared and startPosition, and onPrepared applies them.
 */
package com.altaro.quranpak;

import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;

import java.io.IOException;

/**
 * A MediaPlayer that knows its own state, so callers can ask which operations are allowed now.
 * Once prepared it seeks to the start position and starts by itself, unless paused meanwhile,
 * and only then tells its events.
 */
public class PlayerWrapper implements PlaybackEvents {

    public enum Operation { PAUSE, SEEK_TO, GET_POSITION }

    /**
     * Only this class changes it, and onInfo leaves it as it is; in ERROR or RELEASED, canPerform
     * is false for every operation.
     */
    private enum State { IDLE, INITIALIZED, PREPARING, PREPARED, STARTED, PAUSED, COMPLETED, ERROR, RELEASED }

    private final MediaPlayer player = new MediaPlayer();
    private final PlaybackEvents events;
    private State state = State.IDLE;
    /**
     * prepareAsync sets it, start and pause change it while preparing, and onPrepared reads it.
     */
    private boolean startWhenPrepared;
    /**
     * Milliseconds to seek to once prepared; 0 or less means no seek, and a seekTo during
     * preparation replaces it.
     */
    private int startPosition;

    public PlayerWrapper(PlaybackEvents events, int usage, int contentType) {
        this.events = events;
        player.setAudioAttributes(new AudioAttributes.Builder().setUsage(usage).setContentType(contentType).build());
        player.setOnPreparedListener(this);
        player.setOnCompletionListener(this);
        player.setOnErrorListener(this);
        player.setOnInfoListener(this);
    }

    public void setDataSource(String path) throws IOException {
        player.setDataSource(path);
        state = State.INITIALIZED;
    }

    /**
     * Closes the descriptor once the player has it.
     */
    public void setDataSource(AssetFileDescriptor descriptor) throws IOException {
        // The descriptor is closed even when setDataSource throws; the state then stays as it was,
        // because the assignment below is skipped.
        try {
            player.setDataSource(descriptor);
        } finally {
            descriptor.close();
        }
        state = State.INITIALIZED;
    }

    /**
     * Prepares in the background, then seeks to startPosition (when above 0) and starts.
     */
    public void prepareAsync(int startPosition) {
        this.startPosition = startPosition;
        // Every prepareAsync sets up the automatic start, so a pause made before this call does
        // not carry over.
        startWhenPrepared = true;
        state = State.PREPARING;
        player.prepareAsync();
    }

    public boolean canPerform(Operation operation) {
        switch (operation) {
            case PAUSE:
                // PREPARING counts here because pause() then only cancels the pending start.
                return state == State.STARTED || state == State.PAUSED || state == State.PREPARING;
            case SEEK_TO:
            case GET_POSITION:
                // Not while PREPARING; a seekTo made then is kept as the start position and does
                // not reach the player.
                return state == State.PREPARED || state == State.STARTED || state == State.PAUSED
                        || state == State.COMPLETED;
            default:
                return false;
        }
    }

    /**
     * While preparing, starts once prepared.
     */
    public void start() {
        if (state == State.PREPARING) {
            startWhenPrepared = true;
        } else {
            player.start();
            state = State.STARTED;
        }
    }

    /**
     * While preparing, keeps the player from starting once prepared.
     */
    public void pause() {
        if (state == State.PREPARING) {
            startWhenPrepared = false;
        } else {
            player.pause();
            state = State.PAUSED;
        }
    }

    public void seekTo(int millis) {
        if (state == State.PREPARING) {
            startPosition = millis;
        } else {
            // Outside preparation the seek goes straight to the player and leaves the state
            // unchanged.
            player.seekTo(millis);
        }
    }

    public boolean isPlaying() {
        // Follows the wrapper's state, not the player, so a track that has played to its end
        // reports false once onCompletion has run.
        return state == State.STARTED;
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int getDuration() {
        return player.getDuration();
    }

    public void release() {
        player.release();
        state = State.RELEASED;
    }

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        // State must become PREPARED before start() runs, or start() would see PREPARING and only
        // set the flag again. Example: prepareAsync(5000), then pause() while preparing: the
        // player seeks to 5000 and does not start, the state stays PREPARED, and isPlaying is
        // false.
        state = State.PREPARED;
        if (startPosition > 0) {
            player.seekTo(startPosition);
        }
        if (startWhenPrepared) {
            start();
        }
        // The owner hears of preparation only after the seek and start, so it already sees STARTED
        // when a start was pending.
        events.onPrepared(mediaPlayer);
    }

    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        state = State.COMPLETED;
        events.onCompletion(mediaPlayer);
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        state = State.ERROR;
        // When the owner returns false, MediaPlayer goes on to call onCompletion, which turns
        // ERROR into COMPLETED.
        return events.onError(mediaPlayer, what, extra);
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        return events.onInfo(mediaPlayer, what, extra);
    }
}
