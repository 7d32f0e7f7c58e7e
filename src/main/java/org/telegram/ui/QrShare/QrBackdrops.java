/*
 * Holds, per account, the palettes for the QR screen: at first four built-in entries with id 0,
 * then, after one successful server request, the first built-in entry followed by the server's
 * backdrops. load gets its answer back through AndroidUtilities.runOnUIThread, publishes the new
 * list through Backdrops.apply and then runs the caller's runnable. getList returns whichever list
 * is current.
 */
package org.telegram.ui.QrShare;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;

// The account's palettes for the QR screen: the default and the built-in ones at first, then the
// server's collectible backdrops (which carry ids) once loaded.
public final class QrBackdrops {

    /**
     * One slot per account index; an index of 10 or more throws in get.
     */
    private static final QrBackdrops[] instances = new QrBackdrops[10];

    private final int account;
    private List<TL_stars.TL_starGiftAttributeBackdrop> list;
    /**
     * loading stops a second request while one is pending and loaded stops any after a non-empty
     * answer; a failed or empty answer clears loading only, so a later call tries again.
     */
    private boolean loaded, loading;

    public static QrBackdrops get(int account) {
        if (instances[account] == null) instances[account] = new QrBackdrops(account);
        return instances[account];
    }

    private QrBackdrops(int account) {
        this.account = account;
        list = new ArrayList<>();
        // Index 0, the default, stays at the head of the server list as well.
        list.add(palette(0, "Default", 0xFF1F3B5C, 0xFF0F1A2B, 0xFF3D6A99, 0xFFFFFFFF));
        list.add(palette(0, "Midnight", 0xFF2C2F6B, 0xFF121436, 0xFF5459A8, 0xFFFFFFFF));
        list.add(palette(0, "Emerald", 0xFF1E6B4A, 0xFF0C3323, 0xFF38A374, 0xFFFFFFFF));
        list.add(palette(0, "Coral", 0xFF9C4A3A, 0xFF4D2019, 0xFFD9735E, 0xFFFFFFFF));
    }

    public static TL_stars.TL_starGiftAttributeBackdrop palette(int id, String name, int center, int edge, int pattern, int text) {
        TL_stars.TL_starGiftAttributeBackdrop b = new TL_stars.TL_starGiftAttributeBackdrop();
        // The built-in palettes pass 0 here, and Backdrops.apply reads 0 after the first position
        // as having no ids.
        b.backdrop_id = id;
        b.name = name;
        b.center_color = center;
        b.edge_color = edge;
        b.pattern_color = pattern;
        b.text_color = text;
        return b;
    }

    /**
     * A caller holding this object keeps the old list after a load, since load assigns a new one;
     * ask again after onChanged.
     */
    public List getList() {
        return list;
    }

    // Loads the server's backdrops once; with them the list is a new object, applied, and onChanged runs.
    public void load(Runnable onChanged) {
        if (loaded || loading) return;
        loading = true;
        ConnectionsManager.getInstance(account).sendRequestTyped(new TL_stars.TL_payments_getStarGiftBackdrops(), AndroidUtilities::runOnUIThread, (res, err) -> {
            loading = false;
            if (res == null || res.backdrops.isEmpty()) return;
            loaded = true;
            ArrayList<TL_stars.TL_starGiftAttributeBackdrop> next = new ArrayList<>();
            next.add(list.get(0));
            next.addAll(res.backdrops);
            list = next;
            // The default keeps id 0 at index 0 and the server's ids follow: the default plus
            // three server backdrops gives IDS of length 4 starting with 0.
            Backdrops.apply(list);
            onChanged.run();
        });
    }
}
