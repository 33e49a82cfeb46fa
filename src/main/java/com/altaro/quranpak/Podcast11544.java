/*
 * Shows one podcast's episodes as a list and drives playback and downloads for them by talking to
 * two bound services: AudioService plays tracks and AudioCacheService stores downloaded files and
 * per-track progress. onStart binds both services and registers four broadcast receivers, and
 * onStop undoes each of these. The playlist is either built at once from resource arrays or, when
 * expandable, loaded or expanded by the playlist manager service, whose broadcasts swap in the new
 * playlist, hand it to the audio service and rebuild the list adapter. Context-menu entries carry
 * a group id that picks the action and an item id that holds the row position, which
 * onContextItemSelected turns back into a playlist index.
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
import android.widget.ListAdapter;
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
import java.util.Map;

/**
 * Activity holding the episode list; the services, playlist and receivers below are wired up
 * across onCreate, onStart and onStop and reached from the receivers, so most fields may be null
 * between those calls.
 */
public class Podcast11544 extends SherlockListActivity implements View.OnClickListener {

	/**
	 * Dialog ids passed to showDialog; onCreateDialog builds and onPrepareDialog fills the dialog
	 * for each id.
	 */
	private static final int DIALOG_ABOUT = 0;

	private static final int DIALOG_TRACK_INFO = 2;

	/**
	 * Showing this id is what starts a track-info load: onPrepareDialog picks a loader for
	 * trackInfoItem when the dialog is prepared.
	 */
	private static final int DIALOG_TRACK_INFO_PROGRESS = 3;

	/**
	 * Shared by every instance; when false the Download and Download-and-play context entries are
	 * not offered.
	 */
	private static boolean downloadEnabled = true;

	/** The playlist. */
	private Playlist playlist;

	/** The bound audio service. */
	private AudioService audioService;

	/** The bound audio cache service. */
	private AudioCacheService audioCacheService;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private AudioCacheStore cacheListener;

	/**
	 * Static, so the action bar icon helper outlives single activity instances; onCreate asks it
	 * for the "list" icon.
	 */
	private static ActivityUtils.ActionBarIconHelper iconLoader = new ActivityUtils.ActionBarIconHelper();

	/**
	 * Each receiver field is non-null only between its registration in onStart and its
	 * unregistration in onStop; the null checks there keep a receiver from being registered twice.
	 */
	private AudioCacheServiceReceiver cacheReceiver;

	private AudioServiceReceiver audioServiceReceiver;

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * -1 means the theme index has not been resolved yet; onCreate reads it once from
	 * ActivityUtils.
	 */
	int themeId = -1;

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Refreshed from preferences in each onStart before the audio service is bound.
	 */
	private AudioPlaybackMode playerType = AudioPlaybackMode.STREAM;

	/**
	 * One toast reused by setRepeatMode, so repeated taps on the repeat box replace the shown text
	 * instead of queueing a new toast each time.
	 */
	private Toast toast = null;

	/** True if we have connected to the audio service. */
	private boolean audioServiceConnected = false;

	/** True if the service is bound or bindService has been called already. */
	private boolean bindRequested = false;

	/** True while bound to the audio cache service. */
	private boolean cacheServiceBound;

	/**
	 * Set as soon as bindService is called for the cache service, before the connection callback
	 * sets cacheServiceBound; onStop unbinds if either flag is true.
	 */
	private boolean cacheServiceStarted;

	/**
	 * These flags gate context-menu groups 1 to 3 (ringtone, notification, alarm); shareEnabled
	 * gates group 4 and shareMenuEnabled the share action provider.
	 */
	private boolean ringtoneEnabled = false;

	private boolean notificationEnabled = false;

	private boolean alarmEnabled = false;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = false;

	/**
	 * True when the track list has to be expanded by the playlist manager rather than built from
	 * the resource arrays; saved in the instance state and checked again in onRestart and onStop.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start track 0 once both the playlist and the audio service exist;
	 * setupListAdapter or the service connection consumes it and resets it to false.
	 */
	private boolean pendingAutoPlay;

	private boolean timeVisible = false;

	/**
	 * Main-thread handler used by onPrepareDialog to post the failure runnables for a track-info
	 * load.
	 */
	private final Handler handler = new Handler();

	/**
	 * List scroll state captured in onSaveInstanceState or onRestoreInstanceState and applied once
	 * in onResume, then cleared so later resumes keep the current scroll.
	 */
	private Parcelable listState;

	/**
	 * Set in onRetainNonConfigurationInstance and reset in onPause.
	 */
	private boolean retainingInstance;

	/**
	 * Each tick flips the current-time view between visible and invisible, so the elapsed time
	 * blinks; timeVisible holds the state the next tick will apply.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView != null) {
				if (timeVisible) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				timeVisible = !timeVisible;
			}
		}
	});

	private ImageView backgroundImageView;

	private TextView trackTitleView;

	private SeekBar seekBar;

	private TextView timeCurrentView;

	/**
	 * Display rotation recorded in onCreate; stays -1 if no display was returned.
	 */
	private int displayRotation = -1;

	/**
	 * Last status or error text put in the title view; saved in the instance state and shown again
	 * in onCreate.
	 */
	private String statusText;

	/**
	 * Added to ListView positions to get playlist indexes in the click and context-menu handlers;
	 * 0 unless changed elsewhere.
	 */
	private int listOffset;

	/**
	 * True while the track-info dialog is open; cleared by its OK and cancel listeners and saved
	 * so onPrepareDialog refills the dialog after recreation.
	 */
	boolean showingTrackInfo;

	/**
	 * Vertical scroll of the description area, saved when the dialog is open and re-applied after
	 * the text is set.
	 */
	int trackInfoScrollY;

	/**
	 * Item whose info is being fetched; a non-null value restored in onCreate makes the expandable
	 * playlist load with a max age of 0.
	 */
	AudioItem trackInfoItem;

	/**
	 * Loaded track metadata; saved and restored with the instance state and rendered by
	 * onPrepareDialog, where null or empty values hide their section.
	 */
	String trackInfoTitle;

	String trackInfoDescription;

	String trackInfoAlbum;

	String trackInfoArtist;

	String trackInfoYear;

	String trackInfoShoutcast;

	/**
	 * Running info loader; cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;

	/**
	 * Most recent cache sync task; each new start overwrites it, and onStop cancels the one held
	 * here.
	 */
	private PodcastCacheSyncTask cacheSyncTask;

	/**
	 * Layout inflated in onCreateDialog for the track-info dialog and filled in onPrepareDialog;
	 * it is also where onSaveInstanceState reads the scroll offset.
	 */
	private View trackInfoView;

	/**
	 * Refresh item of the options menu, kept only when needRefreshAction is true; showProgress
	 * swaps a spinner into it.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a spinner request made before the options menu existed; onCreateOptionsMenu replays
	 * it and showProgress clears it once the spinner is shown.
	 */
	private boolean showProgressWhenReady;

	/**
	 * Whether the options menu keeps its refresh item; set when the playlist is expandable and
	 * saved in the instance state.
	 */
	private boolean needRefreshAction;

