/*
 * Shows one podcast episode from a playlist and drives its playback, download, deletion and
 * sharing through two bound services: an audio player and an audio cache. onStart takes the
 * playlist from Podcast11545_PlaylistManager, binds both services and registers three broadcast
 * receivers. onStop saves the cache file, unbinds and unregisters, so service calls in between
 * check for a service reference that is still null. playTrack renders the episode at trackIndex,
 * while the connection callbacks and receivers keep the buttons, seek bar, elapsed time and status
 * line in step with the services. User actions call a service directly when it is bound, or send
 * it a start intent when it is not.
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
 * Views are looked up lazily and found again after onStop nulls some of them. The service
 * references are null whenever their binding is down, so methods test them before use.
 */
public class Podcast11545_Episode extends SherlockActivity
{
	// Set to true to enable downloading, false to disable
	private static boolean downloadEnabled = true;

	// Set to true to enable share functionality, false to disable
	private boolean shareEnabled = false;
	
	// The playback mode used when play is pressed (read from the preferences)
	private AudioPlaybackMode playerMode = AudioPlaybackMode.STREAM;
	
	// The theme resources (icons etc)
	private static ActivityUtils.ActionBarIconHelper themeHelper = new ActivityUtils.ActionBarIconHelper();

	// Receivers for notifications from the audio service and caching service  
	private AudioServiceReceiver audioReceiver;
	/**
	 * The three receivers are created and registered in onStart, then unregistered and set back to
	 * null in onStop. A null field therefore means the receiver is not registered, which keeps
	 * each register call paired with exactly one unregister call.
	 */
	private FileDownloaderReceiver downloaderReceiver;
	private AudioCacheServiceReceiver cacheReceiver;

