/*
 * Reads a bundled asset's track tags and hands them to the callback: doInBackground points a
 * MediaMetadataRetriever at the asset's slice of its file and reads the tags, then releases the
 * retriever and closes the descriptor whether or not that worked, and onPostExecute passes the
 * result on, which is null after a runtime failure.
 */
package com.altaro.quranpak;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads a bundled asset's tags; the descriptor is closed afterwards.
 */
public class AssetLoadTask extends TrackInfoTask<AssetFileDescriptor, TrackInfo> {
    private final TrackInfoCallback callback;

    public AssetLoadTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(AssetFileDescriptor... assets) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only the first descriptor is read; the offset and length are needed because an
            // asset's descriptor can cover a region inside a larger file.
            retriever.setDataSource(assets[0].getFileDescriptor(), assets[0].getStartOffset(), assets[0].getLength());
            return DownloadTask.readTags(retriever);
        } catch (RuntimeException ex) {
            ex.printStackTrace();
            return null;
        } finally {
            DownloadTask.release(retriever);
            try {
                assets[0].close();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        callback.onTrackInfo(info);
    }
}
