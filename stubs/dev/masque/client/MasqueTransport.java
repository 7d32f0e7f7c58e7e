/*
 * Stand-in for the MASQUE engine's transport (the local SOCKS endpoint that tunnels connections
 * through a MASQUE proxy), which can't be had here. A plain stand-in: the engine counts as up with
 * no MASQUE server to reach, so connections fall back to direct; it keeps a ring of log lines, and
 * detects a VPN from the device's active network. The fields let a run put it in another state.
 */
package dev.masque.client;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.telegram.messenger.ApplicationLoader;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

public final class MasqueTransport {

    private static final int LOG_LINES = 64;
    private static final ArrayDeque<String> log = new ArrayDeque<>();

    public static volatile boolean engineUp = true;
    public static volatile boolean directFallback = true;
    public static volatile String socksEndpoint = "127.0.0.1:1080";
    // The engine's update notice and the address it opens; none by default.
    public static volatile String updateNotice;
    public static volatile String updateUrl;

    static {
        log("engine " + Engine.VERSION + " started (stand-in)");
        log("SOCKS endpoint " + socksEndpoint + " listening");
        log("no MASQUE server reachable: direct fallback");
    }

    private MasqueTransport() {
    }

    public static synchronized void log(String line) {
        if (log.size() == LOG_LINES) {
            log.removeFirst();
        }
        log.addLast(line);
    }

    public static boolean isEngineUp() {
        return engineUp;
    }

    public static boolean isDirectFallback() {
        return directFallback;
    }

    public static String socksEndpoint() {
        return socksEndpoint;
    }

    public static boolean isVpnDetected() {
        ConnectivityManager manager = (ConnectivityManager) ApplicationLoader.applicationContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(manager.getActiveNetwork());
        return capabilities != null && capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN);
    }

    public static String updateShortNotice() {
        return updateNotice;
    }

    public static String getUpdateUrl() {
        return updateUrl;
    }

    public static synchronized List<String> logLines() {
        return new ArrayList<>(log);
    }
}
