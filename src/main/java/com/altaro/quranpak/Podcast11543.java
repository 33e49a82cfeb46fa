/*
 * Shows a podcast playlist as a list and keeps its rows, seek bar, status text and menus in step
 * with a bound playback service and a bound download cache service. The playlist is either built
 * from resource arrays or, when those arrays mark it expandable, loaded or expanded by a playlist
 * manager service. That service replies by broadcast and passes its result through a static
 * current-playlist slot. onStart binds both services and registers four receivers, and onStop
 * undoes all of it, so the two stay paired. Each service connection or cache-file load starts a
 * CacheSyncTask that reconciles cache records with the playlist off the main thread.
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
import java.util.Date;

/**
 * Implements View.OnClickListener so the transport buttons (play, pause, stop, previous, next) and
 * the shuffle and repeat indicator boxes all route to onClick.
 */
public class Podcast11543 extends SherlockListActivity
                          implements View.OnClickListener {

    /**
     * -1 means the theme has not been looked up yet. onCreate resolves it once through
     * ActivityUtils.getThemeIndex, and the value then goes to the action-bar theming calls and to
     * getAppTitle for the fallback share text.
     */
    int themeIndex = -1;

    /**
     * When true, the next playlist hand-off starts track 0. onServiceConnected and refreshList
     * both check it, call playTrack(0) under their own conditions and clear it. onCreate resets it
     * to false.
     */
    private boolean playlistPending;
    /**
     * ListView scroll state read in onRestoreInstanceState and applied once in onResume, where it
     * is cleared so later resumes keep the user's current scroll.
     */
    private Parcelable listState;

    /**
     * Background pass that brings the cache service's per-URI records in line with the playlist
     * and, when a playback service is bound, with its play state. doInBackground reports whether
     * any record was written, so onPostExecute redraws the list only when something changed.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {

        public CacheSyncTask() { }

        /**
         * Walks the playlist once. With a playback service, each cached item may have its
         * downloaded flag reset, a queued download resumed, or a stale playing or streaming state
         * set to STOPPED. The item the service is playing then gets PLAYING, STREAMING or PAUSED.
         * Without a service, only the downloaded flags are checked. Any write sets changed.
         */
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Local copies, so the whole pass works on one playlist and one pair of services even
            // if the main thread replaces the fields meanwhile.
            final Playlist playlist = Podcast11543.this.playlist;
            final AudioService audioService = Podcast11543.this.audioService;
            final AudioCacheService audioCacheService = Podcast11543.this.audioCacheService;
            if (playlist != null && audioCacheService != null) {
                // Both flags are read once per pass from CachePrefs, so a preference change takes
                // effect on the next sync rather than partway through a walk.
                boolean detectChanged = CachePrefs.isCacheAvailable();
                boolean syncDownloadQueue = CachePrefs.isSyncQueueEnabled();

                if (audioService != null) {

                    // If we're playing from the playlist, get the current item;
                    // otherwise set it to the empty item.
                    boolean isPlayingPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                    AudioItem nowPlaying = isPlayingPlaylist ? audioService.getCurrentItem() : AudioItem.empty();

                    // Iterate through the playlist.
                    int count = playlist.size();
                    // isCancelled is tested before every item, so a cancel from onStop ends the
                    // walk at the next item instead of after the whole playlist.
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        // Null entries are skipped and leave changed untouched.
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.getUri();
                        // When the service plays another playlist, nowPlaying is the empty item.
                        // isCurrent is only used together with isPlayingPlaylist below, so that
                        // comparison never marks anything.
                        boolean isCurrent = audioItem.isSameItem(nowPlaying);

                        // If the item in the playlist is in the cache...
                        if (audioCacheService.contains(uri)) {
                            CacheItem cacheItem = audioCacheService.getItem(uri);

                            // Reset an item marked as downloaded unless change detection
                            // is on and its cache file exists.
                            if (cacheItem.isDownloaded() && !(detectChanged && cacheFileExists(uri))) {
                                audioCacheService.setDownloaded(uri, false);
                                changed = true;
                            }

                            // If the caller wants us to sync the download queue,
                            // resume any queued items.
                            CacheItem.CacheState cacheState = cacheItem.getState();
                            // The queue is resumed only for remote items that are not live
                            // streams; a queued local or live item keeps its QUEUED state. The
                            // stale-state check below is an else branch, but it cannot miss a
                            // PLAYING or STREAMING record, since such a record is never QUEUED.
                            if (syncDownloadQueue && (cacheState == CacheItem.CacheState.QUEUED)) {
                                if (audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                                    audioCacheService.downloadFile(audioItem.getUri(), false, false);
                                }
                            }

                            // If the item is marked as playing but is not the current
                            // item of the playing playlist, mark it as stopped.
                            else if (((cacheState == CacheItem.CacheState.PLAYING)
                                || (cacheState == CacheItem.CacheState.STREAMING))
                                && (!isPlayingPlaylist || !isCurrent)) {
                                // The condition excludes the item the service is playing from this
                                // list's playlist, so that item is never set to STOPPED here; it
                                // gets its live state in the next step instead.
                                audioCacheService.setStatus(uri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }

                        // An item that is current while the service is neither playing nor paused
                        // gets no new state here and keeps whatever the cache recorded.
                        if (isPlayingPlaylist && isCurrent) {

                            // Mark the current item with the service's playback state.
                            if (audioService.isPlaying()) {
                                // isStreaming picks STREAMING over PLAYING, so the row can show
                                // the two apart.
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(uri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            }
                            else if (audioService.isPaused()) {
                                audioCacheService.setStatus(uri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                } else {
                    // No playback service is bound, so play states cannot be judged and are left
                    // alone; only the downloaded flags are reconciled.
                    int count = playlist.size();
                    for (int i = 0; (i < count) && !isCancelled(); i++) {
                        AudioItem audioItem = playlist.getItem(i);
                        if (audioItem == null)
                            continue;
                        String uri = audioItem.getUri();
                        // Same rule as the bound branch: a downloaded record is reset unless
                        // change detection is on and its file exists.
                        if (audioCacheService.contains(uri) && audioCacheService.getItem(uri).isDownloaded()
                                && !(detectChanged && cacheFileExists(uri))) {
                            audioCacheService.setDownloaded(uri, false);
                            changed = true;
                        }
                    }
                }
            }
            else {
                if (playlist != null) {
                    AudioCacheService service = audioCacheService;
                }
            }
            
            // The boxed result is handed to onPostExecute on the main thread.
            return Boolean.valueOf(changed);
        }

        protected void onCancelled() {
        }
        
        /**
         * Runs on the main thread, where the list adapter may be touched; a cancelled pass or one
         * that wrote nothing leaves the list as it is.
         */
        protected void onPostExecute(Boolean param) {

            // If the task was cancelled, skip the post processing.
            if (isCancelled())
                return;

            // If nothing changed, do nothing.
            if (param.booleanValue() == false)
                return;

            // Notify any adapters that their data set has changed.
            BaseAdapter adapter = (BaseAdapter)getListAdapter();
            if (adapter != null)
                adapter.notifyDataSetChanged();
        }
    }
    /**
     * The most recently started pass. Each start replaces the reference, and onStop cancels the
     * referenced task and clears the field.
     */
    private CacheSyncTask cacheSyncTask;

    /**
     * True while the track info dialog should be on screen. It is saved and restored, decides
     * whether onSaveInstanceState reads the dialog's scroll offset, and is cleared by the dialog's
     * OK and cancel handlers.
     */
    boolean           showingTrackInfo;
    /**
     * Inflated track info layout from onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll view.
     */
    private View      trackInfoView;
    /**
     * Texts shown by onPrepareDialog. A missing title shows a placeholder string, and each other
     * missing value hides its heading, divider and text. All of them travel through the bundle
     * keys declared further down.
     */
    String            trackInfoTitle;
    String            trackInfoAlbum;
    String            trackInfoArtist;
    String            trackInfoYear;
    String            trackInfoShoutcast;
    String            trackInfoDescription;
    /**
     * Vertical scroll of the description, reapplied with a posted scrollTo once the dialog is laid
     * out.
     */
    int               trackInfoScrollY;
    /**
     * The item whose info is being fetched. The context menu sets it before showing the progress
     * dialog, and it is saved across recreation. It is cleared when loading is cancelled or fails
     * and on destroy. A restored non-null value makes onCreate request the playlist with no age
     * allowance.
     */
    AudioItem         trackInfoItem;
    /**
     * The running info loader, cancelled when the progress dialog is cancelled and in onDestroy.
     */
    TrackInfoTask     currentTask;

    /**
     * True when Playlist.isExpandable says the resource arrays need the playlist manager. It picks
     * the manager path in onCreate, survives recreation, and gates the reload in onRestart and the
     * save in onStop.
     */
    private boolean playlistIsExpandable;
    /**
     * Set in onRetainNonConfigurationInstance when the activity is kept across a configuration
     * change, and reset in onPause.
     */
    private boolean retainingInstance;

    /**
     * The action-bar refresh item, captured in onCreateOptionsMenu only when needRefreshAction is
     * set. It is null otherwise, and before the menu exists.
     */
    private MenuItem refreshMenuItem;
    /**
     * Records a spinner request made while refreshMenuItem was still null; onCreateOptionsMenu
     * applies it once the item exists. It is saved across recreation so an expansion still under
     * way keeps its spinner.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the menu keeps its refresh item. It is set for expandable playlists and saved across
     * recreation.
     */
    private boolean needRefreshAction;

    /**
     * Added to a list position to get a playlist index. The constructor sets it to 0 and this
     * class never changes it, so row 3 maps to index 3.
     */
    private int indexOffset;

    /**
     * The playlist shown in the list. It may be swapped for the playback service's own instance on
     * connection, or for the manager's result when a loaded or expanded broadcast arrives.
     */
    private Playlist playlist;

    private AudioCacheStore cacheSession;

    private SeekBar   seekBar;
    /**
     * Looked up lazily with findViewById by the updaters and receivers the first time they need
     * it.
     */
    private TextView  currentTimeView;
    /**
     * Looked up lazily by showStatus. playTrack and onStop reset it so the next status write looks
     * it up again.
     */
    private TextView  trackTitleView;

    /**
     * Kept so onDestroy can drop the image's drawables.
     */
    private ImageView backgroundImage;

    /**
     * Last text passed to showStatus, saved across recreation and shown again by onCreate.
     */
    private String statusText;

    /**
     * Set by audioServiceConnection on connection and cleared only in onDestroy, since neither
     * unbinding nor onServiceDisconnected resets it. Most callers test it for null first.
     */
    private AudioService audioService;
    private AudioServiceReceiver audioServiceReceiver;

    /**
     * audioCacheBound becomes true on connection. audioCacheBindRequested is set before
     * bindService so onStart does not bind twice while the connection is pending. onStop unbinds
     * if either flag is set and then clears both.
     */
    private boolean audioCacheBound;
    private boolean audioCacheBindRequested;
    /**
     * Set on connection and cleared on disconnection. Code that needs it either checks for null or
     * falls back to sending an intent to AudioCacheService.
     */
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;

    private SetRingtoneReceiver setRingtoneReceiver;
    
    private PlaylistManagerReceiver playlistManagerReceiver;


    /**
     * Starts as STREAM and is replaced from PodcastPreferences on every onStart.
     */
    private AudioPlaybackMode playerType;

    /**
     * One toast reused for repeat-mode messages, so a quick series of taps updates the same
     * toast's text.
     */
    private Toast     statusToast;
    /**
     * Same pairing as the cache flags: bindRequested stops a second bindService before the first
     * connection arrives, and serviceBound marks the live connection. onStop unbinds when either
     * is set.
     */
    private boolean   serviceBound;
    private boolean   bindRequested;
    /**
     * Gate the ringtone, notification and alarm context actions (groups 1 to 3); all three start
     * false.
     */
    private boolean   canSetRingtone;
    private boolean   canSetNotification;
    private boolean   canSetAlarm;

    /**
     * Static, so every instance of this activity shares one icon helper.
     */
    private static ActivityUtils.ActionBarIconHelper listHelper = new ActivityUtils.ActionBarIconHelper();
    
    /**
     * contextShareEnabled adds a Share entry to each row's context menu. shareEnabled decides
     * whether the action bar keeps its share provider or the item is removed.
     */
    private boolean        contextShareEnabled;
    private boolean        shareEnabled;
    /**
     * Static, so the download entries in every instance's context menu depend on this one value.
     */
    private static boolean downloadMenuEnabled = true;
    
    /**
     * blinkVisible flips on each blink tick; progressUpdater posts itself again every second while
     * audio plays.
     */
    private boolean  blinkVisible;
    private BlinkTimer blinkTimer;
    private Runnable progressUpdater;
    
    /**
     * Created while the activity is constructed on the main thread, so runnables posted from
     * onPrepareDialog run there.
     */
    private final Handler mainHandler = new Handler();

    // The current display rotation.
    private int displayRotation = -1;

    /**
     * The instance initializer block below runs after super() and before this body, so blinkTimer
     * and progressUpdater already exist when these defaults are set.
     */
    public Podcast11543() {
        playlistPending = false;
        listState = null;
        
        currentTask = null;
        
        retainingInstance = false;
        refreshMenuItem = null;
        startProgressWhenReady = false;
        needRefreshAction = false;
        showingTrackInfo = false;
        indexOffset = 0;
        playlist = null;
        cacheSession = null;
        seekBar = null;
        currentTimeView = null;
        trackTitleView = null;
        backgroundImage = null;
        statusText = null;
        audioService = null;
        audioServiceReceiver = null;
        audioCacheBound = false;
        audioCacheBindRequested = false;
        audioCacheService = null;
        audioCacheReceiver = null;
        setRingtoneReceiver = null;
        playlistManagerReceiver = null;
        
        // STREAM is only a placeholder until onStart reads the stored play mode.
        playerType = AudioPlaybackMode.STREAM;
        statusToast = null;
        serviceBound = false;
        bindRequested = false;
        canSetRingtone = false;
        canSetNotification = false;
        canSetAlarm = false;
        contextShareEnabled = true;
        shareEnabled = false;
        blinkVisible = false;
    }

    // -----------------------------------------------------
    // Timers and updaters
    //

    {
        // Initialize the blink timer.
        blinkTimer = new BlinkTimer(new Runnable() {
            // Toggles the time label. Starting from blinkVisible false, the first tick hides the
            // label, the second shows it, and so on. Does nothing until the label has been found.
            public void run() {
                if (currentTimeView != null) {
                    if (blinkVisible)
                        currentTimeView.setVisibility(View.VISIBLE);
                    else
                        currentTimeView.setVisibility(View.INVISIBLE);
                    blinkVisible = !blinkVisible;
                }
            }
        });

        // Initialize the progress updater runnable.
        progressUpdater = new Runnable() {
            // Copies the service's position into the seek bar and time label, then posts itself
            // again after 1000 ms while isPlaying holds. The loop therefore stops on its own once
            // playback stops or pauses.
            public void run() {

                // If we are not bound to the AudioService, we can't get position info.
                if (audioService == null)
                    return;

                // Without a seek bar there is nothing to update.
                if (seekBar == null)
                    return;

                // Get the current seek position and set it on the seek bar.
                int pos = audioService.getPosition();
                // -1 means the service has no position; the label then shows 0:00 instead of a
                // formatted time.
                if (pos != -1) {
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(pos));
                } else {
                    // setProgress clamps to the bar's range, so -1 leaves the bar at 0.
                    seekBar.setProgress(pos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null) {
                        currentTimeView.setText("0:00");
                    }
                }

                // If audio is currently playing, redo this task in a second.
                if (audioService.isPlaying()) {
                    // Posting through the seek bar puts the next run on that view's message queue,
                    // on the main thread.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
                }
        };
    }
    
    /**
     * Builds the "listening to" share text for an item: the title, then any album, artist and date
     * in parentheses, then the URI. For example title T, artist A, a date and no album give "T (A,
     * <short date>) <uri>". An item with no title gives just its URI, and null gives the template
     * filled with an empty string.
     */
    private String describeItem(AudioItem item) {
        
        // If the item is null, there isn't anything to describe.
        if (item == null)
            return getString(R.string.listening_to, "");
        
        String title = item.getTitle();
        if (title == null || title.length() <= 0) {

            // It doesn't have a title, so use the URI as a fallback.
            String description = item.getUri();
            if (description != null && description.length() > 0)
                description = item.getUri();
            else
                description = "";
            return getString(R.string.listening_to, description);

        } else {

            // If we're using the title, and the album/artist/year is present,
            // alter the description.  If none of the other data is available,
            // just use the title as is.
            
            String album = item.getAlbum();
            String artist = item.getArtist();
            String year = item.getDate();

            boolean haveAlbum = (album != null && album.length() > 0);
            boolean haveArtist = (artist != null && artist.length() > 0);
            boolean haveYear = (year != null && year.length() > 0);

            // Album, artist and year are joined with commas in that order. The year string is
            // parsed by DateParser and shown as an abbreviated date.
            if (haveAlbum || haveArtist || haveYear) {
                title += " (";
                if (haveAlbum) {
                    title += album;
                    if (haveArtist)
                        title += ", " + artist;
                    if (haveYear) {
                        Date dt = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(
                                        this, dt.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveArtist) {
                    title += artist;
                    if (haveYear) {
                        Date dt = DateParser.parse(year);
                        title += ", " + DateUtils.formatDateTime(
                                        this, dt.getTime(),
                                        DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                } else if (haveYear) {
                    Date dt = DateParser.parse(year);
                    title += DateUtils.formatDateTime(
                            this, dt.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                }
                title += ")";
            }
    
            // The title is never empty at this point, so a space always separates it from the URI.
            if (title.length() > 0)
                title += " ";
            title += item.getUri();
            
            return getString(R.string.listening_to, title);
        }
    }

    /**
     * This is a BroadcastReceiver to listen for when the AudioService has processed
     * some type of change such as a track change or other change in state.
     *
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        /**
         * Every broadcast is ignored unless the playback service is playing this activity's
         * playlist. State changes redraw the rows, position changes move the seek bar and time
         * label, and errors replace the status text.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // If the current playlist is not being played, none of these events are relevant.
            if (!isPlayingPlaylist())
                return;
            
            if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
                
                intent.getStringExtra("com.altaro.quranpak.extra.STATE");
                intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);

                // Make sure the ListView adapter updates the current track's play/stop status.
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            }

            else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action)) {

                // Update the seek bar to reflect the new position.
                if (seekBar != null) {
                    // The position extra defaults to 0 when absent, which moves the bar back to
                    // the start.
                    int seekPos = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPos);
                    if (currentTimeView == null)
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    if (currentTimeView != null)
                        currentTimeView.setText(TimeFormatter.formatMillis(seekPos));
                }
            }
            
            else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            }
            
            else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action)) {
            }
            
            else if ("com.altaro.quranpak.broadcast.ERROR".equals(action)) {

                // Get the message from the extra.
                String message = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                // Shown in the track title view through showStatus, so the message is also saved
                // with the instance state.
                if (message != null)
                    showStatus(message);
            }
        }
    }

    // -----------------------------------------------------
    // Play Mode Handling
    //

    /**
     * Get the shuffle mode used for this playlist.  It always starts out as
     * sequential, so the fallbacks below are not reached.
     * 
     * @return The current shuffle mode.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null)
                shuffleMode = playlist.getShuffleMode();
            else if (audioService != null)
                shuffleMode = audioService.getShuffleMode();
            else
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        }

        return shuffleMode;
    }

    /**
     * Set the repeat mode in the service and preferences.
     * 
     * @param repeatMode  The new repeat mode.
     * @param message     An optional message indicating the new repeat mode (used for toasts).
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {

        // If we have a service, tell it the repeat mode.
        if (audioService != null)
            audioService.setRepeatMode(repeatMode);

        // Update the current playlist
        if (playlist != null)
            playlist.setRepeatMode(repeatMode);
        
        // Next, save the repeat mode as a preference.
        SharedPreferences prefs = getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE);
        // The preference file and the REPEAT_MODE key must match what the repeat indicator in
        // onClick reads to pick the next mode. commit writes synchronously, so the very next tap
        // sees the stored value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // A null or empty message skips the toast; this is how the options-menu repeat items
        // change the mode silently.
        if (message != null && message.length() > 0) {
            if (message != null && message.length() > 0) {
                if (statusToast == null)
                    statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
                if (statusToast != null) {
                    statusToast.setText(message);
                    statusToast.show();
                }
            }
        }
    }

    /**
     * Stores the text in statusText first, so it survives recreation even when the view cannot be
     * found.
     */
    private void showStatus(String newTitle) {
        statusText = newTitle;
        if (trackTitleView == null)
            trackTitleView = (TextView)findViewById(R.id.track_title);
        if (trackTitleView != null)
            trackTitleView.setText(newTitle);
    }

    // -----------------------------------------------------
    // Playback
    //
    
    /**
     * Play the track indicated by the track index.
     * 
     * @param trackIndex
     */
    private void playTrack(int trackIndex) {

        // Save the index in the playlist for future use.
        if (playlist != null)
            playlist.setCurrentIndex(trackIndex);

        // playTrack moves the playlist cursor, then asks the service to play trackIndex. The item
        // is read from the list adapter at the same index, so the adapter must already be
        // installed and its positions must equal playlist indexes. Without a bound service, only
        // the cursor moves.
        AudioItem trackAudioItem = (AudioItem)getListAdapter().getItem(trackIndex);
        if (trackAudioItem != null && audioService != null) {

            // Hand the playlist to the audio service.
            audioService.setPlaylist(playlist);
            audioService.prepare();
            audioService.setCacheEnabled(true);

            // Create the Intent to play the new track.
            Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);

            // If the audio is cached, get the last offset and add it as an extra.
            if (audioCacheService != null) {
                int offset = audioCacheService.getProgress(trackAudioItem.getUri());
                if (offset >= 0)
                    i.putExtra("com.altaro.quranpak.extra.SEEK_TO", offset);
            }
            startService(i);
            // Dropped so the next showStatus looks the view up afresh.
            trackTitleView = null;
            // When no connection is live, a new bind runs the connection callback again and
            // restores serviceBound.
            if (!serviceBound) {
                bindRequested = true;
                bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    // -----------------------------------------------------
    // Listeners
    //

    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        // Adopts the service's playlist instance when it is a non-empty match for ours, so
        // activity and service share one object along with its cursor and state. When the service
        // holds no playlist, ours is handed over instead. A service playing some other playlist is
        // left alone. A sync pass and any pending playback follow.
        public final void onServiceConnected(ComponentName svcName, IBinder svcBinder) {
            audioService = (AudioService)((ServiceBinder)svcBinder).getService();
            serviceBound = true;

            // If we have a playlist, sync it with the service.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // An empty service playlist is treated like none, so ours replaces it.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.matches(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.prepare();
                        audioService.setCacheEnabled(true);
                        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                        if (adapter != null)
                            adapter.setPlaylist(servicePlaylist);
                    }
                }
                else {
                    audioService.setPlaylist(playlist);
                    audioService.prepare();
                    audioService.setCacheEnabled(true);
                }
                cacheSyncTask = new CacheSyncTask();
                if (cacheSyncTask != null)
                    cacheSyncTask.execute();
                // Pending playback waits for this point because playTrack needs audioService to
                // start anything.
                if (playlistPending) {
                    playTrack(0);
                    playlistPending = false;
                }
            }

            // Redraw the options menu now that the service is available.
            invalidateOptionsMenu();
        }

        // Only the flag is cleared; audioService keeps its reference until onDestroy.
        public final void onServiceDisconnected(ComponentName svcName) {
            serviceBound = false;
        }
    };

    private ServiceConnection audioCacheConnection = new ServiceConnection() {
        // Selects this activity's cache file before any record is read, gives the cache to the
        // adapter so rows show download state, and starts a sync pass. The playback service's
        // cache use is switched on only when it plays this playlist.
        public final void onServiceConnected(ComponentName svcName, IBinder svcBinder) {
            audioCacheService = (AudioCacheService)((ServiceBinder)svcBinder).getService();
            audioCacheBound = true;
            
            // Make sure the right cache is loaded.
            audioCacheService.selectCacheFile("Podcast11543_cache.dat");

            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setCacheEnabled(true);
                }
            }

            // Connect the cache store to the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null)
                adapter.setCache(audioCacheService);

            cacheSyncTask = new CacheSyncTask();
            if (cacheSyncTask != null)
                cacheSyncTask.execute();
        }

        // Clears every cache reference and detaches the cache from the adapter, so rows stop
        // showing cache state until the next connection.
        public final void onServiceDisconnected(ComponentName svcName) {
            audioCacheBound = false;
            cacheSession = null;
            audioCacheService = null;
            
            // Disconnect the cache store from the playlist.
            PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
            if (adapter != null)
                adapter.setCache((AudioCacheStore)null);
        }
    };

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        /**
         * Redraws rows on status changes and starts a finished download's track when autoplay was
         * requested. It also warns when a deleted file belongs to this playlist, reruns the sync
         * after this activity's cache file loads, and toasts error messages.
         */
        public void onReceive(Context context, Intent intent) {
            String message;
            String action = intent.getAction();

            if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {

                // Update the ListView.
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null)
                        trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        boolean autoplay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                        // The AUTOPLAY extra defaults to false, so a plain download never starts
                        // playback here.
                        if (autoplay) {
                            if (audioService != null) {
                                audioService.setPlaylist(playlist);
                                audioService.prepare();
                                audioService.setCacheEnabled(true);
                            }
                            // The play intent names AudioService directly rather than the bound
                            // instance, so it works even before a connection exists;
                            // bindAudioService then binds if needed.
                            Intent i = new Intent("com.altaro.quranpak.audio.action.PLAY", null,
                                    Podcast11543.this, AudioService.class);
                            i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", trackIndex);
                            i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                            startService(i);
                            bindAudioService();
                        }
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    int trackIndex = -1;
                    if (playlist != null)
                        trackIndex = playlist.indexOfUri(fromUri);
                    if (trackIndex != -1) {
                        Toast.makeText(Podcast11543.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
                // Only the load of this activity's own cache file triggers a resync and redraw;
                // other file names are ignored.
                if (filename != null && filename.equals("Podcast11543_cache.dat")) {
                    cacheSyncTask = new CacheSyncTask();
                    if (cacheSyncTask != null)
                        cacheSyncTask.execute();
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
                message = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0)
                    Toast.makeText(Podcast11543.this, message, Toast.LENGTH_LONG).show();
            }
        }
    }

    /**
     * This receiver listens for the results sent by SetRingtoneService.
     *
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.altaro.quranpak.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    /**
     * This receiver listens for the results sent by the playlist manager.
     *
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        /**
         * Handles the manager's results. A loaded or expanded playlist replaces the current one
         * with repeat OFF and the current shuffle mode, is synced with the service and shown. A
         * load that produced nothing falls back to expanding from the resource arrays. An
         * expansion error stops the refresh spinner.
         */
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Computed before playlist is replaced, so it compares the service against the old
                // list. A service holding no playlist also counts, so it receives the new one.
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager passes its result through this static slot rather than in the
                // broadcast.
                Playlist updatedPlaylist = Podcast11543_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    // Runs before refreshList so the new playlist already carries the service's
                    // current track and playback state when the rows are drawn.
                    syncServicePlaylist(playlist);
                    refreshList(getListView());
                    // Only the loaded branch saves here. The expanded branch does not need to,
                    // because expandPlaylist asked the manager to save after expanding.
                    savePlaylist();
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    invalidateOptionsMenu();
                }
            } else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // No stored playlist could be loaded, so it is rebuilt from the resource arrays.
                expandPlaylist();
            } else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean wasPlaying = (audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist)));
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist updatedPlaylist = Podcast11543_PlaylistManager.getCurrentPlaylist();
                if (updatedPlaylist != null) {
                    playlist = updatedPlaylist;
                    playlist.setRepeatMode(repeatMode);
                    playlist.setShuffleMode(shuffleMode);
                    syncServicePlaylist(playlist);
                    refreshList(getListView());
                    if (wasPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    }
                    invalidateOptionsMenu();
                }
                // Stops the spinner started by expandPlaylist whether or not a playlist came back.
                hideRefreshProgress();
            } else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.altaro.quranpak.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    // valueOf throws IllegalArgumentException if the string names no
                    // CacheState constant.
                    CacheState status = CacheState.valueOf(statusString);
                    // Only ERROR_EXPANDING has an effect: it stops the spinner so a failed refresh
                    // does not keep spinning.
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

    // -----------------------------------------------------
    // Ringtones
    //
    
    private String ringtoneTypeLabel(int type) {
        // Maps a RingtoneManager type to the label used in error toasts. Any other type throws
        // IllegalArgumentException, so callers pass only the three constants.
        String label = null;
        switch (type) {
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
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return label;
    }

    /**
     * Checks, in order, that external storage is mounted, a playlist exists, the index is valid
     * and the item is not a live stream. For TYPE_RINGTONE only, it also checks that the device
     * has a phone. Each failure shows a toast. On success SetRingtoneService receives the item,
     * the playlist folder and the type.
     */
    private void setRingtone(int index, int type) {
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (playlist != null) {
            AudioItem item = null;
            if (playlist.isValidIndex(index)) {
                item = playlist.getItem(index);
            }
            if (item != null) {
                if (item.getType().isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, ringtoneTypeLabel(type)), Toast.LENGTH_LONG).show();
                } else {
                    // Without a telephony manager the device is treated as a phone.
                    boolean isCellular = true;
                    TelephonyManager telephoneManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
                    if (telephoneManager != null) {
                        if (telephoneManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
                            isCellular = false;
                    }
                    // Example: a device reporting PHONE_TYPE_NONE can still set a notification or
                    // alarm sound, but a ringtone request gets the wifi toast instead.
                    if (isCellular || type != RingtoneManager.TYPE_RINGTONE) {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.altaro.quranpak.SetRingtoneService.AUDIO_FOLDER", playlist.getFolder());
                        intent.putExtra("com.altaro.quranpak.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(intent);
                    } else {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }

    // -----------------------------------------------------
    // Activity Lifecycle
    //

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Results are passed straight to the superclass.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * LifecycleHelper sees the back press before the superclass finishes the activity.
     */
    @Override
    public void onBackPressed() {
        LifecycleHelper.onBackPressed(this);
        super.onBackPressed();
    }

    /**
     * Play restarts from the playlist's current index, or 0 without a playlist. Previous and next
     * go to the service only when it plays this playlist; otherwise they just move the playlist
     * cursor and redraw the rows. The repeat box cycles OFF, ONE_TRACK, ALL_TRACKS and back to
     * OFF, starting from the stored mode.
     */
    @Override
    public void onClick(View v) {
        if (v == null)
            return;
        int id = v.getId();
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.prepare();
                Intent i = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                i.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                startService(i);
            }
        } else if (id == R.id.pause) {
            if (audioService != null)
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
        } else if (id == R.id.stop) {
            if (audioService != null)
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getRewindAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getSkipAction(), null, this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.moveToNext(Playlist.AdvanceMode.MANUAL);
                BaseAdapter adapter = (BaseAdapter)getListAdapter();
                if (adapter != null)
                    adapter.notifyDataSetChanged();
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle_box) {
            // The new shuffle mode is not applied from here.
            if (getShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL) {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
                getString(R.string.audio_shuffle_is_on);
            } else {
                Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                getString(R.string.audio_shuffle_is_off);
            }
        } else if (id == R.id.indicator_repeat_box) {
            // Reads the stored mode rather than the playlist's, defaulting to OFF when nothing is
            // stored. A stored name that is not a RepeatMode constant makes valueOf throw
            // IllegalArgumentException.
            Playlist.RepeatMode repeatMode = Playlist.RepeatMode.valueOf(
                    getSharedPreferences("com.altaro.quranpak.SoundBoardActivity", MODE_PRIVATE)
                    .getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
            switch (repeatMode) {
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

    /**
     * The item id is the list position given to menu.add in onCreateContextMenu, and the group id
     * picks the action. Example: long-pressing row 2 and choosing Download arrives as group 12, id
     * 2, so index 2 downloads without autoplay. Handled groups return true even when a gate flag
     * blocked the action. Id -1 and unknown groups go to the superclass.
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        int itemId = item.getItemId();
        if (itemId == -1)
            return super.onContextItemSelected(item);

        int index = itemId + indexOffset;
        switch (item.getGroupId()) {
        case 1:
            if (canSetRingtone)
                setRingtone(index, RingtoneManager.TYPE_RINGTONE);
            break;
        case 2:
            if (canSetNotification)
                setRingtone(index, RingtoneManager.TYPE_NOTIFICATION);
            break;
        case 3:
            if (canSetAlarm)
                setRingtone(index, RingtoneManager.TYPE_ALARM);
            break;
        case 4:
            if (contextShareEnabled) {
                Intent shareIntent = null;
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        String description = describeItem(audioItem);
                        if (description.length() == 0)
                            description = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex));
                        shareIntent = new Intent(Intent.ACTION_SEND);
                        shareIntent.setType("text/plain");
                        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
                    } else {
                        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
                if (shareIntent != null)
                    startActivity(shareIntent);
            }
            break;
        case 6:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    audioItem.getType().isLiveStream();
                    // Kept for onPrepareDialog, which starts the info loader while showDialog
                    // prepares the progress dialog.
                    trackInfoItem = audioItem;
                    showDialog(TRACK_LOAD_PROGRESS_DIALOG);
                }
            }
            break;
        case 11:
        case 12:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null && audioItem.isRemote() && !audioItem.getType().isLiveStream()) {
                    // Group 11 downloads and plays, group 12 only downloads.
                    boolean autoplay = (item.getGroupId() == 11);
                    // When the cache service is not bound yet, the same request goes by intent to
                    // AudioCacheService with FROM_URI and AUTOPLAY.
                    if (audioCacheService != null) {
                        audioCacheService.downloadFile(audioItem.getUri(), false, autoplay);
                    } else {
                        Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.altaro.quranpak.extra.FROM_URI", audioItem.getUri());
                        i.putExtra("com.altaro.quranpak.extra.AUTOPLAY", autoplay);
                        startService(i);
                    }
                }
            }
            break;
        case 13:
            if (playlist != null && audioCacheService != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null)
                    audioCacheService.cancelDownload(audioItem.getUri());
            }
            break;
        // Stream (14) and Play (15) take the same path through playTrack.
        case 14:
            playTrack(index);
            break;
        case 15:
            playTrack(index);
            break;
        case 16:
            // Pause and stop act only when the chosen row is the current track of the playlist the
            // service is playing; any other row does nothing.
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.prepare();
                audioService.setCacheEnabled(true);
                startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
            }
            break;
        case 17:
            if (audioService != null && playlist != null
                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                audioService.prepare();
                audioService.setCacheEnabled(true);
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            break;
        case 18:
            if (audioService != null && playlist != null) {
                // Rewinding the playing track seeks the service to 0 and zeroes the stored
                // progress. For any other track only the stored progress is zeroed, so the next
                // playTrack sends SEEK_TO 0. Without a cache service, a non-current track is not
                // rewound and the list is not redrawn.
                boolean rewound = false;
                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.prepare();
                    audioService.setCacheEnabled(true);
                    audioService.seekTo(0);
                    if (audioCacheService != null)
                        audioCacheService.setProgress(playlist.getUri(index), 0);
                    rewound = true;
                } else if (audioCacheService != null) {
                    audioCacheService.setProgress(playlist.getUri(index), 0);
                    rewound = true;
                }
                if (rewound) {
                    BaseAdapter adapter = (BaseAdapter)getListAdapter();
                    if (adapter != null)
                        adapter.notifyDataSetChanged();
                }
            }
            break;
        case 19:
            if (playlist != null) {
                AudioItem audioItem = playlist.getItem(index);
                if (audioItem != null) {
                    if (audioCacheService != null) {
                        // As with downloads, deletion falls back to an intent when the cache
                        // service is not bound.
                        audioCacheService.deleteCachedFile(audioItem.getUri());
                    } else {
                        Intent i = new Intent("com.altaro.quranpak.AudioCache.action.DELETE",
                                null, getApplicationContext(), AudioCacheService.class);
                        i.putExtra("com.altaro.quranpak.extra.FROM_URI", audioItem.getUri());
                        startService(i);
                    }
                }
            }
            break;
        default:
            return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Sets up the layout and action bar, then restores saved state before anything else, so a
     * pending track info request can force a fresh playlist load. It then picks how to get the
     * playlist. It either waits for a manager already at work, asks the manager to load an
     * expandable playlist, or builds the playlist directly from resource arrays.
     */
    @Override public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.audio_list);
        
        if (themeIndex == -1)
            themeIndex = ActivityUtils.getThemeIndex((Context)this);

        // Set up the action bar with appropriate options.
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            ActivityUtils.setupActionBar(actionBar, false, listHelper.getIcon(this, "list"));
            ActivityUtils.applyTheme(this, actionBar, themeIndex);
        }

        // Register the list for context menus.
        ListView listView = getListView();
        // Long-presses on rows open the menu built in onCreateContextMenu.
        registerForContextMenu(listView);

        // Load the background texture.
        backgroundImage = (ImageView)findViewById(R.id.background_image);
        if (backgroundImage != null)
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11543_background_image);

        View backgroundFrosting = findViewById(R.id.background_frosting);
        if (backgroundFrosting != null)
            backgroundFrosting.setBackgroundColor(0x7F333333);

        // If we're restoring state, do it before anything else so we can see if we
        // were showing details for an item.
        boolean showingInfo = false;
        if (savedInstanceState != null) {
            // showingInfo also becomes true when a track info load was under way, which sets
            // maxAge to 0 below.
            showingInfo = showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO);
            trackInfoItem = (AudioItem)savedInstanceState.getParcelable(GETTING_TRACK_INFO);
            if (trackInfoItem != null)
                showingInfo = true;
            trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE);
            trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM);
            trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST);
            trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR);
            trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST);
            trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION);
            trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y, 0);
            statusText = savedInstanceState.getString(STATUS_TEXT);
            if (statusText != null)
                showStatus(statusText);
            startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_ACTION_READY);
            needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION);
            playlistIsExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE);
        }

        // If the playlist manager is not loading or expanding a playlist, then set up
        // the list from the raw data or load it from disk.
        playlistPending = false;
        // While the manager is loading or expanding, its broadcast will deliver the playlist, so
        // nothing is requested here.
        if (!Podcast11543_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast11543_track_types, R.array.Podcast11543_track_files);
            if (playlistIsExpandable) {
                needRefreshAction = true;
                // 24 h is 86,400,000 ms, sent to the manager as MAX_AGE_MILLISECS. It becomes 0
                // when track info is being restored.
                long maxAge = 24L * 60L * 60L * 1000L;
                if (showingTrackInfo || showingInfo)
                    maxAge = 0L;
                loadPlaylist(maxAge);
            } else {
                // A non-expandable playlist is built in place from the file, title, description
                // and type arrays, in manual mode with repeat off.
                playlist =
                    new Playlist.PlaylistBuilder(this)
                                .setId("Podcast11543/podcast_playlist_451293_454869_11543")
                                .setTracks(this, R.array.Podcast11543_track_files,
                                        R.array.Podcast11543_track_titles,
                                        R.array.Podcast11543_track_descriptions,
                                        R.array.Podcast11543_track_types)
                                .setMode(Playlist.PlaylistMode.MANUAL)
                                .setShuffleMode(getShuffleMode())
                                .setRepeatMode(Playlist.RepeatMode.OFF)
                                .setEpisodeActivity("com.altaro.quranpak.Podcast11543_Episode")
                                .build();
                refreshList(listView);
            }
        } else {
            // After a fresh start the expandable flag is worked out here; on recreation it already
            // came from the bundle.
            if (savedInstanceState == null)
                needRefreshAction = playlistIsExpandable = Playlist.isExpandable(this, R.array.Podcast11543_track_types, R.array.Podcast11543_track_files);
            // If the menu does not exist yet, showRefreshProgress only records the request, and
            // onCreateOptionsMenu shows the spinner later.
            if (Podcast11543_PlaylistManager.isExpanding(this))
                showRefreshProgress();
        }

        // Since this activity will be playing audio, set the volume control stream
        // to music.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // Initialize the content layout.
        LifecycleHelper.initContentLayout(this, (LinearLayout)findViewById(R.id.contentLayout));

        WindowHelper.setup(this);
        
        // Initialize the initial display rotation.
        WindowManager window = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        Display display = window.getDefaultDisplay();
        // The rotation at creation is kept in displayRotation.
        if (display != null)
            displayRotation = display.getRotation();
    }

    /**
     * Builds the long-press menu for one row. Each entry's group id is what onContextItemSelected
     * dispatches on, and its item id is the list position. Rows outside the playlist get no menu
     * at all. Without a cache service, Share is the only entry that can be added.
     */
    @Override 
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        
        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo)menuInfo;

        int index = info.position + indexOffset;
        
        // Only valid playlist indexes get a context menu.
        if (playlist != null && playlist.isValidIndex(index)) {
            AudioItem audioItem = playlist.getItem(index);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.getTitle());
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // If we have a cache, manipulate the "download" and "streaming" values.
            if (audioCacheService != null) {
                
                // This branch covers remote items that can be downloaded and are not cached yet;
                // local, stream-only and cached items take the else branch.
                if (audioItem != null && audioItem.isRemote() && !audioItem.isStreamOnly() && !audioCacheService.isCached(audioItem.getUri())) {

                    String uri = audioItem.getUri();

                    if (downloadMenuEnabled) {
                        // Set menu options based on the cache state as returned
                        // from the service.
                        boolean canDownload = true;
                        
                        // If the item is queued, downloading, downloaded or playing,
                        // we can't download it.
                        if (audioCacheService != null) {
                            // Example: a remote item in state DOWNLOADING that is not the playing
                            // track gets Cancel Download. It gets no Download, Stream, Pause or
                            // Stop entries, but gets Rewind if it has stored progress, and Share.
                            CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                            if (cacheState == CacheItem.CacheState.QUEUED
                              || cacheState == CacheItem.CacheState.DOWNLOADING
                              || cacheState == CacheItem.CacheState.DOWNLOADED
                              || cacheState == CacheItem.CacheState.PLAYING) {
                                canDownload = false;
                            }
                        }
                        
                        if (canDownload) {
                            // Download-and-play is also withheld while the item is streaming, but
                            // plain Download stays.
                            if (audioCacheService.getStatus(audioItem.getUri()) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, info.position, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, info.position, 0, R.string.audio_context_menu_download);
                        }
                    }
                    
                    // If the cache state for the file is "downloading", we can cancel the download.
                    boolean canCancelDownload = false;
                    if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING)
                        canCancelDownload = true;
                    if (canCancelDownload)
                        menu.add(13, info.position, 0, R.string.audio_context_menu_cancel_download);
                    
                    // If the item is streaming, downloading, downloaded or playing, we can't stream it.
                    boolean canStream = true;
                    if (audioCacheService != null) {
                        CacheItem.CacheState cacheState = audioCacheService.getStatus(uri);
                        if (cacheState == CacheItem.CacheState.STREAMING
                         || cacheState == CacheItem.CacheState.DOWNLOADING
                         || cacheState == CacheItem.CacheState.DOWNLOADED
                         || cacheState == CacheItem.CacheState.PLAYING)
                         canStream = false;
                    }
                    if (canStream)
                        menu.add(14, info.position, 0, R.string.audio_context_menu_stream);
                    
                    // Check whether this is the current track of the playing playlist.
                    boolean isPlayingTrack = false;
                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            isPlayingTrack = true;
                    }
                    // isPlayingTrack ends true only for the current index of the playlist the
                    // service is playing.
                    if (isPlayingTrack && playlist.isCurrentIndex(index))
                        isPlayingTrack = true;
                    else
                        isPlayingTrack = false;
                    // For the playing track, Pause needs live playback, Stop accepts playing or
                    // paused, and Rewind needs a service position above 0. Any other row gets
                    // Rewind when the cache holds progress above 0.
                    if (isPlayingTrack && audioService.isPlaying()) {
                        menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                    }
                    if (isPlayingTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.getUri()) > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }

                } else {

                    // Check whether this is the current track of the playing playlist.
                    boolean isPlayingTrack = false;
                    if (audioService != null) {
                        if (playlist.isSamePlaylist(audioService.getPlaylist()))
                            isPlayingTrack = true;
                    }
                    if (isPlayingTrack && playlist.isCurrentIndex(index))
                        isPlayingTrack = true;
                    else
                        isPlayingTrack = false;

                    // This branch judges play state from the playlist's stored playback state
                    // rather than from the service's flags.
                    AudioService.PlaybackState playbackState = playlist.getPlaybackState();

                    // Play is offered unless this row is the track now playing. Pause also covers
                    // Preparing, and Stop covers any state but Stopped.
                    if (!(isPlayingTrack && (playbackState == AudioService.PlaybackState.Playing)))
                        menu.add(15, info.position, 0, R.string.audio_context_menu_play);
                    if (isPlayingTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, info.position, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, info.position, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                        }
                    } else {
                        if (audioCacheService.getProgress(audioItem.getUri()) > 0)
                            menu.add(18, info.position, 0, R.string.audio_context_menu_rewind);
                    }
                    
                    // Delete appears only for items that have a cached file.
                    if (audioItem != null && audioCacheService.isCached(audioItem.getUri())) {
                        menu.add(19, info.position, 0, R.string.audio_context_menu_delete);
                    }
                }
            }

            if (contextShareEnabled) {
                menu.add(4, info.position, 0, R.string.audio_context_menu_share);
            }

        }
    }

    /**
     * Managed-dialog factory: Android calls it once per id until removeDialog, and onPrepareDialog
     * fills the dialog before each showing. Id 0 comes from DialogFactory. The track info dialog
     * keeps its inflated view in trackInfoView. Cancelling the progress dialog stops the loader
     * and removes the dialog, so the next request builds a new one.
     */
    @Override 
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = DialogFactory.createDialog(this); 
            break;
        case TRACK_INFO_DIALOG:
            trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
            dialog = new AlertDialog.Builder(this)
            .setTitle(R.string.track_info_dialog_title)
            .setView(trackInfoView)
            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    // Cleared on OK or cancel so the dialog is not shown again after recreation.
                    showingTrackInfo = false;
                }
            })
            .setOnCancelListener(new DialogInterface.OnCancelListener() {
                public void onCancel(DialogInterface dialog) {
                    showingTrackInfo = false;
                }
            })
            .create();
            break;
        case TRACK_LOAD_PROGRESS_DIALOG: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface unused) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            trackInfoItem = null;
                            removeDialog(TRACK_LOAD_PROGRESS_DIALOG);
                        }
                    }
                });
            }
            break;
        default:
            dialog = super.onCreateDialog(id);
        }
        return dialog;
    }

    /**
     * Inflates the menu, then either wires the share provider or removes the share item. It keeps
     * the refresh item only when needRefreshAction is set, and shows a spinner that was requested
     * before the menu existed.
     */
    @Override 
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getSupportMenuInflater();
        menuInflater.inflate(R.menu.podcast_list_options_menu, menu);
        
        if (shareEnabled) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                ShareActionProvider shareActionProvider = (ShareActionProvider)item.getActionProvider();
                shareActionProvider.setShareHistoryFileName("share_history.xml");
                // The share text reflects what is playing when the menu is built. It changes only
                // when the menu is rebuilt, as invalidateOptionsMenu does after service and
                // playlist changes.
                Intent shareIntent = createShareIntent();
                shareActionProvider.setShareIntent(shareIntent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        
        ActivityUtils.addCommonMenuItems(menuInflater, menu, true);
        
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                showRefreshProgress();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Cancels any running info loader, drops the service reference, and clears the background
     * drawables so the image can be released with the activity.
     */
    @Override 
    protected void onDestroy() {
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        AudioService service = audioService;
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    /**
     * Opens the episode screen for the tapped row. The playlist is published through the manager's
     * static slot so that screen works on the same object, and CLEAR_TOP reuses an episode screen
     * already on the stack. The launch goes through LifecycleHelper.runDeferred instead of
     * starting at once.
     */
    @Override 
    protected void onListItemClick(ListView l, View v, int position, long id) {
        int index = position + indexOffset;
        
        if (index >= 0) {
            Intent episodeActivityIntent = new Intent(Podcast11543.this, Podcast11543_Episode.class);
            episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            episodeActivityIntent.putExtra("TRACK_INDEX", index);
            Podcast11543_PlaylistManager.setCurrentPlaylist(playlist);
            LifecycleHelper.runDeferred(this, new DeferredIntent(this, episodeActivityIntent));
        }

        super.onListItemClick(l, v, position, id);
    }

    /**
     * Options handled here return true. Shuffle items and anything unknown fall through to the
     * common menu handler and then to the superclass. Refresh saves the scroll position before
     * expanding, so the rebuilt list can return to it. Repeat items need a playlist and change the
     * mode without a toast.
     */
    @Override 
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        switch (item.getItemId()) {
        case R.id.preferences:
            Intent intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
            break;
        case R.id.refresh:
            savePosition();
            expandPlaylist();
            handled = true;
            break;
        case R.id.share:
            startActivity(createShareIntent());
            handled = true;
            break;
        case R.id.stop:
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
            break;
        case R.id.shuffle_mode_on: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SHUFFLE;
            handled = false;
            break;
        }
        case R.id.shuffle_mode_off: {
            Playlist.ShuffleMode shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            handled = false;
            break;
        }
        case R.id.repeat_mode_off:
            repeatMode = Playlist.RepeatMode.OFF;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_single:
            repeatMode = Playlist.RepeatMode.ONE_TRACK;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.repeat_mode_all:
            repeatMode = Playlist.RepeatMode.ALL_TRACKS;
            if (playlist != null) {
                setRepeatMode(repeatMode, null);
                handled = true;
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null && audioService != null) {
                // The episode screen opens only when the service plays this playlist and the
                // playlist has a current index.
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                if (isPlaying && currentTrack != -1) {
                    Intent episodeActivityIntent = new Intent(Podcast11543.this, Podcast11543_Episode.class);
                    episodeActivityIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeActivityIntent.putExtra("TRACK_INDEX", currentTrack);
                    Podcast11543_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeActivityIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
            break;
        }
        if (!handled) {
            handled = ActivityUtils.handleCommonMenuItem(this, item);
            if (!handled) {
                handled = super.onOptionsItemSelected(item);
            }
        }
        return handled;
    }

    /**
     * Stores the list scroll position and a playback snapshot in the activity's preferences, which
     * refreshList reads back.
     */
    @Override 
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
        savePosition();
        retainingInstance = false;
    }
    
    /**
     * For the track info dialog, fills each section from the saved fields. For the progress
     * dialog, starts the loader that fits the item: stream info for live streams, an asset loader
     * for packaged files, a download for other URIs. currentTask holds the loader so a cancel can
     * stop it.
     */
    @Override 
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == TRACK_INFO_DIALOG) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView tv = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (tv != null) {
                    if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                        tv.setText(trackInfoTitle);
                    } else {
                        tv.setText(getString(R.string.track_has_no_title));
                    }
                }

                // Each of the five sections follows the same pattern: heading, divider and text
                // are all visible with the value, or all GONE when it is empty.
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistView = (TextView)trackInfoView.findViewById(R.id.artist_text); 
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.VISIBLE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.VISIBLE);
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeading != null)
                        artistHeading.setVisibility(View.GONE);
                    if (artistLine != null)
                        artistLine.setVisibility(View.GONE);
                    if (artistView != null)
                        artistView.setVisibility(View.GONE);
                }

                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumView = (TextView)trackInfoView.findViewById(R.id.album_text); 
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.VISIBLE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.VISIBLE);
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeading != null)
                        albumHeading.setVisibility(View.GONE);
                    if (albumLine != null)
                        albumLine.setVisibility(View.GONE);
                    if (albumView != null)
                        albumView.setVisibility(View.GONE);
                }
                    
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearView = (TextView)trackInfoView.findViewById(R.id.year_text); 
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.VISIBLE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.VISIBLE);
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeading != null)
                        yearHeading.setVisibility(View.GONE);
                    if (yearLine != null)
                        yearLine.setVisibility(View.GONE);
                    if (yearView != null)
                        yearView.setVisibility(View.GONE);
                }
                    
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text); 
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.VISIBLE);
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeading != null)
                        shoutcastHeading.setVisibility(View.GONE);
                    if (shoutcastLine != null)
                        shoutcastLine.setVisibility(View.GONE);
                    if (shoutcastView != null)
                        shoutcastView.setVisibility(View.GONE);
                }
                    
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionView = (TextView)trackInfoView.findViewById(R.id.description_text); 
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.VISIBLE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.VISIBLE);
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        // The scroll is posted so it runs after layout, when the scroll range
                        // exists and the saved offset can take effect.
                        if (scrollView != null)
                            scrollView.post(new Runnable() {
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);  
                                }
                            });
                    }
                } else {
                    if (descriptionHeading != null)
                        descriptionHeading.setVisibility(View.GONE);
                    if (descriptionLine != null)
                        descriptionLine.setVisibility(View.GONE);
                    if (descriptionView != null)
                        descriptionView.setVisibility(View.GONE);
                }
            }
        }
        else if (id == TRACK_LOAD_PROGRESS_DIALOG) {
            // Read once into a local, so the whole branch works on one item.
            AudioItem item = trackInfoItem;
            if (item != null) {
                if (item.getType().isLiveStream()) {

                    // Load the info for the live stream.
                    trackInfoItem = item;
                    Podcast11543$1 callback = new Podcast11543$1(this, item);
                    StreamInfoLoader asyncTask = new StreamInfoLoader(callback);
                    currentTask = asyncTask;
                    asyncTask.execute(item.getUri());
                } else {

                    // Create the callback that we will use to process the audio metadata
                    // and track info for the item.
                    trackInfoItem = item;
                    Podcast11543$7 callback = new Podcast11543$7(this, item);

                    // openFd throws IOException when the asset cannot be opened; the catch below
                    // handles that.
                    if (item.isAsset()) {
                        
                        // Load the info from the asset file.
                        AssetLoadTask asyncTask = new AssetLoadTask(callback);
                        currentTask = asyncTask;
                        try {
                            String path = item.getUri();
                            String folder = playlist.getFolder();
                            String filename = path;
                            // Assets live under the playlist folder when there is one: folder
                            // "audio" and URI "ep1.mp3" open "audio/ep1.mp3".
                            if (folder != null && !"".equals(folder))
                               filename = folder + "/" + filename;
                            AssetFileDescriptor afd = getAssets().openFd(filename);
                            asyncTask.execute(afd);
                        } catch (IOException x) {
                            // On failure the loader and item are cleared before a runnable is
                            // posted to the main handler, so no stale task or item is left behind.
                            x.printStackTrace();
                            currentTask = null;
                            trackInfoItem = null;
                            if (mainHandler != null)
                                mainHandler.post(new Podcast11543$8(this, item));
                        }
    
                    } else {
    
                        // Download the info from the item's URI.
                        DownloadTask asyncTask = new DownloadTask(callback);
                        currentTask = asyncTask;
                        String uri = item.getUri();
                        asyncTask.execute(uri);
                    }
                }
            } else if (mainHandler != null) {
                // With no item to load, a runnable is posted to the main handler instead of
                // starting a loader.
                mainHandler.post(new Podcast11543$9(this));
            }
        }
    }

    /**
     * Runs before each menu display. The go-to-current-track item shows only when the service
     * plays this playlist and the playlist has a current index.
     */
    @Override 
    public boolean onPrepareOptionsMenu(Menu menu) {
        boolean ret = false;
        
        // The "Go To Current Track" option should be visible only if there is a current track.
        MenuItem gotoCurrentTrack = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrack != null) {
            if (playlist != null && audioService != null) {
                boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                gotoCurrentTrack.setVisible(isPlaying && currentTrack != -1);
            } else {
                gotoCurrentTrack.setVisible(false);
            }
        }

        // Superclass pass.
        ret = super.onPrepareOptionsMenu(menu);
        return ret;
    }

    /**
     * For expandable playlists, resumes from the manager's last recorded status. EXPANDED expands
     * again, SAVED reloads with a 24-hour limit, and any other status does nothing. The 24-hour
     * limit is 86,400,000 ms, which fits in an int before widening to long.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistIsExpandable) {
            LifecycleHelper.onRestart();
            CacheState status = Podcast11543_PlaylistManager.readStatus(this);
            // readStatus reports the manager's last stored status as a CacheState.
            if (status == CacheState.EXPANDED)
                expandPlaylist();
            else if (status == CacheState.SAVED)
                loadPlaylist(24 * 60 * 60 * 1000);
        }
    }

    @Override 
    protected void onRestoreInstanceState(Bundle savedState) {
        super.onRestoreInstanceState(savedState);
        
        // The list state is applied in onResume.
        listState = savedState.getParcelable("listState");
    }

    /**
     * Applies the saved list state once and clears it, so later resumes keep the current scroll.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (listState != null) {
            getListView().onRestoreInstanceState(listState);
            listState = null;
        }
        LifecycleHelper.onResume(this);
    }

    /**
     * Records that the instance is being kept across a configuration change, then defers to the
     * superclass.
     */
    @Override 
    public Object onRetainNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainNonConfigurationInstance();
    }

    /**
     * Saves the list scroll state and every track info field under the constants declared below,
     * which onCreate reads back. The description's scroll offset is read from the live dialog only
     * while that dialog is showing.
     */
    @Override 
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        listState = getListView().onSaveInstanceState();
        outState.putParcelable("listState", listState);
        
        // Saved only when set, so getParcelable returns null on restore otherwise.
        if (trackInfoItem != null)
            outState.putParcelable(GETTING_TRACK_INFO, trackInfoItem);
        outState.putBoolean(SHOWING_TRACK_INFO, showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt(TRACK_INFO_SCROLL_Y, trackInfoScrollY);
            }
        }
        outState.putString(TRACK_INFO_TITLE, trackInfoTitle);
        outState.putString(TRACK_INFO_ALBUM, trackInfoAlbum);
        outState.putString(TRACK_INFO_ARTIST, trackInfoArtist);
        outState.putString(TRACK_INFO_YEAR, trackInfoYear);
        outState.putString(TRACK_INFO_SHOUTCAST, trackInfoShoutcast);
        outState.putString(TRACK_INFO_DESCRIPTION, trackInfoDescription);
        outState.putBoolean(START_PROGRESS_WHEN_ACTION_READY, startProgressWhenReady);
        outState.putBoolean(NEED_REFRESH_ACTION, needRefreshAction);
        outState.putBoolean(PLAYLIST_IS_EXPANDABLE, playlistIsExpandable);
        
        outState.putString(STATUS_TEXT, statusText);
    }

    /**
     * Applies the theme and play mode, binds the playback service, binds the cache service once,
     * and registers the four receivers. The null checks keep a second onStart without an onStop
     * from registering any receiver twice.
     */
    @Override
    protected void onStart() {
        super.onStart();

        LifecycleHelper.onStart(this);
        
        ActivityUtils.applyActionBarTheme(getSupportActionBar(), themeIndex);

        playerType = PodcastPreferences.getPlayMode(this);
        
        bindAudioService();
        
        // audioCacheBindRequested is set before bindService, which blocks a second bind while this
        // one is pending.
        if (!audioCacheBound && !audioCacheBindRequested) {
            audioCacheBindRequested = true;
            Intent i = new Intent("com.altaro.quranpak.AudioCache.action.START", null, this,
                    AudioCacheService.class);
            bindService(i, audioCacheConnection, Context.BIND_AUTO_CREATE);
        }

        // Create the audioCacheReceiver and register it to receive notifications
        // of cache failures, completion, etc.
        if (audioCacheReceiver == null) {
            // Only actions listed in a filter reach that receiver's onReceive, so each filter
            // names every action its receiver handles.
            IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
            intentFilter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null)
                registerReceiver(audioCacheReceiver, intentFilter);
        }
        
        if (audioServiceReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.altaro.quranpak.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null)
                registerReceiver(audioServiceReceiver, intentFilter);
        }
        
        if (setRingtoneReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.altaro.quranpak.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null)
                registerReceiver(setRingtoneReceiver, intentFilter);
        }
        
        if (playlistManagerReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.altaro.quranpak.Podcast11543.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null)
                registerReceiver(playlistManagerReceiver, intentFilter);
        }
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding. It then
     * cancels the sync pass, unbinds both services and unregisters each receiver from onStart.
     * Because bindRequested also counts, a bind that never connected is released too. The adapter
     * drops the cache before the cache service is unbound.
     */
    @Override
    protected void onStop() {
        super.onStop();
        
        if (playlistIsExpandable) {
            if (!Podcast11543_PlaylistManager.isSavingOrExpanding(this))
                savePlaylist();
        }
        
        // cancel(true) may interrupt the worker thread, and the walk also checks isCancelled
        // between items.
        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        // Disconnect our audio service.
        if (serviceBound || bindRequested) {
            unbindService(audioServiceConnection);
            serviceBound = false;
            bindRequested = false;
        }
        
        // Disconnect the cache store from the adapter.
        PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
        if (adapter != null)
            adapter.setCache((AudioCacheStore)null);

        // Disconnect our cache service.
        if (audioCacheBound || audioCacheBindRequested) {
            unbindService(audioCacheConnection);
            audioCacheBound = false;
            audioCacheBindRequested = false;
        }
        
        // Unregister the audioCacheReceiver.
        if (audioCacheReceiver != null) {
            unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        // Unregister the audioServiceReceiver.
        if (audioServiceReceiver != null) {
            unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        // Unregister the setRingtoneReceiver.
        if (setRingtoneReceiver != null) {
            unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }

        // Unregister the playlistManagerReceiver.
        if (playlistManagerReceiver != null) {
            unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // Views are dropped here so they are looked up again after the next start.
        trackTitleView = null;
        
        seekBar = null;
        
        // Stop the refresh progress.
        hideRefreshProgress();
                
        LifecycleHelper.onStop(this);
    }

    @Override
    protected void onUserLeaveHint() {
        AudioService service = audioService;
    }

    // -----------------------------------------------------
    // Dialog ids and saved state keys.
    // -----------------------------------------------------
    static final private int   TRACK_INFO_DIALOG = 2;
    /**
     * Dialog ids for showDialog and onCreateDialog; onCreateDialog also builds id 0 through
     * DialogFactory.
     */
    static final private int   TRACK_LOAD_PROGRESS_DIALOG = 3;

    /**
     * Bundle keys written by onSaveInstanceState and read by onCreate; each key must be the same
     * in both places.
     */
    static final private String SHOWING_TRACK_INFO = "ShowingTrackInfo";
    static final private String GETTING_TRACK_INFO = "GettingTrackInfo";
    static final private String TRACK_INFO_TITLE = "TrackInfoTitle";
    static final private String TRACK_INFO_ALBUM = "TrackInfoAlbum";
    static final private String TRACK_INFO_ARTIST = "TrackInfoArtist";
    static final private String TRACK_INFO_YEAR = "TrackInfoYear";
    static final private String TRACK_INFO_SHOUTCAST = "TrackInfoShoutcast";
    static final private String TRACK_INFO_DESCRIPTION = "TrackInfoDescription";
    static final private String TRACK_INFO_SCROLL_Y = "TrackInfoScrollY";
    static final private String START_PROGRESS_WHEN_ACTION_READY = "StartProgressWhenActionReady";
    static final private String NEED_REFRESH_ACTION = "NeedRefreshAction";
    static final private String PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
    static final private String STATUS_TEXT = "StatusText";

    // -----------------------------------------------------
    // Refresh operation
    //

    private void refreshList(ListView listView) {
        // Installs a PlaylistAdapter the first time, and afterwards swaps the current playlist and
        // cache into it. It then scrolls to the spot savePosition stored, or row 0 at offset 0
        // when nothing was saved.
        if (listView != null) {
            if (getListAdapter() == null) {
                PlaylistAdapter adapter = new PlaylistAdapter(this, playlist, audioCacheService,
                                                              R.layout.podcast_list_row_podcast11543);
                setListAdapter(adapter);
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter)getListAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (audioCacheService != null)
                        adapter.setCache(audioCacheService);
                }
            }
            
            SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
            if (prefs != null) {
                int index = prefs.getInt("listIndex", 0);
                int position = prefs.getInt("listTop", 0);
                getListView().setSelectionFromTop(index, position);
            }
            
            // Pending playback starts track 0 only if the service is stopped, or paused on another
            // playlist. If it is paused on this same playlist nothing restarts, and the pending
            // flag is cleared either way.
            if (playlistPending && playlist != null && audioService != null) {
                boolean sameList = playlist.isSamePlaylist(audioService.getPlaylist());
                // Start playing the first track if playback is stopped, or if it is
                // paused on another playlist.
                if (audioService.isStopped() || (audioService.isPaused() && !sameList))
                    playTrack(0);
                playlistPending = false;
            }
        }
    }
    
    // -----------------------------------------------------
    // Playlist Manager Interactions
    //
    
    private void loadPlaylist(long maxAgeMillis) {
        // Asks the manager to load the stored playlist file with the given maximum age.
        // PlaylistManagerReceiver handles the loaded and not-loaded replies.
        Intent i = new Intent("com.altaro.quranpak.Podcast11543.PlaylistManager.action.LOAD", null, this, Podcast11543_PlaylistManager.class);
        i.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11543_playlist.json");
        i.putExtra("com.altaro.quranpak.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
        startService(i);
    }
    
    /**
     * Publishes a playlist with the id and modes but no tracks through the manager's static slot,
     * and passes the resource array ids so the manager can fill it. It asks for a save after
     * expanding, then starts the spinner, which the expanded broadcast or an expansion error
     * stops.
     */
    private void expandPlaylist() {
        Intent i = new Intent("com.altaro.quranpak.Podcast11543.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast11543_PlaylistManager.class);
        Playlist localPlaylist = new Playlist.PlaylistBuilder(this)
                                    .setId("Podcast11543/podcast_playlist_451293_454869_11543")
                                    .setMode(Playlist.PlaylistMode.MANUAL)
                                    .setShuffleMode(getShuffleMode())
                                    .setRepeatMode(Playlist.RepeatMode.OFF)
                                    .setEpisodeActivity("com.altaro.quranpak.Podcast11543_Episode")
                                    .build();
        if (localPlaylist != null) {
            Podcast11543_PlaylistManager.setCurrentPlaylist(localPlaylist);
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast11543_track_files);
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast11543_track_titles);
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast11543_track_descriptions);
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast11543_track_types);
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11543_playlist.json");
            i.putExtra("com.altaro.quranpak.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
            startService(i);
            showRefreshProgress();
        } else {
            Toast.makeText(this, R.string.unable_to_expand_playlist, Toast.LENGTH_LONG).show();
            refreshList(getListView());
        }
    }
    
    /**
     * Stores the first visible row and its top pixel offset, which is 0 or negative when scrolled.
     * For example, row 5 with its top 30 px above the list gives listIndex 5 and listTop -30,
     * which setSelectionFromTop restores. The playback state name and current index are stored
     * too.
     */
    private void savePosition() {
        int index = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        int position = (v == null ? 0 : v.getTop());
        SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putInt("listIndex", index);
                prefsEditor.putInt("listTop", position);
                if (playlist != null) {
                    prefsEditor.putString("playerState", playlist.getPlaybackState().name());
                    prefsEditor.putInt("currentTrack", playlist.getCurrentIndex());
                }   
                prefsEditor.commit();
            }
        }
    }
    
    /**
     * The manager reads the playlist from its static slot, so the slot is set before the save
     * request goes out.
     */
    private void savePlaylist() {
        Intent i = new Intent("com.altaro.quranpak.Podcast11543.PlaylistManager.action.SAVE", null, this, Podcast11543_PlaylistManager.class);
        i.putExtra("com.altaro.quranpak.PlaylistManager.extra.FILENAME", "Podcast11543_playlist.json");
        Podcast11543_PlaylistManager.setCurrentPlaylist(playlist);
        startService(i);
    }
    
    /**
     * True only when both references exist and the service's playlist is the same playlist as the
     * one shown.
     */
    private boolean isPlayingPlaylist() {
        boolean playingPlaylist = false;
        if (audioService != null && playlist != null) {
            if (playlist.isSamePlaylist(audioService.getPlaylist()))
                playingPlaylist = true;
        }
        return playingPlaylist;
    }

    /**
     * False for a missing service or a null or empty URI, so no File is built from an empty path.
     */
    private boolean cacheFileExists(String uri) {
        return audioCacheService != null && uri != null && uri.length() > 0
                && new File(audioCacheService.getFilePath(uri)).exists();
    }

    /**
     * Prefers what the service reports as playing: its now-playing text, unless that is the
     * no-track placeholder, followed by the current item's URI. Otherwise it describes the
     * playlist's current item. When neither gives any text, it falls back to the app title.
     */
    private Intent createShareIntent() {
        String description = "";

        if (audioService != null && audioService.isActive()) {
            String title = audioService.getNowPlayingText();

            // Use the now-playing title, if there is one.
            if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track)))
                description = getString(R.string.listening_to, title);

            // Append the URI of the current item.
            AudioItem item = audioService.getCurrentItem();
            if (item != null) {
                if (description.length() > 0)
                    description += " ";
                description += item.getUri();
            }
            
        } else if (playlist != null && playlist.getCurrentIndex() != -1) {
            description = describeItem(playlist.getCurrentItem());
        }
        

        // If we haven't been able to initialize the description, set it to the default.
        if (description.length() == 0)
            description = getString(R.string.listening_to, ActivityUtils.getAppTitle(this, themeIndex)); 

        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(Intent.EXTRA_TEXT, description);
        return shareIntent;
    }
    
    /**
     * With the menu item present the spinner shows now and any pending request is dropped;
     * otherwise the request is kept for onCreateOptionsMenu.
     */
    private void showRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(R.layout.actionbar_indeterminate_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }
    
    /**
     * Also clears a pending request, so a spinner cannot appear after the work it stood for has
     * finished.
     */
    private void hideRefreshProgress() {
        if (refreshMenuItem != null) {
            refreshMenuItem.setActionView(null);
        }
        startProgressWhenReady = false;
    }
    
    /**
     * Binds at most once: a live connection or a bind already under way returns without binding
     * again. The connection callback is what sets serviceBound.
     */
    private void bindAudioService() {
        if (serviceBound)
            return;
        if (!bindRequested) {
            bindRequested = true;
            // PLAYER_TYPE 2 is the same value the play intents in onClick and the cache receiver
            // send.
            Intent i = new Intent("com.altaro.quranpak.audio.action.START", null, this, AudioService.class);
            i.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
            bindService(i, audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
    }
    
    /**
     * Hands an updated playlist to the service. When the service plays a different instance of the
     * same playlist, its current track is carried over; a service playing an unrelated playlist is
     * left untouched. Example: the service's cursor is -1 but its current item sits at index 6 of
     * the update, found by item or else by URI, so the update's cursor becomes 6.
     */
    private void syncServicePlaylist(Playlist updatedPlaylist) {
        if (audioService != null && updatedPlaylist != null) {

            // If the service is playing another instance of the same playlist, carry
            // its current track and playback state over to the updated playlist.
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.checkPlaylists();
                // When isEqualTo says the service's playlist equals the one shown, no cursor is
                // carried over and only the playback state is copied.
                if (!servicePlaylist.isEqualTo((Object)playlist)) {
                    if (!servicePlaylist.isSamePlaylist(updatedPlaylist))
                        return;
                    int trackIndex = servicePlaylist.getCurrentIndex();
                    // The service's own cursor is trusted only when its item at that index is the
                    // item being played; otherwise the update is searched for that item.
                    if (trackIndex == -1 || !AudioItem.areSame(servicePlaylist.getItem(trackIndex), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            trackIndex = updatedPlaylist.indexOf(currentItem);
                            if (trackIndex == -1)
                                trackIndex = updatedPlaylist.indexOfUri(currentItem.getUri());
                        } else {
                            trackIndex = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the update's cursor as it was.
                    if (updatedPlaylist.isValidIndex(trackIndex))
                        updatedPlaylist.setCurrentIndex(trackIndex);
                }
                // Unless the early return above was taken, the update takes the service's playback
                // state before being handed over.
                updatedPlaylist.setPlaybackState(audioService.getPlaybackState());
            }

            audioService.setPlaylist(updatedPlaylist);
            audioService.prepare();
        }
    }
    
}
