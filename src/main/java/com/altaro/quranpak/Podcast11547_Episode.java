/*
 * Shows one episode of a podcast playlist and drives its playback and offline caching through two
 * bound services, AudioService for playing and AudioCacheService for downloads and saved
 * positions. onStart gets the playlist from Podcast11547_PlaylistManager, shows a track with
 * loadTrack, binds both services and registers three broadcast receivers; onStop saves the cache,
 * unbinds and unregisters them all again. Buttons, the options menu and the context menu either
 * call a bound service directly or send it an intent with an action string when it is not bound
 * yet. Broadcasts from the services then update the seek bar, status text, play/pause buttons and
 * menu items. The fields playlist, currentTrack, audioService and cacheService are shared by
 * almost every method, and the services connect asynchronously, so nearly every step checks them
 * for null first.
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
import com.altaro.quranpak.ActivityUtils.ActionBarIconHelper;
import com.altaro.quranpak.AudioService.PlaybackState;
import com.altaro.quranpak.CacheItem.CacheState;

import java.util.Date;

/**
 * Activity screen for a single episode, built on the ActionBarSherlock activity so the support
 * action bar and menus are available on older platforms.
 */
public class Podcast11547_Episode extends SherlockActivity {
    
    /**
     * Gates the download entries of the context menu and the download, cancel and delete options
     * items; when false, onPrepareOptionsMenu hides all three options items.
     */
    private static boolean downloadEnabled = true;
    
    /**
     * Index of the owning podcast screen found by ActivityUtils.findActivityIndex; -1 means not
     * looked up yet, and a negative result after the lookup makes the action bar fall back to the
     * app name.
     */
    int titleResId = -1;
    /**
     * Index in playlist of the track on screen, or -1 when none is shown; set by loadTrack and by
     * the state restored in onCreate, and written to the saved state under "Track".
     */
    private int currentTrack = -1;
    /**
     * When false, onCreateOptionsMenu removes the share item; when true, it builds a share intent
     * for the current episode instead.
     */
    private boolean showShare = false;
    /**
     * Playlist whose track is displayed; taken from Podcast11547_PlaylistManager, or replaced by
     * the service's own instance when onServiceConnected finds the two match.
     */
    private Playlist playlist;
    
    /**
     * Static and shared by every instance, so the action bar icon helper is built once per
     * process.
     */
    private static ActionBarIconHelper iconHelper = new ActionBarIconHelper();
    
    /**
     * View references below are filled in lazily by findViewById; onStop clears seekBar and
     * statusText, so they are looked up again after a restart.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ProgressBar downloadProgress;
    private ImageView backgroundImage;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    /**
     * Toggled on each tick of blinkTimer to alternate the current time text between visible and
     * invisible while playback is paused.
     */
    private boolean blinkState;
    
    /**
     * Starts as STREAM and is replaced in onStart with the user's preference; startPlayback uses
     * it to choose between streaming and download-then-play for remote items not yet cached.
     */
    private AudioPlaybackMode playMode = AudioPlaybackMode.STREAM;
    
    /**
     * Main-thread handler; it only delays restoring the normal status line after a cached file is
     * deleted.
     */
    private final Handler handler = new Handler();
    
    /**
     * Set in onServiceConnected and cleared in onServiceDisconnected and onStop; null whenever the
     * service is not bound.
     */
    private AudioService audioService;
    private AudioCacheService cacheService;
    /**
     * The bound and starting flags together stop onStart from binding twice: starting is set when
     * bindService is called, bound when the connection arrives, and onStop unbinds if either is
     * set.
     */
    private boolean audioServiceBound;
    private boolean audioServiceStarting;
    /**
     * Each receiver field is non-null only between registration in onStart and unregistration in
     * onStop.
     */
    private AudioServiceReceiver audioReceiver;
    private boolean cacheBound;
    private boolean cacheStarting;
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheServiceReceiver cacheReceiver;
    
    /**
     * Lazy lookup of the seek bar; callers check the result for null and then use the seekBar
     * field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar)findViewById(R.id.seekbar);
        }
        return seekBar;
    }
    
    
    /**
     * @param savedInstanceState if not null, contains the previous state of the activity.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Layout must be set first, because every findViewById below and later depends on it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.podcast_episode_podcast11547);

        // The status text colour is parsed at run time; if ColorParser rejects the string, the
        // exception is swallowed and the colour from the layout stays.
        TextView statusView = (TextView)findViewById(R.id.status_text);
        if (statusView != null) {
            try {
                statusView.setTextColor(ColorParser.parseColor("#bebebe"));
            } catch (IllegalArgumentException ex) {
                
            }
        }
        
        // The different options for the user to interact with
        if (playButton == null) {
            // Each control gets a click listener and is registered for the context menu, so a long
            // press opens the play/download menu built in onCreateContextMenu.
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            registerForContextMenu(playButton);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }
        
        // :- The different options for the user to interact with
        
        if (titleResId == -1) {
            // Looks up the owning podcast screen once; the result picks the action bar title
            // below.
            titleResId = ActivityUtils.findActivityIndex(this, "com.altaro.quranpak.Podcast11547");
        }

        // Help the user navigate
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Sets up the action bar with the "list" icon; the boolean passed as true is a setting
            // of ActivityUtils.setupActionBar.
            ActivityUtils.setupActionBar(actionBar, true, iconHelper.getIcon(this, "list"));
            if (titleResId >= 0) {
                ActivityUtils.setTitle(actionBar, ActivityUtils.getTitle(this, titleResId));
            } else {
                ActivityUtils.setTitle(actionBar, getString(R.string.app_name));
            }
        }
        // :- Help the user navigate

        backgroundImage = (ImageView) findViewById(R.id.background_image);
        if (backgroundImage != null) {
            // Background bitmap is loaded through ImageLoader; onDestroy clears it again to drop
            // the drawable references.
            ImageLoader.loadImage(backgroundImage, getResources(), R.drawable.podcast11547_background_image);
        }
        View frosting = findViewById(R.id.background_frosting);
        if (frosting != null) {
            // Colour applied to the frosting layer that lies over the background image.
            frosting.setBackgroundColor(0x7F333333);
        }
        
        // Keep track of the current track
        if (savedInstanceState != null) {
            // Reads the index written by onSaveInstanceState; onStart later calls loadTrack with
            // it once a playlist is available.
            currentTrack = savedInstanceState.getInt("Track");
            if (playlist != null && currentTrack != -1) {
                loadTrack(currentTrack);
            }
        }
        // :- Keep track of the current track
        
        if (playlist != null && currentTrack == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int track = intent.getIntExtra("TRACK_INDEX", -1);
                playlist = Podcast11547_PlaylistManager.getCurrentPlaylist();
                loadTrack(track);
            }
        }
                
        // LifecycleHelper is told about every lifecycle step of this activity, from onCreate to
        // onDestroy and onBackPressed.
        LifecycleHelper.onCreate(this);
        
        // When the user uses the volume control on the hardware, that
        // change needs to apply to the music stream
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
    }

    /** {@inheritDoc} */
    @Override
    protected Dialog onCreateDialog(int id) {
        // Dialog id 0 is built by DialogFactory; any other id goes to the superclass, which
        // returns null for ids it does not know.
        Dialog dialog = null;
        switch (id) {
        case 0:
            dialog = DialogFactory.createDialog(this);
            break;
        default:
            dialog = super.onCreateDialog(id);
            break;
        }
        return dialog;
    }

