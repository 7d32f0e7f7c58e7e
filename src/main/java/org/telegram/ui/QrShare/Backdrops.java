package org.telegram.ui.QrShare;

import java.util.List;

import org.telegram.tgnet.tl.TL_stars;

// The palettes the QR screen is themed with, by index; index 0 is the default. IDS holds each
// palette's server backdrop id, null while only the built-in palettes (without ids) are known.
public final class Backdrops {

    public static long[] IDS;
    public static List<TL_stars.TL_starGiftAttributeBackdrop> LIST;

    @SuppressWarnings("unchecked")
    public static void apply(List list) {
        LIST = list;
        long[] ids = null;
        for (int i = 0; i < list.size(); i++) {
            TL_stars.TL_starGiftAttributeBackdrop b = (TL_stars.TL_starGiftAttributeBackdrop) list.get(i);
            if (b.backdrop_id == 0 && i > 0) {
                ids = null;
                break;
            }
            if (ids == null) ids = new long[list.size()];
            ids[i] = b.backdrop_id;
        }
        IDS = ids;
    }

    // The palette index of a backdrop id, or -1.
    public static int indexOf(long id) {
        for (int i = 0; IDS != null && i < IDS.length; i++) {
            if (IDS[i] == id) return i;
        }
        return -1;
    }
}