	/**
	 * Polls the service for the playback position, updates the seek bar and time text, and posts
	 * itself again after 1000 ms only while the service is still playing, so the loop ends by
	 * itself when playback stops.
	 */
	private Runnable progressUpdater = new Runnable() {

		@Override
		@SuppressWarnings("synthetic-access")
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getPosition();
					// A position of -1 means the service has no position; the bar is still set to
					// -1 and the time shows 0:00 instead of a formatted value.
					if (position != -1) {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							// The time view is looked up lazily because onStop or earlier code may
							// have left the field null.
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter
									.formatMillis(position));
						}
					} else {
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText("0:00");
						}
					}

					// Report again in 1 second
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};

	/**
	 * Builds the share text for one item inside the listening_to string: title, then artist, album
	 * and date in parentheses for whichever are non-empty, then a space and the URI. With title
	 * "Ep 1", artist "A" and no album or date the argument is "Ep 1 (A) " plus the URI; with an
	 * empty title only the URI is used, and a null item gives an empty argument.
	 */
	private String getListeningText(AudioItem item) {
		String listeningText = "";
		if (item != null) {
			String track = item.getTitle();
			if (track != null && track.length() > 0) {
				String artist = item.getArtist();
				String album = item.getAlbum();
				// The date is parsed by DateParser and re-rendered with abbreviated names and date
				// only, so the stored string format must be one DateParser accepts.
				String year = item.getDate();
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;

				if (hasArtist || hasAlbum || hasYear) {
					track += " (";

					if (hasArtist) {
						track += artist;
						if (hasAlbum) {
							track += ", " + album;
						}
						if (hasYear) {
							track += ", "
									+ DateUtils.formatDateTime(
											Podcast11544.this,
											DateParser.parse(year).getTime(),
											DateUtils.FORMAT_ABBREV_ALL
													| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasAlbum) {
						track += album;
						if (hasYear) {
							track += ", "
									+ DateUtils
											.formatDateTime(
													Podcast11544.this,
													DateParser.parse(year)
															.getTime(),
													DateUtils.FORMAT_ABBREV_ALL
															| DateUtils.FORMAT_SHOW_DATE);
						}
					} else if (hasYear) {
						track += DateUtils
								.formatDateTime(
										Podcast11544.this,
										DateParser.parse(year).getTime(),
										DateUtils.FORMAT_ABBREV_ALL
												| DateUtils.FORMAT_SHOW_DATE);
					}

					track += ")";
				}
				// The title is non-empty on this branch, so a space always separates the text from
				// the URI.
				if (track.length() > 0) {
					track += " ";
				}
				listeningText = track + item.getUri();
			} else {
				String filename = item.getUri();
				if (filename != null && filename.length() > 0) {
					listeningText = item.getUri();
				}
			}

		}

		listeningText = getString(R.string.listening_to, listeningText);
		return listeningText;
	}

	/**
	 * Checks in order that external storage is mounted, a playlist exists, the index is valid and
	 * the item is not a live stream; each failure shows a long toast naming the sound type.
	 * Otherwise it starts SetRingtoneService with the item, the playlist folder and the
	 * RingtoneManager type.
	 */
	private void setRingtone(int position, int type) {
		if (Environment.MEDIA_MOUNTED.equals(Environment
				.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				if (playlist.isValidIndex(position)) {
					item = playlist.getItem(position);
				}
				if (item != null) {
					if (item.getType().isLiveStream()) {
						Toast.makeText(
								Podcast11544.this,
								getString(R.string.unable_to_set_live_stream,
										getRingtoneTypeName(type)),
								Toast.LENGTH_LONG).show();
					} else {
						boolean setRingtone = true;
						// A device reporting PHONE_TYPE_NONE has no telephony, so only the
						// ringtone type is refused there; notification and alarm sounds still go
						// ahead.
						TelephonyManager phoneManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
						if (phoneManager != null) {
							int phoneType = phoneManager.getPhoneType();
							if (phoneType == TelephonyManager.PHONE_TYPE_NONE) {
								setRingtone = false;
							}
						}
						if (!setRingtone && type == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(
									Podcast11544.this,
									R.string.unable_to_set_ringtone_on_wifi,
									Toast.LENGTH_LONG).show();
						} else {
							// Extras are the item itself, the playlist folder and the type;
							// getRingtoneTypeName accepts only the three RingtoneManager types
							// these callers pass.
							Intent intent = new Intent(Podcast11544.this,
									SetRingtoneService.class);
							intent.putExtra(
									"com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM",
									item);
							intent.putExtra(
									"com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER",
									playlist.getFolder());
							intent.putExtra(
									"com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE",
									type);
							startService(intent);
						}
					}
				} else {
					Toast.makeText(Podcast11544.this,
							R.string.error_could_not_get_selected_item,
							Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(Podcast11544.this, R.string.error_no_playlist,
						Toast.LENGTH_LONG).show();
			}
		} else {
			Toast.makeText(
					Podcast11544.this,
					getString(R.string.unable_to_set_no_external_storage,
							getRingtoneTypeName(type)), Toast.LENGTH_LONG)
					.show();
		}
	}

	/**
	 * Ask the playlist manager to load the playlist from its saved file.
	 */
	private void startPlaylistLoad(long maxAge) {
		// maxAge is in milliseconds; onCreate passes 86400000 (24 h) or 0, and the manager's
		// answer comes back as the PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast handled by
		// PlaylistManagerReceiver.
		Intent intent = new Intent(
				"com.altaro.quranpak.Podcast11544.PlaylistManager.action.LOAD",
				null,
				this,
				Podcast11544_PlaylistManager.class);
		intent.putExtra(
				"com.altaro.quranpak.PlaylistManager.extra.FILENAME",
				"Podcast11544_playlist.json");
		intent.putExtra(
				"com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS",
				maxAge);
		startService(intent);
	}

	/**
	 * Creates the adapter on first use or swaps the playlist and cache into the existing one,
	 * restores the list position saved by saveListPosition, and then runs a pending autoplay if
	 * the audio service is already bound.
	 */
	private void setupListAdapter(ListView listView) {
		if (listView != null) {
			ListAdapter listAdapter = getListAdapter();
			if (listAdapter == null) {
				setListAdapter(new PlaylistAdapter(this, playlist,
						audioCacheService,
						R.layout.podcast_list_row_podcast11544));
			} else {
				// The cast relies on the adapter having been created by this method as a
				// PlaylistAdapter.
				final PlaylistAdapter adapter = ((PlaylistAdapter) listAdapter);
				if (adapter != null) {
					adapter.setPlaylist(playlist);
					if (audioCacheService != null) {
						adapter.setCache(audioCacheService);
					}
				}
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				int listIndex = prefs.getInt("listIndex", 0);
				int top = prefs.getInt("listTop", 0);
				ListView listView2 = getListView();
				// listTop is the pixel offset of the first visible row, so the list returns to the
				// exact scroll spot, not just the row.
				listView2.setSelectionFromTop(listIndex, top);
			}

			// If an autoplay is pending, autoplay now.
			if (pendingAutoPlay && playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				// Autoplay only when the service is stopped, or paused on a different playlist, so
				// playback already running is not replaced and a paused track of this playlist is
				// not restarted.
				if (audioService.isStopped()
						|| (audioService.isPaused() && !playlistIsPlaying)) {
					playTrackAt(0);
				}

				pendingAutoPlay = false;
			}
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// The helper runs before super so it acts before the activity starts finishing.
		LifecycleHelper.onBackPressed(this);
		super.onBackPressed();
	}

	@Override
	@SuppressWarnings("synthetic-access")
	public void onClick(View v) {
		if (v != null) {
			final int viewId = v.getId();
			// Play hands this playlist to the service first, then asks it to play the playlist's
			// current index, or 0 when there is no playlist.
			if (viewId == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					Intent intent = new Intent(
							audioService.getPlayAction(),
							null,
							Podcast11544.this,
							audioService.getClass());
					int index = (playlist != null ? playlist.getCurrentIndex() : 0);
					intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", index);
					intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
					startService(intent);
				}
			} else if (viewId == R.id.pause) {
				if (audioService != null) {
					startService(new Intent(audioService.getPauseAction(), null,
							Podcast11544.this, audioService.getClass()));
				}
			} else if (viewId == R.id.stop) {
				if (audioService != null) {
					startService(new Intent(audioService.getStopAction(), null,
							Podcast11544.this, audioService.getClass()));
				}
			} else if (viewId == R.id.prev) {
				// When the service is on this playlist, Prev and Next control playback; otherwise
				// they only move the selected track in the local playlist and refresh the rows.
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getRewindAction(), null,
							Podcast11544.this, audioService.getClass()));
				} else {
					// If we're not playing this playlist yet, modify the
					// selected track
					if (playlist != null) {
						playlist.previous();
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast11544.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.next) {
				if (isPlayingThisPlaylist()) {
					startService(new Intent(audioService.getSkipAction(), null,
							Podcast11544.this, audioService.getClass()));
				} else {
					// If we're not playing this playlist yet, modify the
					// selected track
					if (playlist != null) {
						playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Podcast11544.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (viewId == R.id.indicator_shuffle_box) {
				Playlist.ShuffleMode newMode;
				String toastText;
				if (getPlayMode() == Playlist.ShuffleMode.SEQUENTIAL) {
					newMode = Playlist.ShuffleMode.SHUFFLE;
					toastText = getString(R.string.audio_shuffle_is_on);
				} else {
					newMode = Playlist.ShuffleMode.SEQUENTIAL;
					toastText = getString(R.string.audio_shuffle_is_off);
				}
			} else if (viewId == R.id.indicator_repeat_box) {
				// Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, reading the
				// current mode from the preferences file that setRepeatMode writes; valueOf throws
				// if the stored name is not a RepeatMode constant.
				SharedPreferences repeatPrefs = getSharedPreferences(
						"com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE);
				Playlist.RepeatMode currentMode = Playlist.RepeatMode.valueOf(repeatPrefs
						.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
				switch (currentMode) {
				case OFF:
					setRepeatMode(
							Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
					break;
				case ONE_TRACK:
					setRepeatMode(
							Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
					break;
				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF,
							getString(R.string.repeat_is_off));
					break;
				default:
					break;
				}
			}
		}
	}

	/**
	 * The item id holds the ListView row position set by onCreateContextMenu and the group id
	 * picks the action: 1 to 3 sound types, 4 share, 6 track info, 11 and 12 download, 13 cancel,
	 * 14 and 15 play, 16 pause, 17 stop, 18 rewind, 19 delete. Row 3 with an offset of 0 acts on
	 * playlist index 3; unknown groups and an id of -1 go to super.
	 */
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		boolean success;

		int position = item.getItemId();
		if (position != -1) {
			position += listOffset;
			switch (item.getGroupId()) {
			case 1:
				if (ringtoneEnabled) {
					setRingtone(position, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case 2:
				if (notificationEnabled) {
					setRingtone(position, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case 3:
				if (alarmEnabled) {
					setRingtone(position, RingtoneManager.TYPE_ALARM);
				}
				break;
			case 4:
				// Share builds a plain-text ACTION_SEND intent from the item's listening text and
				// launches it only if the item was found.
				if (shareEnabled) {
					Intent intent = null;
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							String listeningTo = getListeningText(audioItem);
							if (listeningTo.length() == 0) {
								listeningTo = getString(
										R.string.listening_to, ActivityUtils.getAppTitle(this, themeId));
							}
							intent = new Intent(
									Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
						} else {
							Toast.makeText(
									Podcast11544.this,
									R.string.error_could_not_get_selected_item,
									Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(Podcast11544.this,
								R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case 6:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						// Only records the item and shows the progress dialog; the load itself
						// starts in onPrepareDialog for DIALOG_TRACK_INFO_PROGRESS.
						trackInfoItem = audioItem;
						showDialog(DIALOG_TRACK_INFO_PROGRESS);
					}
				}
				break;
			case 11:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Live streams and non-downloadable items are skipped. A bound cache is called
					// directly; otherwise a DOWNLOAD intent starts AudioCacheService with AUTOPLAY
					// true, and the later DOWNLOADED broadcast carrying that flag starts playback
					// in AudioCacheServiceReceiver.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(
									audioItem.getUri(),
									false, true);
						} else {
							Intent intentDownload = new Intent(
									"com.altaro.quranpak.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intentDownload.putExtra(
									"com.altaro.quranpak.extra.FROM_URI",
									audioItem.getUri());
							intentDownload.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
							startService(intentDownload);
						}
					}
				}
				break;
			case 12:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					// Same as group 11 except the last downloadFile argument and the AUTOPLAY
					// extra are false, so the file is only stored.
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (audioCacheService != null) {
							audioCacheService.downloadFile(
									audioItem.getUri(),
									false, false);
						} else {
							Intent intentDownload = new Intent(
									"com.altaro.quranpak.AudioCache.action.DOWNLOAD",
									null,
									getApplicationContext(),
									AudioCacheService.class);
							intentDownload.putExtra(
									"com.altaro.quranpak.extra.FROM_URI",
									audioItem.getUri());
							intentDownload.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
							startService(intentDownload);
						}
					}
				}
				break;
			case 13:
				// Cancelling needs the bound cache service; with no binding the request is
				// dropped.
				if (playlist != null && audioCacheService != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						audioCacheService.cancelDownload(audioItem.getUri());
					}
				}
				break;
			case 14:
				playTrackAt(position);
				break;
			case 15:
				playTrackAt(position);
				break;
			case 16:
				if (audioService != null && playlist != null) {
					// Pause and stop act only when this row is the service's current track on this
					// same playlist; another row's entry does nothing.
					boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isTrackPlaying) {
						audioService.prepare();
						audioService.setCacheEnabled(true);
						startService(new Intent(
								audioService.getPauseAction(), null,
								Podcast11544.this, audioService.getClass()));
					}
				}
				break;
			case 17:
				if (audioService != null && playlist != null) {
					boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isTrackPlaying) {
						audioService.prepare();
						audioService.setCacheEnabled(true);
						startService(new Intent(
								audioService.getStopAction(), null,
								Podcast11544.this, audioService.getClass()));
					}
				}
				break;
			case 18:
				if (audioService != null && playlist != null) {
					boolean rewound;
					// Rewind seeks the service to 0 when this row is the current track, and resets
					// the stored progress either way when the cache is bound; playTrackAt later
					// sends that progress as SEEK_TO. Rows are refreshed only if something was
					// reset.
					boolean isTrackPlaying = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position);
					if (isTrackPlaying) {
						audioService.prepare();
						audioService.setCacheEnabled(true);
						audioService.seekTo(0);
						if (audioCacheService != null) {
							audioCacheService.setProgress(playlist.getUri(position), 0);
						}
						rewound = true;
					} else if (audioCacheService != null) {
						audioCacheService.setProgress(playlist.getUri(position), 0);
						rewound = true;
					} else {
						rewound = false;
					}
					if (rewound) {
						BaseAdapter adapter = (BaseAdapter) getListAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			case 19:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(position);
					if (audioItem != null) {
						// Deleting through the bound cache or a DELETE intent; the DELETED
						// broadcast then shows a toast in AudioCacheServiceReceiver.
						if (audioCacheService != null) {
							audioCacheService.deleteCachedFile(audioItem.getUri());
						} else {
							Intent intentDelete = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intentDelete.putExtra("com.altaro.quranpak.extra.FROM_URI", audioItem.getUri());
							startService(intentDelete);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
			}
			success = true;
		} else {
			success = super.onContextItemSelected(item);
		}
		return success;
	}

	/**
	 * Sets up theme, action bar, list and background, restores the track-info and status state,
	 * and then picks the playlist source: built from resource arrays, loaded or expanded by the
	 * manager, or, if the manager is already loading, left to the manager's broadcasts.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		
		// themeId is resolved only while still -1, so a value already set is kept.
		if (themeId == -1) {
			themeId = ActivityUtils.getThemeIndex(this);
		}

		ActionBar actionBar = getSupportActionBar();
		if (actionBar != null) {
			ActivityUtils.setupActionBar(actionBar, false, iconLoader.getIcon(this, "list"));
			ActivityUtils.applyTheme(this, actionBar, themeId);
		}

		final ListView listView = getListView();
		registerForContextMenu(listView);

		backgroundImageView = (ImageView) findViewById(R.id.background_image);
		if (backgroundImageView != null) {
			ImageLoader.loadImage(backgroundImageView, getResources(), R.drawable.podcast11544_background_image);
		}
		View backgroundFrostView = findViewById(R.id.background_frosting);
		if (backgroundFrostView != null) {
			// ARGB colour: alpha 0x7F, about half opaque, over dark grey 0x333333, laid over the
			// background image.
			backgroundFrostView.setBackgroundColor(0x7F333333);
		}

		boolean needTrackInfo = false;
		// Keys read here are the ones onSaveInstanceState writes; missing keys yield null, false
		// or 0.
		if (savedInstanceState != null) {
			showingTrackInfo = savedInstanceState
					.getBoolean("ShowingTrackInfo");
			trackInfoItem = savedInstanceState
					.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null) {
				needTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString("TrackInfoYear");
			trackInfoShoutcast = savedInstanceState
					.getString("TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState
					.getString("TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt(
					"TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null) {
				setStatusText(statusText);
			}
			showProgressWhenReady = savedInstanceState
					.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = savedInstanceState
					.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState
					.getBoolean("PlaylistIsExpandable");
		}

		pendingAutoPlay = false;

		if (!Podcast11544_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this,
					R.array.Podcast11544_track_types,
					R.array.Podcast11544_track_files);
			if (playlistExpandable) {
				needRefreshAction = true;
				// A shown or pending track-info dialog makes the load pass a max age of 0;
				// otherwise a saved playlist up to one day (86400000 ms) old is accepted.
				startPlaylistLoad(showingTrackInfo || needTrackInfo ? 0
						: 86400000L);
			} else {
				// Non-expandable playlists are built straight from the four resource arrays, so
				// the adapter can be set up at once without waiting for a broadcast.
				playlist = new Playlist.PlaylistBuilder(this)
						.setId("Podcast11544/podcast_playlist_451293_454869_11544")
						.setTracks(this, R.array.Podcast11544_track_files,
								R.array.Podcast11544_track_titles,
								R.array.Podcast11544_track_descriptions,
								R.array.Podcast11544_track_types)
						.setMode(Playlist.PlaylistMode.MANUAL).setShuffleMode(getPlayMode())
						.setRepeatMode(Playlist.RepeatMode.OFF)
						.setEpisodeActivity("com.altaro.quranpak.Podcast11544_Episode")
						.build();
				setupListAdapter(listView);
			}
		} else {
			// The manager is already loading, so no new load is sent; the expandable flag is
			// recomputed only on a fresh start, since after recreation it came from the saved
			// state.
			if (savedInstanceState == null) {
				playlistExpandable = Playlist.isExpandable(this,
						R.array.Podcast11544_track_types,
						R.array.Podcast11544_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Podcast11544_PlaylistManager.isExpanding(this)) {
				showProgress();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.initContentLayout(this,
				(LinearLayout) findViewById(R.id.contentLayout));

		WindowHelper.setup(this);

		// "window" is the window service name; the rotation is read once per creation.
		Display display = ((WindowManager) getSystemService("window")).getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	/**
	 * Create a context menu.
	 *
	 * @param menu
	 * @param view
	 * @param menuInfo
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	public void onCreateContextMenu(ContextMenu menu, View view,
			ContextMenu.ContextMenuInfo menuInfo) {
		// Entries use the group ids that onContextItemSelected switches on and the row position as
		// item id; nothing is added unless the offset index is valid in the playlist.
		super.onCreateContextMenu(menu, view, menuInfo);
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		int index = listOffset + info.position;
		if (playlist != null && playlist.isValidIndex(index)) {
			AudioItem item = playlist.getItem(index);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
			} else {
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
			if (audioCacheService != null) {
				// First branch: the item can be played without a download (not downloadable, a
				// local file, or already cached), so play, pause, stop, rewind and delete are
				// offered; the else branch offers download, cancel and stream.
				if (item == null || !item.isDownloadable() || item.isLocalFile()
						|| audioCacheService.isCached(item.getUri())) { // Play/pause/stop
					final boolean isTrackPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// The state comes from the playlist; Play is hidden only while this track is
					// current and Playing.
					AudioService.PlaybackState playbackState = playlist.getPlaybackState();
					if (!isTrackPlaying
							|| playbackState != AudioService.PlaybackState.Playing) {
						menu.add(15, info.position, 0,
								R.string.audio_context_menu_play);
					}

					if (isTrackPlaying) {
						// For the current track: Pause while Playing or Preparing, Stop unless
						// Stopped, and Rewind once the service position is past 0.
						if (playbackState == AudioService.PlaybackState.Playing
								|| playbackState == AudioService.PlaybackState.Preparing) {
							menu.add(16, info.position, 0,
									R.string.audio_context_menu_pause);
						}
						if (playbackState != AudioService.PlaybackState.Stopped) {
							menu.add(17, info.position, 0,
									R.string.audio_context_menu_stop);
						}
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, info.position, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						// For other tracks Rewind appears only if the cache holds saved progress
						// above 0 for the URI.
						if (audioCacheService.getProgress(item.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}

					if (item != null && audioCacheService.isCached(item.getUri())) { // Delete
						menu.add(19, info.position, 0,
								R.string.audio_context_menu_delete);
					}
				} else { // Download
					if (downloadEnabled) {
						String uri = item.getUri();
						boolean showDownload = false;
						final CacheItem.CacheState cacheState;
						if (audioCacheService != null) {
							cacheState = audioCacheService.getStatus(uri);
							// Download is offered unless the file is queued, downloading,
							// downloaded or playing; Download-and-play is additionally hidden
							// while the item is streaming.
							showDownload = (cacheState != CacheItem.CacheState.QUEUED
									&& cacheState != CacheItem.CacheState.DOWNLOADING
									&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
						}
						if (showDownload) {
							if (audioCacheService.getStatus(item.getUri()) != CacheItem.CacheState.STREAMING) {
								menu.add(
										11,
										info.position,
										0,
										R.string.audio_context_menu_download_and_play);
							}
							menu.add(12, info.position, 0,
									R.string.audio_context_menu_download);
						}
					}
					String uri = item.getUri();
					boolean showCancel = false;
					if (audioCacheService != null) {
						final CacheItem.CacheState cacheState;
						cacheState = audioCacheService.getStatus(uri);
						// Cancel is offered only while the cache reports DOWNLOADING.
						showCancel = (cacheState == CacheItem.CacheState.DOWNLOADING);
					}
					if (showCancel) {
						menu.add(13, info.position, 0,
								R.string.audio_context_menu_cancel_download);
					}
					String toUri = item.getUri();
					boolean showStream = false;
					final CacheItem.CacheState cacheState;
					if (audioCacheService != null) {
						cacheState = audioCacheService.getStatus(toUri);
						// Streaming is offered unless the item is already streaming, downloading,
						// downloaded or playing.
						showStream = (cacheState != CacheItem.CacheState.STREAMING
								&& cacheState != CacheItem.CacheState.DOWNLOADING
								&& cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING);
					}
					if (showStream) {
						menu.add(14, info.position, 0,
								R.string.audio_context_menu_stream);
					}
					final boolean isTrackPlaying = audioService != null
							&& playlist.isSamePlaylist(audioService.getPlaylist())
							&& playlist.isCurrentIndex(index);
					// Pause needs the service to be playing this track; Stop and Rewind also cover
					// a paused track.
					if (isTrackPlaying && audioService.isPlaying()) {
						menu.add(16, info.position, 0,
								R.string.audio_context_menu_pause);
					}
					if (isTrackPlaying
							&& (audioService.isPlaying() || audioService
									.isPaused())) {
						menu.add(17, info.position, 0,
								R.string.audio_context_menu_stop);
						if (audioService != null) {
							if (audioService.getPosition() > 0) {
								menu.add(18, info.position, 0,
										R.string.audio_context_menu_rewind);
							}
						}
					} else {
						if (audioCacheService.getProgress(item.getUri()) > 0) {
							menu.add(18, info.position, 0,
									R.string.audio_context_menu_rewind);
						}
					}
				}
			}
			// Share is added for every valid row regardless of which branch ran above.
			if (shareEnabled) {
				menu.add(4, info.position, 0,
						R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Builds the managed dialogs once per id; their content is filled in onPrepareDialog each time
	 * they are shown.
	 */
	@Override
	@SuppressWarnings({ "deprecation", "synthetic-access" })
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		switch (id) {
		case DIALOG_ABOUT:
			dialog = DialogFactory.createDialog(this);
			break;
		case DIALOG_TRACK_INFO:
			LayoutInflater inflater = LayoutInflater.from(this);
			// The inflated view is kept in trackInfoView because onPrepareDialog and
			// onSaveInstanceState look up its children later.
			trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
			dialog = new AlertDialog.Builder(this)
					.setTitle(R.string.track_info_dialog_title)
					.setView(trackInfoView)
					.setPositiveButton(android.R.string.ok,
							new DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// Both OK and cancel clear showingTrackInfo so the dialog is
									// not reopened after the next recreation.
									showingTrackInfo = false;
								}
							})
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							showingTrackInfo = false;
						}
					}).create();
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			ProgressDialog progressDialog = new ProgressDialog(this);
			dialog = progressDialog;
			progressDialog
					.setMessage(getString(R.string.getting_track_info));
			progressDialog.setIndeterminate(true);
			progressDialog
					.setOnCancelListener(new DialogInterface.OnCancelListener() {

						@Override
						public void onCancel(DialogInterface dialog) {
							// Cancelling stops the running loader, forgets the item, and removes
							// the dialog so the next showDialog builds and prepares a new one.
							if (trackInfoTask != null) {
								trackInfoTask.cancel(true);
								trackInfoTask = null;
								trackInfoItem = null;
								removeDialog(DIALOG_TRACK_INFO_PROGRESS);
							}
						}
					});
			break;
		default:
			dialog = super.onCreateDialog(id);
		}
		return dialog;
	}

	/**
	 * The share item is kept only when shareMenuEnabled, and the refresh item only when
	 * needRefreshAction; a spinner requested before the menu existed is shown once the refresh
	 * item is found.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		ShareActionProvider shareActionProvider = null;
		MenuItem shareItem = null;
		MenuInflater menuInflater = getSupportMenuInflater();
		menuInflater
				.inflate(R.menu.podcast_list_options_menu, menu);

		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareActionProvider = (ShareActionProvider) shareItem
						.getActionProvider();
				// Both the history file and the intent are set at menu creation, so the share text
				// reflects playback state at that moment.
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(createShareIntent());
			}
		} else {
			menu.removeItem(R.id.share);
		}

		ActivityUtils.addCommonMenuItems(menuInflater, menu, true);

		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (showProgressWhenReady) {
				showProgress();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.onCreateOptionsMenu(menu);
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onDestroy() {
		// Cancels any track-info load and drops the service reference and the background image
		// drawables before the activity goes away.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();
		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;

		this.audioService = null;
		if (backgroundImageView != null) {
			backgroundImageView.setImageDrawable(null);
			backgroundImageView.setBackgroundDrawable(null);
			backgroundImageView = null;
		}
	}

	@SuppressWarnings("synthetic-access")
	@Override
	protected void onListItemClick(ListView listView, View view, int position,
			long id) {
		// Opens the episode screen for the tapped track; only the index goes into the intent, and
		// the playlist is passed through the manager's static holder.
		int trackIndex = listOffset + position;
		if (trackIndex >= 0) {
			Intent intent = new Intent(this, Podcast11544_Episode.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.putExtra("TRACK_INDEX", trackIndex);
			Podcast11544_PlaylistManager.setPlaylist(playlist);
			// The launch is deferred through LifecycleHelper rather than started here.
			LifecycleHelper.runDeferred(this,
					new DeferredIntent(this, intent));
		}

		super.onListItemClick(listView, view, position, id);
	}

	/**
	 * Returns true when a case handled the item; otherwise the common menu items are tried and
	 * then super.
	 */
	@Override
	@SuppressWarnings("synthetic-access")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean success = false;

		switch (item.getItemId()) {
		case R.id.stop:
			if (audioService != null) {
				startService(new Intent(audioService.getStopAction(), null,
						this, audioService.getClass()));
			}
			success = true;
			break;
		case R.id.preferences:
			Intent prefs = new Intent(Podcast11544.this,
					PodcastPreferences.class);
			startActivity(prefs);
			success = true;
			break;
		case R.id.share:
			Intent shareIntent = createShareIntent();
			startActivity(shareIntent);
			success = true;
			break;
		case R.id.refresh:
			// The list position is saved first, since expansion replaces the playlist and
			// setupListAdapter restores from that saved position.
			saveListPosition();
			expandPlaylist();
			success = true;
			break;
		case R.id.shuffle_mode_on:
			Playlist.ShuffleMode newShuffleMode = Playlist.ShuffleMode.SHUFFLE;
			break;
		case R.id.shuffle_mode_off:
			newShuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			break;
		case R.id.repeat_mode_off:
			// The repeat cases change mode silently (null toast) and report handled only when a
			// playlist exists.
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				success = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				success = true;
			}
			break;
		case R.id.goto_current_track:
			// Go to current track needs the service to be on this playlist with a current index
			// other than -1; otherwise a toast says there is none. onPrepareOptionsMenu uses the
			// same test to hide the item.
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (!playlistIsPlaying || currentTrackIndex == -1) {
					Toast.makeText(Podcast11544.this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
				} else {
					Intent intent = new Intent(this, Podcast11544_Episode.class);
					intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
					intent.putExtra("TRACK_INDEX", currentTrackIndex);
					Podcast11544_PlaylistManager.setPlaylist(playlist);
					startActivity(intent);
				}
			} else {
				Toast.makeText(Podcast11544.this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
			}
			success = true;
			break;
		default:
			// Do nothing
		}

		return success || ActivityUtils.handleCommonMenuItem(this, item)
				|| super.onOptionsItemSelected(item);
	}

	@Override
	protected void onPause() {
		LifecycleHelper.onPause(this);
		super.onPause();
		// Saves the list position on each pause so setupListAdapter can restore it later.
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the track-info dialog, fills each field and hides its heading, divider and text when the
	 * value is null or empty; for the progress dialog, starts the loader for trackInfoItem.
	 */
	@SuppressWarnings("synthetic-access")
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
		case DIALOG_TRACK_INFO:
			if (showingTrackInfo && trackInfoView != null) {
				TextView textView = (TextView) trackInfoView
						.findViewById(R.id.title_text);
				if (textView != null) {
					if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
						textView.setText(trackInfoTitle);
					} else {
						textView.setText(getString(R.string.track_has_no_title));
					}
				}

				View artistHeading = trackInfoView
						.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView
						.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView
						.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null) {
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				} else {
					if (artistHeading != null) {
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null) {
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null) {
						artistText.setVisibility(View.GONE);
					}
				}

				View albumHeading = trackInfoView
						.findViewById(R.id.album_heading);
				View albumLine = trackInfoView
						.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView
						.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null) {
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				} else {
					if (albumHeading != null) {
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null) {
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null) {
						albumText.setVisibility(View.GONE);
					}
				}

				View yearHeading = trackInfoView
						.findViewById(R.id.year_heading);
				View yearLine = trackInfoView
						.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView
						.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0) {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null) {
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				} else {
					if (yearHeading != null) {
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null) {
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null) {
						yearText.setVisibility(View.GONE);
					}
				}

				View shoutcastHeading = trackInfoView
						.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView
						.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView
						.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null
						&& trackInfoShoutcast.length() > 0) {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null) {
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				} else {
					if (shoutcastHeading != null) {
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null) {
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null) {
						shoutcastText.setVisibility(View.GONE);
					}
				}

				View descriptionHeading = trackInfoView
						.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView
						.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView
						.findViewById(R.id.description_text);
				if (trackInfoDescription != null
						&& trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						// Scrolling is posted so it runs after the dialog lays out the new
						// description text; the saved offset is applied to the measured content.
						final ScrollView scrollView = (ScrollView) trackInfoView
								.findViewById(R.id.scrollview);
						if (scrollView != null) {
							scrollView.post(new Runnable() {
								@Override
								public void run() {
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
					}
				} else {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null) {
						descriptionText.setVisibility(View.GONE);
					}
				}
			}
			break;
		case DIALOG_TRACK_INFO_PROGRESS:
			final AudioItem item = trackInfoItem;
			if (item != null) {
				// Live streams are read with StreamInfoLoader from their URI, bundled assets
				// through an asset file descriptor, and anything else with DownloadTask from the
				// URI.
				if (item.getType().isLiveStream()) {
					trackInfoItem = item;
					StreamInfoLoader task = new StreamInfoLoader(new Podcast11544$1(this, item));
					trackInfoTask = task;
					task.execute(item.getUri());
				} else {
					trackInfoItem = item;
					Podcast11544$7 infoHandler = new Podcast11544$7(this, item);
					if (item.isAsset()) {
						AssetLoadTask task = new AssetLoadTask(
								infoHandler);
						trackInfoTask = task;
						try {
							String trackFile = item
									.getUri();
							String currentFolder = playlist
									.getFolder();
							String filename;
							// The asset path is the playlist folder plus "/" plus the track URI,
							// or the URI alone when the folder is null or empty; folder "audio"
							// and URI "ep1.mp3" give "audio/ep1.mp3".
							if (currentFolder == null
									|| "".equals(currentFolder)) {
								filename = trackFile;
							} else {
								filename = currentFolder + "/"
										+ trackFile;
							}
							AssetFileDescriptor fd = getAssets()
									.openFd(filename);
							task.execute(fd);
						} catch (IOException e) {
							e.printStackTrace();
							// If the asset cannot be opened, the task and item are cleared and a
							// failure runnable is posted to the handler.
							trackInfoTask = null;
							trackInfoItem = null;
							if (handler != null) {
								handler.post(new Podcast11544$8(this, item));
							}
						}
					} else {
						DownloadTask task = new DownloadTask(
								infoHandler);
						trackInfoTask = task;
						task.execute(item.getUri());
					}
				}
			} else {
				if (handler != null) {
					// With no item to load, a failure runnable is posted instead.
					handler.post(new Podcast11544$9(this));
				}
			}
			break;
		default:
			// Do nothing
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {

		// Go to current track is visible only while the service plays this playlist and a current
		// index exists.
		MenuItem item = menu.findItem(R.id.goto_current_track);
		if (item != null) {
			if (playlist != null && audioService != null) {
				boolean playlistIsPlaying = playlist
						.isSamePlaylist(audioService.getPlaylist());
				int currentTrackIndex = playlist.getCurrentIndex();
				if (!playlistIsPlaying || currentTrackIndex == -1) {
					item.setVisible(false);
				} else {
					item.setVisible(true);
				}
			} else {
				item.setVisible(false);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// For expandable playlists, rechecks the manager's stored state after the activity comes
		// back: EXPANDED starts a new expansion, SAVED reloads with a one-day max age, other
		// states start nothing.
		if (playlistExpandable) {
			LifecycleHelper.onRestart();
			CacheState playlistState = Podcast11544_PlaylistManager.getStatus(this);
			if (playlistState == CacheState.EXPANDED) {
				expandPlaylist();
			} else if (playlistState == CacheState.SAVED) {
				startPlaylistLoad(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle inState) {
		super.onRestoreInstanceState(inState);
		listState = inState.getParcelable("listState");
	}

	@Override
	protected void onResume() {
		super.onResume();
		// The list state is applied once and cleared, so a later resume keeps whatever scroll the
		// user has reached.
		if (listState != null) {
			ListView listView = getListView();
			listView.onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}

	@Override
	public Object onRetainNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@SuppressWarnings("synthetic-access")
	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Writes the keys onCreate reads back; the scroll offset is captured only while the
		// track-info dialog is open.
		super.onSaveInstanceState(outState);
		ListView listView = getListView();
		listState = listView.onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			final View scrollView = trackInfoView
					.findViewById(R.id.scrollview);
			if (scrollView != null) {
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
		outState.putBoolean("StartProgressWhenActionReady", showProgressWhenReady);
		outState.putBoolean("NeedRefreshAction", needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		outState.putString("StatusText", statusText);
	}

	/**
	 * Binds the audio service and, once per start, the cache service, then registers the four
	 * receivers; onStop releases each of these, so the activity listens only while visible.
	 */
	@Override
	protected void onStart() {
		super.onStart();
		LifecycleHelper.onStart(this);

		ActionBar actionBar = getSupportActionBar();
		ActivityUtils.applyActionBarTheme(actionBar, themeId);

		// Bind to the audio service.
		playerType = PodcastPreferences.getPlayMode(this);
		bindAudioService();

		// Bind to the cache service.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			bindService(new Intent(
					"com.altaro.quranpak.AudioCache.action.START",
					null, this, AudioCacheService.class),
					cacheServiceConnection, Context.BIND_AUTO_CREATE);
		}


		// Listen for cache service broadcasts.
		if (cacheReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			intentFilter
					.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			// CATEGORY_DEFAULT is added to every filter here along with the actions.
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheReceiver = new AudioCacheServiceReceiver();
			if (cacheReceiver != null) {
				registerReceiver(cacheReceiver, intentFilter);
			}
		}

		// Listen for audio service broadcasts.
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.altaro.quranpak.broadcast.STATE_CHANGED");
			intentFilter
					.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter
					.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			intentFilter
					.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			intentFilter
					.addAction("com.altaro.quranpak.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		// Listen for ringtone broadcasts.
		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.altaro.quranpak.SetRingtoneService.RINGTONE_SET");
			intentFilter
					.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}

		// Listen for playlist manager broadcasts.
		if (playlistReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
					"com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter
					.addAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter
					.addAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter
					.addAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter
					.addAction("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				registerReceiver(playlistReceiver, intentFilter);
			}
		}
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving, cancels the sync task,
	 * unbinds both services, unregisters every receiver and hides the spinner.
	 */
	@Override
	protected void onStop() {
		super.onStop();

		// Save the playlist unless the playlist manager is busy with it.
		if (playlistExpandable
				&& !Podcast11544_PlaylistManager.isSaving(this)) {
			savePlaylist();
		}

		// Stop the cache sync task.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		// Disconnect from the audio service.
		if (audioServiceConnected || bindRequested) {
			unbindService(audioServiceConnection);
			audioServiceConnected = false;
			bindRequested = false;
		}

		// The adapter drops its cache reference before the cache service is unbound below.
		PlaylistAdapter listAdapter = (PlaylistAdapter) getListAdapter();
		if (listAdapter != null) {
			// Detach the cache from the adapter while stopped.
			listAdapter.setCache(null);
		}

		// Disconnect from the audio cache service.
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheServiceConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
		}

		// Stop listening for cache service broadcasts.
		if (cacheReceiver != null) {
			unregisterReceiver(cacheReceiver);
			cacheReceiver = null;
		}

		// Stop listening for audio service broadcasts.
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		// Clear ringtone receiver
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		// Stop listening for playlist manager broadcasts.
		if (playlistReceiver != null) {
			unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// View references are dropped so the lazy lookups find the views again on the next start.
		trackTitleView = null;
		seekBar = null;
		hideProgress();
		
		LifecycleHelper.onStop(this);
	}

	/**
	 * Applies the mode to the service and playlist and stores its name under REPEAT_MODE in the
	 * same preferences file the repeat button reads; a null or empty message means no toast.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastMessage) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(repeatMode);
		}

		SharedPreferences prefs = getSharedPreferences(
				"com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				editor.commit();
			}
		}

		if (toastMessage != null && toastMessage.length() > 0) {
			if (toastMessage != null && toastMessage.length() > 0) {
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMessage);
					toast.show();
				}
			}
		}
	}

	/**
	 * Stores the text so it survives recreation, then shows it in the title view, looking that
	 * view up if the field is null.
	 */
	private void setStatusText(String text) {
		statusText = text;
		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(text);
		}
	}

	@Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Start playing the given track in the playlist.
	 *
	 * @param trackIndex The 0-based index of the track to play in the playlist.
	 */
	private void playTrackAt(int trackIndex) {
		// The current index is set first, and the item comes from the list adapter, so the adapter
		// must already be set up for this playlist.
		if (playlist != null) {
			playlist.setCurrentIndex(trackIndex);
		}
		AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackIndex);
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.prepare();
			audioService.setCacheEnabled(true);
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
					this, audioService.getClass());
			playIntent.putExtra(
					"com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
			// Saved progress at or above 0 is sent as SEEK_TO: 0 starts from the beginning, and a
			// negative value leaves the extra out.
			if (audioCacheService != null) {
				int progress = audioCacheService
						.getProgress(audioItem.getUri());
				if (progress >= 0) {
					playIntent.putExtra(
							"com.altaro.quranpak.extra.SEEK_TO",
							progress);
				}
			}
			startService(playIntent);
			trackTitleView = null;
			// Binding after startService lets the connection callback run even if the service was
			// not yet bound; bindRequested blocks a second bind from bindAudioService.
			if (!audioServiceConnected) {
				bindRequested = true;
				bindService(playIntent, audioServiceConnection,
						Context.BIND_AUTO_CREATE);
			}
		}
	}

	/**
	 * Hand a newly loaded playlist to the audio service, keeping the track
	 * the service is currently on selected.
	 */
	private void syncServicePlaylist(Playlist newPlaylist) {
		// Passes a freshly loaded playlist to the service. If the service holds a different
		// playlist entirely it returns untouched; if it holds another copy of this playlist, the
		// service's current track is located in the new list and selected there.
		if (audioService != null && newPlaylist != null) {
			Playlist currentList = audioService.getPlaylist();
			if (currentList != null) {
				Playlist.checkPlaylists();
				if (!currentList.isEqualTo((Object) playlist)) {
					if (!currentList.isSamePlaylist(newPlaylist)) {
						return;
					}
					int currentTrackIndex = currentList.getCurrentIndex();
					// The stored index is trusted only if that slot still holds the service's
					// current item; otherwise the item is searched for, then its URI. A track at
					// index 4 that moved to 5 after a reload is found at 5.
					if (currentTrackIndex == -1
							|| !AudioItem.areSame(currentList.getItem(currentTrackIndex),
									audioService.getCurrentItem())) {
						AudioItem currentTrack = audioService.getCurrentItem();
						if (currentTrack != null) {
							currentTrackIndex = newPlaylist.indexOf(currentTrack);
							if (currentTrackIndex == -1) {
								currentTrackIndex = newPlaylist.indexOfUri(currentTrack.getUri());
							}
						} else {
							currentTrackIndex = -1;
						}
					}
					if (newPlaylist.isValidIndex(currentTrackIndex)) {
						newPlaylist.setCurrentIndex(currentTrackIndex);
					}
				}
				// The service's play order is copied over so shuffle order is kept across the
				// swap.
				newPlaylist.setPlayOrder(audioService.getPlayOrder());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	/**
	 * True only when both are available and the service's playlist is the same playlist as this
	 * one; the receivers and transport buttons use it.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null && playlist != null
				&& playlist.isSamePlaylist(audioService.getPlaylist());
	}

	/**
	 * Name of the sound type used in toasts; any type other than alarm, notification or ringtone
	 * throws IllegalArgumentException.
	 */
	private String getRingtoneTypeName(int type) {
		String name;
		switch (type) {
		case RingtoneManager.TYPE_ALARM:
			name = getString(R.string.alarm_sound);
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			name = getString(R.string.notification_sound);
			break;
		case RingtoneManager.TYPE_RINGTONE:
			name = getString(R.string.ringtone);
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.altaro.quranpak.SetRingtoneService.RINGTONE_SET"
					.equals(action)) {
				"com.altaro.quranpak.SetRingtoneService.ERROR"
						.equals(action);
			}
		}
	}

	/**
	 * Builds an empty playlist with the same id and modes, stores it in the manager, and asks the
	 * manager to fill it from the resource arrays and save the result; the spinner shows until
	 * PLAYLIST_EXPANDED or an ERROR_EXPANDING status hides it.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
				"com.altaro.quranpak.Podcast11544.PlaylistManager.action.EXPAND",
				null,
				getApplicationContext(),
				Podcast11544_PlaylistManager.class);
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
				.setId("Podcast11544/podcast_playlist_451293_454869_11544")
				.setMode(Playlist.PlaylistMode.MANUAL).setShuffleMode(getPlayMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
				.setEpisodeActivity("com.altaro.quranpak.Podcast11544_Episode")
				.build();

		if (newPlaylist != null) {
			Podcast11544_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID",
					R.array.Podcast11544_track_files);
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID",
					R.array.Podcast11544_track_titles);
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
					R.array.Podcast11544_track_descriptions);
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
					R.array.Podcast11544_track_types);
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.FILENAME",
					"Podcast11544_playlist.json");
			intent.putExtra(
					"com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
					true);
			startService(intent);
			showProgress();
		} else {
			Toast.makeText(this, R.string.unable_to_expand_playlist,
					Toast.LENGTH_LONG).show();
			ListView listView = getListView();
			setupListAdapter(listView);
		}
	}

	/**
	 * Reacts to cache broadcasts: status changes refresh the rows, a finished download with
	 * AUTOPLAY starts that track, deletions of this playlist's files show a toast, and loading
	 * this activity's cache file starts a sync.
	 */
	public class AudioCacheServiceReceiver extends BroadcastReceiver {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE"
					.equals(action)) {
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED"
					.equals(action) ||
					"com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE"
							.equals(action)) {
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					int trackIndex = -1;
					if (playlist != null) {
						trackIndex = playlist.indexOfUri(uri);
					}
					// The URI must map to a track of this playlist; downloads for other playlists
					// are ignored.
					if (trackIndex != -1) {
						boolean autoPlay = intent
								.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
						if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								audioService.prepare();
								audioService.setCacheEnabled(true);
							}
							// The PLAY action is named directly and sent to AudioService, because
							// audioService may be null here and its action getters cannot be used;
							// bindAudioService then connects if not yet bound.
							Intent intentPlay = new Intent(
									"com.altaro.quranpak.audio.action.PLAY", null,
									Podcast11544.this, AudioService.class);
							intentPlay.putExtra("com.altaro.quranpak.extra.TRACK_INDEX",
									trackIndex);
							intentPlay.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
									2);
							startService(intentPlay);
							bindAudioService();
						}
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED"
					.equals(action)) {
				String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
							Toast.makeText(
									Podcast11544.this,
									R.string.downloaded_file_deleted,
									Toast.LENGTH_LONG).show();
						}
					}
				}
			} else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED"
					.equals(action)) {
				// If this activity's cache file was loaded, resync the cache
				// with the playlist.
				String filename = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
				// Only the cache file selected in cacheServiceConnection triggers a sync here.
				if (filename != null
						&& filename.equals("Podcast11544_cache.dat")) {
					cacheSyncTask = new PodcastCacheSyncTask();
					if (cacheSyncTask != null) {
						cacheSyncTask.execute();
					}
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			} else if (!"com.altaro.quranpak.AudioCache.broadcast.CANCELLED"
					.equals(action)
					&& "com.altaro.quranpak.AudioCache.broadcast.ERROR"
					.equals(action)) {
				String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
				if (errorMessage != null && errorMessage.length() > 0) {
					Toast.makeText(
							Podcast11544.this,
							errorMessage,
							Toast.LENGTH_LONG).show();
				}
			}
		}
	}

	/**
	 * Reacts to audio service broadcasts only while the service is on this playlist, so events
	 * about another playlist change nothing here.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			// Ignore any broadcasts if the audio service is on a different
			// playlist.
			if (isPlayingThisPlaylist()) {
				if ("com.altaro.quranpak.broadcast.STATE_CHANGED"
						.equals(action)) {
					String newState = intent
							.getStringExtra("com.altaro.quranpak.extra.STATE");
					int playerType = intent
							.getIntExtra(
									"com.altaro.quranpak.extra.PLAYER_TYPE",
									0);
					BaseAdapter listAdapter = (BaseAdapter) getListAdapter();
					if (listAdapter != null) {
						listAdapter.notifyDataSetChanged();
					}
				} else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED"
						.equals(action)) {
					// Position updates need the seek bar; without it the broadcast is ignored.
					if (seekBar != null) {
						int position = intent.getIntExtra(
								"com.altaro.quranpak.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						if (timeCurrentView == null) {
							timeCurrentView = (TextView) findViewById(R.id.time_current);
						}
						if (timeCurrentView != null) {
							timeCurrentView.setText(TimeFormatter.formatMillis(position));
						}
					}
				} else if (!"com.altaro.quranpak.broadcast.TRACK_CHANGED"
						.equals(action)
						&& "com.altaro.quranpak.broadcast.ERROR".equals(action)) {
					String errorMessage = intent
							.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
					if (errorMessage != null) {
						setStatusText(errorMessage);
					}
				}
			}
		}
	}

	/**
	 * Ask the playlist manager to save the playlist.
	 */
	private void savePlaylist() {
		// The playlist is passed through the manager's static holder rather than in the intent.
		Intent intent = new Intent(
				"com.altaro.quranpak.Podcast11544.PlaylistManager.action.SAVE",
				null,
				this,
				Podcast11544_PlaylistManager.class);
		intent.putExtra(
				"com.altaro.quranpak.PlaylistManager.extra.FILENAME",
				"Podcast11544_playlist.json");
		Podcast11544_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}

	private void saveListPosition() {
		// Records the first visible row and its pixel offset, plus the playback state and current
		// track; first row 12 with top -30 comes back as row 12 scrolled 30 px up.
		int listIndex = getListView().getFirstVisiblePosition();
		View listView = getListView().getChildAt(0);
		int listTop = (listView == null) ? 0 : listView.getTop();
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putInt("listIndex", listIndex);
				editor.putInt("listTop", listTop);
				if (playlist != null) {
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * While the service is active, shares its now-playing text plus the current item's URI;
	 * otherwise the playlist's current item; with nothing found, the app title inside
	 * listening_to.
	 */
	private Intent createShareIntent() {
		Intent intent = null;
		String listeningTo = "";
		if (audioService != null && audioService.isActive()) {
			String channel = audioService.getNowPlayingText();
			// The placeholder no_track text is not shared as if it were a title.
			if (channel != null && channel.length() > 0
					&& !channel.equals(getString(R.string.no_track))) {
				listeningTo = getString(R.string.listening_to, channel);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (listeningTo.length() > 0) {
					listeningTo += " ";
				}
				listeningTo += item.getUri();
			}
		} else {
			if (playlist != null && playlist.getCurrentIndex() != -1) {
				listeningTo = getListeningText(playlist
						.getCurrentItem());
			}
		}
		if (listeningTo.length() == 0) {
			listeningTo = getString(R.string.listening_to,
					ActivityUtils.getAppTitle(this, themeId));
		}
		intent = new Intent(
				Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, listeningTo);
		return intent;
	}

	/**
	 * Without the refresh item yet, the request is recorded and onCreateOptionsMenu shows the
	 * spinner once the menu exists.
	 */
	private void showProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem
					.setActionView(R.layout.actionbar_indeterminate_progress);
			showProgressWhenReady = false;	
		} else {
			showProgressWhenReady = true;
		}
	}

	/**
	 * Clears any pending spinner request as well as the shown spinner.
	 */
	private void hideProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		showProgressWhenReady = false;
	}

	/**
	 * Returns SEQUENTIAL; playlists built or loaded here take this as their shuffle mode.
	 */
	private Playlist.ShuffleMode getPlayMode() {
		Playlist.ShuffleMode playMode = Playlist.ShuffleMode.SEQUENTIAL;
		if (playMode == null) {
			if (playlist != null) {
				playMode = playlist.getShuffleMode();
			} else if (audioService != null) {
				playMode = audioService.getShuffleMode();
			} else {
				playMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return playMode;
	}

	/**
	 * Connect to the audio service.
	 *
	 */
	private void bindAudioService() {
		// bindRequested stays true from this call until onStop, so repeated starts or autoplay
		// requests do not bind twice.
		if (!audioServiceConnected && !bindRequested) {
			bindRequested = true;
			Intent playIntent = new Intent(
					"com.altaro.quranpak.audio.action.START", null,
					this, AudioService.class);
			playIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE",
					2);
			bindService(playIntent, audioServiceConnection,
					Context.BIND_AUTO_CREATE);
		}
	}

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection audioServiceConnection = new ServiceConnection() {

		// Adopts the service; if it has no playlist it gets this one, and if its playlist matches
		// this one the activity and adapter switch to the service's instance so both share one
		// object. Then the cache is synced, a pending autoplay runs, and the menu is rebuilt for
		// the go-to item.
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the bound audio service from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioService = (AudioService) binder.getService();
			audioServiceConnected = true;

			if (playlist != null && audioService != null) {

				// Get the playlist currently loaded in the audio
				// service.
				Playlist serviceList = audioService
						.getPlaylist();
				if (serviceList == null
						|| serviceList.size() == 0) {
					// The audio service doesn't have a playlist;
					// assign it the activity's playlist.
					audioService.setPlaylist(playlist);
					audioService.prepare();
					audioService.setCacheEnabled(true);
				} else if (playlist.matches(serviceList)) {
					// Use the service's playlist.
					playlist = serviceList;

					audioService.prepare();
					audioService.setCacheEnabled(true);

					PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
					if (adapter != null) {
						adapter.setPlaylist(serviceList);
					}
				}

				cacheSyncTask = new PodcastCacheSyncTask();
				if (cacheSyncTask != null) {
					cacheSyncTask.execute();
				}

				// If an autoplay is pending, autoplay now.
				if (pendingAutoPlay) {
					playTrackAt(0);
					pendingAutoPlay = false;
				}
			}

			// Invalidating the menu reruns onPrepareOptionsMenu, which needs the service to decide
			// the go-to item's visibility.
			invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			audioServiceConnected = false;
		}
	};

	/** Defines callbacks for service binding, passed to bindService() */
	private ServiceConnection cacheServiceConnection = new ServiceConnection() {

		// Selects this activity's cache file, enables caching on the service if it plays this
		// playlist, hands the cache to the adapter and starts a sync.
		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceConnected(ComponentName className, IBinder service) {
			// Get the bound audio cache service from the binder.
			ServiceBinder binder = (ServiceBinder) service;
			audioCacheService = (AudioCacheService) binder.getService();
			cacheServiceBound = true;

			audioCacheService
					.selectCacheFile("Podcast11544_cache.dat");

			if (audioService != null && playlist != null) {
				if (playlist.isSamePlaylist(audioService
						.getPlaylist())) {
					audioService.setCacheEnabled(true);
				}
			}

			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache(audioCacheService);
			}

			cacheSyncTask = new PodcastCacheSyncTask();
			if (cacheSyncTask != null) {
				cacheSyncTask.execute();
			}
		}

		@SuppressWarnings("synthetic-access")
		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Clears every cache reference so menus and handlers treat the cache as unbound.
			cacheServiceBound = false;
			cacheListener = null;
			audioCacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
			if (adapter != null) {
				adapter.setCache(null);
			}
		}
	};

	/**
	 * Reconciles the cache with the playlist off the main thread and reports whether any entry
	 * changed; onPostExecute refreshes the rows only when it did and the task was not cancelled.
	 */
	final class PodcastCacheSyncTask extends
	AsyncTask<Void, Void, Boolean> {

		public PodcastCacheSyncTask() {
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The playlist and cache are read once into locals, so a swap during the run does not
			// change which objects are walked.
			final Playlist playlist = Podcast11544.this.playlist;
			boolean cacheUpdated = false;

			if (playlist != null) {

				AudioCacheService cache = audioCacheService;
				if (cache != null) {
					final boolean cleanupCache = CachePrefs
							.isCacheAvailable();
					final boolean restoreDownloads = CachePrefs
							.isSyncQueueEnabled();

					if (audioService != null) {
						boolean inPlaylist = playlist.isSamePlaylist(audioService
								.getPlaylist());
						// When the service is on another playlist an empty item is used, so no
						// playlist item counts as the one playing.
						AudioItem audioItem = (inPlaylist ? audioService
								.getCurrentItem() : AudioItem.empty());
						int count = playlist.size();
						int i = 0;
						// Each loop checks isCancelled so onStop's cancel ends the walk early.
						while (i < count && !this.isCancelled()) {
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String playlistItemUri = item.getUri();
								boolean isFile = item.isSameItem(audioItem);
								if (cache.contains(playlistItemUri)) {
									CacheItem cacheItem = cache.getItem(playlistItemUri);
									// A downloaded entry is marked not downloaded unless the file
									// check runs and finds the file on disk.
									if (cacheItem.isDownloaded()) {
										boolean cacheFileExists = false;
										if (cleanupCache
												&& playlistItemUri != null && playlistItemUri.length() > 0) {
											File cacheFile = new File(
													cache.getFilePath(playlistItemUri));
											cacheFileExists = cacheFile
													.exists();
										}
										if (!cacheFileExists) {
											cache.setDownloaded(
													playlistItemUri,
													false);
											cacheUpdated = true;
										}
									}
									CacheItem.CacheState itemCacheState = cacheItem.getState();
									// Queued entries are sent to download again when the sync
									// queue is enabled; PLAYING or STREAMING entries that are not
									// the service's current item are reset to STOPPED.
									if (restoreDownloads && itemCacheState == CacheItem.CacheState.QUEUED) {
										if (item.isDownloadable()) {
											if (!item.getType().isLiveStream()) {
												cache.downloadFile(
														item.getUri(),
														false, false);
											}
										}
									} else if (itemCacheState == CacheItem.CacheState.PLAYING
											|| itemCacheState == CacheItem.CacheState.STREAMING) {
										if (!inPlaylist || !isFile) {
											cache.setStatus(
													playlistItemUri,
													CacheItem.CacheState.STOPPED);
											cacheUpdated = true;
										}
									}
								}
								// The service's current item gets STREAMING or PLAYING while
								// playing and PAUSED while paused, so rows match the service
								// state.
								if (inPlaylist
										&& isFile) {
									if (audioService.isPlaying()) {
										if (audioService.isStreaming()) {
											cache.setStatus(playlistItemUri, CacheItem.CacheState.STREAMING);
											cacheUpdated = true;
										} else {
											cache.setStatus(playlistItemUri, CacheItem.CacheState.PLAYING);
											cacheUpdated = true;
										}
									} else if (audioService.isPaused()) {
										cache.setStatus(playlistItemUri, CacheItem.CacheState.PAUSED);
										cacheUpdated = true;
									}
								}
							}
							i++;
						}
					} else {
						// Without a bound audio service only the downloaded-flag check runs; play
						// states are left as they are.
						int count = playlist.size();
						int i = 0;
						while (i < count && !this.isCancelled()) {
							AudioItem item = playlist.getItem(i);
							if (item != null) {
								String playlistItemUri = item.getUri();
								if (cache.contains(playlistItemUri)) {
									CacheItem cacheItem = cache.getItem(playlistItemUri);
									if (cacheItem.isDownloaded()) {
										boolean cacheFileExists = false;
										if (cleanupCache
												&& playlistItemUri != null && playlistItemUri.length() > 0) {
											File cacheFile = new File(
													cache.getFilePath(playlistItemUri));
											cacheFileExists = cacheFile
													.exists();
										}
										if (!cacheFileExists) {
											cache.setDownloaded(
													playlistItemUri,
													false);
											cacheUpdated = true;
										}
									}
								}
							}
							i++;
						}

					}


				}
			}

			return new Boolean(cacheUpdated);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (!this.isCancelled()) {
				if (result) {
					final BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled() {
		}
	}

	/**
	 * Handles the playlist manager's replies: a loaded or expanded playlist replaces the current
	 * one, a missing saved playlist starts an expansion, and an ERROR_EXPANDING status hides the
	 * spinner.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@SuppressWarnings("synthetic-access")
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// Checked before replacing the playlist: the service is set up again afterwards
				// only if it had no playlist or was on this one.
				boolean audioServiceHasBeenSetup = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
							.isSamePlaylist(playlist)) {
						audioServiceHasBeenSetup = true;
					}
				}
				// The new list is forced to repeat OFF and the getPlayMode shuffle, whatever the
				// saved file held.
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newList = Podcast11544_PlaylistManager
						.getPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);
					setupListAdapter(getListView());

					// A loaded playlist is saved again here; the expanded path below relies on the
					// SAVE_AFTER_EXPANDING extra instead.
					savePlaylist();

					if (audioServiceHasBeenSetup) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					invalidateOptionsMenu();

				}
			} else if ("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
					.equals(action)) {
				// If the list needed to be expanded, expand it now.
				expandPlaylist();
			} else if ("com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
					.equals(action)) {
				boolean audioServiceHasBeenSetup = false;
				if (audioService != null) {
					if (audioService.getPlaylist() == null
							|| audioService.getPlaylist()
							.isSamePlaylist(playlist)) {
						audioServiceHasBeenSetup = true;
					}
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getPlayMode();
				Playlist newList = Podcast11544_PlaylistManager
						.getPlaylist();
				if (newList != null) {
					playlist = newList;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);

					syncServicePlaylist(playlist);
					setupListAdapter(getListView());

					if (audioServiceHasBeenSetup) {
						audioService.setPlaylist(playlist);
						audioService.prepare();
					}
					invalidateOptionsMenu();
				}

				// The spinner is hidden even when the manager had no playlist to return.
				hideProgress();
			} else if (!"com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.PLAYLIST_SAVED"
					.equals(action)
					&& "com.altaro.quranpak.Podcast11544.PlaylistManager.broadcast.ERROR"
					.equals(action)) {
				String stateText = intent
						.getStringExtra(
								"com.altaro.quranpak.PlaylistManager.extra.STATUS");
				if (stateText != null) {
					// valueOf throws IllegalArgumentException for any status string that is not a
					// CacheState name.
					CacheState playlistStatus = CacheState.valueOf(stateText);
					// Only ERROR_EXPANDING changes anything; other statuses are ignored.
					switch (playlistStatus) {
					case ERROR_EXPANDING:
						hideProgress();
						break;
					default:
						break;
					}
				}
			}
		}
	}

}
