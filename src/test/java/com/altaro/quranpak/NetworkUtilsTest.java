package com.altaro.quranpak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NetworkUtilsTest {
    @Test
    public void resolvesRelativeUrlAgainstBase() {
        assertEquals("http://example.org/x/audio/a.mp3",
                NetworkUtils.resolveUrl("audio/a.mp3", "http://example.org/x/feed.rss"));
        assertEquals("https://h/a.mp3", NetworkUtils.resolveUrl("https://h/a.mp3", "http://example.org/"));
    }

    @Test
    public void urlExistsAsksTheServer() throws Exception {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/here") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        try {
            String base = "http://localhost:" + server.getAddress().getPort();
            assertTrue(NetworkUtils.urlExists(base + "/here"));
            assertFalse(NetworkUtils.urlExists(base + "/gone"));
        } finally {
            server.stop(0);
        }
    }
}
