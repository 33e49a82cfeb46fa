/*
 * Shows a podcast's track list and drives two bound services, one for audio playback and one for
 * caching and downloading tracks. The playlist is either built at once from resource arrays or
 * loaded and expanded by a playlist-manager service that answers through broadcasts. Each playlist
 * that arrives is passed to the player through syncPlayer and to the list through refreshList.
 * onStart binds both services and registers four broadcast receivers, and onStop saves the
 * playlist, unbinds and unregisters, so service references and receivers live only between those
 * two calls. A background CacheSyncTask matches cache entries against files on disk and the
 * player's current track, then redraws the list.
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
import com.actionbarsherlock.view.MenuItem;
import com.actionbarsherlock.widget.ShareActionProvider;

import java.io.File;
import java.io.IOException;

public class Podcast11548      extends SherlockListActivity      implements View.OnClickListener
{
	/**
	 * Set only in audioConnection.onServiceConnected, so it stays null until binding completes and
	 * is cleared again in onDestroy; every use therefore checks it for null first.
	 */
	private AudioService audioService;
	/**
	 * audioBound turns true once the connection callback has run, while bindRequested turns true
	 * as soon as bindService is called. Between them they stop a second bind and let onStop unbind
	 * a connection that is still pending.
	 */
	private boolean audioBound;
	private boolean bindRequested;
	
	/**
	 * Set when the cache connection completes and cleared on disconnect; while it is null, the
	 * download, delete and cancel actions fall back to explicit intents or do nothing.
	 */
	private AudioCacheService cacheService;
	private boolean cacheServiceBound;
	/**
	 * Marks that bindService has been called for the cache service, so onStart binds it once per
	 * start and onStop knows to unbind it.
	 */
	private boolean cacheServiceStarted;
	private AudioCacheStore cacheData;
	
	/**
	 * Static, so it is shared by every instance; it decides whether the context menu offers the
	 * download entries for uncached tracks.
	 */
	private static boolean downloadEnabled = true;
	
	/**
	 * The playlist shown in the list, and the one compared with the player's playlist; it is
	 * replaced when the playlist manager reports a load or expansion, or when the player already
	 * holds a matching playlist.
	 */
	private Playlist playlist;
	/**
	 * When true, the next completed audio connection or list refresh starts playback at track 0
	 * and then clears the flag; onCreate resets it to false.
	 */
	private boolean pendingListRefresh;
	private boolean retainingInstance;
	/**
	 * True when the track arrays describe a playlist that the manager service must expand. It
	 * decides whether the playlist is loaded and saved through the manager, and it is kept in the
	 * saved instance state so a recreated activity skips the check.
	 */
	private boolean playlistIsExpandable;
	/**
	 * List scroll state restored in onRestoreInstanceState and applied once in onResume, by which
	 * point the adapter is set.
	 */
	private Parcelable listState;

	// Broadcast receivers for status updates from the services
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver cacheServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	
	// Play mode
	private AudioPlaybackMode playerType = AudioPlaybackMode.STREAM;
	
	// Toast popup
	private Toast toast = null;
	/**
	 * -1 means the theme index has not been resolved yet; onCreate fills it in once and later
	 * calls reuse it.
	 */
	int themeId = -1;
	/**
	 * Each flag gates its context-menu action. When a flag is false, the matching case in
	 * onContextItemSelected returns without acting. shareActionEnabled chooses between an
	 * action-bar share provider and a plain share menu item.
	 */
	private boolean ringtoneEnabled = false;
	private boolean notificationEnabled = false;
	private boolean alarmEnabled = false;
	private boolean shareEnabled = true;
	private boolean shareActionEnabled = false; 
	
	/**
	 * CACHE_FILE is the index file chosen on the cache service, and cache LOADED broadcasts are
	 * matched against it. PLAYLIST_FILE is the file the playlist manager loads from and saves to.
	 */
	private static final String CACHE_FILE = "Podcast11548_cache.dat";
	private static final String PLAYLIST_FILE = "Podcast11548_playlist.json";
	
	// One day
	private static final long PLAYLIST_MAX_AGE_MILLISECS = 86400000L;
	
	// Dialog ids
	private static final int DIALOG_ABOUT = 0;
	/**
	 * Ids passed to showDialog; onCreateDialog builds the dialog and onPrepareDialog fills it each
	 * time it is shown.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;
	
	// Context menu groups
	private static final int GROUP_SET_RINGTONE = 1;
	/**
	 * The group id of a context-menu item chooses the action in onContextItemSelected, and the
	 * item id carries the list position of the row that was pressed.
	 */
	private static final int GROUP_SET_NOTIFICATION = 2;
	private static final int GROUP_SET_ALARM = 3;
	private static final int GROUP_SHARE = 4;
	private static final int GROUP_TRACK_INFO = 6;
	private static final int GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int GROUP_DOWNLOAD = 12;
	private static final int GROUP_CANCEL_DOWNLOAD = 13;
	private static final int GROUP_STREAM = 14;
	private static final int GROUP_PLAY = 15;
	private static final int GROUP_PAUSE = 16;
	private static final int GROUP_STOP = 17;
	private static final int GROUP_REWIND = 18;
	private static final int GROUP_DELETE = 19;
	
	// Time elapsed updater
	private final Handler handler = new Handler();
	
	/**
	 * Screen rotation recorded at the end of onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;
	
	/**
	 * Static, so one icon helper serves every instance of this activity.
	 */
	private static ActivityUtils.ActionBarIconHelper helper = new ActivityUtils.ActionBarIconHelper();

	/**
	 * The track-info fields are written in onSaveInstanceState and read back in onCreate, so a
	 * dialog or a lookup in progress survives recreation. trackInfoItem is non-null while a lookup
	 * is pending.
	 */
	boolean showingTrackInfo;
	private View trackInfoView;
	AudioItem trackInfoItem;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	int trackInfoScrollY;
	/**
	 * The running lookup for the track-info dialog. It is stored before it executes so that
	 * cancelling the progress dialog or destroying the activity can cancel it.
	 */
	TrackInfoTask trackInfoTask;

	private ImageView backgroundImage;
	
	// The audio cache task that syncs the cache's file index with the
	// filesystem.
	private CacheSyncTask cacheSyncTask;
	
	/**
	 * Added to every adapter position to turn it into a playlist index, in the context menu, the
	 * item selection and list clicks alike; with 0, position 3 is index 3.
	 */
	private int pageOffset;
	/**
	 * These views are looked up lazily on first use and cached. onStop clears the seek bar and
	 * title so that the next use looks them up again.
	 */
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView trackTitleView;
	private String statusText;
	private MenuItem refreshMenuItem;
	/**
	 * Records a request to show the refresh spinner that arrived before the refresh menu item
	 * existed; onCreateOptionsMenu honours it once the item is built, and it survives rotation
	 * through the saved state.
	 */
	private boolean needsToStartProgressWhenActionReady;
	private boolean needRefreshAction;
	/**
	 * Visibility that the next blink tick applies to the elapsed-time view; it flips on each tick.
	 */
	private boolean blinkVisible = false;
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
				
	}

	/**
	 * The lifecycle helper runs before super because super.onBackPressed may finish the activity.
	 */
	@Override
	public void onBackPressed() {

        LifecycleHelper.onBackPressed(this);

		super.onBackPressed();
	}

	/**
	 * Handles the transport and mode buttons. Play, pause and stop need a bound player. Prev and
	 * next move the player when it holds this playlist and otherwise only move the local cursor.
	 * The repeat box cycles OFF → ONE_TRACK → ALL_TRACKS → OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
        }
        int id = view.getId();

		if (id == R.id.play) {
            if (audioService != null) {
                // The player is given this playlist and prepared before the play intent, so the
                // track index in the intent refers to this list; with no playlist, index 0 is
                // sent.
                audioService.setPlaylist(playlist);
                audioService.prepare();
                // The intent is explicit to the bound player's runtime class, so the command
                // reaches the same service instance that is bound.
                Intent intent = new Intent(audioService.getPlayAction(), null, this,
                        audioService.getClass());
                intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", playlist != null ? playlist
                        .getCurrentIndex() : 0);
				intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                startService(intent);

            }
            return;
		}
		else if (id == R.id.pause) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getPauseAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
			return;
		}
		else if (id == R.id.stop) {
            if (audioService != null) {
                Intent intent = new Intent(audioService.getStopAction(), null, this,
                        audioService.getClass());
                startService(intent);
            }
			return;
		}
		else if (id == R.id.prev) {
			// When the player holds this playlist, it does the rewind itself and broadcasts the
			// change. Otherwise only the local cursor moves, and the list is redrawn so the
			// highlighted row follows.
			if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getRewindAction(), null, this,
                        audioService.getClass());
                startService(intent);
			}
			else {
                if (playlist != null) {
                    playlist.previous();
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
			}
			return;
		}
		else if (id == R.id.next) {
			if (isPlayingThisPlaylist()) {
                Intent intent = new Intent(audioService.getSkipAction(), null, this,
                        audioService.getClass());
                startService(intent);
			}
			else {
                if (playlist != null) {
                    playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
                else {
                    Toast.makeText(this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
			}
			return;
		}
		else if (id == R.id.indicator_shuffle_box) {
			Playlist.ShuffleMode newMode = null;
			String toastMsg = null;
			Playlist.ShuffleMode oldMode = getShuffleMode();
			if (oldMode == Playlist.ShuffleMode.SEQUENTIAL) {
				newMode = Playlist.ShuffleMode.SHUFFLE;
				toastMsg = getString(R.string.audio_shuffle_is_on);
			}
			else {
				newMode = Playlist.ShuffleMode.SEQUENTIAL;
				toastMsg = getString(R.string.audio_shuffle_is_off);
			}
			return;
		}
		else if (id == R.id.indicator_repeat_box) {
			// With no player bound the mode counts as OFF, so the first tap selects ONE_TRACK.
			Playlist.RepeatMode curMode = audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
			switch (curMode) {
				case OFF:
					setRepeatMode(
						Playlist.RepeatMode.ONE_TRACK,
						getString(R.string.repeating_current_song)
					);
					break;
				case ONE_TRACK:
					setRepeatMode(
						Playlist.RepeatMode.ALL_TRACKS,
						getString(R.string.repeating_all_songs)
					);
					break;
				case ALL_TRACKS:
					setRepeatMode(
						Playlist.RepeatMode.OFF,
						getString(R.string.repeat_is_off)
					);
					break;
				default:
					break;
			}
			return;
		}
	}
	
	@Override
	public boolean onContextItemSelected(android.view.MenuItem item) {
		// The item id is the adapter position stored by onCreateContextMenu; -1 means the item did
		// not come from that menu and is left to super.
		int index = item.getItemId();
		if (index == -1) {
			return super.onContextItemSelected(item);
		}
		// Adds the page offset to get the playlist index; for example, position 2 with offset 0 is
		// index 2.
		index += pageOffset;
		int groupId = item.getGroupId();
		switch (groupId) {
			case GROUP_SET_RINGTONE:
				if (ringtoneEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case GROUP_SET_NOTIFICATION:
				if (notificationEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case GROUP_SET_ALARM:
				if (alarmEnabled) {
					setItemAsSound(index, RingtoneManager.TYPE_ALARM);
				}
				break;
			case GROUP_SHARE:
				Intent intent = null;
				if (shareEnabled) {
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							// The share text is the item's description; when that is empty, a
							// "listening to" line with the app title is used instead.
							String shareText = describeItem(audioItem);
							if (shareText.length() == 0) {
								shareText = getString(R.string.listening_to,
									ActivityUtils.getAppTitle(this, themeId)
								);
							}
							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item,
								Toast.LENGTH_LONG).show();
						}
					}
					else {
						Toast.makeText(this, R.string.error_no_playlist,
							Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;
			case GROUP_TRACK_INFO:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						audioItem.getType().isLiveStream();
						trackInfoItem = audioItem;
						// Showing the progress dialog also starts the lookup, because
						// onPrepareDialog launches the task for trackInfoItem.
						showDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
				break;
			// Live streams and items that are not downloadable are skipped. With the cache service
			// bound the download is requested directly. Otherwise the service is started with a
			// DOWNLOAD intent carrying AUTOPLAY true, and playback then starts from the DOWNLOADED
			// or ALREADY_IN_CACHE broadcast handled in AudioCacheServiceReceiver.
			case GROUP_DOWNLOAD_AND_PLAY:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.getUri(), false, true);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.altaro.quranpak.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.altaro.quranpak.extra.FROM_URI",
									audioItem.getUri()
							);
							cacheIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY",
									true
							);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Same path as download-and-play, except that AUTOPLAY is false (and the last
			// direct-call argument is false), so the file is only stored.
			case GROUP_DOWNLOAD:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null && audioItem.isDownloadable()
							&& !audioItem.getType().isLiveStream()) {
						if (cacheService != null) {
							cacheService.downloadFile(audioItem.getUri(), false, false);
						}
						else {
							Intent cacheIntent = new Intent(
									"com.altaro.quranpak.AudioCache.action.DOWNLOAD", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.altaro.quranpak.extra.FROM_URI",
									audioItem.getUri()
							);
							cacheIntent.putExtra("com.altaro.quranpak.extra.AUTOPLAY",
									false
							);
							startService(cacheIntent);
						}
					}
				}
				break;
			// Cancelling needs the bound cache service; unlike download and delete, there is no
			// intent fallback.
			case GROUP_CANCEL_DOWNLOAD:
				if (playlist != null) {
					if (cacheService != null) {
						AudioItem audioItem = playlist.getItem(index);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.getUri());
						}
					}
				}
				break;
			// Streaming and playing share playTrack; whether the audio comes from the cache or the
			// network is left to the services.
			case GROUP_STREAM:
				playTrack(index);
				break;
			case GROUP_PLAY:
				playTrack(index);
				break;
			// Pause and stop only act when the player holds this playlist and the pressed row is
			// its current track; for any other row nothing happens.
			case GROUP_PAUSE:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							// prepare and setCacheEnabled make the player rebroadcast its state,
							// so the row indicators update after the command.
							audioService.prepare();
							audioService.setCacheEnabled(true);
							Intent pauseIntent = new Intent(
								audioService.getPauseAction(), null, this, audioService.getClass()
							);
							startService(pauseIntent);
						}
					}
				}
				break;
			case GROUP_STOP:
				if (audioService != null) {
					if (playlist != null) {
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							audioService.prepare();
							audioService.setCacheEnabled(true);
							Intent stopIntent = new Intent(
								audioService.getStopAction(), null, this, audioService.getClass()
							);
							startService(stopIntent);
						}
					}
				}
				break;
			// For the current track, the player seeks to 0 and the stored progress is reset. For
			// any other track, only the stored progress is reset, which needs the cache service.
			// changed decides whether the list is redrawn.
			case GROUP_REWIND:
				if (audioService != null) {
					if (playlist != null) {
						boolean changed = false;
						if (playlist.isSamePlaylist(audioService.getPlaylist()) &&
								playlist.isCurrentIndex(index)) {
							changed = true;
							audioService.prepare();
							audioService.setCacheEnabled(true);
							audioService.seekTo(0);
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
							}
						}
						else {
							if (cacheService != null) {
								cacheService.setProgress(playlist.getUri(index), 0);
								changed = true;
							}
						}
						if (changed) {
							BaseAdapter adapter = (BaseAdapter) getListAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
							}
						}
					}
				}
				break;
			// Deletes the cached copy, directly or through a DELETE intent; the DELETED broadcast
			// later shows a toast when the file belongs to this playlist.
			case GROUP_DELETE:
				if (playlist != null) {
					AudioItem audioItem = playlist.getItem(index);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCachedFile(audioItem.getUri());
						}
						else {
							Intent cacheIntent = new Intent(
									"com.altaro.quranpak.AudioCache.action.DELETE", null,
									getApplicationContext(), AudioCacheService.class
							);
							cacheIntent.putExtra("com.altaro.quranpak.extra.FROM_URI", audioItem.getUri());
							startService(cacheIntent);
						}
					}
				}
				break;
			default:
				return super.onContextItemSelected(item);
		}
		// Every handled group reports the selection as consumed.
		return true;
	}

	/**
	 * Called when the activity is first created.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The order matters: the layout comes first so findViewById works, the theme is resolved
		// before the action bar is styled, and saved state is restored before deciding how to
		// obtain the playlist.
		super.onCreate(savedInstanceState);

		setContentView(R.layout.audio_list);
		if (themeId == -1) {
			themeId = ActivityUtils.getThemeIndex((Context) this);
		}
		ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
        	ActivityUtils.setupActionBar(actionBar, false, helper.getIcon(this, "list"));
        	ActivityUtils.applyTheme(this, actionBar, themeId);
        }

        ListView lv = getListView();
        registerForContextMenu(lv);
        
        backgroundImage = ((ImageView) findViewById(R.id.background_image));
        if (backgroundImage != null) {
        	ImageLoader.loadImage(backgroundImage, getResources(),
        			R.drawable.podcast11548_background_image);
        }
		View frosting = findViewById(R.id.background_frosting);
		if (frosting != null) {
			int color = 0x7F333333;
			frosting.setBackgroundColor(color);
		}
        
		boolean restoringTrackInfo;
		if (savedInstanceState != null) {
			showingTrackInfo =
					savedInstanceState.getBoolean("ShowingTrackInfo");
			trackInfoItem =
					(AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			// A lookup in progress or a visible info dialog both count as restoring track info,
			// which changes the playlist load age below.
			restoringTrackInfo = trackInfoItem != null ? true : showingTrackInfo;
			trackInfoTitle = savedInstanceState.getString(
							"TrackInfoTitle");
			trackInfoAlbum = savedInstanceState.getString(
							"TrackInfoAlbum");
			trackInfoArtist = savedInstanceState.getString(
							"TrackInfoArtist");
			trackInfoYear = savedInstanceState.getString(
							"TrackInfoYear");
			trackInfoShoutcast = savedInstanceState.getString(
							"TrackInfoShoutcast");
			trackInfoDescription = savedInstanceState.getString(
							"TrackInfoDescription");
			trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY",
							0);
			statusText = savedInstanceState.getString(
							"StatusText");
			if (statusText != null) {
				// Restores the last error or status line into the title view.
				setStatusText(statusText);
			}
			needsToStartProgressWhenActionReady =
					savedInstanceState.getBoolean(
					"StartProgressWhenActionReady"
			);
			needRefreshAction =
					savedInstanceState.getBoolean(
					"NeedRefreshAction"
			);
			playlistIsExpandable =
					savedInstanceState.getBoolean(
					"PlaylistIsExpandable"
			);
		}
		else {
			restoringTrackInfo = false;
		}
		pendingListRefresh = false;
		// When the manager is not already loading, an expandable playlist is requested from the
		// saved file and arrives later by broadcast. Otherwise a fixed playlist is built from the
		// four parallel track arrays and bound to the list straight away.
		if (!Podcast11548_PlaylistManager.isLoading(this)) {
			playlistIsExpandable = Playlist.isExpandable(this,
					R.array.Podcast11548_track_types,
				R.array.Podcast11548_track_files);
			if (playlistIsExpandable) {
				needRefreshAction = true;
				// Passes one day normally, and 0 instead while track info is being shown or
				// restored.
				loadPlaylist(
					(!showingTrackInfo && !restoringTrackInfo) ?
						PLAYLIST_MAX_AGE_MILLISECS : 0L
				);
			}
			else {
				playlist = new Playlist.PlaylistBuilder(this)
						.setId("Podcast11548/podcast_playlist_451293_454869_11548")
						.setTracks(this,
						R.array.Podcast11548_track_files,
						R.array.Podcast11548_track_titles,
						R.array.Podcast11548_track_descriptions,
						R.array.Podcast11548_track_types)
					.setMode(Playlist.PlaylistMode.MANUAL)
                    .setShuffleMode(getShuffleMode())
					.setRepeatMode(Playlist.RepeatMode.OFF)
                    .setEpisodeActivity("com.altaro.quranpak.Podcast11548_Episode")
					.build();
				refreshList(lv);
			}
        }
		else {
			// The manager is still busy, for example after a rotation, so no second load is
			// started and the result arrives through the receiver. Without saved state the
			// expandable flag must be computed here; with saved state it was restored above.
			if (savedInstanceState == null) {
				needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this,
						R.array.Podcast11548_track_types,
					R.array.Podcast11548_track_files);
			}
			if (Podcast11548_PlaylistManager.isExpanding(this)) {
				showRefreshProgress();
			}
		}
		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		LifecycleHelper.initContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout));
		WindowHelper.setup(this);

		WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display display = wmgr.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}
	}

	@Override
	public void onCreateContextMenu(android.view.ContextMenu menu, View view,
		android.view.ContextMenu.ContextMenuInfo menuInfo) {
		// The cast below relies on the menu coming from the list view registered in onCreate,
		// where AdapterContextMenuInfo is always supplied.
		super.onCreateContextMenu(menu, view, menuInfo);
		
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;
		// info.position, not the offset, is stored as each entry's item id, because
		// onContextItemSelected adds pageOffset itself.
		int offset = info.position + pageOffset;
		if (playlist != null && playlist.isValidIndex(offset)) {
			AudioItem item = playlist.getItem(offset);
			if (item != null) {
				menu.setHeaderTitle(item.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // Entries other than share are added only while the cache service is bound. The first
            // branch covers downloadable remote files not yet in the cache; the second covers
            // local, cached or non-downloadable items.
            if (cacheService != null) {
                if (item != null && item.isDownloadable() && !item.isLocalFile()
                        && !cacheService.isCached(item.getUri())) {
                    // File not cached
                    if (downloadEnabled) {
                        CacheItem.CacheState s = cacheService.getStatus(item.getUri());
                        // Download is offered only when the file is not queued, downloading,
                        // downloaded or playing. Download-and-play is also withheld while
                        // streaming; for a STREAMING item, only the plain download entry appears.
                        boolean canStart = s != CacheItem.CacheState.QUEUED &&
                                s != CacheItem.CacheState.DOWNLOADING &&
                                s != CacheItem.CacheState.DOWNLOADED &&
                                s != CacheItem.CacheState.PLAYING;
                        if (canStart) {
                            if (cacheService.getStatus(item.getUri()) != CacheItem.CacheState.STREAMING) {
                                menu.add(GROUP_DOWNLOAD_AND_PLAY,
                                        info.position, 0,
                                        R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(GROUP_DOWNLOAD,
                                    info.position, 0,
                                    R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService.getStatus(item.getUri()) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(GROUP_CANCEL_DOWNLOAD,
                                info.position, 0,
                                R.string.audio_context_menu_cancel_download);
                    }
                    CacheItem.CacheState streamState = cacheService.getStatus(item.getUri());
                    // Stream is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = streamState != CacheItem.CacheState.STREAMING &&
                            streamState != CacheItem.CacheState.DOWNLOADING &&
                            streamState != CacheItem.CacheState.DOWNLOADED &&
                            streamState != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(GROUP_STREAM,
                                info.position, 0,
                                R.string.audio_context_menu_stream);
                    }
                    // isPlaying means the player holds this playlist and this row is its current
                    // index, not that audio is running; the player's own state is checked next.
                    boolean isPlaying = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(offset);
                    if (isPlaying && audioService.isPlaying()) {
                        menu.add(GROUP_PAUSE,
                                info.position, 0,
                                R.string.audio_context_menu_pause);
                    }
                    // Stop appears while the track is playing or paused, and rewind appears when
                    // the position is past 0. For a row that is not current, rewind appears when
                    // the cache holds saved progress for it.
                    if (isPlaying && (audioService.isPlaying() ||
                            audioService.isPaused())) {
                        menu.add(GROUP_STOP,
                                info.position, 0,
                                R.string.audio_context_menu_stop);
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND,
                                    info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.getUri()) > 0) {
                        menu.add(GROUP_REWIND, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                }
                else {
                    // For local or cached items, the playlist's own playback state is used. Play
                    // is shown unless this row is current and Playing, pause while Playing or
                    // Preparing, and stop unless Stopped.
                    boolean isPlaying = (audioService != null &&
                            playlist.isSamePlaylist(audioService.getPlaylist())) &&
                            playlist.isCurrentIndex(offset);
                    AudioService.PlaybackState playerState = playlist.getPlaybackState();
                    if (!isPlaying ||
                            playerState != AudioService.PlaybackState.Playing) {
                        menu.add(GROUP_PLAY, info.position, 0,
                                R.string.audio_context_menu_play);
                    }
                    if (isPlaying) {
                        if (playerState == AudioService.PlaybackState.Playing ||
                                playerState == AudioService.PlaybackState.Preparing) {
                            menu.add(GROUP_PAUSE, info.position, 0,
                                    R.string.audio_context_menu_pause);
                        }
                        if (playerState != AudioService.PlaybackState.Stopped) {
                            menu.add(GROUP_STOP, info.position, 0,
                                    R.string.audio_context_menu_stop);
                        }
                        if (audioService != null &&
                                audioService.getPosition() > 0) {
                            menu.add(GROUP_REWIND,
                                    info.position, 0,
                                    R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(item.getUri()) > 0) {
                        menu.add(GROUP_REWIND, info.position, 0,
                                R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when the cache holds a copy of the item.
                    if (item != null &&
                            cacheService.isCached(item.getUri())) {
                        menu.add(GROUP_DELETE, info.position, 0,
                                R.string.audio_context_menu_delete);
                    }
                }
            }
			if (shareEnabled) {
				menu.add(GROUP_SHARE, info.position, 0, R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Creates the dialogs shown by this activity.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		// Dialogs are created once per id and reused; onPrepareDialog refreshes their content
		// every time they are shown.
		Dialog dialog = null;
		AlertDialog.Builder builder;
		LayoutInflater inflater;
		switch (id) {
            case DIALOG_ABOUT:
                dialog = DialogFactory.createDialog(this);
                break;
            case DIALOG_TRACK_INFO:
                inflater = LayoutInflater.from(this);
                // The inflated view is kept in a field so onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView =
                        inflater.inflate(R.layout.audio_track_info, null);
                builder = new AlertDialog.Builder(this);
                builder.setTitle(R.string.track_info_dialog_title)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int id) {
                                        // Closing the dialog by OK or by cancel clears the flag,
                                        // so a later recreation does not show it again.
                                        showingTrackInfo = false;
                                    }
                                })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }

                        });
                dialog = builder.create();
                break;
            case DIALOG_GETTING_TRACK_INFO:
                ProgressDialog progDialog = new ProgressDialog(this);
                progDialog.setMessage(
                        getString(R.string.getting_track_info)
                );
                progDialog.setIndeterminate(true);
                progDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

                    @Override
                    public void onCancel(DialogInterface arg0) {
                        // Cancel the task.
                        if (trackInfoTask != null) {
                            // removeDialog discards the managed dialog, so the next showDialog
                            // builds a fresh one through onCreateDialog; the item is cleared so it
                            // is not saved as a pending lookup.
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(DIALOG_GETTING_TRACK_INFO);
                        }
                    }

                });
                dialog = progDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
		}
		return dialog;
	}    

    @Override
    public boolean onCreateOptionsMenu(com.actionbarsherlock.view.Menu menu) {
		com.actionbarsherlock.view.MenuInflater inflater =
				getSupportMenuInflater();
		// With shareActionEnabled off, the share item is removed and onOptionsItemSelected never
		// sees it from this menu.
		inflater.inflate(R.menu.podcast_list_options_menu, menu);
		com.actionbarsherlock.view.MenuItem shareItem;
		ShareActionProvider shareActionProvider;
		if (shareActionEnabled) {
			shareItem = (com.actionbarsherlock.view.MenuItem) menu.findItem(R.id.share);
			if (shareItem != null) {
				shareActionProvider = (ShareActionProvider)shareItem.getActionProvider();
				// The provider's share history goes to its own file, and the intent reflects the
				// track at the time the menu is built.
				shareActionProvider.setShareHistoryFileName("share_history.xml");
				shareActionProvider.setShareIntent(buildShareIntent());
			}
		}
		else {
			menu.removeItem(R.id.share);
		}
		ActivityUtils.addCommonMenuItems(inflater, menu, true);
        // The refresh item is kept only for expandable playlists. It is stored so
        // showRefreshProgress can swap in the spinner view, and a spinner requested before the
        // menu existed is started now.
        if (needRefreshAction) {
        	refreshMenuItem = (com.actionbarsherlock.view.MenuItem) menu.findItem(R.id.refresh);
            // Check if refresh was pressed during an orientation change.
        	if (needsToStartProgressWhenActionReady) {
                showRefreshProgress();
        	}
        }
        else {
        	refreshMenuItem = null;
        	menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

	@Override
	protected void onDestroy() {
		// The lifecycle helper runs before super. The lookup is then cancelled so its callback
		// does not touch a destroyed activity.
		LifecycleHelper.onDestroy(this);
		super.onDestroy();

		AudioService audioService = this.audioService;

		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		this.audioService = null;
		
		// Drawables are detached from the background view so the image is not held by this
		// activity after it is destroyed.
		if (backgroundImage != null) {
			backgroundImage.setImageDrawable(null);
			backgroundImage.setBackgroundDrawable(null);
			backgroundImage = null;
		}
	}
	
	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Opens the episode screen for the row. CLEAR_TOP reuses an existing episode screen in the
		// task. The playlist goes through the manager's static holder because the intent carries
		// only the index. The launch is handed to LifecycleHelper to run later.
		int offset = position + pageOffset;
		if (offset >= 0) {
            Intent i = new Intent(this, Podcast11548_Episode.class);
            i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            i.putExtra("TRACK_INDEX", offset);
            Podcast11548_PlaylistManager.setPlaylist(playlist);
			LifecycleHelper.runDeferred(this, new DeferredIntent(this,
					i));
		}
		super.onListItemClick(l, v, position, id);
	}
	
	@Override
	public boolean onOptionsItemSelected(com.actionbarsherlock.view.MenuItem item) {
		// handled starts true and is set false for ids this method does not act on, so those fall
		// through to the shared menu handler and then to super.
		boolean handled = true;
		switch (item.getItemId()) {
			case R.id.stop:
				if (audioService != null) {
					Intent intent = new Intent(
							audioService.getStopAction(), null, this, audioService.getClass()
					);
					startService(intent);
				}
				break;
			case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
				break;
	        case R.id.share:
				startActivity(buildShareIntent());
				break;
			case R.id.refresh:
				// The list position is saved first so refreshList can restore it when the expanded
				// playlist arrives.
				saveListState();
				expandPlaylist();
				break;
			case R.id.goto_current_track:
				// Jumps to the episode screen only when the player holds this playlist and it has
				// a current index; otherwise a toast says there is no current track.
				if (playlist != null && audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					int index = playlist.getCurrentIndex();
					if (isPlaying && index != -1) {
                    Intent i = new Intent(this, Podcast11548_Episode.class);
                    i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    i.putExtra("TRACK_INDEX", index);
                    Podcast11548_PlaylistManager.setPlaylist(playlist);
                    startActivity(i);
					}
					else {
						Toast.makeText(this, R.string.no_current_track,
							Toast.LENGTH_LONG).show();
					}
				}
				else {
					Toast.makeText(this, R.string.no_current_track,
						Toast.LENGTH_LONG).show();
				}
				break;
			case R.id.shuffle_mode_on:
				handled = false;
				break;
			case R.id.shuffle_mode_off:
				handled = false;
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					// Menu choices set the mode without a toast, since the message passed is null.
					setRepeatMode(Playlist.RepeatMode.OFF, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				}
				else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				}
				else {
					handled = false;
				}
				break;
			default:
				handled = false;
				break;
		}
		return handled || ActivityUtils.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
	}
	

	@Override
	protected void onPause() {
		// The list position and playback state are written to the activity's preferences on every
		// pause, so refreshList and later screens can restore them.
		LifecycleHelper.onPause(this);
		super.onPause();

		saveListState();
		retainingInstance = false;
	}
	
	@Override
	protected void onPrepareDialog(int id, android.app.Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		// Each of the five fields shows its heading, rule and text when it has a value and hides
		// all three when it is null or empty; an empty title falls back to a placeholder.
		if (id == DIALOG_TRACK_INFO){
			if (showingTrackInfo && trackInfoView != null) {
				TextView titleText =
						(TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null) {
					if (trackInfoTitle != null &&
							trackInfoTitle.length() > 0) {
						titleText.setText(trackInfoTitle);
					}
					else {
						titleText.setText(
								getString(R.string.track_has_no_title)
						);
					}
				}
				View artistHeading =
						(View)trackInfoView.findViewById(R.id.artist_heading);
				View artistLine =
						(View)trackInfoView.findViewById(R.id.artist_line);
				TextView artistText =
						(TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null &&
						trackInfoArtist.length() > 0) {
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
				}
				else {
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
				View albumHeading =
						(View)trackInfoView.findViewById(R.id.album_heading);
				View albumLine =
						(View)trackInfoView.findViewById(R.id.album_line);
				TextView albumText =
						(TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null &&
						trackInfoAlbum.length() > 0) {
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
				}
				else {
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
				View yearHeading =
						(View)trackInfoView.findViewById(R.id.year_heading);
				View yearLine =
						(View)trackInfoView.findViewById(R.id.year_line);
				TextView yearText =
						(TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null &&
						trackInfoYear.length() > 0) {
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
				}
				else {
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
				View shoutcastHeading =
						(View)trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine =
						(View)trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText =
						(TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null &&
						trackInfoShoutcast.length() > 0) {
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
				}
				else {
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
				View descriptionHeading =
						(View)trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine =
						(View)trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText =
						(TextView) trackInfoView.findViewById(R.id.description_text);
				
				if (trackInfoDescription != null &&
						trackInfoDescription.length() > 0) {
					if (descriptionHeading != null) {
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null) {
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null) {
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView descSv =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
						if (descSv != null) {
							// The scroll is posted so it runs after the text has been laid out;
							// scrolling before layout would have no content height to move
							// through.
							descSv.post(new Runnable() {
								@Override
								public void run() {
									descSv.scrollTo(0,
											trackInfoScrollY);
								}
							});
						}
					}
				}
				else {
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
		}
		else if (id == DIALOG_GETTING_TRACK_INFO) {
			// A lookup starts every time the progress dialog is prepared. Live streams go through
			// StreamInfoLoader, assets through AssetLoadTask, and everything else through
			// DownloadTask. Each callback removes the progress dialog and clears the task and item
			// first. A null result shows the item's own title and description.
			final AudioItem item = trackInfoItem;
			if (item != null) {
				if (item.getType().isLiveStream()) {
					// Icecast or shoutcast stream
					trackInfoItem = item;
	                 // The task is stored before it executes so that cancelling the progress
	                 // dialog can reach it.
	                 StreamInfoLoader downloadTask =
	                		 new StreamInfoLoader(new Podcast11548$1(this, item));
	                 trackInfoTask = downloadTask;
	                 downloadTask.execute(new String[]{item.getUri()});
				}
				else {
					// File
					trackInfoItem = item;
					Podcast11548$7 callback = new Podcast11548$7(this, item);
	                 if (item.isAsset()) {
	                	 AssetLoadTask loadTask =
	                			 new AssetLoadTask(callback);
	                	 trackInfoTask = loadTask;
	                	 try {
							// Asset paths join the playlist folder and the file name: folder
							// "audio" and uri "a.mp3" give "audio/a.mp3", and a null or empty
							// folder leaves just "a.mp3".
							String fileName = item.getUri();
							String folder = playlist.getFolder();
							String path = folder != null && !"".equals(folder) ?
									folder + "/" + fileName : fileName;
							loadTask.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
	                	 } catch (IOException e) {
	                		 // If the asset cannot be opened, the lookup state is cleared, and the
	                		 // handler callback runs on the main loop.
	                		 e.printStackTrace();
	                		 trackInfoTask = null;
	                			trackInfoItem = null;
	                			if (handler != null) {
	                				handler.post(new Podcast11548$8(this, item));
	                			 }

	                	 }
	                 }
	                 else {
			                	 DownloadTask downloadTask =
			                			 new DownloadTask(callback);
		                	 trackInfoTask = downloadTask;
		                	 downloadTask.execute(new String[]{item.getUri()});
	                 }
                   }
			}
			else {
				// With no pending item, such as after a restore where no lookup was running, the
				// progress dialog is removed, with a toast, on the next pass of the message loop
				// instead of staying up with nothing behind it.
				if (handler != null) {
					handler.post(new Podcast11548$9(this));
				}
			}
		}
	}

	@Override
	public boolean onPrepareOptionsMenu (Menu menu) {
        // The go-to-current-track item is visible only when the player holds this playlist and it
        // has a current index; invalidateOptionsMenu after connection and after loading re-runs
        // this check.
        com.actionbarsherlock.view.MenuItem item =
        		menu.findItem(R.id.goto_current_track);
        if (item != null) {
        	boolean isPlaying = false;
        	int index = -1;
        	if (playlist != null && audioService != null) {
        		isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
        		index = playlist.getCurrentIndex();
        	}
	        if (isPlaying && index != -1) {
	        	item.setVisible(true);
	        }
	        else {
	        	item.setVisible(false);
	        }
        }
	    return super.onPrepareOptionsMenu(menu);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// For expandable playlists, the manager's last status decides the action: EXPANDED expands
		// again, SAVED reloads the file with a one-day age, and any other status does nothing.
		if (playlistIsExpandable) {
			LifecycleHelper.onRestart();
			CacheState status = Podcast11548_PlaylistManager.readStatus(this);
			if (status == CacheState.EXPANDED) {
				expandPlaylist();
			}
			else if (status == CacheState.SAVED) {
				loadPlaylist(
					PLAYLIST_MAX_AGE_MILLISECS
				);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);

		// Stored rather than applied, since onResume applies it after the adapter exists.
		listState = savedInstanceState.getParcelable("listState");
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (listState != null) {
			// Applied once and cleared, so later resumes do not jump back to an old position.
			getListView().onRestoreInstanceState(listState);
			listState = null;
		}
		LifecycleHelper.onResume(this);
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		// Flags that the activity is being recreated for a configuration change; onPause clears
		// the flag.
		retainingInstance = true;
		return super.onRetainNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The keys written here match the ones onCreate reads. Null strings are written as well,
		// and the scroll offset is saved only while the info dialog is showing.
		listState = getListView().onSaveInstanceState();
		outState.putParcelable("listState", listState);
		if (trackInfoItem != null) {
			outState.putParcelable("GettingTrackInfo", trackInfoItem);
		}
		outState.putBoolean("ShowingTrackInfo",
				showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null) {
			View descView =
					(View)trackInfoView.findViewById(R.id.scrollview);
			if (descView != null) {
				trackInfoScrollY = descView.getScrollY();
				outState.putInt("TrackInfoScrollY",
					trackInfoScrollY);
			}
		}
		outState.putString("TrackInfoTitle",
				trackInfoTitle);
		outState.putString("TrackInfoAlbum",
				trackInfoAlbum);
		outState.putString("TrackInfoArtist",
				trackInfoArtist);
		outState.putString("TrackInfoYear",
				trackInfoYear);
		outState.putString("TrackInfoShoutcast",
				trackInfoShoutcast);
		outState.putString("TrackInfoDescription",
				trackInfoDescription);
		outState.putBoolean("StartProgressWhenActionReady",
				needsToStartProgressWhenActionReady);
		outState.putBoolean("NeedRefreshAction",
				needRefreshAction);
		outState.putBoolean("PlaylistIsExpandable",
				playlistIsExpandable);
		outState.putString("StatusText",
				statusText);
	}
	
	@Override
	protected void onStart() {
		super.onStart();

		LifecycleHelper.onStart(this);
		ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeId);
		// The play mode is reread on every start, so a preference change takes effect when the
		// user comes back.
		playerType = PodcastPreferences.getPlayMode(this);

		bindAudioService();
		
		// The cache service is bound only when neither bound nor already requested, so repeated
		// starts do not stack bindings.
		if (!cacheServiceBound && !cacheServiceStarted) {
			cacheServiceStarted = true;
			bindService(new Intent("com.altaro.quranpak.AudioCache.action.START",
				null, this, AudioCacheService.class),
				cacheConnection,
				Context.BIND_AUTO_CREATE
			);
		}
		
		// Each receiver is registered only while its field is null, and onStop unregisters it and
		// sets it back to null, so registrations and unregistrations stay paired.
		if (cacheServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			cacheServiceReceiver = new AudioCacheServiceReceiver();
			if (cacheServiceReceiver != null) {
				registerReceiver(cacheServiceReceiver, intentFilter);
			}
		}
		
		if (audioServiceReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.altaro.quranpak.broadcast.STATE_CHANGED"
			);
			intentFilter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.altaro.quranpak.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				registerReceiver(audioServiceReceiver, intentFilter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter intentFilter = new IntentFilter(
				"com.altaro.quranpak.SetRingtoneService.RINGTONE_SET"
			);
			intentFilter.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				registerReceiver(ringtoneReceiver, intentFilter);
			}
		}
		
		if (playlistManagerReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_LOADED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_SAVED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			intentFilter.addAction("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				registerReceiver(playlistManagerReceiver, intentFilter);
			}
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();

		// An expandable playlist is saved unless the manager is already saving, so the user's
		// position and state survive a restart.
		if(playlistIsExpandable) {
			if (!Podcast11548_PlaylistManager.isSaving(this)) {
				savePlaylist();
			}
		}
		PlaylistAdapter adapter;
		// The sync task reads service and playlist fields, so it is cancelled before the services
		// are unbound.
		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}
		// unbindService throws IllegalArgumentException for a connection that was never bound, so
		// the flags gate the call.
		if (audioBound || bindRequested) {
			unbindService(audioConnection);
			audioBound = false;
			bindRequested = false;
		}
		adapter = (PlaylistAdapter)getListAdapter();
		if (adapter != null) {
			// The adapter drops its cache reference before the cache service is unbound, so rows
			// stop querying it.
			adapter.setCache((AudioCacheStore) null);
		}
		if (cacheServiceBound || cacheServiceStarted) {
			unbindService(cacheConnection);
			cacheServiceBound = false;
			cacheServiceStarted = false;
		}
		// Unregister broadcast receivers
		if(cacheServiceReceiver != null) {
			unregisterReceiver(cacheServiceReceiver);
			cacheServiceReceiver = null;
		}
		if (audioServiceReceiver != null) {
			unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null) {
			unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;
		// Removes the spinner and clears the pending-spinner flag, since the menu item may not
		// exist when the activity next starts.
		hideRefreshProgress();
		LifecycleHelper.onStop(this);
	}
	
   @Override
	protected void onUserLeaveHint() {
		AudioService audioService = this.audioService;
	}

	/**
	 * Updates the seek bar and elapsed time once a second while playing.
	 */
	private Runnable progressUpdater = new Runnable() {
		
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					// Position -1 shows 0:00. The loop reposts itself every 1000 ms only while the
					// player is playing, so it stops on its own once playback stops.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
                    }
                    else {
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
						// Repeat on 1 second intervals
						seekBar.postDelayed(progressUpdater, 1000L);
					}
				}
			}
		}
	};
	
	// Toggles the elapsed time view on and off.
	private BlinkTimer blinker = new BlinkTimer(new Runnable() {
		
		@Override
		public void run() {
			// Each tick applies blinkVisible and then flips it. Starting from false, the first
			// tick hides the time view and the second shows it.
			if (currentTimeView != null) {
				if (blinkVisible) {
					currentTimeView.setVisibility(View.VISIBLE);
				}
				else {
					currentTimeView.setVisibility(View.INVISIBLE);
				}
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection audioConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			// The binder returned by both services is a ServiceBinder, whose getService gives the
			// service instance.
			ServiceBinder audioBinder = (ServiceBinder) service;
			audioService = (AudioService) audioBinder.getService();
			audioBound = true;
			if (playlist != null && audioService != null) {
				Playlist cur = audioService.getPlaylist();
				// If the player already holds a non-empty playlist that matches this one, the
				// player's instance is adopted so both share one object and one current index. If
				// the player holds nothing, it receives this playlist. A different non-empty
				// playlist is left in place.
				if (cur != null && cur.size() != 0) {
					if (playlist.matches(cur)) {
						playlist = cur;
						// Restart the broadcast interval timer
						audioService.prepare();
						// Signal state change to populate fields.
						audioService.setCacheEnabled(true);
						PlaylistAdapter adapter = (PlaylistAdapter)
								getListAdapter();
						if (adapter != null) {
							adapter.setPlaylist(cur);
						}
					}
				} else {
					audioService.setPlaylist(playlist);
					audioService.prepare();
					audioService.setCacheEnabled(true);
				}
				// Now that the player is known, the cache sync can mark the current track's state,
				// and a pending request to start playback can be served.
				startCacheSync();
				if (pendingListRefresh) {
					playTrack(0);
					pendingListRefresh = false;
				}
			}
			// Rebuilds the options menu so the go-to-current-track item reflects the new
			// connection.
			invalidateOptionsMenu();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// Only the bound flag is cleared; the service reference and bindRequested keep their
			// values until onStop.
			audioBound = false;
		}
	};

	/**
	 * Defines callbacks for service binding, passed to bindService()
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName className,
				IBinder service) {
			ServiceBinder cacheBinder = (ServiceBinder) service;
			cacheService = (AudioCacheService) cacheBinder.getService();

			cacheServiceBound = true;
            // Selects the index file before any sync or lookup, so cache queries refer to this
            // podcast's cache.
            cacheService.selectCacheFile(CACHE_FILE);
			// When the player holds this playlist, it is asked to rebroadcast its state so the row
			// indicators match the cache.
			if (audioService != null && playlist != null &&
					playlist.isSamePlaylist(audioService.getPlaylist())) {
				// Signal state change to match the visual indicators
				// to the cache.
				audioService.setCacheEnabled(true);
			}
			PlaylistAdapter adapter = (PlaylistAdapter)
					getListAdapter();
			if (adapter != null) {
				adapter.setCache(cacheService);
			}
			startCacheSync();
		}

		@Override
		public void onServiceDisconnected(ComponentName arg0) {
			// The cache references are cleared, and the adapter is detached, so no row queries a
			// disconnected service.
			cacheServiceBound = false;
			cacheData = null;
			cacheService = null;
			PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
			if (adapter != null) {
				adapter.setCache((AudioCacheStore)null);
			}
		}
	};
	
	/**
	 * Builds the "listening to" text as "Title (Album, Artist, Date) uri". For example, title "T",
	 * no album, artist "A" and a date give "T (A, <short date>) " followed by the uri. An item
	 * without a title gives just its uri, and an empty uri or a null item gives an empty
	 * description.
	 */
	private String describeItem(AudioItem item) {
		String description;
		
		if (item != null) {
			String title = item.getTitle();
			if (title != null && title.length() > 0) {
				String albumName = item.getAlbum();
				String artistName = item.getArtist();
				String yearText = item.getDate();
				boolean hasAlbum = albumName != null &&
						albumName.length() > 0;
				boolean hasArtist = artistName != null &&
						artistName.length() > 0;
				boolean hasYear = yearText != null &&
						yearText.length() > 0;
				if (hasAlbum || hasArtist || hasYear) {
					String text = title + " (";
					if (hasAlbum) {
						text += albumName;
						if (hasArtist) {
							text += ", " + artistName;
						}
						if (hasYear) {
							// The stored date string is parsed by DateParser and shown as an
							// abbreviated date in the device's locale.
							text += ", " +
								DateUtils.formatDateTime(this,
									DateParser.parse(yearText).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL
							);
						}
					}
					else if (hasArtist) {
						text += artistName;
						if (hasYear) {
							text += ", " +
								DateUtils.formatDateTime(this,
									DateParser.parse(yearText).getTime(),
									DateUtils.FORMAT_SHOW_DATE |
									DateUtils.FORMAT_ABBREV_ALL
							);
						}
					}
					else if (hasYear) {
						text +=
								DateUtils.formatDateTime(this,
										DateParser.parse(yearText).getTime(),
										DateUtils.FORMAT_SHOW_DATE |
										DateUtils.FORMAT_ABBREV_ALL
								);
					}
					title = text + ")";
				}
				// The title is non-empty here, so a space always separates it from the uri.
				description = (title.length() > 0 ? title + " " : title) + item.getUri();
			}
			else {
				String uri = item.getUri();
				if (uri != null && uri.length() > 0) {
					description = item.getUri();
				}
				else {
					description = "";
				}
			}
		}
		else {
			description = "";
		}
		
		return getString(R.string.listening_to, description);
	}

	/**
	 * The item must exist at a valid index and must not be a live stream. Ringtones also need a
	 * phone radio, since PHONE_TYPE_NONE means no telephony. Otherwise the item, its folder and
	 * the sound type are sent to SetRingtoneService. Each refusal shows a toast naming the sound
	 * type.
	 */
	private void setItemAsSound(int offset, int soundType) {
		// Setting a sound needs mounted external storage; without it, nothing is sent to the
		// service.
		if (Environment.MEDIA_MOUNTED.equals(
				Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem audioItem = null;
				if (playlist.isValidIndex(offset)) {
					audioItem = playlist.getItem(offset);
				}
				if (audioItem != null) {
					if (audioItem.getType().isLiveStream()) {
						Toast.makeText(this,
								getString(R.string.unable_to_set_live_stream,
										getSoundTypeName(soundType)),
							Toast.LENGTH_LONG).show();
					}
					else {
						TelephonyManager tm = (TelephonyManager)
								getSystemService(Context.TELEPHONY_SERVICE);
						boolean hasMobile = true;
						if (tm != null) {
							// Get the phone type
							if (tm.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
								hasMobile = false;
							}
						}
						if (!hasMobile && soundType == RingtoneManager.TYPE_RINGTONE) {
							Toast.makeText(this,
									R.string.unable_to_set_ringtone_on_wifi,
								Toast.LENGTH_LONG).show();
						}
						else {
							Intent intent = new Intent(this, SetRingtoneService.class);
							intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM", audioItem);
							intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
							intent.putExtra("com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE", soundType);
							startService(intent);
						}
					}
				}
				else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
						Toast.LENGTH_LONG).show();
				}
			}
			else {
				Toast.makeText(this, R.string.error_no_playlist,
					Toast.LENGTH_LONG).show();
			}
		}
		else {
			Toast.makeText(this,
				getString(R.string.unable_to_set_no_external_storage,
					getSoundTypeName(soundType)),
				Toast.LENGTH_LONG
			).show();
		}
	}
	

	/**
	 * Asynchronous: the manager replies with PLAYLIST_LOADED, or with PLAYLIST_NOT_LOADED, which
	 * makes the receiver expand the playlist instead.
	 */
	private void loadPlaylist(long ageMillisecs) {
		Intent intent = new Intent(
			"com.altaro.quranpak.Podcast11548.PlaylistManager.action.LOAD", null,
			this, Podcast11548_PlaylistManager.class
		);
		intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE
		);
		intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS",
			ageMillisecs
		);
		startService(intent);
	}
	
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.altaro.quranpak.Podcast11548.PlaylistManager.action.SAVE", null,
			this, Podcast11548_PlaylistManager.class
		);
		intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILE
		);
		// The playlist is handed over through the manager's static holder before the service
		// starts, because the intent carries only the file name.
		Podcast11548_PlaylistManager.setPlaylist(playlist);
		startService(intent);
	}
	
	private void refreshList(ListView lv) {
		int index;
		int offset;
		if (lv != null) {
			// The first call creates the adapter. Later calls swap in the new playlist and
			// re-attach the cache service, since the adapter keeps the one it was given.
			if (getListAdapter() == null) {
				setListAdapter(new PlaylistAdapter(this, playlist, cacheService,
            		R.layout.podcast_list_row_podcast11548));
			}
			else {
	            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
	            if (adapter != null) {
	            	adapter.setPlaylist(playlist);
		            // Adapter retains the original cache service, reset
		            // to pick up a new cache service.
					if (cacheService != null) {
		            	adapter.setCache(cacheService);
					}
	            }
			}
			SharedPreferences sp =
					getPreferences(Context.MODE_PRIVATE);
			if (sp != null) {
				// Restores the position written by saveListState. For example, listIndex 5 and
				// listTop -12 put row 5 twelve pixels above the top edge.
				index = sp.getInt("listIndex", 0);
				offset = sp.getInt("listTop", 0);
				getListView().setSelectionFromTop(index, offset);
			}
			// A pending request starts track 0 only when the player is stopped, or paused on a
			// different playlist, so playback already running on this list is not restarted.
			if (pendingListRefresh &&
					playlist != null && audioService != null) {
				boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
				if ((audioService.isStopped()) ||
						(audioService.isPaused() && !isPlaying)) {
					playTrack(0);
				}
				pendingListRefresh = false;
			}
		}
	}

	/**
	 * Saves the list position and the player state.
	 */
	private void saveListState() {
		int firstVisiblePosition = getListView().getFirstVisiblePosition();
		View firstChild = getListView().getChildAt(0);
		// The first row's top edge, which is negative when it is partly scrolled off, or 0 when
		// the list has no children.
		int top = firstChild == null ? 0 : firstChild.getTop();
		SharedPreferences sp = getPreferences(Context.MODE_PRIVATE);
		if (sp != null) {
			SharedPreferences.Editor editor = sp.edit();
			if (editor != null) {
				editor.putInt("listIndex", firstVisiblePosition);
				editor.putInt("listTop", top);
				if (playlist != null) {
					// Also records the playback state name and current index; commit writes
					// synchronously before the method returns.
					editor.putString("playerState", playlist.getPlaybackState().name());
					editor.putInt("currentTrack", playlist.getCurrentIndex());
				}
				editor.commit();
			}
		}
	}

	/**
	 * Saves a new repeat mode setting.
	 * @param newMode  ONE_TRACK for one track, ALL_TRACKS for all tracks,
	 * or OFF for no repeat.
	 */
	private void setRepeatMode(Playlist.RepeatMode newMode, String toastMsg) {
		// The mode is applied to the player and to the playlist, then stored under REPEAT_MODE in
		// a named preferences file.
		if (audioService != null) {
			audioService.setRepeatMode(newMode);
		}
		if (playlist != null) {
			playlist.setRepeatMode(newMode);
		}
		SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE",
					newMode.name()
				);
				editor.commit();
			}
		}
		if (toastMsg != null && toastMsg.length() > 0) {
			if (toastMsg != null && toastMsg.length() > 0) {
				// One Toast is created and reused, so quick repeated taps replace its text instead
				// of queuing several toasts.
				if (toast == null) {
					toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
				}
				if (toast != null) {
					toast.setText(toastMsg);
					toast.show();
				}
			}
		}
	}
	
	private void setStatusText(String text) {
        statusText = text;
        // The view is looked up on first use and after onStop or playTrack clear the cached
        // reference.
        if (trackTitleView == null) {
        	trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
        	trackTitleView.setText(text);
        }
	}

	private void setCurrentTime(String text) {
		if (currentTimeView == null) {
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null) {
			currentTimeView.setText(text);
		}
	}

	private boolean isFileOnDisk(String fileName) {
		// False when the cache service is not bound or the name is null or empty; otherwise the
		// cache service supplies the path that is checked on disk.
		return cacheService != null && fileName != null && fileName.length() > 0
				&& new File(cacheService.getFilePath(fileName)).exists();
	}

	/**
	 * Hands the new playlist to the audio service, keeping the current track
	 * when the service is playing from the same playlist.
	 */
	private void syncPlayer(Playlist newPlaylist) {
		if (audioService != null && newPlaylist != null) {
			Playlist cur = audioService.getPlaylist();
			if (cur != null) {
				Playlist.checkPlaylists();
				// If the player holds a playlist that is not this activity's current one and not
				// the same list as the new one, the player is left alone. For the same list, the
				// player's current track is located in the new playlist so playback keeps its
				// place.
				if (!cur.isEqualTo((Object) playlist)) {
					if (!cur.isSamePlaylist(newPlaylist)) {
						return;
					}
					int index = cur.getCurrentIndex();
					// The old index is kept when the item there still matches what the player
					// plays. Otherwise the item is searched for, first by identity and then by
					// uri. For example, with one episode inserted at the top, the track at old
					// index 4 is found at index 5.
					if (index == -1 || !AudioItem.areSame(cur.getItem(index), audioService.getCurrentItem())) {
						AudioItem item = audioService.getCurrentItem();
						if (item != null) {
							index = newPlaylist.indexOf(item);
							if (index == -1) {
								index = newPlaylist.indexOfUri(item.getUri());
							}
						}
						else {
							index = -1;
						}
					}
					if (newPlaylist.isValidIndex(index)) {
						newPlaylist.setCurrentIndex(index);
					}
				}
				// The new playlist takes the player's repeat mode before it is handed over.
				newPlaylist.setRepeatMode(audioService.getRepeatMode());
			}
			audioService.setPlaylist(newPlaylist);
			audioService.prepare();
		}
	}

	private void playTrack(int index) {
		if (playlist != null) {
			// The index is a playlist index, and the list adapter must already be set, because the
			// item is read from it.
			playlist.setCurrentIndex(index);
		}

		AudioItem item = (AudioItem) getListAdapter().getItem(index);
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			//  Restart the broadcast interval timer
			audioService.prepare();
			audioService.setCacheEnabled(true);
			Intent intent = new Intent(
					audioService.getPlayAction(), null, this,
					audioService.getClass()
			);
			// Stored progress is sent as SEEK_TO when it is 0 or more, so a partly played track
			// resumes where it stopped.
			intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", index);
			if (cacheService != null) {
				int msecs;
					msecs = cacheService.getProgress(
							item.getUri());
				if (msecs >= 0) {
						intent.putExtra("com.altaro.quranpak.extra.SEEK_TO",
								msecs);
				}
			}
			startService(intent);
			// Clearing the cached title view makes the next status update look it up again.
			trackTitleView = null;
			// When not yet bound, the play intent is reused for binding; bindRequested is set
			// first so onStop unbinds even if the connection is still pending.
			if (!audioBound) {
				bindRequested = true;
				bindService(
						intent,
						audioConnection,
						Context.BIND_AUTO_CREATE
				);
			}
		}
	}

	private void bindAudioService() {
		// Guarded by both flags, so a start while a bind is pending does not request a second
		// binding.
		if (!audioBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent("com.altaro.quranpak.audio.action.START", null, this,
					AudioService.class);
			intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
			bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
		}
	}

	private boolean isPlayingThisPlaylist() {
		// True when the player holds this same playlist, whether or not audio is currently
		// running.
		return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
	}

	private Intent buildShareIntent() {
		String text = "";
		// While the player is active, the share text is its now-playing line, unless that is the
		// no-track placeholder, followed by the current uri. Otherwise the playlist's current item
		// is described, and an empty text falls back to the app title.
		if (audioService != null && audioService.isActive()) {
			String nowPlaying = audioService.getNowPlayingText();
			if (nowPlaying != null && nowPlaying.length() > 0
					&& !nowPlaying.equals(getString(R.string.no_track))) {
				text = getString(R.string.listening_to, nowPlaying);
			}
			AudioItem item = audioService.getCurrentItem();
			if (item != null) {
				if (text.length() > 0) {
					text = text + " ";
				}
				text = text + item.getUri();
			}
		}
		else if (playlist != null && playlist.getCurrentIndex() != -1) {
			text = describeItem(playlist.getCurrentItem());
		}
		String shareText = text.length() == 0
				? getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeId)) : text;
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, shareText);
		return intent;
	}

	private void showRefreshProgress() {
		// The refresh item exists only after the options menu is built, so an early call just
		// records the request for onCreateOptionsMenu.
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
			needsToStartProgressWhenActionReady = false;
		}
		else {
			// Start the progress once the refresh action exists.
			needsToStartProgressWhenActionReady = true;
		}
	}

	private void hideRefreshProgress() {
		if (refreshMenuItem != null) {
			refreshMenuItem.setActionView(null);
		}
		// The pending flag is cleared even without a menu item, so a stale request does not start
		// the spinner later.
		needsToStartProgressWhenActionReady = false;
	}

	private void startCacheSync() {
		// A new task is created on each call and runs on AsyncTask's default executor.
		cacheSyncTask = new CacheSyncTask();
		if (cacheSyncTask != null) {
			cacheSyncTask.execute(new Void[0]);
		}
	}

	private String getSoundTypeName(int type) {
		String result = "";
		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				result = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				result = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				result = getString(R.string.ringtone);
				break;
			default:
				// Only the three RingtoneManager types passed by the context-menu cases are
				// accepted; any other value throws.
				throw new IllegalArgumentException("Invalid type: " + type);
		}
			
		return result;
	}

	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.altaro.quranpak.Podcast11548.PlaylistManager.action.EXPAND", null,
			getApplicationContext(), Podcast11548_PlaylistManager.class
		);
		// The builder yields a playlist with no tracks. The manager fills it from the four
		// resource arrays whose ids go in the intent, then saves it to PLAYLIST_FILE because
		// SAVE_AFTER_EXPANDING is true.
		Playlist newPlaylist = new Playlist.PlaylistBuilder(this)
				.setId("Podcast11548/podcast_playlist_451293_454869_11548")
				.setMode(Playlist.PlaylistMode.MANUAL)
				.setShuffleMode(getShuffleMode())
				.setRepeatMode(Playlist.RepeatMode.OFF)
                .setEpisodeActivity("com.altaro.quranpak.Podcast11548_Episode")
				.build();
		if (newPlaylist != null) {
			Podcast11548_PlaylistManager.setPlaylist(newPlaylist);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID",
				R.array.Podcast11548_track_files
			);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID",
				R.array.Podcast11548_track_titles
			);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
				R.array.Podcast11548_track_descriptions
			);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID",
				R.array.Podcast11548_track_types
			);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME",
				PLAYLIST_FILE
			);
			intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
				true
			);
			startService(intent);
			// The spinner stays up until PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
			showRefreshProgress();
		}
		else {
			// Without a playlist to expand, the current list is redrawn as it stands.
			Toast.makeText(this, R.string.unable_to_expand_playlist,
				Toast.LENGTH_LONG).show();
			refreshList(getListView());
		}
	}
	
	private Playlist.ShuffleMode getShuffleMode() {
		Playlist.ShuffleMode result = Playlist.ShuffleMode.SEQUENTIAL;
		if (result == null) {
			if (playlist != null) {
				result = playlist.getShuffleMode();
			}
			else if (audioService != null) {
				result = audioService.getShuffleMode();
			}
			else {
				result = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return result;
	}

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			/*
			 * Receives Audio Service state and position changes.
			 */
			boolean isPlaying = isPlayingThisPlaylist();
			if (isPlaying) {
				if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
					String state = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
					int playerState =
							intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
					BaseAdapter adapter = (BaseAdapter) getListAdapter();
					if (adapter != null) {
						// A state change only redraws the rows, which read their indicators from
						// the player and the cache.
						adapter.notifyDataSetChanged();
					}
				} else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED"
						.equals(action)) {
					if (seekBar != null) {
						int position =
								intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.formatMillis(position));
					}
				} else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED"
						.equals(action)) {
				} else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED"
						.equals(action)) {
				} else if ("com.altaro.quranpak.broadcast.ERROR"
						.equals(action)) {
					// The player's error text replaces the status line and is kept for the saved
					// state.
					String message = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
					if (message != null) {
						setStatusText(message);
					}
				}
			}
		}
	}

	
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!"com.altaro.quranpak.SetRingtoneService.RINGTONE_SET".equals(action)) {
				"com.altaro.quranpak.SetRingtoneService.ERROR".equals(action);
			}
		}
	}
	
	/**
	 * Receives Playlist Manager state changes
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			// The isPlaying test compares the player with the old playlist before it is replaced.
			// No player gives false, and a player with no playlist counts as true.
			if ("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				boolean isPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cur = Podcast11548_PlaylistManager.getPlaylist();
				if (cur != null) {
					// The manager's playlist is adopted, its repeat mode is reset to OFF and its
					// shuffle mode is set. It is then synced to the player, redrawn, and saved
					// back through the manager.
					playlist = cur;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncPlayer(playlist);
					refreshList(getListView());
					savePlaylist();
					if (isPlaying) {
						// When the player was on the old playlist, it is handed the new one and
						// prepared again.
						audioService.setPlaylist(playlist);
						//  Restart the broadcast interval timer
						audioService.prepare();
					}
					invalidateOptionsMenu();
				}
			}
			else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved playlist could be loaded, so it is rebuilt by expansion.
				expandPlaylist();
			}
			else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same steps as a load, without saving here, since the expansion request already
				// asked the manager to save. The spinner is hidden at the end.
				boolean isPlaying = true;
				if (audioService == null ||
						audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(playlist)) {
					isPlaying = false;
				}
				Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				Playlist cur = Podcast11548_PlaylistManager.getPlaylist();
				if (cur != null) {
					playlist = cur;
					playlist.setRepeatMode(repeatMode);
					playlist.setShuffleMode(shuffleMode);
					syncPlayer(playlist);
					refreshList(getListView());
					if (isPlaying) {
						audioService.setPlaylist(playlist);
						//  Restart the broadcast interval timer
						audioService.prepare();
					}
					invalidateOptionsMenu();
				}
				hideRefreshProgress();
			}
			else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			}
			else if ("com.altaro.quranpak.Podcast11548.PlaylistManager.broadcast.ERROR".equals(action)) {
				String stringValue =
						intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS");
				if (stringValue != null) {
					// CacheState.valueOf throws IllegalArgumentException for a status string
					// it does not know.
					CacheState state = CacheState.valueOf(stringValue);
					switch (state) {
						case ERROR_EXPANDING:
							// Only an expansion failure changes the screen here, by removing the
							// spinner; other statuses are ignored.
							hideRefreshProgress();
							break;
						default:
							break;
					}
				}
			}
		}

	}
	
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
 
    	@Override
        public void onReceive(Context context, Intent intent) {
    		String action = intent.getAction();
    		/*
    		 * Receives Podcast cache service state changes.
    		 */
    		if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) {
                	adapter.notifyDataSetChanged();
                }
    		} else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) ||
    				"com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
    			// The uri must belong to this playlist. With AUTOPLAY, the player is given the
    			// playlist and told to play that index, and bindAudioService makes sure the
    			// connection follows.
    			String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
    			int offset = -1;
    			if (uri != null && uri.length() > 0) {
    				if (playlist != null) {
    					offset = playlist.indexOfUri(uri);
    				}
    				if (offset != -1) {
    					// Download and play requested.
    					boolean autoPlay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY",
    							false);
    					if (autoPlay) {
							if (audioService != null) {
								audioService.setPlaylist(playlist);
								// Restart the broadcast interval timer.
								audioService.prepare();
								// Signal state change to populate fields.
								audioService.setCacheEnabled(true);
							}
    						Intent i = new Intent("com.altaro.quranpak.audio.action.PLAY", null, Podcast11548.this,
    								AudioService.class);
    						i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", offset);
							i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
    						startService(i);
    						bindAudioService();
    					}
    				}
    			}
    		} else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
    			String uri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
    			// The toast appears only for files that belong to this playlist.
    			if (uri != null && uri.length() > 0) {
					if (playlist != null) {
						if (playlist.indexOfUri(uri) != -1) {
    						Toast.makeText(Podcast11548.this,
    								R.string.downloaded_file_deleted,
    								Toast.LENGTH_LONG).show();
    					}
    				}
    			}
    		} else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
    			String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
    			// Only this podcast's cache index triggers a sync and a redraw; other cache files
    			// are ignored.
    			if (fileName != null && fileName.equals(CACHE_FILE)) {
    				startCacheSync();
        			// Update the cache state for the audio items.
        			BaseAdapter adapter = (BaseAdapter) getListAdapter();
        			if (adapter != null) {
        				adapter.notifyDataSetChanged();
        			}
    			}
    		} else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action)) {
    			
    		} else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
    			String message =
    					intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
    			// Cache errors are shown as a toast when the message is not empty.
    			if (message != null && message.length() > 0) {
    				Toast.makeText(Podcast11548.this, message, Toast.LENGTH_LONG).show();
    			}
    		}
    	}
	}

	/**
	 * Syncs the cache state of the playlist items with the files on disk
	 * and with the audio service's current track.
	 */
	final class CacheSyncTask extends AsyncTask {

		/**
		 * Raw AsyncTask, so the parameters are unused and the result is an Object holding a
		 * Boolean.
		 */
		public CacheSyncTask() {
		}

		@Override
		protected final Object doInBackground(
				Object[] params) {
			// The playlist field is read once, so a replacement during the run does not change the
			// list the loop walks.
			final Playlist playlist = Podcast11548.this.playlist;
			boolean statusChanged;
			// This runs on a worker thread. A downloaded entry is dropped when its file is missing
			// or when stored files are off. QUEUED entries are requested again when
			// CachePrefs.isSyncQueueEnabled() is true. PLAYING or STREAMING entries that are
			// not the service's current track are reset to STOPPED. The current track is marked
			// STREAMING, PLAYING or PAUSED to match the service. The loop stops early once the
			// task is cancelled. The result is a Boolean telling whether any entry changed.
			if (playlist != null && cacheService != null) {
				boolean useStoredFiles = CachePrefs.isCacheAvailable();
				boolean leaveFilesOnDisk = CachePrefs.isSyncQueueEnabled();
				if (audioService != null) {
					boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
					// When the player holds another playlist, an empty item is used for the
					// comparison below, and no entry counts as the current track.
					AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();
					int size = playlist.size();
					statusChanged = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String fileName = item.getUri();
							boolean isCurItem = item.isSameItem(currentItem);
							if (cacheService.contains(fileName)) {
								CacheItem cacheItem =
										cacheService.getItem(fileName);
								// A downloaded entry is marked not downloaded when stored files
								// are unavailable or the file is missing. For example, a deleted
								// file flips the entry, which makes statusChanged true and
								// triggers a redraw.
								if (cacheItem.isDownloaded() &&
										!(useStoredFiles && isFileOnDisk(fileName))) {
									// The downloaded file is gone.
									cacheService.setDownloaded(fileName, false);
									statusChanged = true;
								}
								CacheItem.CacheState cacheState =
										cacheItem.getState();
								if (leaveFilesOnDisk &&
										cacheState == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.getType().isLiveStream()) {
										cacheService.downloadFile(
												item.getUri(),
												false,
												false
										);
									}
								} else if (
										(cacheState == CacheItem.CacheState.PLAYING ||
												cacheState == CacheItem.CacheState.STREAMING) &&
												(!isPlaying || !isCurItem)) {
									cacheService.setStatus(fileName,
											CacheItem.CacheState.STOPPED
									);
									statusChanged = true;
								}
							}
							if (isPlaying && isCurItem) {
								// Currently playing item.
								if (audioService.isPlaying()) {
									if (audioService.isStreaming()) {
										cacheService.setStatus(
												fileName, CacheItem.CacheState.STREAMING
										);
										statusChanged = true;
									} else {
										cacheService.setStatus(
												fileName, CacheItem.CacheState.PLAYING
										);
										statusChanged = true;
									}
								} else if (audioService.isPaused()) {
									cacheService.setStatus(fileName, CacheItem.CacheState.PAUSED);
									statusChanged = true;
								}
							}
						}
					}
				}
				else {
					// Without a player, only the downloaded-file check runs.
					int size = playlist.size();
					statusChanged = false;
					for (int index = 0; index < size && !isCancelled(); index++) {
						AudioItem item = playlist.getItem(index);
						if (item != null) {
							String fileName = item.getUri();
							if (cacheService.contains(fileName)
									&& cacheService.getItem(fileName).isDownloaded()
									&& !(useStoredFiles && isFileOnDisk(fileName))) {
								cacheService.setDownloaded(fileName, false);
								statusChanged = true;
							}
						}
					}
				}
			}
			else {
				if (playlist != null) {
					AudioCacheService service = cacheService;
				}
				statusChanged = false;
			}
			return new Boolean(statusChanged);
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(
				Object result) {
			Boolean changed = (Boolean) result;
			// Runs on the main thread; a cancelled task or an unchanged cache leaves the list as
			// it is.
			if (!isCancelled() && changed) {
				// Update the cache state for the audio items.
				BaseAdapter adapter = (BaseAdapter) getListAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

}
