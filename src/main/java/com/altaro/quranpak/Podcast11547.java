/*
 * Lists the episodes of one podcast and drives their playback and downloads through two bound
 * services: an audio service for playback and a cache service for downloaded files. onStart binds
 * both services and registers four broadcast receivers; onStop saves the playlist, cancels
 * background work, unbinds and unregisters. The playlist is either built from resource arrays in
 * onCreate or loaded or expanded by a playlist manager service, whose result arrives by broadcast;
 * PlaylistManagerReceiver then adopts it, reconciles it with the audio service and rebinds the
 * list adapter. Long-press menu entries carry an action group id chosen from cache and playback
 * state, and onContextItemSelected maps each group back to a service call or intent. The playlist,
 * audioService and cacheService fields are shared by every path, and each may be null until its
 * load or connection completes.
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

/**
 * Handles taps on the player controls through onClick, and long-press actions on list rows through
 * the context menu.
 */
public class Podcast11547
    extends SherlockListActivity
    implements View.OnClickListener {
    /**
     * Shared by all instances. When false, onCreateContextMenu offers no download entries for
     * remote items.
     */
    private static boolean downloadEnabled = true;

    /**
     * Shared by all instances; supplies the action bar icon in onCreate.
     */
    private static ActivityUtils.ActionBarIconHelper helper = new ActivityUtils.ActionBarIconHelper();

    /**
     * Built in the instance initializer. While the service reports it is playing, each run reposts
     * itself on the seek bar 1000 ms later, so progress refreshes about once a second.
     */
    private Runnable progressUpdater;

    /**
     * Created on first use by playerConnection(). The same object must reach both bindService and
     * unbindService, which is why it is kept in a field.
     */
    private ServiceConnection playerConnection;
    /**
     * Created on first use by cacheConnection() for the same reason: unbindService must receive
     * the object that was bound.
     */
    private ServiceConnection cacheConnection;

    /**
     * Each receiver field is null while unregistered. onStart registers a receiver only when its
     * field is null, and onStop unregisters it and nulls the field, so no receiver is registered
     * twice.
     */
    private PlaylistManagerReceiver playlistReceiver;

    private AudioServiceReceiver audioReceiver;

    private AudioCacheServiceReceiver cacheReceiver;

    private SetRingtoneReceiver ringtoneReceiver;

    /**
     * Set when the player connection reports a binding and cleared in onDestroy. Every use checks
     * it for null, because commands can arrive before the binding completes.
     */
    private AudioService audioService;
    /**
     * Set when the cache connection reports a binding and cleared when that connection is lost.
     */
    private AudioCacheService cacheService;

    /**
     * Refreshed from PodcastPreferences in every onStart.
     */
    private AudioPlaybackMode playerType = AudioPlaybackMode.STREAM;

    /**
     * The list's current playlist. It is replaced when the manager broadcasts a loaded or expanded
     * playlist, and again on connect when the service already holds a matching one.
     */
    private Playlist playlist;

    /**
     * Added to each list position to form a playlist index, in the long-press and tap handlers.
     * This class only reads it, so it keeps its default of 0, and position 3 maps to index 3.
     */
    private int indexOffset;
    /**
     * The ringtone, notification and alarm flags gate context menu groups 1, 2 and 3. When a flag
     * is false the selection is still reported as handled, but nothing happens.
     */
    private boolean ringtoneEnabled = false;
    private boolean notificationEnabled = false;
    private boolean alarmEnabled = false;
    /**
     * Gates the Share entry (group 4) in the row menu and its handler.
     */
    private boolean shareEnabled = true;

    /**
     * When false, onCreateOptionsMenu removes the share item from the options menu.
     */
    private boolean shareMenuEnabled = false;

    /**
     * -1 means not yet resolved. onCreate fills it once from ActivityUtils, and it is then passed
     * to every theming and app-title call.
     */
    int theme = -1;

    /**
     * List scroll state taken from the saved bundle. onResume applies it once and then clears it.
     */
    private Parcelable listState;

    /**
     * Flipped on every blinker tick. The tick shows the time view when this is true and hides it
     * when it is false.
     */
    private boolean blinkVisible = false;
    private BlinkTimer blinker;

    /**
     * The item whose metadata is being fetched, set by menu group 6. It is saved under
     * "GettingTrackInfo" so that a fetch in progress survives recreation.
     */
    AudioItem trackInfoItem;
    /**
     * The trackInfo* strings hold the last fetched metadata. They are saved and restored with the
     * instance state so that dialog 2 can refill its sections after recreation.
     */
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    String trackInfoTitle;
    /**
     * Vertical scroll of the description in dialog 2. It is saved only while that dialog shows,
     * and a posted scrollTo reapplies it.
     */
    int trackInfoScrollY;
    /**
     * True while the track info dialog is shown. The dialog's OK button and cancel listener both
     * clear it.
     */
    boolean showingTrackInfo;
    /**
     * The running metadata fetch. It is kept so that the progress dialog's cancel listener and
     * onDestroy can cancel it.
     */
    TrackInfoTask trackInfoTask;

    /**
     * True only between onServiceConnected and an unbind or disconnect.
     */
    private boolean serviceBound = false;
    /**
     * True once the cache connection has reported a binding.
     */
    private boolean cacheBound;
    /**
     * True from the cache bindService call until onStop. With cacheBound it keeps onStart from
     * binding a second time while the connection is still pending.
     */
    private boolean cacheBinding;
    /**
     * Set when bindService is called for the player but before it connects. onStop unbinds when
     * either this or serviceBound is set, so a pending bind is still released.
     */
    private boolean bindRequested = false;

    /**
     * Views looked up in onCreate or on first use. onStop clears trackTitleView and seekBar so
     * that the next use looks them up again.
     */
    private ImageView backgroundImage;
    private View trackInfoView;
    private SeekBar seekBar;
    private TextView trackTitleView;
    private TextView currentTimeView;

    /**
     * One Toast reused by setRepeatMode, so a quick series of repeat changes replaces the text
     * instead of queueing new toasts.
     */
    private Toast toast = null;

    /**
     * Whether the options menu keeps its refresh item; true only for expandable playlists.
     */
    private boolean needRefreshAction;
    /**
     * The refresh item found in onCreateOptionsMenu, or null when the menu has none yet. The
     * spinner methods use it to show or hide progress.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made before the refresh item existed. onCreateOptionsMenu honours
     * it once the item is inflated.
     */
    private boolean startProgressWhenReady;
    /**
     * True when the resource arrays describe a playlist that the manager must expand. It decides
     * whether playlists are loaded, saved on stop and reloaded on restart.
     */
    private boolean playlistIsExpandable;

    /**
     * Set in onRetainNonConfigurationInstance and cleared in onPause.
     */
    private boolean retainingConfig;
    /**
     * Requests that track 0 be played once both the playlist and the audio service are ready. The
     * connect callback and bindListAdapter each consume it.
     */
    private boolean pendingStart;
    /**
     * The latest cache reconciliation task. onStop cancels it, and a new one replaces it on each
     * connect or cache-load event.
     */
    private CacheUpdateTask cacheUpdateTask;
    private AudioCacheStore cache;

    /**
     * The text last shown in the track title view. It is saved with the instance state and shown
     * again in onCreate.
     */
    private String statusText;

    /**
     * Bound to the thread that creates the activity, the main thread, so posted runnables can
     * touch views.
     */
    private final Handler handler = new Handler();

    /**
     * The display rotation recorded in onCreate; -1 until then.
     */
    private int displayRotation = -1;

    /**
     * Defines actions for handling the player service's becoming bound and unbound.
     */
    private ServiceConnection playerConnection() {
        // Builds the player connection on first call and returns that same instance on every later
        // call.
        if (playerConnection == null) {
            playerConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    // The binder is expected to be a ServiceBinder that exposes the AudioService
                    // instance.
                    audioService = (AudioService) ((ServiceBinder) service).getService();
                    serviceBound = true;
                    if (playlist != null && audioService != null) {
                        Playlist servicePlaylist = audioService.getPlaylist();
                        // If the service already holds a non-empty playlist matching ours, its
                        // instance is adopted so the list shows the service's current track and
                        // state. If the service holds nothing, ours is handed to it. A non-empty,
                        // non-matching service playlist is left alone on both sides.
                        if (servicePlaylist != null && servicePlaylist.size() != 0) {
                            if (playlist.matches(servicePlaylist)) {
                                playlist = servicePlaylist;
                                audioService.prepare();
                                audioService.setCacheEnabled(true);
                                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                                if (adapter != null) {
                                    adapter.setPlaylist(servicePlaylist);
                                }
                            }
                        }
                        else {
                            audioService.setPlaylist(playlist);
                            audioService.prepare();
                            audioService.setCacheEnabled(true);
                        }
                        // Starts a cache reconciliation now that the service is known, because
                        // CacheUpdateTask can mark the playing item only when audioService is set.
                        cacheUpdateTask = new CacheUpdateTask();
                        if (cacheUpdateTask != null)
                            cacheUpdateTask.execute();
                        // A start requested before the service bound is carried out here, from
                        // track 0, and the request is then cleared.
                        if (pendingStart) {
                            playTrack(0);
                            pendingStart = false;
                        }
                    }
                    // Rebuilds the options menu so that goto_current_track is shown or hidden
                    // against the newly bound service.
                    invalidateOptionsMenu();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) { serviceBound = false; }
            };
        }
        return playerConnection;
    }

    /**
     * Defines actions for handling the cache service's becoming bound and unbound.
     */
    private ServiceConnection cacheConnection() {
        // Builds the cache connection on first call and returns that same instance on every later
        // call.
        if (cacheConnection == null) {
            cacheConnection = new ServiceConnection() {
                @Override
                public final void onServiceConnected(ComponentName name, IBinder service) {
                    cacheService = (AudioCacheService) ((ServiceBinder) service).getService();
                    cacheBound = true;

                    // Selects this podcast's cache file. The LOADED broadcast handler matches on
                    // the same file name before it reconciles.
                    cacheService.selectCacheFile("Podcast11547_cache.dat");

                    // Caching is switched on in the audio service only while that service plays
                    // this playlist.
                    if (audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) {
                        audioService.setCacheEnabled(true);
                    }

                    // The adapter needs the cache to show per-row download state. It may not exist
                    // yet if the playlist is still loading, in which case bindListAdapter supplies
                    // the cache later.
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.setCache(cacheService);

                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null)
                        cacheUpdateTask.execute();
                }

                @Override
                public final void onServiceDisconnected(ComponentName name) {
                    // Once the cache service is gone, the adapter is detached from the cache so
                    // that it stops reading it.
                    cacheBound = false;
                    cacheService = null;
                    PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                    if (adapter != null)
                        adapter.setCache((AudioCacheStore) null);
                }
            };
        }
        return cacheConnection;
    }

    /**
     * Forwards results to the superclass only.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        // LifecycleHelper sees the back press before the superclass finishes the activity.
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    @Override
    public void onClick(View v) {
        // Each control sends its command as a startService intent aimed at the service class,
        // using the action string the service itself supplies.
        if (v != null) {
            int id = v.getId();
            if (id == R.id.play) {
                if (audioService != null) {
                    // Play first hands this playlist to the service and prepares it. It then
                    // starts at the playlist's current index, or at 0 when there is no playlist,
                    // with player type 2.
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                    startService(intent);
                }
            }
            else if (id == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            }
            else if (id == R.id.prev) {
                // When the service is playing this playlist, previous and next go to the service
                // as rewind and skip. Otherwise only the local playlist cursor moves and the list
                // is redrawn to show it.
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.previous();
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.next) {
                if (isPlayingPlaylist()) {
                    startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
                }
                else {
                    if (playlist != null) {
                        playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                        BaseAdapter adapter = (BaseAdapter) getListAdapter();
                        if (adapter != null) adapter.notifyDataSetChanged();
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            }
            else if (id == R.id.indicator_shuffle_box) {
                String message = null;
                if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                    message = getString(R.string.audio_shuffle_is_on);
                }
                else {
                    message = getString(R.string.audio_shuffle_is_off);
                }
            }
            else if (id == R.id.indicator_repeat_box) {
                // Each tap advances the repeat mode in a cycle, OFF to ONE_TRACK to ALL_TRACKS and
                // back to OFF, and toasts the new mode. The mode is read from the service, so with
                // no service the cycle always starts from OFF.
                switch (getRepeatMode()) {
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

     @Override
     public boolean onContextItemSelected(android.view.MenuItem item) {
         // Each menu item's id is the row's list position and its group id names the action, as
         // assigned in onCreateContextMenu. An item id of -1 skips the switch.
         boolean handled = false;

         int itemId = item.getItemId();
         if (itemId != -1) {
             // For example, position 3 with indexOffset 0 becomes playlist index 3.
             itemId = itemId + indexOffset;
             switch (item.getGroupId()) {
                 // Groups 1 to 3 pass a RingtoneManager type to setAudioAsSound, which performs
                 // its own storage, item and phone checks.
                 case 1:
                     if (ringtoneEnabled) {
                         setAudioAsSound(itemId, RingtoneManager.TYPE_RINGTONE);
                     }
                     handled = true;
                     break;
                 case 2:
                     if (notificationEnabled) {
                         setAudioAsSound(itemId, RingtoneManager.TYPE_NOTIFICATION);
                     }
                     handled = true;
                     break;
                 case 3:
                     if (alarmEnabled) {
                        setAudioAsSound(itemId, RingtoneManager.TYPE_ALARM);
                     }
                     handled = true;
                     break;
                 // Shares the item's description as plain text through an ACTION_SEND chooser. The
                 // app-title message is used when the description is empty.
                 case 4:
                     if (shareEnabled) {
                         Intent intent = null;
                         if (playlist != null) {
                             AudioItem audioItem = playlist.getItem(itemId);
                             if (audioItem != null) {
                                 String whatToShare = describeItem(audioItem);

                                 if (whatToShare.length() == 0) {
                                     whatToShare = getString(R.string.listening_to,
                                        ActivityUtils.getAppTitle(this, theme));
                                 }

                                 intent = new Intent(android.content.Intent.ACTION_SEND);
                                 intent.setType("text/plain");
                                 intent.putExtra(android.content.Intent.EXTRA_TEXT, whatToShare);
                             }
                             else {
                                 Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                             }
                         }
                         else {
                             Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                         }

                         if (intent != null) {
                             startActivity(intent);
                         }

                     }
                     handled = true;
                     break;
                 // Group 6 records the item and opens dialog 3. onPrepareDialog then starts the
                 // metadata fetch for that item.
                 case 6:
                         if (playlist != null) {
                             AudioItem audioItem = playlist.getItem(itemId);
                             if (audioItem != null) {
                                 audioItem.getType().isLiveStream();
                                 trackInfoItem = audioItem;
                                 showDialog(3);
                             }
                         }
                     handled = true;
                     break;
                 // Group 11 downloads and then plays; group 12 only downloads. Both act only on
                 // remote items that are not live streams. Without a bound cache service they send
                 // a DOWNLOAD intent whose AUTOPLAY extra the DOWNLOADED broadcast handler reads
                 // back.
                 case 11:
                         if (playlist != null) {
                             AudioItem item11 = playlist.getItem(itemId);

                             if (item11 != null && item11.isRemote() && !item11.getType().isLiveStream()) {
                                 if (cacheService != null) {
                                     cacheService.downloadFile(item11.getUri(), false, true);
                                 }
                                 else {
                                     Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                     intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item11.getUri());
                                     intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
                                     startService(intent);
                                 }
                             }
                         }
                     handled = true;
                     break;
                 case 12:
                     if (playlist != null) {
                         AudioItem item12 = playlist.getItem(itemId);
                         if (item12 != null && item12.isRemote() && !item12.getType().isLiveStream()) {
                             if (cacheService != null) {
                                 cacheService.downloadFile(item12.getUri(), false, false);
                             }
                             else {
                                 Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                 intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item12.getUri());
                                 intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                                 startService(intent);
                             }
                         }
                     }
                     handled = true;
                     break;
                 // Cancelling requires a bound cache service; no intent fallback exists for this
                 // group.
                 case 13:
                     if (playlist != null && cacheService != null) {
                         AudioItem item13 = playlist.getItem(itemId);
                         if (item13 != null)
                             cacheService.cancelDownload(item13.getUri());
                     }
                     handled = true;
                     break;
                 // Stream (14) and play (15) both go through playTrack, which resumes from the
                 // saved progress when the cache has some.
                 case 14:
                     playTrack(itemId);
                     handled = true;
                     break;
                 case 15:
                     playTrack(itemId);
                     handled = true;
                     break;
                 // Pause (16) and stop (17) act only when the row is the service's current track
                 // in this same playlist.
                 case 16:
                     if (audioService != null && playlist != null) {
                         boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                         if (isThis) {
                             audioService.prepare();
                             audioService.setCacheEnabled(true);
                             startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                         }
                     }
                     handled = true;
                     break;
                 case 17:
                     if (audioService != null && playlist != null) {
                         boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                         if (isThis) {
                             audioService.prepare();
                             audioService.setCacheEnabled(true);
                             startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                         }
                     }
                     handled = true;
                     break;
                 // Rewind (18) on the playing track seeks the service to 0 and zeroes its saved
                 // progress. On any other row it only zeroes the saved progress, and only when the
                 // cache service is bound. The list is refreshed only when something changed.
                 case 18:
                     if (audioService != null && playlist != null) {
                         boolean changed = false;
                         boolean isThis = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId);
                         if (isThis) {
                             audioService.prepare();
                             audioService.setCacheEnabled(true);
                             audioService.seekTo(0);
                             if (cacheService != null) {
                                 cacheService.setProgress(playlist.getUri(itemId), 0);
                             }
                             changed = true;
                         }
                         else if (cacheService != null) {
                             cacheService.setProgress(playlist.getUri(itemId), 0);
                             changed = true;
                         }

                         if (changed) {
                             BaseAdapter adapter = (BaseAdapter) getListAdapter();
                             if (adapter != null) adapter.notifyDataSetChanged();
                         }
                     }
                     handled = true;
                     break;
                 // Group 19 deletes the cached copy, either directly through the bound service or
                 // with a DELETE intent that starts the cache service.
                 case 19:
                     if (playlist != null) {
                         AudioItem item19 = playlist.getItem(itemId);
                         if (item19 != null) {
                             if (cacheService != null) {
                                 cacheService.deleteCachedFile(item19.getUri());
                             }
                             else {
                                 Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                 intent.putExtra("com.altaro.quranpak.extra.FROM_URI", item19.getUri());
                                 startService(intent);
                             }
                         }
                     }
                     handled = true;
                     break;
             }
         }

         // Groups not matched above, such as 5, fall through to the superclass.
         if (!handled) {
             handled = super.onContextItemSelected(item);
         }

         return handled;
     }

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Sets up the view and theme, restores saved fields, and then either builds the playlist
        // at once or asks the manager to load it. The order matters: saved fields are read before
        // the load decision because restoring track info changes the allowed playlist age.
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);

        // -1 marks the theme as unresolved, so it is looked up only once per instance.
        if (theme == -1) {
            theme = ActivityUtils.getThemeIndex(this);
        }

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            ActivityUtils.setupActionBar(actionBar, false, helper.getIcon(this, "list"));
            ActivityUtils.applyTheme(this, actionBar, theme);
        }

        ListView listView = getListView();
        // Registering the list makes a long press call onCreateContextMenu.
        registerForContextMenu(listView);

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11547_background_image);

        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) frosting.setBackgroundColor(0x7f333333);

        // Becomes true when a metadata fetch was in progress at save time. That, like an open
        // track info dialog, lifts the age limit on the saved playlist.
        boolean restoreReceivers = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");

            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                restoreReceivers = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            statusText = savedInstanceState.getString("StatusText");
            // A restored status line is shown again through setTrackTitle, which also stores it
            // back in statusText.
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistIsExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // Any start request from an earlier instance is dropped.
        pendingStart = false;

        // If the manager is not already loading, an expandable playlist is requested by
        // loadPlaylist and arrives later by broadcast. Otherwise a fixed playlist is built now
        // from the resource arrays and bound to the list.
        if (!Podcast11547_PlaylistManager.isLoadingInProgress(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast11547_track_types, R.array.Podcast11547_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;

                // A saved playlist may be up to a day old, unless track info is being restored.
                boolean check = true;
                if (showingTrackInfo || restoreReceivers) {
                    check = false;
                }

                // The age limit passed is 86,400,000 ms (24 × 60 × 60 × 1000); it is 0 when track
                // info is being restored.
                loadPlaylist(check ? 24 * 60 * 60 * 1000 : 0);
            }
            else {
                // The fixed playlist takes its files, titles, descriptions and types from parallel
                // resource arrays. It opens episodes in Podcast11547_Episode and starts with
                // repeat off.
                playlist = new Playlist.PlaylistBuilder(this)
                                         .setId("Podcast11547/podcast_playlist_451293_454869_11547")
                                         .setTracks(this, R.array.Podcast11547_track_files, R.array.Podcast11547_track_titles,
                                                  R.array.Podcast11547_track_descriptions, R.array.Podcast11547_track_types)
                                         .setMode(Playlist.PlaylistMode.MANUAL)
                                         .setShuffleMode(getShuffleMode())
                                         .setRepeatMode(Playlist.RepeatMode.OFF)
                                         .setEpisodeActivity("com.altaro.quranpak.Podcast11547_Episode")
                                         .build();
                bindListAdapter(listView);
            }
        }
        else {
            // While a load is already running, expandability is recomputed only on a fresh start,
            // since a restored bundle already carries it. A spinner is requested if the manager is
            // expanding.
            if (savedInstanceState == null) {
                playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast11547_track_types, R.array.Podcast11547_track_files);
                needRefreshAction = playlistIsExpandable;
            }
            if (Podcast11547_PlaylistManager.isExpanding(this)) {
                showRefreshProgress();
            }
        }
        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        LifecycleHelper.initContentLayout(this, (LinearLayout) findViewById(R.id.contentLayout));

        WindowHelper.setup(this);
        // Records the current rotation of the default display.
        Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuInfo;

        int itemId = info.position + indexOffset;
        // Rows whose index is not valid in the playlist get no menu entries at all.
        if (playlist != null && playlist.isValidIndex(itemId)) {
            AudioItem audioItem = playlist.getItem(itemId);

            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            }
            else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // Playback and download entries need the cache service. Share, added below, depends
            // only on shareEnabled.
            if (cacheService != null) {
                // Items that can play without a download (not remote, a local file, or already
                // cached) get play, pause, stop, rewind and delete entries. Remote items not yet
                // cached get download and stream entries instead.
                if (audioItem == null || !audioItem.isRemote() || audioItem.isLocalFile() || cacheService.isCached(audioItem.getUri())) {
                    boolean isThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId);
                    AudioService.PlaybackState state = playlist.getPlaybackState();

                    // Play is offered unless this row is the service's current track and its state
                    // is Playing.
                    if (!isThis || state != AudioService.PlaybackState.Playing) {
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    }

                    if (isThis) {
                        // Pause appears while the track is playing or preparing, and stop appears
                        // in any state other than Stopped.
                        if (state == AudioService.PlaybackState.Playing || state == AudioService.PlaybackState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }

                        if (state != AudioService.PlaybackState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }

                        // Rewind appears for the current track when the service position is past
                        // 0, and for other rows when saved progress is above 0.
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }

                    if (audioItem != null && cacheService.isCached(audioItem.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
                else {
                    String path = audioItem.getUri();

                    if (downloadEnabled) {
                        CacheItem.CacheState state = cacheService.getStatus(path);
                        // Downloading is offered unless the item is queued, downloading,
                        // downloaded or playing. Download-and-play is also hidden while the item
                        // is streaming.
                        boolean canDownload = state != CacheItem.CacheState.QUEUED && state != CacheItem.CacheState.DOWNLOADING
                                && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;

                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.getUri()) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }

                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }

                    // Cancel appears only while the item is actually downloading.
                    boolean canCancel = cacheService.getStatus(path) == CacheItem.CacheState.DOWNLOADING;
                    if (canCancel) {
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    }

                    CacheItem.CacheState state = cacheService.getStatus(path);
                    // Streaming is offered unless the item is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = state != CacheItem.CacheState.STREAMING && state != CacheItem.CacheState.DOWNLOADING
                            && state != CacheItem.CacheState.DOWNLOADED && state != CacheItem.CacheState.PLAYING;

                    if (canStream) {
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    }

                    // For a remote item that is the service's current track, pause needs active
                    // playback, while stop and rewind also apply when paused.
                    boolean isThis = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) && playlist.isCurrentIndex(itemId);

                    if (isThis && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }

                    if (isThis && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);

                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    }
                    else if (cacheService.getProgress(audioItem.getUri()) > 0) {
                        menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                }
            }

            if (shareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;

        switch (id) {
            case 0:
                dialog = DialogFactory.createDialog(this);
                break;
            case 2:
                LayoutInflater factory = LayoutInflater.from(this);
                // The inflated view is kept so that onPrepareDialog can fill it and
                // onSaveInstanceState can read its scroll position.
                trackInfoView = factory.inflate(R.layout.audio_track_info, null);
                dialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info_dialog_title)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int whichButton) {
                                // Closing the dialog with OK or by cancelling clears the flag, so
                                // a later save does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                     .create();
                break;
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancelling the progress dialog stops the fetch and forgets its item.
                        // removeDialog discards the managed dialog instead of keeping it for
                        // reuse.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = progressDialog;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        // The share provider gets an intent built at menu creation time, so its text reflects
        // playback as of the last menu rebuild.
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                ShareActionProvider shareProvider = (ShareActionProvider) shareItem.getActionProvider();
                shareProvider.setShareHistoryFileName("share_history.xml");
                shareProvider.setShareIntent(this.createShareIntent());
            }
        }
        else {
            menu.removeItem(R.id.share);
        }

        ActivityUtils.addCommonMenuItems(inflater, menu, true);

        // The refresh item is kept only for expandable playlists. A spinner requested before the
        // menu existed is shown now that the item is available.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);

            if (startProgressWhenReady) {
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
        LifecycleHelper.onDestroy(this);
        super.onDestroy();

        AudioService svcBeingDestroyed = audioService;

        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;

        // Both drawables are cleared from the background image so that it no longer holds the
        // loaded bitmap.
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long arg3) {
        int itemId = position + indexOffset;
        if (itemId >= 0) {
            Intent intent = new Intent(this, Podcast11547_Episode.class);
            // CLEAR_TOP reuses an episode screen already in the back stack instead of stacking
            // another one.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", itemId);
            Podcast11547_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHelper.runDeferred(this, new DeferredIntent(this, intent));
        }

        super.onListItemClick(l, v, position, arg3);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                handled = true;
                break;
            case R.id.refresh:
                // The list position is saved before the expansion, because the new playlist
                // rebuilds the list and bindListAdapter restores the position from preferences.
                savePlaybackPosition();
                expandPlaylist();
                handled = true;
                break;
            case R.id.share:
                startActivity(createShareIntent());
                handled = true;
                break;
            case R.id.shuffle_mode_on:
                handled = false;
                break;
            case R.id.shuffle_mode_off:
                handled = false;
                break;
            // Repeat changes from this menu pass a null message, so no toast is shown.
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
            case R.id.goto_current_track:
                // Opens the episode screen at the current track only when the service is playing
                // this playlist and an index is selected; otherwise a toast reports that there is
                // no current track.
                if (playlist != null && audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    int currentTrack = playlist.getCurrentIndex();

                    if (isCurrent && (currentTrack != -1)) {
                        Intent intent = new Intent(this, Podcast11547_Episode.class);
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        intent.putExtra("TRACK_INDEX", currentTrack);
                        Podcast11547_PlaylistManager.setCurrentPlaylist(playlist);
                        startActivity(intent);
                    }
                    else {
                        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    }
                }
                else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }

                handled = true;
                break;
        }

        return handled || ActivityUtils.handleCommonMenuItem(this, item) || super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePlaybackPosition();

        retainingConfig = false;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // Each metadata section has a heading, a divider and a text view. A non-empty value shows
        // all three, while a null or empty value hides all three with GONE so no blank section
        // remains.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);

                if (titleText != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        titleText.setText(trackInfoTitle);
                    }
                    else {
                        titleText.setText(getString(R.string.track_has_no_title));
                    }
                }

                View header = trackInfoView.findViewById(R.id.artist_heading);
                View horizontalLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);

                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
                    if (artistText != null) artistText.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.album_heading);
                horizontalLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);

                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
                    if (albumText != null) albumText.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.year_heading);
                horizontalLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);

                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
                    if (yearText != null) yearText.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                horizontalLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView urlText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);
                    if (urlText != null) {
                        urlText.setText(trackInfoShoutcast);
                        urlText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
                    if (urlText != null) urlText.setVisibility(View.GONE);
                }

                header = trackInfoView.findViewById(R.id.description_heading);
                horizontalLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);

                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (header != null) header.setVisibility(View.VISIBLE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.VISIBLE);

                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // The scroll is posted so that it runs after the new description has been
                        // laid out. Scrolling earlier could be clamped to the old content height.
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                }
                else {
                    if (header != null) header.setVisibility(View.GONE);
                    if (horizontalLine != null) horizontalLine.setVisibility(View.GONE);
                    if (descriptionText != null) descriptionText.setVisibility(View.GONE);
                }
            }
        }
        else if (id == 3) {
            final AudioItem item = trackInfoItem;

            // Live streams are read from the URI with StreamInfoLoader. Assets are opened from the
            // app's assets with AssetLoadTask. Everything else goes through DownloadTask.
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    // The task is stored in trackInfoTask so that the progress dialog's cancel
                    // listener and onDestroy can stop it.
                    trackInfoItem = item;

                    StreamInfoLoader task = new StreamInfoLoader(new Podcast11547$1(this, item));
                    trackInfoTask = task;
                    task.execute(item.getUri());
                }
                else {
                    trackInfoItem = item;

                    TrackInfoCallback callback = new Podcast11547$7(this, item);

                    if (item.isAsset()) {
                        AssetLoadTask task = new AssetLoadTask(callback);
                        trackInfoTask = task;

                        try {
                            String trackFile = item.getUri();
                            // Asset paths are resolved against the playlist folder when it is set:
                            // folder "audio" with file "a.mp3" opens "audio/a.mp3". A null or
                            // empty folder opens the file name unchanged.
                            String path = playlist.getFolder();
                            String path2 = null;
                            if (path != null && !"".equals(path)) {
                                path2 = path + '/' + trackFile;
                            }
                            else {
                                path2 = trackFile;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path2);
                            task.execute(afd);
                        }
                        catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            trackInfoItem = null;

                            if (handler != null) {
                                handler.post(new Podcast11547$8(this, item));
                            }
                        }
                    }
                    else {
                        DownloadTask task = new DownloadTask(callback);
                        trackInfoTask = task;
                        task.execute(item.getUri());
                    }
                }
            }
            else {
                // With no item to fetch, the progress dialog is removed and a toast says so.
                if (handler != null) {
                    handler.post(new Podcast11547$9(this));
                }
            }
        }
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean shouldSupportProvide = false;
        MenuItem viewCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (viewCurrentTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean isCurrentPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();

                viewCurrentTrackItem.setVisible((isCurrentPlaylist && currentTrack != -1) ? true : shouldSupportProvide);
            }
            else {
                viewCurrentTrackItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();

            CacheState state = Podcast11547_PlaylistManager.readStatus(this);

            if (state == CacheState.EXPANDED) {
                expandPlaylist();
            }
            else if (state == CacheState.SAVED) {
                loadPlaylist(24 * 60 * 60 * 1000);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        listState = savedInstanceState.getParcelable("listState");
    }

    @Override
    protected void onResume() {
        super.onResume();

        // The state is applied only once and then cleared, so later resumes keep the user's own
        // scroll position.
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }

        LifecycleHelper.onResume(this);
    }

    @Override
    public Object onRetainNonConfigurationInstance() {
        retainingConfig = true;
        return super.onRetainNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        listState = getListView().onSaveInstanceState();
        savedInstanceState.putParcelable("listState", listState);
        // A fetch still running is saved through its item, so onCreate can treat the restore as a
        // track-info restore.
        if (trackInfoItem != null)
            savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
        savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The description scroll position is captured only while the track info dialog shows;
        // otherwise the last captured value is not rewritten.
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                savedInstanceState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        savedInstanceState.putString("TrackInfoTitle", trackInfoTitle);
        savedInstanceState.putString("TrackInfoAlbum", trackInfoAlbum);
        savedInstanceState.putString("TrackInfoArtist", trackInfoArtist);
        savedInstanceState.putString("TrackInfoYear", trackInfoYear);
        savedInstanceState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        savedInstanceState.putString("TrackInfoDescription", trackInfoDescription);
        savedInstanceState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        savedInstanceState.putBoolean("NeedRefreshAction", needRefreshAction);
        savedInstanceState.putBoolean("PlaylistIsExpandable", playlistIsExpandable);
        savedInstanceState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();
        LifecycleHelper.onStart(this);

        ActionBar actionBar = getSupportActionBar();
        ActivityUtils.applyActionBarTheme(actionBar, theme);

        this.playerType = PodcastPreferences.getPlayMode(this);

        bindAudioService();
        // cacheBinding is set before bindService, so a second onStart during a pending bind does
        // not bind again.
        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;
            bindService(new Intent("com.altaro.quranpak.AudioCache.action.START", null, this,
                                       AudioCacheService.class),
                cacheConnection(), BIND_AUTO_CREATE);
        }

        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");

            // Each filter lists the broadcast actions its receiver's onReceive compares against.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null)
                registerReceiver(cacheReceiver, filter);
        }

        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");

            filter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null)
                registerReceiver(audioReceiver, filter);
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null)
                registerReceiver(ringtoneReceiver, filter);
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.ERROR");

            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null)
                registerReceiver(playlistReceiver, filter);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistIsExpandable) {
            if (!Podcast11547_PlaylistManager.isSavingInProgress(this)) {
                savePlaylist();
            }
        }

        // Cancelling the task stops its loop at the next isCancelled check and suppresses the list
        // refresh in onPostExecute.
        if (cacheUpdateTask != null) {
            cacheUpdateTask.cancel(true);
            cacheUpdateTask = null;
        }

        // The player is unbound when it is bound or only requested, using the same connection
        // object that was bound.
        if (serviceBound || bindRequested) {
            unbindService(playerConnection());
            serviceBound = false;
            bindRequested = false;
        }

        // The adapter is detached from the cache before the cache service is unbound.
        PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
        if (adapter != null)
            adapter.setCache((AudioCacheStore) null);

        if (cacheBound || cacheBinding) {
            unbindService(cacheConnection());
            cacheBound = false;
            cacheBinding = false;
        }

        if (cacheReceiver != null) {
            unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }

        if (audioReceiver != null) {
            unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }

        if (ringtoneReceiver != null) {
            unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The views are looked up again on next use. Hiding the spinner also clears any spinner
        // request still waiting.
        trackTitleView = null;
        seekBar = null;
        hideRefreshProgress();
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService svcBeingDestroyed = audioService;
    }

    /**
     * Builds "Title (Album, Artist, Date) uri", dropping the parts that are missing, and wraps it
     * in the listening_to string. For example, title "Ep 1" with artist "A", no album, no date and
     * uri "u" gives "Ep 1 (A) u". Without a title only the uri is used; with neither, or a null
     * item, the wrapped text is empty.
     */
    private String describeItem(AudioItem audioItem) {
        String title = "";

        if (audioItem != null) {
            title = audioItem.getTitle();

            if (title != null && title.length() > 0) {
                String album = audioItem.getAlbum();
                String artist = audioItem.getArtist();
                String date = audioItem.getDate();

                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasDate = date != null && date.length() > 0;

                if (hasAlbum || hasArtist || hasDate) {
                    title += " (";

                    if (hasAlbum) {
                        title += album;

                        if (hasArtist) {
                            title += ", " + artist;
                        }

                        if (hasDate) {
                            // Dates are parsed by DateParser and formatted as an abbreviated date
                            // with no time.
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasArtist) {
                        title += artist;

                        if (hasDate) {
                            title += ", " + DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE |
                                DateUtils.FORMAT_ABBREV_ALL);
                        }
                    }
                    else if (hasDate) {
                        title += DateUtils.formatDateTime(this, DateParser.parse(date).getTime(), DateUtils.FORMAT_SHOW_DATE |
                            DateUtils.FORMAT_ABBREV_ALL);
                    }

                    title += ")";
                }

                // The title part is never empty at this point, so a single space always separates
                // it from the uri.
                if (title.length() > 0) title += " ";

                title += audioItem.getUri();
            }
            else {
                String fileName = audioItem.getUri();

                if (fileName != null && fileName.length() > 0) {
                    title = audioItem.getUri();
                }
                else {
                    title = "";
                }
            }
        }

        String result = getString(R.string.listening_to, title);

        return result;
    }

    private void setAudioAsSound(int itemId, int type) {
        // Requires mounted external storage, a valid playlist index and an item that is not a live
        // stream; each failure shows its own toast. Work that passes the checks is handed to
        // SetRingtoneService.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem = playlist.isValidIndex(itemId) ? playlist.getItem(itemId) : null;
                if (audioItem != null) {
                    if (audioItem.getType().isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream,
                           getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
                    }
                    else {
                        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(
                            Context.TELEPHONY_SERVICE);
                        // isGSM is false only when a TelephonyManager exists and reports
                        // PHONE_TYPE_NONE; with no telephony service it stays true. Only the
                        // ringtone type is refused when it is false.
                        boolean isGSM = !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);

                        if (!isGSM && (type == RingtoneManager.TYPE_RINGTONE)) {
                            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        }
                        else {
                            Intent intent = new Intent(this, SetRingtoneService.class);
                            intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM", audioItem);
                            intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                            intent.putExtra("com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE", type);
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
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)),
                Toast.LENGTH_LONG).show();
        }
    }

    private void loadPlaylist(long maxAge) {
        // Asks the manager service to read the saved playlist file, subject to the age limit in
        // milliseconds. The answer arrives as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast.
        Intent intent = new Intent("com.altaro.quranpak.Podcast11547.PlaylistManager.action.LOAD", null,
                                   this, Podcast11547_PlaylistManager.class);
        intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11547_playlist.json");
        intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
        startService(intent);
    }

    private void bindListAdapter(ListView listView) {
        // Creates the adapter on first call; later calls only give the existing one the new
        // playlist and the cache, if bound. The list position saved by savePlaybackPosition is
        // then restored.
        if (listView != null) {
            if (getListAdapter() == null) {
                setListAdapter(new PlaylistAdapter(this,
                                                   playlist,
                                                   cacheService,
                                                   R.layout.podcast_list_row_podcast11547));
            }
            else {
                PlaylistAdapter adapter = (PlaylistAdapter) getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCache(cacheService);
                    }
                }
            }

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int top = prefs.getInt("listTop", 0);
                // "listIndex" and "listTop" default to 0, so a first run starts at the top of the
                // list.
                getListView().setSelectionFromTop(index, top);
            }

            // A start request plays track 0 only when the service is stopped, or is paused on a
            // different playlist. The request is cleared either way.
            if (pendingStart && (playlist != null && audioService != null)) {
                boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || (audioService.isPaused() && !isCurrent)) {
                    playTrack(0);
                }
                pendingStart = false;
            }
        }
    }

    /** Carries the service's current track and player state over to a newly loaded playlist. */
    private void syncWithServicePlaylist(Playlist newPlaylist) {
        // Callers assign newPlaylist to the playlist field before calling, so the isEqualTo check
        // compares the service's playlist with the new one. A different playlist returns early and
        // is not handed to the service.
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkPlaylists();
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's own index is used when its item matches the service's current
                    // item. Otherwise the current item is looked up in the new playlist, first as
                    // an item and then by uri, and is -1 if not found.
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = newPlaylist.indexOf(currentItem);
                            if (trackIndex == -1) {
                                trackIndex = newPlaylist.indexOfUri(currentItem.getUri());
                            }
                        }
                        else {
                            trackIndex = -1;
                        }
                    }
                    // Only a valid index is applied, so an item that was not found leaves the new
                    // playlist's index unchanged.
                    if (newPlaylist.isValidIndex(trackIndex)) {
                        newPlaylist.setCurrentIndex(trackIndex);
                    }
                }
                // The new playlist takes the service's playback state, so its rows show the same
                // play, pause or stop status.
                newPlaylist.setPlaybackState(audioService.getPlaybackState());
            }
            audioService.setPlaylist(newPlaylist);
            audioService.prepare();
        }
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Returns SEQUENTIAL, the value it is initialised with.
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.getShuffleMode();
            }
            else if (audioService != null) {
                shuffleMode = audioService.getShuffleMode();
            }
            else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }

        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // With no bound service the mode reads as OFF.
        return audioService != null ? audioService.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    /**
     * Applies the mode to both the service and the local playlist, then stores its name under
     * REPEAT_MODE. commit writes synchronously, so the value is on disk before the toast is shown.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
        if (audioService != null) audioService.setRepeatMode(repeatMode);
        if (playlist != null) {
            playlist.setRepeatMode(repeatMode);
        }

        SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (toast == null) {
                    toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                }
                if (toast != null) {
                    toast.setText(message);
                    toast.show();
                }
            }
        }
    }

    private void setTrackTitle(String trackTitle) {
        // Stores the text for instance state and shows it if the track_title view exists in the
        // layout.
        statusText = trackTitle;

        if (trackTitleView == null)
            trackTitleView = (TextView) findViewById(R.id.track_title);

        if (trackTitleView != null)
            trackTitleView.setText(trackTitle);
    }

    private String getRingtoneTypeName(int type) {
        // Maps the three RingtoneManager types to labels; any other value throws
        // IllegalArgumentException.
        String result = null;

        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }

        return result;
    }

    private void playTrack(int trackNum) {
        // The item is read from the list adapter, so this needs an adapter to have been set, as
        // bindListAdapter does. The playlist cursor moves before the item is read.
        if (playlist != null) playlist.setCurrentIndex(trackNum);

        AudioItem audioItem = (AudioItem) getListAdapter().getItem(trackNum);
        if (audioItem != null) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setCacheEnabled(true);
                Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackNum);
                if (cacheService != null) {
                    // Saved progress from the cache, when 0 or more, goes into SEEK_TO so playback
                    // resumes where it stopped.
                    int seekPosition = cacheService.getProgress(audioItem.getUri());
                    if (seekPosition >= 0) {
                        intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekPosition);
                    }
                }
                startService(intent);
                // The title view is looked up again the next time it is used.
                trackTitleView = null;
                // If the service is not bound yet, the play intent itself is used to bind, and
                // bindRequested lets onStop release that bind.
                if (!serviceBound) {
                    bindRequested = true;
                    bindService(intent, playerConnection(), BIND_AUTO_CREATE);
                }
            }
        }
    }

    private void showRefreshProgress() {
        // Shows a spinner on the refresh item when it exists. Otherwise the request is remembered
        // for onCreateOptionsMenu.
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }

    private void hideRefreshProgress() {
        // Removes the spinner and drops any pending request, so the menu does not show it later.
        if (refreshMenuItem != null)
            refreshMenuItem.setActionView(null);
        startProgressWhenReady = false;
    }

    {
        // Runs at construction, before onCreate, so both runnables exist before any lifecycle
        // method uses them.
        blinker = new BlinkTimer(new Runnable() {
            @Override
            public void run() {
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

        progressUpdater = new Runnable() {
            @Override
            public void run() {
                if (audioService != null)
                {
                    if (seekBar != null)
                    {
                        int position = audioService.getPosition();
                        // A position of -1 is still written to the seek bar, but the time label
                        // shows "0:00" instead of a formatted time.
                        if (position != -1)
                        {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText(TimeFormatter.formatMillis(position));
                            }
                        }
                        else
                        {
                            seekBar.setProgress(position);
                            if (currentTimeView == null) {
                                currentTimeView = (TextView) findViewById(R.id.time_current);
                            }
                            if (currentTimeView != null) {
                                currentTimeView.setText("0:00");
                            }
                        }

                        if (audioService.isPlaying())
                        {
                            seekBar.postDelayed(progressUpdater, 1000);
                        }
                    }
                }
            }
        };
    }

    private void savePlaylist() {
        // The playlist is published through the manager's holder before SAVE is sent, since the
        // intent itself carries only the file name.
        Intent intent = new Intent("com.altaro.quranpak.Podcast11547.PlaylistManager.action.SAVE", null, this, Podcast11547_PlaylistManager.class);
        intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11547_playlist.json");
        Podcast11547_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Sends the manager an empty playlist shell with this podcast's id and modes, plus the
        // resource ids of the track arrays to fill it from. The local playlist hides the field, so
        // the current list stays in use until PLAYLIST_EXPANDED delivers the result.
        Intent intent = new Intent("com.altaro.quranpak.Podcast11547.PlaylistManager.action.EXPAND", null, getApplicationContext(),
                                   Podcast11547_PlaylistManager.class);
        Playlist playlist = new Playlist.PlaylistBuilder(this)
                                        .setId("Podcast11547/podcast_playlist_451293_454869_11547")
                                        .setMode(Playlist.PlaylistMode.MANUAL)
                                        .setShuffleMode(getShuffleMode())
                                        .setRepeatMode(Playlist.RepeatMode.OFF)
                                        .setEpisodeActivity("com.altaro.quranpak.Podcast11547_Episode")
                                        .build();
        if (playlist != null) {

            Podcast11547_PlaylistManager.setCurrentPlaylist(playlist);
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11547_track_files);
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11547_track_titles);
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11547_track_descriptions);
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11547_track_types);
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11547_playlist.json");
            // Asks the manager to save the result after expanding; the PLAYLIST_EXPANDED handler
            // therefore does not save it again.
            intent.putExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(intent);
            showRefreshProgress();
        }
        else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            bindListAdapter(getListView());
        }
    }

    private void savePlaybackPosition() {
        // Saves the first visible row and its pixel offset from the top, or 0 when the list has no
        // children. The playlist's state name and current index are saved with them.
        int firstPosition = getListView().getFirstVisiblePosition();
        View itemView = getListView().getChildAt(0);
        int top = (itemView == null) ? 0 : itemView.getTop();
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putInt("listIndex", firstPosition);
                editor.putInt("listTop", top);

                if (playlist != null) {
                    editor.putString("playerState", playlist.getPlaybackState().name());
                    editor.putInt("currentTrack", playlist.getCurrentIndex());
                }

                editor.commit();
            }
        }
    }

    private boolean isPlayingPlaylist() {
        // True only when the service is bound and holds this same playlist. Service commands from
        // this screen are gated on it.
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    private void bindAudioService() {
        // Binds at most once until onStop resets the flags, using the START action with player
        // type 2.
        if (!serviceBound && !bindRequested) {
            bindRequested = true;
            Intent intent = new Intent("com.altaro.quranpak.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
            bindService(intent, playerConnection(), BIND_AUTO_CREATE);
        }
    }

    private Intent createShareIntent() {
        // While the service is active, the share text is "listening to" the now-playing text,
        // skipped when it is empty or equals the no_track string, followed by the current item's
        // uri. Otherwise the playlist's current item is described. The app-title message is used
        // when nothing else is available.
        String whatToShare = "";
        if (audioService != null && audioService.isActive()) {
            String statusText = audioService.getNowPlayingText();
            if (statusText != null && statusText.length() > 0 && (!statusText.equals(getString(R.string.no_track)))) {
                statusText = getString(R.string.listening_to, statusText);
                whatToShare = statusText;
            }

            AudioItem audioItem = audioService.getCurrentItem();
            if (audioItem != null) {
                if (whatToShare.length() > 0) whatToShare += " ";
                whatToShare += audioItem.getUri();
            }
        }
        else {
            if (playlist != null && playlist.getCurrentIndex() != -1) {
                whatToShare = describeItem(playlist.getCurrentItem());
            }
        }

        if (whatToShare.length() == 0) {
           whatToShare = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, theme));
        }

        Intent intent = new Intent(android.content.Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(android.content.Intent.EXTRA_TEXT, whatToShare);
        return intent;
    }

    /**
     * Reconciles the cache service's per-item records with the files on disk and with what the
     * audio service is doing. It reads the activity's fields from a background thread.
     */
    final class CacheUpdateTask
        extends AsyncTask < Void, Void, Boolean > {
        /**
         * The playlist is copied to a local at the start, so a replacement during the run does not
         * change which items are walked.
         */
        @Override
        protected final Boolean doInBackground(Void... params) {
            final Playlist playlist = Podcast11547.this.playlist;
            boolean changed = false;

            if (playlist != null && cacheService != null) {
                boolean needFileValidation = CachePrefs.isCacheAvailable();
                boolean autoDownloadQueued = CachePrefs.isSyncQueueEnabled();

                if (audioService != null) {
                    boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem currentItem = isCurrent ? audioService.getCurrentItem() : AudioItem.empty();

                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem == null) continue;

                        String path = audioItem.getUri();
                        boolean itemIsCurrent = audioItem.isSameItem(currentItem);

                        if (cacheService.contains(path)) {
                            CacheItem cacheItem = cacheService.getItem(path);

                            // A downloaded entry is marked not downloaded unless the cache is
                            // available and its file exists at the cache path.
                            if (cacheItem.isDownloaded() && !(needFileValidation && (cacheService != null && path != null && path.length() > 0 &&
                                new File(cacheService.getFilePath(path)).exists()))) {
                                cacheService.setDownloaded(path, false);
                                changed = true;
                            }

                            CacheItem.CacheState state = cacheItem.getState();

                            // When the sync queue is enabled, queued remote items that are not
                            // live streams are downloaded now.
                            if (autoDownloadQueued && (state == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                                    cacheService.downloadFile(audioItem.getUri(), false, false);
                                }
                            }
                            else if ((state == CacheItem.CacheState.PLAYING) ||
                                (state == CacheItem.CacheState.STREAMING))
                            {
                                boolean isPlaying = isCurrent && itemIsCurrent;

                                if (!isPlaying) {
                                    cacheService.setStatus(path, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The service's current item is marked STREAMING or PLAYING while it
                        // plays, and PAUSED while it is paused.
                        if (isCurrent && itemIsCurrent) {

                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(path, CacheItem.CacheState.STREAMING);
                                    changed = true;
                                }
                                else {
                                    cacheService.setStatus(path, CacheItem.CacheState.PLAYING);
                                    changed = true;
                                }
                            }
                            else
                            {
                                if (audioService.isPaused()) {
                                    cacheService.setStatus(path, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                }
                else
                {
                    // Without an audio service only the downloaded-file check runs.
                    int size = playlist.size();
                    for (int index = 0; index < size && !isCancelled(); index++) {
                        AudioItem audioItem = playlist.getItem(index);

                        if (audioItem == null) continue;

                        String path = audioItem.getUri();

                        if (cacheService.contains(path)) {
                            CacheItem cacheItem = cacheService.getItem(path);

                            if (cacheItem.isDownloaded() && !(needFileValidation && (cacheService != null && path != null && path.length() > 0 &&
                                new File(cacheService.getFilePath(path)).exists()))) {
                                cacheService.setDownloaded(path, false);
                                changed = true;
                            }
                        }
                    }
                }
            }

            return new Boolean(changed);
        }

        /** Refreshes the list when any cache state changed. */
        @Override
        protected final void onPostExecute(final Boolean changed) {
            // A cancelled task leaves the list as it is.
            if (!isCancelled() && changed) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }
        }

        @Override
        protected final void onCancelled() {

        }
    }

    /**
     * Updates the list and the progress views from audio service broadcasts. Broadcasts are
     * ignored unless the service is playing this playlist.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (isPlayingPlaylist()) {
                if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
                    String state = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
                    int type = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);

                    // A state change redraws the list so that the playing row's status matches the
                    // service.
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
                else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action)) {
                    if (seekBar != null) {
                        // The broadcast position, 0 if missing, drives the seek bar and the
                        // elapsed-time label.
                        int seekPosition = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
                        seekBar.setProgress(seekPosition);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(TimeFormatter.formatMillis(seekPosition));
                        }
                    }
                }
                else if ("com.altaro.quranpak.broadcast.ERROR".equals(action)) {
                    String error = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                    if (error != null) {
                        setTrackTitle(error);
                    }
                }
            }
        }
    }

    /**
     * Reacts to cache service broadcasts about download status, finished downloads, cache loading,
     * errors and deletions.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                BaseAdapter adapter = (BaseAdapter) getListAdapter();
                if (adapter != null) adapter.notifyDataSetChanged();
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action) ||
                "com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action)) {
                // A finished or already-cached download with AUTOPLAY set plays its playlist index
                // through a PLAY intent, then binds the service. Uris not in the playlist are
                // ignored.
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int index = (playlist != null) ? playlist.indexOfUri(fromUri) : -1;

                    if (index != -1 && (intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false))) {
                        if (audioService != null) {
                            audioService.setPlaylist(playlist);
                            audioService.prepare();
                            audioService.setCacheEnabled(true);
                        }
                        Intent startIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, Podcast11547.this, AudioService.class);
                        startIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", index);
                        startIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                        startService(startIntent);
                        bindAudioService();
                    }
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
                // Only the loading of this podcast's cache file, selected in cacheConnection,
                // triggers reconciliation.
                if (fileName != null && fileName.equals("Podcast11547_cache.dat")) {
                    cacheUpdateTask = new CacheUpdateTask();
                    if (cacheUpdateTask != null) {
                        cacheUpdateTask.execute();
                    }
                    BaseAdapter adapter = (BaseAdapter) getListAdapter();
                    if (adapter != null) adapter.notifyDataSetChanged();
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
                String error = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast11547.this, error, Toast.LENGTH_LONG).show();
                }
            }
            else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    // The deletion toast appears only for uris in this playlist.
                    if (playlist != null && playlist.indexOfUri(fromUri) != -1) {
                        Toast.makeText(Podcast11547.this, R.string.downloaded_file_deleted,
                            Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            }
            else if ("com.altaro.quranpak.SetRingtoneService.ERROR".equals(action)) {
            }
        }

    }

    /**
     * Adopts playlists that the manager loads or expands, and handles the manager's fallback and
     * error broadcasts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before the field is replaced, so it compares against the old playlist.
                // It is true when the service has no playlist or already holds this one.
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                    playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast11547_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    // The repeat and shuffle modes in effect are carried over to the loaded
                    // playlist before it is synced and bound.
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);

                    bindListAdapter(getListView());
                    // The loaded playlist is saved again through the manager once it has been
                    // adopted.
                    Podcast11547.this.savePlaylist();
                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    invalidateOptionsMenu();
                }

            }
            else if ("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // When no saved playlist could be loaded, a fresh expansion is requested instead.
                expandPlaylist();
            }
            else if ("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playPlaylist = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(
                    playlist));
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();

                Playlist loadedPlaylist = Podcast11547_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncWithServicePlaylist(playlist);

                    bindListAdapter(getListView());

                    if (playPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }

                    invalidateOptionsMenu();
                }

                // The spinner is hidden even when no expanded playlist was delivered.
                hideRefreshProgress();
            }
            else if ("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            }
            else if ("com.altaro.quranpak.Podcast11547.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusText = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    // valueOf throws IllegalArgumentException when the status extra is not the
                    // name of a CacheState.
                    CacheState state = CacheState.valueOf(statusText);

                    // Only ERROR_EXPANDING hides the spinner; other states leave it as it is.
                    switch (state) {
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

}
