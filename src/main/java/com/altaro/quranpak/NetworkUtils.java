package com.altaro.quranpak;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.URLUtil;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Static helpers for URL resolution, connectivity checks and remote resource checks.
 */
public final class NetworkUtils {

    /**
     * Resolve a URL.
     * @param url The url to resolve (may be relative).
     * @param base The base url.
     * @return The resolved url or an empty string.
     */
    public static String resolveUrl(String url, String base) {
        String resolved = "";

        // A null url gives an empty string. Qualified means a case-insensitive http:, https: or
        // rtsp: prefix, and the length checks keep substring in range.
        if (url != null) {
            // Check if fully qualified URL
            boolean isQualified = (url.length() > 4 && "http:".equalsIgnoreCase(url.substring(0, 5))) ||
                (url.length() > 5 && "https:".equalsIgnoreCase(url.substring(0, 6))) ||
                (url.length() > 4 && "rtsp:".equalsIgnoreCase(url.substring(0, 5)));

            if (isQualified) {
                resolved = url;
            } else {
                try {
                    // base must not be null, because new URI(null) throws NullPointerException,
                    // which is not caught here.
                    URI uri = new URI(base).resolve(new URI(url));
                    if (uri != null) {
                        resolved = uri.toString();

                        // A result URLUtil rejects, or a syntax error, yields an empty string.
                        if (!URLUtil.isValidUrl(resolved)) {
                            resolved = "";
                        }
                    }
                } catch (URISyntaxException ex) {
                    ex.printStackTrace();
                }
            }
        }

        return resolved;
    }

    /**
     * Checks whether the device is connected to a network.
     *
     * @param context The application context.
     * @return True if the active network is connected.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo activeNetInfo = getActiveNetworkInfo2(context);
        // Roaming Wi-Fi or Ethernet is not counted as unmetered.
        boolean unmetered = activeNetInfo != null && !activeNetInfo.isRoaming()
                && (activeNetInfo.getType() == ConnectivityManager.TYPE_ETHERNET
                        || activeNetInfo.getType() == ConnectivityManager.TYPE_WIFI);

        // Any connected network returns true, and no active network returns false.
        if (!unmetered) {
            NetworkInfo networkInfo = getActiveNetworkInfo2(context);
            if (networkInfo != null && networkInfo.isConnected()) {
                return true;
            }
        }
        return unmetered && activeNetInfo.isConnected();
    }

    /**
     * Checks to see if the remote resource is available.
     *
     * @param url The URL of the remote resource.
     * @return True if the remote resource is available, false if it is not.
     */
    public static boolean urlExists(String url) {
        boolean urlExists = false;

        // A null or empty url returns false without a request. Otherwise the call blocks on
        // network I/O.
        if (url != null && url.length() > 0) {
            try {
                URL u = new URI(url).toURL();
                HttpURLConnection httpConn = (HttpURLConnection) u.openConnection();
                try {
                    httpConn.setRequestMethod("HEAD");
                    int responseCode = httpConn.getResponseCode();
                    // Only a final 200 counts. Any other status or an I/O failure gives false.
                    urlExists = responseCode == HttpURLConnection.HTTP_OK;
                } finally {
                    // Runs even when getResponseCode throws.
                    httpConn.disconnect();
                }
            } catch (URISyntaxException ex) {
                ex.printStackTrace();
            } catch (MalformedURLException ex) {
                ex.printStackTrace();
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }

        return urlExists;
    }

    private static NetworkInfo getActiveNetworkInfo2(final Context context){
        // Returns null when there is no active network.
        return ((ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
    }

}
