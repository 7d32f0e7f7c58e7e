/*
 * Turns one JSON request into locale-aware text with Android's ICU formatters. format parses the
 * request, resolves the locale, reads a numeric value and dispatches on "kind". Date kinds go
 * through dateFormat, which uses style and hourField to build either a style-based formatter or a
 * field skeleton. Relative kinds with numeric "auto" try namedRelative before the numeric form.
 * The class keeps no state, so each call stands alone, and any thrown exception turns into an
 * empty string.
 */
package org.telegram.utils.twidget;

import android.icu.text.Collator;
import android.icu.text.DateFormat;
import android.icu.text.ListFormatter;
import android.icu.text.NumberFormat;
import android.icu.text.PluralRules;
import android.icu.text.RelativeDateTimeFormatter;
import android.icu.util.Currency;
import android.icu.util.TimeZone;
import android.os.Build;

import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Answers the widget sandbox's {@code Intl} requests with Android's ICU formatters:
 * number, relative time, plural, date, list, case conversion and collation.
 *
 * <p>{@link #format} receives one JSON request and returns the formatted text; malformed
 * requests or unknown kinds yield an empty string.
 */
public abstract class WidgetSandboxIntl {
   public static String format(String request) {
      try {
         JSONObject argument = new JSONObject(request);
         JSONObject opts = argument.optJSONObject("opts");
         if (opts == null) {
            opts = new JSONObject();
         }
         // The locale may be a single tag or an array of tags, of which only the first is used. An
         // empty array gives "" through optString(0, ""), and so does a missing or non-string
         // field, both of which fall back to the device default locale; for example ["de-DE","en"]
         // formats as German.
         Object localeField = argument.opt("locale");
         String localeTag = localeField instanceof String ? (String) localeField :
            (localeField instanceof JSONArray ? ((JSONArray) localeField).optString(0, "") : "");
         Locale locale = localeTag.isEmpty() ? Locale.getDefault() : Locale.forLanguageTag(localeTag);
         // A missing or non-numeric "value" reads as 0.0. The list, lower and upper kinds read
         // "value" again in their own shape, so this double is ignored there.
         double value = argument.optDouble("value", 0.0);
         switch (argument.optString("kind")) {
            case "number": {
               NumberFormat format;
               switch (opts.optString("style")) {
                  case "currency":
                     format = NumberFormat.getCurrencyInstance(locale);
                     // An empty code keeps the locale's own currency. An unknown code makes
                     // Currency.getInstance throw, and that exception is swallowed so the request
                     // still formats with the locale's currency rather than returning "".
                     String currencyCode = opts.optString("currency");
                     if (!currencyCode.isEmpty()) {
                        try {
                           format.setCurrency(Currency.getInstance(currencyCode));
                        } catch (Exception ignored) {
                        }
                     }
                     break;
                  case "percent":
                     format = NumberFormat.getPercentInstance(locale);
                     break;
                  default:
                     format = NumberFormat.getNumberInstance(locale);
                     break;
               }
               // Each option is applied only when the key is present, so otherwise the style's
               // defaults hold; a percent instance, for example, scales by 100 and shows no
               // fractions, so 0.256 becomes "26%" in en-US.
               if (opts.has("minimumFractionDigits")) {
                  format.setMinimumFractionDigits(opts.optInt("minimumFractionDigits"));
               }
               if (opts.has("maximumFractionDigits")) {
                  format.setMaximumFractionDigits(opts.optInt("maximumFractionDigits"));
               }
               if (opts.has("useGrouping")) {
                  format.setGroupingUsed(opts.optBoolean("useGrouping"));
               }
               return format.format(value);
            }
            case "relative": {
               // Plural unit names are trimmed, so "days" and "day" both map to DAYS. Unknown
               // names fall to SECONDS, but the trimmed name is what namedRelative receives, and
               // it returns null for them.
               String unitName = argument.optString("unit", "second");
               if (unitName.endsWith("s")) {
                  unitName = unitName.substring(0, unitName.length() - 1);
               }
               RelativeDateTimeFormatter.RelativeUnit unit;
               switch (unitName) {
                  case "year":   unit = RelativeDateTimeFormatter.RelativeUnit.YEARS; break;
                  case "month":  unit = RelativeDateTimeFormatter.RelativeUnit.MONTHS; break;
                  case "week":   unit = RelativeDateTimeFormatter.RelativeUnit.WEEKS; break;
                  case "day":    unit = RelativeDateTimeFormatter.RelativeUnit.DAYS; break;
                  case "hour":   unit = RelativeDateTimeFormatter.RelativeUnit.HOURS; break;
                  case "minute": unit = RelativeDateTimeFormatter.RelativeUnit.MINUTES; break;
                  default:       unit = RelativeDateTimeFormatter.RelativeUnit.SECONDS; break;
               }
               RelativeDateTimeFormatter format = RelativeDateTimeFormatter.getInstance(locale);
               if (opts.optString("numeric").equals("auto")) {
                  String named = namedRelative(format, value, unitName);
                  if (named != null) {
                     return named;
                  }
               }
               // The formatter gets the magnitude and a direction: -3 days becomes 3 with LAST ("3
               // days ago" in English). Zero counts as non-negative and takes NEXT.
               return format.format(Math.abs(value), value < 0.0 ?
                  RelativeDateTimeFormatter.Direction.LAST : RelativeDateTimeFormatter.Direction.NEXT, unit);
            }
            case "plural":
               // Returns the CLDR plural category keyword, for example "one" for 1 and "other" for
               // 2 in English.
               return PluralRules.forLocale(locale).select(value);
            case "date":
            case "dateMethod":
               // The value is epoch milliseconds and is truncated to a long, so fractions of a
               // millisecond are dropped. "method" only matters when no options select a style or
               // a field.
               return dateFormat(opts, argument.optString("method"), locale).format(new Date((long) value));
            case "list": {
               // Below SDK 26 the list kind returns an empty string without formatting.
               if (Build.VERSION.SDK_INT < 26) {
                  return "";
               }
               JSONArray values = argument.optJSONArray("value");
               ArrayList<String> parts = new ArrayList<>();
               if (values != null) {
                  for (int i = 0; i < values.length(); i++) {
                     // Entries are stringified as they come, so a number 3 becomes "3".
                     parts.add(String.valueOf(values.opt(i)));
                  }
               }
               return ListFormatter.getInstance(locale).format(parts);
            }
            case "compare":
               // signum reduces the collator result to -1, 0 or 1, so the caller always gets one
               // of three strings. A missing "a" or "b" compares as an empty string.
               return Integer.toString(Integer.signum(Collator.getInstance(locale).compare(
                  argument.optString("a"), argument.optString("b"))));
            case "lower":
               // Case mapping follows the locale's rules; Turkish, for example, lowercases "I" to
               // a dotless i.
               return argument.optString("value").toLowerCase(locale);
            case "upper":
               return argument.optString("value").toUpperCase(locale);
            default:
               return "";
         }
      } catch (Exception error) {
         return "";
      }
   }

   /** Named relative terms ("yesterday", "next year") for numeric:auto; null → numeric path. */
   public static String namedRelative(RelativeDateTimeFormatter format, double value, String unit) {
      // Only the "second" unit at zero gives the NOW term; minutes and hours have no absolute
      // units and always return null, which sends the caller to the numeric path.
      if (value == 0.0 && unit.equals("second")) {
         return format.format(RelativeDateTimeFormatter.Direction.PLAIN,
            RelativeDateTimeFormatter.AbsoluteUnit.NOW);
      }
      RelativeDateTimeFormatter.AbsoluteUnit absolute;
      switch (unit) {
         case "day":   absolute = RelativeDateTimeFormatter.AbsoluteUnit.DAY; break;
         case "week":  absolute = RelativeDateTimeFormatter.AbsoluteUnit.WEEK; break;
         case "month": absolute = RelativeDateTimeFormatter.AbsoluteUnit.MONTH; break;
         case "year":  absolute = RelativeDateTimeFormatter.AbsoluteUnit.YEAR; break;
         default:      return null;
      }
      RelativeDateTimeFormatter.Direction direction;
      // Only exactly -1, 0 and 1 have named terms. For example, -1 day gives LAST DAY ("yesterday"
      // in English), while 2 or 0.5 return null.
      if (value == -1.0) {
         direction = RelativeDateTimeFormatter.Direction.LAST;
      } else if (value == 0.0) {
         direction = RelativeDateTimeFormatter.Direction.THIS;
      } else if (value == 1.0) {
         direction = RelativeDateTimeFormatter.Direction.NEXT;
      } else {
         return null;
      }
      return format.format(direction, absolute);
   }

   /** Builds the formatter from dateStyle/timeStyle, or else from a skeleton of the individual fields. */
   public static DateFormat dateFormat(JSONObject opts, String method, Locale locale) {
      // style returns -1 for a missing or unknown name, so a check of >= 0 means the option was
      // given.
      int dateStyle = style(opts.optString("dateStyle"));
      int timeStyle = style(opts.optString("timeStyle"));
      DateFormat format = null;
      // Once either style is given, the individual field options such as year or hour are ignored.
      if (dateStyle >= 0 && timeStyle >= 0) {
         format = DateFormat.getDateTimeInstance(dateStyle, timeStyle, locale);
      } else if (dateStyle >= 0) {
         format = DateFormat.getDateInstance(dateStyle, locale);
      } else if (timeStyle >= 0) {
         format = DateFormat.getTimeInstance(timeStyle, locale);
      }
      if (format == null) {
         // Fields are appended as ICU skeleton letters, and the locale's pattern generator picks
         // the final order. For example {year:"numeric", month:"long", day:"numeric"} gives
         // "yMMMMd".
         StringBuilder skeleton = new StringBuilder();
         String era = opts.optString("era");
         if (!era.isEmpty()) {
            skeleton.append(era.equals("long") ? "GGGG" : era.equals("narrow") ? "GGGGG" : "G");
         }
         String year = opts.optString("year");
         if (!year.isEmpty()) {
            skeleton.append(year.equals("2-digit") ? "yy" : "y");
         }
         String month = opts.optString("month");
         if (!month.isEmpty()) {
            skeleton.append(month.equals("long") ? "MMMM" : month.equals("short") ? "MMM" :
               month.equals("narrow") ? "MMMMM" : month.equals("2-digit") ? "MM" : "M");
         }
         String weekday = opts.optString("weekday");
         if (!weekday.isEmpty()) {
            skeleton.append(weekday.equals("long") ? "EEEE" : weekday.equals("narrow") ? "EEEEE" : "EEE");
         }
         String day = opts.optString("day");
         if (!day.isEmpty()) {
            skeleton.append(day.equals("2-digit") ? "dd" : "d");
         }
         String hour = opts.optString("hour");
         if (!hour.isEmpty()) {
            skeleton.append(hourField(opts, hour.equals("2-digit")));
         }
         // Presence alone counts, so any minute or second value, numeric or "2-digit", adds a
         // two-digit field.
         if (opts.has("minute")) {
            skeleton.append("mm");
         }
         if (opts.has("second")) {
            skeleton.append("ss");
         }
         if (skeleton.length() == 0) {
            // toLocale* defaults without explicit fields: numeric date, time with seconds, or both.
            boolean needsTime = method.equals("toLocaleTimeString") || method.equals("toLocaleString");
            boolean needsDate = !method.equals("toLocaleTimeString");
            if (needsDate) {
               skeleton.append("yMd");
            }
            if (needsTime) {
               skeleton.append(hourField(opts, false));
               skeleton.append("mmss");
            }
         }
         // The zone name is appended after the default fields, so a request with only timeZoneName
         // still gets the date (and time) defaults first.
         String zone = opts.optString("timeZoneName");
         if (!zone.isEmpty()) {
            skeleton.append(zone.equals("long") ? "zzzz" : "z");
         }
         format = DateFormat.getInstanceForSkeleton(skeleton.toString(), locale);
      }
      String timeZone = opts.optString("timeZone");
      // The time zone applies to both style-based and skeleton formatters.
      if (!timeZone.isEmpty()) {
         format.setTimeZone(TimeZone.getTimeZone(timeZone));
      }
      return format;
   }

   /**
    * Returns the skeleton hour letter: hour12 wins over hourCycle, and padding doubles the letter,
    * so hour12:false with "2-digit" gives "HH". h11 and h12 both map to "h", and h23 and h24 both
    * map to "H".
    */
   public static String hourField(JSONObject opts, boolean padded) {
      String field = "j";
      if (opts.has("hour12")) {
         field = opts.optBoolean("hour12") ? "h" : "H";
      } else {
         // Without hour12 or a known hourCycle, "j" lets ICU pick the locale's preferred cycle.
         String hourCycle = opts.optString("hourCycle");
         if (hourCycle.equals("h11") || hourCycle.equals("h12")) {
            field = "h";
         } else if (hourCycle.equals("h23") || hourCycle.equals("h24")) {
            field = "H";
         }
      }
      return padded ? field + field : field;
   }

   /**
    * Maps Intl dateStyle and timeStyle names to ICU style constants, with -1 standing for "not
    * set".
    */
   public static int style(String name) {
      switch (name) {
         case "full":   return DateFormat.FULL;
         case "long":   return DateFormat.LONG;
         case "medium": return DateFormat.MEDIUM;
         case "short":  return DateFormat.SHORT;
         default:       return -1;
      }
   }
}
