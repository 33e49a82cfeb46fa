/*
 * Shows one podcast episode from a shared playlist and lets the user play, pause, seek, download
 * or delete it. The activity binds to AudioService for playback and to AudioCacheService for
 * download and cache state. It also listens to three groups of broadcasts (player, file
 * downloader, cache), filters each by the displayed track's uri, and updates the status label,
 * seek bar, buttons and options menu. showTrack is the central refresh: it fills the views from
 * the AudioItem at trackIndex and re-derives status, progress and menu visibility. onStart creates
 * the bindings and receivers and onStop removes them, so audioService and audioCache may be null
 * at almost any point.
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
import com.altaro.quranpak.AudioService.PlaybackState;

import java.util.Date;

public class Podcast11543_Episode extends SherlockActivity {	
	/**
	 * Static, so all instances share it; onCreate uses it only to fetch the "list" icon for the
	 * action bar.
	 */
	private static ActivityUtils.ActionBarIconHelper labelHelper = new ActivityUtils.ActionBarIconHelper();
	/**
	 * -1 means not looked up yet. onCreate resolves it through findActivityIndex, and a negative
	 * result makes the title fall back to the app name.
	 */
	int iconResId = -1;
	
	/**
	 * Index into playlist of the episode on screen; -1 means none. It is saved under "Track"
	 * across recreation and compared with audioService.getTrackIndex() to decide whether the
	 * player is working on this episode.
	 */
	private int trackIndex = -1;
	/**
	 * When false, onCreateOptionsMenu removes the share item instead of building a share intent.
	 */
	private boolean shareEnabled = false;
	private Playlist playlist;
	private TextView statusText;
	private ProgressBar downloadProgress;
	private TextView timeCurrent;
	private TextView timeTotal;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private ImageView backgroundImage;
	/**
	 * Static switch shared by all instances; it gates the download entries in both the context
	 * menu and the options menu.
	 */
	private static boolean downloadEnabled = true;
	private View buttonsView;
	/**
	 * Used by the cache DELETED handler to put the normal status label back after a delay.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Starts as STREAM and is replaced in onStart by the stored preference. The play button and
	 * context item 15 pass it to startPlayback, while item 14 always forces STREAM.
	 */
	private AudioPlaybackMode playerType = AudioPlaybackMode.STREAM;

	// Menu items
	private MenuItem gotoTrackItem;
	/**
	 * These three items and gotoTrackItem are captured in onCreateOptionsMenu and stay null until
	 * the menu exists, so every visibility update checks them first.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private SeekBar seekBar;
	
	/**
	 * Finds the bar lazily. Callers test the return value and then use the seekBar field directly.
	 * onStop nulls the field so the next call looks it up again.
	 */
	private SeekBar getSeekBar() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * The cache state wins over the playback-derived default unless it is NONE or no cache is
	 * bound. Example: with default PLAYING and a cache state of STREAMING the label reads
	 * STREAMING; with a cache state of NONE it reads PLAYING.
	 */
	private CacheItem.CacheState resolveCacheStatus(String uri, CacheItem.CacheState defaultStatus) {
		CacheItem.CacheState state;
		if (audioCache != null) {
			state = audioCache.getStatus(uri);
		}
		else {
			state = CacheItem.CacheState.NONE;
		}
		
		if (state == CacheItem.CacheState.NONE) {
			return defaultStatus;
		}
		return state;
	}

	/**
	 * Redraws the whole screen for one playlist entry. If the playlist is missing or has no item
	 * at index, nothing changes, not even trackIndex. Otherwise the text views are filled first,
	 * then the status, seek bar, menus and play-state display follow.
	 */
	private void showTrack(int index) {
		if (playlist != null) {
			AudioItem item = playlist.getItem(index);
			
			if (item != null) {
				trackIndex = index;
				String title = item.getTitle();
				
				String description = item.getDescription();
				// A date that parses becomes a relative span at minute resolution with abbreviated
				// units and month. A date that does not parse is shown as given. A missing or
				// empty date hides the label.
				String date = "";
				if (item.getDate() != null && item.getDate().length() > 0) {
					Date date2 = DateParser.parse(item.getDate());
					Date now = new Date();
					if (date2 != null) {
						date = DateUtils.getRelativeTimeSpanString(date2.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
					}
					else {
						date = item.getDate();
					}
				}
				
				TextView tv = (TextView)findViewById(R.id.title_text);
				if (tv != null) {
					tv.setText(title);
				}
				tv = (TextView)findViewById(R.id.track_text);
				// trackIndex was just set to index, so the label is 1-based. Example: index 2 in a
				// 10-item playlist reads "3 of 10".
				if (trackIndex != -1 && playlist != null) {
					String s = this.getString(R.string.x_of_y, trackIndex + 1, playlist.size());
					if (tv != null) {
						tv.setText(s);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else if (tv != null) {
					tv.setVisibility(View.GONE);
				}
				if (date != null && date.length() > 0) {
					tv = (TextView)findViewById(R.id.date_text);
					if (tv != null) {
						tv.setText(date);
						tv.setVisibility(View.VISIBLE);
					}
				}
				else {
					tv = (TextView)findViewById(R.id.date_text);
					if (tv != null) {
						tv.setVisibility(View.GONE);
					}
				}
				
				tv = (TextView)findViewById(R.id.description_text);
				if (tv != null) {
					if (description != null) {
						tv.setText(description);
					}
					else {
						tv.setText(getString(R.string.no_description));
					}
				}
				// The artist heading, divider and text appear together only for a non-empty artist
				// name and are hidden together otherwise.
				TextView artistHeading = (TextView)findViewById(R.id.artist_heading);
				View artistLine = findViewById(R.id.artist_line);
				TextView artistSubtitle = (TextView)findViewById(R.id.artist_text);
				String artistName = "";
				if (artistName.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistSubtitle != null) {
						artistSubtitle.setText(artistName);
						artistSubtitle.setVisibility(View.VISIBLE);
					}
				}
				else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistSubtitle != null) {
						artistSubtitle.setVisibility(View.GONE);
					}
				}
	
				// Sets the label from the cache state first; when the service is bound, the
				// playback-state block below can overwrite it.
				refreshStatus(item.getUri());
				
				// Item durations are in seconds, while the bar works in milliseconds to match
				// service positions. Example: 90 seconds gives a max of 90000. A duration of zero
				// or less leaves the total label and max as they were.
				if (item.getDuration() > 0) {
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null) {
						seekBar.setMax(item.getDuration() * 1000);
					}
				}
				// Moves the bar only when the cache holds a positive saved position for this uri.
				restoreProgress(item.getUri());
				updateGotoMenu();
				updateMenuVisibility();
				
				// Same state-to-display mapping as the STATE_CHANGED broadcast handler. Here it
				// reads the service's overall state, and the buttons follow the service's
				// isPlaying().
				if (audioService != null) {
					updateButtons(audioService.isPlaying());
					PlaybackState state = audioService.getPlaybackState();
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isRemote()) {
									if (audioCache == null || !audioCache.isCached(track.getUri())) {
										// This file is not in the cache, so we are buffering
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
				}
	
				String homeTitle = "Podcast (" + ActivityUtils.getTitle(this, iconResId) + ")";
			}
		}		
	}
	
	private AudioService audioService;
	/**
	 * Bound becomes true only in onServiceConnected, while BindRequested is set as soon as
	 * bindService is called. onStop unbinds if either is set, so a bind still in progress is
	 * undone too.
	 */
	private boolean audioServiceBound = false;
	private boolean audioServiceBindRequested;
	private AudioServiceReceiver audioServiceReceiver;
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioCacheService audioCache;
	/**
	 * Same pair of flags as for the audio service, here for the cache service connection.
	 */
	private boolean cacheServiceBound;
	private boolean cacheServiceBindRequested;
	private AudioCacheServiceReceiver audioCacheReceiver;
	
	/**
	 * Both listeners are single shared instances so updateButtons can swap buttonsView's click
	 * action between play and pause.
	 */
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			startPlayback(playerType);
		}
		
	}
	
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			pausePlayback();
		}
		
	}
	
	/**
	 * Created once with the activity and reused by onCreate and updateButtons.
	 */
	private PlayClickListener playListener = new PlayClickListener();
	private PauseClickListener pauseListener = new PauseClickListener();

	/**
	 * Reconciles this screen's playlist with whatever the service already holds, then syncs the
	 * bar and the blink state.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// The binder is assumed to be a ServiceBinder that returns the AudioService.
			audioService = (AudioService)((ServiceBinder)binder).getService();
			if (audioService != null) {
				audioServiceBound = true;
				
				// Make sure the seek bar is in sync with what's playing
				setupSeekBar();

				// Cases: the service has no playlist, so it is handed ours and prepared; it holds
				// a matching one, so we adopt the service's instance and share its current index
				// and state; it holds a different one, so ours is installed only when that one is
				// idle.
				if (playlist != null) {
					// If the service's playlist is different from this playlist, drop this
					// playlist in favor of the service's playlist
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist == null || servicePlaylist.size() == 0) {
						// If the service doesn't have a playlist, set ourselves up and start playing
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					else if (playlist.matches(servicePlaylist)) {
						// Both have a playlist, and they match
						playlist = servicePlaylist;
					}
					else {
						// Not the same--we can play only if the service's playlist is not active
						if (servicePlaylist.getPlaybackState() != PlaybackState.Preparing && servicePlaylist.getPlaybackState() != PlaybackState.Playing && servicePlaylist.getPlaybackState() != PlaybackState.Paused) {
							// Reached only when the service's playlist is not Preparing, Playing
							// or Paused, so another screen's active audio is not replaced.
							// Otherwise this screen keeps its own playlist and isCurrentPlaying
							// stays false.
							audioService.setPlaylist(playlist);
							audioService.prepare();
						}
					}
					// Makes onPrepareOptionsMenu run again now that the service is known, so the
					// goto-track item can appear.
					invalidateOptionsMenu();
					// On reconnecting to a paused service that is on this episode, the time label
					// blinks again as it does for a Paused broadcast.
					if (audioService != null && playlist.getCurrentIndex() == trackIndex && audioService.playbackState == PlaybackState.Paused) {
						AudioItem item = playlist.getCurrentItem();
						if (item != null) {
							if (item.isSameItem(audioService.getCurrentItem())) {
								startBlink();
							}
						}
					}
				}
				else {
					// Without a playlist of its own, the screen adopts the service's playlist only
					// for player type 2 and when the owner class name equals this class's name, or
					// this class's name contains the owner name. It then shows the service's
					// current track.
					Playlist servicePlaylist = audioService.getPlaylist();
					if (servicePlaylist != null) {
						if (servicePlaylist.size() > 0) {
							if (audioService.getPlayerType() == 2) {
								String thisClassName = Podcast11543_Episode.this.getClass().getName();
								String classPath = servicePlaylist.getOwnerClassName();
								
								// If the service's playlist is from this activity, or a subclass of this activity, show
								// the playlist and the currently playing item
								if (thisClassName.equals(classPath) || thisClassName.contains(servicePlaylist.getOwnerName())) {
									playlist = servicePlaylist;
									showTrack(playlist.getCurrentIndex());
								}
							}
						}
					}
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the reference is dropped; the receivers stay registered until onStop.
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			// Marks the cache as bound even if getService returned null, so onStop still unbinds
			// it.
			audioCache = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheServiceBound = true;
			if (audioCache != null) {
				// Selects the same file name that onStop saves and that the LOADED broadcast is
				// matched against.
				audioCache.selectCacheFile("Podcast11543_cache.dat");
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						// Make sure the label text is in sync with the current item
						refreshStatus(item.getUri());
						if (audioService != null) {
							// When the service is on this exact track, its position wins and is
							// applied via setupSeekBar. Otherwise the bar shows the position saved
							// in the cache for this uri.
							boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist())
									&& audioService.getTrackIndex() == trackIndex;
							if (!isActive) {
								// If the audio service is not currently playing this track, we need
								// to reset the seek bar.
								restoreProgress(item.getUri());
							}
						}
						else {
							// The audio service isn't playing anything, so we just need to reset
							// the seek bar.
							restoreProgress(item.getUri());
						}
					}
					updateMenuVisibility();
				}
			}
		}
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			cacheServiceBound = false;
			audioCache = null;
		}
	};
	
	/**
	 * BlinkTimer runs this while started. blinkState starts false, so the first run hides the
	 * label and the next one shows it. stopBlink forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		// Toggles the visibility of the timeCurrent label each time it runs
		@Override
		public void run() {
			if (timeCurrent != null) {
				if (blinkState) {
					timeCurrent.setVisibility(View.VISIBLE);
				}
				else {
					timeCurrent.setVisibility(View.INVISIBLE);
				}
				blinkState = !blinkState;
			}
		}
	});
	
	private boolean blinkState;

	@Override
	public void onBackPressed() {
		// The helper is told first, then the activity always finishes.
		LifecycleHelper.onBackPressed(this);
		// If we back out, get out
		finish();
	}

	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// Ids 11 to 19 match those added in onCreateContextMenu. When the cache is not bound,
		// download and delete fall back to start intents that carry the uri. Cancel has no
		// fallback and does nothing then.
		boolean retVal = true;
		
		switch (item.getItemId()) {
		case 11:
			// Download and play
			if (audioCache != null) {
				// The last argument is the autoplay flag: true here and false for item 12,
				// matching the AUTOPLAY extra in the intent fallback.
				audioCache.downloadFile(getCurrentUri(), false, true);
			}
			else {
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;
		case 12:
			// Download only
			if (audioCache != null) {
				audioCache.downloadFile(getCurrentUri(), false, false);
			}
			else {
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case 13:
			// Cancel download
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case 14:
			// Stream only
			startPlayback(AudioPlaybackMode.STREAM);
			break;
		case 15:
			// Play (from current position)
			startPlayback(playerType);
			break;
		case 16:
			// Pause
			if (isCurrentTrackActive()) {
				pausePlayback();
			}
			break;
		case 17:
			// Stop playback
			if (isCurrentPlaying()) {
				// Stop requires only that the service holds this playlist, not that it is on the
				// displayed track.
				Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case 18:
			// Rewind
			if (isCurrentPlaying()) {
				// Rewinds the service and zeroes the saved progress of the playlist's current
				// item, which is the one playing. The visible bar resets only when that is also
				// the displayed track.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						audioCache.setProgress(track.getUri(), 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case 19:
			// Delete
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			retVal = super.onContextItemSelected(item);
		}
		return retVal;
	}

	@Override
	public void onCreate(Bundle state) {
		// Wires views and titles only; the playlist is loaded and the track shown in onStart.
		super.onCreate(state);
		setContentView(R.layout.podcast_episode_podcast11543);
		
		TextView tv = (TextView)findViewById(R.id.status_text);
		if (tv != null) {
			// A parse failure throws IllegalArgumentException, and the label then keeps its layout
			// color.
			try {
				tv.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException ex) {
				// Setting the text color failed, so ignore it
			}
		}

		// Long-pressing the play, pause or button area opens the menu built in
		// onCreateContextMenu; a plain click goes to the listeners.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(playListener);
			registerForContextMenu(playButton);
		}
		
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(pauseListener);
			registerForContextMenu(pauseButton);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			registerForContextMenu(buttonsView);
		}
		
		if (iconResId == -1) {
			// The result is an index used as a title lookup key; -1 stays when nothing matches and
			// makes the title fall back to app_name.
			iconResId = ActivityUtils.findActivityIndex(this, "com.altaro.quranpak.Podcast11543");
		}
		
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			boolean showHome = true;
			ActivityUtils.setupActionBar(actionBar, showHome, labelHelper.getIcon(this, "list"));
  
			if (iconResId >= 0) {
				ActivityUtils.setTitle(actionBar, ActivityUtils.getTitle(this, iconResId));
			}
			else {
				ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
			}
		}
		
		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null) {
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11543_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null) {
			// setBackgroundColor takes a packed ARGB int, so this sets the overlay's alpha and
			// color together.
			final int FROSTING_COLOR = 0x7F333333;
			frostingView.setBackgroundColor(FROSTING_COLOR);
		}
		
		if (state != null) {
			// The restored index is kept, and onStart shows it in preference to the intent's
			// TRACK_INDEX.
			trackIndex = state.getInt("Track");
			if (playlist != null && trackIndex != -1) {
				showTrack(trackIndex);
			}
		}
		if (playlist != null && trackIndex == -1) {
			Intent intent = getIntent();
			if (intent != null) {
				int index = intent.getIntExtra("TRACK_INDEX", -1);
				playlist = Podcast11543_PlaylistManager.getCurrentPlaylist();
				showTrack(index);
			}
		}
		
		LifecycleHelper.onCreate(this);
		
		// This makes the volume buttons control the music volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }
	
	/**
	 * Adds an item only when no item with that id is already in the menu. Group and order are
	 * always 0, so items appear in the order added.
	 */
	private static void addMenuItem(ContextMenu menu, int id, int titleId) {
		if (menu.findItem(id) == null) {
			menu.add(0, id, 0, titleId);
		}
	}
	
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		// Without a bound cache or a playlist only the header title is set.
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu == null) {
			return;
		}
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		if (audioCache == null ||
			playlist == null) {
			// Nothing to do
			return;
		}
		
		// A remote, uncached track gets download, cancel, stream, pause and stop entries. Any
		// other track gets play, pause and stop, or just play when the service is unbound. Rewind
		// and delete are decided afterwards for every track.
		AudioItem item = playlist.getItem(trackIndex);
		if (item != null && item.isRemote() && !audioCache.isCached(getCurrentUri())) {
			if (downloadEnabled) {
				if (isDownloadable(getCurrentUri())) {
					addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
					addMenuItem(menu, 12, R.string.audio_context_menu_download);
				}
			}
			if (isDownloading(getCurrentUri())) {
				addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
			}
			
			// Streaming is offered only while the cache knows nothing busy or stored for the uri.
			// Example: state DOWNLOADED or PAUSED hides the stream entry; NONE or ERROR shows it.
			boolean isStreamable = true;
			String uri = getCurrentUri();
			if (audioCache != null) {
				CacheItem.CacheState state = audioCache.getStatus(uri);
				if (state == CacheItem.CacheState.STREAMING ||
					state == CacheItem.CacheState.DOWNLOADING ||
					state == CacheItem.CacheState.DOWNLOADED ||
					state == CacheItem.CacheState.PLAYING ||
					state == CacheItem.CacheState.PAUSED) {
					isStreamable = false;
				}
			}
			if (isStreamable) {
				addMenuItem(menu, 14, R.string.audio_context_menu_stream);
			}
				 
			// Both checks need the service to be on this playlist and track. isCurrentTrackActive
			// is true only with a bound service, so the calls after && cannot see a null
			// audioService.
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else if (audioService != null) {
			// Play is offered unless this exact track is already playing.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
			if (isCurrentTrackActive() && audioService.isPlaying()) {
				addMenuItem(menu, 16, R.string.audio_context_menu_pause);
			}
			if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
				addMenuItem(menu, 17, R.string.audio_context_menu_stop);
			}
		}
		else {
			// With no service isCurrentTrackActive is false, so the negation short-circuits before
			// isPlaying is called and play is always offered.
			if (!isCurrentTrackActive() || !audioService.isPlaying()) {
				addMenuItem(menu, 15, R.string.audio_context_menu_play);
			}
		}
		// Rewind appears whenever the bar shows a position past zero, whether that comes from the
		// service or from saved cache progress.
		if (seekBar != null && seekBar.getProgress() > 0) {
			addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
		}
		
		// Delete appears whenever the displayed track's uri is in the cache, whatever branch ran
		// above.
		if (audioCache.isCached(getCurrentUri())) {
			addMenuItem(menu, 19, R.string.audio_context_menu_delete);
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dlg;
		// Dialog id 0 is built by DialogFactory; any other id goes to the framework.
		switch (id) {
		case 0:
			dlg = DialogFactory.createDialog(this);
			break;
		default:
			dlg = super.onCreateDialog(id);
			break;
		}
		return dlg;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Captures the menu items that updateMenuVisibility and onPrepareOptionsMenu toggle later.
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		
		gotoTrackItem = menu.findItem(R.id.goto_current_track);
		
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		
		if (shareEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider =
						(ShareActionProvider)shareItem.getActionProvider();				
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				
				// Builds the shared text: title, then any of album, artist and formatted date in
				// parentheses, then a space and the uri. Example: "Ep 1 (Show, Ann, <date>)
				// <uri>". With none of them it is "Ep 1 <uri>". An unparsable date is left out.
				// With no playlist it is the activity title; with a playlist but no item it stays
				// empty.
				String albumTitle = "";
				String app_title = getTitle().toString();
				if (playlist != null) {
					AudioItem item = playlist.getItem(trackIndex);
					if (item != null) {
						String itemTitle = item.getTitle();
						
						String itemSubtitle = item.getAlbum();
						String itemArtist = item.getArtist();
						String itemDate = item.getDate();
						
						boolean hasSubtitle = itemSubtitle != null && itemSubtitle.length() > 0;
						boolean hasArtist = itemArtist != null && itemArtist.length() > 0;
						boolean hasDate = itemDate != null && itemDate.length() > 0;
						
						if (hasSubtitle || hasArtist || hasDate) {
							albumTitle = itemTitle + " (";
							if (hasSubtitle) {
								albumTitle += itemSubtitle;
								if (hasArtist) {
									albumTitle += ", " + itemArtist;
								}
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										albumTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasArtist) {
								albumTitle += itemArtist;
								if (hasDate) {
									Date date = DateParser.parse(itemDate);
									if (date != null) {
										albumTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
									}
								}
							}
							else if (hasDate) {
								Date date = DateParser.parse(itemDate);
								if (date != null) {
									albumTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							albumTitle += ")";
						}
						else {
							albumTitle = itemTitle;
						}
						
						albumTitle += " ";
						albumTitle += item.getUri();
					}
				}
				else {
					albumTitle = app_title;
				}
				
			    Intent shareIntent = new Intent(Intent.ACTION_SEND);
			    shareIntent.setType("text/plain");
			    // The composed text fills the listening_to string resource and is sent as plain
			    // text.
			    shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, albumTitle));
			    shareActionProvider.setShareIntent(shareIntent);
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		
		// Common items are added after the episode items, so they appear after them in the menu.
		ActivityUtils.addCommonMenuItems(inflater, menu, true);

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	protected void onDestroy() {
		// The helper and the framework are told first, then the background image's drawables are
		// released.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		// The new intent replaces the stored one. The manager's playlist is adopted when it is
		// non-null, and the display moves only when TRACK_INDEX is present.
		if (intent != null) {
			setIntent(intent);
			Playlist pl = Podcast11543_PlaylistManager.getCurrentPlaylist();
			if (pl != null) {
				playlist = pl;
			}
			int index = intent.getIntExtra("TRACK_INDEX", -1);
			if (index != -1) {
				showTrack(index);
			}
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean retVal = true;
		
		// Menu actions match the context menu handlers with the same names. Unknown ids go to
		// ActivityUtils first, then to the superclass.
		switch (item.getItemId()) {
		case R.id.stop:
			// Stop playback
			if (isCurrentPlaying()) {
				// Sends STOP whenever the service holds this playlist, whatever track is
				// displayed.
				Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;
		case R.id.download:
			if (audioCache != null) {
				audioCache.downloadFile(getCurrentUri(), false, false);
			}
			else {
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
		case R.id.cancel_download:
			if (audioCache != null) {
				audioCache.cancelDownload(getCurrentUri());
			}
			break;
		case R.id.goto_current_track:
			if (playlist != null) {
				// Jumps the display to the playlist's current index; -1 means nothing is current
				// and shows a toast.
				int index = playlist.getCurrentIndex();
				if (index != -1) {
					showTrack(index);
				}
				else {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
		case R.id.rewind:
			// Rewind
			if (isCurrentPlaying()) {
				// Same rewind as context item 18: the service and the playing item's saved
				// progress go to 0, and the bar follows only when this track is active.
				audioService.seekTo(0);
				if (audioCache != null && playlist != null) {
					AudioItem track = playlist.getCurrentItem();
					if (track != null) {
						audioCache.setProgress(track.getUri(), 0);
					}
				}
				if (getSeekBar() != null) {
					if (isCurrentTrackActive()) {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;
		case R.id.delete:
			if (audioCache != null) {
				audioCache.deleteCachedFile(getCurrentUri());
			}
			else {
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		default:
			retVal = ActivityUtils.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
		}
		return retVal;
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dlg) {
		super.onPrepareDialog(id, dlg);
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Goto is visible only when the service holds this playlist, some index is current, and it
		// differs from the displayed one. Example: displayed 2 and current 5 makes it visible;
		// current 2 hides it.
		if (gotoTrackItem != null) {
			if (playlist != null && audioService != null) {
				boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
				int playingIndex = playlist.getCurrentIndex();
				gotoTrackItem.setVisible(isActive && playingIndex != -1 && playingIndex != trackIndex);
			}
			else {
				gotoTrackItem.setVisible(false);
			}
		}
		
		boolean showMenu;
		// Download entries need downloading to be enabled, a bound cache and a playlist. Download
		// and cancel also need a remote track that is not already cached.
		if (downloadEnabled && audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			showMenu = currentTrack != null && currentTrack.isRemote() && !audioCache.isCached(uri);
			
			if (downloadItem != null) {
				downloadItem.setVisible(showMenu && isDownloadable(uri));
			}
			
			if (cancelDownloadItem != null) {
				// isDownloading counts QUEUED as well as DOWNLOADING.
				cancelDownloadItem.setVisible(showMenu && isDownloading(uri));
			}
			
			if (deleteItem != null) {
				// Delete depends only on whether the uri is cached, not on showMenu.
				deleteItem.setVisible(audioCache.isCached(getCurrentUri()));
			}
		}
		else {
			// Downloading is not active
			if (downloadItem != null) {
				downloadItem.setVisible(false);
			}
			if (cancelDownloadItem != null) {
				cancelDownloadItem.setVisible(false);
			}
			if (deleteItem != null) {
				deleteItem.setVisible(false);
			}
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
	public void onSaveInstanceState(Bundle state) {
		// Saved under the same "Track" key that onCreate reads back.
		super.onSaveInstanceState(state);
		state.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart() {
		// Loads the playlist, shows a track, reads the play mode, binds both services, registers
		// the receivers and syncs the bar. The flags and null checks let repeated starts skip work
		// already done.
		super.onStart();
		LifecycleHelper.onStart(this);
		
		if (playlist == null) {
			playlist = Podcast11543_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast11543_PlaylistManager.getCurrentPlaylist();
		}
		
		if (playlist != null) {
			// An index kept from an earlier start wins over the intent's TRACK_INDEX; the intent
			// is used only while trackIndex is -1.
			if (trackIndex != -1) {
				showTrack(trackIndex);
			}
			else {
				Intent intent = getIntent();
				if (intent != null) {
					int index = intent.getIntExtra("TRACK_INDEX", -1);
					if (index != -1) {
						showTrack(index);
					}
				}
			}
		}
		
		// Read on every start, so a change made in PodcastPreferences applies when this screen
		// returns.
		playerType = PodcastPreferences.getPlayMode(this);
		
		if (!audioServiceBound && !audioServiceBindRequested) {
			audioServiceBindRequested = true;
			Intent intent = new Intent("com.altaro.quranpak.audio.action.START", null, getApplicationContext(), AudioService.class);
			// The same player-type value 2 is sent with playback intents and checked by the
			// STATE_CHANGED handler.
			intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBindRequested) {
			cacheServiceBindRequested = true;
			Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}
		// A receiver is registered only while its field is null, and onStop nulls it after
		// unregistering, so each start and stop pair registers it once.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
			filter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			filter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			filter.addAction("com.altaro.quranpak.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (fileDownloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
			filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			
			fileDownloaderReceiver = new FileDownloaderReceiver();
			if (fileDownloaderReceiver != null) {
				registerReceiver(fileDownloaderReceiver, filter);
			}
		}
		if (audioCacheReceiver == null) {
			IntentFilter filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
			filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheReceiver = new AudioCacheServiceReceiver();
			if (audioCacheReceiver != null) {
				registerReceiver(audioCacheReceiver, filter);
			}
		}
		
		// Binding completes asynchronously, so right after a fresh bind audioService is still null
		// and this only finds the bar; onServiceConnected calls setupSeekBar again.
		setupSeekBar();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// Saves under the same cache file name selected on connect. If the cache is unbound, a
		// SAVE_CACHE intent asks the service to do it.
		if (audioCache != null) {
			audioCache.saveCache("Podcast11543_cache.dat");
		}
		else {
			Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.altaro.quranpak.extra.FILENAME", "Podcast11543_cache.dat");
			startService(intent);
		}
		// Unbinding happens before the receivers are removed, and each flag and reference is
		// cleared so onStart binds afresh.
		if (audioServiceBound || audioServiceBindRequested) {
			unbindService(audioServiceConnection);
			audioServiceBound = false;
			audioServiceBindRequested = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBindRequested) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceBindRequested = false;
			audioCache = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (fileDownloaderReceiver != null) {
			unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if (audioCacheReceiver != null) {
			unregisterReceiver(audioCacheReceiver);
			audioCacheReceiver = null;
		}
		
		// Cached views are dropped so the lazy getters find them again after the next start.
		statusText = null;
		seekBar = null;
		
		LifecycleHelper.onStop(this);
	}

	private void setStatusText(CacheItem.CacheState state) {
		// STOPPED and READY clear the label; every other state shows its own getLabel text.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			if (state == CacheItem.CacheState.STOPPED ||
				state == CacheItem.CacheState.READY) {
				statusText.setText("");
			}
			else {
				statusText.setText(state.getLabel(this));
			}
		}
	}

	private void startPlayback(AudioPlaybackMode mode) {
		// Nothing happens unless trackIndex is valid for the playlist. When bound, the service
		// gets this playlist and prepare() before the PLAY intent is sent; when unbound, only the
		// intent goes out.
		if (playlist != null && playlist.isValidIndex(trackIndex)) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setCacheEnabled(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null) {
				// Local files and live streams skip the mode and cache logic. They are sent
				// straight to the service with the bar position as SEEK_TO, and that position is
				// saved for the uri.
				if (item.isLocalFile()) {
					// The play mode does not apply to this item
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					// SEEK_TO is the bar's progress in milliseconds; it is 0 when there is no bar.
					int progress = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", progress);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), progress);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
					return;
				}
				
				if (item.isLiveStream()) {
					// The play mode does not apply to this item
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", progress);
					if (audioCache != null) {
						audioCache.setProgress(item.getUri(), progress);
					}
					setStatusText(CacheItem.CacheState.PLAYING);
					startAndBindService(intent);
					return;
				}
				
				// Disabled or non-remote items stop here without any message.
				if (item.isDisabled()) {
					// This item is not playable
					return;
				}
				
				if (!item.isRemote()) {
					// Only remote items are streamed or downloaded
					return;
				}
				
				// Remote items need the cache to pick between cached play, streaming and
				// downloading, so an unbound cache ends with a toast.
				if (audioCache == null) {
					Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					return;
				}
				
				if (audioCache.isCached(item.getUri())) {
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", progress);
					audioCache.setProgress(item.getUri(), progress);
					// A cached file normally shows PLAYING. It shows STREAMING only when the
					// service is already on this file and reports that it is streaming.
					if (audioService != null &&
							isCurrentFile(audioService.getCurrentItem().getUri())) {
						if (audioService.isStreaming()) {
							setStatusText(CacheItem.CacheState.STREAMING);
						}
						else {
							setStatusText(CacheItem.CacheState.PLAYING);
						}
					}
					else {
						setStatusText(CacheItem.CacheState.PLAYING);
					}
					startAndBindService(intent);
					return;
				}
					
				// The label reads STREAMING unless the service is already on this file and reports
				// local playback.
				if (mode == AudioPlaybackMode.STREAM) {
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					int progress = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", progress);
					audioCache.setProgress(item.getUri(), progress);
					if (audioService != null &&
						isCurrentFile(audioService.getCurrentItem().getUri())) {
						if (audioService.isPlayingLocal()) {
							setStatusText(CacheItem.CacheState.PLAYING);
						}
						else {
							setStatusText(CacheItem.CacheState.STREAMING);
						}
					}
					else {
						setStatusText(CacheItem.CacheState.STREAMING);
					}
					startAndBindService(intent);
				}
				else if (isDownloadable(item.getUri())) {
					// Any other mode downloads with autoplay true once external storage is
					// available. The bar position is saved first. A track that is not
					// downloadable, for example one already QUEUED, gets no action.
					String url = item.getUri();
					if (url != null && url.length() > 0) {
						if (CachePrefs.isExternalStorageAvailable()) {
							audioCache.setProgress(item.getUri(), getSeekPosition());
							// A false return means the download did not start, which shows a
							// toast.
							if (!audioCache.downloadFile(url, false, true)) {
								Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
							}
						}
						else {
							Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
						}
					}
				}		
			}
		}	
	}
	
	private void updateButtons(boolean isPlaying) {
		// The play and pause buttons always have opposite visibility, and the whole button area's
		// click goes to pause while playing and to play otherwise.
		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		
		if (buttonsView == null) {
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null) {
			buttonsView.setOnClickListener(isPlaying ? pauseListener : playListener);
		}

		if (playButton != null) {
			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton != null) {
			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
		}
	}
	
	private boolean isDownloadable(String uri) {
		// False without a cache. True for every state except QUEUED, DOWNLOADING, DOWNLOADED and
		// PLAYING. Example: NONE, CANCELLED, ERROR or STREAMING allow a download.
		boolean retVal = false;
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(uri);
			if (state != CacheItem.CacheState.QUEUED &&
				state != CacheItem.CacheState.DOWNLOADING &&
				state != CacheItem.CacheState.DOWNLOADED &&
				state != CacheItem.CacheState.PLAYING) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	private boolean isCurrentPlaying() {
		// Checks only that the service holds the same playlist; neither the track nor the playing
		// state matters.
		return audioService != null &&
		       playlist != null &&
		       playlist.isSamePlaylist(audioService.getPlaylist());
	}
	
	private boolean isDownloading(String uri) {
		// True only for QUEUED or DOWNLOADING, and false without a cache.
		boolean retVal = false;
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(uri);
			if (state == CacheItem.CacheState.QUEUED ||
				state == CacheItem.CacheState.DOWNLOADING) {
				retVal = true;
			}
		}
		return retVal;
	}
	
	private boolean isCurrentTrackActive() {
		// Like isCurrentPlaying, but the service's track index must also equal the displayed one.
		return audioService != null &&
			   playlist != null &&
			   playlist.isSamePlaylist(audioService.getPlaylist()) &&
			   audioService.getTrackIndex() == trackIndex;
	}
	
	private boolean isCurrentFile(String uri) {
		// Null and empty uris never match, so when getCurrentUri returns the empty string no
		// broadcast is treated as being for this screen.
		return uri != null &&
			   uri.length() > 0 &&
			   uri.equals(getCurrentUri());
	}
	
	private void pausePlayback() {
		// Same test as isCurrentTrackActive. The cache is marked PAUSED before the PAUSE intent is
		// sent, so a later status lookup already reads PAUSED.
		if (audioService != null &&
			playlist != null &&
			playlist.isSamePlaylist(audioService.getPlaylist()) &&
			audioService.getTrackIndex() == trackIndex) {
			if (audioCache != null) {
				audioCache.setStatus(getCurrentUri(), CacheItem.CacheState.PAUSED);
			}
			Intent intent = new Intent("com.altaro.quranpak.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}		
	}

	private void setStatusMessage(String statusMessage) {
		// Shows free text such as buffering or byte progress, in contrast to setStatusText, which
		// maps a cache state.
		if (statusText == null) {
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null) {
			statusText.setText(statusMessage);
		}
	}

	private int getSeekPosition() {
		// Returns milliseconds, the unit used by SEEK_TO and by saved cache progress.
		if (getSeekBar() != null) {
			return seekBar.getProgress();
		}
		return 0;
	}
	
	/**
	 * Turns player broadcasts into button, bar, label and blink updates, and follows track
	 * changes.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
				String s = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
				int playerId = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");
				
				// The display resets to stopped when the broadcast is from another player type,
				// there is no playlist or item, the playlist's current index is not the displayed
				// track, or the item differs. Example: showing track 3 while track 5 plays puts
				// the bar at 0 and shows play.
				if (playerId != 2 ||
					playlist == null ||
					item == null ||
					playlist.getCurrentIndex() != trackIndex ||
					!item.isSameItem(playlist.getCurrentItem())) {
					resetProgress();
					updateButtons(false);
					stopBlink();
				}
				else {
					// The STATE extra must be the exact name of a PlaybackState constant, or
					// valueOf throws.
					PlaybackState state = PlaybackState.valueOf(s);
					updateButtons(state == PlaybackState.Playing);
					if (state == PlaybackState.Playing) {
						setupSeekBar();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.PLAYING));
					}
					else if (state == PlaybackState.Paused) {
						startBlink();
						setStatusText(CacheItem.CacheState.PAUSED);
					}
					else if (state == PlaybackState.Stopped) {
						resetProgress();
						stopBlink();
						setStatusText(resolveCacheStatus(getCurrentUri(), CacheItem.CacheState.STOPPED));
					}
					else if (state == PlaybackState.Preparing) {
						stopBlink();
						if (playlist != null) {
							AudioItem track = playlist.getItem(trackIndex);
							if (track != null) {
								if (track.isRemote()) {
									if (audioCache == null || !audioCache.isCached(track.getUri())) {
										// This file is not in the cache, so we are buffering
										setStatusMessage(getString(R.string.buffering));
									}
								}
							}
						}
					}
					
					// The goto item is reconsidered only when playback starts.
					if (PlaybackState.valueOf(s) == PlaybackState.Playing) {
						updateGotoMenu();
					}
				}
			}
			else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action)) {
				// Only the displayed file's position is applied. It goes to the bar, the time
				// label and the cache, so it can be restored after leaving and returning.
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
				if (isCurrentFile(uri)) {
					int position = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					if (audioCache != null) {
						audioCache.setProgress(uri, position);
					}
				}
			}
			else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// "Now playing" text is not shown
			}
			else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action)) {
				// Follows the service to its new track unless that track is already displayed.
				int index = intent.getIntExtra("com.altaro.quranpak.extra.TRACK_INDEX", -1);
				if (index != trackIndex) {
					showTrack(index);
				}
			}
			else if ("com.altaro.quranpak.broadcast.ERROR".equals(action)) {
				// Errors are shown only while the service is bound.
				if (audioService != null) {
					setStatusText(CacheItem.CacheState.ERROR);
				}
			}
		}
	}
	
	/**
	 * Shows download progress and failures for the displayed uri only, and refreshes the menus
	 * after each.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS".equals(action)) {
				final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					final long progressBytes = intent.getLongExtra("com.altaro.quranpak.extra.PROGRESS_BYTES", 0);
					final long totalBytes = intent.getLongExtra("com.altaro.quranpak.extra.TOTAL_BYTES", 0);
					int progress;
					int max;
					// With a known total, both byte counts go through toProgressUnits so they
					// share one scale, and the bar hides once progress reaches max. With an
					// unknown total only the downloaded size is shown.
					if (totalBytes > 0) {
						setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
						progress = TimeFormatter.toProgressUnits(progressBytes);
						max = TimeFormatter.toProgressUnits(totalBytes);
						if (downloadProgress == null) {
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null) {
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
					}
					else {
						setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuVisibility();
				}
			}
			else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action)) {
				final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuVisibility();
				}
			}
			else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action)) {
				final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// A non-empty error message is shown inside error_message; otherwise the
					// generic ERROR label is used.
					String msg = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuVisibility();
				}
			}
		}
	}
	
	/**
	 * Keeps the label, progress bar and menus in step with cache events for the displayed uri, and
	 * starts playback when a download finishes with AUTOPLAY set.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
				// LOADED matters only for this screen's cache file, after which the menus are
				// refreshed.
				if (filename != null && filename.equals("Podcast11543_cache.dat")) {
					updateMenuVisibility();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					updateMenuVisibility();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					String status = intent.getStringExtra("com.altaro.quranpak.extra.STATUS");
					if (status != null) {
						// The STATUS extra must name a CacheState constant, or valueOf throws.
						CacheItem.CacheState state = CacheItem.CacheState.valueOf(status);
						setStatusText(state);
						updateMenuVisibility();
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
				"com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action)) {
				// A file that was already cached is handled like a finished download: the progress
				// bar is hidden and the menus are refreshed before the autoplay choice.
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					if (downloadProgress == null) {
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null) {
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuVisibility();
					boolean autoplay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
					if (autoplay) {
						Intent intent2 = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
						setStatusText(CacheItem.CacheState.PLAYING);
						if (uri != null && audioCache != null && playlist != null) {
							// -1 marks the case where no service is bound. Then only the status is
							// stored, otherwise the service's current position is stored together
							// with it.
							int progress = -1;
							if (audioService != null) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCache.setProgressStatus(uri, progress, CacheItem.CacheState.PLAYING);							
							}
							else {
								audioCache.setStatus(uri, CacheItem.CacheState.PLAYING);							
							}
						}
						// The PLAY intent carries the track index and player type but no SEEK_TO.
						intent2.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
						intent2.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
						startAndBindService(intent2);
					}
					else {
						// Without autoplay the label reads DOWNLOADED, and the cache records that
						// status in the same way.
						setStatusText(CacheItem.CacheState.DOWNLOADED);
						if (uri != null && audioCache != null && playlist != null) {
							int progress = -1;
							if (audioService != null) {
								progress = audioService.getPosition();
							}
							if (progress != -1) {
								audioCache.setProgressStatus(uri, progress, CacheItem.CacheState.DOWNLOADED);							
							}
							else {
								audioCache.setStatus(uri, CacheItem.CacheState.DOWNLOADED);							
							}
						}
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
				// Shows a deleted message and a toast, then after 4500 ms restores the label:
				// PLAYING or PAUSED from the service, otherwise the cache state. The menus are
				// refreshed at the same time.
				final String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null) {
			    		handler.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (audioService != null) {
									if (audioService.isPlaying()) {
										setStatusText(CacheItem.CacheState.PLAYING);
									}
									else if (audioService.isPaused()) {
										setStatusText(CacheItem.CacheState.PAUSED);
									}
									else if (audioCache != null) {
										setStatusText(audioCache.getStatus(getCurrentUri()));
									}
								}						
								else if (audioCache != null) {
									setStatusText(audioCache.getStatus(getCurrentUri()));
								}
								updateMenuVisibility();
							}
			    		}, 4500);
					}
					// The toast shows at once, independent of the delayed label restore.
					Toast.makeText(Podcast11543_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action)) {
				// A cancelled download shows the CANCELLED label; the progress bar is hidden by
				// the file downloader's own CANCELLED handler.
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					setStatusText(CacheItem.CacheState.CANCELLED);
					updateMenuVisibility();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0 && uri.equals(getCurrentUri())) {
					// Same message rule as the file downloader's ERROR handler.
					String msg = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
					if (msg != null && msg.length() > 0) {
						setStatusMessage(context.getString(R.string.error_message, msg));
					}
					else {
						setStatusText(CacheItem.CacheState.ERROR);
					}					
					updateMenuVisibility();
				}
			}
		}		
	}
	
	/**
	 * With no playlist or no item at trackIndex this returns the empty string. isCurrentFile and
	 * the receivers reject empty uris, so broadcasts are then ignored.
	 */
	private String getCurrentUri() {
		AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
		return item != null ? item.getUri() : "";
	}
	
	/**
	 * Applies the saved position only when it is positive, so a track with no saved progress
	 * leaves the bar untouched.
	 */
	private void restoreProgress(String fileUri) {
		if (audioCache != null) {
			int progress = audioCache.getProgress(fileUri);
			if (progress > 0) {
				if (getSeekBar() != null) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
			}
		}
	}
	
	/**
	 * Without a bound cache the label is left unchanged.
	 */
	private void refreshStatus(String fileUri) {
		if (audioCache != null) {
			CacheItem.CacheState state = audioCache.getStatus(fileUri);
			setStatusText(state);
		}
	}
	
	/**
	 * The same intent is used for the start and for the bind, so the service gets the command even
	 * while no binding exists yet.
	 */
	private void startAndBindService(Intent intent) {
		// Start the service, then bind to it if not already bound
		startService(intent);
		// Binding is requested only while not bound. An already bound screen just resyncs the bar,
		// because onServiceConnected will not run again.
		if (!audioServiceBound) {
			audioServiceBindRequested = true;
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}
		else {
			// Make sure the seek bar is in sync with what's playing
			setupSeekBar();
		}
	}

	/**
	 * Visible only when the service plays this playlist and its current index differs from the
	 * displayed track.
	 */
	private void updateGotoMenu() {
		if (gotoTrackItem != null) {
			boolean showGotoTrack = gotoTrackItem.isVisible();
			boolean shouldShow = audioService != null &&
								  trackIndex != -1 &&
								  isCurrentPlaying() &&
								  (playlist == null || playlist.getCurrentIndex() != trackIndex);
			// The menu is rebuilt only when the visibility actually changes.
			if (showGotoTrack != shouldShow) {
				gotoTrackItem.setVisible(shouldShow);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Finds the label lazily; no label means the text is dropped.
	 */
	private void setTotalTime(String formatTime) {
		if (timeTotal == null) {
			timeTotal = (TextView)findViewById(R.id.time_total);
		}
		if (timeTotal != null) {
			timeTotal.setText(formatTime);
		}
	}

	/**
	 * Applies the cache-based menu rules at runtime and calls invalidateOptionsMenu only when an
	 * item's visibility really changed. Without a cache or playlist all three items are hidden.
	 */
	private void updateMenuVisibility() {
		boolean invalidate = false;
		if (audioCache != null && playlist != null) {
			String uri = getCurrentUri();
			AudioItem currentTrack = playlist.getItem(trackIndex);
			boolean showMenu = currentTrack != null && currentTrack.isRemote() && !audioCache.isCached(uri);
			
			if (downloadItem != null) {
				boolean isDownloadItemVisible = downloadItem.isVisible();
				boolean shouldShowDownload = showMenu && isDownloadable(uri);
				
				if (isDownloadItemVisible != shouldShowDownload) {
					downloadItem.setVisible(shouldShowDownload);
					invalidate = true;
				}
			}
			
			if (cancelDownloadItem != null) {
				boolean isCancelDownloadVisible = cancelDownloadItem.isVisible();
				// Cancel is shown here only while the state is DOWNLOADING.
				boolean shouldShowCancelDownload = showMenu && audioCache.getStatus(uri) == CacheItem.CacheState.DOWNLOADING;
				
				if (isCancelDownloadVisible != shouldShowCancelDownload) {
					cancelDownloadItem.setVisible(shouldShowCancelDownload);
					invalidate = true;
				}
			}
			
			if (deleteItem != null) {
				boolean isDeleteVisible = deleteItem.isVisible();
				// Delete depends only on whether the uri is cached, as in onPrepareOptionsMenu.
				boolean shouldShowDelete = audioCache.isCached(getCurrentUri());
				
				if (isDeleteVisible != shouldShowDelete) {
					deleteItem.setVisible(shouldShowDelete);
					invalidate = true;
				}
			}
		}
		else {
			// With no cache or playlist, each item that is still visible is hidden, which marks
			// the menu for a rebuild.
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
		if (invalidate) {
			invalidateOptionsMenu();
		}
	}

	
	/**
	 * Finds the label lazily; the blinker toggles the same field.
	 */
	private void setCurrentTime(String formatTime) {
		if (timeCurrent == null) {
			timeCurrent = (TextView)findViewById(R.id.time_current);
		}
		if (timeCurrent != null) {
			timeCurrent.setText(formatTime);
		}
	}

	/**
	 * Finds the bar without getSeekBar but caches it the same way, then shows 0:00.
	 */
	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		
		setCurrentTime("0:00");
	}
	
	/**
	 * Polls the service once a second while it plays. It updates the bar only when the service is
	 * on this playlist and track, and stops rescheduling once playback stops or the bar or service
	 * is gone.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (seekBar == null || audioService == null) {
				return;
			}

			// Paused playback still gets one refresh, so the bar shows where it stopped.
			if (audioService.isPlaying() || audioService.isPaused()) {
				boolean isService = false;
				if (playlist != null) {
					Playlist pl = audioService.getPlaylist();
					if (playlist.isSamePlaylist(pl)) {
						if (audioService.getTrackIndex() == trackIndex) {
							isService = true;
						}
					}
				}
				
				if (isService) {
					// Update the progress display
					int progress;
					if (audioService != null) {
						progress = audioService.getPosition();
					}
					else {
						progress = 0;
					}
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}							
			}
			// Only the playing state reposts the runnable on the bar, which ends the loop on pause
			// or stop.
			if (audioService.isPlaying()) {			
				seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	
	/**
	 * Always looks up the bar again. With a prepared service on this track, the max, position and
	 * total come from the service; otherwise the position saved in the cache is shown. It then
	 * installs the drag listener and sets the buttons.
	 */
	private void setupSeekBar() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null && audioService != null) {
			boolean isService = false;
			if (playlist != null) {
				Playlist pl = audioService.getPlaylist();
				if (playlist.isSamePlaylist(pl)) {
					if (audioService.getTrackIndex() == trackIndex) {
						isService = true;
					}
				}
			}			
			
			// Duration and position from the service are in milliseconds, the same unit showTrack
			// gets by multiplying item seconds by 1000.
			if (audioService.isPrepared() && isService) {
				seekBar.setMax(audioService.getDuration());
				int progress;
				if (audioService != null) {
					progress = audioService.getPosition();
				}
				else {
					progress = 0;
				}
				if (progress > 0) {
					seekBar.setProgress(progress);
					setCurrentTime(TimeFormatter.formatMillis(progress));
				}
				else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0) {
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else {
					setTotalTime("0:00");
				}
				
				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else {
				// If the service is not on this track, the saved progress for the displayed uri is
				// shown. Without a cache or item the bar goes to 0 and the time label is left
				// unchanged.
				AudioItem item = null;
				if (playlist != null) {
					item = playlist.getItem(trackIndex);
				}
				if (audioCache != null && item != null) {
					int progress = audioCache.getProgress(item.getUri());
					if (progress > 0) {
						seekBar.setProgress(progress);
						setCurrentTime(TimeFormatter.formatMillis(progress));
					}
					else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else {
					seekBar.setProgress(0);
				}
			}

			// Only user drags are handled; programmatic setProgress calls report fromUser as false
			// and are ignored.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar2, int progress, boolean fromUser) {
					if (fromUser && audioService != null) {
						boolean isService = false;
						if (playlist != null) {
							Playlist pl = audioService.getPlaylist();
							if (playlist.isSamePlaylist(pl)) {
								if (audioService.getTrackIndex() == trackIndex) {
									isService = true;
								}
							}
						}						
						// The service seeks only when it is on this playlist and track.
						if (isService) {
							audioService.seekTo(progress);
						}
						// The label and the saved progress always follow the drag, so a later
						// startPlayback sends that position as SEEK_TO.
						setCurrentTime(TimeFormatter.formatMillis(progress));
						if (audioCache != null) {
							audioCache.setProgress(getCurrentUri(), progress);
						}
					}
				}
				
				@Override
				public void onStartTrackingTouch(SeekBar seekBar2) {
				}
				
				@Override
				public void onStopTrackingTouch(SeekBar seekBar2) {
				}
			});
			
			// The pause button shows only when the service is playing this exact track.
			updateButtons(audioService.isPlaying() && isService);
		}
	}
	
	/**
	 * Only starts the timer; the label's visibility then alternates on each run.
	 */
	private void startBlink() {
		if (blinker != null) {
			blinker.start();
		}
	}

	/**
	 * Does nothing until the time label has been found. Otherwise it stops the timer and makes the
	 * label visible, so it is never left hidden after pausing.
	 */
	private void stopBlink() {
		if (blinker != null && timeCurrent != null) {
			blinker.stop();
			timeCurrent.setVisibility(View.VISIBLE);
		}
	}
}
