// Stand-in for the remote media servers (podcast host, file host, Shoutcast-style live stream), loopback only; run beside the app, never packed into it.
package com.norretia.roddyricch.thebox.popular.song;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.UncheckedIOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class MediaServer {

    /** The served files, read at each request so that edits show at once. */
    static final Path FILES = Paths.get("stubs/media/files");
    /**
     * MAX_LISTENERS is only reported in /7.html: this stub never turns a listener away, whereas a
     * Shoutcast server refuses new listeners once its maximum is reached.
     */
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 128;
    private static final Map<String, String> TYPES = Map.of(
            "xml", "application/rss+xml", "wav", "audio/wav", "png", "image/png");
    /** Bytes per chunk and pause between chunks: the stream flows at the 8 kHz 8-bit audio's own rate. */
    private static final int CHUNK = 800;
    private static final long PAUSE_MS = 100;
    /** Slow downloads: an 8 KB file takes about 2 s. */
    private static final int SLOW_CHUNK = 256;
    private static final long SLOW_PAUSE_MS = 64;

    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Set<String> listenerAddresses = new HashSet<>();
    private int currentListeners;
    private int peakListeners;
    private volatile boolean running = true;

    private MediaServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
        server.start();
    }

    public static MediaServer start(int port) {
        try {
            return new MediaServer(port);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void stop() {
        running = false;
        server.stop(0);
        executor.shutdownNow();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            if (path.equals("/stream")) {
                stream(exchange);
            } else if (path.equals("/7.html")) {
                send(exchange, "text/html", figures().getBytes(StandardCharsets.UTF_8), false);
            } else if (path.equals("/html")) {
                send(exchange, "text/html", "<html><body>Not audio</body></html>".getBytes(StandardCharsets.UTF_8), false);
            } else {
                // /feed.xml, /artwork.png, /audio/<name>.wav, /slow/<name>.wav
                String name = path.replaceFirst("^/(audio/|slow/)?", "");
                Path file = FILES.resolve(name);
                String type = TYPES.get(name.substring(name.lastIndexOf('.') + 1));
                if (!name.matches("[\\w-]+\\.\\w+") || type == null || !Files.isRegularFile(file)) {
                    exchange.sendResponseHeaders(404, -1);
                } else {
                    send(exchange, type, Files.readAllBytes(file), path.startsWith("/slow/"));
                }
            }
        } finally {
            exchange.close();
        }
    }

    private void send(HttpExchange exchange, String type, byte[] body, boolean slow) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        OutputStream out = exchange.getResponseBody();
        int chunk = slow ? SLOW_CHUNK : Math.max(body.length, 1);
        try {
            for (int i = 0; i < body.length && running; i += chunk) {
                out.write(body, i, Math.min(chunk, body.length - i));
                out.flush();
                if (slow) {
                    Thread.sleep(SLOW_PAUSE_MS);
                }
            }
        } catch (InterruptedException e) {
            // server stopping
        }
    }

    /** Shoutcast's /7.html body: currentListeners,status,peakListeners,maxListeners,uniqueListeners,bitrate,songTitle. */
    private synchronized String figures() throws IOException {
        String title = Files.readString(FILES.resolve("stream-title.txt")).trim();
        // The status field here is 1 while this server runs, whereas Shoutcast sets it by whether
        // a source is feeding the stream.
        return "<html><body>" + currentListeners + "," + (running ? 1 : 0) + "," + peakListeners + "," + MAX_LISTENERS
                + "," + listenerAddresses.size() + "," + BITRATE + "," + title + "</body></html>";
    }

    /** Loops song.wav's bytes while the listener stays. Unique listeners are distinct client IPs, as Shoutcast counts them. */
    private void stream(HttpExchange exchange) throws IOException {
        byte[] audio = Files.readAllBytes(FILES.resolve("song.wav"));
        synchronized (this) {
            listenerAddresses.add(exchange.getRemoteAddress().getAddress().getHostAddress());
            peakListeners = Math.max(peakListeners, ++currentListeners);
        }
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/wav");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            for (int i = 0; running; ) {
                int n = Math.min(CHUNK, audio.length - i);
                out.write(audio, i, n);
                out.flush();
                i = (i + n) % audio.length;
                Thread.sleep(PAUSE_MS);
            }
        } catch (IOException | InterruptedException e) {
            // the listener left, or the server is stopping
        } finally {
            synchronized (this) {
                currentListeners--;
            }
        }
    }
}
