/*
 * Checks the inline calculator end to end. Each case hands a line of text to
 * MathExpression.suggestionAt with the cursor at its end, then compares the suggested value (or
 * null) to the expected string. Every case starts from options(), which turns on arithmetic,
 * units, degrees, grouping and currency formulas, and sets USD, UTC and a fixed clock. Some cases
 * then switch single options off. Rates come from PRICES, so each expected amount can be worked
 * out by hand.
 */
package app.velmevel.math;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.Map;

public class MathExpressionTest {

    // USD prices, as the rates service gives them.
    static final Map<String, Double> PRICES = Map.of("USD", 1.0, "EUR", 1.08, "RUB", 0.0108, "XTR", 0.013);

    static InlineOptions options() {
        InlineOptions options = new InlineOptions();
        options.arithmetic = true;
        options.units = true;
        options.degrees = true;
        options.grouping = true;
        options.currencyFormulas = true;
        options.rates = new InlineOptions.Rates() {
            @Override
            public boolean supports(String code) {
                // Codes missing from PRICES are unsupported, which is why "100 chf" gets no
                // suggestion.
                return PRICES.containsKey(code);
            }

            @Override
            public Double rate(String from, String to) {
                return PRICES.get(from) / PRICES.get(to);
            }
        };
        options.localCurrency = "USD";
        options.localZone = ZoneOffset.UTC;
        // A fixed clock keeps the "now" answers stable; the zone cases below rely on it being
        // 10:30 UTC.
        options.now = ZonedDateTime.of(2026, 12, 16, 10, 30, 0, 0, ZoneOffset.UTC);
        return options;
    }

    static String result(String text, InlineOptions options) {
        MathExpression.Suggestion suggestion = MathExpression.suggestionAt(text, text.length(), options);
        // Grouping is written with non-breaking spaces; swapping them for plain ones lets expected
        // strings such as "65 536" use ordinary spaces.
        return suggestion == null ? null : suggestion.value.replace('\u00a0', ' ');
    }

    static String result(String text) {
        return result(text, options());
    }

    @Test
    public void operatorsFollowPrecedenceAndFunctions() {
        assertEquals("8", result("2+2*3 ="));
        assertEquals("12", result("(2+2)×3 ="));
        // Exponent binds tighter than unary minus: -(2^2) = -4.
        assertEquals("-4", result("-2^2 ="));
        // The ^ operator is right-associative: 2^(3^2) = 2^9 = 512, not (2^3)^2 = 64.
        assertEquals("512", result("2^3^2 ="));
        assertEquals("20", result("√144 + 2^3 ="));
        assertEquals("120", result("5! ="));
        // In doubles 0.1 + 0.2 is 0.30000000000000004, so the expected "0.3" shows the result is
        // rounded before it is written.
        assertEquals("0.3", result("0.1 + 0.2 ="));
        assertEquals("40", result("max(12, 40, 7) ="));
        assertEquals("0.5", result("sin(30) ="));
        assertEquals("0xff", result("hex(255) ="));
        assertEquals("255", result("dec(ff, 16) ="));
        assertEquals("256", result("0xff + 1 ="));
        // 0b1111111111111111 is 65535; adding 1 gives 65536, grouped by thousands.
        assertEquals("65 536", result("0b1111111111111111 + 1 ="));
        // Words in front are skipped, spaces after "=" and text after the cursor are not read.
        assertEquals("4", result("so that's: 2+2 =  "));
        assertEquals("4", MathExpression.suggestionAt("2+2 = and more", 5, options()).value);
        // Only the part after an earlier "=" counts.
        assertEquals("6", result("x = 3*2 ="));
    }

    @Test
    public void percentsTakeTheirShareOfTheLeftSide() {
        // After + or -, a percent is a share of the left side: 15% of 2300 is 345, so 2300 - 345 =
        // 1955 and 2300 + 345 = 2645.
        assertEquals("1955", result("2300 - 15% ="));
        assertEquals("2645", result("2300 + 15% ="));
        assertEquals("144", result("12% of 1200 ="));
        assertEquals("144", result("12% от 1200 ="));
        // After *, the percent is a plain fraction: 50 × 0.10 = 5. A sum of two percents stays a
        // percent.
        assertEquals("5", result("50 * 10% ="));
        assertEquals("20%", result("15% + 5% ="));
    }

    @Test
    public void numbersAreWrittenAsTheOptionsSay() {
        // The k suffix scales by a thousand: 300000 / 12 = 25000, grouped as "25 000".
        assertEquals("25 000", result("300k / 12 ="));
        InlineOptions options = options();
        options.grouping = false;
        options.decimalSeparator = ',';
        assertEquals("25000", result("300к / 12 =", options));
        assertEquals("2,5", result("10 / 4 =", options));
        // With ',' as decimal separator, input is read with it too: 1,5 × 2 = 3.
        assertEquals("3", result("1,5 * 2 =", options));
        // Large results switch to exponent form, so 10^20 is written 1e20.
        assertEquals("1e20", result("10^20 =", options));
        options.degrees = false;
        // With degrees off the argument is taken in radians, so sin(30) gives -0.988031624093.
        assertEquals("-0,988031624093", result("sin(30) =", options));
        assertEquals("1955", MathExpression.format(1955, '.', true));
        assertNull(MathExpression.format(Double.NaN, '.', true));
    }

