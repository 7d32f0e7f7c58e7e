package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

// Stars types: a unique collectible gift, which an emoji picker may offer as an icon.
public class TL_stars {

    public static class TL_starGiftUnique extends TLObject {
    }
}
