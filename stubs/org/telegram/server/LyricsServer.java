/*
 * Stand-in for the online lyrics service (artwork and lyrics lookup), which can't be reached
 * here: a small HTTP server on the loopback address that finds a track of lyrics.json beside this
 * file by artist and title (any case) and answers GET /artwork with its artwork URL and
 * GET /lyrics with its lyrics (TTML or a lyrics file); a track it lacks gets 404. Runs and tests
 * point the OnlineLyrics address setting at url().
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class LyricsServer {

    private final HttpServer server;
    private final JSONArray tracks;
    // How many requests each path was asked, for tests that check what was cached.
    public final HashMap<String, AtomicInteger> asked = new HashMap<>();

    private LyricsServer(JSONArray tracks) throws IOException {
        this.tracks = tracks;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static LyricsServer start() throws IOException {
        try (InputStream in = LyricsServer.class.getResourceAsStream("lyrics.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new LyricsServer(new JSONObject(out.toString(StandardCharsets.UTF_8)).getJSONArray("tracks"));
        } catch (JSONException e) {
            throw new IOException("lyrics.json", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public int asked(String path) {
        synchronized (asked) {
            AtomicInteger count = asked.get(path);
            return count == null ? 0 : count.get();
        }
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        synchronized (asked) {
            asked.computeIfAbsent(path, k -> new AtomicInteger()).incrementAndGet();
        }
        HashMap<String, String> query = new HashMap<>();
        String raw = exchange.getRequestURI().getRawQuery();
        for (String pair : raw == null ? new String[0] : raw.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        JSONObject track = find(query.get("artist"), query.get("title"));
        int status = 200;
        String type = "application/json";
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod())) {
                status = 405;
                body = "{\"error\":\"method\"}";
            } else if ("/artwork".equals(path) && track != null && track.has("artworkUrl")) {
                body = new JSONObject().put("artworkUrl", track.getString("artworkUrl")).toString();
            } else if ("/lyrics".equals(path) && track != null && track.has("ttml")) {
                type = "application/ttml+xml";
                body = track.getString("ttml");
            } else if ("/lyrics".equals(path) && track != null && track.has("lyrics")) {
                type = "application/yaml";
                body = track.getString("lyrics");
            } else {
                status = 404;
                body = "{\"error\":\"not found\"}";
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":\"bad data\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private JSONObject find(String artist, String title) {
        for (int i = 0; i < tracks.length(); i++) {
            JSONObject track = tracks.optJSONObject(i);
            if (track.optString("artist").equalsIgnoreCase(artist) && track.optString("title").equalsIgnoreCase(title)) {
                return track;
            }
        }
        return null;
    }
}
