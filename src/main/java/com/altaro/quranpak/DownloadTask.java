/*
 * Reads a remote audio file's artist, album and year tags on a background thread and passes them,
 * or null when reading threw, to the callback on the main thread.
 */
package com.altaro.quranpak;

import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.util.HashMap;

/**
 * Reads a remote audio file's tags from its URI.
 */
public class DownloadTask extends TrackInfoTask<String, TrackInfo> {
    private final TrackInfoCallback callback;

    public DownloadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... uris) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // The header map overload takes a remote URI; the empty map adds no request headers.
            retriever.setDataSource(uris[0], new HashMap<String, String>());
            return readTags(retriever);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            // Runs whether reading succeeded or threw.
            release(retriever);
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        // Runs on the main thread; info may be null.
        callback.onTrackInfo(info);
    }

    static TrackInfo readTags(MediaMetadataRetriever retriever) {
        return new TrackInfo(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR));
    }

    /**
     * A failing release is logged, not rethrown.
     */
    static void release(MediaMetadataRetriever retriever) {
        try {
            retriever.release();
        } catch (IOException ex) {
            ex.printStackTrace();
        }
    }
}
