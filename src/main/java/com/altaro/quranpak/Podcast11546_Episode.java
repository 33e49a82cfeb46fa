/*
 * Shows one episode from a shared playlist and drives its playback and offline caching through two
 * bound services: an audio player and an audio cache. onStart loads the playlist, binds both
 * services and registers three broadcast receivers, and onStop saves the cache file, unbinds and
 * unregisters them. Each service connection callback reconciles the screen's playlist and progress
 * with what the service already holds. showTrack fills the views for currentTrackIndex. Buttons,
 * the context menu and the options menu act through direct service calls or start-service intents,
 * and results come back through the receivers, which ignore events for other URIs. Seek bar
 * progress is in milliseconds, and the cache service keeps the last position for each URI.
 */
package com.altaro.quranpak;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;
import com.altaro.quranpak.CacheItem.CacheState;

import java.util.Date;

/**
 * The activity keeps no playback state of its own beyond the shown track index; position, cache
 * status and play state are read back from the two services whenever they are bound.
 */
public class Podcast11546_Episode extends SherlockActivity {

	/**
	 * Only read in onCreateOptionsMenu; while it is false the share item is removed from the
	 * inflated menu.
	 */
	private boolean shareEnabled = false;
	/**
	 * Static, so it is shared by every instance; it gates the download context items and the
	 * download, cancel and delete options items in onPrepareOptionsMenu.
	 */
	private static boolean downloadEnabled = true;

	/**
	 * Static helper that supplies the home icon resource id in onCreate.
	 */
	private static ActivityUtils.ActionBarIconHelper themeHelper = new ActivityUtils.ActionBarIconHelper();

	/**
	 * May be swapped for the audio service's own Playlist instance when the two match, so index
	 * and state changes made by the service are then visible here.
	 */
	private Playlist playlist;
	private AudioService audioService;
	private AudioCacheService cacheService;
	/**
	 * The bound flags turn true only in onServiceConnected. The requested flags are set just
	 * before bindService, so onStart does not bind twice while a connection is pending, and onStop
	 * unbinds when either flag is set.
	 */
	private boolean serviceBound, cacheBound;
	private boolean serviceBindRequested, cacheBindRequested;
	/**
	 * -1 until showTrack accepts an index; it is saved under "Track" in onSaveInstanceState and
	 * read back in onCreate.
	 */
	private int currentTrackIndex = -1;
	/**
	 * Refreshed from preferences on every onStart. In playTrack, STREAM plays an uncached remote
	 * track directly, and any other mode starts a download instead.
	 */
	private AudioPlaybackMode playMode = AudioPlaybackMode.STREAM;
	private SeekBar seekBar;
	private ImageButton playButton, pauseButton;
	private View buttonsView;
	/**
	 * Captured in onCreateOptionsMenu and null before the menu exists, so each updater checks them
	 * before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem, cancelDownloadItem, deleteItem;
	private TextView statusText;
	private ImageView backgroundImage;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private ProgressBar downloadProgress;

	private AudioServiceReceiver audioReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	/**
	 * Created on the activity's thread; it runs the delayed status refresh after a cached file is
	 * deleted.
	 */
	private final Handler handler = new Handler();

	/**
	 * The visibility the next blink tick applies; the tick flips it each time.
	 */
	private boolean blinkVisible;

	/**
	 * Each listener is created once; updatePlayButtons swaps them on the buttons container as the
	 * play state changes.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * -1 means not yet looked up. onCreate resolves it, and a negative result makes the action bar
	 * fall back to the app name.
	 */
	int titleResId = -1;

