/*
 * Specializes AudioService for the soundboard. It fixes the sound and media type codes and the
 * soundboard action strings, leaves the buffering, playback and source hooks empty, and maps each
 * incoming action to a playback method of the base class. A play request while already playing
 * restarts the clip from the beginning. The service returns START_NOT_STICKY, so the system does
 * not restart it after killing it.
 */
package com.altaro.quranpak;

import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

public class SoundboardService extends AudioService {
    @Override
    final int getSoundType() {
    	return 1;
	}

    @Override
    final int getMediaType() {
    	return 2;
    }

	@Override
	public final String getPlayAction() {
		return "com.altaro.quranpak.soundboard.action.PLAY";
	}

	@Override
	public final String getPauseAction() {
		return "com.altaro.quranpak.soundboard.action.PAUSE";
	}

	@Override
	public final String getStopAction() {
		return "com.altaro.quranpak.soundboard.action.STOP";
	}

	@Override
	public final String getSkipAction() {
		return "com.altaro.quranpak.soundboard.action.SKIP";
	}

	@Override
	public final String getRewindAction() {
		return "com.altaro.quranpak.soundboard.action.REWIND";
	}
	
	@Override
	protected final void onBufferingStart() {
		;
	}

	@Override
	protected final void onBufferingEnd() {
		;
	}

	@Override
	protected final void onPlaybackStart() {
		;
	}

	@Override
	protected final void onPlaybackEnd() {
		;
	}

	@Override
	final void requestFocus() {
		// Asks for focus only when it is not already Focused. audioFocus stays unchanged if the
		// helper is null or refuses.
		if (audioFocus != AudioFocus.Focused) {
			boolean gotIt = false;

			if (focusHelper != null) {
				gotIt = focusHelper.requestFocus(3);
				if (gotIt) {
					audioFocus = AudioFocus.Focused;
				}
			}
		}
	}

	@Override
	final void startPlayback(Intent intent) {
		// Restart from the beginning when already playing.
		if (playbackState == PlaybackState.Playing && player != null &&
				player.canPerform(PlayerWrapper.Operation.SEEK_TO)) {
			// The seek happens only when the player reports SEEK_TO as allowed; otherwise the
			// request goes straight to the base start.
			player.seekTo(0);
		}
		
		super.startPlayback(intent);
	}
	
	@Override
	protected final void onSourceReady(String url) {
		;
	}

	@Override
	protected final void onSourceReadyWithOffset(String url, long start) {
		;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Runs when the MediaPlayer finishes preparing. Only then is the state set to Playing, the
		// notification shown with the title and a playing label, and progress updated.
		setPlaybackState(PlaybackState.Playing);

		showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
		updateProgress();
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each bind gets a new ServiceBinder that wraps this service.
		return new ServiceBinder(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {

		// A null intent and unlisted actions are ignored. URL, PAUSE_IF_PLAYING and PLAY_IF_PAUSED
		// have no getter above and are matched here only by their strings.
		if (intent != null) {
			String action = intent.getAction();

			if ("com.altaro.quranpak.soundboard.action.PLAY".equals(action)) {
				startPlayback(intent);
			} else if ("com.altaro.quranpak.soundboard.action.PAUSE".equals(action)) {
				pause(true);
			} else if ("com.altaro.quranpak.soundboard.action.SKIP".equals(action)) {
				skip();
	        } else if ("com.altaro.quranpak.soundboard.action.STOP".equals(action)) {
                stop();
            } else if ("com.altaro.quranpak.soundboard.action.REWIND".equals(action)) {
                rewind();
	        } else if ("com.altaro.quranpak.soundboard.action.URL".equals(action)) {
	        	playUrl(intent);
	        } else if ("com.altaro.quranpak.soundboard.action.PAUSE_IF_PLAYING".equals(action)) {
	        	pauseIfPlaying();
	        } else if ("com.altaro.quranpak.soundboard.action.PLAY_IF_PAUSED".equals(action)) {
	        	playIfPaused(intent);
	        }
		}

		return START_NOT_STICKY;
	}
}
