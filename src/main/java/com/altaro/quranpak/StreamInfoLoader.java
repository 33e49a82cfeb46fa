/*
 * Fetches a stream server's status page in the background and hands the parsed StreamInfo to the
 * callback on the main thread. Only the stream URL's scheme and authority are kept, so the page is
 * read from the server root whatever path the stream has.
 */
package com.altaro.quranpak;

import android.net.Uri;

import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * Asks a live stream's SHOUTcast server for its status page, /7.html, whose body reads
 * "current listeners,status,peak,max,unique listeners,bitrate,song title". A server that does not
 * answer is off air; an answer in another form gives StreamInfo.empty().
 */
public class StreamInfoLoader extends TrackInfoTask<String, StreamInfo> {

    public interface StreamInfoCallback {
        void onStreamInfo(StreamInfo info);
    }

    private final StreamInfoCallback callback;

    public StreamInfoLoader(StreamInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        Uri stream = Uri.parse(urls[0]);
        String page;
        try {
            HttpURLConnection connection = HttpUtils.openConnection(
                    stream.getScheme() + "://" + stream.getEncodedAuthority() + "/7.html", null, "Mozilla/5.0", 15000, 15000);
            try {
                page = new String(Playlist.readAll(connection.getInputStream()), "UTF-8");
            } finally {
                connection.disconnect();
            }
        } catch (IOException ex) {
            // A failed connection or read gives a fresh all-zero value, whose status 0 means off
            // air.
            return new StreamInfo("", 0, 0, 0, 0, 0, 0);
        }
        // Tags are stripped and the split stops at seven parts, so commas inside the song title
        // stay in fields[6].
        String[] fields = page.replaceAll("<[^>]*>", "").trim().split(",", 7);
        try {
            return new StreamInfo(fields[6], Integer.parseInt(fields[1]), Integer.parseInt(fields[0]),
                    Integer.parseInt(fields[4]), Integer.parseInt(fields[2]), Integer.parseInt(fields[3]),
                    Integer.parseInt(fields[5]));
        } catch (RuntimeException ex) {
            // Fewer than seven fields, or a field that is not a number, gives the shared empty
            // value.
            return StreamInfo.empty();
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        callback.onStreamInfo(info);
    }
}
