/*
 * Stand-in for the MASQUE engine's native library (a network engine that tunnels the app's
 * connections through a MASQUE proxy), which can't be had here. A plain stand-in: it reports the
 * state that MasqueTransport keeps, and its own version.
 */
package dev.masque.client;

public final class Engine {

    public static final String VERSION = "0.0-standin";

    private Engine() {
    }

    public static String nativeStatus() {
        if (!MasqueTransport.isEngineUp()) {
            return "stopped";
        }
        return MasqueTransport.isDirectFallback()
                ? "running, direct fallback: no MASQUE server reachable"
                : "running, tunnel via " + MasqueTransport.socksEndpoint();
    }

    public static String nativeVersion() {
        return VERSION;
    }
}
