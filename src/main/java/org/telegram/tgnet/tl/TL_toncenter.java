package org.telegram.tgnet.tl;

import java.util.ArrayList;

import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLObject;

// Requests to the wallet's blockchain service: on-ramp providers (buying GRAM with cash or crypto).
public class TL_toncenter {

    public static class onrampProviderInfo extends TLObject {
        public String id;
        public String name;
        public boolean supports_base_currencies;
        public ArrayList<String> crypto_currencies = new ArrayList<>();
    }

    public static class onrampProviders extends TLObject {
        public ArrayList<TLObject> objects = new ArrayList<>();
    }

    public static class onrampSession extends TLObject {
        public String url;
    }

    public static class getOnrampProviders extends TLMethod<onrampProviders> {
    }

    public static class createOnrampSession extends TLMethod<onrampSession> {
        public String address;
        public String crypto_currency;
        public String base_currency;
        public String provider;
        // Nano grams to buy; 0 lets the buyer choose.
        public long amount;
    }
}
