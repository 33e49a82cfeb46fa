package com.altaro.quranpak;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.io.File;
import java.io.IOException;

/**
 * Plays the tracks of the playlist it is given: a bundled asset from the playlist's assets
 * folder, the downloaded copy when the audio cache holds one, else the remote URI as a stream.
 * It keeps the current track and the playback state in that playlist, which the screens share,
 * and announces every change by broadcast.
 */
public class AudioService extends Service implements PlayerCallbacks {

    public enum PlaybackState { Stopped, Preparing, Playing, Paused }

    enum AudioFocus { NoFocusNoDuck, NoFocusCanDuck, Focused }

    private static final String EXTRA = "com.altaro.quranpak.extra.";
    private static final int NOTIFICATION_ID = 1;

    PlaybackState playbackState = PlaybackState.Stopped;
    PlayerWrapper player;
    AudioFocus audioFocus = AudioFocus.NoFocusNoDuck;
    AudioFocusHelper focusHelper;

    private Playlist playlist;
    private AudioItem currentItem = AudioItem.empty();
    private boolean streaming;
    private int playerType = 2;
    private boolean cacheEnabled;
    private AudioCacheService cache;
    private boolean cacheBindRequested;
    private boolean pausedForInterstitial;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private final Runnable positionUpdater = new Runnable() {
        @Override
        public void run() {
            if (playbackState == PlaybackState.Playing) {
                broadcast(new Intent("com.altaro.quranpak.broadcast.POSITION_CHANGED")
                        .putExtra(EXTRA + "SEEK_POSITION", getPosition())
                        .putExtra(EXTRA + "FILE", currentItem.getUri()));
                handler.postDelayed(this, 1000);
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = (AudioCacheService) ((ServiceBinder) binder).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        focusHelper = new AudioFocusHelper(this, new AudioManager.OnAudioFocusChangeListener() {
            @Override
            public void onAudioFocusChange(int change) {
                if (change == AudioManager.AUDIOFOCUS_GAIN) {
                    audioFocus = AudioFocus.Focused;
                } else if (change == AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK) {
                    audioFocus = AudioFocus.NoFocusCanDuck;
                } else {
                    audioFocus = AudioFocus.NoFocusNoDuck;
                    pause(false);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacks(positionUpdater);
        releasePlayer();
        focusHelper.abandonFocus();
        if (cacheBindRequested) {
            unbindService(cacheConnection);
        }
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return new ServiceBinder(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (getPlayAction().equals(action)) {
                startPlayback(intent);
            } else if (getPauseAction().equals(action)) {
                pause(true);
            } else if (getStopAction().equals(action)) {
                stop();
            } else if (getSkipAction().equals(action)) {
                skip();
            } else if (getRewindAction().equals(action)) {
                rewind();
            } else if ("com.altaro.quranpak.audio.action.URL".equals(action)) {
                playUrl(intent);
            } else if ("com.altaro.quranpak.audio.action.PAUSE_IF_PLAYING".equals(action)) {
                pauseIfPlaying();
            } else if ("com.altaro.quranpak.audio.action.PLAY_IF_PAUSED".equals(action)) {
                playIfPaused(intent);
            }
        }
        return START_NOT_STICKY;
    }

    // Actions ----------------------------------------------------------------------------------

    public String getPlayAction() {
        return "com.altaro.quranpak.audio.action.PLAY";
    }

    public String getPauseAction() {
        return "com.altaro.quranpak.audio.action.PAUSE";
    }

    public String getStopAction() {
        return "com.altaro.quranpak.audio.action.STOP";
    }

    /**
     * Moves to the next track.
     */
    public String getSkipAction() {
        return "com.altaro.quranpak.audio.action.SKIP";
    }

    /**
     * Moves to the previous track.
     */
    public String getRewindAction() {
        return "com.altaro.quranpak.audio.action.REWIND";
    }

    // Player set-up, for subclasses ----------------------------------------------------------------

    /**
     * The AudioAttributes usage the player is set up with.
     */
    int getSoundType() {
        return AudioAttributes.USAGE_MEDIA;
    }

    /**
     * The AudioAttributes content type: podcasts are speech.
     */
    int getMediaType() {
        return AudioAttributes.CONTENT_TYPE_SPEECH;
    }

    void requestFocus() {
        if (audioFocus != AudioFocus.Focused && focusHelper != null
                && focusHelper.requestFocus(AudioManager.AUDIOFOCUS_GAIN)) {
            audioFocus = AudioFocus.Focused;
        }
    }

    /**
     * Shows the playing or buffering state in the notification.
     */
    protected void onBufferingStart() {
        showNotification(getTitle() + " (" + getString(R.string.buffering) + ")");
    }

    protected void onBufferingEnd() {
        showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
    }

    /**
     * Marks the track playing in the audio cache.
     */
    protected void onPlaybackStart() {
        if (isCacheUsable()) {
            cache.setStatus(currentItem.getUri(),
                    streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
        }
    }

    /**
     * A finished track starts from the beginning next time.
     */
    protected void onPlaybackEnd() {
        if (isCacheUsable()) {
            cache.setProgressStatus(currentItem.getUri(), 0, CacheItem.CacheState.STOPPED);
        }
    }

    /**
     * Announces the new track's text once its source is set.
     */
    protected void onSourceReady(String url) {
        broadcast(new Intent("com.altaro.quranpak.broadcast.NOW_PLAYING_TEXT_CHANGED"));
    }

    protected void onSourceReadyWithOffset(String url, long start) {
        onSourceReady(url);
    }

    // Commands ---------------------------------------------------------------------------------

    /**
     * PLAY: plays TRACK_INDEX of the playlist from SEEK_TO, else from the position the cache
     * saved; without a valid TRACK_INDEX it plays the current track, or else the first. A paused
     * track resumes where it is.
     */
    void startPlayback(Intent intent) {
        playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
        int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
        if (playlist != null && !playlist.isValidIndex(index)) {
            index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
        }
        int seekTo = intent.getIntExtra(EXTRA + "SEEK_TO", -1);
        AudioItem item = playlist != null ? playlist.getItem(index) : null;
        if (item == null) {
            fail(getString(R.string.error_no_playlist));
            return;
        }
        if (item.isSameItem(currentItem) && player != null) {
            if (seekTo >= 0) {
                seekTo(seekTo);
            }
            if (playbackState == PlaybackState.Paused) {
                resume();
            }
            return;
        }
        if (seekTo < 0) {
            seekTo = savedPosition(item);
        }
        if (playlist.getCurrentIndex() != index) {
            playlist.setCurrentIndex(index);
            broadcast(new Intent("com.altaro.quranpak.broadcast.TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", index));
        }
        play(item, seekTo);
    }

    /**
     * Sets up the player for item and prepares it; it starts once prepared.
     */
    private void play(AudioItem item, int seekTo) {
        if (player != null) {
            saveState(CacheItem.CacheState.STOPPED);
            releasePlayer();
        }
        currentItem = item;
        player = new PlayerWrapper(this, getSoundType(), getMediaType());
        String source = item.getUri();
        try {
            if (item.isAsset()) {
                String folder = playlist != null ? playlist.getFolder() : null;
                if (folder != null && folder.length() > 0) {
                    source = folder + "/" + source;
                }
                player.setDataSource(getAssets().openFd(source));
                streaming = false;
            } else if (isCacheUsable() && cache.isCached(source) && new File(cache.getFilePath(source)).exists()) {
                source = cache.getFilePath(source);
                player.setDataSource(source);
                streaming = false;
            } else {
                player.setDataSource(source);
                streaming = item.isRemote();
            }
        } catch (IOException | RuntimeException ex) {
            releasePlayer();
            fail(getString(R.string.error_playing, item.getTitle()));
            return;
        }
        if (seekTo > 0) {
            onSourceReadyWithOffset(source, seekTo);
        } else {
            onSourceReady(source);
        }
        requestFocus();
        setPlaybackState(PlaybackState.Preparing);
        player.prepareAsync(seekTo);
    }

    /**
     * Starts a paused player, or lets one still preparing start once prepared.
     */
    private void resume() {
        requestFocus();
        player.start();
        if (player.isPlaying()) {
            setPlaybackState(PlaybackState.Playing);
            onPlaybackStart();
            updateProgress();
        } else {
            setPlaybackState(PlaybackState.Preparing);
        }
    }

    /**
     * @param byUser False when focus loss or an interstitial pauses, so PLAY_IF_PAUSED may resume.
     */
    void pause(boolean byUser) {
        if (byUser) {
            pausedForInterstitial = false;
        }
        if (player != null && player.canPerform(PlayerWrapper.Operation.PAUSE)
                && (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing)) {
            player.pause();
            handler.removeCallbacks(positionUpdater);
            setPlaybackState(PlaybackState.Paused);
            saveState(CacheItem.CacheState.PAUSED);
        }
    }

    void pauseIfPlaying() {
        if (playbackState == PlaybackState.Playing || playbackState == PlaybackState.Preparing) {
            pause(false);
            pausedForInterstitial = true;
        }
    }

    /**
     * Resumes only what pauseIfPlaying paused.
     */
    void playIfPaused(Intent intent) {
        if (pausedForInterstitial && playbackState == PlaybackState.Paused) {
            resume();
        }
        pausedForInterstitial = false;
    }

    /**
     * Stops the player; the playlist keeps its current track.
     */
    void stop() {
        if (player != null) {
            saveState(CacheItem.CacheState.STOPPED);
            releasePlayer();
        }
        handler.removeCallbacks(positionUpdater);
        pausedForInterstitial = false;
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        focusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocusNoDuck;
    }

    void skip() {
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.MANUAL)) {
            playCurrent();
        }
    }

    void rewind() {
        if (playlist != null && playlist.previous()) {
            playCurrent();
        }
    }

    private void playCurrent() {
        AudioItem item = playlist.getCurrentItem();
        broadcast(new Intent("com.altaro.quranpak.broadcast.TRACK_CHANGED")
                .putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
        play(item, savedPosition(item));
    }

    /**
     * URL: streams the intent's data URI, outside the playlist.
     */
    void playUrl(Intent intent) {
        String url = intent.getDataString();
        if (url != null) {
            if (playlist != null) {
                playlist.setCurrentIndex(-1);
            }
            play(new AudioItem(AudioItem.Type.STREAM, url, url, "", "", 0, "", ""), 0);
        }
    }

    public void seekTo(int millis) {
        if (player != null && (player.canPerform(PlayerWrapper.Operation.SEEK_TO) || playbackState == PlaybackState.Preparing)) {
            player.seekTo(millis);
            if (isCacheUsable()) {
                cache.setProgress(currentItem.getUri(), millis);
            }
            broadcast(new Intent("com.altaro.quranpak.broadcast.POSITION_CHANGED")
                    .putExtra(EXTRA + "SEEK_POSITION", millis)
                    .putExtra(EXTRA + "FILE", currentItem.getUri()));
        }
    }

    /**
     * Sets the state, keeps it in the playlist and broadcasts STATE_CHANGED.
     */
    void setPlaybackState(PlaybackState state) {
        playbackState = state;
        if (playlist != null) {
            playlist.setPlaybackState(state);
        }
        broadcastState();
    }

    void showNotification(String text) {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        Notification.Builder builder;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("playback",
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, "playback");
        } else {
            builder = new Notification.Builder(this);
        }
        startForeground(NOTIFICATION_ID, builder.setSmallIcon(android.R.drawable.ic_media_play)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(text)
                .setOngoing(true)
                .build());
    }

    /**
     * The current track's title.
     */
    String getTitle() {
        return currentItem.getTitle();
    }

    /**
     * Broadcasts POSITION_CHANGED now and every second while playing.
     */
    void updateProgress() {
        handler.removeCallbacks(positionUpdater);
        positionUpdater.run();
    }

    // Player events ----------------------------------------------------------------------------

    @Override
    public void onPrepared(MediaPlayer mediaPlayer) {
        if (player.isPlaying()) {
            setPlaybackState(PlaybackState.Playing);
            showNotification(getTitle() + " (" + getString(R.string.audio_notification_playing) + ")");
            onPlaybackStart();
            updateProgress();
        } else {
            setPlaybackState(PlaybackState.Paused);
        }
    }

    /**
     * Moves on by the playlist's repeat mode; past the end of the list it stops.
     */
    @Override
    public void onCompletion(MediaPlayer mediaPlayer) {
        onPlaybackEnd();
        releasePlayer();
        if (playlist != null && playlist.moveToNext(Playlist.AdvanceMode.AUTOMATIC)) {
            playCurrent();
        } else {
            stop();
        }
    }

    @Override
    public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
        releasePlayer();
        fail(getString(R.string.error_playing, currentItem.getTitle()));
        return true;
    }

    @Override
    public boolean onInfo(MediaPlayer mediaPlayer, int what, int extra) {
        if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
            onBufferingStart();
        } else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
            onBufferingEnd();
        }
        return false;
    }

    // Screen API -------------------------------------------------------------------------------

    public Playlist getPlaylist() {
        return playlist;
    }

    /**
     * Takes the playlist without touching playback; prepare then brings it in line.
     */
    public void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
    }

    /**
     * Brings the playlist in line with the player: the track being played becomes its current
     * track and it takes the playback state; a playlist without that track shows Stopped.
     */
    public void prepare() {
        if (playlist != null) {
            int index = playlist.getCurrentIndex();
            if (!currentItem.isSameItem(playlist.getItem(index))) {
                index = playlist.indexOfUri(currentItem.getUri());
                if (index != -1) {
                    playlist.setCurrentIndex(index);
                }
            }
            playlist.setPlaybackState(index != -1 ? playbackState : PlaybackState.Stopped);
        }
        if (playbackState == PlaybackState.Playing) {
            updateProgress();
        }
    }

    /**
     * Lets the service play downloaded copies and keep positions and states in the audio cache,
     * then announces the state again so screens can match it.
     */
    public void setCacheEnabled(boolean enabled) {
        cacheEnabled = enabled;
        if (enabled && !cacheBindRequested) {
            cacheBindRequested = true;
            bindService(new Intent("com.altaro.quranpak.AudioCache.action.START", null, this, AudioCacheService.class),
                    cacheConnection, Context.BIND_AUTO_CREATE);
        }
        broadcastState();
    }

    public PlaybackState getPlaybackState() {
        return playbackState;
    }

    public boolean isPlaying() {
        return playbackState == PlaybackState.Playing;
    }

    public boolean isPaused() {
        return playbackState == PlaybackState.Paused;
    }

    public boolean isStopped() {
        return playbackState == PlaybackState.Stopped;
    }

    public boolean isPreparing() {
        return playbackState == PlaybackState.Preparing;
    }

    /**
     * A track is loaded in the player, so its duration and position are known.
     */
    public boolean isPrepared() {
        return player != null && player.canPerform(PlayerWrapper.Operation.GET_POSITION);
    }

    /**
     * A track is loaded or loading.
     */
    public boolean isActive() {
        return playbackState != PlaybackState.Stopped;
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getPosition() {
        return isPrepared() ? player.getCurrentPosition() : -1;
    }

    /**
     * Milliseconds, or -1 while no track is prepared.
     */
    public int getDuration() {
        return isPrepared() ? player.getDuration() : -1;
    }

    /**
     * The track in the player; the empty item when there is none.
     */
    public AudioItem getCurrentItem() {
        return currentItem;
    }

    public int getTrackIndex() {
        return playlist != null ? playlist.getCurrentIndex() : -1;
    }

    /**
     * The track comes over the network.
     */
    public boolean isStreaming() {
        return player != null && streaming;
    }

    /**
     * The track comes from the device: a downloaded copy, a bundled asset or a local file.
     */
    public boolean isPlayingLocal() {
        return player != null && !streaming;
    }

    /**
     * The PLAYER_TYPE of the last PLAY.
     */
    public int getPlayerType() {
        return playerType;
    }

    public Playlist.ShuffleMode getShuffleMode() {
        return playlist != null ? playlist.getShuffleMode() : Playlist.ShuffleMode.SEQUENTIAL;
    }

    public Playlist.RepeatMode getRepeatMode() {
        return playlist != null ? playlist.getRepeatMode() : Playlist.RepeatMode.OFF;
    }

    public void setRepeatMode(Playlist.RepeatMode mode) {
        if (playlist != null) {
            playlist.setRepeatMode(mode);
        }
    }

    public int[] getPlayOrder() {
        return playlist != null ? playlist.getPlayOrder() : new int[0];
    }

    /**
     * The current track's title, or the no_track text.
     */
    public String getNowPlayingText() {
        return isActive() ? getTitle() : getString(R.string.no_track);
    }

    // Helpers ----------------------------------------------------------------------------------

    private boolean isCacheUsable() {
        return cacheEnabled && cache != null;
    }

    /**
     * Where the cache says the track was left; 0 when it has no position or the track is live.
     */
    private int savedPosition(AudioItem item) {
        return isCacheUsable() && !item.isLiveStream() ? Math.max(cache.getProgress(item.getUri()), 0) : 0;
    }

    /**
     * Keeps the track's position and state in the cache.
     */
    private void saveState(CacheItem.CacheState state) {
        if (isCacheUsable() && !currentItem.isDisabled() && !currentItem.isLiveStream()) {
            int position = getPosition();
            cache.setProgressStatus(currentItem.getUri(),
                    position >= 0 ? position : cache.getProgress(currentItem.getUri()), state);
        }
    }

    private void releasePlayer() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    private void fail(String message) {
        handler.removeCallbacks(positionUpdater);
        setPlaybackState(PlaybackState.Stopped);
        stopForeground(true);
        focusHelper.abandonFocus();
        audioFocus = AudioFocus.NoFocusNoDuck;
        broadcast(new Intent("com.altaro.quranpak.broadcast.ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
    }

    private void broadcastState() {
        broadcast(new Intent("com.altaro.quranpak.broadcast.STATE_CHANGED")
                .putExtra(EXTRA + "STATE", playbackState.name())
                .putExtra(EXTRA + "PLAYER_TYPE", playerType)
                .putExtra(EXTRA + "CURRENT_ITEM", currentItem));
    }

    private void broadcast(Intent intent) {
        sendBroadcast(intent.setPackage(getPackageName()).addCategory(Intent.CATEGORY_DEFAULT));
    }
}
