/*
 * Checks NetworkUtils in three ways. A relative track URL is resolved against a feed URL, and
 * network availability is judged from ConnectivityManager's active network. urlExists is tested
 * against a local HttpServer that answers only one path with 200.
 */
package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void resolvesRelativeUrlAgainstBase() {
        // The relative path replaces the base's last segment: "feed.rss" gives way to
        // "audio/a.mp3" under "/x/".
        assertEquals("http://example.org/x/audio/a.mp3",
                NetworkUtils.resolveUrl("audio/a.mp3", "http://example.org/x/feed.rss"));
        // An absolute URL comes back unchanged whatever the base is.
        assertEquals("https://h/a.mp3", NetworkUtils.resolveUrl("https://h/a.mp3", "http://example.org/"));
    }

    @Test
    public void aConnectedNetworkIsAvailable() {
        Context context = RuntimeEnvironment.getApplication();
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network already counts as available before any is set.
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        assertTrue(NetworkUtils.isNetworkAvailable(context));
        // With no active network the check must report false.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(NetworkUtils.isNetworkAvailable(context));
    }

    @Test
    public void urlExistsAsksTheServer() throws Exception {
        // Port 0 lets the system choose a free port, which is read back to build the base URL.
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            // Replies with no body: 200 only for exactly "/here", 404 for every other path.
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/here") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertTrue(NetworkUtils.urlExists(base + "/here"));
            assertFalse(NetworkUtils.urlExists(base + "/gone"));
        } finally {
            // Stopped in finally so the port is freed even when an assertion fails.
            server.stop(0);
        }
    }
}
