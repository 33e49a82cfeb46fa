package com.altaro.quranpak;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;

/**
 * HTTP helpers for downloads.
 */
public final class HttpUtils {

    /**
     * Told of a download's progress. reportProgress returns true to stop the download.
     */
    public interface DownloadProgressListener {
        boolean reportProgress(long bytes);

        void addBytes(long bytes);
    }

    /**
     * An unconnected GET request. A null accept header or user agent is left out.
     */
    public static HttpURLConnection openConnection(String url, String acceptHeader, String userAgent,
            int connectTimeoutMillis, int readTimeoutMillis) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(connectTimeoutMillis);
        connection.setReadTimeout(readTimeoutMillis);
        if (acceptHeader != null) {
            connection.setRequestProperty("Accept", acceptHeader);
        }
        if (userAgent != null) {
            connection.setRequestProperty("User-Agent", userAgent);
        }
        return connection;
    }

    /**
     * True when the response's media type, without parameters, is one of types.
     */
    public static boolean hasContentType(HttpURLConnection connection, Collection<String> types) throws IOException {
        String contentType = connection.getContentType();
        if (contentType == null) {
            return false;
        }
        int semicolon = contentType.indexOf(';');
        String mediaType = (semicolon >= 0 ? contentType.substring(0, semicolon) : contentType).trim().toLowerCase();
        return types.contains(mediaType);
    }

    /**
     * Writes the response body to file. The body goes to a ".part" file beside it first, which is
     * renamed once complete and deleted when the download fails or the listener stops it, so file
     * only ever holds a whole download. The listener gets the content length, when known, through
     * addBytes, and the running byte count after each block.
     *
     * @throws IOException For a response other than 2xx, with the status in its message.
     */
    public static void download(HttpURLConnection connection, File file, DownloadProgressListener listener) throws IOException {
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
            }
            long length = connection.getContentLength();
            if (length > 0) {
                listener.addBytes(length);
            }
            File part = new File(file.getPath() + ".part");
            boolean complete = false;
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[16384];
                long bytes = 0;
                int count;
                boolean stopped = false;
                while (!stopped && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    bytes += count;
                    stopped = listener.reportProgress(bytes);
                }
                complete = !stopped;
            } finally {
                out.close();
                in.close();
                if (complete) {
                    file.delete();
                    complete = part.renameTo(file);
                }
                if (!complete) {
                    part.delete();
                }
            }
        } finally {
            connection.disconnect();
        }
    }
}
