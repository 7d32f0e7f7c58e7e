/*
 * Decides whether to show a now-playing card: only when a document is present.
 */
package app.velmevel.nowplaying;

import org.telegram.tgnet.TLRPC;

public abstract class NowPlayingController {

    public static boolean shouldShowCard(TLRPC.Document file) {
        return file != null;
    }

}
