/*
 * Maps currency symbols and Russian, Ukrainian and English currency words to currency codes,
 * filled once by the static block through symbol(char, String, boolean) and words. Callers resolve
 * a token with symbol(char), isSymbol or word, then use label for display text and fractionDigits
 * for decimal places. The three maps are public, mutable and shared by all callers. Within the
 * static block a later put for the same key replaces an earlier one, so the order of registration
 * decides the result.
 */
package app.velmevel.math;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

public abstract class InlineCurrencies {

    /**
     * Symbol character to code; several characters may share a code, as ⭐ and ★ both give XTR.
     */
    public static final Map<Character, String> SYMBOLS = new HashMap<>();
    /**
     * Code to display symbol, filled only for symbols registered with showInHeader true.
     */
    public static final Map<String, String> LABELS = new HashMap<>();
    /**
     * Keys are meant to be lower case, because word only looks them up after lower-casing its
     * input.
     */
    public static final Map<String, String> WORDS = new HashMap<>();

    public static void symbol(char c, String code, boolean showInHeader) {
        SYMBOLS.put(c, code);
        if (showInHeader) LABELS.put(code, String.valueOf(c));
    }

    /**
     * The code is stored lower-cased, but forms are stored exactly as given, so a form containing
     * an upper-case letter could never be found by word. A multi-word form such as "pound
     * sterling" matches only if the caller passes the whole phrase as one string.
     */
    public static void words(String code, String... forms) {
        WORDS.put(code.toLowerCase(Locale.ROOT), code);
        for (String f : forms) WORDS.put(f, code);
    }

    // codes that are also ordinary words; they only match when written in upper case
    public static final Set<String> UPPER_ONLY = new HashSet<>(Arrays.asList("TRY", "NOT", "SOL", "TON"));

