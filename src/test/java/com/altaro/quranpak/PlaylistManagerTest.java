/*
 * Drives the per-podcast PlaylistManager services with EXPAND, LOAD, SAVE and CANCEL intents
 * through Host. It checks the broadcasts they send, the saved JSON file, the stored status and the
 * playlist they hold. FeedServer supplies the feeds and is restarted, with its overrides cleared,
 * before each test, and the 11543 manager's playlist is set back to null. Waiting goes through
 * host.await and host.until, which deliver started intents and run the main looper until the
 * condition holds or 10 seconds pass.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Shared prefix of every extra name, such as PM + "FILENAME".
     */
    private static final String PM = "com.altaro.quranpak.PlaylistManager.extra.";
    private static final String FILE = "Podcast11543_playlist.json";
    /**
     * No bound services are needed; the Host only delivers started intents to the managers.
     */
    private final Host host = new Host();

    @Before
    public void serveFeeds() throws Exception {
        FeedServer.start();
        // The playlist is set through a static method, so clearing it keeps one test's playlist
        // out of the next.
        Podcast11543_PlaylistManager.setCurrentPlaylist(null);
    }

    /**
     * action("Podcast11543", "action.LOAD") gives
     * "com.altaro.quranpak.Podcast11543.PlaylistManager.action.LOAD".
     */
    static String action(String podcast, String name) {
        return "com.altaro.quranpak." + podcast + ".PlaylistManager." + name;
    }

    /**
     * The unexpanded playlist a manager starts from. substring(7) drops the seven letters of
     * "Podcast", so "Podcast11543" gives an id ending in "11543"; mode is manual, shuffle
     * sequential, repeat off.
     */
    private static Playlist base(String podcast) {
        // A static method cannot reach the host field, so a fresh Host supplies the same
        // RuntimeEnvironment application.
        return new Playlist.PlaylistBuilder(host().app)
                .setId(podcast + "/podcast_playlist_451293_454869_" + podcast.substring(7))
                .setMode(Playlist.PlaylistMode.MANUAL)
                .setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL)
                .setRepeatMode(Playlist.RepeatMode.OFF)
                .setEpisodeActivity("com.altaro.quranpak." + podcast + "_Episode")
                .build();
    }

    private static Host host() {
        return new Host();
    }

    /**
     * Reads the four track-array resource ids from R$array by name, e.g.
     * "Podcast11543_track_files"; reflection throws if the podcast has no such array.
     * SAVE_AFTER_EXPANDING makes a successful expand end with PLAYLIST_SAVED, which the tests wait
     * for.
     */
    private Intent expand(String podcast, Class<?> manager) throws Exception {
        Intent i = new Intent(action(podcast, "action.EXPAND"), null, host.app, manager);
        String p = "com.altaro.quranpak.R$array";
        Class<?> arrays = Class.forName(p);
        i.putExtra(PM + "FILES_RES_ID", arrays.getField(podcast + "_track_files").getInt(null));
        i.putExtra(PM + "TITLES_RES_ID", arrays.getField(podcast + "_track_titles").getInt(null));
        i.putExtra(PM + "DESCRIPTIONS_RES_ID", arrays.getField(podcast + "_track_descriptions").getInt(null));
        i.putExtra(PM + "TRACK_TYPES_RES_ID", arrays.getField(podcast + "_track_types").getInt(null));
        i.putExtra(PM + "FILENAME", podcast + "_playlist.json");
        i.putExtra(PM + "SAVE_AFTER_EXPANDING", true);
        return i;
    }

    /**
     * maxAge is in milliseconds; a saved playlist older than that is reported as stale.
     */
    private Intent load(String fileName, long maxAge) {
        return new Intent(action("Podcast11543", "action.LOAD"), null, host.app, Podcast11543_PlaylistManager.class)
                .putExtra(PM + "FILENAME", fileName).putExtra(PM + "MAX_AGE_MILLISECS", maxAge);
    }

    private String errorStatus() {
        // await returns the latest ERROR broadcast, so an earlier error in the same test would
        // satisfy it at once; tests clear broadcasts before expecting a second error.
        return host.await(action("Podcast11543", "broadcast.ERROR")).getStringExtra(PM + "STATUS");
    }

    @Test
    public void expandFetchesTheFeedAndSavesIt() throws Exception {
        Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
        host.app.startService(expand("Podcast11543", Podcast11543_PlaylistManager.class));
        // The next line asserts that PLAYLIST_EXPANDED was sent as well.
        host.await(action("Podcast11543", "broadcast.PLAYLIST_SAVED"));

        assertTrue(host.broadcast(action("Podcast11543", "broadcast.PLAYLIST_EXPANDED")) != null);
        assertEquals(CacheState.SAVED, Podcast11543_PlaylistManager.readStatus(host.app));
        assertTrue(new File(host.app.getFilesDir(), FILE).exists());
        Playlist playlist = Podcast11543_PlaylistManager.getCurrentPlaylist();
        assertEquals("Morning Recitations", playlist.getTitle());
        assertEquals(2, playlist.size());
        AudioItem first = playlist.getItem(0);
        assertEquals("Morning Recitations - Episode 1", first.getTitle());
        // The track URL points at FeedServer's port, 8642.
        assertEquals("http://localhost:8642/audio/podcast11543_episode1.wav", first.getUri());
        assertEquals("Episode 1 of Morning Recitations.", first.getDescription());
        assertEquals("Tue, 01 Dec 2026 08:00:00 GMT", first.getDate());
        assertEquals(1, first.getDuration());
        assertTrue(first.isDownloadable());
    }

    @Test
    public void loadGivesTheSavedPlaylistWhileFresh() throws Exception {
        Playlist saved = expanded();
        Podcast11543_PlaylistManager.setCurrentPlaylist(null);
        // 24L * 60 * 60 * 1000 = 86,400,000 ms, one day, so a playlist saved moments ago is fresh.
        host.app.startService(load(FILE, 24L * 60 * 60 * 1000));
        host.await(action("Podcast11543", "broadcast.PLAYLIST_LOADED"));
        // matches compares the contents; lastModified is checked on its own line.
        assertTrue(saved.matches(Podcast11543_PlaylistManager.getCurrentPlaylist()));
        assertEquals(saved.getLastModified(), Podcast11543_PlaylistManager.getCurrentPlaylist().getLastModified());
    }

    @Test
    public void loadReportsStaleMissingAndUnnamedFiles() throws Exception {
        // lastModified two days back is older than the one-day limit below, so the load must
        // report STALE.
        Playlist old = new Playlist.PlaylistBuilder("Podcast11543/x", "Old")
                .setLastModified(System.currentTimeMillis() - 2L * 24 * 60 * 60 * 1000).build();
        new Playlist.PlaylistFile(old).write(host.app, FILE);
        host.app.startService(load(FILE, 24L * 60 * 60 * 1000));
        Intent notLoaded = host.await(action("Podcast11543", "broadcast.PLAYLIST_NOT_LOADED"));
        assertEquals("STALE", notLoaded.getStringExtra(PM + "STATUS"));

        host.app.startService(load("missing.json", 24L * 60 * 60 * 1000));
        // until polls the latest NOT_LOADED broadcast, because the STALE one from the step before
        // would satisfy a plain await.
        host.until(() -> "NOT_FOUND".equals(host.broadcast(action("Podcast11543", "broadcast.PLAYLIST_NOT_LOADED"))
                .getStringExtra(PM + "STATUS")));

        // An empty file name with a zero age must give an ERROR broadcast rather than NOT_LOADED.
        host.app.startService(load("", 0));
        assertEquals("ERROR_LOADING", errorStatus());
    }

    @Test
    public void everyManagerReportsAnUnreadableFile() throws Exception {
        // Six managers, 11543 through 11548 inclusive.
        for (int n = 11543; n <= 11548; n++) {
            String podcast = "Podcast" + n;
            try (java.io.FileOutputStream out = host.app.openFileOutput(podcast + "_playlist.json", 0)) {
                // JSON cut off after the first key, so parsing fails.
                out.write("{\"timestamp\":".getBytes("UTF-8"));
            }
            host.app.startService(new Intent(action(podcast, "action.LOAD"), null, host.app,
                    Class.forName("com.altaro.quranpak." + podcast + "_PlaylistManager"))
                    .putExtra(PM + "FILENAME", podcast + "_playlist.json"));
            assertEquals("ERROR_LOADING", host.await(action(podcast, "broadcast.PLAYLIST_NOT_LOADED"))
                    .getStringExtra(PM + "STATUS"));
        }
        // After the failed load, the 11543 manager's stored status must read ERROR_LOADING.
        assertEquals(CacheState.ERROR_LOADING, Podcast11543_PlaylistManager.readStatus(host.app));
    }

    @Test
    public void saveWritesTheCurrentPlaylistOrReportsNone() throws Exception {
        Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
        host.app.startService(new Intent(action("Podcast11543", "action.SAVE"), null, host.app, Podcast11543_PlaylistManager.class)
                .putExtra(PM + "FILENAME", FILE));
        // The SAVED broadcast carries the file name it wrote.
        assertEquals(FILE, host.await(action("Podcast11543", "broadcast.PLAYLIST_SAVED")).getStringExtra(PM + "FILENAME"));

        Podcast11543_PlaylistManager.setCurrentPlaylist(null);
        host.app.startService(new Intent(action("Podcast11543", "action.SAVE"), null, host.app, Podcast11543_PlaylistManager.class)
                .putExtra(PM + "FILENAME", FILE));
        // With no current playlist, SAVE must report ERROR_SAVING.
        assertEquals("ERROR_SAVING", errorStatus());
    }

    @Test
    public void expandFailsWhenTheHostIsDownOrServesNoFeed() throws Exception {
        // The feed path answers 200 with an HTML page, so the fetch itself works but yields no
        // feed.
        FeedServer.override("/podcast11543.rss", 200, "text/html", "<html><body>Not here</body></html>");
        Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
        host.app.startService(expand("Podcast11543", Podcast11543_PlaylistManager.class));
        assertEquals("ERROR_EXPANDING", errorStatus());

        FeedServer.stop();
        try {
            // Clears the first ERROR broadcast so errorStatus waits for a new one.
            shadowClear();
            Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
            host.app.startService(expand("Podcast11543", Podcast11543_PlaylistManager.class));
            assertEquals("ERROR_EXPANDING", errorStatus());
            // With the server stopped the fetch cannot connect, and no EXPANDED broadcast may
            // follow.
            assertNull(host.broadcast(action("Podcast11543", "broadcast.PLAYLIST_EXPANDED")));
        } finally {
            // Restarted in finally so the remaining steps and tests have the server again.
            FeedServer.start();
        }
    }

    @Test
    public void cancelledManagerReportsLaterWorkCancelled() throws Exception {
        // CANCEL and the LOAD after it are queued, then delivered in order when errorStatus runs
        // the host.
        host.app.startService(new Intent(action("Podcast11543", "action.CANCEL"), null, host.app, Podcast11543_PlaylistManager.class));
        host.app.startService(load(FILE, 0));
        // Host keeps one instance per service class, so the cancel still applies to this later
        // command.
        assertEquals("CANCELLED_LOADING", errorStatus());

        // Clears CANCELLED_LOADING so the wait below looks only at the expand's broadcasts.
        shadowClear();
        Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
        host.app.startService(expand("Podcast11543", Podcast11543_PlaylistManager.class));
        host.until(() -> host.broadcasts(action("Podcast11543", "broadcast.ERROR")).stream()
                .anyMatch(i -> "CANCELLED_EXPANDING".equals(i.getStringExtra(PM + "STATUS"))));
        // Waits, then runs the host again to let any late broadcast arrive; exactly one ERROR and
        // no EXPANDED may be recorded.
        Thread.sleep(200);
        host.run();
        assertEquals(1, host.broadcasts(action("Podcast11543", "broadcast.ERROR")).size());
        assertNull(host.broadcast(action("Podcast11543", "broadcast.PLAYLIST_EXPANDED")));
    }

    @Test
    public void everyManagerExpandsItsOwnFeed() throws Exception {
        String[] titles = {"Tafsir Talks", "Stories of the Prophets", "Arabic for Beginners", "Friday Reminders"};
        Class<?>[] managers = {Podcast11544_PlaylistManager.class, Podcast11545_PlaylistManager.class,
                Podcast11546_PlaylistManager.class, Podcast11547_PlaylistManager.class};
        // Each manager starts from its own podcast's unexpanded playlist.
        Podcast11544_PlaylistManager.setPlaylist(base("Podcast11544"));
        Podcast11545_PlaylistManager.setCurrentPlaylist(base("Podcast11545"));
        Podcast11546_PlaylistManager.setCurrentPlaylist(base("Podcast11546"));
        Podcast11547_PlaylistManager.setCurrentPlaylist(base("Podcast11547"));
        Playlist[] expanded = new Playlist[4];
        // Expands one feed at a time, waiting for each SAVED broadcast before starting the next.
        for (int i = 0; i < 4; i++) {
            String podcast = "Podcast" + (11544 + i);
            host.app.startService(expand(podcast, managers[i]));
            host.await(action(podcast, "broadcast.PLAYLIST_SAVED"));
        }
        expanded[0] = Podcast11544_PlaylistManager.getPlaylist();
        expanded[1] = Podcast11545_PlaylistManager.getCurrentPlaylist();
        expanded[2] = Podcast11546_PlaylistManager.getCurrentPlaylist();
        expanded[3] = Podcast11547_PlaylistManager.getCurrentPlaylist();
        for (int i = 0; i < 4; i++) {
            assertEquals(titles[i], expanded[i].getTitle());
            assertEquals(2, expanded[i].size());
        }

        // Podcast11548 lists its tracks directly, so its manager keeps them as they are.
        Podcast11548_PlaylistManager.setPlaylist(base("Podcast11548"));
        host.app.startService(expand("Podcast11548", Podcast11548_PlaylistManager.class));
        host.await(action("Podcast11548", "broadcast.PLAYLIST_SAVED"));
        Playlist playlist = Podcast11548_PlaylistManager.getPlaylist();
        assertEquals(2, playlist.size());
        // The second listed track must stay an asset.
        assertTrue(playlist.getItem(1).isAsset());
    }

    /**
     * Expands and saves the 11543 feed, returning the playlist it produced.
     */
    private Playlist expanded() throws Exception {
        Podcast11543_PlaylistManager.setCurrentPlaylist(base("Podcast11543"));
        host.app.startService(expand("Podcast11543", Podcast11543_PlaylistManager.class));
        host.await(action("Podcast11543", "broadcast.PLAYLIST_SAVED"));
        return Podcast11543_PlaylistManager.getCurrentPlaylist();
    }

    private void shadowClear() {
        // Empties the recorded broadcasts, so broadcast, broadcasts and await see only those sent
        // afterwards.
        org.robolectric.Shadows.shadowOf(host.app).clearBroadcastIntents();
    }
}