	// Timer used to blink the elapsed time while playback is paused
	private boolean blinkVisible;
	/**
	 * Each tick toggles the elapsed-time label between visible and hidden, and blinkVisible holds
	 * the state the next tick applies. startBlinking runs the timer while the shown track is
	 * paused; stopBlinking stops it and forces the label visible again.
	 */
	private BlinkTimer blinker = new BlinkTimer(new Runnable()
	{
		@Override
		public void run()
		{
			// The label is only found by setCurrentTime on first use, so a tick that comes before
			// then does nothing.
			if (currentTimeText != null)
			{
				if (blinkVisible)
				{
					currentTimeText.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeText.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	// Handler used for delayed status updates
	private final Handler handler = new Handler();

	// Runnable used to update the progress once a second while playing
	private Runnable progressUpdater = new Runnable()
	{
		// Refreshes the display only while the service is playing or paused. The position is
		// applied only when the service's playlist and track index match the shown track, so
		// another track's playback never moves this seek bar.
		@Override
		public void run()
		{
			if ((seekBar != null) && (audioService != null) &&
					(audioService.isPlaying() || audioService.isPaused()))
			{
				boolean ourSong = playlist != null ? 
						playlist.isSamePlaylist(audioService.getPlaylist()) : false;
				boolean isCurrentSong = 
					ourSong && (audioService.getTrackIndex() == trackIndex);
				if (isCurrentSong)
				{
					int position = audioService.getPosition();
					// A zero or negative position is shown as the start of the track, with the
					// seek bar at 0 and the time as 0:00.
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				// The runnable reposts itself on the seek bar only while playing, so a pause or
				// stop ends the loop. setupSeekBar starts the loop again once playback resumes.
				if (audioService.isPlaying())
				{
					// Update again in a second if it's still playing
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};

	// Flags to remember whether each service is bound to the player
	private boolean audioServiceBound;
	/**
	 * The Binding flag is set when bindService is called, and the Bound flag once the connection
	 * arrives. onStart binds only when both flags are false. onStop unbinds when either is true,
	 * because a bind that is still pending must also be released.
	 */
	private boolean audioServiceBinding;
	private boolean cacheServiceBound;
	private boolean cacheServiceBinding;

	// Keep track of the playlist, and current track index
	int titleResId = -1;
	/**
	 * The playlist position on screen, or -1 when no track is shown. playTrack changes it only for
	 * an index the playlist returns an item for, and onSaveInstanceState stores it under "Track".
	 */
	private int trackIndex = -1;
	/**
	 * Taken from Podcast11545_PlaylistManager. It is swapped for the audio service's own instance
	 * when the two match, or when the service already holds a playlist this activity owns.
	 */
	private Playlist playlist;

	// TextView used to show the status of the file
	private TextView statusText;

	// TextView used to show the elapsed time
	private TextView currentTimeText;

	// TextView used to show the total time
	private TextView totalTimeText;

	// SeekBar used to show the seek position and allow the user to seek within the track 
	private SeekBar seekBar;
	
	// View that shows the background image
	private ImageView backgroundImage;

	// Buttons used to indicate playing and paused states
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * The container also gets a click listener, which setPlayPauseVisible swaps between play and
	 * pause. A tap anywhere on it does what the visible button does, and a long press opens the
	 * context menu.
	 */
	private View buttonsView;

	// ProgressBar used to show download progress
	private ProgressBar downloadProgress;
	
	// Listeners used to set the button action to play or pause
	private PlayClickListener playClickListener = new PlayClickListener();
	/**
	 * One instance of each listener is kept, so switching between play and pause only changes
	 * which reference is set on the buttons view.
	 */
	private PauseClickListener pauseClickListener = new PauseClickListener();

	// Menu items that are changed when the state changes
	private MenuItem goToTrackItem;
	/**
	 * These stay null until onCreateOptionsMenu has run, so updateMenuItems,
	 * updateOptionsMenuVisibility and onPrepareOptionsMenu check them before changing visibility.
	 */
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;

	// References to the services
	private AudioService audioService;
	/**
	 * Set in the connection callbacks and cleared on disconnect or in onStop. While cacheService
	 * is null, download, delete and save requests are sent to AudioCacheService as start intents
	 * instead of method calls.
	 */
	private AudioCacheService cacheService;
	
	// Service connection used for binding to the AudioService
	private ServiceConnection audioConnection = new ServiceConnection()
	{
		// Decides which playlist wins once the player is bound. An empty service takes ours. A
		// matching service playlist replaces ours. A different one is replaced only when idle.
		// With no playlist of our own, the activity may adopt the one the service is already
		// playing.
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			audioService = (AudioService)((ServiceBinder)binder).getService();
			if (audioService != null)
			{
				audioServiceBound = true;
				setupSeekBar();
				if (playlist != null)
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// A service with no playlist, or an empty one, gets ours and is prepared, so a
					// later play intent can refer to trackIndex within it.
					if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
					{
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					else
					{
						// When the contents match, keeping the service's instance makes later
						// isSamePlaylist checks compare against the object the service actually
						// holds.
						if (playlist.matches(servicePlaylist))
						{
							// The service already holds the same playlist, so use its instance
							playlist = servicePlaylist;
						}
						else
						{
							// Another playlist that is preparing, playing or paused is left alone,
							// so playback started elsewhere is not interrupted just by opening
							// this screen.
							AudioService.PlaybackState state = servicePlaylist.getPlaybackState();
							if ((state != AudioService.PlaybackState.Preparing) && (state != AudioService.PlaybackState.Playing) &&
								(state != AudioService.PlaybackState.Paused))
							{
								// Replace the playlist if not playing or paused
								audioService.setPlaylist(playlist);
								audioService.prepare();
							}
						}
					}
					// The menu is rebuilt so onPrepareOptionsMenu can recompute the go-to-track
					// item against the playlist the service now holds.
					invalidateOptionsMenu();
					// The elapsed time blinks only when the playlist's current index is the shown
					// track, the service is paused, and both sides refer to the same item.
					if ((audioService != null) && (playlist.getCurrentIndex() == trackIndex))
					{
						// If paused and the track is the same one as ours, blink
						// the time display
						if (audioService.playbackState == AudioService.PlaybackState.Paused)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if ((currentItem != null) && currentItem.isSameItem(audioService.getCurrentItem()))
							{
								startBlinking();
							}
						}
					}
				}
				else
				{
					Playlist servicePlaylist = audioService.getPlaylist();
					// This branch runs only when no playlist was supplied. A non-empty service
					// playlist with player type 2, the same type this activity sends when binding
					// and playing, is a candidate to show.
					if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
					{
						// The user hasn't selected a track, but there is one playing already,
						// so select that one
						String activityName = Podcast11545_Episode.this.getClass().getName();
						// The playlist is adopted only if this class's full name equals its owner
						// class name or contains its owner name. Otherwise the screen stays empty.
						// Once adopted, playTrack shows the service's current index.
						if (activityName.equals(servicePlaylist.getOwnerClassName()) || 
								activityName.contains(servicePlaylist.getOwnerName()))
							// Only set the playlist if we're one of the activities
							// that "owns" it
						{
							playlist = servicePlaylist;
							playTrack(playlist.getCurrentIndex());
						}
					}
				}
			}
		}

		// Called when the service connection is lost. The Binding flag is left set, so onStop
		// still calls unbindService for this connection.
		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			audioServiceBound = false;
			audioService = null;
		}
	};
	
	// Service connection used for binding to the AudioCacheService
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder)
		{
			cacheService = (AudioCacheService)((ServiceBinder)binder).getService();
			cacheServiceBound = true;
			if (cacheService != null)
			{
				// Loads the per-podcast cache file. The same name is saved in onStop and is
				// checked by the LOADED broadcast before menu items are refreshed.
				cacheService.selectCacheFile("Podcast11545_cache.dat");
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						// Status and stored progress can only be read once the cache is bound, so
						// the shown track's display is completed here.
						updateStatusFor(currentItem.getUri());
						if (audioService != null)
						{
							// If we're not playing this file or playlist, update
							// the progress for this item (otherwise playback is
							// already updating the progress)
							boolean playlistSelected = playlist.isSamePlaylist(audioService.getPlaylist()) && 
									(audioService.getTrackIndex() == trackIndex);
							if (!playlistSelected)
								updateProgressFor(currentItem.getUri());
						}
						else
						{
							// If there is no service, just update the progress
							updateProgressFor(currentItem.getUri());
						}
					}
					// Download, cancel and delete visibility all depend on cache state, which was
					// unknown before this connection.
					updateMenuItems();
				}
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName name)
		{
			cacheServiceBound = false;
			cacheService = null;
		}
	};

	/**
	 * Builds the views, wires the buttons and action bar, and resolves the initial track. Binding
	 * and receiver registration wait for onStart, which runs after this on every start.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.podcast_episode_podcast11545);
		
		// If ColorParser rejects the string, the exception is ignored and the status text keeps
		// its layout color.
		TextView statusView = (TextView)findViewById(R.id.status_text);
		if (statusView != null)
		{
			try
			{
				statusView.setTextColor(ColorParser.parseColor("#bebebe"));
			}
			catch (IllegalArgumentException e)
			{
			}
		}
		
		playButton = (ImageButton)findViewById(R.id.play);
		if (playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			// Registering the play and pause buttons and their container lets a long press open
			// the menu built by onCreateContextMenu.
			registerForContextMenu(playButton);
		}
		pauseButton = (ImageButton)findViewById(R.id.pause);
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		buttonsView = findViewById(R.id.buttons);
		if (buttonsView != null)
		{
			registerForContextMenu(buttonsView);
		}
		
		// Setup Action Bar
		if (titleResId == -1)
			titleResId = ActivityUtils.findActivityIndex(this, "com.altaro.quranpak.Podcast11545");
		final ActionBar actionBar = getSupportActionBar();
		if (actionBar != null)
		{
			ActivityUtils.setupActionBar(actionBar, true,
					themeHelper.getIcon(this, "list"));
			if (titleResId >= 0)
			{
				ActivityUtils.setTitle(actionBar, ActivityUtils.getTitle(this, titleResId));
			}
			else
			{
				ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
			}
		}

		backgroundImage = (ImageView)findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			// Loaded from a drawable resource. onDestroy clears it again to release the image.
			ImageLoader.loadImage(backgroundImage, getResources(),
								R.drawable.podcast11545_background_image);
		}
		View frostingView = findViewById(R.id.background_frosting);
		if (frostingView != null)
			frostingView.setBackgroundColor(0x7f333333);
	
		// Only the track index is restored here. onStart re-renders it with playTrack once the
		// playlist is available.
		if (savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if (playlist != null)
			{
				if (trackIndex != -1)
					playTrack(trackIndex);
			}
		}

		// Take the playlist from the PlaylistManager
		if (playlist != null)
		{
			// Without a restored index, the index and playlist come from the launching intent's
			// TRACK_INDEX extra and the playlist manager.
			if (trackIndex == -1)
			{
				// If we have not been restoring, set the track index to the
				// one specified in the intent
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					playlist = Podcast11545_PlaylistManager.getCurrentPlaylist();
					playTrack(trackIndex);
				}
			}
		}
		// Volume keys pressed on this screen adjust the music stream rather than the ringer.
		LifecycleHelper.onCreate(this);
		
		// Make sure that media volume buttons will control the media stream
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
	}
	
	/**
	 * Dialog id 0 is built by DialogFactory; any other id is passed to the framework.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
		case 0:
			dialog = DialogFactory.createDialog(this);
			break;
		
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}
	
	/**
	 * Caches the four menu items that the update methods toggle. When sharing is on, it also
	 * builds a plain-text share intent describing the shown episode. The common menu items are
	 * added last.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		// shareEnabled starts false and is never changed here, so the share item is removed from
		// the inflated menu.
		if (shareEnabled)
		{
			// Get the share provider
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				ShareActionProvider shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
		
				// Build the location description
				String msg = "";
				String podcastTitle = getTitle().toString();
				if (playlist != null)
				{
					AudioItem currentItem = playlist.getItem(trackIndex);
					if (currentItem != null)
					{
						String title = currentItem.getTitle();
						String artist = currentItem.getArtist();
						boolean haveArtist = (artist != null) && (artist.length() > 0);
						String podcastName = currentItem.getAlbum();
						boolean havePodcastName = (podcastName != null) && (podcastName.length() > 0);
						String dateString = currentItem.getDate();
						boolean haveDate = (dateString != null) && (dateString.length() > 0);
						// The message is the title, then any available artist, podcast name and
						// date in parentheses, then the URI. For example, "Ep 1", "Ann", no
						// podcast name and a parseable date give "Ep 1 (Ann, <date>) <uri>". With
						// none of the three, it is "Ep 1 <uri>".
						msg = title;
						if (haveArtist || havePodcastName || haveDate)
						{
							msg += " (";
							if (haveArtist)
							{
								msg += artist;
								if (havePodcastName)
									msg += ", " + podcastName;
								if (haveDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										msg += ", " + DateUtils.formatDateTime(this, date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (havePodcastName)
							{
								msg += podcastName;
								if (haveDate)
								{
									Date date = DateParser.parse(dateString);
									if (date != null)
										msg += ", " + DateUtils.formatDateTime(this, date.getTime(), 
												DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
								}
							}
							else if (haveDate)
							{
								Date date = DateParser.parse(dateString);
								if (date != null)
									msg += DateUtils.formatDateTime(this, date.getTime(), 
										DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
							}
							msg += ")";
						}
						msg += " ";
						msg += currentItem.getUri();
					}
				}
				else
				{
					// Without a playlist the activity title is shared. With a playlist but no item
					// at trackIndex, the message stays empty.
					msg = podcastTitle;
				}
		
				// Set the share intent from our plain text
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				// The message is placed in the listening_to string resource as its format argument
				// and sent as EXTRA_TEXT.
				shareIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, msg));
				shareActionProvider.setShareIntent(shareIntent);
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		// Common items are added after the episode items, and handleCommonMenuItem handles them in
		// onOptionsItemSelected.
		ActivityUtils.addCommonMenuItems(inflater, menu, true);
		return super.onCreateOptionsMenu(menu);
	}
	
	/**
	 * Returns true for every case handled here. Unknown ids are offered first to ActivityUtils and
	 * then to the framework.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
		// Jumps to the track the playlist marks as current. This is shown when the service plays a
		// different track than the one on screen.
		case R.id.goto_current_track:
			if (playlist != null)
			{
				int currentTrackIndex = playlist.getCurrentIndex();
				if (currentTrackIndex != -1)
				{
					playTrack(currentTrackIndex);
				}
				else
				{
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
			}
			else
			{
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
			break;
			
		case R.id.preferences:
			startActivity(new Intent(this, PodcastPreferences.class));
			break;

		// The second false passed to downloadFile asks for no autoplay, so the cache DOWNLOADED
		// broadcast only marks the file as downloaded.
		case R.id.download:
			// Download without playing
			if (cacheService != null)
			{
				cacheService.downloadFile(getCurrentUri(), false, false);
			}
			else
			{
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
			
		// Cancelling needs a bound cache service; without one the request is dropped.
		case R.id.cancel_download:
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			break;
			
		case R.id.delete:
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
			
		// Rewind seeks the service to 0 and clears the stored progress of the playlist's current
		// item. The seek bar resets only when the service is on the shown track.
		case R.id.rewind:
			if (isCurrentPlaying())
			{
				audioService.seekTo(0);
				if ((cacheService != null) && (playlist != null))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;

		// Stop goes through a STOP start intent. It is sent only when the service's playlist is
		// ours, whichever track it is on.
		case R.id.stop:
			if (isCurrentPlaying())
			{
				Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", 
											null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		default:
			if (!ActivityUtils.handleCommonMenuItem(this, item))
			{
				ret = super.onOptionsItemSelected(item);
			}
		}
		return ret;
	}
	
	/**
	 * Called before the menu shows. For example, with track 3 on screen while the service plays
	 * index 5 of this playlist, go-to-track is visible and selecting it shows track 5.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		if (goToTrackItem != null)
		{
			boolean visible;
			if ((playlist != null) && (audioService != null))
			{
				boolean currentPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				int trackIndex = playlist.getCurrentIndex(); 
				visible = currentPlaying && (trackIndex != -1) && (trackIndex != this.trackIndex);
			}
			else
				visible = false;
			goToTrackItem.setVisible(visible);
		}

		// Download and cancel apply only to a remote item that is not cached. Delete is shown for
		// any cached file. Without downloads, the cache or a playlist, all three are hidden.
		if (downloadEnabled && (cacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null) && currentItem.isRemote() && !cacheService.isCached(currentUri);
			if (downloadItem != null)
				downloadItem.setVisible(downloadable && canStartDownload(currentUri));
			if (cancelDownloadItem != null)
				cancelDownloadItem.setVisible(downloadable && isDownloading(currentUri));
			if (deleteItem != null)
				deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
		}
		else
		{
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
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
	}
	
	/**
	 * A reused activity receives the new TRACK_INDEX here. The playlist is refreshed only if the
	 * manager has one, and an index of -1 leaves the display unchanged.
	 */
	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
			this.setIntent(intent);
			Playlist currentPlaylist = Podcast11545_PlaylistManager.getCurrentPlaylist();
			if (currentPlaylist != null)
				this.playlist = currentPlaylist;
			int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
			if (trackIndex != -1)
			{
				playTrack(trackIndex);
			}
		}
	}
	
	/**
	 * The helper is notified before finish, so it sees the activity while it is still running.
	 */
	@Override
	public void onBackPressed()
	{
		LifecycleHelper.onBackPressed(this);
		finish();
	}
	
	/**
	 * Dropping the drawable and background lets the background image be freed along with the
	 * activity.
	 */
	@Override
	protected void onDestroy()
	{
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		
		// Release the resources used by the image
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	/**
	 * Builds the long-press menu. Remote files that are not cached get download, stream and cancel
	 * choices; other files get play. Pause and stop appear only for the shown track when the
	 * service is on it, and rewind and delete are added at the end.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		if (menu != null)
		{
			menu.setHeaderTitle(R.string.audio_context_menu_title);
	
			if ((cacheService != null) && (playlist != null))
			{
				AudioItem currentItem = playlist.getItem(trackIndex);
				// Local, asset and already cached items skip the download branch and go to the
				// plain play choices below.
				if ((currentItem != null) && currentItem.isRemote() && !cacheService.isCached(getCurrentUri()))
				{
					if (downloadEnabled && canStartDownload(getCurrentUri()))
					{
						addContextItem(menu, 11, R.string.audio_context_menu_download_and_play);
						addContextItem(menu, 12, R.string.audio_context_menu_download);
					}
					if (isDownloading(getCurrentUri()))
					{
						addContextItem(menu, 13, R.string.audio_context_menu_cancel_download);
					}
					String currentUri = getCurrentUri();
					// Streaming is offered only when the cache reports none of streaming,
					// downloading, downloaded, playing or paused for the file.
					boolean streamable = false;
					if (cacheService != null)
					{
						CacheState status = cacheService.getStatus(currentUri);
						streamable = (status != CacheState.STREAMING) &&
								(status != CacheState.DOWNLOADING) &&
								(status != CacheState.DOWNLOADED) &&
								(status != CacheState.PLAYING) &&
								(status != CacheState.PAUSED);
					}
					if (streamable)
					{
						addContextItem(menu, 14, R.string.audio_context_menu_stream);
					}
					if (isCurrentTrackPlaying() && audioService.isPlaying())
					{
						addContextItem(menu, 16, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
					{
						addContextItem(menu, 17, R.string.audio_context_menu_stop);
					}
				}
				else
				{
					// Play is hidden only while the shown track is actually playing, so a paused
					// track offers play again.
					if (audioService != null)
					{
						if (isCurrentTrackPlaying() && audioService.isPlaying())
						{
							// Do not show play when the track is playing
						}
						else
						{
							addContextItem(menu, 15, R.string.audio_context_menu_play);
						}
						if (isCurrentTrackPlaying() && audioService.isPlaying())
						{
							addContextItem(menu, 16, R.string.audio_context_menu_pause);
						}
						if (isCurrentTrackPlaying() && (audioService.isPlaying() || audioService.isPaused()))
						{
							addContextItem(menu, 17, R.string.audio_context_menu_stop);
						}
					}
					else
					{
						// Here audioService is null, so isCurrentTrackPlaying is false and play is
						// always added.
						if (isCurrentTrackPlaying() && audioService.isPlaying())
						{
							// Do not show play when the track is playing
						}
						else
						{
							addContextItem(menu, 15, R.string.audio_context_menu_play);
						}
					}
				}
				// Rewind appears only when the seek bar is past the start.
				if ((seekBar != null) && (seekBar.getProgress() > 0))
				{
					addContextItem(menu, 18, R.string.audio_context_menu_rewind);
				}
				if (cacheService.isCached(getCurrentUri()))
				{
					addContextItem(menu, 19, R.string.audio_context_menu_delete);
				}
			}
		}
	}

	/**
	 * An id already in the menu is skipped, so an action is never listed twice.
	 */
	private static void addContextItem(ContextMenu menu, int id, int resourceId)
	{
		if (menu.findItem(id) == null)
			menu.add(0, id, 0, resourceId);
	}
	
	/**
	 * Context ids: 11 download and play, 12 download, 13 cancel download, 14 stream, 15 play, 16
	 * pause, 17 stop, 18 rewind and 19 delete, as added by addContextItem.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item)
	{
		boolean ret = true;
		switch (item.getItemId())
		{
		// Play uses the preferred mode read in onStart, while stream always uses STREAM mode
		// regardless of that preference.
		case 15:
			// Play
			startPlayback(playerMode);
			break;

		case 14:
			// Stream
			startPlayback(AudioPlaybackMode.STREAM);
			break;

		case 16:
			// Pause
			if (isCurrentTrackPlaying())
			{
				pausePlayback();
			}
			break;

		case 13:
			// Cancel download
			if (cacheService != null)
			{
				cacheService.cancelDownload(getCurrentUri());
			}
			break;

		case 12:
			// Download without playing
			if (cacheService != null)
			{
				cacheService.downloadFile(getCurrentUri(), false, false);
			}
			else
			{
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
				startService(intent);
			}
			break;
			
		// The third argument true asks for autoplay. The cache's DOWNLOADED broadcast then carries
		// AUTOPLAY, and the receiver starts playback.
		case 11:
			// Download and play
			if (cacheService != null)
			{
				cacheService.downloadFile(getCurrentUri(), false, true);
			}
			else
			{
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", 
										null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
				startService(intent);
			}
			break;

		case 19:
			// Delete
			if (cacheService != null)
			{
				cacheService.deleteCachedFile(getCurrentUri());
			}
			else
			{
				Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", 
										null, getApplicationContext(), AudioCacheService.class);
				intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
				startService(intent);
			}
			break;
		
		case 17:
			// Stop
			if (isCurrentPlaying())
			{
				Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", 
											null, getApplicationContext(), AudioService.class);
				startService(intent);
			}
			break;

		case 18:
			// Rewind
			if (isCurrentPlaying())
			{
				audioService.seekTo(0);
				if ((cacheService != null) && (playlist != null))
				{
					AudioItem currentItem = playlist.getCurrentItem();
					if (currentItem != null)
						cacheService.setProgress(currentItem.getUri(), 0);
				}
				if (getSeekBar() != null)
				{
					if (isCurrentTrackPlaying())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
			}
			break;

		default:
			ret = super.onContextItemSelected(item);
		}
		return ret;
	}
	
	@Override
	protected void onPause()
	{
		// The helper is told before the superclass pauses, and in onResume it is told after the
		// superclass resumes.
		LifecycleHelper.onPause(this);
		super.onPause();
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * The key "Track" is read back in onCreate.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}
	
	/**
	 * Runs on every start. It refreshes the playlist and shown track, reads the play mode from
	 * preferences and binds both services, then registers the receivers. The seek bar is set up
	 * last, once all of that state is in place.
	 */
	@Override
	protected void onStart()
	{
		super.onStart();
		LifecycleHelper.onStart(this);
		// The playlist is taken from the manager only when none is held, so one adopted from the
		// service survives a stop and start.
		if (playlist == null)
		{
			// Retrieve the playlist from the PlaylistManager
			playlist = Podcast11545_PlaylistManager.getCurrentPlaylist();
			playlist = Podcast11545_PlaylistManager.getCurrentPlaylist();
		}
		if (playlist != null)
		{
			// A known index, whether restored or shown before a stop, is simply re-rendered.
			// Otherwise the launching intent's TRACK_INDEX is used.
			if (trackIndex != -1)
			{
				// Just update the view
				playTrack(trackIndex);
			}
			else
			{
				Intent intent = getIntent();
				if (intent != null)
				{
					int trackIndex = intent.getIntExtra("TRACK_INDEX", -1);
					if (trackIndex != -1)
					{
						playTrack(trackIndex);
					}
				}
			}
		}

		// Get the current play mode from the preferences
		playerMode = PodcastPreferences.getPlayMode(this);

		// Bind to the audio player and caching services
		if (!audioServiceBound && !audioServiceBinding)
		{
			// The Binding flag is set before bindService so that a second onStart before the
			// connection arrives does not bind twice.
			audioServiceBinding = true;
			Intent audioServiceIntent = new Intent("com.altaro.quranpak.audio.action.START", null, 
					getApplicationContext(), AudioService.class);
			// Player type 2 is the same value checked in onServiceConnected and in the
			// STATE_CHANGED receiver to recognise this activity's playback.
			audioServiceIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
			bindService(audioServiceIntent, audioConnection, BIND_AUTO_CREATE);
		}
		if (!cacheServiceBound && !cacheServiceBinding)
		{
			cacheServiceBinding = true;
			Intent cacheServiceIntent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, 
					getApplicationContext(), AudioCacheService.class);
			bindService(cacheServiceIntent, cacheConnection, BIND_AUTO_CREATE);
		}
		
		// Register receivers to get updates from the services
		if (audioReceiver == null)
		{
			// Audio service broadcasts cover state, position, track, now-playing text and errors.
			// The CATEGORY_DEFAULT entry matches the category on those broadcasts.
			IntentFilter audioServiceFilter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
			audioServiceFilter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			audioServiceFilter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			audioServiceFilter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			audioServiceFilter.addAction("com.altaro.quranpak.broadcast.ERROR");
			audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
			{
				registerReceiver(audioReceiver, audioServiceFilter);
			}
		}
		if (downloaderReceiver == null)
		{
			// FileDownloader broadcasts carry byte progress, cancellation and errors for the file
			// being downloaded.
			IntentFilter downloaderFilter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
			downloaderFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
			downloaderFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
			downloaderFilter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
			downloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
			{
				registerReceiver(downloaderReceiver, downloaderFilter);
			}
		}
		if (cacheReceiver == null)
		{
			// Cache broadcasts cover loading of the cache file, download start and finish, files
			// already cached, deletion, cancellation, errors and status changes.
			IntentFilter cacheFilter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
			cacheFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null)
			{
				registerReceiver(cacheReceiver, cacheFilter);
			}
		}
		// This runs again after binding because onStop nulled the seek bar, and the bound service
		// may already be playing.
		setupSeekBar();
	}
	
