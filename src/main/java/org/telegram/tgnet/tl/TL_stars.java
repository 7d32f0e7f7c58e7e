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

    public static class StarsAmount extends TLObject {
        public long amount;
    }

    public static class StarsStatus extends TLObject {
        public StarsAmount balance = new StarsAmount();
    }

    // The account's Stars balance, or with ton its GRAM earnings in nano grams.
    public static class getStarsStatus extends org.telegram.tgnet.TLMethod<StarsStatus> {
        public boolean ton;
    }
}
