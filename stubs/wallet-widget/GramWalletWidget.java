/*
 * Minimal stand-in for the wallet's widget sheet (src/main/java/org/telegram/ui/Wallet/
 * GramWalletWidget.java), which comes into the build with the wallet issue; delete this file then.
 * Only the members WidgetMedia calls: a widget's wallet request is never shown here and is
 * answered as failed. WidgetMedia reaches it only when the app config makes the wallet available.
 */
package org.telegram.ui.Wallet;

import android.content.Context;

import org.json.JSONObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;

public abstract class GramWalletWidget {

    public interface Delegate {
        void sendOutcome(TLRPC.WidgetQueryType outcome);
        void rejected();
        void badRequest();
        void failed();
    }

    public static void open(Context context, int account, TLRPC.User bot, JSONObject request, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        delegate.failed();
    }
}
