package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_stars {

    public static class StarGift extends TLObject {
        public long id;
    }

    // A gift upgraded to a unique collectible, addressed by its slug.
    public static class TL_starGiftUnique extends StarGift {
        public String slug;
        public String title;
        public int num;
    }
}
