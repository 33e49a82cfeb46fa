/*
 * Serves the files under stubs/feeds over HTTP on localhost port 8642, with per-path replacement
 * answers, request counting and optional throttling. start makes the server only once but resets
 * overrides, counts and the delay on every call, so tests share one server yet each begins clean;
 * stop shuts it, and a later start builds a new one. handle runs on a cached thread pool and
 * counts every request. It then answers from an override set for that exact path, or else from the
 * matching file, writing the body in 1024-byte blocks with an optional pause after each.
 */
package com.altaro.quranpak;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves stubs/feeds, the podcast host's stand-in, on localhost:8642 as the track arrays expect.
 * A test can replace a path's answer, slow a path down, or take the host down.
 */
final class FeedServer {
    /**
     * Null while stopped; read and written only inside the synchronized start and stop.
     */
    private static HttpServer server;
    /**
     * Keyed by the request path exactly as getPath returns it, leading slash included; each value
     * holds status, content type and body as text. A concurrent map, because handler threads read
     * it while the test writes.
     */
    private static final Map<String, String[]> overrides = new ConcurrentHashMap<>();
    private static final Map<String, Integer> requests = new ConcurrentHashMap<>();
    /**
     * Volatile so handler threads see a delay the test sets mid-run; zero means no pause between
     * blocks.
     */
    static volatile int slowMillisPerBlock;

    static synchronized void start() throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", 8642), 0);
            server.createContext("/", FeedServer::handle);
            // A cached pool lets a slowed download run while other requests are answered.
            server.setExecutor(java.util.concurrent.Executors.newCachedThreadPool());
            server.start();
        }
        // The reset runs even when the server was already up, so no override from an earlier test
        // survives.
        overrides.clear();
        requests.clear();
        slowMillisPerBlock = 0;
    }

    static synchronized void stop() {
        if (server != null) {
            // A zero delay does not wait for exchanges in progress; after this, requests fail to
            // connect until start is called again.
            server.stop(0);
            server = null;
        }
    }

    /** Answers path with this status, content type and body instead of the file. */
    static void override(String path, int status, String contentType, String body) {
        // The status is kept as text and parsed back in handle; a second call for the same path
        // replaces the first.
        overrides.put(path, new String[] {String.valueOf(status), contentType, body});
    }

    static int requestCount(String path) {
        return requests.getOrDefault(path, 0);
    }

    private static void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Counted before routing, so 404s and overridden paths are counted too.
        requests.merge(path, 1, Integer::sum);
        String[] override = overrides.get(path);
        byte[] body;
        int status = 200;
        String type;
        if (override != null) {
            status = Integer.parseInt(override[0]);
            type = override[1];
            body = override[2].getBytes("UTF-8");
        } else {
            // normalize removes ".." segments, so "/../x" becomes "x"; that fails the startsWith
            // check below and gets a 404.
            Path file = Paths.get("stubs/feeds", path).normalize();
            if (!file.startsWith("stubs/feeds") || !Files.isRegularFile(file)) {
                // A length of -1 sends the headers with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            body = Files.readAllBytes(file);
            type = path.endsWith(".rss") ? "application/rss+xml" : path.endsWith(".wav") ? "audio/wav" : "application/octet-stream";
        }
        exchange.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // HEAD gets -1, so no body is declared, and the loop condition below writes nothing.
        exchange.sendResponseHeaders(status, head ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            // A 2500-byte body goes out as 1024, 1024 and 452 bytes.
            for (int i = 0; !head && i < body.length; i += 1024) {
                out.write(body, i, Math.min(1024, body.length - i));
                if (slowMillisPerBlock > 0) {
                    // Flushing before the sleep lets the client receive each block as it is
                    // written, so the download advances in steps.
                    out.flush();
                    try {
                        Thread.sleep(slowMillisPerBlock);
                    } catch (InterruptedException ex) {
                        // The try-with-resources still closes the body stream on this return.
                        return;
                    }
                }
            }
        } catch (IOException ex) {
            // The client went away.
        }
        exchange.close();
    }
}