	/**
	 * Undoes onStart in reverse: the cache is saved first while the cache service may still be
	 * bound, then both services are unbound and the receivers unregistered.
	 */
	@Override
	protected void onStop()
	{
		super.onStop();
		
		// Save the cache information
		if (cacheService != null)
		{
			// Written under the same name selectCacheFile loads, so stored progress and statuses
			// carry over to the next start.
			cacheService.saveCache("Podcast11545_cache.dat");
		}
		else
		{
			Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", 
									null, getApplicationContext(), AudioCacheService.class);
			intent.putExtra("com.altaro.quranpak.extra.FILENAME", "Podcast11545_cache.dat");
			startService(intent);
		}
		
		// Unbind from services
		if (audioServiceBound || audioServiceBinding)
		{
			// Clearing both flags and the reference lets onStart bind afresh. Service calls in the
			// meantime see null and fall back to start intents.
			unbindService(audioConnection);
			audioServiceBound = false;
			audioServiceBinding = false;
			audioService = null;
		}
		if (cacheServiceBound || cacheServiceBinding)
		{
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceBinding = false;
			cacheService = null;
		}
		
		// Unregister receivers
		if (audioReceiver != null)
		{
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (downloaderReceiver != null)
		{
			unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (cacheReceiver != null)
		{
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		
		// statusText and the seek bar are found again on next use through setStatusText,
		// getSeekBar or setupSeekBar.
		statusText = null;
		seekBar = null;
		LifecycleHelper.onStop(this);
	}

	/**
	 * Shows the item at trackIndex: title, "x of y", relative date, description, status, duration
	 * and stored progress. It then matches buttons, blinking and status to the service's playback
	 * state. An index with no item changes nothing.
	 */
	private void playTrack(int trackIndex)
	{
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				this.trackIndex = trackIndex;
				
				String title = item.getTitle();
				String text = item.getDescription();
				String artist = "";
				String dateText;
				// A parseable date becomes a relative span with minute resolution, measured
				// against now. An unparseable one is shown as the raw string, and a missing one
				// hides the date view.
				if ((item.getDate() != null) && (item.getDate().length() > 0))
				{
					Date date = DateParser.parse(item.getDate());
					Date now = new Date();
					if (date != null)
						dateText = DateUtils.getRelativeTimeSpanString(
								date.getTime(), now.getTime(), 
								DateUtils.MINUTE_IN_MILLIS,
								DateUtils.FORMAT_ABBREV_MONTH | DateUtils.FORMAT_ABBREV_RELATIVE).toString();
					else
						dateText = item.getDate();
				}
				else
					dateText = "";
				TextView titleText = (TextView)findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(title);
				}
				TextView trackText = (TextView)findViewById(R.id.track_text); 
				if ((this.trackIndex != -1) && (playlist != null))
				{
					// The position is 1-based. For example, index 0 in a 12-item playlist passes 1
					// and 12 to the x_of_y resource.
					String xOfY = getString(R.string.x_of_y, 
							this.trackIndex + 1, playlist.size());
					if (trackText != null)
					{
						trackText.setText(xOfY);
						trackText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (trackText != null)
						trackText.setVisibility(View.GONE);
				}
				TextView dateTextView = (TextView)findViewById(R.id.date_text);
				if ((dateText != null) && (dateText.length() > 0))
				{
					if (dateTextView != null)
					{
						dateTextView.setText(dateText);
						dateTextView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (dateTextView != null)
						dateTextView.setVisibility(View.GONE);
				}
				TextView descriptionTextView = (TextView)findViewById(R.id.description_text); 
				if (descriptionTextView != null)
				{
					// A null description shows the no_description string instead.
					if (text != null)
						descriptionTextView.setText(text);
					else
						descriptionTextView.setText(getString(R.string.no_description));
				}
				TextView artistHeadingText = (TextView)findViewById(R.id.artist_heading);
				View artistHeadingLine = findViewById(R.id.artist_line);
				TextView artistText = (TextView)findViewById(R.id.artist_text);
				if (artist.length() > 0)
				{
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.VISIBLE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.VISIBLE);
					if (artistText != null)
					{
						artistText.setText(artist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeadingText != null)
						artistHeadingText.setVisibility(View.GONE);
					if (artistHeadingLine != null)
						artistHeadingLine.setVisibility(View.GONE);
					if (artistText != null)
						artistText.setVisibility(View.GONE);
				}

				// Update the status
				updateStatusFor(item.getUri());

				// Update total time and set seek bar range, then the stored progress within it
				if (item.getDuration() > 0)
				{
					// The item duration is in seconds and the seek bar works in milliseconds. For
					// example, 90 gives a maximum of 90000, matching the formatMillis positions
					// used elsewhere.
					setTotalTime(TimeFormatter.formatSeconds(item.getDuration()));
					if (getSeekBar() != null)
						seekBar.setMax(item.getDuration() * 1000);
				}
				// Stored progress is applied after the maximum is set, so it falls within the new
				// range.
				updateProgressFor(item.getUri());

				updateOptionsMenuVisibility();
				updateMenuItems();
				
				// The same state mapping is applied in the STATE_CHANGED receiver. The status
				// falls back to PLAYING or STOPPED only when the cache has no status (NONE) for
				// the file.
				if (audioService != null)
				{
					setPlayPauseVisible(audioService.isPlaying());
					AudioService.PlaybackState state = audioService.getPlaybackState();
					if (state == AudioService.PlaybackState.Playing)
					{
						// Show the player as playing
						setupSeekBar();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if (state == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (state == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if (state == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						
						// Show "Buffering..." if streaming
						if (playlist != null)
						{
							AudioItem itemToCheck = playlist.getItem(this.trackIndex);
							if ((itemToCheck != null) && itemToCheck.isRemote())
							{
								if ((cacheService == null) || 
									!cacheService.isCached(itemToCheck.getUri()))
								{
									// Buffering is shown only for a remote item that is not
									// cached, since only such an item must be fetched before it
									// plays.
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
				}
				
				String title2 = "Podcast (" + ActivityUtils.getTitle(this, titleResId) + ")";
			}
		}
	}

	/**
	 * Hands the playlist to the service, then picks a route. Assets, local files and cached remote
	 * files play on the device. In STREAM mode, uncached remote files stream. Otherwise a download
	 * with autoplay is started, and playback follows later from the DOWNLOADED broadcast. Disabled
	 * remote items, and the failure cases that show a toast, play nothing.
	 */
	private void startPlayback(AudioPlaybackMode playbackMode)
	{
		if ((playlist != null) && playlist.isValidIndex(trackIndex))
		{
			// Hand our playlist to the service
			if (audioService != null)
			{
				// Giving the service the playlist before the PLAY intent lets the TRACK_INDEX
				// extra refer to this playlist.
				audioService.setPlaylist(playlist);
				audioService.prepare();
				audioService.setCacheEnabled(true);
			}
			
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
			{
				boolean isPlayableOnDevice = false;
				boolean isPlayableByStreaming = false;
				boolean isLocalItem = false;
				if (item.isAsset())
				{
					isPlayableOnDevice = true;
					isLocalItem = true;
				}
				else if (item.isLocalFile())
				{
					isPlayableOnDevice = true;
					isLocalItem = true;
				}
				else if (!item.isDisabled() && item.isRemote())
				{
					if (cacheService != null)
					{
						if (cacheService.isCached(item.getUri()))
						{
							// The item is already on the device, so play it
							isPlayableOnDevice = true;
						}
						else if (playbackMode == AudioPlaybackMode.STREAM)
						{
							// The item is not on the device, but we're streaming
							isPlayableByStreaming = true;
						}
						else if (canStartDownload(item.getUri()))
						{
							// The download route needs a non-empty URL and external storage.
							// Either failure ends with a toast or nothing.
							String fileUrl = item.getUri();
							if ((fileUrl != null) && (fileUrl.length() > 0))
							{
								if (CachePrefs.isExternalStorageAvailable())
								{
									// Remember the seek position
									cacheService.setProgress(item.getUri(), getSeekPosition());
									
									// External storage usable, so start the file download
									if (!cacheService.downloadFile(fileUrl, false, true))
									{
										Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									}
								}
								else
								{
									// Can't download to external storage
									Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
								}
							}
						}
					}
					else
					{
						// Caching not available
						Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
					}
				}
				// Both play routes send the same PLAY intent with track index, player type 2 and
				// seek position. The stored progress is updated to that position, and only the
				// status label differs.
				if (isPlayableOnDevice)
				{
					// The item can be played on the device, so do it
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, 
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPosition);
					if (cacheService != null)
						cacheService.setProgress(item.getUri(), seekPosition);
					
					// The label reads STREAMING when the service is already streaming this same
					// remote file, and PLAYING otherwise.
					if (!isLocalItem && (audioService != null) &&
							isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming())
					{
						setStatusText(CacheState.STREAMING);
					}
					else
					{
						setStatusText(CacheState.PLAYING);
					}
					// The PLAY intent is also used for binding, so a not-yet-bound service gets
					// connected and the seek bar is set up from it.
					startAndBindService(intent);
				}
				else if (isPlayableByStreaming)
				{
					// The item has not been downloaded, so stream it
					Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, 
							getApplicationContext(), AudioService.class);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					int seekPosition = getSeekPosition();
					intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPosition);
					// cacheService is not null here, because the streaming flag is set only inside
					// the branch that checked it.
					cacheService.setProgress(item.getUri(), seekPosition);

					if (audioService != null)
					{
						// A file the service already plays from local storage is labelled PLAYING
						// even in the streaming route.
						if (isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal())
						{
							setStatusText(CacheState.PLAYING);
						}
						else
						{
							setStatusText(CacheState.STREAMING);
						}
					}
					else
					{
						setStatusText(CacheState.STREAMING);
					}
					startAndBindService(intent);
				}
			}
		}
	}

	/**
	 * Acts only when the service is on this playlist and track. The cache entry is marked PAUSED
	 * before the PAUSE intent goes out, so the status there does not lag behind playback.
	 */
	private void pausePlayback()
	{
		if ((audioService != null) && (playlist != null) && 
				playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.getTrackIndex() == trackIndex))
		{
			if (cacheService != null)
				cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
			Intent intent = new Intent("com.altaro.quranpak.audio.action.PAUSE", null, 
										getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}

	/**
	 * True when the service holds this playlist, on any track and in any playback state.
	 */
	private boolean isCurrentPlaying()
	{
		return (audioService != null) && 
				(playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Adds a check that the service's track index is the shown one. It does not check whether
	 * audio is actually playing.
	 */
	private boolean isCurrentTrackPlaying()
	{
		return (audioService != null) && 
				(playlist != null) && 
				(playlist.isSamePlaylist(audioService.getPlaylist())) &&
				(audioService.getTrackIndex() == trackIndex);
	}

	/**
	 * Null or empty URLs never match. Otherwise the URL must equal the shown item's URI.
	 */
	private boolean isCurrentFile(String fileUrl)
	{
		return ((fileUrl != null) && (fileUrl.length() > 0) && 
				fileUrl.equals(getCurrentUri()));
	}

	/**
	 * 
	 * @return	true if the specified file is downloading or queued to download,
	 * false if not
	 */
	private boolean isDownloading(String fileUrl)
	{
		// With no cache service bound, the answer is always false.
		boolean downloading = false;
		if (cacheService != null)
		{
			CacheState status = cacheService.getStatus(fileUrl);
			if ((status == CacheState.QUEUED) || (status == CacheState.DOWNLOADING))
			{
				downloading = true;
			}
		}
		return downloading;
	}

	/**
	 * 
	 * @return	true if the specified file can be downloaded, false if the
	 * caching service is not bound or the file is already queued, downloading,
	 * downloaded or playing
	 */
	private boolean canStartDownload(String fileUrl)
	{
		// A PAUSED or CANCELLED file counts as downloadable here.
		boolean downloadable = false;
		if (cacheService != null)
		{
			CacheState state = cacheService.getStatus(fileUrl);
			if ((state != CacheState.QUEUED) &&
				(state != CacheState.DOWNLOADING) &&
				(state != CacheState.DOWNLOADED) &&
				(state != CacheState.PLAYING))
			{
				downloadable = true;
			}
		}
		return downloadable;
	}

	/**
	 * Recomputes the download, cancel and delete items against the current cache state. The menu
	 * is invalidated only when a visibility actually changes, so frequent progress broadcasts do
	 * not rebuild it each time.
	 */
	private void updateMenuItems()
	{
		boolean changeVisibility = false;
		if ((cacheService != null) && (playlist != null))
		{
			String currentUri = getCurrentUri();
			AudioItem currentItem = playlist.getItem(trackIndex);
			boolean downloadable = (currentItem != null) && 
				currentItem.isRemote() && !cacheService.isCached(currentUri);
			if (downloadItem != null)
			{
				boolean downloadVisible = downloadable && canStartDownload(currentUri);
				if (downloadItem.isVisible() != downloadVisible)
				{
					downloadItem.setVisible(downloadVisible);
					changeVisibility = true;
				}
			}
			if (cancelDownloadItem != null)
			{
				// Cancel is shown here only while the cache reports DOWNLOADING for a remote,
				// uncached item.
				boolean cancelDownloadVisible = downloadable && 
					(cacheService != null) && 
						(cacheService.getStatus(currentUri) == CacheState.DOWNLOADING);
				if (cancelDownloadItem.isVisible() != cancelDownloadVisible)
				{
					cancelDownloadItem.setVisible(cancelDownloadVisible);
					changeVisibility = true;
				}
			}
			if (deleteItem != null)
			{
				boolean deleteVisible = cacheService.isCached(getCurrentUri());
				if (deleteItem.isVisible() != deleteVisible)
				{
					deleteItem.setVisible(deleteVisible);
					changeVisibility = true;
				}
			}
		}
		else
		{
			if ((downloadItem != null) && downloadItem.isVisible())
			{
				downloadItem.setVisible(false);
				changeVisibility = true;
			}
			if ((cancelDownloadItem != null) && cancelDownloadItem.isVisible())
			{
				cancelDownloadItem.setVisible(false);
				changeVisibility = true;
			}
			if ((deleteItem != null) && deleteItem.isVisible())
			{
				deleteItem.setVisible(false);
				changeVisibility = true;
			}
		}
		if (changeVisibility)
		{
			invalidateOptionsMenu();
		}
	}

	/**
	 * The go-to-track item should show only while the service plays this playlist on a track other
	 * than the shown one. The menu is rebuilt only when that answer flips.
	 */
	private void updateOptionsMenuVisibility()
	{
		if (goToTrackItem != null)
		{
			boolean wasVisible = goToTrackItem.isVisible();
			boolean visible = (audioService != null) &&
				(trackIndex != -1) &&
				isCurrentPlaying() &&
				((playlist != null) ? (playlist.getCurrentIndex() != trackIndex) : false);
			if (wasVisible != visible)
			{
				goToTrackItem.setVisible(visible);
				invalidateOptionsMenu();
			}
		}
	}

	/**
	 * Without a bound cache service the status line is left as it is.
	 */
	private void updateStatusFor(String fileUrl)
	{
		if (cacheService != null)
		{
			CacheState status = cacheService.getStatus(fileUrl);
			setStatusText(status);
		}
	}

	/**
	 * Shows free text such as buffering or byte progress in place of a CacheState label.
	 */
	private void setStatusMessage(String message)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			statusText.setText(message);
		}
	}
	
	/**
	 * Sets the status text based on the provided parameter.
	 * @param status	A CacheItem status value
	 */
	private void setStatusText(CacheState status)
	{
		if (statusText == null)
		{
			statusText = (TextView)findViewById(R.id.status_text);
		}
		if (statusText != null)
		{
			if ((status == CacheState.STOPPED) || (status == CacheState.READY))
			{
				// Nothing is shown for the stopped and ready states
				statusText.setText("");
			}
			else
			{
				statusText.setText(status.getLabel(this));
			}
		}
	}
	
	/**
	 * Reads the cache status, treating an unbound cache as NONE. NONE is replaced by the default;
	 * for example, when the cache is unbound while playing, PLAYING is shown.
	 */
	private CacheState getCacheStatus(String fileUrl, CacheState defaultStatus)
	{
		CacheState ret;
		if (cacheService != null)
		{
			ret = cacheService.getStatus(fileUrl);
		}
		else
		{
			ret = CacheState.NONE;
		}
		if (ret == CacheState.NONE)
			ret = defaultStatus;
		return ret;
	}
	
	/**
	 * Only positions above zero are applied, so a file with no stored progress leaves the seek bar
	 * as it is.
	 */
	private void updateProgressFor(String fileUrl)
	{
		if (cacheService != null)
		{
			int position = cacheService.getProgress(fileUrl);
			if ((position > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(position);
				setCurrentTime(TimeFormatter.formatMillis(position));
			}
		}
	}

	/**
	 * 
	 * @return	The current file's URL (empty string if there is no playlist)
	 */
	private String getCurrentUri()
	{
		// playTrack accepts an index only when getItem returns an item for it, so this is usually
		// the shown item's URI.
		String fileUrl = "";
		if (playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);
			if (item != null)
				fileUrl = item.getUri();
		}
		return fileUrl;
	}

	/**
	 * startService keeps the service running on its own, and the bind gives this activity a
	 * reference to it. When it is already bound, only the seek bar is refreshed for the new state.
	 */
	private void startAndBindService(Intent intent)
	{
		// Start the service
		startService(intent);
		if (!audioServiceBound)
		{
			// Bind to the service
			audioServiceBinding = true;
			bindService(intent, audioConnection, BIND_AUTO_CREATE);
		}
		else
		{
			// The service is already bound, so update the seek bar
			// for the current state
			setupSeekBar();
		}
	}

	/**
	 * Handles the audio player's broadcasts of state changes and errors
	 *
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to audio service broadcasts. State changes update the controls for the shown
		 * track, positions are mirrored and saved, track changes switch the display, and errors
		 * set the status.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action))
			{
				// The player state has changed
				// Update the play/pause button, elapsed time and status
				String state = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
				int playerType = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
				AudioItem item = intent.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");
				// The ternary binds last. The item comparison runs only when the player type is 2,
				// playlist and item exist and the playlist's current index is the shown track;
				// otherwise the result is false.
				boolean sameTrack = (playerType == 2) && 
						(playlist != null) && (item != null) && 
						(playlist.getCurrentIndex() == trackIndex) ? item.isSameItem(playlist.getCurrentItem()) : false;
				if (sameTrack)
				{
					// The STATE extra must name a PlaybackState constant, since valueOf throws for
					// any other string.
					AudioService.PlaybackState st = AudioService.PlaybackState.valueOf(state);
					setPlayPauseVisible(st == AudioService.PlaybackState.Playing);
					if (st == AudioService.PlaybackState.Playing)
					{
						// Show the player as playing
						setupSeekBar();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.PLAYING));
					}
					else if (st == AudioService.PlaybackState.Paused)
					{
						startBlinking();
						setStatusText(CacheState.PAUSED);
					}
					else if (st == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
						stopBlinking();
						setStatusText(getCacheStatus(getCurrentUri(), CacheState.STOPPED));
					}
					else if (st == AudioService.PlaybackState.Preparing)
					{
						stopBlinking();
						if (playlist != null)
						{
							AudioItem itemToCheck = playlist.getItem(trackIndex);
							if ((itemToCheck != null) && itemToCheck.isRemote())
							{
								if ((cacheService == null) || 
									!cacheService.isCached(itemToCheck.getUri()))
								{
									setStatusMessage(getString(R.string.buffering));
								}
							}
						}
					}
					// A new track starting can make the go-to-track item appear or disappear.
					if (st == AudioService.PlaybackState.Playing)
					{
						// Update the goto track menu item
						updateOptionsMenuVisibility();
					}
				}
				else
				{
					// Show the player as stopped
					resetProgress();
					// A broadcast for another track or player leaves this screen showing the
					// stopped look: reset progress, play button and no blinking.
					setPlayPauseVisible(false);
					stopBlinking();
				}
			}
			else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action))
			{
				// Each position update for the shown file moves the seek bar and is saved as that
				// file's progress, so it can resume from there later.
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
				if (isCurrentFile(fileUrl))
				{
					// Update the player seek bar
					int seekPosition = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
					if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPosition);
						setCurrentTime(TimeFormatter.formatMillis(seekPosition));
					}
					if (cacheService != null)
					{
						cacheService.setProgress(fileUrl, seekPosition);
					}
				}
			}
			else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update
			}
			else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action))
			{
				// Show the track whose index is in the intent
				int newIndex = intent.getIntExtra("com.altaro.quranpak.extra.TRACK_INDEX", -1);
				// Follows the service to its new track. An equal index is ignored to avoid
				// re-rendering the same track.
				if (newIndex != trackIndex)
				{
					playTrack(newIndex);
				}
			}
			else if ("com.altaro.quranpak.broadcast.ERROR".equals(action))
			{
				// The error label is shown only while a service is bound.
				if (audioService != null)
					setStatusText(CacheState.ERROR);
			}
		}
	}

	/**
	 * Handles updates about downloading progress/cancellation/error
	 *
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to downloader broadcasts for the shown file only. Others are ignored by comparing
		 * FROM_URI with getCurrentUri.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Update the download progress bar and/or text
					long bytesTransferred = intent.getLongExtra(
										"com.altaro.quranpak.extra.PROGRESS_BYTES", 0);
					long bytesTotal = intent.getLongExtra(
										"com.altaro.quranpak.extra.TOTAL_BYTES", 0);
					// A known total shows "x of y" and fills the progress bar. The bar hides once
					// the transferred units reach the total.
					if (bytesTotal > 0)
					{
						setStatusMessage(TimeFormatter.formatByteProgress(context, bytesTransferred,
								bytesTotal, context.getString(R.string.downloading_x_of_y_bytesize)));
						int bytesTransferredK = TimeFormatter.toProgressUnits(bytesTransferred);
						int bytesTotalK = TimeFormatter.toProgressUnits(bytesTotal);
						if (downloadProgress == null)
						{
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						}
						if (downloadProgress != null)
						{
							downloadProgress.setMax(bytesTotalK);
							downloadProgress.setProgress(bytesTransferredK);
							downloadProgress.setVisibility(bytesTransferredK < bytesTotalK ? View.VISIBLE : View.GONE);
						}
					}
					else
					{
						// With the total unknown (0 or less), only the bytes received so far are
						// shown, and the progress bar is left as it is.
						setStatusMessage(TimeFormatter.formatBytes(context, bytesTransferred,
								context.getString(R.string.downloading_x_bytesize)));
					}
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Show cancelled text as status
					setStatusText(CacheState.CANCELLED);
					
					// Hide the progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Show error text as status
					String errorMessage = intent.getStringExtra(
							"com.altaro.quranpak.extra.ERROR_MESSAGE");
					// A message from the downloader is shown through the error_message format;
					// without one, the generic ERROR label is used.
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					
					// Hide the progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}
					updateMenuItems();
				}
			}
		}
	}
	
	/**
	 * Handles updates about cache status changes, deletions and downloads
	 *
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Reacts to cache service broadcasts about the shown file. The LOADED case instead checks
		 * for this activity's cache file name.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
				// Only this podcast's cache file matters. Loading another file does not change
				// which items here are cached.
				if ((fileName != null) && fileName.equals("Podcast11545_cache.dat"))
				{
					// Our cache file has been loaded, so update the menu items
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
				// If we're currently showing this item,
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Update the menu items
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
				// If we're currently showing this item,
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Hide the progress bar
					if (downloadProgress == null)
					{
						downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
					}
					if (downloadProgress != null)
					{
						downloadProgress.setVisibility(View.GONE);
					}

					// Update the menu items
					updateMenuItems();

					// Start playback if requested
					boolean autoPlay = intent.getBooleanExtra(
							"com.altaro.quranpak.extra.AUTOPLAY", false);
					// When the download was started with autoplay, playback begins as soon as the
					// file is in the cache. The PLAY intent carries the shown track index and
					// player type 2.
					if (autoPlay)
					{
						Intent audioServiceIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, 
								getApplicationContext(), AudioService.class);

						// Replace the download status message
						setStatusText(CacheState.PLAYING);

						// Set the cache status of the file to playing
						if ((fileUrl != null) && (cacheService != null) &&
								(playlist != null))
						{
							// -1 marks that no player position is known. The status is then set
							// without overwriting the stored progress.
							int position = (audioService != null) ? 
								audioService.getPosition() : -1;
							if (position != -1)
								cacheService.setProgressStatus(fileUrl, position,
										CacheState.PLAYING);
							else
								cacheService.setStatus(fileUrl, CacheState.PLAYING);
						}

						audioServiceIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
						audioServiceIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
						startAndBindService(audioServiceIntent);
					}
					else
					{
						// Replace the download status message
						setStatusText(CacheState.DOWNLOADED);

						// Set the cache status of the file to downloaded
						if ((fileUrl != null) && (cacheService != null) &&
								(playlist != null))
						{
							// The same position rule applies here, but the file is marked
							// DOWNLOADED and no playback is started.
							int position = (audioService != null) ? 
								audioService.getPosition() : -1;
							if (position != -1)
								cacheService.setProgressStatus(fileUrl, position,
										CacheState.DOWNLOADED);
							else
								cacheService.setStatus(fileUrl, CacheState.DOWNLOADED);
						}
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// The deleted message stays for 4500 ms. After that the line is rebuilt from
					// the playback state, or from the cache status when nothing plays.
					setStatusMessage(context.getString(R.string.status_deleted));
					if (handler != null)
					{
						handler.postDelayed(new Runnable()
						{
							@Override
							public void run()
							{
								// Update the status by this file's current playback state
								if (audioService != null)
								{
									if (audioService.isPlaying())
									{
										// It's playing
										setStatusText(CacheState.PLAYING);
									}
									else if (audioService.isPaused())
									{
										// It's paused
										setStatusText(CacheState.PAUSED);
									}
									else if (cacheService != null)
									{
										// Show the cache status
										setStatusText(cacheService.getStatus(getCurrentUri()));
									}
								}
								else if (cacheService != null)
								{
									// Show the cache status
									setStatusText(cacheService.getStatus(getCurrentUri()));
								}
								updateMenuItems();
							}
						}, 4500);
					}
					Toast.makeText(Podcast11545_Episode.this, context.getString(
							R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Show cancelled text as status
					setStatusText(CacheState.CANCELLED);
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action))
			{
				String fileUrl = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((fileUrl != null) && (fileUrl.length() > 0) && 
					fileUrl.equals(getCurrentUri()))
				{
					// Show error text as status
					String errorMessage = intent.getStringExtra(
							"com.altaro.quranpak.extra.ERROR_MESSAGE");
					if ((errorMessage != null) && (errorMessage.length() > 0))
						setStatusMessage(context.getString(R.string.error_message, errorMessage));
					else
						setStatusText(CacheState.ERROR);
					updateMenuItems();
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
				if ((fileName != null) && (fileName.length() > 0) && 
					fileName.equals(getCurrentUri()))
				{
					String status = intent.getStringExtra("com.altaro.quranpak.extra.STATUS");
					if (status != null)
					{
						// The STATUS extra must name a CacheState constant, since valueOf throws
						// for any other string.
						CacheState itemStatus = CacheState.valueOf(status);
						setStatusText(itemStatus);
						updateMenuItems();
					}
				}
			}
		}
	}

	/**
	 * Returns the seek bar progress in milliseconds, or 0 without a seek bar. startPlayback sends
	 * this as SEEK_TO.
	 */
	private int getSeekPosition()
	{
		int playPosition;
		if (getSeekBar() != null)
			playPosition = seekBar.getProgress();
		else
			playPosition = 0;
		return playPosition;
	}

	/**
	 * Set up the player seek bar based on the state of the player
	 */
	private void setupSeekBar()
	{
		// Always looks the seek bar up again, since onStop nulls the field.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if ((seekBar != null) && (audioService != null))
		{
			boolean ourSong = playlist != null ? 
					playlist.isSamePlaylist(audioService.getPlaylist()) : false;
			boolean isCurrentSong = 
				ourSong && (audioService.getTrackIndex() == trackIndex);
			// When the service is prepared on the shown track, its duration and position drive the
			// bar. Otherwise the progress stored in the cache is shown.
			if (audioService.isPrepared() && isCurrentSong)
			{
				seekBar.setMax(audioService.getDuration());
				int position = audioService.getPosition();
				if (position > 0)
				{
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.formatMillis(position));
				}
				else
				{
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int duration = audioService.getDuration();
				if (duration > 0)
				{
					setTotalTime(TimeFormatter.formatMillis(duration));
				}
				else
				{
					setTotalTime("0:00");
				}
				if (audioService.isPlaying())
				{
					// Start the progress updater
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
			else
			{
				// Not playing this track, so show the stored progress
				AudioItem item = playlist != null ? playlist.getItem(trackIndex) : null;
				if ((cacheService != null) && (item != null))
				{
					int position = cacheService.getProgress(item.getUri());
					if (position > 0)
					{
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// Add a change listener which updates the audio service with the new
			// position to go to when the seek bar is changed
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
			{
				// Only user drags count. A drag seeks the service when it is on the shown track,
				// and it always stores the position in the cache, so a later play starts from it.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
				{
					if (fromUser)
					{
						// Set the position
						if (audioService != null)
						{
							boolean ourSong = playlist != null ? playlist.isSamePlaylist(
									audioService.getPlaylist()) : false;
							boolean isCurrentSong = 
								ourSong && (audioService.getTrackIndex() == trackIndex);
							if (isCurrentSong)
							{
								// Set the playback position
								audioService.seekTo(progress);
							}
							setCurrentTime(TimeFormatter.formatMillis(progress));
							if (cacheService != null)
							{
								cacheService.setProgress(getCurrentUri(), progress);
							}
						}
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {}
			});
			// The pause button appears only while the service plays the shown track.
			setPlayPauseVisible(audioService.isPlaying() && isCurrentSong);
		}
	}

	/**
	 * Finds the seek bar lazily, since onStop clears the field and the layout is set in onCreate.
	 */
	private SeekBar getSeekBar()
	{
		if (seekBar == null)
		{
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}
		return seekBar;
	}
	
	/**
	 * Shows the pause button while playing, otherwise the play button, and
	 * sets the matching click action on the buttons view
	 */
	private void setPlayPauseVisible(boolean pause)
	{
		// The play button, pause button and container are found on demand, so this also works
		// before onCreate has stored them.
		if (playButton == null)
		{
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (buttonsView == null)
		{
			buttonsView = findViewById(R.id.buttons);
		}
		if (buttonsView != null)
		{
			View.OnClickListener l;
			if (pause)
				l = pauseClickListener;
			else
				l = playClickListener;
			buttonsView.setOnClickListener(l);
		}
		if (playButton != null)
			playButton.setVisibility(pause ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
			pauseButton.setVisibility(!pause ? View.GONE : View.VISIBLE);
	}

	/**
	 * Reset the seek bar so that it is empty, and show 0:00 as the elapsed time.
	 */
	private void resetProgress()
	{
		// Used when playback of the shown track stops, or when the broadcast was for another
		// track.
		if (seekBar == null)
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar != null)
			seekBar.setProgress(0);
		setCurrentTime("0:00");
	}

	/**
	 * Finds the label on first use. The blinker and stopBlinking depend on this same field.
	 */
	private void setCurrentTime(String currentTime)
	{
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if (currentTimeText != null)
		{
			currentTimeText.setText(currentTime);
		}
	}
	
	private void setTotalTime(String totalTime)
	{
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if (totalTimeText != null)
		{
			totalTimeText.setText(totalTime);
		}
	}
	
	private void startBlinking()
	{
		if (blinker != null)
		{
			blinker.start();
		}
	}
	
	/**
	 * Visibility is forced back on so that stopping mid-blink never leaves the time hidden.
	 */
	private void stopBlinking()
	{
		if ((blinker != null) && (currentTimeText != null))
		{
			blinker.stop();
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	
	private final class PlayClickListener implements android.view.View.OnClickListener
	{
		/**
		 * Uses the play mode from preferences, as the context menu's play item does.
		 */
		@Override
		public void onClick(View v)
		{
			// Start playing the track using the current player mode
			startPlayback(playerMode);
		}
	}
	
	private final class PauseClickListener implements android.view.View.OnClickListener
	{
		/**
		 * pausePlayback ignores the tap unless the service is on the shown track.
		 */
		@Override
		public void onClick(View v)
		{
			// Pause the track playback
			pausePlayback();
		}
	}
}
