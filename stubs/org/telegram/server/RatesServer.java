/*
 * Stand-in for the exchange-rate service, which can't be reached here: a small HTTP server on the
 * loopback address that answers GET /prices with the USD prices of rates.json beside this file.
 * Runs and tests point the ExchangeRates address setting at url().
 */
package org.telegram.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

public class RatesServer {

    private final HttpServer server;
    private final JSONObject data;

    private RatesServer(JSONObject data) throws IOException {
        this.data = data;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public static RatesServer start() throws IOException {
        try (InputStream in = RatesServer.class.getResourceAsStream("rates.json")) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            return new RatesServer(new JSONObject(out.toString(StandardCharsets.UTF_8)));
        } catch (JSONException e) {
            throw new IOException("rates.json", e);
        }
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/prices";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        int status = 200;
        String body;
        try {
            if (!"GET".equals(exchange.getRequestMethod()) || !"/prices".equals(exchange.getRequestURI().getPath())) {
                status = 404;
                body = "{\"error\":\"not found\"}";
            } else {
                body = new JSONObject().put("base", "USD").put("date", data.optString("date"))
                        .put("prices", data.getJSONObject("prices")).toString();
            }
        } catch (JSONException e) {
            status = 500;
            body = "{\"error\":\"bad data\"}";
        }
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