    @Test
    public void unitsConvertExplicitlyOrByTheMeasurementSystem() {
        // Explicit targets convert and keep two decimals: 5 kg × 2.20462 ≈ 11.02 lb.
        assertEquals("11.02 lb", result("5 kg to lb ="));
        assertEquals("62.14 mph", result("100 km/h to mph ="));
        assertEquals("12.7 cm", result("5 inches to cm ="));
        assertEquals("32.81 ft", result("10 m in ft ="));
        // Durations are split into hours and minutes: 90 min becomes 1 h 30 min.
        assertEquals("1 h 30 min", result("90 min ="));
        assertEquals("2 h 45 min", result("2 h + 45 min ="));
        assertEquals("6 h", result("2 h * 3 ="));
        // Without a target the result is metric: 10 miles is 16.09 km, and 1500 m moves up to 1.5
        // km.
        assertEquals("16.09 km", result("10 miles ="));
        assertEquals("1.5 km", result("1500 m ="));
        InlineOptions imperial = options();
        imperial.imperial = true;
        imperial.cyrillicLabels = true;
        // In imperial mode the same 10 miles gives 10 × 5280 = 52 800 ft, and cyrillicLabels
        // writes км.
        assertEquals("52 800 ft", result("10 miles =", imperial));
        assertEquals("8.05 км", result("5 миль в км =", imperial));
        assertEquals("11.02 lb", result("5 кг в фунтах =", imperial));
    }

    @Test
    public void temperaturesConvertThroughTheirOffsets() {
        // Fahrenheit converts through its offset: (72 - 32) × 5 / 9 = 22.22 °C, and 0 K - 273.15 =
        // -273.15 °C.
        assertEquals("22.22 °C", result("72°F ="));
        assertEquals("212 °F", result("100 °C to F ="));
        assertEquals("-273.15 °C", result("0 kelvin in celsius ="));
        assertEquals("37.78 °C", result("100℉ ="));
    }

    @Test
    public void timesConvertBetweenZones() {
        // Noon UTC is 21:00 in Tokyo (UTC+9). For msk+2, Moscow time is 13:30, and adding 2 h
        // gives 15:30.
        assertEquals("21:00", result("12:00 in tokyo ="));
        assertEquals("05:30", result("now in new york ="));
        assertEquals("15:30", result("msk+2 ="));
        assertEquals("11:00 pm", result("6pm est ="));
        // 23:00 in Kyiv is 21:00 UTC, which is 06:00 the next day in Tokyo, hence the "(+1)".
        assertEquals("06:00 (+1)", result("23:00 kyiv in tokyo ="));
        assertEquals("17:00", result("5 pm ="));
        InlineOptions noZones = options();
        noZones.localZone = null;
        assertNull(result("12:00 in tokyo =", noZones));
    }

    @Test
    public void currenciesConvertThroughTheRates() {
        // 100 € × 1.08 = $108. 100 $ ÷ 1.08 = €92.59. 5000 ₽ × 0.0108 = $54. 500 stars × 0.013 =
        // $6.50.
        assertEquals("$108", result("100€ ="));
        assertEquals("€92.59", result("100 dollars to euros ="));
        assertEquals("$54", result("5k ₽ to $ ="));
        assertEquals("$54", result("5к ₽ в $ ="));
        assertEquals("$6.50", result("500 stars ="));
        // €100 + 54$ adds 108 + 54 = 162 in the local currency.
        assertEquals("$162", result("€100 + 54$ ="));
        // Without currency formulas amounts convert but are not combined.
        InlineOptions noFormulas = options();
        noFormulas.currencyFormulas = false;
        assertNull(result("€100 + 54$ =", noFormulas));
        assertNull(result("100€ * 2 to rub =", noFormulas));
        assertEquals("$108", result("100€ =", noFormulas));
        // The local currency alone has nothing to convert to.
        assertNull(result("100$ ="));
        // A code the rates don't price, and currencies turned off, give nothing.
        assertNull(result("100 chf ="));
        InlineOptions noCurrency = options();
        noCurrency.rates = null;
        assertNull(result("100€ =", noCurrency));
    }

    @Test
    public void nothingIsSuggestedWhenNothingApplies() {
        // Without a trailing "=" nothing is suggested. A bare number, plain words, division by
        // zero and mass plus length also give null.
        assertNull(result("2+2"));
        assertNull(result("42 ="));
        assertNull(result("hello there ="));
        assertNull(result("1/0 ="));
        assertNull(result("5 kg + 3 m ="));
        assertNull(result("="));
        InlineOptions calculatorOff = options();
        calculatorOff.arithmetic = false;
        // The arithmetic switch covers only plain arithmetic; unit conversion still works with it
        // off, and only the units switch stops it.
        assertNull(result("2+2 =", calculatorOff));
        assertEquals("11.02 lb", result("5 kg to lb =", calculatorOff));
        InlineOptions unitsOff = options();
        unitsOff.units = false;
        assertNull(result("5 kg to lb =", unitsOff));
    }
}