	private ServiceConnection playerConnection = new ServiceConnection() {

		// Reconciles the two playlists in four cases: if the service has none or an empty one, it
		// gets this playlist and is prepared; if they match, the service's instance is adopted; if
		// the service holds another playlist that is preparing, playing or paused, it is left
		// alone; otherwise the service is idle on another playlist and is switched to this one.
		public void onServiceConnected(ComponentName className, IBinder service) {

			audioService = (AudioService) ((ServiceBinder) service).getService();
			if (audioService != null) {
				serviceBound = true;

				syncPlayerUi();

				if (playlist != null) {
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist == null
							|| servicePlaylist.size() == 0) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					} else if (playlist.matches(servicePlaylist)) {
						playlist = servicePlaylist;
					} else if (servicePlaylist.getPlaybackState() == AudioService.PlaybackState.Preparing
							|| servicePlaylist.getPlaybackState() == AudioService.PlaybackState.Playing
							|| servicePlaylist.getPlaybackState() == AudioService.PlaybackState.Paused) {
						// If the service is already using a different playlist,
						// don't
						// load this one.
					} else {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}

					// Lets onPrepareOptionsMenu recompute the goto and download items now that the
					// service state is known.
					invalidateOptionsMenu();

					// A screen reopened while the service is paused on exactly this track starts
					// the blinking time at once, the same as a Paused broadcast would.
					if (audioService != null
							&& playlist.getCurrentIndex() == currentTrackIndex
							&& audioService.playbackState == AudioService.PlaybackState.Paused) {
						AudioItem track = playlist.getCurrentItem();
						if (track != null
								&& track.isSameItem(
										audioService.getCurrentItem()))
							startBlinking();
					}
				} else {
					// With no playlist of its own, the screen takes over the service's playlist
					// only when the service reports player type 2, the value this screen sends
					// with every PLAY intent. The owner name must also equal this class name or be
					// contained in it.
					Playlist servicePlaylist = audioService.getPlaylist();

					if (servicePlaylist != null && servicePlaylist.size() > 0) {

						if (audioService.getPlayerType() == 2) {

							String activityName = getClass().getName();
							if (activityName.equals(servicePlaylist.getOwnerClassName())
									|| activityName.contains(servicePlaylist
											.getOwnerName())) {
								playlist = servicePlaylist;
								showTrack(playlist.getCurrentIndex());
							}
						}
					}
				}
			}
		}

		// audioService goes null, so every later call falls back to its no-service path.
		// serviceBindRequested stays set, so onStart does not bind again until onStop clears it.
		public void onServiceDisconnected(ComponentName className) {
			serviceBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheConnection = new ServiceConnection() {

		public void onServiceConnected(ComponentName className, IBinder service) {

			// cacheBound is set even when getService returns null; every use of the cache still
			// checks cacheService itself.
			cacheService = (AudioCacheService) ((ServiceBinder) service)
					.getService();
			cacheBound = true;

			if (cacheService != null) {
				// Selects this screen's cache file by name. onStop saves under the same name, and
				// the LOADED broadcast is filtered against it.
				cacheService.selectCacheFile("Podcast11546_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(currentTrackIndex);
					if (item != null) {
						updateCacheStatus(item.getUri());
						if (audioService != null) {

							// The saved position is restored only when the service is not already
							// on this track; otherwise the live position set by syncPlayerUi and
							// progressUpdater stays.
							boolean isCurrentTrackPlaying = playlist
									.isSamePlaylist(audioService.getPlaylist())
									&& audioService
											.getTrackIndex() == currentTrackIndex;

							if (!isCurrentTrackPlaying) {
								restoreCachedProgress(item.getUri());
							}
						} else {

							restoreCachedProgress(item.getUri());
						}
					}
					// Runs once the cache is reachable, so the download, cancel and delete items
					// reflect the cached state.
					updateMenuItems();
				}
			}
		}

		public void onServiceDisconnected(ComponentName className) {
			cacheBound = false;
			cacheService = null;
		}
	};

	// Toggles the current time text while playback is paused
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// When currentTimeText is null, nothing changes, not even the flag, so the next tick
		// starts from the same visibility.
		public void run() {
			if (currentTimeText != null) {
				if (blinkVisible) {
					currentTimeText.setVisibility(View.VISIBLE);
				} else {
					currentTimeText.setVisibility(View.INVISIBLE);
				}

				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Posted on the seek bar itself and re-posted every 1000 ms only while the service is playing,
	 * so a pause or stop ends the loop after one more pass. The bar is moved only when the service
	 * is on the shown playlist and index, so viewing another episode leaves that episode's bar
	 * alone.
	 */
	private Runnable progressUpdater = new Runnable() {

		public void run() {
			if (seekBar != null && audioService != null) {
				if (audioService.isPlaying()
						|| audioService.isPaused()) {
					boolean isCurrentTrackPlaying = playlist != null
							&& playlist.isSamePlaylist(audioService
									.getPlaylist())
							&& audioService.getTrackIndex() == currentTrackIndex;

					if (isCurrentTrackPlaying) {
						// The value is treated as milliseconds, the unit of the bar's max; zero or
						// a negative value shows 0 and "0:00".
						int playingSeconds = audioService
								.getPosition();
						if (playingSeconds > 0) {
							seekBar.setProgress(playingSeconds);
							setCurrentTime(TimeFormatter
									.formatMillis(playingSeconds));
						} else {
							seekBar.setProgress(0);
							setCurrentTime("0:00");
						}
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(this, 1000);
					}
				}
			}
		}

	};

	/**
	 * Looked up lazily because onStop nulls seekBar; after a restart the next call finds the view
	 * again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar) findViewById(R.id.seekbar);
		}

		return seekBar;
	}

	/**
	 * Asks the cache for the URI's status and substitutes defaultState when the answer is NONE or
	 * no cache service is bound. For example, a track that is playing with no cache entry shows
	 * PLAYING, while one that is DOWNLOADING keeps that label.
	 */
	private CacheState resolveCacheState(String uri,
			CacheState defaultState) {
		CacheState result;
		if (cacheService != null)
			result = cacheService.getStatus(uri);
		else
			result = CacheState.NONE;

		if (result == CacheState.NONE) {
			result = defaultState;
		}

		return result;
	}

	/**
	 * Does nothing when there is no playlist or getItem returns null for the index; otherwise it
	 * records the index and rebuilds every field of the screen, then lets the service's state
	 * override the progress and status.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem track = playlist.getItem(index);

			if (track != null) {
				currentTrackIndex = index;

				String title = track.getTitle();
				String description = track.getDescription();

				String dateText;
				// A parseable date is shown relative to now, in whole minutes with abbreviated
				// words and month. An unparseable string is shown as it is, and a missing or empty
				// date hides the date view.
				if (track.getDate() != null
						&& track.getDate().length() > 0) {
					Date pubDate = DateParser.parse(track
							.getDate());
					Date now = new Date();
					if (pubDate != null)
						dateText = DateUtils.getRelativeTimeSpanString(
								pubDate.getTime(), now.getTime(),
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_RELATIVE
										| DateUtils.FORMAT_ABBREV_MONTH)
								.toString();
					else
						dateText = track.getDate();
				} else {
					dateText = "";
				}

				String artistName = "";

				TextView et = (TextView) findViewById(R.id.title_text);
				if (et != null)
					et.setText(title);

				TextView trackTextView = (TextView) findViewById(R.id.track_text);
				// The position text is 1-based: index 0 in a playlist of 12 passes 1 and 12 to the
				// x_of_y string.
				if (currentTrackIndex != -1 && playlist != null) {
					String trackText = getString(R.string.x_of_y,
							currentTrackIndex + 1, playlist.size());
					if (trackTextView != null) {
						trackTextView.setText(trackText);
						trackTextView.setVisibility(View.VISIBLE);
					}
				} else if (trackTextView != null) {
					trackTextView.setVisibility(View.GONE);
				}

				et = (TextView) findViewById(R.id.date_text);
				if (dateText != null && dateText.length() > 0) {
					if (et != null) {
						et.setText(dateText);
						et.setVisibility(View.VISIBLE);
					}
				} else if (et != null) {
					et.setVisibility(View.GONE);
				}

				et = (TextView) findViewById(R.id.description_text);
				if (et != null) {
					if (description != null)
						et.setText(description);
					else
						et.setText(getString(R.string.no_description));
				}

				TextView heading = (TextView) findViewById(R.id.artist_heading);
				View headingLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView) findViewById(R.id.artist_text);
				if (artistName.length() > 0) {
					if (heading != null)
						heading.setVisibility(View.VISIBLE);
					if (headingLine != null)
						headingLine.setVisibility(View.VISIBLE);
					if (artistText != null) {
						artistText.setText(artistName);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (heading != null)
						heading.setVisibility(View.GONE);
					if (headingLine != null)
						headingLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Cache status and saved position, once the bar's max is set, go first; the service
				// state below may override them.
				updateCacheStatus(track.getUri());

				// Max is the duration in seconds times 1000, so progress is in milliseconds; a
				// 1800 s episode gives a max of 1,800,000. With no positive duration, the previous
				// max and total time stay.
				if (track.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(track.getDuration()));

					if (getSeekBar() != null)
						seekBar.setMax(track.getDuration() * 1000);
				}
				// Restoring after setMax matters because SeekBar clamps progress to max: a saved
				// 300,000 set while an earlier track's max was 60,000 would show as 60,000.
				restoreCachedProgress(track.getUri());

				updateGotoTrackItem();
				updateMenuItems();
				// The override uses the service's overall playback state. Playing syncs live
				// progress and stops blinking. Paused blinks and shows PAUSED. Stopped resets to
				// zero, and STOPPED renders as empty text. Preparing shows "buffering" only for
				// remote tracks the cache does not already hold.
				boolean isPlaying = false;
				if (audioService != null) {
					isPlaying = audioService.isPlaying();
					updatePlayButtons(isPlaying);

					AudioService.PlaybackState state = audioService
							.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing) {
						syncPlayerUi();
						stopBlinking();

						String uri = getCurrentUri();
						CacheState status = resolveCacheState(uri,
								CacheState.PLAYING);
						showCacheStatus(status);

					} else if (state == AudioService.PlaybackState.Paused) {
						startBlinking();

						showCacheStatus(CacheState.PAUSED);
					} else if (state == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();
						String uri = getCurrentUri();
						CacheState status = resolveCacheState(uri,
								CacheState.STOPPED);
						showCacheStatus(status);

					} else if (state == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem currentTrack = playlist
									.getItem(currentTrackIndex);
							if (currentTrack != null) {
								if (currentTrack.isRemote()) {
									if (cacheService == null
											|| !cacheService.isCached(currentTrack
													.getUri()))
										setStatusText(getString(R.string.buffering));
								}

							}
						}
					}
				}

				String appActivity = "Podcast (" + ActivityUtils.getTitle(this, titleResId) + ")";

			}
		}
	}

	/**
	 * startService keeps the player running after this screen unbinds. Binding happens only when
	 * not yet bound; when already bound, the UI is resynced at once instead of waiting for a
	 * connection callback.
	 */
	private void startPlayerService(Intent i) {
		startService(i);

		if (!serviceBound) {
			serviceBindRequested = true;
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		} else {
			syncPlayerUi();
		}
	}

	/**
	 * onCreateContextMenu can ask for the same id more than once in one build, and the findItem
	 * check keeps it to a single entry. Group and order are both 0.
	 */
	private static void addMenuItemIfAbsent(ContextMenu menu,
			int id, int titleResId) {
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, titleResId);
	}

	/**
	 * STOPPED and READY clear the status text; every other state shows its own label. The status
	 * view is looked up lazily because onStop nulls it.
	 */
	private void showCacheStatus(CacheState status) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			if (status != CacheState.STOPPED
					&& status != CacheState.READY)
				statusText.setText(status.getLabel(Podcast11546_Episode.this));
			else
				statusText.setText("");
		}
	}

	/**
	 * The service first gets this playlist, prepared, with caching on. Local files and live
	 * streams play at once. A remote track that is not disabled needs the cache service: a cached
	 * copy plays, an uncached one streams in STREAM mode, and otherwise a download starts.
	 * Disabled or non-remote tracks do nothing. Each PLAY intent carries the shown index, player
	 * type 2 and the bar's position, stored in the cache first so playback resumes where the bar
	 * shows.
	 */
	private void playTrack(AudioPlaybackMode playMode) {
		if (playlist != null && playlist.isValidIndex(currentTrackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setCacheEnabled(true);
			}

			AudioItem currentTrack = playlist
					.getItem(currentTrackIndex);

			if (currentTrack != null) {
				if (!currentTrack.isLocalFile() && !currentTrack.isLiveStream()) {
					if (!currentTrack.isDisabled() && currentTrack.isRemote()) {
						if (cacheService != null) {
							if (cacheService.isCached(currentTrack.getUri())) {
								Intent i = new Intent("com.altaro.quranpak.audio.action.PLAY",
										null, getApplicationContext(),
										AudioService.class);
								i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX",
										currentTrackIndex);
								i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
										2);
								int initialPosition = getSeekPosition();
								i.putExtra("com.altaro.quranpak.extra.SEEK_TO",
										initialPosition);

								cacheService.setProgress(currentTrack.getUri(),
										initialPosition);

								// The label is STREAMING only when the service already has this
								// URI loaded and is streaming it; otherwise it is PLAYING.
								boolean showStreaming = false;
								if (audioService != null) {
									AudioItem currentAudioItem = audioService
											.getCurrentItem();
									if (isCurrentFile(currentAudioItem.getUri())) {
										if (audioService.isStreaming()) {
											showStreaming = true;
										}
									}
								}

								if (showStreaming)
									showCacheStatus(CacheState.STREAMING);
								else
									showCacheStatus(CacheState.PLAYING);

								startPlayerService(i);
							} else {
								if (playMode == AudioPlaybackMode.STREAM) {
									// Stream!

									Intent i = new Intent("com.altaro.quranpak.audio.action.PLAY",
											null, getApplicationContext(),
											AudioService.class);
									i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX",
											currentTrackIndex);
									i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
											2);
									int initialPosition = getSeekPosition();
									i.putExtra("com.altaro.quranpak.extra.SEEK_TO",
											initialPosition);

									cacheService.setProgress(currentTrack
											.getUri(), initialPosition);

									// In the streaming path the label is the reverse: PLAYING only
									// when the service is already playing this URI from a local
									// copy, otherwise STREAMING.
									boolean showPlaying = false;
									if (audioService != null) {
										AudioItem currentAudioItem = audioService
												.getCurrentItem();
										if (isCurrentFile(currentAudioItem
												.getUri())) {
											if (audioService.isPlayingLocal()) {
												showPlaying = true;
											}
										}
									}

									if (showPlaying)
										showCacheStatus(CacheState.PLAYING);
									else
										showCacheStatus(CacheState.STREAMING);

									startPlayerService(i);
								} else {
									// Download
									if (isDownloadable(currentTrack.getUri())) {

										String uri = currentTrack.getUri();
										if (uri != null && uri.length() > 0) {
											// Start download
											if (CachePrefs.isExternalStorageAvailable()) {
												// The bar position is saved before the download
												// starts, so it is on record under this URI when the
												// file later arrives.
												cacheService.setProgress(
														currentTrack.getUri(),
														getSeekPosition());

												// Passes the same arguments as the download-and-play
												// context item; a false result only shows a toast
												// and changes no state.
												boolean result = cacheService
														.downloadFile(uri, false,
																true);
												if (!result)
													Toast.makeText(
															Podcast11546_Episode.this,
															R.string.error_unable_to_start_download,
															Toast.LENGTH_LONG)
															.show();
											} else
												Toast
														.makeText(
																Podcast11546_Episode.this,
																R.string.error_external_storage_not_available,
																Toast.LENGTH_LONG)
														.show();
										}
									}

								}
							}
						} else {
							Toast.makeText(
									Podcast11546_Episode.this,
									R.string.error_unable_to_access_cache,
									Toast.LENGTH_LONG).show();
						}
					}
				} else {
					// Local files and live streams skip the cache checks; the start position is
					// stored only when the cache service happens to be bound.
					Intent i = new Intent("com.altaro.quranpak.audio.action.PLAY",
							null, getApplicationContext(),
							AudioService.class);
					i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX",
							currentTrackIndex);
					i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
							2);
					int initialPosition = getSeekPosition();
					i.putExtra("com.altaro.quranpak.extra.SEEK_TO", initialPosition);

					if (cacheService != null)
						cacheService.setProgress(currentTrack.getUri(),
								initialPosition);
					showCacheStatus(CacheState.PLAYING);
					startPlayerService(i);
				}
			}
		}
	}

	/**
	 * Shows exactly one of play and pause, and points a tap on the buttons container at pause
	 * while playing or at play otherwise.
	 */
	private void updatePlayButtons(boolean isPlaying) {
		if (playButton == null)
			playButton = (ImageButton) findViewById(R.id.play);

		if (pauseButton == null)
			pauseButton = (ImageButton) findViewById(R.id.pause);

		if (buttonsView == null)
			buttonsView = (View) findViewById(R.id.buttons);

		if (buttonsView != null) {
			buttonsView.setOnClickListener((isPlaying ? pauseClickListener
					: playClickListener));
		}

		if (playButton != null)
			playButton.setVisibility((isPlaying ? View.GONE : View.VISIBLE));

		if (pauseButton != null)
			pauseButton.setVisibility((isPlaying ? View.VISIBLE : View.GONE));
	}

	/**
	 * False whenever the cache service is unbound. Otherwise any status except QUEUED,
	 * DOWNLOADING, DOWNLOADED and PLAYING allows a download, for example NONE, CANCELLED or ERROR.
	 */
	private boolean isDownloadable(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheState status = cacheService.getStatus(uri);
			if (status != CacheState.QUEUED
					&& status != CacheState.DOWNLOADING
					&& status != CacheState.DOWNLOADED
					&& status != CacheState.PLAYING)
				result = true;
		}

		return result;
	}

	/**
	 * Compares playlists only. isCurrentTrackActive below also requires the service's track index
	 * to equal the shown one.
	 */
	private boolean isPlaylistActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * True only for QUEUED or DOWNLOADING and false without a cache service; it drives the cancel
	 * items.
	 */
	private boolean isDownloading(String uri) {
		boolean result = false;
		if (cacheService != null) {
			CacheState status = cacheService.getStatus(uri);
			if (status == CacheState.QUEUED
					|| status == CacheState.DOWNLOADING)
				result = true;
		}

		return result;
	}

	private boolean isCurrentTrackActive() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist())
				&& audioService.getTrackIndex() == currentTrackIndex;
	}

	/**
	 * Null or empty names are rejected before the comparison, so a broadcast without a file never
	 * matches.
	 */
	private boolean isCurrentFile(String filename) {
		return filename != null && filename.length() > 0
				&& filename.equals(getCurrentUri());
	}

	/**
	 * Only the track the service is on and this screen shows can be paused from here. The cache
	 * entry is marked PAUSED before the PAUSE intent goes out.
	 */
	private void pausePlayback() {
		if (audioService != null && playlist != null) {
			boolean isCurrentTrackActive = playlist
					.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrackIndex;

			if (isCurrentTrackActive) {
				if (cacheService != null) {
					cacheService.setStatus(getCurrentUri(),
							CacheState.PAUSED);
				}

				Intent i = new Intent("com.altaro.quranpak.audio.action.PAUSE", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
		}
	}

	private void setStatusText(String text) {
		if (statusText == null) {
			statusText = (TextView) findViewById(R.id.status_text);
		}

		if (statusText != null) {
			statusText.setText(text);
		}
	}

	/**
	 * The bar's progress in milliseconds, or 0 when the seek bar view is not found.
	 */
	private int getSeekPosition() {
		int seekPosition = (getSeekBar() != null) ? seekBar.getProgress()
				: 0;
		return seekPosition;
	}

	/**
	 * Without a cache service the status text keeps whatever it showed before.
	 */
	private void updateCacheStatus(String uri) {
		if (cacheService != null) {
			CacheState status = cacheService.getStatus(uri);
			showCacheStatus(status);
		}
	}

	/**
	 * Returns "" when there is no playlist or no item at the index, and every receiver's URI
	 * comparison then fails.
	 */
	private String getCurrentUri() {
		String uri;
		if (playlist != null) {
			AudioItem track = playlist
					.getItem(currentTrackIndex);
			uri = track != null ? track.getUri() : "";

		} else
			uri = "";

		return uri;
	}

	/**
	 * Only positive saved positions are applied; 0 or a missing entry leaves the bar as it is.
	 */
	private void restoreCachedProgress(String uri) {
		if (cacheService != null) {
			int position = cacheService.getProgress(uri);
			if (position > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
			}
		}
	}

	/**
	 * The goto item is visible when the service plays this playlist and its current index differs
	 * from the shown track. The menu is invalidated only when the visibility actually changes, so
	 * repeated calls with no change do not rebuild it.
	 */
	private void updateGotoTrackItem() {
		if (gotoTrackItem != null) {
			boolean isVisible = gotoTrackItem.isVisible();

			// Update goto menu item
			boolean newIsVisible = audioService != null
					&& currentTrackIndex != -1
					&& isPlaylistActive()
					&& !(playlist != null && playlist.getCurrentIndex() == currentTrackIndex);

			if (isVisible != newIsVisible) {
				gotoTrackItem.setVisible(newIsVisible);
				invalidateOptionsMenu();
			}
		}
	}

	private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView) findViewById(R.id.time_total);

		if (totalTimeText != null)
			totalTimeText.setText(text);
	}

	/**
	 * Applies the options-menu rules directly to the captured items and invalidates once at the
	 * end, only if something changed. Unlike onPrepareOptionsMenu, it does not read
	 * downloadEnabled, and it shows cancel only for DOWNLOADING, not QUEUED.
	 */
	private void updateMenuItems() {
		boolean invalidate = false;

		if (cacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem currentTrack = playlist
					.getItem(currentTrackIndex);

			// Downloading applies only to remote tracks not yet in the cache.
			boolean canDownload = currentTrack != null
					&& currentTrack.isRemote()
					&& !cacheService.isCached(uri);

			if (downloadItem != null) {
				boolean isVisible = downloadItem.isVisible();

				boolean newIsVisible = canDownload
						&& isDownloadable(uri);
				if (isVisible != newIsVisible) {
					downloadItem.setVisible(newIsVisible);
					invalidate = true;
				}
			}

			if (cancelDownloadItem != null) {
				boolean isVisible = cancelDownloadItem.isVisible();

				boolean newIsVisible = canDownload
						&& cacheService != null
						&& cacheService.getStatus(uri) == CacheState.DOWNLOADING;
				if (isVisible != newIsVisible) {
					cancelDownloadItem.setVisible(newIsVisible);
					invalidate = true;
				}
			}

			if (deleteItem != null) {
				boolean isVisible = deleteItem.isVisible();

				boolean newIsVisible = cacheService.isCached(getCurrentUri());
				if (isVisible != newIsVisible) {
					deleteItem.setVisible(newIsVisible);
					invalidate = true;
				}
			}
		} else {
			if (downloadItem != null && downloadItem.isVisible()) {
				downloadItem.setVisible(false);
				invalidate = true;
			}

			if (cancelDownloadItem != null && cancelDownloadItem.isVisible()) {
				cancelDownloadItem.setVisible(false);
				invalidate = true;
			}

			if (deleteItem != null && deleteItem.isVisible()) {
				deleteItem.setVisible(false);
				invalidate = true;
			}
		}

		if (invalidate)
			invalidateOptionsMenu();
	}

	/**
	 * The current time view is looked up lazily because it may be missing from the layout.
	 */
	private void setCurrentTime(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView) findViewById(R.id.time_current);

		if (currentTimeText != null)
			currentTimeText.setText(text);
	}

	/**
	 * Sets the bar to zero and the time text to "0:00"; used when playback stops or a broadcast is
	 * for another track.
	 */
	private void resetProgress() {
		if (seekBar == null)
			seekBar = (SeekBar) findViewById(R.id.seekbar);

		if (seekBar != null)
			seekBar.setProgress(0);

		setCurrentTime("0:00");
	}

	/**
	 * Re-finds the seek bar every call. If the service is prepared on this playlist and index, the
	 * bar takes the service's duration and live position, and the one-second updater starts while
	 * playing. Otherwise the bar shows the cache's saved position for the shown track, or zero. A
	 * seek listener is then installed and the buttons are updated.
	 */
	private void syncPlayerUi() {

		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isCurrentFileLoaded = playlist != null
					&& playlist.isSamePlaylist(audioService.getPlaylist())
					&& audioService.getTrackIndex() == currentTrackIndex;

			if (audioService.isPrepared()
					&& isCurrentFileLoaded) {

				seekBar.setMax(audioService.getDuration());

				int position = audioService
						.getPosition();
				if (position > 0) {
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}

				int duration = audioService.getDuration();
				if (duration > 0)
					setTotalTime(TimeFormatter.formatMillis(duration));
				else
					setTotalTime("0:00");

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			} else {

				AudioItem currentAudioItem = null;
				if (playlist != null)
					currentAudioItem = playlist.getItem(currentTrackIndex);

				if (cacheService != null && currentAudioItem != null) {
					int position = cacheService.getProgress(currentAudioItem
							.getUri());
					if (position > 0) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				} else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags act, and only while the audio service is bound. The service seeks
			// only when it is on this track, but the time text and stored progress always follow
			// the drag, so a later play starts from there.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onStopTrackingTouch(SeekBar seekBar) {

				}

				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isCurrentFileLoaded = playlist != null
								&& playlist.isSamePlaylist(audioService
										.getPlaylist())
								&& audioService
										.getTrackIndex() == currentTrackIndex;

						if (isCurrentFileLoaded)
							audioService.seekTo(progress);
						setCurrentTime(TimeFormatter
								.formatMillis(progress));
						if (cacheService != null)
							cacheService.setProgress(getCurrentUri(),
									progress);
					}
				}
			});

			// Pause is shown only when the service is playing this exact track.
			updatePlayButtons(audioService.isPlaying()
					&& isCurrentFileLoaded);
		}
	}

	private void startBlinking() {
		if (blinker != null)
			blinker.start();
	}

	/**
	 * Does nothing when the time view was never found. After stopping, the text is forced visible
	 * so it is not left hidden mid-blink.
	 */
	private void stopBlinking() {
		if (blinker != null && currentTimeText != null) {
			blinker.stop();

			currentTimeText.setVisibility(View.VISIBLE);
		}
	}

	@Override
	public void onBackPressed() {
		LifecycleHelper.onBackPressed(this);
		finish();
	}

	/**
	 * Ids 11 to 19 are the items added in onCreateContextMenu. Downloads and deletes fall back to
	 * start-service intents when the cache service is unbound; cancel, pause, stop and rewind do
	 * nothing without their service.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {

		boolean result = true;

		switch (item.getItemId()) {
		// 11 is download-and-play and 12 is download only; the intent fallbacks carry AUTOPLAY
		// true and false to match.
		case 11:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentUri(), false, true);
			} else {
				Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i
						.putExtra("com.altaro.quranpak.extra.FROM_URI",
								getCurrentUri());
				i.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
				startService(i);
			}
			break;

		case 12:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i
						.putExtra("com.altaro.quranpak.extra.FROM_URI",
								getCurrentUri());
				i.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(i);
			}
			break;

		// 14 always streams, while 15 plays with the mode read from preferences in onStart.
		case 14:
			playTrack(AudioPlaybackMode.STREAM);
			break;

		case 15:
			playTrack(playMode);
			break;

		case 13:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}
			break;

		case 16:
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;

		case 17:
			if (isPlaylistActive()) {
				Intent i = new Intent("com.altaro.quranpak.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;

		// Rewind seeks the service to zero and clears the stored progress of the playlist's
		// current item. The bar is reset only when the shown track is the active one.
		case 18:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem track = playlist.getCurrentItem();

						if (track != null)
							cacheService.setProgress(track.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case 19:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i
						.putExtra("com.altaro.quranpak.extra.FROM_URI",
								getCurrentUri());
				startService(i);
			}
			break;

		default:
			result = super.onContextItemSelected(item);
		}

		return result;
	}

	/**
	 * Wires the views and the action bar. The track is drawn here only when a playlist is already
	 * held; otherwise onStart draws it after loading the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.podcast_episode_podcast11546);

		TextView tv = (TextView) findViewById(R.id.status_text);
		if (tv != null)
			try {
				// A colour string that fails to parse leaves the layout's own text colour.
				tv.setTextColor(ColorParser.parseColor("#bebebe"));
			} catch (IllegalArgumentException ex) {
			}

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playClickListener);
			// Long-pressing the play or pause button, or the buttons container, opens the context
			// menu built in onCreateContextMenu.
			registerForContextMenu(playButton);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}

		if (buttonsView == null) {
			buttonsView = (View) findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}

		// Looked up only while still -1, so a value already found is kept.
		if (titleResId == -1)
			titleResId = ActivityUtils.findActivityIndex(this,
					"com.altaro.quranpak.Podcast11546");

		final ActionBar actionBar = getSupportActionBar();

		if (actionBar != null) {
			int homeIconResId = themeHelper.getIcon(this,
					"list");
			ActivityUtils.setupActionBar(actionBar, true, homeIconResId);

			if (titleResId >= 0)
				ActivityUtils.setTitle(actionBar, ActivityUtils.getTitle(this,
						titleResId));
			else
				ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
		}

		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage,
					getResources(), R.drawable.podcast11546_background_image);
		}

		View v = findViewById(R.id.background_frosting);
		if (v != null)
			v.setBackgroundColor(0x7F333333);

		// The saved "Track" index takes priority; onStart shows it before it looks at the intent.
		if (savedInstanceState != null) {
			currentTrackIndex = savedInstanceState.getInt("Track");

			if (playlist != null && currentTrackIndex != -1) {

				showTrack(currentTrackIndex);
			}
		}

		if (playlist != null && currentTrackIndex == -1) {
			Intent i = getIntent();
			if (i != null) {
				// A missing TRACK_INDEX extra gives -1.
				int trackNumber = i.getIntExtra(
						"TRACK_INDEX", -1);

				playlist = Podcast11546_PlaylistManager.getCurrentPlaylist();

				showTrack(trackNumber);
			}
		}

		LifecycleHelper.onCreate(this);

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}

	/**
	 * Rebuilt on every long press. Nothing but the header is added while the cache service or
	 * playlist is missing. Remote uncached tracks get the download, cancel and stream choices plus
	 * pause and stop; other tracks get play, pause and stop. Rewind appears when the bar is past
	 * zero and delete when the file is cached.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {

		super.onCreateContextMenu(menu, v, menuInfo);

		if (menu != null) {
			menu.setHeaderTitle(R.string.audio_context_menu_title);

			if (cacheService != null && playlist != null) {
				AudioItem currentTrack = playlist
						.getItem(currentTrackIndex);

				boolean canDownload = currentTrack != null
						&& currentTrack.isRemote()
						&& !cacheService.isCached(getCurrentUri());

				if (canDownload) {
					if (downloadEnabled && isDownloadable(getCurrentUri())) {
						addMenuItemIfAbsent(menu, 11,
								R.string.audio_context_menu_download_and_play);
						addMenuItemIfAbsent(menu, 12,
								R.string.audio_context_menu_download);
					}

					if (isDownloading(getCurrentUri())) {
						addMenuItemIfAbsent(menu, 13,
								R.string.audio_context_menu_cancel_download);
					}

					// Stream
					String uri = getCurrentUri();
					boolean showStream = false;
					if (cacheService != null) {
						CacheState status = cacheService.getStatus(uri);
						// Streaming is offered only while the URI is not already streaming,
						// downloading, downloaded, playing or paused.
						showStream = status != CacheState.STREAMING
								&& status != CacheState.DOWNLOADING
								&& status != CacheState.DOWNLOADED
								&& status != CacheState.PLAYING
								&& status != CacheState.PAUSED;
					}

					if (showStream) {
						addMenuItemIfAbsent(menu, 14,
								R.string.audio_context_menu_stream);
					}

					if (isCurrentTrackActive() && audioService.isPlaying()) {
						addMenuItemIfAbsent(menu, 16,
								R.string.audio_context_menu_pause);
					}

					if (isCurrentTrackActive()
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						addMenuItemIfAbsent(menu, 17,
								R.string.audio_context_menu_stop);
					}
				} else {
					if (audioService != null) {
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, 15,
									R.string.audio_context_menu_play);
						}

						if (isCurrentTrackActive() && audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, 16,
									R.string.audio_context_menu_pause);
						}

						if (isCurrentTrackActive()
								&& (audioService.isPlaying() || audioService
										.isPaused())) {
							addMenuItemIfAbsent(menu, 17,
									R.string.audio_context_menu_stop);
						}
					} else {
						// Without the service, isCurrentTrackActive is false, so the condition
						// short-circuits before audioService is touched and Play is always added.
						if (!isCurrentTrackActive() || !audioService.isPlaying()) {
							addMenuItemIfAbsent(menu, 15,
									R.string.audio_context_menu_play);
						}
					}
				}

				if (seekBar != null && seekBar.getProgress() > 0) {
					addMenuItemIfAbsent(menu, 18,
							R.string.audio_context_menu_rewind);
				}

				if (cacheService.isCached(getCurrentUri()))
					addMenuItemIfAbsent(menu, 19,
							R.string.audio_context_menu_delete);
			}
		}
	}

	/**
	 * Dialog id 0 comes from DialogFactory; any other id goes to the base class.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		default:
			dialog = super.onCreateDialog(id);
		}

		return dialog;
	}

	/**
	 * Captures the goto, download, cancel and delete items for the updaters, then builds the share
	 * intent only when sharing is enabled.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);

		if (shareEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				ShareActionProvider packageShareActionProvider = (ShareActionProvider) shareMenuItem
						.getActionProvider();
				packageShareActionProvider.setShareHistoryFileName("share_history.xml");

				String statusMessage = "";
				String appName = getTitle().toString();
				if (playlist != null) {
					AudioItem track = playlist
							.getItem(currentTrackIndex);
					if (track != null) {
						String title = track.getTitle();
						String artistName = track.getArtist();
						String genre = track.getAlbum();
						String dateText = track.getDate();

						boolean hasArtist = (artistName != null && artistName.length() > 0);
						boolean hasGenre = (genre != null && genre.length() > 0);
						boolean hasDate = (dateText != null && dateText.length() > 0);

						// Details go in parentheses after the title, joined by ", ". A title "Ep"
						// with artist "A", no album and a parseable date gives "Ep (A, <short
						// date>)", and with only album "G" it gives "Ep (G)".
						if (hasArtist || hasGenre || hasDate) {
							String details = title + " (";

							if (hasArtist) {
								details += artistName;

								if (hasGenre) {
									details += ", " + genre;
								}

								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null)
										details += ", "
												+ DateUtils.formatDateTime(this,
														date.getTime(), DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasGenre) {
								details += genre;

								if (hasDate) {
									Date date = DateParser.parse(dateText);
									if (date != null)
										details += ", "
												+ DateUtils.formatDateTime(this,
														date.getTime(), DateUtils.FORMAT_SHOW_DATE
																| DateUtils.FORMAT_ABBREV_ALL);
								}
							} else if (hasDate) {
								Date date = DateParser.parse(dateText);
								if (date != null)
									details += DateUtils.formatDateTime(this,
											date.getTime(),
											DateUtils.FORMAT_SHOW_DATE
													| DateUtils.FORMAT_ABBREV_ALL);
							}

							details += ")";

							title = details;
						}

						// The shared text is the title, a space and the track's URI. Without a
						// playlist it is the activity title; with a playlist but no track it stays
						// empty.
						statusMessage = title + " ";
						statusMessage += track.getUri();
					}
				} else {
					statusMessage = appName;
				}

				Intent sendIntent = new Intent(Intent.ACTION_SEND);
				sendIntent.setType("text/plain");
				sendIntent.putExtra(Intent.EXTRA_TEXT,
						getString(R.string.listening_to, statusMessage));

				packageShareActionProvider.setShareIntent(sendIntent);
			}
		} else
			menu.removeItem(R.id.share);

		ActivityUtils.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		LifecycleHelper.onDestroy(this);

		super.onDestroy();

		// Drops the image's drawable and background so the destroyed view no longer holds them.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);

			backgroundImage = null;
		}
	}

	/**
	 * The manager's current playlist replaces the held one only when it is non-null. A missing
	 * TRACK_INDEX gives -1, which keeps the shown track.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		if (intent != null) {
			setIntent(intent);

			Playlist currentPlaylist = Podcast11546_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlist = currentPlaylist;
			}

			int trackNumber = intent.getIntExtra(
					"TRACK_INDEX", -1);

			if (trackNumber != -1) {
				showTrack(trackNumber);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;
		switch (item.getItemId()) {
		case R.id.download:
			if (cacheService != null) {
				cacheService.downloadFile(getCurrentUri(), false, false);
			} else {
				Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null,
						getApplicationContext(), AudioCacheService.class);
				i
						.putExtra("com.altaro.quranpak.extra.FROM_URI",
								getCurrentUri());
				i.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(i);
			}
			break;

		case R.id.cancel_download:
			if (cacheService != null) {
				cacheService.cancelDownload(getCurrentUri());
			}

			break;

		case R.id.goto_current_track:
			if (playlist != null) {
				// This local shadows the field; showTrack then sets the field to the playlist's
				// current index.
				int currentTrackIndex = playlist.getCurrentIndex();

				if (currentTrackIndex != -1) {
					showTrack(currentTrackIndex);
				} else
					Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
			} else
				Toast.makeText(this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			break;

		case R.id.delete:
			if (cacheService != null) {
				cacheService.deleteCachedFile(getCurrentUri());
			} else {
				Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null,
						getApplicationContext(), AudioCacheService.class);
				i
						.putExtra("com.altaro.quranpak.extra.FROM_URI",
								getCurrentUri());
				startService(i);
			}
			break;

		case R.id.stop:
			if (isPlaylistActive()) {
				Intent i = new Intent("com.altaro.quranpak.audio.action.STOP", null,
						getApplicationContext(), AudioService.class);
				startService(i);
			}
			break;

		case R.id.rewind:
			if (isPlaylistActive()) {
				audioService.seekTo(0);
				if (cacheService != null) {
					if (playlist != null) {
						AudioItem track = playlist.getCurrentItem();

						if (track != null)
							cacheService.setProgress(track.getUri(), 0);
					}
				}
				if (getSeekBar() != null && isCurrentTrackActive()) {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
			}
			break;

		case R.id.preferences:
			Intent settingsActivity = new Intent(this,
					PodcastPreferences.class);
			startActivity(settingsActivity);
			break;

		default:
			if (!ActivityUtils.handleCommonMenuItem(this, item))
				result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);

		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
	}

	/**
	 * Recomputes all item visibilities before each display, which is why the updaters only need
	 * invalidateOptionsMenu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {

				boolean isCurrentFileLoaded = playlist
						.isSamePlaylist(audioService
								.getPlaylist());
				int newIndex = playlist.getCurrentIndex();

				// Goto is shown when the service holds this playlist and its current index is set
				// and differs from the shown track.
				boolean isVisible = isCurrentFileLoaded
						&& newIndex != -1
						&& newIndex != currentTrackIndex;
				gotoTrackItem.setVisible(isVisible);
			} else {
				gotoTrackItem.setVisible(false);
			}
		}

		// Download items are hidden as a group whenever downloads are disabled or the cache
		// service or playlist is missing.
		if (downloadEnabled && cacheService != null && playlist != null) {
			String uri = getCurrentUri();

			AudioItem currentTrack = playlist
					.getItem(currentTrackIndex);

			boolean canDownload = currentTrack != null
					&& currentTrack.isRemote()
					&& !cacheService.isCached(uri);

			if (downloadItem != null)
				downloadItem.setVisible(canDownload
						&& isDownloadable(uri));

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(canDownload
						&& isDownloading(uri));

			if (deleteItem != null)
				deleteItem
						.setVisible(cacheService
										.isCached(getCurrentUri()));
		} else {
			if (downloadItem != null)
				downloadItem.setVisible(false);

			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);

			if (deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {

		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);

		// Restored in onCreate; it lets a recreated screen show the same episode.
		savedInstanceState.putInt("Track", currentTrackIndex);

	}

	/**
	 * Order matters: the playlist must be loaded before showTrack, which prefers the kept index
	 * over the intent's. playMode is read before any click can use it. bindService answers later
	 * through the connection callbacks, which sync the UI again once a service arrives.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		if (playlist == null) {
			playlist = Podcast11546_PlaylistManager.getCurrentPlaylist();

			playlist = Podcast11546_PlaylistManager.getCurrentPlaylist();
		}

		if (playlist != null) {
			if (currentTrackIndex != -1) {
				showTrack(currentTrackIndex);
			} else {
				Intent i = getIntent();
				if (i != null) {
					int trackNumber = i.getIntExtra(
							"TRACK_INDEX", -1);
					if (trackNumber != -1)
						showTrack(trackNumber);
				}
			}
		}

		playMode = PodcastPreferences.getPlayMode(this);

		// Binding with the START action and player type 2 creates the service if needed without
		// starting playback.
		if (!serviceBound && !serviceBindRequested) {
			serviceBindRequested = true;
			Intent i = new Intent("com.altaro.quranpak.audio.action.START", null,
					getApplicationContext(), AudioService.class);
			i
					.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
							2);
			bindService(i, playerConnection, Context.BIND_AUTO_CREATE);
		}

		if (!cacheBound && !cacheBindRequested) {
			cacheBindRequested = true;
			Intent i = new Intent("com.altaro.quranpak.AudioCache.action.START", null,
					getApplicationContext(), AudioCacheService.class);
			bindService(i, cacheConnection, Context.BIND_AUTO_CREATE);
		}

		IntentFilter filter;

		// Each receiver is created and registered only while its field is null, and onStop
		// unregisters and nulls it, so it is never registered twice.
		if (audioReceiver == null) {
			filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
			filter
					.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter
					.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			filter
					.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			filter.addAction("com.altaro.quranpak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, filter);
			}
		}

		if (downloaderReceiver == null) {
			filter = new IntentFilter(
					"com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				registerReceiver(downloaderReceiver, filter);
		}

		if (cacheReceiver == null) {
			filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
				registerReceiver(cacheReceiver, filter);
		}

		syncPlayerUi();
	}

	/**
	 * Saves the cache under this screen's file name, directly when bound or through a SAVE_CACHE
	 * intent otherwise.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		if (cacheService != null) {
			cacheService.saveCache("Podcast11546_cache.dat");
		} else {
			Intent i = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", null,
					getApplicationContext(), AudioCacheService.class);
			i
					.putExtra("com.altaro.quranpak.extra.FILENAME",
							"Podcast11546_cache.dat");
			startService(i);
		}

		// Clearing both flags here lets the next onStart bind again, even after a disconnect left
		// serviceBindRequested set.
		if (serviceBound || serviceBindRequested) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBindRequested = false;
			audioService = null;
		}

		if (cacheBound || cacheBindRequested) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null) {
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Cached view references are dropped so the lazy getters find the views again after a
		// restart.
		statusText = null;
		seekBar = null;

		LifecycleHelper.onStop(this);
	}

	private final class PauseClickListener implements View.OnClickListener {
		public void onClick(View v) {
			pausePlayback();
		}
	}

	private final class PlayClickListener implements View.OnClickListener {

		public void onClick(View v) {
			playTrack(playMode);
		}
	}

	/**
	 * Handles the audio service's broadcasts: play state, position, track changes and errors.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.altaro.quranpak.broadcast.STATE_CHANGED"
					.equals(action)) {
				String status = intent
						.getStringExtra("com.altaro.quranpak.extra.STATE");

				int playerType = intent.getIntExtra(
						"com.altaro.quranpak.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem) intent
						.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");

				// Acts only for player type 2, when the broadcast's item is the playlist's current
				// item and that index is the shown track; any other state event resets progress,
				// shows Play and stops blinking. valueOf throws if the state extra is not a
				// PlaybackState name.
				if (playerType == 2
						&& playlist != null
						&& currentItem != null
						&& playlist.getCurrentIndex() == currentTrackIndex
						&& currentItem
								.isSameItem(playlist
										.getCurrentItem())) {
					AudioService.PlaybackState updatedStatus = AudioService.PlaybackState
							.valueOf(status);

					updatePlayButtons(updatedStatus == AudioService.PlaybackState.Playing);

					if (updatedStatus == AudioService.PlaybackState.Playing) {
						syncPlayerUi();
						stopBlinking();

						String uri = getCurrentUri();
						CacheState cacheStatus = resolveCacheState(uri,
								CacheState.PLAYING);
						showCacheStatus(cacheStatus);
					} else if (updatedStatus == AudioService.PlaybackState.Paused) {
						startBlinking();

						showCacheStatus(CacheState.PAUSED);
					} else if (updatedStatus == AudioService.PlaybackState.Stopped) {
						resetProgress();
						stopBlinking();

						String uri = getCurrentUri();
						CacheState cacheStatus = resolveCacheState(uri,
								CacheState.STOPPED);
						showCacheStatus(cacheStatus);
					} else if (updatedStatus == AudioService.PlaybackState.Preparing) {
						stopBlinking();

						if (playlist != null) {
							AudioItem track = playlist
									.getItem(currentTrackIndex);
							if (track != null) {
								if (track.isRemote()) {
									if (cacheService == null
											|| !cacheService.isCached(track
													.getUri()))
										setStatusText(getString(R.string.buffering));
								}
							}
						}
					}

					// The goto item needs rechecking only when playback starts, since that is when
					// the playing index may move away from the shown one.
					if (AudioService.PlaybackState
							.valueOf(status) == AudioService.PlaybackState.Playing) {
						updateGotoTrackItem();
					}
				} else {
					resetProgress();
					updatePlayButtons(false);
					stopBlinking();
				}

			} else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.altaro.quranpak.extra.FILE");
				// Only position events for the shown URI move the bar, and each one is also saved
				// as that URI's progress.
				if (isCurrentFile(filename)) {
					int position = intent
							.getIntExtra(
									"com.altaro.quranpak.extra.SEEK_POSITION",
									0);

					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}

					if (cacheService != null)
						cacheService.setProgress(filename, position);
				}
			} else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED"
					.equals(action)) {
			} else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED"
					.equals(action)) {
				int trackIndex = intent.getIntExtra(
						"com.altaro.quranpak.extra.TRACK_INDEX", -1);

				// The screen follows the service to its new track unless it already shows that
				// index.
				if (trackIndex != currentTrackIndex) {
					showTrack(trackIndex);
				}
			} else if ("com.altaro.quranpak.broadcast.ERROR".equals(action)) {
				// Error labels appear only while the audio service is bound.
				if (audioService != null) {

					showCacheStatus(CacheState.ERROR);
				}
			}
		}
	}

	/**
	 * Handles the cache service's broadcasts. Except for LOADED, which is matched by cache file
	 * name, each is acted on only when its URI equals the shown track's URI.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
				String cacheFilename = intent
						.getStringExtra("com.altaro.quranpak.extra.FILENAME");
				if (cacheFilename != null
						&& cacheFilename.equals("Podcast11546_cache.dat")) {
					// Menu items are recomputed once this screen's cache file has loaded, since
					// cached states were unknown before.
					updateMenuItems();
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						updateMenuItems();
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED"
					.equals(action)
					|| "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();

						// With autoplay the status is stored as PLAYING, with the service's
						// position when bound; -1 marks that no position was read. The PLAY intent
						// carries the index and player type but no SEEK_TO extra.
						if (intent.getBooleanExtra(
								"com.altaro.quranpak.extra.AUTOPLAY",
								false)) {
							Intent i = new Intent(
									"com.altaro.quranpak.audio.action.PLAY",
									null, getApplicationContext(),
									AudioService.class);

							showCacheStatus(CacheState.PLAYING);
							if (uri != null && cacheService != null
									&& playlist != null) {
								int position = -1;
								if (audioService != null) {
									position = audioService.getPosition();
								}

								if (position != -1) {
									cacheService.setProgressStatus(uri,
											position, CacheState.PLAYING);
								} else {
									cacheService.setStatus(uri,
											CacheState.PLAYING);
								}
							}

							i.putExtra(
									"com.altaro.quranpak.extra.TRACK_INDEX",
									currentTrackIndex);
							i
									.putExtra(
											"com.altaro.quranpak.extra.PLAYER_TYPE",
											2);

							startPlayerService(i);
						} else {
							// Without autoplay, the entry is only marked DOWNLOADED, keeping the
							// service's position when one could be read.
							showCacheStatus(CacheState.DOWNLOADED);
							if (uri != null && cacheService != null
									&& playlist != null) {
								int position = -1;
								if (audioService != null) {
									position = audioService.getPosition();
								}

								if (position != -1) {
									cacheService
											.setProgressStatus(uri,
													position,
													CacheState.DOWNLOADED);
								} else {
									cacheService.setStatus(uri,
											CacheState.DOWNLOADED);
								}
							}
						}
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						setStatusText(context.getString(R.string.status_deleted));

						if (handler != null) {
							// The "deleted" text stays for 1500 * 3 = 4500 ms. The label is then
							// rebuilt from the play state, or from the cache when nothing is
							// playing or paused, and the menu items are refreshed.
							handler.postDelayed(new Runnable() {

								public void run() {
									if (audioService != null) {
										if (audioService
												.isPlaying()) {
											showCacheStatus(CacheState.PLAYING);
										} else if (audioService
												.isPaused()) {
											showCacheStatus(CacheState.PAUSED);
										} else if (cacheService != null) {
											showCacheStatus(cacheService
													.getStatus(getCurrentUri()));
										}
									} else if (cacheService != null) {
										showCacheStatus(cacheService
												.getStatus(getCurrentUri()));
									}

									updateMenuItems();
								}
							}, 1500 * 3);
						}

						Toast.makeText(
								Podcast11546_Episode.this,
								context
										.getString(R.string.downloaded_file_deleted),
								Toast.LENGTH_LONG).show();
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						showCacheStatus(CacheState.CANCELLED);
						updateMenuItems();
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String error = intent
								.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
						// A non-empty error message is shown in the error_message text; without
						// one, the generic ERROR label is used.
						if (error != null && error.length() > 0) {
							setStatusText(context.getString(R.string.error_message, error));
						} else {
							showCacheStatus(CacheState.ERROR);
						}

						updateMenuItems();
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				String filename = intent
						.getStringExtra("com.altaro.quranpak.extra.FILE");
				if (filename != null && filename.length() > 0) {
					if (filename.equals(getCurrentUri())) {
						String statusName = intent
								.getStringExtra("com.altaro.quranpak.extra.STATUS");
						if (statusName != null) {
							// valueOf throws if the status extra is not a CacheState name.
							CacheState status = CacheState.valueOf(statusName);

							showCacheStatus(status);

							updateMenuItems();
						}
					}
				}
			}
		}
	}

	/**
	 * Handles byte-level download progress, cancellation and errors for the shown URI, and hides
	 * the progress bar when a download ends.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						long totalBytesDownloaded = intent
								.getLongExtra(
										"com.altaro.quranpak.extra.PROGRESS_BYTES",
										0);
						long totalFileSizeBytes = intent
								.getLongExtra(
										"com.altaro.quranpak.extra.TOTAL_BYTES",
										0);
						// With a known total, the text shows bytes so far of the total, and the
						// bar's max and progress are set in toProgressUnits units. The bar stays
						// visible only while the downloaded amount is below the total. When the
						// total is 0 or missing, only the bytes so far are shown.
						if (totalFileSizeBytes > 0) {
							setStatusText(TimeFormatter.formatByteProgress(context, totalBytesDownloaded, totalFileSizeBytes, context.getString(R.string.downloading_x_of_y_bytesize)));

							int downloadSize = TimeFormatter
									.toProgressUnits(totalBytesDownloaded);
							int fileSize = TimeFormatter
									.toProgressUnits(totalFileSizeBytes);

							if (downloadProgress == null) {
								downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
							}
							if (downloadProgress != null) {
								downloadProgress
										.setMax(fileSize);
								downloadProgress
										.setProgress(downloadSize);
								downloadProgress
										.setVisibility((downloadSize < fileSize ? View.VISIBLE
												: View.GONE));
							}
						} else {
							setStatusText(TimeFormatter
									.formatBytes(context, totalBytesDownloaded,
									  context
									  .getString(R.string.downloading_x_bytesize)));
						}

						// Menu items are recomputed on each progress event so cancel appears as
						// soon as the download is active.
						updateMenuItems();
					}
				}

			} else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						// A cancelled download clears its progress bar and restores the download
						// item through updateMenuItems.
						showCacheStatus(CacheState.CANCELLED);

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();
					}
				}
			} else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR"
					.equals(action)) {
				String uri = intent
						.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (uri.equals(getCurrentUri())) {
						String error = intent
								.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
						// Handled as in the cache receiver, and the progress bar is also hidden
						// because the transfer has ended.
						if (error != null && error.length() > 0) {
							setStatusText(context
									.getString(R.string.error_message,
											error));
						} else {
							showCacheStatus(CacheState.ERROR);
						}

						if (downloadProgress == null) {
							downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setVisibility(View.GONE);
						}

						updateMenuItems();
					}
				}
			}
		}
	}
}
