/*
 * Robolectric tests that drive AudioCacheService through its start intents against the local feed
 * server. They check what the service announces and leaves behind: broadcasts and their order, the
 * stored file and its size, cache states, and per-podcast cache files that come back in a new
 * service instance. A last test renders PlaylistAdapter rows from a playlist and a cache map. The
 * helpers download, statuses and loaded build requests and read back recorded broadcasts by action
 * and extra.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheTest {
    /**
     * Prefix of the cache service's actions and broadcasts; X is the shared extra-key prefix.
     */
    static final String AC = "com.altaro.quranpak.AudioCache.";
    static final String X = "com.altaro.quranpak.extra.";
    static final String URI = "http://localhost:8642/audio/podcast11543_episode1.wav";
    private final Host host = new Host(AudioCacheService.class);
    private AudioCacheService cache;

    /**
     * The feed server is started and the shadowed storage state is set to mounted before the
     * service is obtained.
     */
    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        cache = host.service(AudioCacheService.class);
    }

    private void download(String uri, boolean autoplay) {
        host.app.startService(new Intent(AC + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", uri).putExtra(X + "AUTOPLAY", autoplay));
    }

    /**
     * Status texts of each recorded STATUS_CHANGE broadcast for one URI, in order, so a test can
     * check the full sequence.
     */
    private List<String> statuses(String uri) {
        return host.broadcasts(AC + "broadcast.STATUS_CHANGE").stream()
                .filter(i -> uri.equals(i.getStringExtra(X + "FILE")))
                .map(i -> i.getStringExtra(X + "STATUS")).collect(Collectors.toList());
    }

    @Test
    public void downloadStoresTheFileAndAnnouncesIt() throws Exception {
        download(URI, true);
        Intent downloaded = host.await(AC + "broadcast.DOWNLOADED");

        assertTrue(downloaded.getBooleanExtra(X + "AUTOPLAY", false));
        File file = new File(cache.getFilePath(URI));
        assertTrue(file.getPath().startsWith(cache.getCachePath()));
        // The stored size must equal the served file's byte count; the progress broadcast below
        // reports that same count as both done and total.
        assertEquals(8044, file.length());
        assertTrue(cache.isCached(URI));
        // A download passes through exactly these three states for this URI, queued before it
        // starts.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(URI));
        assertEquals(URI, host.broadcast(AC + "broadcast.DOWNLOADING").getStringExtra(X + "FROM_URI"));
        Intent progress = host.broadcast("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
        assertEquals(8044, progress.getLongExtra(X + "PROGRESS_BYTES", 0));
        assertEquals(8044, progress.getLongExtra(X + "TOTAL_BYTES", 0));

        // Asking again for a cached URI returns true and answers with ALREADY_IN_CACHE.
        assertTrue(cache.downloadFile(URI, false, false));
        assertEquals(URI, host.await(AC + "broadcast.ALREADY_IN_CACHE").getStringExtra(X + "FROM_URI"));
    }

    @Test
    public void failedDownloadReportsItsMessageAndLeavesNoFile() throws Exception {
        String missing = "http://localhost:8642/audio/missing.wav";
        download(missing, false);
        Intent error = host.await(AC + "broadcast.ERROR");
        assertEquals(missing, error.getStringExtra(X + "FROM_URI"));
        // The server's 404 must surface in the message, the state must end as ERROR and no partial
        // file may remain.
        assertTrue(error.getStringExtra(X + "ERROR_MESSAGE").contains("404"));
        assertEquals(CacheItem.CacheState.ERROR, cache.getStatus(missing));
        assertFalse(new File(cache.getFilePath(missing)).exists());

        String page = "http://localhost:8642/audio/page.wav";
        // A 200 answer with an HTML body is refused by its content type, which this test expects
        // as the exact message.
        FeedServer.override("/audio/page.wav", 200, "text/html; charset=utf-8", "<html></html>");
        download(page, false);
        host.until(() -> cache.getStatus(page) == CacheItem.CacheState.ERROR);
        assertEquals("Unacceptable content-type.", host.broadcast(AC + "broadcast.ERROR").getStringExtra(X + "ERROR_MESSAGE"));
        assertFalse(new File(cache.getFilePath(page)).exists());
    }

    @Test
    public void cancelStopsTheDownloadWithoutAFile() throws Exception {
        // Slowing each served block leaves time to cancel after the first progress broadcast but
        // before the transfer ends.
        FeedServer.slowMillisPerBlock = 100;
        download(URI, false);
        host.await("com.altaro.quranpak.FileDownloader.broadcast.PROGRESS");
        cache.cancelDownload(URI);
        host.await("com.altaro.quranpak.FileDownloader.broadcast.CANCELLED");
        host.until(() -> statuses(URI).contains("CANCELLED"));
        // Waits past the slowed transfer and runs pending work, so a late DOWNLOADED or ERROR
        // broadcast would be caught below.
        Thread.sleep(1200);
        host.run();
        assertFalse(cache.isCached(URI));
        assertFalse(new File(cache.getFilePath(URI)).exists());
        assertEquals(null, host.broadcast(AC + "broadcast.DOWNLOADED"));
        assertEquals(null, host.broadcast("com.altaro.quranpak.FileDownloader.broadcast.ERROR"));
    }

    @Test
    public void deleteRemovesTheDownloadedFile() throws Exception {
        download(URI, false);
        host.await(AC + "broadcast.DOWNLOADED");
        File file = new File(cache.getFilePath(URI));
        host.app.startService(new Intent(AC + "action.DELETE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FROM_URI", URI));
        assertEquals(URI, host.await(AC + "broadcast.DELETED").getStringExtra(X + "FROM_URI"));
        assertFalse(file.exists());
        assertFalse(cache.isCached(URI));
        // After deletion the URI reports READY and is no longer cached.
        assertEquals(CacheItem.CacheState.READY, cache.getStatus(URI));
    }

    @Test
    public void eachPodcastKeepsItsCacheInItsOwnFile() throws Exception {
        // Each selectCacheFile switches the service to another cache file and is awaited through
        // the LOADED broadcast naming it; neither file holds this URI at first.
        cache.selectCacheFile("Podcast11543_cache.dat");
        host.until(() -> "Podcast11543_cache.dat".equals(loaded()));
        assertFalse(cache.contains(URI));
        cache.setProgressStatus(URI, 4200, CacheItem.CacheState.PAUSED);
        cache.setFilePath(URI, "/x/a.wav");

        cache.selectCacheFile("Podcast11544_cache.dat");
        host.until(() -> "Podcast11544_cache.dat".equals(loaded()));
        assertFalse(cache.contains(URI));
        // Only this second file is saved explicitly; the values set under 11543 are still expected
        // back later without a SAVE_CACHE for it.
        cache.setProgress(URI, 99);
        host.app.startService(new Intent(AC + "action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(X + "FILENAME", "Podcast11544_cache.dat"));
        host.until(() -> host.broadcasts(AC + "broadcast.SAVED").stream()
                .anyMatch(i -> "Podcast11544_cache.dat".equals(i.getStringExtra(X + "FILENAME"))));

        // A new service instance: what each file holds comes back from disk.
        shadowOf(host.app).clearBroadcastIntents();
        // The new instance is asked to load; the old broadcasts were cleared above so loaded()
        // sees only this instance's LOADED.
        AudioCacheService restarted = org.robolectric.Robolectric.buildService(AudioCacheService.class).create().get();
        restarted.onStartCommand(new Intent(AC + "action.LOAD_CACHE").putExtra(X + "FILENAME", "Podcast11544_cache.dat"), 0, 1);
        host.until(() -> "Podcast11544_cache.dat".equals(loaded()));
        // Switching files restores each file's own values: 99 from 11544, then 4200, PAUSED and
        // the path from 11543.
        assertEquals(99, restarted.getProgress(URI));
        restarted.selectCacheFile("Podcast11543_cache.dat");
        host.until(() -> "Podcast11543_cache.dat".equals(loaded()));
        assertEquals(4200, restarted.getProgress(URI));
        assertEquals(CacheItem.CacheState.PAUSED, restarted.getStatus(URI));
        assertEquals("/x/a.wav", restarted.getFilePath(URI));
    }

    /**
     * FILENAME of the recorded LOADED broadcast, or null when there is none.
     */
    private String loaded() {
        Intent i = host.broadcast(AC + "broadcast.LOADED");
        return i == null ? null : i.getStringExtra(X + "FILENAME");
    }

    @Test
    public void adapterRowsShowEpisodeAndCacheState() {
        // Three episodes cover the row texts: a parsable date with 120 seconds, an unparsable
        // date, and an empty one.
        Playlist playlist = new Playlist.PlaylistBuilder("P/1", "T").setTracks(List.of(
                new AudioItem(AudioItem.Type.REMOTE, "a", "A", "da", "Tue, 01 Dec 2026 08:00:00 GMT", 120, "", ""),
                new AudioItem(AudioItem.Type.REMOTE, "b", "B", "db", "not a date", 0, "", ""),
                new AudioItem(AudioItem.Type.REMOTE, "c", "C", "dc", "", 0, "", ""))).build();
        AudioCacheMap store = new AudioCacheMap();
        store.setProgressStatus("a", 30000, CacheItem.CacheState.PAUSED);
        store.setStatus("b", CacheItem.CacheState.DOWNLOADING);
        playlist.setCurrentIndex(0);
        playlist.setPlaybackState(AudioService.PlaybackState.Paused);
        PlaylistAdapter adapter = new PlaylistAdapter(host.app, playlist, store, R.layout.podcast_list_row_podcast11543);
        FrameLayout parent = new FrameLayout(host.app);

        View row = adapter.getView(0, null, parent);
        assertEquals("A", text(row, R.id.title));
        // 120 seconds are shown as 2:00 ahead of the description; the date is re-formatted, so it
        // no longer starts with the raw weekday.
        assertEquals("2:00 - da", text(row, R.id.description));
        assertFalse(text(row, R.id.date).isEmpty() || text(row, R.id.date).startsWith("Tue"));
        // 30000 ms of progress on a 120 s episode reads 0:30, and 30 * 100 / 120 gives 25%.
        assertEquals("Paused at 0:30 (25%)", text(row, R.id.status));
        // Index 0 is current and paused, so its row shows the marker with the paused indicator.
        assertEquals(View.VISIBLE, row.findViewById(R.id.play_marker).getVisibility());
        assertEquals(R.drawable.indicator_paused, shadowOf(((android.widget.ImageView) row.findViewById(R.id.play_marker)).getDrawable()).getCreatedFromResId());

        // Passing the previous row back as the recycled view checks that status, date and marker
        // are set afresh for item b.
        row = adapter.getView(1, row, parent);
        assertEquals("Downloading", text(row, R.id.status));
        assertEquals("not a date", text(row, R.id.date));
        assertEquals(View.INVISIBLE, row.findViewById(R.id.play_marker).getVisibility());
        // An item with no entry in the store gets an empty status text.
        assertEquals("", text(adapter.getView(2, null, parent), R.id.status));
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
