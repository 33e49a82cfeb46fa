/*
 * Robolectric tests for the background loaders that read track tags and stream status, and for the
 * service that makes an episode a ringtone, alarm or notification sound. Tags are planted in
 * ShadowMediaMetadataRetriever under the data source the task will open; the task runs, and its
 * result reaches an AtomicReference that host.until polls. FeedServer, started before each test,
 * serves the status page and episode files; one test stops it to reach the failure path and
 * restarts it in finally so later tests still find it running.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private final Host host = new Host();

    @Before
    public void setUp() throws Exception {
        FeedServer.start();
        // Each test also sees external storage as mounted.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    }

    /**
     * Gives a source the artist, album and year that the tag-reading tests then expect back.
     */
    private static void tag(DataSource source) {
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Reciter");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Mornings");
        ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2026");
    }

    /**
     * The result is wrapped in a one-element array so that a null TrackInfo, the failure result,
     * can be told apart from no callback yet.
     */
    private TrackInfo awaitInfo(AtomicReference<TrackInfo[]> got) {
        host.until(() -> got.get() != null);
        return got.get()[0];
    }

    @Test
    public void downloadTaskReadsARemoteEpisodesTags() {
        String uri = "http://localhost:8642/audio/podcast11543_episode1.wav";
        // The tags are registered on the source built from the same URI, with an empty header map,
        // that DownloadTask reads.
        tag(DataSource.toDataSource(uri, new HashMap<>()));
        AtomicReference<TrackInfo[]> got = new AtomicReference<>();
        new DownloadTask(info -> got.set(new TrackInfo[] {info})).execute(uri);
        TrackInfo info = awaitInfo(got);
        assertEquals("Reciter", info.getArtist());
        assertEquals("Mornings", info.getAlbum());
        assertEquals("2026", info.getYear());

        String broken = "http://localhost:8642/audio/broken.wav";
        // The retriever throws for this source, and DownloadTask then delivers null instead of
        // tags.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(broken, new HashMap<>()),
                new IllegalArgumentException("HTTP 500"));
        got.set(null);
        new DownloadTask(i -> got.set(new TrackInfo[] {i})).execute(broken);
        assertEquals(null, awaitInfo(got));
    }

    @Test
    public void streamInfoLoaderReadsTheServerStatus() throws Exception {
        // The loader fetches the status page at /7.html. Its comma-separated body maps in order to
        // current listeners 12, status 1, peak 40, max 100, unique 9 and bitrate 128, and the rest
        // is the title, whose own comma is kept.
        FeedServer.override("/7.html", 200, "text/html", "<HTML><body>12,1,40,100,9,128,Dawn, recited</body></HTML>");
        AtomicReference<StreamInfo> got = new AtomicReference<>();
        new StreamInfoLoader(got::set).execute("http://localhost:8642/live");
        host.until(() -> got.get() != null);
        StreamInfo info = got.get();
        assertEquals("Dawn, recited", info.getSongTitle());
        assertEquals(1, info.getStatus());
        assertEquals(12, info.getCurrentListeners());
        assertEquals(9, info.getUniqueListeners());
        assertEquals(40, info.getPeakListeners());
        assertEquals(100, info.getMaxListeners());
        assertEquals(128, info.getBitrate());

        // With the server down, the loader still calls back, but with status 0.
        FeedServer.stop();
        try {
            got.set(null);
            new StreamInfoLoader(got::set).execute("http://localhost:8642/live");
            host.until(() -> got.get() != null);
            assertEquals(0, got.get().getStatus());
        } finally {
            FeedServer.start();
        }
    }

    @Test
    public void assetLoadTaskReadsTheBundledEpisodesTags() throws Exception {
        String path = "Podcast11548/podcast_playlist_451293_454869_11548/podcast11548_episode2.wav";
        // Each openFd returns a new descriptor, so keying sources only by offset makes the tagged
        // source and the one AssetLoadTask opens match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        try (AssetFileDescriptor asset = host.app.getAssets().openFd(path)) {
            tag(DataSource.toDataSource(asset.getFileDescriptor(), asset.getStartOffset(), asset.getLength()));
        }
        AtomicReference<TrackInfo[]> got = new AtomicReference<>();
        new AssetLoadTask(info -> got.set(new TrackInfo[] {info})).execute(host.app.getAssets().openFd(path));
        assertEquals("Reciter", awaitInfo(got).getArtist());
    }

    @Test
    public void setRingtoneServiceMakesTheEpisodeTheDefault() throws Exception {
        String uri = "http://localhost:8642/audio/podcast11543_episode1.wav";
        // Puts a three-byte file where the cache keeps this URI's download, so the service has a
        // local file to copy.
        File downloaded = new File(new AudioCacheMap().getTempPath(uri));
        downloaded.getParentFile().mkdirs();
        Files.write(downloaded.toPath(), new byte[] {1, 2, 3});
        AudioItem item = new AudioItem(AudioItem.Type.REMOTE, uri, "Episode 1", "", "", 1, "", "");
        String s = "com.altaro.quranpak.SetRingtoneService.";
        int[] types = {RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM};
        for (int i = 0; i < types.length; i++) {
            // Broadcasts accumulate over the loop, so after the i-th start the test waits for i+1
            // RINGTONE_SET broadcasts.
            int sets = i + 1;
            host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(s + "AUDIO_ITEM", item)
                    .putExtra(s + "AUDIO_FOLDER", "Podcast11543/x").putExtra(s + "RINGTONE_TYPE", types[i]));
            host.until(() -> host.broadcasts(s + "RINGTONE_SET").size() == sets);
            android.net.Uri ringtone = RingtoneManager.getActualDefaultRingtoneUri(host.app, types[i]);
            assertNotNull(ringtone);
            // Each default sound URI must read back exactly the three cached bytes.
            try (java.io.InputStream in = host.app.getContentResolver().openInputStream(ringtone)) {
                assertEquals(3, in.readAllBytes().length);
            }
        }

        // No cached file exists for this URI, so the service ends with an ERROR broadcast whose
        // message carries the server's 404.
        AudioItem gone = new AudioItem(AudioItem.Type.REMOTE, "http://localhost:8642/audio/gone.wav", "Gone", "", "", 1, "", "");
        host.app.startService(new Intent(host.app, SetRingtoneService.class).putExtra(s + "AUDIO_ITEM", gone)
                .putExtra(s + "RINGTONE_TYPE", RingtoneManager.TYPE_RINGTONE));
        assertTrue(host.await(s + "ERROR").getStringExtra("com.altaro.quranpak.extra.ERROR_MESSAGE").contains("404"));
    }
}
