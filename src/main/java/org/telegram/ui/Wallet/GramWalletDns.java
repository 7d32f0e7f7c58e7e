package org.telegram.ui.Wallet;

import android.text.TextUtils;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_wallet;

import java.util.Locale;

// Wallet domains (name.ton): the typed name in its canonical form, and its address from the server.
public class GramWalletDns {

    // "Name.TON" → "name.ton"; null when it can't be a domain (a bare name is searched as a user).
    public static String normalizeDomain(String query) {
        if (TextUtils.isEmpty(query)) return null;
        String domain = query.trim().toLowerCase(Locale.ROOT);
        return domain.matches("([a-z0-9-]{1,63}\\.)+(ton|t\\.me)") ? domain : null;
    }

    // Calls back with the address, or null when the domain points nowhere; returns the request id.
    public static int resolve(int account, String domain, Utilities.Callback<String> onDone) {
        TL_wallet.resolveDomain req = new TL_wallet.resolveDomain();
        req.domain = domain;
        return ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> onDone.run(res == null ? null : res.address));
    }
}