    static {
        symbol('$', "USD", true);
        symbol('€', "EUR", true);
        symbol('₽', "RUB", true);
        symbol('£', "GBP", true);
        symbol('¥', "JPY", true);
        symbol('₸', "KZT", true);
        symbol('₴', "UAH", true);
        symbol('₺', "TRY", true);
        symbol('₹', "INR", true);
        symbol('₪', "ILS", true);
        symbol('₩', "KRW", true);
        symbol('₾', "GEL", true);
        symbol('₼', "AZN", true);
        symbol('֏', "AMD", true);
        symbol('₫', "VND", true);
        symbol('฿', "THB", true);
        symbol('₱', "PHP", true);
        symbol('₦', "NGN", true);
        // Registered without a label, so label("BTC") falls back to "BTC".
        symbol('₿', "BTC", false);
        symbol('⭐', "XTR", true);
        // Passing false keeps the XTR label as ⭐, set on the line before.
        symbol('★', "XTR", false);

        words("USD", "доллар", "доллара", "долларов", "доллары", "долларах", "долл",
                "долар", "долара", "доларів", "долари", "бакс", "бакса", "баксов", "баксы", "баксах",
                "dollar", "dollars", "buck", "bucks");
        words("EUR", "евро", "євро", "euro", "euros");
        words("RUB", "рубль", "рубля", "рублей", "рубли", "рублях", "руб", "р", "рублів", "ruble", "rubles", "rouble", "roubles");
        words("GBP", "фунтов стерлингов", "pound sterling", "quid");
        words("KZT", "тенге", "tenge");
        words("UAH", "гривна", "гривны", "гривен", "гривнах", "гривня", "гривні", "гривень", "грн", "hryvnia", "hryvnias");
        words("BYN", "бун");
        words("CNY", "юань", "юаня", "юаней", "юани", "юанях", "юанів", "yuan");
        words("JPY", "иена", "иены", "иен", "иенах", "йена", "йены", "йен", "йенах", "єна", "єни", "єн", "yen");
        words("TRY", "лира", "лиры", "лир", "лирах", "ліра", "ліри", "лір", "lira", "liras");
        words("PLN", "злотый", "злотого", "злотых", "злотые", "злотий", "злотих", "zloty", "zlotys", "zł");
        words("CZK", "kč");
        words("INR", "рупия", "рупии", "рупий", "рупиях", "rupee", "rupees");
        words("ILS", "шекель", "шекеля", "шекелей", "шекели", "шекелях", "шекелів", "shekel", "shekels");
        words("CHF", "франк", "франка", "франков", "франки", "франках", "франків", "franc", "francs");
        words("AED", "дирхам", "дирхама", "дирхамов", "дирхамы", "дирхамах", "dirham", "dirhams");
        words("THB", "бат", "бата", "батов", "баты", "батах", "baht");
        words("GEL", "лари", "lari");
        words("AMD", "драм", "драмов", "драмы", "драмах", "dram", "drams");
        words("UZS", "сум", "сумов", "сумы", "сумах");
        words("KGS", "сом", "сомов", "сомах", "som");
        words("BTC", "биткоин", "биткоина", "биткоинов", "биткоины", "биткоинах",
                "биткойн", "биткойна", "биткойнов", "биткойны", "биток", "біткоїн", "біткоїнів", "bitcoin", "bitcoins");
        words("ETH", "эфириум", "эфириума", "эфириумов", "эфириумах", "ефіріум", "ethereum", "ether");
        words("GRAM", "gram", "grams", "грам", "грама", "грамов", "грамы", "грамах");
        words("GRAM", "ton", "тон", "тона", "тонов", "тонах", "toncoin", "toncoins", "тонкоин", "тонкоїн");
        words("USDT", "tether");
        words("XTR", "звезда", "звезды", "звёзды", "звезд", "звёзд",
                "звездах", "звёздах", "звездами", "звёздами", "звезду", "зірка", "зірки", "зірок", "star", "stars");
        // Registers only the lower-cased code for each of these currencies, with no spelled-out
        // forms.
        for (String code : new String[]{"AUD", "CAD", "HKD", "HUF", "KRW", "MXN", "NOK", "RON",
                "SAR", "SEK", "SGD", "DKK", "BRL", "VND", "AZN", "SOL", "TON", "USDC"}) {
            WORDS.put(code.toLowerCase(Locale.ROOT), code);
        }
        // lowercase "ton" stays mapped to GRAM rather than TON
        WORDS.remove("ton");
        words("GRAM", "ton");
    }

    // works also for unknown codes, fallbacks to a code itself
    public static String label(String code) {
        String s = LABELS.get(code);
        return s != null ? s : code;
    }


    /**
     * Returns -1 for BTC, ETH and SOL and 0 for XTR; every other code, unknown ones included, gets
     * 2. A null code throws NullPointerException, as any switch on a null String does.
     */
    public static int fractionDigits(String code) {
        switch (code) {
            case "BTC": case "ETH": case "SOL": return -1;
            case "XTR": return 0;
            default: return 2;
        }
    }

    public static String symbol(char c) {
        return SYMBOLS.get(c);
    }

    public static boolean isSymbol(char c) {
        return SYMBOLS.containsKey(c);
    }


    /**
     * A word that equals an UPPER_ONLY code ignoring case is rejected unless it is written fully
     * in upper case: "try" and "Ton" give null, while "TRY" gives TRY. "TON" passes this check,
     * but the lookup then reads the "ton" key, so it resolves to GRAM.
     */
    public static String word(String w) {
        if (UPPER_ONLY.contains(w.toUpperCase(Locale.ROOT)) && !w.equals(w.toUpperCase(Locale.ROOT)))
            return null;
        String s = WORDS.get(w.toLowerCase(Locale.ROOT));
        if (s != null) return s;
        // A second try with each ё replaced by е, so a word written with ё still matches a form
        // registered only with е.
        return WORDS.get(w.toLowerCase(Locale.ROOT).replace('ё', 'е'));
    }
}
