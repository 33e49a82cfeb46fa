/*
 * Shows a podcast's track list and drives playback and downloads through two bound services:
 * AudioService plays tracks, and AudioCacheService keeps downloaded files and each track's saved
 * progress. The playlist is either built at once from array resources or, when it is expandable,
 * loaded and expanded by the Podcast11546_PlaylistManager service, which reports back by broadcast
 * and hands the result over through its static current playlist. onStart binds both services and
 * registers four broadcast receivers, and onStop unbinds and unregisters each of them. Clicks and
 * menu items become intents sent to the services or direct calls on the bound ones. A
 * CacheStateTask, started when either service connects and when the cache file loads, brings each
 * track's cache state in line with the player and the files on disk.
 */
package com.altaro.quranpak;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Parcelable;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockListActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuInflater;
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast11546 extends SherlockListActivity implements View.OnClickListener 
{
	/**
	 * Static, so every instance of this activity shares one helper; onCreate asks it for the
	 * "list" icon when it sets up the action bar.
	 */
	private static ActivityUtils.ActionBarIconHelper helper = new ActivityUtils.ActionBarIconHelper();
	/**
	 * -1 means "not resolved yet"; onCreate reads the theme index only while it still holds -1,
	 * and the resolved index is then used for the action bar theme and the app title in share
	 * texts.
	 */
	int themeIndex = -1;
	
	private ImageView backgroundImage;
	/**
	 * Last status or error text written to the title view by showStatus; it is saved in the
	 * instance state so onCreate can show it again after the activity is recreated.
	 */
	private String statusText;
	
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is set when the playlist can
	 * be expanded by the playlist manager and is saved across recreation.
	 */
	private boolean needRefreshAction;
	/**
	 * Kept so that showRefreshProgress and hideRefreshProgress can swap the item's action view
	 * later; it is null while the menu has not been built or the refresh item was removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a request for refresh progress that arrived before the menu existed;
	 * onCreateOptionsMenu shows the progress once refreshItem is available, and
	 * hideRefreshProgress drops the request.
	 */
	private boolean startProgressOnReady;
	private boolean configRetained;
	/**
	 * ListView scroll state taken from the saved instance state; onResume applies it once and then
	 * clears it, so a later resume does not jump back.
	 */
	private Parcelable listState;
	/**
	 * True when the track arrays describe a playlist that the manager must expand; it selects
	 * loading or expanding in onCreate, onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * When true, the next player connection or list refresh starts track 0 and clears the flag, so
	 * at most one automatic start happens per request.
	 */
	private boolean autoPlayPending;
	/**
	 * The playlist shown in the list; it can be replaced by the player's own instance on
	 * connection or by the instance the playlist manager publishes.
	 */
	private Playlist playlist;
	private AudioCacheStore cacheStore;
	/**
	 * Added to list positions to turn them into playlist indices in the context menu and list
	 * click handlers.
	 */
	private int indexOffset;
	private AudioPlaybackMode playbackType = AudioPlaybackMode.STREAM;

	/**
	 * Track-info state: the item whose details are being fetched, the running lookup task, the
	 * inflated dialog view, whether the info dialog is up, and the fetched fields. All but the
	 * view and task are written to the saved instance state so the dialog can be rebuilt after
	 * recreation.
	 */
	AudioItem pendingTrackInfoItem;
	TrackInfoTask trackInfoTask;
	View trackInfoView;
	boolean showingTrackInfo;
	String trackInfoAlbum;
	String trackInfoArtist;
	int trackInfoScrollY;
	String trackInfoDescription;
	String trackInfoTitle;
	String trackInfoYear;
	String trackInfoShoutcast;
	/**
	 * Gates the download entries in the context menu; it is static, so all instances of this
	 * activity share it.
	 */
	private static boolean downloadEnabled = true;
	
	// Services
	private AudioCacheService cacheService;
	/**
	 * audioCacheBinding is set before bindService and audioCacheBound when the connection arrives;
	 * onStop unbinds when either is set, so a bind still in progress is released too.
	 */
	private boolean audioCacheBound;
	private boolean audioCacheBinding;
	/**
	 * Receives the cache service; on connection it points the service at this podcast's cache
	 * file, hands it to the adapter and starts a cache-state check.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
			audioCacheBound = true;
			// The same file name is matched in the LOADED broadcast, so only this podcast's cache
			// load refreshes the list.
			cacheService.selectCacheFile("Podcast11546_cache.dat");
			// Cache support is switched on in the player only when the player is already playing
			// this playlist.
			if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
				// Updates the cache items in the playlist.
				audioService.setCacheEnabled(true);
			}
			// The adapter may not exist yet while the playlist is still being loaded; in that case
			// refreshList passes cacheService when it creates the adapter.
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheTask();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			// Clearing the references makes the null checks elsewhere fall back to sending intents
			// to AudioCacheService instead of calling it directly.
			audioCacheBound = false;
			cacheStore = null;
			cacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache((AudioCacheStore) null);
			}
		}
	};

	private Toast toast = null;
	/**
	 * audioBound is set by the connection callback and bindRequested by bindPlayerService or
	 * playTrack; together they stop a second bindService call, and onStop unbinds when either is
	 * set.
	 */
	private boolean audioBound = false;
	private boolean bindRequested = false;

	private AudioService audioService;
	/**
	 * Receives the player. If the player holds no tracks it is given this playlist; if it holds a
	 * matching one, this activity adopts the player's instance so both share one current index and
	 * playback state; otherwise the player's playlist is left alone.
	 */
	private ServiceConnection playerConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName name, IBinder service) {
			audioService = (AudioService) ((ServiceBinder) service).getService();
			audioBound = true;
			if ((playlist != null) && (audioService != null)) {
				Playlist playerPlaylist = audioService.getPlaylist();
				if ((playerPlaylist == null) || (playerPlaylist.size() == 0)) {
					// Binds the retained playlist to the player.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					audioService.setCacheEnabled(true);
				}
				else if (playlist.matches(playerPlaylist)) {
					// The player already holds a matching playlist, so we take over its reference.
					playlist = playerPlaylist;
					audioService.prepare();
					audioService.setCacheEnabled(true);
					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(playerPlaylist);
					}
				}
				// Runs after the playlist has been settled above, so the cache check sees the same
				// playlist the player uses.
				startCacheTask();
				if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Rebuilds the options menu so onPrepareOptionsMenu can recompute whether "go to
			// current track" is visible now that the player is known.
			invalidateOptionsMenu();
		}
		
		@Override
		public final void onServiceDisconnected(ComponentName name) {
			audioBound = false;
		}
	};
	
	private CacheStateTask cacheTask;

	private boolean blinkVisible = false;
	/**
	 * Each run flips the current-time label between visible and invisible; blinkVisible holds the
	 * visibility the next run will apply.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				if (blinkVisible)
				{
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else
				{
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});
	/**
	 * Copies the player's position into the seek bar and the time label, then re-posts itself 1000
	 * ms later only while the player is playing, so the updates stop by themselves once playback
	 * stops.
	 */
	private final Runnable progressUpdater = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService != null)
			{
				if (seekBar != null)
				{
					int progress = audioService.getPosition();
					// -1 means the player has no position; the label then shows "0:00" while the
					// seek bar still receives -1.
					if (progress != -1)
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText(TimeFormatter.formatMillis(progress));
						}
					}
					else
					{
						seekBar.setProgress(progress);
						if (currentTimeView == null)
						{
							currentTimeView = (TextView) findViewById(R.id.time_current);
						}
						if (currentTimeView != null)
						{
							currentTimeView.setText("0:00");
						}
					}
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Feature switches: setting ringtone, notification or alarm sounds starts disabled, sharing
	 * from the context menu is enabled, and the share action provider in the options menu is
	 * disabled.
	 */
	private boolean canSetRingtone = false, canSetNotification = false, canSetAlarm = false, canShare = true, shareActionEnabled = false;
	/**
	 * Used by onPrepareDialog to post the lookup-failure runnables so they run after dialog
	 * preparation has returned.
	 */
	private final Handler handler = new Handler();

	private TextView currentTimeView, titleView;
	private SeekBar seekBar;
	
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Rotation of the default display, read once in onCreate.
	 */
	private int displayRotation = -1;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Receives broadcasts from AudioService.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Ignores every player broadcast unless the player is playing this playlist, so another
		 * list's progress or errors do not move this screen's controls.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isPlayingPlaylist()) return;
			// A playback state change redraws all rows so the per-track playing and paused
			// indicators follow the player.
			if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action))
			{
				intent.getStringExtra("com.altaro.quranpak.extra.STATE");
				intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
				BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
				if (listAdapter != null) {
					listAdapter.notifyDataSetChanged();
				}
			}
			else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action))
			{
				// The position extra is in milliseconds and is formatted by TimeFormatter for the
				// label; a missing extra reads as 0.
				if (seekBar != null)
				{
					int time = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
					seekBar.setProgress(time);
					if (currentTimeView == null)
					{
						currentTimeView = (TextView) findViewById(R.id.time_current);
					}
					if (currentTimeView != null)
					{
						currentTimeView.setText(TimeFormatter.formatMillis(time));
					}
				}
			}
			else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
			}
			else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action))
			{
			}
			else if ("com.altaro.quranpak.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
				if (errorMessage != null)
				{
					// The error text replaces the track title through showStatus and is kept in
					// statusText for recreation.
					showStatus(errorMessage);
				}
			}
		}
	}

	/**
	 * Receives broadcasts from AudioCacheService.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		/**
		 * Routes cache service broadcasts: status changes and a finished load redraw the list, a
		 * finished or already-present download may start playback, and deletions or errors show a
		 * toast.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if (("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action)) || ("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)))
			{
				// The download's source URI identifies the track. For example, if the URI sits at
				// index 3 and the AUTOPLAY extra is true, as the "download and play" item
				// requests, the player gets this playlist and a PLAY intent with TRACK_INDEX 3 and
				// PLAYER_TYPE 2.
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if ((uri != null) && (uri.length() > 0))
				{
					int pos = -1;
					if (playlist != null)
					{
						pos = playlist.indexOfUri(uri);
					}
					if (pos != -1)
					{
						// Checks if the autoplay flag is set for this track.
						boolean autoplay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
						if (autoplay)
						{
							// Starts the player.
							if (audioService != null)
							{
								// Binds the retained playlist to the player.
								audioService.setPlaylist(playlist);
								audioService.prepare();
								audioService.setCacheEnabled(true);
							}
							Intent playerIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, Podcast11546.this, AudioService.class);
							playerIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", pos);
							playerIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
							Podcast11546.this.startService(playerIntent);
							// Assures that the service is bound.
							bindPlayerService();
						}
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action))
			{
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				// Deletions of files that belong to other playlists are ignored, since indexOfUri
				// then returns -1.
				if ((uri != null) && (uri.length() > 0))
				{
					if ((playlist != null) && (playlist.indexOfUri(uri) != -1))
					{
						Toast.makeText(Podcast11546.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action))
			{
				String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
				// Only the load of this podcast's cache file, chosen in cacheConnection, triggers
				// a new cache check and a redraw.
				if ((fileName != null) && fileName.equals("Podcast11546_cache.dat"))
				{
					startCacheTask();
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action))
			{
			}
			else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action))
			{
				String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
				if ((errorMessage != null) && (errorMessage.length() > 0))
				{
					Toast.makeText(Podcast11546.this, errorMessage, Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Receives broadcasts from Podcast11546_PlaylistManager.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			// After a load, the manager's current playlist replaces ours, keeps shuffle, resets
			// repeat to OFF, goes to the player through syncServicePlaylist, refreshes the list
			// and is saved back.
			if ("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				// Worked out before playlist is replaced, so it compares the player's list with
				// the old playlist; the player is given the new one only if it had none or was
				// already playing that list.
				boolean startPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist p = Podcast11546_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(currentRepeatMode);
					playlist.setShuffleMode(currentShuffleMode);
					// Updates the player's playlist.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					savePlaylist();
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					invalidateOptionsMenu();
				}
			}
			else if ("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				// A failed load falls back to expanding the playlist from the track resources.
				expandPlaylist();
			}
			else if ("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				// Same hand-over as for a loaded playlist, except that the result is not saved
				// here, because expandPlaylist asks the manager to save after expanding; the
				// refresh progress is then hidden.
				boolean startPlaying = (audioService != null) && ((audioService.getPlaylist() == null) || audioService.getPlaylist().isSamePlaylist(playlist));
				Playlist.RepeatMode currentRepeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode currentShuffleMode = currentShuffleMode();
				Playlist p = Podcast11546_PlaylistManager.getCurrentPlaylist();
				if (p != null) {
					playlist = p;
					playlist.setRepeatMode(currentRepeatMode);
					playlist.setShuffleMode(currentShuffleMode);
					// Updates the player's playlist.
					syncServicePlaylist(playlist);
					refreshList(getListView());
					if (startPlaying) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					invalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String statusStr = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS");
				if (statusStr != null) {
					// valueOf throws IllegalArgumentException for a status name that is not a
					// CacheState constant; only ERROR_EXPANDING is acted on, by hiding the refresh
					// progress.
					CacheState status = CacheState.valueOf(statusStr);
					switch (status) {
						case ERROR_EXPANDING:
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Receives broadcasts from SetRingtoneService.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET".equals(action)) {
			}
			else if ("com.altaro.quranpak.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	@Override
	public void onBackPressed()
	{
		// LifecycleHelper sees the back press before the default handling finishes the activity.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	/**
	 * When a button is clicked, this method carries out the correct action.
	 */
	@Override
	public void onClick(View v)
	{
		if (v == null)
		{
			return;
		}
		else
		{
			// Dispatches on the clicked view's id; each branch that drives the player checks for a
			// bound service first and does nothing without one.
			int ids = v.getId();
			BaseAdapter adapter;
			if (ids == R.id.play)
			{
				// Play always hands this playlist to the player before starting it, so pressing
				// play switches the player to this list; the track is the playlist's current
				// index, or 0 without a playlist.
				if (audioService != null)
				{
					// Binds the retained playlist to the player.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			}
			else if (ids == R.id.pause)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (ids == R.id.stop)
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
			}
			else if (ids == R.id.prev)
			{
				// When the player is playing this playlist, the player moves back itself;
				// otherwise only the playlist's own index moves and the rows are redrawn to show
				// the new current track.
				if (isPlayingPlaylist())
				{
					// Tells the player to go back to the previous track.
					Intent intent = new Intent(audioService.getRewindAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.previous();
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (ids == R.id.next)
			{
				// If currently playing a playlist, tell the player to advance to the next track.
				if (isPlayingPlaylist())
				{
					Intent intent = new Intent(audioService.getSkipAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else if (playlist != null)
				{
					playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
					adapter = (BaseAdapter) getListAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
				else
				{
					Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
				}
			}
			else if (ids == R.id.indicator_shuffle_box)
			{
				// Determines the next shuffle mode; it is not applied.
				if (currentShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL)
				{
					Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SHUFFLE;
					getString(R.string.audio_shuffle_is_on);
				}
				else
				{
					Playlist.ShuffleMode nextMode = Playlist.ShuffleMode.SEQUENTIAL;
					getString(R.string.audio_shuffle_is_off);
				}
			}
			else if (ids == R.id.indicator_repeat_box)
			{
				// Cycles from the player's repeat mode, or from OFF without a player: OFF to
				// ONE_TRACK, ONE_TRACK to ALL_TRACKS, ALL_TRACKS to OFF, with a toast naming the
				// new mode.
				Playlist.RepeatMode nextMode = (audioService != null) ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
				switch (nextMode)
				{
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	/**
	 * Handles the item that the user has selected on the context menu.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem menuItem)
	{
		Intent intent = null;
		boolean handled = true;
		// The group id picks the action and the item id is the list position given in
		// onCreateContextMenu; an item id of -1 goes straight to the default handling.
		int ids = menuItem.getItemId();
		if (ids != -1)
		{
			// For example, long-pressing row 4 with an indexOffset of 0 and choosing group 12
			// downloads playlist item 4 without autoplay.
			int groupId = menuItem.getGroupId(),
				pos = ids + indexOffset;
			switch (groupId)
			{
				// Groups 1 to 3 set the track as ringtone, notification or alarm sound, each only
				// when its can-set flag is on.
				case 1:
					if (canSetRingtone)
					{
						setTrackAsSound(pos, RingtoneManager.TYPE_RINGTONE);
					}
					break;
				case 2:
					if (canSetNotification)
					{
						setTrackAsSound(pos, RingtoneManager.TYPE_NOTIFICATION);
					}
					break;
				case 3:
					if (canSetAlarm)
					{
						setTrackAsSound(pos, RingtoneManager.TYPE_ALARM);
					}
					break;
				// Builds a plain-text share of the selected track from describeTrack, falling back
				// to the app title when the description is empty; the activity is started only if
				// an intent was built.
				case 4:
					if (canShare)
					{
						if (playlist != null)
						{
							AudioItem item = playlist.getItem(pos);
							if (item != null)
							{
								// Creates an intent to send the title of the track that was selected.
								String nowListeningStr = describeTrack(item);
								if (nowListeningStr.length() == 0) {
									nowListeningStr = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex));
								}
								// Creates a share intent.
								intent = new Intent(Intent.ACTION_SEND);
								intent.setType("text/plain");
								intent.putExtra(Intent.EXTRA_TEXT, nowListeningStr);
							}
							else
							{
								Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
							}
						}
						else
						{
							Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
						}
						if (intent != null)
						{
							startActivity(intent);
						}
					}
					break;
				// Remembers the item and shows dialog 3, the progress dialog; its onPrepareDialog
				// starts the actual lookup from pendingTrackInfoItem.
				case 6:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);
						if (item != null)
						{
							// Gets information about the track.
							item.getType().isLiveStream();
							pendingTrackInfoItem = item;
							showDialog(3);
						}
					}
					break;
				// Download and play: a bound cache service is called directly, otherwise a
				// DOWNLOAD intent with AUTOPLAY true starts it. Either way playback begins when
				// the DOWNLOADED or ALREADY_IN_CACHE broadcast reaches AudioCacheServiceReceiver.
				case 11:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);
						if ((item != null) && (item.isDownloadable()) && (!item.getType().isLiveStream()))
						{
							// Downloads the file and begins playback as soon as it arrives.
							if (cacheService != null) {
								cacheService.downloadFile(item.getUri(), false, true);
							}
							else
							{
								intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
								intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
								startService(intent);
							}
						}
					}
					break;
				// Same as group 11 but with autoplay off, so the file is only stored; live streams
				// and items that are not downloadable are skipped.
				case 12:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);
						if ((item != null) && (item.isDownloadable()) && (!item.getType().isLiveStream()))
						{
							// Downloads the file.
							if (cacheService != null) {
								cacheService.downloadFile(item.getUri(), false, false);
							}
							else
							{
								intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
								intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
								startService(intent);
							}
						}
					}
					break;
				// Cancelling needs the bound cache service; without it the item does nothing.
				case 13:
					if ((playlist != null) && (cacheService != null)) {
						AudioItem item = playlist.getItem(pos);
						if (item != null)
						{
							// Cancels/removes an enqueued or in-progress download.
							cacheService.cancelDownload(item.getUri());
						}
					}
					break;
				// Groups 14 and 15 both call playTrack, which starts from the track's saved
				// progress when the cache service knows one.
				case 14:
					// Plays without downloading.
					playTrack(pos);
					break;
				case 15:
					playTrack(pos);
					break;
				// Pause and stop act only when the chosen row is the current track of the playlist
				// the player is playing; for any other row the item does nothing.
				case 16:
					boolean itemIsCurrentTrack = false;
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
						itemIsCurrentTrack = playlist.isCurrentIndex(pos);
					}
					if (itemIsCurrentTrack) {
						// Pauses the current track.
						audioService.prepare();
						audioService.setCacheEnabled(true);
						Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
						startService(pauseIntent);
					}
					break;
				case 17:
					itemIsCurrentTrack = false;
					if ((audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()))) {
						itemIsCurrentTrack = playlist.isCurrentIndex(pos);
					}
					if (itemIsCurrentTrack) {
						// Stops the current track.
						audioService.prepare();
						audioService.setCacheEnabled(true);
						Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
						startService(stopIntent);
					}
					break;
				// Rewind resets the track's saved progress to 0 and, when it is the current
				// playing track, also seeks the player to 0. Without a bound cache service, only
				// the current track can be rewound.
				case 18:
					boolean listUpdateNeeded = false;
					if ((audioService != null) && (playlist != null)) {
						itemIsCurrentTrack = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist())) {
							itemIsCurrentTrack = playlist.isCurrentIndex(pos);
						}
						if (itemIsCurrentTrack) {
							// This is the current track, so we restart the player from zero.
							audioService.prepare();
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(pos), 0);
							}
							listUpdateNeeded = true;
						}
						else if (cacheService != null) {
							cacheService.setProgress(playlist.getUri(pos), 0);
							listUpdateNeeded = true;
						}
						if (listUpdateNeeded) {
							// We need to explicitly notify the list adapter of the change to make sure the progress bar is immediately hidden.
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null)
							{
								adapter.notifyDataSetChanged();
							}
						}
					}
					break;
				// Deletes the cached file through the bound service, or by a DELETE intent when
				// the service is not bound; the DELETED broadcast then shows a toast.
				case 19:
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(pos);
						if (item != null)
						{
							// Deletes a downloaded file.
							if (cacheService != null) {
								cacheService.deleteCachedFile(item.getUri());
							}
							else
							{
								intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
								intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item.getUri());
								startService(intent);
							}
						}
					}
					break;
				default:
					handled = super.onContextItemSelected(menuItem);
					break;
			}
		}
		else
		{
			handled = super.onContextItemSelected(menuItem);
		}
		return handled;
	}

	/**
	 * Called when the activity instance is first created.
	 * @param savedInstanceState State information in case we are called while the activity is suspended.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// Builds the screen, restores the track-info and refresh state, and then either starts
		// loading the playlist, builds it from resources, or waits for a load or expansion already
		// running in the playlist manager.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.audio_list);
		if (themeIndex == -1) themeIndex = ActivityUtils.getThemeIndex(this);
		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, helper.getIcon(this, "list"));
			ActivityUtils.applyTheme(this, actionBar, themeIndex);
		}
		final ListView listView = getListView();
		registerForContextMenu(listView);
		
		backgroundImage = (ImageView) findViewById(R.id.background_image);
		if (backgroundImage != null)
		{
			// The background image is loaded through ImageLoader and released again in onDestroy.
			ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11546_background_image);
		}
		View view = findViewById(R.id.background_frosting);
		if (view != null)
		{
			view.setBackgroundColor(0x7F333333);
		}

		// True when a track-info lookup or dialog must be restored; the playlist load then uses a
		// max age of 0 instead of 86400000 ms (one day).
		boolean needTrackInfoLookup = false;
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			needTrackInfoLookup = (pendingTrackInfoItem != null) || showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				showStatus(statusText);
			}
			startProgressOnReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}
		
		autoPlayPending = false;
		// While the manager is not busy, an expandable playlist is loaded from its saved file and
		// a plain one is built from the array resources at once.
		if (!Podcast11546_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11546_track_types, R.array.Podcast11546_track_files);
			if (playlistExpandable) {
				// The playlist isn't initialized and hasn't been loaded or expanded yet.
				needRefreshAction = true;
				loadPlaylist((!showingTrackInfo && !needTrackInfoLookup) ? 86400000L : 0L);
			} else {
				// The id ties this instance to the player's playlist for isSamePlaylist and
				// matches checks, and the episode activity name is carried by the playlist.
				playlist = new Playlist.PlaylistBuilder(this)  
						.setId("Podcast11546/podcast_playlist_451293_454869_11546")
						.setTracks(this, R.array.Podcast11546_track_files, R.array.Podcast11546_track_titles, R.array.Podcast11546_track_descriptions, R.array.Podcast11546_track_types)
						.setMode(Playlist.PlaylistMode.MANUAL)
						.setShuffleMode(currentShuffleMode()) 
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setEpisodeActivity("com.altaro.quranpak.Podcast11546_Episode")
						.build();
				refreshList(listView);
			}
		} else {
			// While the manager is busy, the result arrives later by broadcast; only a fresh start
			// recomputes the expandable flag, since a recreated activity restored it above.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this, R.array.Podcast11546_track_types, R.array.Podcast11546_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11546_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}

		// Makes the hardware volume keys change the music stream while this screen is shown.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		LifecycleHelper.initContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));
		WindowHelper.setup(this);
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Creates the context menu that appears when the user long-presses on a list item in the audio list.
	 */
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Builds the context menu for a long-pressed row; every item uses the list position as its
		// id and the action number as its group, which onContextItemSelected reads back.
		super.onCreateContextMenu(menu, v, menuInfo);
		AdapterView.AdapterContextMenuInfo aInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int pos = aInfo.position + indexOffset;
		if ((playlist != null) && playlist.isValidIndex(pos))
		{
			AudioItem item = playlist.getItem(pos);
			if (item != null)
			{
				menu.setHeaderTitle(item.getTitle());
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			// Play, download and delete items need the bound cache service; without it only the
			// share item can be added.
			if (cacheService != null) {
				// This branch covers remote, downloadable tracks not yet in the cache: download
				// items, cancel, stream, and pause, stop or rewind based on the player.
				if ((item != null) && item.isDownloadable() && !item.isLocalFile() && !cacheService.isCached(item.getUri())) {
					if (downloadEnabled) {
						CacheItem.CacheState downloadState = cacheService.getStatus(item.getUri());
						// Download is offered only when the track is not queued, downloading,
						// downloaded or playing; "download and play" is further hidden while it is
						// streaming.
						boolean canDownload = (downloadState != CacheItem.CacheState.QUEUED)
								&& (downloadState != CacheItem.CacheState.DOWNLOADING)
								&& (downloadState != CacheItem.CacheState.DOWNLOADED)
								&& (downloadState != CacheItem.CacheState.PLAYING);
						if (canDownload) {
							if (cacheService.getStatus(item.getUri()) != CacheItem.CacheState.STREAMING) {
								menu.add(11, aInfo.position, 0, R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, aInfo.position, 0, R.string.audio_context_menu_download);
						}
					}
					if (cacheService.getStatus(item.getUri()) == CacheItem.CacheState.DOWNLOADING) {
						menu.add(13, aInfo.position, 0, R.string.audio_context_menu_cancel_download);
					}
					CacheItem.CacheState streamState = cacheService.getStatus(item.getUri());
					if ((streamState != CacheItem.CacheState.STREAMING)
							&& (streamState != CacheItem.CacheState.DOWNLOADING)
							&& (streamState != CacheItem.CacheState.DOWNLOADED)
							&& (streamState != CacheItem.CacheState.PLAYING)) {
						menu.add(14, aInfo.position, 0, R.string.audio_context_menu_stream);
					}
					// A row counts as the current track only when the player plays this playlist
					// and the row is the playlist's current index.
					boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					if (isCurrentTrack && audioService.isPlaying()) {
						menu.add(16, aInfo.position, 0, R.string.audio_context_menu_pause);
					}
					if (isCurrentTrack && (audioService.isPlaying() || audioService.isPaused())) {
						menu.add(17, aInfo.position, 0, R.string.audio_context_menu_stop);
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);
					}
				}
				else {
					// This branch covers local, cached or non-downloadable tracks and reads the
					// playback state from the playlist rather than the player: play unless it is
					// the current track and Playing, pause while Playing or Preparing, stop unless
					// Stopped.
					boolean isCurrentTrack = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(pos);
					AudioService.PlaybackState status = playlist.getPlaybackState();
					if ((!isCurrentTrack) || (status != AudioService.PlaybackState.Playing)) {
						menu.add(15, aInfo.position, 0, R.string.audio_context_menu_play);
					}
					if (isCurrentTrack) {
						if ((status == AudioService.PlaybackState.Playing) || (status == AudioService.PlaybackState.Preparing)) {
							menu.add(16, aInfo.position, 0, R.string.audio_context_menu_pause);
						}
						if (status != AudioService.PlaybackState.Stopped) {
							menu.add(17, aInfo.position, 0, R.string.audio_context_menu_stop);
						}
						if ((audioService != null) && (audioService.getPosition() > 0)) {
							menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);
						}
					}
					else if (cacheService.getProgress(item.getUri()) > 0) {
						menu.add(18, aInfo.position, 0, R.string.audio_context_menu_rewind);
					}
					// Delete is offered only for tracks with a file in the cache.
					if ((item != null) && (cacheService.isCached(item.getUri()))) {
						menu.add(19, aInfo.position, 0, R.string.audio_context_menu_delete);
					}
				}
			}
			if (canShare) {
				menu.add(4, aInfo.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Constructs dialogs that require elements of this activity's UI.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Dialog 0 comes from DialogFactory, 2 is the track-info dialog and 3 the progress dialog
		// shown while track details are fetched; other ids go to the default handling.
		Dialog dialog = null;
		switch (id) {
			case 0:
				dialog = DialogFactory.createDialog(this);
				break;
			case 2:
				// Sets up the track information dialog.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new AlertDialog.Builder(this)
				.setTitle(R.string.track_info_dialog_title)
				.setView(trackInfoView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						// Clearing the flag on OK or cancel keeps a later recreation from
						// reopening the dialog.
						showingTrackInfo = false;
					}
				})
				.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				})
				.create();
				break;
			case 3:
				// Sets up the progress dialog.
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						// Cancels the lookup and removes dialog 3, so the next showDialog(3)
						// builds and prepares a fresh dialog and starts a new lookup.
						if (trackInfoTask != null) {
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							removeDialog(3);
						}
					}
				});
				break;
			default:
				dialog = super.onCreateDialog(id);
				break;
		}
		return dialog;
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getSupportMenuInflater();
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		// With the share action enabled, the share item gets a ShareActionProvider holding the
		// current share intent; otherwise the item is removed and createShareIntent is used only
		// from onOptionsItemSelected.
		if (shareActionEnabled) {
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				ShareActionProvider shareActionProvider = (ShareActionProvider) shareItem.getActionProvider();
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActivityUtils.addCommonMenuItems(inflater, menu, true);
		// The refresh item is kept only for expandable playlists, and a progress request made
		// before the menu existed is applied here.
		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressOnReady) {
				showRefreshProgress();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menu);
	}

	/**
	 * Releases the resources held by this activity.
	 */
	@Override
	protected void onDestroy()
	{
		// Cancels a running track-info lookup and drops the player reference and the background
		// image drawables.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService service = audioService;
		// Stops the track info task if it's running.
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		pendingTrackInfoItem = null;
		audioService = null;
		if (backgroundImage != null)
		{
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}

	/**
	 * Opens the episode screen for the clicked track.
	 */
	@Override
	protected void onListItemClick(ListView listView, View clickedView, int clickedIndex, long itemID)
	{
		// Opens the episode screen for the clicked track; the playlist is published through the
		// manager first so the episode screen can read it back from getCurrentPlaylist.
		int pos = clickedIndex + indexOffset;
		if (pos >= 0) {
			Intent intent = new Intent(this, Podcast11546_Episode.class);
			// FLAG_ACTIVITY_CLEAR_TOP reuses an episode activity already on the back stack instead
			// of stacking another one.
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", pos);
			Podcast11546_PlaylistManager.setCurrentPlaylist(playlist);
			LifecycleHelper.runDeferred(this, new DeferredIntent(this, intent));
		}
		super.onListItemClick(listView, clickedView, clickedIndex, itemID);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Items this method does not mark handled fall through to the common menu items in
		// ActivityUtils and then to the default handling.
		boolean handled = false;
		switch (item.getItemId())
		{
			case R.id.stop:
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				handled = true;
				break;
			case R.id.preferences:
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);
				handled = true;
				break;
			// The scroll position is saved first so refreshList can restore it when the expanded
			// playlist arrives.
			case R.id.refresh:
				savePosition();
				expandPlaylist();
				handled = true;
				break;
			case R.id.share:
				startActivity(createShareIntent());
				handled = true;
				break;
			case R.id.shuffle_mode_on: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SHUFFLE;
				break;
			}
			case R.id.shuffle_mode_off: {
				Playlist.ShuffleMode mode = Playlist.ShuffleMode.SEQUENTIAL;
				break;
			}
			// The repeat items act only with a playlist and show no toast, since they pass a null
			// message.
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				}
				break;
			case R.id.goto_current_track: {
				// The toast appears when there is no playlist or player, when the player plays
				// another playlist, or when this playlist has no current index (-1).
				boolean errorMessage = (playlist == null) || (audioService == null);
				if (!errorMessage) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					final int pos = playlist.getCurrentIndex();
					errorMessage |= !isPlayingPlaylist || (pos == -1);
					if (!errorMessage) {
						// Opens the episode activity.
						Intent bgIntent = new Intent(this, Podcast11546_Episode.class);
						bgIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
						bgIntent.putExtra("TRACK_INDEX", pos);
						Podcast11546_PlaylistManager.setCurrentPlaylist(playlist);
						startActivity(bgIntent);
					}
				}
				if (errorMessage) {
					Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				}
				handled = true;
				break;
			}
			default:
				break;
		}
		if (!handled) {
			handled = ActivityUtils.handleCommonMenuItem(this, item);
		}
		if (!handled) {
			handled = super.onOptionsItemSelected(item);
		}
		return handled;
	}

	@Override
	protected void onPause()
	{
		// The list scroll position and the player state are stored each time the activity leaves
		// the foreground.
		LifecycleHelper.onPause(this);
		super.onPause();
		savePosition();
		configRetained = false;
	}

	/**
	 * Fills in the track information dialog, or starts looking up the track information.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		// Dialog 2 shows each field with its heading and divider line when the text is non-empty
		// and hides all three with GONE otherwise; an empty title shows the "no title" string
		// instead.
		if (id == 2)
		{
			if ((showingTrackInfo) && (trackInfoView != null))
			{
				// Sets the title.
				TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (textView != null)
				{
					if ((trackInfoTitle == null) || (trackInfoTitle.length() == 0))
					{
						textView.setText(getString(R.string.track_has_no_title));
					}
					else
					{
						textView.setText(trackInfoTitle);
					}
				}
				// Sets the artist.
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if ((trackInfoArtist != null) && (trackInfoArtist.length() > 0))
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoArtist);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// Sets the album.
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				textView = (TextView) trackInfoView.findViewById(R.id.album_text);
				if ((trackInfoAlbum != null) && (trackInfoAlbum.length() > 0))
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoAlbum);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// Sets the year.
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				textView = (TextView) trackInfoView.findViewById(R.id.year_text);
				if ((trackInfoYear != null) && (trackInfoYear.length() > 0))
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoYear);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// Sets the Shoutcast attribute.
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if ((trackInfoShoutcast != null) && (trackInfoShoutcast.length() > 0))
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoShoutcast);
						textView.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
				// Sets the description.
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				textView = (TextView) trackInfoView.findViewById(R.id.description_text);
				if ((trackInfoDescription != null) && (trackInfoDescription.length() > 0))
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (textView != null)
					{
						textView.setText(trackInfoDescription);
						textView.setVisibility(View.VISIBLE);
						// Posting the scroll defers it until the description has been laid out,
						// and it restores the offset saved in onSaveInstanceState.
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							scrollView.post(new Runnable() {
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (textView != null)
					{
						textView.setVisibility(View.GONE);
					}
				}
			}
		}
		else if (id == 3)
		{
			// Dialog 3 starts the lookup for pendingTrackInfoItem: a live stream is read by
			// StreamInfoLoader, an asset by AssetLoadTask and any other item by DownloadTask, each
			// given its listener and kept in trackInfoTask so a cancel can stop it.
			final AudioItem item = pendingTrackInfoItem;
			if (item != null)
			{
				if (item.getType().isLiveStream()) {
					// Reads the information from the stream.
					pendingTrackInfoItem = item;
					Podcast11546$1 streamInfoListener = new Podcast11546$1(this, item);
					StreamInfoLoader streamInfoTask = new StreamInfoLoader(streamInfoListener);
					trackInfoTask = streamInfoTask;
					streamInfoTask.execute(new String[] { item.getUri() });
				}
				else {
					pendingTrackInfoItem = item;
					Podcast11546$7 trackInfoListener = new Podcast11546$7(this, item);
					if (item.isAsset()) {
						AssetLoadTask assetTask = new AssetLoadTask(trackInfoListener);
						trackInfoTask = assetTask;
						try {
							// A non-empty playlist folder prefixes the asset name; for example
							// folder "audio" and URI "a.mp3" open "audio/a.mp3".
							String filename = item.getUri();
							String assetsPath = this.playlist.getFolder();
							if ((assetsPath != null) && (!"".equals(assetsPath))) {
								filename = assetsPath + "/" + filename;
							}
							assetTask.execute(new AssetFileDescriptor[] { getAssets().openFd(filename) });
						} catch (IOException exc) {
							exc.printStackTrace();
							trackInfoTask = null;
							pendingTrackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast11546$8(this, item));
							}
						}
					} else {
						DownloadTask downloadTask = new DownloadTask(trackInfoListener);
						this.trackInfoTask = downloadTask;
						downloadTask.execute(new String[] { item.getUri() });
					}
				}
			}
			else
			{
				// Without a pending item, for example after a recreation that saved none,
				// Podcast11546$9 is posted on the handler.
				if (handler != null)
				{
					handler.post(new Podcast11546$9(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// "Go to current track" is visible only when the player plays this playlist and the
		// playlist has a current index.
		MenuItem destination = menu.findItem(R.id.goto_current_track);
		if (destination != null) {
			if ((playlist != null) && (audioService != null)) {
				boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
				final int pos = playlist.getCurrentIndex();
				destination.setVisible(isPlayingPlaylist && pos != -1);
			}
			else
			{
				destination.setVisible(false);
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// On return to an expandable playlist, the manager's last status decides the next step:
		// EXPANDED expands again and SAVED reloads the saved file with a one-day max age.
		if (playlistExpandable)
		{
			LifecycleHelper.onRestart();
			CacheState status = Podcast11546_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == CacheState.SAVED)
			{
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
		// Restores ListView state.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Restores ListView state.
		if (listState != null)
		{
			// Applied in onResume rather than onRestoreInstanceState, and only once, since the
			// field is then cleared.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance()
	{
		// Marks that a configuration change is retaining this instance; onPause clears the flag
		// again.
		configRetained = true;
		return super.onRetainNonConfigurationInstance();
	}

	/**
	 * Saves the list position and the state of the track information dialog.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Saves ListView state.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		// Saves the track information dialog state.
		if (pendingTrackInfoItem != null)
		{
			outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The dialog's scroll offset is captured only while the dialog is showing; otherwise the
		// value read on creation is saved again.
		if ((showingTrackInfo) && (trackInfoView != null))
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle", trackInfoTitle);
		outState.putString("TrackInfoAlbum", trackInfoAlbum);
		outState.putString("TrackInfoArtist", trackInfoArtist);
		outState.putString("TrackInfoYear", trackInfoYear);
		outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
		outState.putString("TrackInfoDescription", trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady", startProgressOnReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * When the activity starts, binds to the audio and cache services and registers the receivers.
	 */
	@Override
	protected void onStart()
	{
		// Binds the player and the cache service and registers the receivers, reading the
		// preferred play mode first.
		super.onStart();
		LifecycleHelper.onStart(this);
		ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeIndex);
		// Gets the type of player that was last used.
		playbackType = PodcastPreferences.getPlayMode(this);
		bindPlayerService();
		// Assures that the cache service is started and bound.
		if (!audioCacheBound && !audioCacheBinding) {
			audioCacheBinding = true;
			Intent bindIntent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, this, AudioCacheService.class);
			bindService(bindIntent, cacheConnection, Context.BIND_AUTO_CREATE);
		}
		// Registers for cache manager broadcasts.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}
		// Registers for player broadcasts.
		if (audioReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null) {
				registerReceiver(audioReceiver, intentFilter);
			}
		}
		// Registers for set ringtone manager broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET");
			intentFilter.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		// Registers for playlist manager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11546.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * When the activity stops, unbinds from the services and unregisters the receivers.
	 */
	@Override
	protected void onStop()
	{
		// An expandable playlist is saved unless the manager is already saving or expanding it,
		// then the cache task, bindings, adapter cache reference and receivers are released in
		// turn.
		super.onStop();
		if (playlistExpandable) {
			if (!Podcast11546_PlaylistManager.isSavingOrExpanding(this))
			{
				savePlaylist();
			}
		}
		// Stops the cache task.
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (audioBound || bindRequested)
		{
			// unbindService is called only when a bind was requested or completed.
			unbindService(playerConnection);
			audioBound = false;
			bindRequested = false;
		}
		// Clears the cache store reference.
		PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
		if (adapter != null)
		{
			adapter.setCache((AudioCacheStore) null);
		}
		if (audioCacheBound || audioCacheBinding) {
			unbindService(cacheConnection);
			audioCacheBound = false;
			audioCacheBinding = false;
		}
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}
		// Deregisters for player broadcasts.
		if (audioReceiver != null) {
			unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		// Deregisters for set ringtone manager broadcasts.
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		// Deregisters for playlist manager broadcasts.
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The cached views are dropped so showStatus and the updaters look them up again after the
		// next start.
		titleView = null;
		seekBar = null;
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}

	@Override
	protected void onUserLeaveHint()
	{
		AudioService service = audioService;
	}

	/**
	 * Applies a new repeat mode to the player service and the playlist.
	 * @param mode The new repeat mode.
	 * @param message The message to display, or <code>null</code> to display none.
	 */
	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// Applies the mode to the player and the playlist, stores its name under REPEAT_MODE in
		// the "com.altaro.quranpak.SoundBoardActivity" preferences, and shows the message if one
		// is given.
		if (audioService != null)
		{
			audioService.setRepeatMode(mode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(mode);
		}
		// Saves the repeat mode for future sessions.
		SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("REPEAT_MODE", mode.name());
				editor.commit();
			}
		}
		if ((message != null) && (message.length() > 0))
		{
			// Displays a confirmation message so the user knows what happened.
			if (toast == null)
			{
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null)
			{
				toast.setText(message);
				toast.show();
			}
		}
	}

	/**
	 * Sets the selected track at the specified index as the ringtone, notification or alarm sound.
	 * @param pos The index of the track in the playlist.
	 * @param soundType The type of sound to set.
	 */
	private void setTrackAsSound(int pos, int soundType)
	{
		// Requires mounted external storage, a playlist, a valid index and a track that is not a
		// live stream; each failure shows a toast naming the sound type.
		if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			String errorMessage = getString(R.string.unable_to_set_no_external_storage, soundTypeLabel(soundType));
			Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
			return;
		}
		// Starts a service to retrieve the track and set it as the sound.
		AudioItem item = null;
		if (playlist != null) {
			if (playlist.isValidIndex(pos)) {
				item = playlist.getItem(pos);
			}
		} else {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		
		if (item == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
		}
		else {
			if (item.getType().isLiveStream()) {
				// Live streams can't be used as ringtones.
				String errorMessage = getString(R.string.unable_to_set_live_stream, soundTypeLabel(soundType));
				Toast.makeText(this, errorMessage, Toast.LENGTH_LONG).show();
				return;
			}
			TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
			// A ringtone is allowed only when the device reports a phone type other than NONE or
			// no TelephonyManager is available; notification and alarm sounds skip this check.
			final boolean isOnCellularNetwork = manager == null || manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
			if (isOnCellularNetwork || (soundType != RingtoneManager.TYPE_RINGTONE)) {
				Intent intent = new Intent(this, SetRingtoneService.class); 
				intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM", item);
				intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
				intent.putExtra("com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE", soundType);
				startService(intent);
			} else {
				Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * While the player is active, the text is "listening to" the now-playing text, followed by the
	 * current item's URI; otherwise it describes this playlist's current track, and the app title
	 * is the fallback when nothing else gives text.
	 */
	private Intent createShareIntent()
	{
		// Creates an intent to send the title of the track that is playing.
		String nowListeningStr = "";
		if ((audioService != null) && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			// The placeholder returned as no_track is not worth sharing, so it is skipped and only
			// the URI is used.
			if ((nowPlaying != null) && (nowPlaying.length() > 0) && (!nowPlaying.equals(getString(R.string.no_track))))
			{
				nowListeningStr = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (nowListeningStr.length() > 0) {
					nowListeningStr += " ";
				}
				nowListeningStr += item.getUri();
			}
		} else {
			if ((playlist != null) && (playlist.getCurrentIndex() != -1))
			{
				nowListeningStr = describeTrack(playlist.getCurrentItem());
			}
		}
		if (nowListeningStr.length() == 0) {
			nowListeningStr = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex));
		}
		// Creates a share intent.
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, nowListeningStr);
		return intent;
	}

	/**
	 * Displays a progress indicator on the action bar's refresh button.
	 */
	private void showRefreshProgress() {
		// When the menu has not been built yet, the request is stored in startProgressOnReady and
		// applied by onCreateOptionsMenu.
		if (refreshItem != null) {
			refreshItem.setActionView(R.layout.actionbar_indeterminate_progress);
			startProgressOnReady = false;
		}
		else {
			startProgressOnReady = true;
		}
	}

	/**
	 * Returns a label for the selected sound type.
	 * @param soundType The sound type.
	 * @return The label of the sound type.
	 */
	private String soundTypeLabel(int soundType)
	{
		// Maps the RingtoneManager type to its label for error messages; any other type throws
		// IllegalArgumentException.
		String label = "";
		switch (soundType)
		{
			case RingtoneManager.TYPE_RINGTONE:
				label = getString(R.string.ringtone);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				label = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_ALARM:
				label = getString(R.string.alarm_sound);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + soundType);
		}
		return label;
	}

	/**
	 * Tells the player to play a track from the playlist.
	 */
	private void playTrack(int index) {
		// Sets the playlist index so we know which track to play.
		if (playlist != null) {
			// Sets the playlist index, hands the playlist to the player and sends PLAY with the
			// index; the row item is read from the list adapter at the same position, so adapter
			// positions must match playlist indices.
			playlist.setCurrentIndex(index);
		}
		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if ((item != null) && (audioService != null)) {
			// Binds the retained playlist to the player.
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setCacheEnabled(true);
			Intent playerIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			playerIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", index);
			// Seeks to the saved position of the track if there is one.
			if (cacheService != null) {
				// A saved progress of 0 or more is passed as SEEK_TO, so a track stopped at 90000
				// ms resumes there; a negative value sends no seek.
				int seekPos = cacheService.getProgress(item.getUri());
				if (seekPos >= 0) {
					playerIntent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPos);
				}
			}
			startService(playerIntent);
			titleView = null;
			// The play intent is also used for binding when the player is not yet bound, and the
			// connection callback then settles the playlist.
			if (!audioBound) {
				bindRequested = true;
				bindService(playerIntent, playerConnection, Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Publishes an empty playlist with this podcast's id through the manager and asks the manager
	 * to fill it from the track resources and save it to the JSON file; the result arrives as
	 * PLAYLIST_EXPANDED, and progress shows on the refresh item meanwhile.
	 */
	private void expandPlaylist() {
		Intent expandIntent = new Intent("com.altaro.quranpak.Podcast11546.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11546_PlaylistManager.class);
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
				.setId("Podcast11546/podcast_playlist_451293_454869_11546")
				.setMode(Playlist.PlaylistMode.MANUAL)
				.setShuffleMode(currentShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setEpisodeActivity("com.altaro.quranpak.Podcast11546_Episode")
				.build();
		if (newPlaylist != null) {
			Podcast11546_PlaylistManager.setCurrentPlaylist(newPlaylist);
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11546_track_files);
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11546_track_titles);
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11546_track_descriptions);
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11546_track_types);
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11546_playlist.json");
			expandIntent.putExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
			startService(expandIntent);
			showRefreshProgress();
		}
		else {
			Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}

	/**
	 * Stores the first visible row and its top offset in pixels; refreshList restores both with
	 * setSelectionFromTop. For example, index 12 with top -30 shows row 12 scrolled 30 pixels
	 * above the list's top edge.
	 */
	private void savePosition() {
		SharedPreferences preferences;
		int index = getListView().getFirstVisiblePosition(),
				top = 0;
		View view = getListView().getChildAt(0);
		if (view != null) {
			top = view.getTop();
		}
		preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				// Saves the list position and player state for the next session.
				editor.putInt("listIndex", index);
				editor.putInt("listTop", top);
				// The playback state and current track are stored only when a playlist exists.
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * True only while the bound player holds this playlist, by isSamePlaylist.
	 */
	private boolean isPlayingPlaylist() {
		return (audioService != null) && (playlist != null) && (playlist.isSamePlaylist(audioService.getPlaylist()));
	}

	/**
	 * Refreshes the playlist list.
	 */
	private void refreshList(ListView listView) {
		// Creates the adapter the first time and afterwards swaps in the current playlist and
		// cache, then restores the saved scroll position and starts track 0 if autoplay is
		// pending.
		if (listView == null) {
			return;
		}
		
		if (getListAdapter() == null) {
			setListAdapter(new PlaylistAdapter(this, playlist, cacheService, R.layout.podcast_list_row_podcast11546));
		} else {
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setPlaylist(playlist);
				if (cacheService != null) {
					adapter.setCache(cacheService);
				}
			}
		}
		SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
		if (preferences != null) {
			int index = preferences.getInt("listIndex", 0),
				top = preferences.getInt("listTop", 0);
			getListView().setSelectionFromTop(index, top);
		}
		if ((autoPlayPending) && (playlist != null) && (audioService != null)) {
			boolean playingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
			// The pending autoplay starts only when the player is stopped, or paused on another
			// playlist; the flag is cleared either way.
			if (audioService.isStopped() || (audioService.isPaused() && !playingPlaylist))
			{
				playTrack(0);
			}
			autoPlayPending = false;
		}
	}

	private Playlist.ShuffleMode currentShuffleMode() {
		Playlist.ShuffleMode currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (currentShuffleMode == null) {
			if (playlist != null) {
				currentShuffleMode = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				currentShuffleMode = audioService.getShuffleMode();
			}
			else {
				currentShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return currentShuffleMode;
	}

	/**
	 * Stores the text so it survives recreation, and looks up the title view only when it is not
	 * cached yet.
	 */
	private void showStatus(String status) {
		statusText = status;
		if (titleView == null) {
			titleView = (TextView) findViewById(R.id.track_title);
		}
		if (titleView != null) {
			titleView.setText(status);
		}
	}

	/**
	 * The playlist is published through the manager before the SAVE intent starts, so the service
	 * saves this instance.
	 */
	private void savePlaylist() {
		Intent intentSave = new Intent("com.altaro.quranpak.Podcast11546.PlaylistManager.action.SAVE", null, this, Podcast11546_PlaylistManager.class);
		intentSave.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11546_playlist.json");
		Podcast11546_PlaylistManager.setCurrentPlaylist(playlist);
		startService(intentSave);
	}

	/**
	 * Hides the progress indicator from the action bar's refresh button.
	 */
	private void hideRefreshProgress() {
		// Also clears startProgressOnReady, so a request made before the menu existed is dropped.
		if (refreshItem != null) {
			refreshItem.setActionView(null);
		}
		startProgressOnReady = false;
	}

	/**
	 * Binds to the player service unless it is already bound or being bound.
	 */
	private void bindPlayerService() {
		// Binds with a START action and PLAYER_TYPE 2; the bindRequested flag is set before
		// binding so a second call waits for the connection.
		if ((!audioBound) && (!bindRequested)) {
			bindRequested = true;
			Intent intent = new Intent("com.altaro.quranpak.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
			bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
		}
	}

	/**
	 * maxAge goes to the manager as MAX_AGE_MILLISECS; onCreate and onRestart pass 86400000 ms,
	 * and onCreate passes 0 while a track-info dialog is being restored.
	 */
	private void loadPlaylist(long maxAge) {
		Intent intentLoad = new Intent("com.altaro.quranpak.Podcast11546.PlaylistManager.action.LOAD", null, this, Podcast11546_PlaylistManager.class);
		intentLoad.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11546_playlist.json");
		intentLoad.putExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intentLoad);
	}

	/**
	 * Starts a task that brings the cache states of the playlist's tracks up to date.
	 */
	private void startCacheTask() {
		// Each call starts a new task and keeps only the latest in cacheTask, which onStop
		// cancels.
		cacheTask = new CacheStateTask();
		if (cacheTask != null) {
			cacheTask.execute(new Void[0]);
		}
	}

	/**
	 * Tells whether the cached file for the given uri exists on the device.
	 */
	private boolean isCachedFileOnDisk(String filePath) {
		// Checks the path the cache service maps the URI to; with no bound service or an empty URI
		// the answer is false.
		return (cacheService != null) && (filePath != null) && (filePath.length() > 0) && ((new File(cacheService.getFilePath(filePath))).exists());
	}

	/**
	 * Hands the given playlist to the player, keeping the player's current track if the player plays the same list.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Hands newPlaylist to the player. When the player holds a different playlist the method
		// returns without changing it; when it holds the same list but not the one in the playlist
		// field, the player's current track is carried over before the hand-over.
		if ((audioService != null) && (newPlaylist != null)) {
			Playlist serviceList = audioService.getPlaylist();
			if (serviceList != null) {
				Playlist.checkPlaylists();
				if (!serviceList.isEqualTo(playlist)) {
					if (!serviceList.isSamePlaylist(newPlaylist)) {
						return;
					}
					// The player's index is kept only if it still points at the player's current
					// item; otherwise the item is searched by identity and then by URI. For
					// example, if the current item moved from index 5 to index 7 in the new list,
					// indexOf returns 7 and that becomes the current index.
					int pos = serviceList.getCurrentIndex();
					if ((pos == -1) || !AudioItem.areSame(serviceList.getItem(pos), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							pos = newPlaylist.indexOf(item);
							if (pos == -1) {
								pos = newPlaylist.indexOfUri(item.getUri());
							}
						} else {
							pos = -1;
						}
					}
					if (newPlaylist.isValidIndex(pos)) {
						newPlaylist.setCurrentIndex(pos);
					}
				}
				// The new list takes the player's repeat mode, so a mode set in the player is not
				// lost with the hand-over.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * Describes an AudioItem with the details that are available, e.g. "title (album, artist, date) uri".
	 * @param item The AudioItem to be described.
	 * @return A description of the item.
	 */
	private String describeTrack(AudioItem item) {
		// For example, title "Ep 1", album "A", no artist and a date give "Ep 1 (A, <formatted
		// date>) <uri>"; a missing title gives the URI alone, and a null item gives an empty
		// string. The result is always wrapped in the listening_to string.
		String s = "";
		if (item != null) {
			s = item.getTitle();
			if ((s != null) && (s.length() > 0)) {
				String album = item.getAlbum(),
						artist = item.getArtist(),
						year = item.getDate();
				boolean haveAlbum = (album != null) && (album.length() > 0),
						haveArtist = (artist != null) && (artist.length() > 0),
						haveYear = (year != null) && (year.length() > 0);
				// Shows additional available information in parentheses after the title.
				if (haveAlbum || haveArtist || haveYear) {
					s += " (";
					if (haveAlbum) {
						s += album;
						if (haveArtist) {
							s += ", " + artist;
						}
						if (haveYear) {
							// The date string is parsed by DateParser and formatted with
							// abbreviated names and the date shown.
							s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveArtist) {
						s += artist;
						if (haveYear) {
							s += ", " + DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (haveYear) {
						s += DateUtils.formatDateTime(this, DateParser.parse(year).getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
					}
					s += ")";
				}
				if (s.length() > 0) {
					s += " ";
				}
				s += item.getUri();
			}
			else {
				s = item.getUri();
				if ((s == null) || (s.length() == 0)) {
					s = "";
				}
				else {
					s = item.getUri();
				}
			}
		}
		s = getString(R.string.listening_to, s);
		return s;
	}

	/**
	 * Brings the cache states of the playlist's tracks in line with the player and the files on the device.
	 */
	final class CacheStateTask extends AsyncTask
	{
		public CacheStateTask() {}

		/**
		 * Checks the cache for the playlist's tracks. This method is run on a worker thread.
		 */
		@Override
		protected final Object doInBackground(Object[] params)
		{
			// Runs on a worker thread. The playlist field is copied once so a playlist replaced
			// during the run does not change the loop's bounds.
			final Playlist playlist = Podcast11546.this.playlist;
			boolean stateChanged = false;
			if ((playlist != null) && (cacheService != null)) {
				// Downloaded items whose file is missing, or whose cache is unavailable, are
				// marked as not downloaded.
				boolean cacheAvailable = CachePrefs.isCacheAvailable();
				boolean autoQueue = CachePrefs.isSyncQueueEnabled();
				if (audioService != null) {
					boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
					// With the player on another playlist, AudioItem.empty() stands in as the
					// current item, so no row is treated as the playing one.
					AudioItem current = (isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty());
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						// Checking isCancelled on each item lets the cancel from onStop end the
						// loop early.
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							boolean isCurrentTrack = item.isSameItem(current);
							if (cacheService.contains(uri)) {
								CacheItem cacheItem = cacheService.getItem(uri);
								// Marks the item as not cached if its file is gone.
								if (cacheItem.isDownloaded() && !(cacheAvailable && isCachedFileOnDisk(uri))) {
									cacheService.setDownloaded(uri, false);
									stateChanged = true;
								}
								CacheItem.CacheState cacheState = cacheItem.getState();
								// With the sync queue enabled, a queued download of a
								// downloadable, non-live item is resumed.
								if (autoQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
									if (item.isDownloadable() && !item.getType().isLiveStream()) {
										// Resumes a queued download.
										cacheService.downloadFile(item.getUri(), false, false);
									}
								}
								else if ((cacheState == CacheItem.CacheState.PLAYING) || (cacheState == CacheItem.CacheState.STREAMING)) {
									// A PLAYING or STREAMING state left on a row that is not the
									// player's current track is reset to STOPPED.
									if (!isPlayingPlaylist || !isCurrentTrack) {
										cacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
										stateChanged = true;
									}
								}
							}
							// The current track's state follows the player: STREAMING or PLAYING
							// while playing, PAUSED while paused.
							if (isPlayingPlaylist && isCurrentTrack) {
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
									}
									else {
										cacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
									}
									stateChanged = true;
								}
								else if (audioService.isPaused()) {
									cacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
									stateChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the missing-file check runs for each track.
					int count = playlist.size();
					for (int i = 0; i < count; i++) {
						if (isCancelled()) break;
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String uri = item.getUri();
							if (cacheService.contains(uri) && cacheService.getItem(uri).isDownloaded()
									&& !(cacheAvailable && isCachedFileOnDisk(uri))) {
								cacheService.setDownloaded(uri, false);
								stateChanged = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
			}
			return Boolean.valueOf(stateChanged);
		}

		@Override
		protected final void onCancelled()
		{
		}

		/**
		 * Refreshes the list if any cache state changed. This method runs on the UI thread.
		 */
		@Override
		protected final void onPostExecute(Object result)
		{
			// The list is redrawn only when the task was not cancelled and at least one cache
			// state changed.
			Boolean stateChanged = (Boolean) result;
			if (!isCancelled() && stateChanged) {
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}
}
