/*
 * Robolectric screen tests for Podcast11548, whose list is built from resources with no feed
 * fetch. setUp registers the remote episode through the shared start and the bundled asset by its
 * file descriptor. open is overridden so that each test using it waits for the cache's LOADED
 * broadcast. The tests cover the list as it first appears, the remote episode's long-press menu
 * and downloads, the bundled episode's player bar and options menu, the episode screen over both
 * episodes, and the info dialog for each.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.view.View;
import android.view.Window;
import android.widget.SeekBar;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * Podcast11548 lists its two episodes from its resources, with no feed: a remote one and one
 * bundled in the app's assets.
 */
@RunWith(RobolectricTestRunner.class)
public class Podcast11548Test extends PodcastScreens {
    /**
     * REMOTE is served by FeedServer, while ASSET is a path inside the app's assets.
     */
    static final String REMOTE = "http://localhost:8642/audio/podcast11548_episode1.wav";
    static final String ASSET = "Podcast11548/podcast_playlist_451293_454869_11548/podcast11548_episode2.wav";

    public Podcast11548Test() {
        super("11548");
    }

    @Before
    public void setUp() throws Exception {
        start(REMOTE);
        // The asset gets 60000 ms of media under its descriptor, and try-with-resources closes the
        // descriptor once the key is made.
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(ASSET)) {
            ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(asset), new ShadowMediaPlayer.MediaInfo(60000, 0));
        }
    }

    /** Opens the podcast once its cache has loaded, which the episodes' menus rest on. */
    @Override
    void open() throws Exception {
        super.open();
        host.await("com.altaro.quranpak.AudioCache.broadcast.LOADED");
    }

    @Test
    public void listsBothEpisodesAtOnceWithNoRefresh() throws Exception {
        // super.open skips the wait for the cache: both rows are there at once, and there is no
        // refresh item at all.
        super.open();
        assertEquals(2, adapter().getCount());
        assertEquals("Night Prayers", screen.getSupportActionBar().getTitle());
        assertEquals("Night Prayers - Episode 2", text(row(1), R.id.title));
        assertNull(options.findItem(R.id.refresh));
        // With nothing playing yet, going to the current track only shows a toast.
        click(R.id.goto_current_track);
        assertEquals("Nothing is playing from this podcast", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void longPressPlaysPausesStopsRewindsAndSharesTheRemoteEpisode() throws Exception {
        open();
        // The remote episode offers the same groups as a feed podcast's first row: group 14
        // streams it, and after two seconds 16 pauses, 18 rewinds to 0 and 17 stops.
        assertEquals(List.of(11, 12, 14, 4), groups(0));
        choose(0, 14);
        assertTrue(audio().isStreaming());
        assertEquals(R.drawable.indicator_playing, marker(0));
        idle(2000);
        assertEquals(List.of(12, 16, 17, 18, 4), groups(0));
        choose(0, 16);
        assertTrue(audio().isPaused());
        choose(0, 18);
        assertEquals(0, audio().getPosition());
        choose(0, 17);
        assertTrue(audio().isStopped());

        choose(0, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        // Here the share text is just the title and the URI, with nothing in parentheses between
        // them.
        assertEquals("Listening to Night Prayers - Episode 1 " + REMOTE, share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void downloadsTheRemoteEpisodeFromItsMenu() throws Exception {
        open();
        // The cycle leaves the local copy playing, so group 17 stops it before group 19 deletes
        // it; the test waits until the cache no longer holds the episode before the cancelled
        // download.
        downloadDeleteThenDownloadAndPlay(0);
        choose(0, 17);
        choose(0, 19);
        host.until(() -> !host.service(AudioCacheService.class).isCached(REMOTE));
        downloadThenCancel(0, REMOTE);
    }

    @Test
    public void theBundledEpisodePlaysFromTheAssetsAndOffersNoDownload() throws Exception {
        open();
        // The bundled row offers only groups 15 and 4, with nothing to download; group 15 plays it
        // locally as track 1.
        assertEquals(List.of(15, 4), groups(1));
        choose(1, 15);
        assertTrue(audio().isPlaying());
        assertTrue(audio().isPlayingLocal());
        assertEquals(1, audio().getTrackIndex());
        assertEquals(R.drawable.indicator_playing, marker(1));

        // From the bundled episode, prev and next move between tracks 0 and 1.
        tap(R.id.prev);
        assertEquals(0, audio().getTrackIndex());
        tap(R.id.next);
        assertEquals(1, audio().getTrackIndex());
        tap(R.id.pause);
        assertTrue(audio().isPaused());
        tap(R.id.play);
        assertTrue(audio().isPlaying());
        tap(R.id.stop);
        assertTrue(audio().isStopped());

        // The repeat box cycles as it does for the feed podcasts, and the options menu then sets
        // ALL_TRACKS directly.
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        click(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        // The bundled episode is still the current track after stop, so the episode screen opens
        // at TRACK_INDEX 1.
        click(R.id.goto_current_track);
        assertEquals(1, shadowOf(screen).getNextStartedActivity().getIntExtra("TRACK_INDEX", -1));
        click(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        click(R.id.about);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        click(R.id.rate);
        assertEquals("market://details?id=com.altaro.quranpak", shadowOf(host.app).getNextStartedActivity().getDataString());
    }

    @Test
    public void episodeScreenPlaysTheBundledEpisodeThenStreamsAndDownloadsTheRemoteOne() throws Exception {
        open();
        // Clicking row 1 opens the episode screen on the bundled episode, whose options menu hides
        // the download item.
        screen.getListView().performItemClick(row(1), 1, 1);
        host.run();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        ActivityController<Podcast11548_Episode> episodeController =
                Robolectric.buildActivity(Podcast11548_Episode.class, intent).setup();
        SherlockActivity episode = episodeController.get();
        host.run();
        View root = episode.findViewById(android.R.id.content);
        assertEquals("Night Prayers - Episode 2", text(root, R.id.title_text));
        assertEquals("2 of 2", text(root, R.id.track_text));
        assertEquals("Episode 2 of Night Prayers.", text(root, R.id.description_text));
        assertFalse(optionsMenu(episode).findItem(R.id.download).isVisible());

        // Play on the episode screen plays the asset locally; seeking to 30000 and rewinding to 0
        // work as they do for a streamed episode.
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio().isPlayingLocal());
        assertEquals(1, audio().getTrackIndex());
        idle(3000);
        SeekBar seekBar = (SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, audio().getPosition());
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(audio().isPaused());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.rewind));
        host.run();
        assertEquals(0, audio().getPosition());

        // A new intent for track 0 makes play stream the remote episode; a later intent for track
        // 1 leaves track 0 current, so going to it shows 1 of 2.
        episodeController.newIntent(new Intent(intent).putExtra("TRACK_INDEX", 0));
        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio().isStreaming());
        assertEquals(0, audio().getTrackIndex());
        episodeController.newIntent(new Intent(intent).putExtra("TRACK_INDEX", 1));
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.goto_current_track));
        assertEquals("1 of 2", text(root, R.id.track_text));
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.stop));
        host.run();
        assertTrue(audio().isStopped());

        // With download-and-play set and the screen restarted on track 0, play downloads the
        // remote episode slowly and then plays the local copy; delete, download and cancel follow
        // as in the feed podcasts' test.
        android.preference.PreferenceManager.getDefaultSharedPreferences(episode).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        episodeController.pause().stop().start().resume();
        host.run();
        FeedServer.slowMillisPerBlock = 400;
        episode.findViewById(R.id.play).performClick();
        host.until(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        host.until(() -> audio().isPlaying());
        assertTrue(audio().isPlayingLocal());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.delete));
        host.until(() -> text(root, R.id.status_text).equals("Deleted"));
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.download));
        host.until(() -> host.service(AudioCacheService.class).getStatus(REMOTE) == CacheItem.CacheState.DOWNLOADING);
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.cancel_download));
        host.await("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
        assertFalse(host.service(AudioCacheService.class).isCached(REMOTE));
    }

    @Test
    public void trackInfoShowsEachEpisodesTags() throws Exception {
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(REMOTE, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        // The transform names a descriptor source by its offset alone, not by the descriptor
        // object, so the key registered here and one made from a later opening of the same asset
        // can agree.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(ASSET)) {
            ShadowMediaMetadataRetriever.addMetadata(
                    DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()),
                    MediaMetadataRetriever.METADATA_KEY_ARTIST, "Imam");
        }
        String[] artists = {"Reciter", "Imam"};
        // Each pass reopens the screen and selects the group 6 info item with the row's position
        // as its id; episode 1 must show Reciter and episode 2 Imam.
        for (int position = 0; position < 2; position++) {
            open();
            int shown = ShadowDialog.getShownDialogs().size();
            screen.onContextItemSelected(new ContextMenuBuilder(screen).add(6, position, 0, "info"));
            // A progress dialog comes before the info dialog, so two new dialogs are awaited.
            host.until(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
            View info = ShadowDialog.getLatestDialog().getWindow().getDecorView();
            assertEquals("Night Prayers - Episode " + (position + 1), text(info, R.id.title_text));
            assertEquals(artists[position], text(info, R.id.artist_text));
        }
    }
}
