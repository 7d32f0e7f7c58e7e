package org.telegram.tgnet.tl;

import org.telegram.tgnet.TLObject;

public class TL_stars {

    public static class StarGift extends TLObject {
        public long id;
        public String slug;
        public java.util.ArrayList<StarGiftAttribute> attributes = new java.util.ArrayList<>();
        public org.telegram.tgnet.TLRPC.Document sticker;

        // The gift's sticker: the model attribute's document when it has one.
        public org.telegram.tgnet.TLRPC.Document getDocument() {
            for (StarGiftAttribute attribute : attributes) {
                if (attribute instanceof starGiftAttributeModel) return ((starGiftAttributeModel) attribute).document;
            }
            return sticker;
        }
    }

    // A gift upgraded to a unique collectible, addressed by its slug.
    public static class TL_starGiftUnique extends StarGift {
        public String title;
        public int num;
    }

    public static class StarGiftAttribute extends TLObject {
    }

    // The colours of a collectible's backdrop.
    public static class starGiftAttributeBackdrop extends StarGiftAttribute {
        public String name;
        public int backdrop_id;
        public int center_color;
        public int edge_color;
        public int pattern_color;
        public int text_color;
    }

    public static class TL_starGiftAttributeBackdrop extends starGiftAttributeBackdrop {
    }

    public static class starGiftAttributeModel extends StarGiftAttribute {
        public String name;
        public org.telegram.tgnet.TLRPC.Document document;
    }

    public static class starGiftAttributePattern extends StarGiftAttribute {
        public String name;
        public org.telegram.tgnet.TLRPC.Document document;
    }

    public static class InputSavedStarGift extends TLObject {
    }

    public static class TL_inputSavedStarGiftSlug extends InputSavedStarGift {
        public String slug;
    }

    public static class TL_inputSavedStarGiftChat extends InputSavedStarGift {
        public org.telegram.tgnet.TLRPC.InputPeer peer;
        public long saved_id;
    }

    // A gift kept on a peer's profile: saved_id addresses it there.
    public static class SavedStarGift extends TLObject {
        public StarGift gift;
    }

    public static class TL_savedStarGift extends SavedStarGift {
        public long saved_id;
    }

    public static class TL_payments_savedStarGifts extends TLObject {
        public java.util.ArrayList<TL_savedStarGift> gifts = new java.util.ArrayList<>();
    }

    public static class TL_payments_getSavedStarGifts extends org.telegram.tgnet.TLMethod<TL_payments_savedStarGifts> {
        public org.telegram.tgnet.TLRPC.InputPeer peer;
    }

    // Every backdrop a collectible may have: the palettes of the QR screen.
    public static class TL_payments_starGiftBackdrops extends TLObject {
        public java.util.ArrayList<TL_starGiftAttributeBackdrop> backdrops = new java.util.ArrayList<>();
    }

    public static class TL_payments_getStarGiftBackdrops extends org.telegram.tgnet.TLMethod<TL_payments_starGiftBackdrops> {
    }

    // Collectibles offered for resale, to browse.
    public static class TL_payments_getResaleStarGifts extends org.telegram.tgnet.TLMethod<TL_payments_savedStarGifts> {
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
