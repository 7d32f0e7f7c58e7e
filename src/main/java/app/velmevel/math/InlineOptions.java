package app.velmevel.math;

import java.time.ZoneId;
import java.time.ZonedDateTime;

/**
 * What the inline math evaluator may do and how it writes its results. InlineResults fills it from
 * the user's toggles; a null rates table turns currencies off and a null local zone turns time zones
 * off.
 */
public class InlineOptions {

    public char decimalSeparator = '.';
    public boolean arithmetic;
    public boolean units;
    public boolean degrees;
    public boolean grouping;
    public boolean imperial;
    public boolean cyrillicLabels;
    /* Whether currency amounts may be combined in arithmetic ("€100 + 54$"). */
    public boolean currencyFormulas;
    public Rates rates;
    public String localCurrency;
    public ZoneId localZone;
    /* The moment relative phrases are read against; null means the current time. */
    public ZonedDateTime now;

    public interface Rates {
        boolean supports(String code);

        /* How many units of "to" one unit of "from" buys, or null when unknown. */
        Double rate(String from, String to);
    }
}
