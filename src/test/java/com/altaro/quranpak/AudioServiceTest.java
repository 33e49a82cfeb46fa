/*
 * Robolectric tests of AudioService playback driven by start intents, with ShadowMediaPlayer in
 * place of the real player and AudioCacheService tracking each episode's cache state. setUp
 * registers 3000 ms of media for each source the tests use and builds a three-track playlist:
 * remote, asset, remote. It hands the playlist to the service, prepares it and turns caching on.
 * The tests then check state broadcasts, cache states, the chosen data source, seeking, repeat
 * modes, error reporting, and the same controls through SoundboardService.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
    static final String AUDIO = "com.altaro.quranpak.audio.action.";
    static final String B = "com.altaro.quranpak.broadcast.";
    static final String X = "com.altaro.quranpak.extra.";
    static final String ONE = "http://localhost:8642/audio/podcast11548_episode1.wav";
    static final String THREE = "http://localhost:8642/audio/podcast11543_episode1.wav";
    private final Host host = new Host(AudioCacheService.class, AudioService.class);
    /**
     * Each MediaPlayer created during a test is recorded here, so tests can read the data source
     * the service set.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private AudioService service;
    private AudioCacheService cache;
    private Playlist playlist;

    @Before
    public void setUp() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Each source gets 3000 ms of media, so idling 3000 ms later plays a track to its end.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ONE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(THREE), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // The asset track is registered by file descriptor, opened from the same folder and name
        // the playlist gives track 1.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(
                "Podcast11548/podcast_playlist_451293_454869_11548/podcast11548_episode2.wav")) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new ShadowMediaPlayer.MediaInfo(3000, 0));
        }
        playlist = new Playlist.PlaylistBuilder("Podcast11548/podcast_playlist_451293_454869_11548", "Night")
                .setTracks(List.of(
                        new AudioItem(AudioItem.Type.REMOTE, ONE, "One", "", "", 3, "", ""),
                        new AudioItem(AudioItem.Type.ASSET, "podcast11548_episode2.wav", "Two", "", "", 3, "", ""),
                        new AudioItem(AudioItem.Type.REMOTE, THREE, "Three", "", "", 3, "", "")))
                .build();
        cache = host.service(AudioCacheService.class);
        service = host.service(AudioService.class);
        // The playlist, prepare and cache flag are set before the host runs, so each test starts
        // with a prepared service.
        service.setPlaylist(playlist);
        service.prepare();
        service.setCacheEnabled(true);
        host.run();
    }

    /**
     * Starts the service with the given action and extras, then calls host.run() before the test
     * asserts.
     */
    private void send(String action, Intent extras) {
        host.app.startService(extras.setAction(action).setClass(host.app, AudioService.class));
        host.run();
    }

    private void play(int index) {
        send(AUDIO + "PLAY", new Intent().putExtra(X + "TRACK_INDEX", index).putExtra(X + "PLAYER_TYPE", 2));
    }

    private List<String> states() {
        return host.broadcasts(B + "STATE_CHANGED").stream().map(i -> i.getStringExtra(X + "STATE")).collect(Collectors.toList());
    }

    private void clear() {
        shadowOf(host.app).clearBroadcastIntents();
    }

    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void playStreamsARemoteEpisode() {
        clear();
        play(0);
        // A remote track with no downloaded copy is prepared and then played by streaming, with
        // its cache state set to STREAMING.
        assertEquals(List.of("Preparing", "Playing"), states());
        assertTrue(service.isStreaming());
        assertEquals(CacheItem.CacheState.STREAMING, cache.getStatus(ONE));
        assertEquals(AudioService.PlaybackState.Playing, playlist.getPlaybackState());
        // The foreground notification names the track and its state, and playback requests full
        // audio focus.
        assertEquals("One (playing)", shadowOf(shadowOf(service).getLastForegroundNotification()).getContentText());
        assertEquals(android.media.AudioManager.AUDIOFOCUS_GAIN,
                shadowOf((android.media.AudioManager) host.app.getSystemService(android.content.Context.AUDIO_SERVICE))
                        .getLastAudioFocusRequest().durationHint);
        assertEquals("One", ((AudioItem) host.broadcast(B + "STATE_CHANGED").getParcelableExtra(X + "CURRENT_ITEM")).getTitle());
        // After a second of playback a POSITION_CHANGED broadcast carries the file and a position
        // of at least 1000 ms.
        idle(1000);
        Intent position = host.broadcast(B + "POSITION_CHANGED");
        assertEquals(ONE, position.getStringExtra(X + "FILE"));
        assertTrue(position.getIntExtra(X + "SEEK_POSITION", 0) >= 1000);
    }

    @Test
    public void playUsesTheDownloadedCopyOrTheAsset() throws Exception {
        File copy = new File(host.app.getCacheDir(), "one.wav");
        Files.write(copy.toPath(), new byte[] {1});
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(copy.getPath()), new ShadowMediaPlayer.MediaInfo(3000, 0));
        // Marking the URI downloaded with a local path makes play(0) use that file as data source
        // and report PLAYING instead of STREAMING.
        cache.setFilePath(ONE, copy.getPath());
        cache.setDownloaded(ONE, true);
        play(0);
        assertEquals(DataSource.toDataSource(copy.getPath()), players.get(0).getDataSource());
        assertTrue(service.isPlayingLocal());
        assertEquals(CacheItem.CacheState.PLAYING, cache.getStatus(ONE));

        // Track 1 is an asset, which also counts as local playback.
        play(1);
        assertTrue(service.isPlaying());
        assertTrue(service.isPlayingLocal());
        assertEquals(1, service.getTrackIndex());
    }

    @Test
    public void pauseResumeStopAndSeek() {
        play(0);
        clear();
        send(AUDIO + "PAUSE", new Intent());
        assertTrue(service.isPaused());
        assertEquals(CacheItem.CacheState.PAUSED, cache.getStatus(ONE));
        // Playing the paused current track resumes it: the states recorded after clear() are
        // Paused and Playing, with no Preparing.
        play(0);
        service.seekTo(2000);
        host.run();
        assertEquals(2000, host.broadcast(B + "POSITION_CHANGED").getIntExtra(X + "SEEK_POSITION", 0));
        assertEquals(2000, service.getPosition());
        send(AUDIO + "STOP", new Intent());
        assertEquals(List.of("Paused", "Playing", "Stopped"), states());
        // Stop leaves no position (-1) but keeps the current index at 0.
        assertEquals(-1, service.getPosition());
        assertEquals(0, playlist.getCurrentIndex());

        play(0);
        send(AUDIO + "PAUSE_IF_PLAYING", new Intent());
        assertTrue(service.isPaused());
        send(AUDIO + "PLAY_IF_PAUSED", new Intent());
        assertTrue(service.isPlaying());
        send(AUDIO + "PAUSE", new Intent());
        // PLAY_IF_PAUSED after an explicit PAUSE leaves playback paused, unlike after
        // PAUSE_IF_PLAYING above.
        send(AUDIO + "PLAY_IF_PAUSED", new Intent());
        assertTrue(service.isPaused());
    }

    @Test
    public void nextPreviousAndTheEndOfATrackFollowTheRepeatMode() {
        play(0);
        // Skip and rewind use the actions the service names, and the skip announces the new index
        // in TRACK_CHANGED.
        send(service.getSkipAction(), new Intent());
        assertEquals(1, host.broadcast(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        send(service.getRewindAction(), new Intent());
        assertEquals(0, service.getTrackIndex());

        // Idling 3000 ms plays track 0 to its end; with the initial repeat mode playback moves on
        // to track 1.
        idle(3000);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
        // ONE_TRACK replays the same track at its end.
        idle(3000);
        assertEquals(1, service.getTrackIndex());
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
        play(2);
        // ALL_TRACKS wraps from the last track, index 2, back to 0.
        idle(3000);
        assertEquals(0, host.broadcast(B + "TRACK_CHANGED").getIntExtra(X + "TRACK_INDEX", -1));
        assertTrue(service.isPlaying());

        service.setRepeatMode(Playlist.RepeatMode.OFF);
        play(2);
        // With OFF, the end of the last track stops playback and keeps index 2 current.
        idle(3000);
        assertTrue(service.isStopped());
        assertEquals(2, playlist.getCurrentIndex());
    }

    @Test
    public void aSourceThatFailsReportsAnError() {
        ShadowMediaPlayer.MediaInfo failing = new ShadowMediaPlayer.MediaInfo(3000, 0);
        // An error scheduled 500 ms into Three is reported with the track title, stops playback
        // and ends the foreground state.
        failing.scheduleErrorAtOffset(500, MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(THREE), failing);
        play(2);
        idle(500);
        assertEquals("Unable to play Three", host.broadcast(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertTrue(service.isStopped());
        assertTrue(shadowOf(service).isForegroundStopped());

        clear();
        // A data source that throws when set fails before preparing, so Stopped is the only state
        // broadcast.
        ShadowMediaPlayer.addException(DataSource.toDataSource(ONE), new java.io.IOException("no"));
        play(0);
        assertEquals("Unable to play One", host.broadcast(B + "ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertEquals(List.of("Stopped"), states());
    }

    @Test
    public void soundboardIntentsDriveTheSamePlayback() {
        // SoundboardService runs under its own Host but is started through the same application
        // and reuses the playlist.
        Host board = new Host(SoundboardService.class);
        SoundboardService soundboard = board.service(SoundboardService.class);
        soundboard.setPlaylist(playlist);
        String sb = "com.altaro.quranpak.soundboard.action.";
        Intent play = new Intent(sb + "PLAY", null, host.app, SoundboardService.class).putExtra(X + "TRACK_INDEX", 0);
        host.app.startService(play);
        board.run();
        assertTrue(soundboard.isPlaying());
        idle(1500);
        host.app.startService(play);
        board.run();
        // A second PLAY of the playing track after 1500 ms starts it over, so the position falls
        // below 1500.
        assertTrue(soundboard.getPosition() < 1500);
        for (String action : new String[] {"PAUSE_IF_PLAYING", "PLAY_IF_PAUSED", "SKIP", "REWIND", "PAUSE"}) {
            host.app.startService(new Intent(sb + action, null, host.app, SoundboardService.class));
            board.run();
        }
        // SKIP then REWIND return to track 0, and the closing PAUSE leaves it paused.
        assertTrue(soundboard.isPaused());
        assertEquals(0, soundboard.getTrackIndex());
        // The URL action plays the URI given as intent data.
        host.app.startService(new Intent(sb + "URL", android.net.Uri.parse(THREE), host.app, SoundboardService.class));
        board.run();
        assertTrue(soundboard.isPlaying());
        assertEquals(THREE, soundboard.getCurrentItem().getUri());
        host.app.startService(new Intent(sb + "STOP", null, host.app, SoundboardService.class));
        board.run();
        assertTrue(soundboard.isStopped());
    }
}
