/*
 * Robolectric screen tests run once for each of five podcasts that read a feed. Each test opens
 * the podcast's list screen through PodcastScreens against FeedServer and waits on Host for the
 * services' work. The constructor derives the two episode URIs from the podcast number, and setUp
 * registers both before every test. The tests cover the first load and the later load from the
 * saved copy, refresh, the long-press menu, downloads, the player bar and options menu, the
 * episode screen, the track info dialog, a server outage, and the About and Rate items.
 * FeedServer.slowMillisPerBlock is raised wherever a test must see loading or downloading while it
 * is still under way.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.view.Menu;
import android.view.View;
import android.view.Window;

import com.actionbarsherlock.app.SherlockActivity;
import com.android.internal.view.menu.ContextMenuBuilder;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/**
 * The podcasts' shared jobs, run for each podcast that reads a feed: its number, its title, and
 * what its share text puts between the episode's title and its URI.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class Podcast11543Test extends PodcastScreens {
    /**
     * The name pattern gives each run its podcast number, such as Podcast11543; each row holds the
     * number, the title and the share piece, in constructor order.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "Podcast{0}")
    public static Collection<Object[]> podcasts() {
        // 11544's share piece puts its two parts in the other order, which the share assertion
        // checks.
        return Arrays.asList(new Object[][] {
            {"11543", "Morning Recitations", "Part 2, Podcast 11543, "},
            {"11544", "Tafsir Talks", "Podcast 11544, Part 2, "},
            {"11545", "Stories of the Prophets", "Part 2, Podcast 11545, "},
            {"11546", "Arabic for Beginners", "Part 2, Podcast 11546, "},
            {"11547", "Friday Reminders", "Part 2, Podcast 11547, "},
        });
    }

    private final String title;
    private final String shareDetails;
    private final String one;
    private final String two;

    public Podcast11543Test(String podcast, String title, String shareDetails) {
        super(podcast);
        this.title = title;
        this.shareDetails = shareDetails;
        // Both episode URIs are built from the podcast number on FeedServer's port, so each
        // parameter row gets its own pair.
        one = "http://localhost:8642/audio/podcast" + podcast + "_episode1.wav";
        two = "http://localhost:8642/audio/podcast" + podcast + "_episode2.wav";
    }

    @Before
    public void setUp() throws Exception {
        // Registers media for both remote episodes and for their cache paths, so either episode
        // can be prepared both as a stream and as a downloaded file.
        start(one, two);
    }

    @Test
    public void opensThePodcastFromItsFeedThenFromItsSavedCopy() throws Exception {
        // Slowing the feed keeps loading under way long enough for the refresh item's action view
        // to be seen before the rows arrive.
        FeedServer.slowMillisPerBlock = 300;
        open();
        host.until(() -> options.findItem(R.id.refresh).getActionView() != null);
        awaitRows(2);
        // Once both rows are in, the refresh item no longer shows an action view.
        assertNull(options.findItem(R.id.refresh).getActionView());
        assertEquals(title, screen.getSupportActionBar().getTitle());
        assertEquals(title + " - Episode 1", text(row(0), R.id.title));
        assertEquals("0:01 - Episode 2 of " + title + ".", text(row(1), R.id.description));
        // The screen is torn down and the host run, so the saved copy is left for the second open.
        controller.pause().stop().destroy();
        host.run();

        open();
        awaitRows(2);
        // A single request in all shows that the second open read the saved copy and did not fetch
        // the feed again.
        assertEquals(1, FeedServer.requestCount("/podcast" + podcast + ".rss"));
    }

    @Test
    public void refreshFetchesTheFeedAgain() throws Exception {
        open();
        awaitRows(2);
        // The stubbed feed is read from disk, and a third episode is spliced in before the first
        // <item>, so after the refresh it becomes row 0.
        String feed = new String(Files.readAllBytes(Paths.get("stubs/feeds/podcast" + podcast + ".rss")), "UTF-8");
        FeedServer.override("/podcast" + podcast + ".rss", 200, "application/rss+xml", feed.replaceFirst("<item>",
                "<item><title>" + title + " - Episode 3</title><enclosure url=\"audio/podcast" + podcast + "_episode3.wav\" type=\"audio/wav\"/></item>\n    <item>"));
        click(R.id.refresh);
        awaitRows(3);
        assertEquals(title + " - Episode 3", text(row(0), R.id.title));
        // The second request is the refresh's fetch.
        assertEquals(2, FeedServer.requestCount("/podcast" + podcast + ".rss"));
    }

    @Test
    public void longPressPlaysPausesStopsRewindsAndShares() throws Exception {
        open();
        awaitRows(2);
        // Before playback, row 0's context menu holds groups 11, 12, 14 and 4; the assertions show
        // that choosing group 14 starts streaming the row.
        assertEquals(List.of(11, 12, 14, 4), groups(0));
        choose(0, 14);
        assertTrue(audio().isStreaming());
        assertEquals(R.drawable.indicator_playing, marker(0));
        // Only the playing row shows a marker; marker gives 0 for row 1, where the marker is
        // hidden.
        assertEquals(0, marker(1));

        // After two seconds of playback, the current row's menu becomes groups 12, 16, 17, 18 and
        // 4, and the other row gets no group 16.
        idle(2000);
        assertEquals(List.of(12, 16, 17, 18, 4), groups(0));
        assertFalse(groups(1).contains(16));
        // Groups 16, 18 and 17 are chosen in turn, and the assertions show a pause, a position of
        // 0 and a stop; a stopped current track keeps the current-track marker.
        choose(0, 16);
        assertTrue(audio().isPaused());
        assertEquals(R.drawable.indicator_paused, marker(0));
        choose(0, 18);
        assertEquals(0, audio().getPosition());
        choose(0, 17);
        assertTrue(audio().isStopped());
        assertEquals(R.drawable.indicator_current_track, marker(0));

        // Group 4 on row 1 starts a send intent whose text names episode 2, puts this podcast's
        // share piece inside the parentheses and ends with the episode URI.
        choose(1, 4);
        Intent share = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        String text = share.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.startsWith("Listening to " + title + " - Episode 2 (" + shareDetails));
        assertTrue(text, text.endsWith(") " + two));
    }

    @Test
    public void downloadsFromTheEpisodeMenu() throws Exception {
        open();
        awaitRows(2);
        // Row 0 goes through the full download, delete and replay cycle; row 1 is then downloaded
        // slowly and cancelled.
        downloadDeleteThenDownloadAndPlay(0);
        downloadThenCancel(1, two);
    }

    @Test
    public void playerBarAndOptionsMenu() throws Exception {
        open();
        awaitRows(2);
        // The player bar works on the service's playlist: play starts track 0, and next and prev
        // move between 0 and 1.
        tap(R.id.play);
        assertTrue(audio().isPlaying());
        assertEquals(0, audio().getTrackIndex());
        tap(R.id.next);
        assertEquals(1, audio().getTrackIndex());
        tap(R.id.prev);
        assertEquals(0, audio().getTrackIndex());
        tap(R.id.pause);
        assertTrue(audio().isPaused());
        tap(R.id.stop);
        assertTrue(audio().isStopped());

        // Each tap of the repeat box moves OFF to ONE_TRACK, then ALL_TRACKS, then back to OFF,
        // with a toast for the single-episode mode; the options menu items then set a mode
        // directly.
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.ONE_TRACK, audio().getRepeatMode());
        assertEquals("Repeating this episode", ShadowToast.getTextOfLatestToast());
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        tap(R.id.indicator_repeat_box);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());
        click(R.id.repeat_mode_all);
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio().getRepeatMode());
        click(R.id.repeat_mode_off);
        assertEquals(Playlist.RepeatMode.OFF, audio().getRepeatMode());

        // Streaming row 1 makes it the current track, so going to the current track starts this
        // podcast's episode screen with TRACK_INDEX 1.
        choose(1, 14);
        click(R.id.goto_current_track);
        Intent episode = shadowOf(screen).getNextStartedActivity();
        assertEquals("com.altaro.quranpak.Podcast" + podcast + "_Episode", episode.getComponent().getClassName());
        assertEquals(1, episode.getIntExtra("TRACK_INDEX", -1));
        click(R.id.stop);
        assertTrue(audio().isStopped());
        click(R.id.preferences);
        assertEquals(PodcastPreferences.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void episodeScreenShowsAndPlaysTheEpisode() throws Exception {
        open();
        awaitRows(2);
        // The item click starts no activity until host.run lets the pending work finish.
        screen.getListView().performItemClick(row(0), 0, 0);
        assertNull(shadowOf(screen).peekNextStartedActivity());
        host.run();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // The episode screen's class differs for each podcast, so it is loaded by the name in the
        // intent and built with that intent.
        @SuppressWarnings("unchecked")
        ActivityController<SherlockActivity> episodeController = org.robolectric.Robolectric.buildActivity(
                (Class<SherlockActivity>) Class.forName(intent.getComponent().getClassName()), intent).setup();
        SherlockActivity episode = episodeController.get();
        host.run();
        View root = episode.findViewById(android.R.id.content);
        assertEquals(title + " - Episode 1", text(root, R.id.title_text));
        assertEquals("1 of 2", text(root, R.id.track_text));
        assertEquals("Episode 1 of " + title + ".", text(root, R.id.description_text));
        assertFalse(text(root, R.id.date_text).isEmpty());
        assertEquals(title, episode.getSupportActionBar().getTitle());

        episode.findViewById(R.id.play).performClick();
        host.run();
        assertTrue(audio().isStreaming());
        assertEquals("Streaming", text(root, R.id.status_text));
        // Three seconds of playback pass first; the seek bar's listener is then called as a user
        // change to 30000, and the service's position follows it.
        idle(3000);
        android.widget.SeekBar seekBar = (android.widget.SeekBar) episode.findViewById(R.id.seekbar);
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        host.run();
        assertEquals(30000, audio().getPosition());
        episode.findViewById(R.id.pause).performClick();
        host.run();
        assertTrue(audio().isPaused());
        // A freshly built options menu reflects the paused state; rewind takes the position back
        // to 0 and stop stops the service.
        Menu menu = optionsMenu(episode);
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.rewind));
        host.run();
        assertEquals(0, audio().getPosition());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.stop));
        host.run();
        assertTrue(audio().isStopped());

        // Download and play, as the preference asks, shows the download's progress first.
        android.preference.PreferenceManager.getDefaultSharedPreferences(episode).edit()
                .putString("DEFAULT_PLAY_MODE", "DOWNLOAD_AND_PLAY").commit();
        // The screen is switched to episode 2 and taken through pause, stop, start and resume
        // before play, which then downloads before playing as the preference asks.
        episodeController.newIntent(new Intent(intent).putExtra("TRACK_INDEX", 1));
        episodeController.pause().stop().start().resume();
        host.run();
        // A slowed download keeps the progress bar and the Downloading status on long enough to
        // check before the local file starts playing.
        FeedServer.slowMillisPerBlock = 400;
        episode.findViewById(R.id.play).performClick();
        host.until(() -> episode.findViewById(R.id.download_progress).getVisibility() == View.VISIBLE);
        assertTrue(text(root, R.id.status_text).startsWith("Downloading"));
        host.until(() -> audio().isPlaying());
        assertTrue(audio().isPlayingLocal());
        assertEquals(1, audio().getTrackIndex());

        menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.delete).isVisible());
        // Delete is offered for the downloaded episode; after it, download is chosen and then
        // cancelled once the cache reports DOWNLOADING, and after the CANCELLED broadcast the file
        // is not cached.
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.delete));
        host.until(() -> text(root, R.id.status_text).equals("Deleted"));
        menu = optionsMenu(episode);
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.download));
        host.until(() -> host.service(AudioCacheService.class).getStatus(two) == CacheItem.CacheState.DOWNLOADING);
        assertTrue(optionsMenu(episode).findItem(R.id.cancel_download).isVisible());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, optionsMenu(episode).findItem(R.id.cancel_download));
        host.await("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
        assertFalse(host.service(AudioCacheService.class).isCached(two));

        // With episode 1 on screen while episode 2 is current, going to the current track switches
        // the screen to 2 of 2.
        episodeController.newIntent(new Intent(intent).putExtra("TRACK_INDEX", 0));
        menu = optionsMenu(episode);
        assertTrue(menu.findItem(R.id.goto_current_track).isVisible());
        episode.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, menu.findItem(R.id.goto_current_track));
        assertEquals("2 of 2", text(root, R.id.track_text));
    }

    @Test
    public void episodeScreenWithoutATrackIgnoresTheCachesNews() throws Exception {
        open();
        awaitRows(2);
        screen.getListView().performItemClick(row(0), 0, 0);
        host.run();
        Intent intent = shadowOf(screen).getNextStartedActivity();
        // TRACK_INDEX is removed, so the episode screen is set up with no track while the list
        // screen downloads row 0, and the download must still end as Downloaded.
        intent.removeExtra("TRACK_INDEX");
        org.robolectric.Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(SherlockActivity.class), intent).setup();
        host.run();
        choose(0, 12);
        host.until(() -> text(row(0), R.id.status).equals("Downloaded"));
    }

    @Test
    public void trackInfoDialogShowsTheEpisodesTags() throws Exception {
        // Only an artist tag is registered for episode 1, so the dialog shows it and hides the
        // album heading.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(one, new HashMap<>()),
                MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        open();
        awaitRows(2);
        int shown = ShadowDialog.getShownDialogs().size();
        ContextMenuBuilder menu = new ContextMenuBuilder(screen);
        // A context item in group 6 with id 0 is selected directly; a progress dialog shows first,
        // so the test waits for two new dialogs before reading the latest one.
        screen.onContextItemSelected(menu.add(6, 0, 0, "info"));
        assertTrue(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog);
        host.until(() -> ShadowDialog.getShownDialogs().size() == shown + 2);
        Dialog info = ShadowDialog.getLatestDialog();
        assertEquals(title + " - Episode 1", text(info.getWindow().getDecorView(), R.id.title_text));
        assertEquals("Reciter", text(info.getWindow().getDecorView(), R.id.artist_text));
        assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
        // The info lookup leaves the refresh item with no action view.
        assertNull(options.findItem(R.id.refresh).getActionView());

        // Showing dialog 3 directly, outside the context menu, ends in the toast saying that the
        // episode's details could not be read.
        screen.showDialog(3);
        host.run();
        assertEquals("Unable to get the episode's details", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theHostDownLeavesAnEmptyListAndNothingToGoTo() throws Exception {
        // With the server down, opening must end in the playlist manager's ERROR broadcast, a
        // cleared refresh view and no rows; the finally block restarts the server even when an
        // assertion fails.
        FeedServer.stop();
        try {
            open();
            host.await("com.altaro.quranpak.Podcast" + podcast + ".PlaylistManager.broadcast.ERROR");
            host.until(() -> options.findItem(R.id.refresh).getActionView() == null);
            assertTrue(adapter() == null || adapter().getCount() == 0);
            click(R.id.goto_current_track);
            assertEquals("Nothing is playing from this podcast", ShadowToast.getTextOfLatestToast());
        } finally {
            FeedServer.start();
        }
    }

    @Test
    public void aboutAndRateFromTheCommonMenu() throws Exception {
        open();
        awaitRows(2);
        click(R.id.about);
        AlertDialog about = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertEquals("About", shadowOf(about).getTitle().toString());
        click(R.id.rate);
        // Rate starts its activity through the application, so the intent is read from the app's
        // shadow and not from the screen's.
        assertEquals("market://details?id=com.altaro.quranpak", shadowOf(host.app).getNextStartedActivity().getDataString());
    }
}