    /** {@inheritDoc} */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
    }

    /**
     * Start playback
     */
    
    private final class PlayClickListener implements android.view.View.OnClickListener {
        /**
         * The play button uses the user's preferred mode, so it may stream or download depending
         * on playMode.
         */
        public void onClick(View v) {
            startPlayback(playMode);
        }
    };
    
    private final class PauseClickListener implements android.view.View.OnClickListener {
        /**
         * Pausing is sent to the service only if the service is playing the displayed track; see
         * pausePlayback.
         */
        public void onClick(View v) {
            pausePlayback();
        }
    };
    
    /**
     * One listener instance of each kind is kept, so updatePlayPauseButtons can swap them on the
     * buttons area without allocating.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();
    
    /**
     * Does nothing unless a playlist is set and currentTrack is a valid index. Local files and
     * assets always get a PLAY intent; remote items get a PLAY intent when cached or when mode is
     * STREAM, and otherwise a download with autoplay, whose completion is handled in
     * AudioCacheServiceReceiver. Disabled items are ignored. Every PLAY intent carries the track
     * index, player type 2 and the seek bar position, and that position is also stored in the
     * cache service so it can be restored later.
     */
    private void startPlayback(AudioPlaybackMode mode) {
        if (playlist != null && playlist.isValidIndex(currentTrack)) {
            
            // When the service is already bound it is handed this playlist and prepared before the
            // PLAY intent arrives, so the track index in the intent refers to this playlist.
            if (audioService != null) {
                // Switch over to our playlist
                audioService.setPlaylist(playlist);
                audioService.prepare();
                audioService.setCacheEnabled(true);
            }
            
            AudioItem audioItem = playlist.getItem(currentTrack);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    // Play local file
                    Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", currentTrack);
                    intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                    // Seek bar progress is in milliseconds, because loadTrack sets its max to the
                    // duration in seconds times 1000; 0 is used when no seek bar exists.
                    int seekTo = getSeekProgress();
                    intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekTo);
                    if (cacheService != null) {
                        cacheService.setProgress(audioItem.getUri(), seekTo);
                    }
                    showCacheStatus(CacheState.PLAYING);
                    startPlaybackService(intent);
                } else if (! audioItem.isDisabled()) {
                    // Remote items need the cache service, both to learn whether a copy is cached
                    // and to start a download; without it only a toast is shown.
                    if (audioItem.isRemote()) {
                        // The file is on the web
                        if (cacheService != null) {
                            if (cacheService.isCached(audioItem.getUri())) {
                                // Play from cache
                                Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", currentTrack);
                                intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekProgress();
                                intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(audioItem.getUri(), seekTo);
                                // Check the current play status
                                if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isStreaming()) {
                                    showCacheStatus(CacheState.STREAMING);
                                } else {
                                    showCacheStatus(CacheState.PLAYING);
                                }
                                startPlaybackService(intent);
                            } else {
                                // Not cached and in stream mode: play straight from the network.
                                if (mode == AudioPlaybackMode.STREAM) {
                                    // Stream 
                                    Intent intent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                    intent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", currentTrack);
                                    intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                                    int seekTo = getSeekProgress();
                                    intent.putExtra("com.altaro.quranpak.extra.SEEK_TO", seekTo);
                                    cacheService.setProgress(audioItem.getUri(), seekTo);
                                    // Check the current play status
                                    if (audioService != null && isCurrentFile(audioService.getCurrentItem().getUri()) && audioService.isPlayingLocal()) {
                                        showCacheStatus(CacheState.PLAYING);
                                    } else {
                                        showCacheStatus(CacheState.STREAMING);
                                    }
                                    startPlaybackService(intent);
                                } else if (canDownload(audioItem.getUri())) {
                                    // Download to cache and play
                                    String fromUri = audioItem.getUri();
                                    if (fromUri != null && fromUri.length() > 0) {
                                        // Downloads need external storage; without it a toast is
                                        // shown and nothing is queued.
                                        if (CachePrefs.isExternalStorageAvailable()) {
                                            cacheService.setProgress(audioItem.getUri(), getSeekProgress());
                                            // Same call the "download and play" context item
                                            // makes, so playback starts when the DOWNLOADED
                                            // broadcast arrives; a false result means the download
                                            // did not start.
                                            boolean started = cacheService.downloadFile(fromUri, false, true);
                                            if (! started) {
                                                Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                                            }
                                        } else {
                                            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                        }
                                    }
                                }
                            }
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
         }
    }

    /**
     * Only acts when the service is on the displayed track. The cache entry is marked PAUSED
     * before the PAUSE intent is sent; the buttons change later, when the STATE_CHANGED broadcast
     * comes back.
     */
    private void pausePlayback() {
        if (isCurrentTrackActive()) {
            if (cacheService != null) {
                cacheService.setStatus(getCurrentUri(), CacheState.PAUSED);
            }
            startService(new Intent("com.altaro.quranpak.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
        }
    }

    /**
     * Falls back to 0 when the layout has no seek bar, so playback then starts at the beginning.
     */
    private int getSeekProgress() {
        return getSeekBar() != null ? seekBar.getProgress() : 0;
    }

    /**
     * startService runs the service independently of the binding, so playback can outlive this
     * activity. If not bound, the bind is requested and setupSeekBar runs from onServiceConnected;
     * if bound, the seek bar is set up now.
     */
    private void startPlaybackService(Intent intent) {
        startService(intent);
        if (! audioServiceBound) {
            audioServiceStarting = true;
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            setupSeekBar();
        }
    }

    /** {@inheritDoc} */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // References to these items are kept so onPrepareOptionsMenu and updateMenuItems can
        // toggle their visibility later.
        MenuInflater inflater = getSupportMenuInflater();
        inflater.inflate(R.menu.podcast_episode_options_menu, menu);
        gotoTrackItem = menu.findItem(R.id.goto_current_track);
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);
        
        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                // The share provider records share history in the named XML file.
                ShareActionProvider provider = (ShareActionProvider)shareItem.getActionProvider();
                // Set a custom share history XML file
                provider.setShareHistoryFileName("share_history.xml");
                // Share text is the title, then details in parentheses, then the item URI.
                // Example: title "T", artist "A", album "B", no date gives "T (A, B) " followed by
                // the URI; with only an album it is "T (B) ". A date that DateParser cannot parse
                // is left out.
                String textToShare = "";
                String pageTitle = getTitle().toString();
                if (playlist != null) {
                    AudioItem currentItem = playlist.getItem(currentTrack);
                    if (currentItem != null) {
                        String audioTitle = currentItem.getTitle();
                        String audioArtist = currentItem.getArtist();
                        String audioSubtitle = currentItem.getAlbum();
                        String audioDate = currentItem.getDate();
                        boolean hasArtist = audioArtist != null && audioArtist.length() > 0;
                        boolean hasSubtitle = audioSubtitle != null && audioSubtitle.length() > 0;
                        boolean hasDate = audioDate != null && audioDate.length() > 0;
                        if (hasArtist || hasSubtitle || hasDate) {
                            audioTitle += " (";
                            if (hasArtist) {
                                audioTitle += audioArtist;
                                if (hasSubtitle) audioTitle += ", " + audioSubtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(audioDate);
                                    if (date != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasSubtitle) {
                                audioTitle += audioSubtitle;
                                if (hasDate) {
                                    Date date = DateParser.parse(audioDate);
                                    if (date != null) {
                                        audioTitle += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                            } else if (hasDate) {
                                Date date = DateParser.parse(audioDate);
                                if (date != null) {
                                    audioTitle += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            audioTitle += ")";
                        }
                        audioTitle += " ";
                        textToShare = audioTitle + currentItem.getUri();
                    }
                } else {
                    textToShare = pageTitle;
                }

                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                // The text is wrapped in the listening_to format string before it is offered to
                // other apps as plain text.
                intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, textToShare));
                provider.setShareIntent(intent);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        // Common items shared by the app's screens are appended after the episode-specific ones.
        ActivityUtils.addCommonMenuItems(inflater, menu, true);
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * True only when the bound service holds this same playlist and sits on the displayed index;
     * always false before the service connects.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.getTrackIndex() == currentTrack;
    }
    
    /**
     * A null or empty URI never matches, so broadcasts without a file name are ignored.
     */
    private boolean isCurrentFile(String uri) {
        return uri != null && uri.length() > 0 && uri.equals(getCurrentUri());
    }
    
    /** {@inheritDoc}
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Menu ids are matched first; anything unknown goes to ActivityUtils.handleCommonMenuItem
        // and then to the superclass, and the result says whether the item was handled.
        boolean processed = true;
        switch (item.getItemId()) {
        case R.id.stop:
            // Stop is sent whenever the service holds this playlist, even if the displayed track
            // is not the one playing.
            if (isPlaylistActive()) {
                Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        case R.id.preferences:
            startActivity(new Intent(this, PodcastPreferences.class));
            break;
        case R.id.download:
            // Download without autoplay; when the cache service is not bound, the DOWNLOAD intent
            // starts it and carries the URI and the autoplay flag instead.
            if (cacheService != null) {
                cacheService.downloadFile(getCurrentUri(), false, false);
            } else {
                // Start the service and download
                Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        case R.id.cancel_download:
            if (cacheService != null) {
                // Cancel needs the bound service; otherwise the selection is ignored.
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case R.id.goto_current_track:
            if (playlist != null) {
                // This local shadows the field: it is the playlist's current (playing) index, and
                // loadTrack then updates the field to it.
                int currentTrack = playlist.getCurrentIndex();
                if (currentTrack != -1) {
                    loadTrack(currentTrack);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            break;
        case R.id.rewind:
            // Rewind seeks the service to 0 and clears the saved progress of the playlist's
            // current item; the seek bar is only reset when that item is also the displayed one.
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem item2 = playlist.getCurrentItem();
                    if (item2 != null) {
                        cacheService.setProgress(item2.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case R.id.delete:
            // Deletes the cached copy of the displayed item, directly or through a DELETE intent
            // that starts the cache service.
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                // Start the service and delete
                Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        default:
            processed = ActivityUtils.handleCommonMenuItem(this, item);
            if (! processed) {
                processed = super.onOptionsItemSelected(item);
            }
            break;
        }
        return processed;
    }
    
    /** {@inheritDoc}
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Items only appear once both the cache service and a playlist are present. Remote
        // uncached items get download, cancel, stream, pause and stop entries; other items get
        // play, pause and stop. Rewind and delete are added for any item when they apply. Ids 11
        // to 19 are handled in onContextItemSelected.
        super.onCreateContextMenu(menu, v, menuInfo);
        if (menu != null) {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
            if (cacheService != null && playlist != null) {
                AudioItem item2 = playlist.getItem(currentTrack);
                if (item2 != null && item2.isRemote() && ! cacheService.isCached(getCurrentUri())) {
                    // Online file that is not in the cache
                    if (downloadEnabled && canDownload(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 11, R.string.audio_context_menu_download_and_play);
                        addMenuItemIfAbsent(menu, 12, R.string.audio_context_menu_download);
                    }
                    if (isQueuedOrDownloading(getCurrentUri())) {
                        addMenuItemIfAbsent(menu, 13, R.string.audio_context_menu_cancel_download);
                    }
                    String fromUri = getCurrentUri();
                    boolean showStream = false;
                    if (cacheService != null) {
                        CacheState state = cacheService.getStatus(fromUri);
                        // Stream is offered unless the file is already streaming, downloading,
                        // downloaded, playing or paused; a QUEUED file still gets the entry.
                        showStream = state != CacheState.STREAMING && state != CacheState.DOWNLOADING &&
                            state != CacheState.DOWNLOADED && state != CacheState.PLAYING && state != CacheState.PAUSED;
                    }
                    if (showStream) {
                        addMenuItemIfAbsent(menu, 14, R.string.audio_context_menu_stream);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (audioService != null) {
                    // Play is offered unless this track is the one currently playing.
                    if (!isCurrentTrackActive() || ! audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                    }
                    if (isCurrentTrackActive() && audioService.isPlaying()) {
                        addMenuItemIfAbsent(menu, 16, R.string.audio_context_menu_pause);
                    }
                    if (isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused())) {
                        addMenuItemIfAbsent(menu, 17, R.string.audio_context_menu_stop);
                    }
                } else if (! isCurrentTrackActive() || ! audioService.isPlaying()) {
                    addMenuItemIfAbsent(menu, 15, R.string.audio_context_menu_play);
                }
                // The seekBar field itself is tested, so after onStop cleared it no rewind entry
                // appears until it is looked up again.
                if (seekBar != null && seekBar.getProgress() > 0) {
                    addMenuItemIfAbsent(menu, 18, R.string.audio_context_menu_rewind);
                }
                if (cacheService.isCached(getCurrentUri())) {
                    addMenuItemIfAbsent(menu, 19, R.string.audio_context_menu_delete);
                }
            }
        }
    }
    
    /**
     * Skips ids already present, so no entry is ever added twice to the same menu; items go into
     * group 0 with order 0.
     */
    private static void addMenuItemIfAbsent(ContextMenu menu, int id, int title) {
        // Only add the menu item if it's not already there
        if (menu.findItem(id) == null) {
            menu.add(0, id, 0, title);
        }
    }
    
    /** {@inheritDoc}
     */
    @Override
    public boolean onContextItemSelected(android.view.MenuItem item) {
        // Context menu ids mirror those added in onCreateContextMenu; unknown ids go to the
        // superclass.
        boolean processed = true;
        switch (item.getItemId()) {
        case 15:
            startPlayback(playMode);
            break;
        // Download and play: autoplay is true, so AudioCacheServiceReceiver starts playback when
        // the download finishes.
        case 11:
            if (cacheService != null) {
                cacheService.downloadFile(getCurrentUri(), false, true);
            } else {
                // Start the service and play
                Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", true);
                startService(intent);
            }
            break;
        case 12:
            if (cacheService != null) {
                cacheService.downloadFile(getCurrentUri(), false, false);
            } else {
                // Start the service and download
                Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                intent.putExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                startService(intent);
            }
            break;
        // Stream always uses STREAM mode, whatever the user's preferred playMode is.
        case 14:
            startPlayback(AudioPlaybackMode.STREAM);
            break;
        case 16:
            if (isCurrentTrackActive()) {
                pausePlayback();
            }
            break;
        case 17:
            if (isPlaylistActive()) {
                Intent intent = new Intent("com.altaro.quranpak.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                startService(intent);
            }
            break;
        // Same rewind logic as the options menu item.
        case 18:
            if (isPlaylistActive()) {
                audioService.seekTo(0);
                if (cacheService != null && playlist != null) {
                    AudioItem item2 = playlist.getCurrentItem();
                    if (item2 != null) {
                        cacheService.setProgress(item2.getUri(), 0);
                    }
                }
                if (getSeekBar() != null && isCurrentTrackActive()) {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
            }
            break;
        case 13:
            if (cacheService != null) {
                cacheService.cancelDownload(getCurrentUri());
            }
            break;
        case 19:
            if (cacheService != null) {
                cacheService.deleteCachedFile(getCurrentUri());
            } else {
                // Start the service and delete
                Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                intent.putExtra("com.altaro.quranpak.extra.FROM_URI", getCurrentUri());
                startService(intent);
            }
            break;
        default:
            processed = super.onContextItemSelected(item);
            break;
        }
        return processed;
    }

    /** {@inheritDoc}
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Goto is shown when the service holds this playlist, the playlist has a current index,
        // and that index differs from the displayed one; for example, displaying track 2 while
        // track 5 plays shows it.
        if (gotoTrackItem != null) {
            if (playlist != null && audioService != null) {
                boolean playlistActive = playlist.isSamePlaylist(audioService.getPlaylist());
                int serviceCurrentTrack = playlist.getCurrentIndex();
                gotoTrackItem.setVisible(playlistActive && serviceCurrentTrack != -1 &&
                            serviceCurrentTrack != currentTrack);
            } else {
                gotoTrackItem.setVisible(false);
            }
        }
        // Download-related items depend on the displayed file; without the cache service, a
        // playlist or downloads enabled, all three are hidden.
        if (downloadEnabled && cacheService != null && playlist != null) {
            // Enable/disable these menu items based on the currently displayed file
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            // An online file is a remote item with no cached copy; only such files can be
            // downloaded or cancelled.
            boolean onlineFile = item != null && item.isRemote() && ! cacheService.isCached(fromUri);
            if (downloadItem != null) {
                downloadItem.setVisible(onlineFile && canDownload(fromUri));
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(onlineFile && isQueuedOrDownloading(fromUri));
            }
            if (deleteItem != null) {
                deleteItem.setVisible(cacheService.isCached(getCurrentUri()));
            }
        } else {
            // Hide the download/delete menu items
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
    
    /**
     * False when the cache service is not bound, so callers hide cancel options until it connects.
     */
    private boolean isQueuedOrDownloading(String fromUri) {
        boolean queuedOrDownloading = false;
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(fromUri);
            queuedOrDownloading = (state == CacheState.QUEUED || state == CacheState.DOWNLOADING);
        }
        return queuedOrDownloading;
    }
    
    /**
     * False while unbound. Otherwise any state except QUEUED, DOWNLOADING, DOWNLOADED and PLAYING
     * allows a download, so for example an ERROR or CANCELLED file can be requested again.
     */
    private boolean canDownload(String fromUri) {
        boolean canDownload = false;
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(fromUri);
            canDownload = (state != CacheState.QUEUED && state != CacheState.DOWNLOADING &&
                state != CacheState.DOWNLOADED && state != CacheState.PLAYING);
        }
        return canDownload;
    }
    
    /**
     * Weaker than isCurrentTrackActive: only the playlist must match, not the track index.
     */
    private boolean isPlaylistActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }
    
    /** {@inheritDoc}
     */
    @Override
    public void onBackPressed() {
        // Finishes this screen directly after notifying LifecycleHelper, instead of calling the
        // superclass.
        LifecycleHelper.onBackPressed(this);
        finish();
    }

    /** {@inheritDoc}
     */
    @Override
    public Object onRetainNonConfigurationInstance() {
        return super.onRetainNonConfigurationInstance();
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }
    
    /** {@inheritDoc}
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Stores the displayed index under "Track"; onCreate reads it back after recreation.
        super.onSaveInstanceState(outState);
        // Save the current index
        outState.putInt("Track", currentTrack);
    }

    /** {@inheritDoc}
     */
    @Override
    protected void onNewIntent(Intent intent) {
        // Handles a new intent for a running instance. The stored intent is replaced, the playlist
        // is swapped only when the manager has one, and a TRACK_INDEX of -1 keeps the current
        // display.
        if (intent != null) {
            // Update the intent that this activity was started with
            setIntent(intent);
            Playlist playlist = Podcast11547_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int track = intent.getIntExtra("TRACK_INDEX", -1);
            if (track != -1) {
                loadTrack(track);
            }
        }
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onResume() {
        super.onResume();
        // LifecycleHelper is notified after the superclass on resume and before it on pause.
        LifecycleHelper.onResume(this);
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onPause() {
        LifecycleHelper.onPause(this);
        super.onPause();
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onDestroy() {
        // Clearing the image and background drawables drops the references the view holds to the
        // background bitmap.
        LifecycleHelper.onDestroy(this);
        super.onDestroy();
        if (backgroundImage != null) {
            backgroundImage.setImageDrawable(null);
            backgroundImage.setBackgroundDrawable(null);
            backgroundImage = null;
        }
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onStart() {
        // Order matters here: playlist and track are resolved first, then the play mode, then
        // service bindings and receivers. setupSeekBar at the end only does work if audioService
        // is already set; otherwise onServiceConnected calls it.
        super.onStart();
        LifecycleHelper.onStart(this);
        if (playlist == null) {
            playlist = Podcast11547_PlaylistManager.getCurrentPlaylist();
            playlist = Podcast11547_PlaylistManager.getCurrentPlaylist();
        }
        if (playlist != null) {
            // A track restored from saved state or shown before a stop wins over the intent's
            // TRACK_INDEX.
            if (currentTrack != -1) {
                loadTrack(currentTrack);
            } else {
                Intent intent = getIntent();
                if (intent != null) {
                    int track = intent.getIntExtra("TRACK_INDEX", -1);
                    if (track != -1) {
                        loadTrack(track);
                    }
                }
            }
        }
        
        // The user's preferred playback mode
        playMode = PodcastPreferences.getPlayMode(this);
        
        // Binding with BIND_AUTO_CREATE creates the service if needed; the starting flag prevents
        // a second bind while the first is pending.
        if (! audioServiceBound && ! audioServiceStarting) {
            audioServiceStarting = true;
            Intent intent = new Intent("com.altaro.quranpak.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
            bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        }
        if (! cacheBound && ! cacheStarting) {
            cacheStarting = true;
            Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            bindService(intent, cacheConnection, Context.BIND_AUTO_CREATE);
        }
        // Receivers are registered once per start; onStop unregisters them and clears the fields,
        // so the null checks let them be registered again on the next start.
        if (audioReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.broadcast.STATE_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.POSITION_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.TRACK_CHANGED");
            filter.addAction("com.altaro.quranpak.broadcast.ERROR");
            // The filters include the default category alongside the actions.
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                registerReceiver(audioReceiver, filter);
            }
        }
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.altaro.quranpak.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, filter);
            }
        }
        if (cacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DELETED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.ERROR");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING");
            filter.addAction("com.altaro.quranpak.AudioCache.broadcast.LOADED");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                registerReceiver(cacheReceiver, filter);
            }
        }
        setupSeekBar();
    }
    
    /** {@inheritDoc}
     */
    @Override
    protected void onStop() {
        // Positions and cache states are saved to this screen's cache file, directly or through a
        // SAVE_CACHE intent when the cache service is not bound.
        super.onStop();
        if (cacheService != null) {
            cacheService.saveCache("Podcast11547_cache.dat");
        } else {
            Intent intent = new Intent("com.altaro.quranpak.AudioCache.action.SAVE_CACHE", null, getApplicationContext(), AudioCacheService.class);
            intent.putExtra("com.altaro.quranpak.extra.FILENAME", "Podcast11547_cache.dat");
            startService(intent);
        }
        // Unbinds when either the connection is live or a bind is still pending, then resets both
        // flags so onStart will bind afresh.
        if (audioServiceBound || audioServiceStarting) {
            unbindService(audioConnection);
            audioServiceBound = false;
            audioServiceStarting = false;
            audioService = null;
        }
        if (cacheBound || cacheStarting) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheStarting = false;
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
        
        // Views may be recreated before the next start, so these cached references are dropped and
        // looked up again.
        statusText = null;
        seekBar = null;
        
        LifecycleHelper.onStop(this);
    }

    /** 
     * Show the details of the given track of the playlist.
     * 
     * @param track index of the track in the playlist
     */
    private void loadTrack(int track) {
        // Does nothing when there is no playlist or no item at the index; otherwise sets
        // currentTrack first, because the helpers below read the field through getCurrentUri.
        if (playlist != null) {
            AudioItem audioItem = playlist.getItem(track);
            if (audioItem != null) {
                currentTrack = track;
                String title = audioItem.getTitle();
                String description = audioItem.getDescription();
                String date = audioItem.getDate();
                String pubDate;
                // A parseable date is shown as an abbreviated relative span measured in minutes or
                // larger units; an unparseable one is shown raw, and an empty one hides the date
                // view.
                if (date != null && date.length() > 0) {
                    Date pubDateObj = DateParser.parse(date);
                    Date now = new Date();
                    if (pubDateObj != null) {
                        pubDate = DateUtils.getRelativeTimeSpanString(pubDateObj.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        pubDate = date;
                    }
                } else {
                    pubDate = "";
                }
                
                // Update the user interface
                TextView textTitle = (TextView)findViewById(R.id.title_text);
                if (textTitle != null) {
                    textTitle.setText(title);
                }
                TextView trackTextView = (TextView)findViewById(R.id.track_text);
                String trackText;
                if (currentTrack != -1 && playlist != null) {
                    // The index is shown 1-based: track 0 of a 12-item playlist passes 1 and 12 to
                    // the x_of_y string.
                    trackText = getString(R.string.x_of_y, currentTrack + 1, playlist.size());
                    if (trackTextView != null) {
                        trackTextView.setText(trackText);
                        trackTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (trackTextView != null) {
                        trackTextView.setVisibility(View.GONE);
                    }
                }
                TextView dateText = (TextView)findViewById(R.id.date_text);
                if (pubDate == null || pubDate.length() <= 0) {
                    if (dateText != null) {
                        dateText.setVisibility(View.GONE);
                    }
                } else {
                    if (dateText != null) {
                        dateText.setText(pubDate);
                        dateText.setVisibility(View.VISIBLE);
                    }
                }
                TextView body = (TextView)findViewById(R.id.description_text);
                if (body != null) {
                    // A null description shows the no_description string instead of leaving the
                    // old text.
                    if (description != null) {
                        body.setText(description);
                    } else {
                        body.setText(getString(R.string.no_description));
                    }
                }
                TextView artistHeadingLabel = (TextView)findViewById(R.id.artist_heading);
                View artistLine = (View)findViewById(R.id.artist_line);
                TextView artistText = (TextView)findViewById(R.id.artist_text);
                if ("".length() > 0) {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText("");
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingLabel != null) {
                        artistHeadingLabel.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                // Status comes from the cache service first; the playback state handling below may
                // overwrite it.
                updateCacheStatus(audioItem.getUri());
                // Duration is in seconds while positions are in milliseconds, so 90 seconds gives
                // a seek bar max of 90000; a zero duration leaves the old max and total time in
                // place.
                if (audioItem.getDuration() > 0) {
                    setTotalTime(TimeFormatter.formatSeconds(audioItem.getDuration()));
                    if (getSeekBar() != null) {
                        seekBar.setMax(audioItem.getDuration() * 1000);
                    }
                }
                // Saved position for this URI from the cache service; a live position from
                // setupSeekBar below replaces it when the track is playing.
                restoreSavedProgress(audioItem.getUri());
                updateGotoMenuItem();
                updateMenuItems();
                // Synchronize the player's state with the audio service
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());
                    PlaybackState playbackState = audioService.getPlaybackState();
                    if (playbackState == PlaybackState.Playing) {        
                        // Show the actual progress and duration of the item being played
                        setupSeekBar();
                        stopBlinking();
                        // The cache state is shown when it is known, with PLAYING only as the
                        // fallback; see resolveCacheState.
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            // Buffering is reported only for remote items with no cached copy,
                            // since cached files play without it.
                            if (item != null && item.isRemote()) {
                                // Check for streaming player (not yet downloaded)
                                if (cacheService == null || ! cacheService.isCached(item.getUri())) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                }
                String pageTitle = "Podcast (" + ActivityUtils.getTitle(this, titleResId) + ")";
            }
        }
    }
    
    /**
     * Setup the seek bar according to whether or not the current track is playing.
     */
    private void setupSeekBar() {
        // Always looks the view up again, and does nothing without a bound audio service. When the
        // service is prepared on this track, the seek bar shows its live position and duration;
        // otherwise it shows the saved progress from the cache service.
        seekBar = (SeekBar)findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack;
            if (audioService.isPrepared() && isCurrentTrack) {
                // Duration and position from the service are in milliseconds, the same unit as the
                // seek bar progress.
                seekBar.setMax(audioService.getDuration());
                int progress = audioService.getPosition();
                if (progress > 0) {
                    seekBar.setProgress(progress);
                    setCurrentTime(TimeFormatter.formatMillis(progress));
                } else {
                    seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int totalTime = audioService.getDuration();
                if (totalTime > 0) {
                    setTotalTime(TimeFormatter.formatMillis(totalTime));
                } else {
                    setTotalTime("0:00");
                }
                // Starts the one-second update loop in progressUpdater while playback runs.
                if (audioService.isPlaying()) {
                    // Keep the seek bar moving while playing
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Show the saved progress of the item, if any
                int savedProgress = 0;
                AudioItem item = null;
                if (playlist != null) {
                    item = playlist.getItem(currentTrack);
                }
                // Without the cache service or an item, only the bar is reset; the time text keeps
                // its value.
                if (cacheService != null && item != null) {
                    savedProgress = cacheService.getProgress(item.getUri());
                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        setCurrentTime(TimeFormatter.formatMillis(savedProgress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                } else {
                    seekBar.setProgress(0);
                }
            }
            // The listener is replaced on every call. User drags seek the service only when it is
            // on this track, but the position is always stored in the cache service, so a later
            // play starts from it.
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && audioService != null) {
                        boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack;
                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }
                        // Update the screen
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                        if (cacheService != null) {
                            cacheService.setProgress(getCurrentUri(), progress);
                        }
                    }
                }

                @Override public void onStartTrackingTouch(SeekBar seekBar) {}
                @Override public void onStopTrackingTouch(SeekBar seekBar) {}
            });
            // Synchronize the player's state with the audio service
            updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
        }
    }
    
    private String getCurrentUri() {
        // Returns "" when there is no playlist or no item at the current index. Callers that
        // compare URIs check for a non-empty value first, so "" never matches.
        AudioItem item = playlist != null ? playlist.getItem(currentTrack) : null;
        return item != null ? item.getUri() : "";
    }
    
    /**
     * Prefers the cache service's state and uses the given state only when that is NONE or the
     * service is unbound; for example, DOWNLOADED with fallback PLAYING gives DOWNLOADED, and NONE
     * with fallback STOPPED gives STOPPED.
     */
    private CacheState resolveCacheState(String uri, CacheState state) {
        CacheState cacheState = CacheState.NONE;
        if (cacheService != null) {
            cacheState = cacheService.getStatus(uri);
        }
        if (cacheState == CacheState.NONE) {
            cacheState = state;
        }
        return cacheState;
    }
    
    private ServiceConnection audioConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // The binder is cast to ServiceBinder, so the bound service must hand out that binder
            // type.
            audioService = (AudioService)binder.getService();
            if (audioService != null) {
                audioServiceBound = true;
                // Activate the controls and get the seek bar position
                setupSeekBar();
                // Three cases: a service with no playlist gets ours; a different playlist is
                // replaced only if it is not preparing, playing or paused; a matching one is
                // adopted as our playlist, so both share one instance with its current index and
                // state.
                if (playlist != null) {
                    Playlist activePlaylist = audioService.getPlaylist();
                    if (activePlaylist == null || activePlaylist.size() == 0) {
                        audioService.setPlaylist(playlist);
                        audioService.prepare();
                    } else if (! playlist.matches(activePlaylist)) {
                        // Never interrupt a playlist that is playing
                        if (activePlaylist.getPlaybackState() != PlaybackState.Preparing && activePlaylist.getPlaybackState() != PlaybackState.Playing && activePlaylist.getPlaybackState() != PlaybackState.Paused) {
                            audioService.setPlaylist(playlist);
                            audioService.prepare();
                        }
                    } else {
                        playlist = activePlaylist;
                    }
                    // Menus are rebuilt because the goto item depends on the service's playlist.
                    invalidateOptionsMenu();
                    // If the service is paused on the displayed track, the time text starts
                    // blinking just as a Paused broadcast would make it.
                    if (audioService != null && playlist.getCurrentIndex() == currentTrack) {
                        if (audioService.playbackState == PlaybackState.Paused) {
                            AudioItem currentItem = playlist.getCurrentItem();
                            boolean isActiveTrack = currentItem != null && currentItem.isSameItem(audioService.getCurrentItem());
                            if (isActiveTrack) {
                                startBlinking();
                            }
                        }
                    }
                } else {
                    // No playlist specified
                    if (audioService != null) {
                        // Get the playlist that was set
                        Playlist activePlaylist = audioService.getPlaylist();
                        if (activePlaylist != null && activePlaylist.size() > 0) {
                            // Something is playing, find out what it is
                            if (audioService.getPlayerType() == 2) {
                                // Check to ensure that this activity handles the playlist
                                String name = Podcast11547_Episode.this.getClass().getName();
                                if (name.equals(activePlaylist.getOwnerClassName()) || Podcast11547_Episode.this.getClass().getName().contains(activePlaylist.getOwnerName())) {
                                    playlist = activePlaylist;
                                    loadTrack(playlist.getCurrentIndex());
                                }
                            }
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            // audioServiceStarting is left as it is, so onStop still unbinds the connection.
            audioServiceBound = false;
            audioService = null;
        }
    };
    
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder service) {
            // We've bound to AudioCacheService, cast the IBinder and get the service instance
            ServiceBinder binder = (ServiceBinder) service;
            // cacheBound is set even if getService returns null, so onStop still unbinds.
            cacheService = (AudioCacheService)binder.getService();
            cacheBound = true;
            if (cacheService != null) {
                // Points the cache service at this screen's cache file, the same name onStop saves
                // to and the LOADED broadcast is checked against.
                cacheService.selectCacheFile("Podcast11547_cache.dat");
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(currentTrack);
                    if (audioItem != null) {
                        updateCacheStatus(audioItem.getUri());
                        boolean isCurrentTrack = false;
                        if (audioService != null) {
                            // Saved progress is restored only when the audio service is not on
                            // this track; otherwise the live position from setupSeekBar stays.
                            isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack;
                            if (! isCurrentTrack) {
                                restoreSavedProgress(audioItem.getUri());
                            }
                        } else {
                            restoreSavedProgress(audioItem.getUri());
                        }
                    }
                    // Menu visibility depends on cache state, which only now becomes readable.
                    updateMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            cacheBound = false;
            cacheService = null;
        }
    };
    
    /**
     * BlinkTimer runs the runnable built at the bottom of this class, which alternates the
     * visibility of the current time text.
     */
    private void startBlinking() {
        if (blinkTimer != null) {
            blinkTimer.start();
        }
    }
    
    /**
     * After stopping, the time text is forced visible so it is not left hidden mid-blink.
     */
    private void stopBlinking() {
        if (blinkTimer != null) {
            if (currentTimeText != null) {
                blinkTimer.stop();
                currentTimeText.setVisibility(View.VISIBLE);
            }
        }
    }
    
    /**
     * Clears the seek bar and time text to the start, for example when playback stops.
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
     * Refreshes the seek bar from the service position while playing or paused, and reposts itself
     * on the seek bar each second only while playing; pausing, stopping, unbinding or onStop
     * clearing seekBar ends the loop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (seekBar != null && audioService != null && (audioService.isPlaying() || audioService.isPaused())) {
                boolean isCurrentTrack = (playlist != null && playlist.isSamePlaylist(audioService.getPlaylist())) && audioService.getTrackIndex() == currentTrack;
                if (isCurrentTrack) {
                    int progress = audioService.getPosition();
                    if (progress > 0) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                if (audioService.isPlaying()) {
                    // Continue updating every second
                    seekBar.postDelayed(this, 1000);
                }
            }
        }
    };
    
    /**
     * The whole buttons area toggles between pause and play on click, and exactly one of the two
     * buttons is visible.
     */
    private void updatePlayPauseButtons(boolean isPlaying) {
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = (View)findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }
    
    /**
     * Changes only items whose visibility differs and invalidates the menu once at the end if
     * anything changed; FileDownloaderReceiver calls this on every progress broadcast, so the menu
     * is not rebuilt each time.
     */
    private void updateMenuItems() {
        boolean invalidated = false;
        if (cacheService != null && playlist != null) {
            String fromUri = getCurrentUri();
            AudioItem item = playlist.getItem(currentTrack);
            boolean onlineFile = item != null && item.isRemote() && ! cacheService.isCached(fromUri);
            if (downloadItem != null) {
                boolean menuItemVisible = downloadItem.isVisible();
                boolean itemVisible = onlineFile && canDownload(fromUri);
                if (menuItemVisible != itemVisible) {
                    downloadItem.setVisible(itemVisible);
                    invalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                boolean menuItemVisible = cancelDownloadItem.isVisible();
                // Cancel is shown here only while the state is DOWNLOADING.
                boolean itemVisible = onlineFile && (cacheService != null && cacheService.getStatus(fromUri) == CacheState.DOWNLOADING);
                if (menuItemVisible != itemVisible) {
                    cancelDownloadItem.setVisible(itemVisible);
                    invalidated = true;
                }
            }
            if (deleteItem != null) {
                boolean menuItemVisible = deleteItem.isVisible();
                boolean itemVisible = cacheService.isCached(getCurrentUri());
                if (menuItemVisible != itemVisible) {
                    deleteItem.setVisible(itemVisible);
                    invalidated = true;
                }
            }
        } else {
            // Hide the download/delete menu items
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    invalidated = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    invalidated = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(false);
                    invalidated = true;
                }
            }
        }
        if (invalidated) {
            invalidateOptionsMenu();
        }
    }
    
    /**
     * Show the goto current track item when the playlist's current track is not the displayed one
     */
    private void updateGotoMenuItem() {
        if (gotoTrackItem != null){
            boolean menuItemVisible = gotoTrackItem.isVisible();
            // Visible when the service holds this playlist and its current index is not the
            // displayed one; for example, displaying 3 while the playlist's current index is 7
            // shows it.
            boolean itemVisible = audioService != null && currentTrack != -1 && isPlaylistActive() && ! (playlist != null && playlist.getCurrentIndex() == currentTrack);
            if (menuItemVisible != itemVisible) {
                gotoTrackItem.setVisible(itemVisible);
                invalidateOptionsMenu();
            }
        }
    }

    /**
     * Update the status message
     */
    private void setStatusMessage(String message) {
        // Writes any text into the same status view that showCacheStatus uses, so the two
        // overwrite each other.
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            statusText.setText(message);
        }
    }

    /**
     * Update the cache status
     */
    private void updateCacheStatus(String fromUri) {
        // Nothing changes while the cache service is unbound.
        if (cacheService != null) {
            CacheState state = cacheService.getStatus(fromUri);
            showCacheStatus(state);
        }
    }
    
    /**
     * Show the status message on the UI
     */
    private void showCacheStatus(CacheState state) {
        if (statusText == null) {
            statusText = (TextView)findViewById(R.id.status_text);
        }
        if (statusText != null) {
            // STOPPED and READY clear the status line; every other state shows the label the enum
            // gives it.
            if (state == CacheState.STOPPED || state == CacheState.READY) {
                // Don't display it
                statusText.setText("");
            } else {
                statusText.setText(state.getLabel(this));
            }
        }
    }
    
    /**
     * Receives playback broadcasts from AudioService: state changes, position updates, track
     * changes and errors. NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.altaro.quranpak.extra.STATE");
                int playerType = intent.getIntExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 0);
                AudioItem currentItem = intent.getParcelableExtra("com.altaro.quranpak.extra.CURRENT_ITEM");
                // A broadcast counts for this screen only for player type 2, when the playlist's
                // current index is the displayed track and the sent item is the same as the
                // playlist's current item.
                boolean isCurrentTrack = playerType == 2 && playlist != null && currentItem != null &&
                    (playlist.getCurrentIndex() == currentTrack && currentItem.isSameItem(playlist.getCurrentItem()));
                if (isCurrentTrack) {
                    // The extra must name a PlaybackState constant; Enum.valueOf throws for a null
                    // or unknown name.
                    PlaybackState playbackState = PlaybackState.valueOf(state);
                    updatePlayPauseButtons(playbackState == PlaybackState.Playing);
                    if (playbackState == PlaybackState.Playing) {
                        setupSeekBar();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.PLAYING));
                    } else if (playbackState == PlaybackState.Paused) {
                        startBlinking();
                        showCacheStatus(CacheState.PAUSED);
                    } else if (playbackState == PlaybackState.Stopped) {
                        resetProgress();
                        stopBlinking();
                        showCacheStatus(resolveCacheState(getCurrentUri(), CacheState.STOPPED));
                    } else if (playbackState == PlaybackState.Preparing) {
                        stopBlinking();
                        if (playlist != null) {
                            AudioItem item = playlist.getItem(currentTrack);
                            if (item != null && item.isRemote()) {
                                // Check for streaming player (not yet downloaded)
                                if (cacheService == null || ! cacheService.isCached(item.getUri())) {
                                    setStatusMessage(getString(R.string.buffering));
                                }
                            }
                        }
                    }
                    // Once playing, the goto item may need hiding or showing, since the playlist's
                    // current index may have moved.
                    if (PlaybackState.valueOf(state) == PlaybackState.Playing) {
                        updateGotoMenuItem();
                    }
                } else {
                    // The state change is not for the displayed track: reset the controls
                    resetProgress();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.altaro.quranpak.broadcast.POSITION_CHANGED".equals(action)) {
                // Position updates apply only to the displayed file; the millisecond position also
                // goes to the cache service so it survives a restart.
                String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
                if (isCurrentFile(fileName)) {
                    int progress = intent.getIntExtra("com.altaro.quranpak.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(progress);
                        setCurrentTime(TimeFormatter.formatMillis(progress));
                    }
                    if (cacheService != null) {
                        cacheService.setProgress(fileName, progress);
                    }
                }
            } else if ("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Do nothing
            } else if ("com.altaro.quranpak.broadcast.TRACK_CHANGED".equals(action)) {
                // Follows the service to its new track, so the screen shows what is playing.
                int track = intent.getIntExtra("com.altaro.quranpak.extra.TRACK_INDEX", -1);
                if (track != currentTrack) {
                    // Show the track that the service switched to
                    loadTrack(track);
                }
            } else if ("com.altaro.quranpak.broadcast.ERROR".equals(action)) {
                // Errors are shown only while the audio service is bound.
                if (audioService != null) {
                    showCacheStatus(CacheState.ERROR);
                }
            }
        }
    };
    
    /**
     * Receives cache broadcasts; every case except LOADED first checks that the broadcast URI is
     * the displayed one.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Only the loading of this screen's own cache file refreshes the menu.
            if ("com.altaro.quranpak.AudioCache.broadcast.LOADED".equals(action)) {
                String cacheFileName = intent.getStringExtra("com.altaro.quranpak.extra.FILENAME");
                if (cacheFileName != null && cacheFileName.equals("Podcast11547_cache.dat")) {
                    updateMenuItems();
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        updateMenuItems();
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.DOWNLOADED".equals(action) ||
                "com.altaro.quranpak.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // Download finished or file already cached: the progress bar is hidden, then with
                // AUTOPLAY the cache state is set to PLAYING and a PLAY intent is sent, otherwise
                // the state is set to DOWNLOADED.
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setVisibility(View.GONE);
                        }
                        updateMenuItems();
                        // Start playback
                        boolean autoplay = intent.getBooleanExtra("com.altaro.quranpak.extra.AUTOPLAY", false);
                        if (autoplay) {
                            Intent audioIntent = new Intent("com.altaro.quranpak.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                            showCacheStatus(CacheState.PLAYING);
                            if (cacheService != null && fromUri != null && playlist != null) {
                                int currentPos = -1;
                                // currentPos stays -1 when the audio service is unbound; then only
                                // the status is stored and the saved position is left as it was.
                                if (audioService != null) {
                                    currentPos = audioService.getPosition();
                                }
                                if (currentPos != -1) {
                                    cacheService.setProgressStatus(fromUri, currentPos, CacheState.PLAYING);
                                } else {
                                    cacheService.setStatus(fromUri, CacheState.PLAYING);
                                }
                            }
                            audioIntent.putExtra("com.altaro.quranpak.extra.TRACK_INDEX", currentTrack);
                            audioIntent.putExtra("com.altaro.quranpak.extra.PLAYER_TYPE", 2);
                            startPlaybackService(audioIntent);
                        } else {
                            showCacheStatus(CacheState.DOWNLOADED);
                            if (cacheService != null && fromUri != null && playlist != null) {
                                int currentPos = -1;
                                if (audioService != null) {
                                    currentPos = audioService.getPosition();
                                }
                                if (currentPos != -1) {
                                    cacheService.setProgressStatus(fromUri, currentPos, CacheState.DOWNLOADED);
                                } else {
                                    cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        showCacheStatus(CacheState.CANCELLED);
                        updateMenuItems();
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                        if (errorMessage != null && errorMessage.length() > 0) {
                            setStatusMessage(context.getString(R.string.error_message, errorMessage));
                        } else {
                            showCacheStatus(CacheState.ERROR);
                        }
                        updateMenuItems();
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                String fileName = intent.getStringExtra("com.altaro.quranpak.extra.FILE");
                if (fileName != null && fileName.length() > 0) {
                    // An item's state changed
                    if (fileName.equals(getCurrentUri())) {
                        String stateStr = intent.getStringExtra("com.altaro.quranpak.extra.STATUS");
                        if (stateStr != null) {
                            // The STATUS extra must name a CacheState constant; valueOf throws
                            // otherwise.
                            CacheState state = CacheState.valueOf(stateStr);
                            showCacheStatus(state);
                            updateMenuItems();
                        }
                    }
                }
            } else if ("com.altaro.quranpak.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUri())) {
                        // Update the status
                        setStatusMessage(context.getString(R.string.status_deleted));
                        // The deleted message stays for 4500 ms, after which the status line shows
                        // the service's playing or paused state, or else the cache state.
                        if (handler != null) {
                            handler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    // Show the regular status again after the deleted message
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            showCacheStatus(CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            showCacheStatus(CacheState.PAUSED);
                                        } else if (cacheService != null) {
                                            showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                        }
                                    } else if (cacheService != null) {
                                        showCacheStatus(cacheService.getStatus(getCurrentUri()));
                                    }
                                    updateMenuItems();
                                }
                            }, 4500);
                        }
                        Toast.makeText(Podcast11547_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                    }
                }
            }
        }
    };
    
    /**
     * Receives download progress, cancellation and error broadcasts, each ignored unless its URI
     * is the displayed one.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    long progressBytes = intent.getLongExtra("com.altaro.quranpak.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.altaro.quranpak.extra.TOTAL_BYTES", 0L);
                    // With a known total, the status shows bytes so far out of the total and the
                    // progress bar is sized in units from TimeFormatter.toProgressUnits; the bar
                    // hides once progress reaches max. An unknown total of 0 shows only the bytes
                    // received.
                    if (totalBytes > 0) {
                        setStatusMessage(TimeFormatter.formatByteProgress(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        int progress = TimeFormatter.toProgressUnits(progressBytes);
                        int max = TimeFormatter.toProgressUnits(totalBytes);
                        if (downloadProgress == null) {
                            downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                        }
                        if (downloadProgress != null) {
                            downloadProgress.setMax(max);
                            downloadProgress.setProgress(progress);
                            downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
                        }
                    } else {
                        setStatusMessage(TimeFormatter.formatBytes(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    updateMenuItems();
                }
            } else if ("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    // A cancelled or failed download hides the progress bar and refreshes the menu
                    // so download can be offered again.
                    showCacheStatus(CacheState.CANCELLED);
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            } else if ("com.altaro.quranpak.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.altaro.quranpak.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && fromUri.equals(getCurrentUri())) {
                    String errorMessage = intent.getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        setStatusMessage(context.getString(R.string.error_message, errorMessage));
                    } else {
                        showCacheStatus(CacheState.ERROR);
                    }
                    if (downloadProgress == null) {
                        downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
                    }
                    if (downloadProgress != null) {
                        downloadProgress.setVisibility(View.GONE);
                    }
                    updateMenuItems();
                }
            }
        }
    };
    
    /**
     * Restore the saved seek bar progress for the applicable item.
     */
    private void restoreSavedProgress(String fromUri) {
        // Only a positive saved position is applied; 0 or an unbound cache service leaves the seek
        // bar as it is.
        if (cacheService != null) {
            int progress = cacheService.getProgress(fromUri);
            if (progress > 0 && getSeekBar() != null) {
                seekBar.setProgress(progress);
                setCurrentTime(TimeFormatter.formatMillis(progress));
            }
        }
    }
    
    /**
     * Both time setters look their view up once and do nothing if the layout lacks it.
     */
    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView)findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }
    
    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView)findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }
    
    /**
     * Tick action for blinking: each call flips blinkState and sets the current time text visible
     * or invisible, starting from invisible.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            if (currentTimeText != null) {
                if (blinkState) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkState = ! blinkState;
            }
        }
    });
}
