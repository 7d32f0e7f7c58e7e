package app.velmevel.math;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/*
 * Unit recognition and conversion for inline math. Every unit converts its
 * value into the base unit of its kind and back through an affine relation
 * (scale and offset), so any source and target of the same kind combine.
 * Targets are either given explicitly (by word or compound such as km/h) or
 * derived by implicitTarget from a ladder within one measurement system, with
 * a fixed counterpart as fallback.
 */
public abstract class InlineUnits
{
	/* A rescaled value must read within this range in the candidate unit. */
	static final double NAMED_MINIMUM = 0.1;
	/**
	 * The minimum is inclusive and the maximum is exclusive.
	 */
	static final double NAMED_MAXIMUM = 1000;

	/* Conversion of one unit into another. The meaning of scale and offset
	   depends on the type of the unit, but they always form an affine relation,
	   so the conversion is generic. */
	public static final class Unit
	{
		public final String code;
		public final String label;
		/* Label used when Cyrillic labels are requested. */
		public final String cyrillicLabel;
		public final Kind kind;
		public final double scale;
		public final double offset;

		public Unit(String code, String label, String cyrillicLabel, Kind kind, double scale, double offset)
		{
			this.code = code;
			this.label = label;
			this.cyrillicLabel = cyrillicLabel;
			this.kind = kind;
			this.scale = scale;
			this.offset = offset;
		}

		public double toBase(double value)
		{
			return value * scale + offset;
		}

		public double fromBase(double base)
		{
			// scale must be nonzero. Every registered unit has a nonzero scale.
			return (base - offset) / scale;
		}

		public String label(boolean cyrillic)
		{
			return cyrillic ? cyrillicLabel : label;
		}
	}

	/* An ordered list of units from the smallest to the largest within one
	   measurement system. */
	public static final class Ladder
	{
		public final boolean imperial;
		public final List codes;

		public Ladder(boolean imperial, String... codes)
		{
			this.imperial = imperial;
			// This is a fixed-size list backed by the varargs array.
			this.codes = Arrays.asList(codes);
		}
	}

	public static final Map UNITS = new HashMap();
	public static final Map WORDS = new HashMap();
	public static final Map COUNTERPARTS = new HashMap();
	public static final Map COMPOUNDS = new HashMap();
	public static final Map LADDERS = new HashMap();

	static
	{
		/* Length, base unit m. */
		Kind k = Kind.LENGTH;
		unit("mm", "mm", "мм", k, 0.001, 0, "in", "mm", "мм", "миллиметр", "миллиметра", "миллиметров", "миллиметрах", "міліметр", "міліметра", "міліметрів", "millimeter", "millimeters", "millimetre", "millimetres");
		unit("cm", "cm", "см", k, 0.01, 0, "in", "cm", "см", "сантиметр", "сантиметра", "сантиметров", "сантиметрах", "сантиметрів", "centimeter", "centimeters", "centimetre", "centimetres");
		unit("m", "m", "м", k, 1, 0, "ft", "m", "м", "метр", "метра", "метров", "метрах", "метрів", "meter", "meters", "metre", "metres");
		unit("km", "km", "км", k, 1000, 0, "mi", "km", "км", "километр", "километра", "километров", "километрах", "кілометр", "кілометра", "кілометрів", "kilometer", "kilometers", "kilometre", "kilometres");
		unit("in", "in", "in", k, 0.0254, 0, "cm", "inch", "inches", "дюйм", "дюйма", "дюймов", "дюймах", "дюймів");
		unit("ft", "ft", "ft", k, 0.3048, 0, "m", "ft", "foot", "feet", "фут", "фута", "футов", "футах", "футів");
		unit("yd", "yd", "yd", k, 0.9144, 0, "m", "yd", "yard", "yards", "ярд", "ярда", "ярдов", "ярдах", "ярдів");
		unit("mi", "mi", "mi", k, 1609.344, 0, "km", "mi", "mile", "miles", "миля", "мили", "миль", "милях", "милі");
		/* Mass, base unit kg. */
		k = Kind.MASS;
		unit("mg", "mg", "мг", k, 0.000001, 0, null, "mg", "мг", "миллиграмм", "миллиграмма", "миллиграммов", "міліграм", "міліграмів", "milligram", "milligrams");
		unit("g", "g", "г", k, 0.001, 0, "oz", "g", "г", "гр", "грамм", "грамма", "граммов", "граммах", "gramme", "grammes");
		unit("kg", "kg", "кг", k, 1, 0, "lb", "kg", "кг", "килограмм", "килограмма", "килограммов", "килограммах", "кілограм", "кілограма", "кілограмів", "kilogram", "kilograms", "kilo", "kilos");
		unit("t", "t", "т", k, 1000, 0, "lb", "t", "т", "тонна", "тонны", "тонн", "тоннах", "тонни", "tonne", "tonnes");
		unit("oz", "oz", "oz", k, 0.028349523125, 0, "g", "oz", "ounce", "ounces", "унция", "унции", "унций", "унциях", "унція", "унцій");
		unit("lb", "lb", "lb", k, 0.45359237, 0, "kg", "lb", "lbs", "pound", "pounds", "фунт", "фунта", "фунтов", "фунтах", "фунтів");
		/* Volume, base unit l. Fluid ounce and gallon are US measures. */
		k = Kind.VOLUME;
		unit("ml", "ml", "мл", k, 0.001, 0, "floz", "ml", "мл", "миллилитр", "миллилитра", "миллилитров", "миллилитрах", "мілілітр", "мілілітрів", "milliliter", "milliliters", "millilitre", "millilitres");
		unit("l", "l", "л", k, 1, 0, "gal", "l", "л", "литр", "литра", "литров", "литрах", "літр", "літра", "літрів", "liter", "liters", "litre", "litres");
		unit("floz", "fl oz", "fl oz", k, 0.0295735295625, 0, "ml", "floz");
		unit("gal", "gal", "gal", k, 3.785411784, 0, "l", "gal", "gallon", "gallons", "галлон", "галлона", "галлонов", "галлонах", "галон", "галонів");
		/* Area, base unit m². */
		k = Kind.AREA;
		unit("m2", "m²", "м²", k, 1, 0, "ft2", "m2", "m²", "м2", "м²", "sqm");
		unit("km2", "km²", "км²", k, 1000000, 0, "mi2", "km2", "km²", "км2", "км²");
		unit("ha", "ha", "га", k, 10000, 0, "acre", "ha", "га", "гектар", "гектара", "гектаров", "гектарах", "гектарів", "hectare", "hectares");
		unit("ft2", "ft²", "ft²", k, 0.09290304, 0, "m2", "ft2", "ft²", "sqft");
		unit("mi2", "mi²", "mi²", k, 2589988.110336, 0, "km2", "mi2", "mi²");
		unit("acre", "ac", "ac", k, 4046.8564224, 0, "ha", "ac", "acre", "acres", "акр", "акра", "акров", "акрах", "акрів");
		/* Speed, base unit m/s. */
		k = Kind.SPEED;
		unit("kmh", "km/h", "км/ч", k, 0.2777777777777778, 0, "mph", "kmh", "kph");
		unit("ms", "m/s", "м/с", k, 1, 0, "kmh", "mps");
		unit("mph", "mph", "mph", k, 0.44704, 0, "kmh", "mph");
		unit("knot", "kn", "уз", k, 0.5144444444444445, 0, "kmh", "knot", "knots", "узел", "узла", "узлов", "узлах", "вузол", "вузлів");
		/* Temperature, base unit K. Each scale has a fixed counterpart. */
		k = Kind.TEMPERATURE;
		unit("C", "°C", "°C", k, 1, 273.15, "F", "celsius", "цельсий", "цельсия", "цельсию", "цельсиях");
		// The scale is 5/9 and the offset is 273.15 - 32·5/9. So 212 °F gives 373.15 K, which
		// reads as 100 °C.
		unit("F", "°F", "°F", k, 0.5555555555555556, 255.3722222222222, "C", "fahrenheit", "фаренгейт", "фаренгейта", "фаренгейту", "фаренгейтах");
		unit("K", "K", "K", k, 1, 0, "C", "kelvin", "kelvins", "кельвин", "кельвина", "кельвинов", "кельвинах");

		/* Time, base unit s. Month and year are fixed approximations of 30 and
		   365 days. */
		k = Kind.DURATION;
		// The word "ms" maps to this unit. The unit whose code is "ms" (m/s) is reached only
		// through "mps" or a compound.
		unit("msec", "ms", "мс", k, 0.001, 0, null, "ms", "мс", "millisecond", "milliseconds", "миллисекунда", "миллисекунды", "миллисекунд");
		unit("s", "s", "с", k, 1, 0, null, "s", "sec", "secs", "second", "seconds", "с", "сек", "секунда", "секунды", "секунд", "секундах", "секунду", "секунди");
		unit("min", "min", "мин", k, 60, 0, null, "min", "mins", "minute", "minutes", "мин", "минута", "минуты", "минут", "минутах", "минуту", "хв", "хвилина", "хвилини", "хвилин");
		unit("h", "h", "ч", k, 3600, 0, null, "h", "hr", "hrs", "hour", "hours", "ч", "час", "часа", "часов", "часах", "година", "години", "годин");
		unit("d", "d", "д", k, 86400, 0, null, "d", "day", "days", "д", "дн", "день", "дня", "дней", "днях", "сут", "сутки", "суток", "днів", "доба", "доби");
		unit("w", "w", "нед", k, 604800, 0, null, "w", "wk", "week", "weeks", "нед", "неделя", "недели", "недель", "неделях", "неделю", "тиждень", "тижні", "тижнів");
		unit("mo", "mo", "мес", k, 2592000, 0, null, "mo", "month", "months", "мес", "месяц", "месяца", "месяцев", "месяцах", "місяць", "місяці", "місяців");
		unit("y", "y", "г.", k, 31536000, 0, null, "y", "yr", "yrs", "year", "years", "год", "года", "лет", "годах", "рік", "роки", "років");

		/* Units written as two parts joined by a slash or a space. */
		COMPOUNDS.put("km/h", "kmh");
		COMPOUNDS.put("км/ч", "kmh");
		COMPOUNDS.put("км/год", "kmh");
		COMPOUNDS.put("m/s", "ms");
		COMPOUNDS.put("м/с", "ms");
		COMPOUNDS.put("fl oz", "floz");

		/* Ascending ladders used by implicitTarget. */
		ladder(false, "mm", "cm", "m", "km");
		ladder(false, "mg", "g", "kg", "t");
		ladder(false, "ml", "l");
		ladder(false, "m2", "ha", "km2");
		ladder(true, "in", "ft", "mi");
		/* yd shares ft's ladder; the counterpart table still distinguishes them. */
		LADDERS.put("yd", LADDERS.get("ft"));
		ladder(true, "oz", "lb");
		ladder(true, "floz", "gal");
		ladder(true, "ft2", "acre", "mi2");
	}

	public static void unit(String code, String label, String cyrillicLabel, Kind kind, double scale, double offset, String counterpart, String... words)
	{
		UNITS.put(code, new Unit(code, label, cyrillicLabel, kind, scale, offset));
		if(counterpart != null)
			COUNTERPARTS.put(code, counterpart);
		for(int i = 0; i < words.length; i++)
			WORDS.put(words[i], code);
	}

	public static void ladder(boolean imperial, String... codes)
	{
		Ladder l = new Ladder(imperial, codes);
		for(int i = 0; i < codes.length; i++)
			LADDERS.put(codes[i], l);
	}

	public static Unit word(String word)
	{
		// Locale.ROOT keeps lowercasing the same whatever the device locale is.
		String code = (String)WORDS.get(word.toLowerCase(Locale.ROOT));
		return code == null ? null : (Unit)UNITS.get(code);
	}

	/* A compound unit: <left><separator><right>, matched case-insensitively. */
	public static Unit compound(String left, char separator, String right)
	{
		String code = (String)COMPOUNDS.get((left + separator + right).toLowerCase(Locale.ROOT));
		return code == null ? null : (Unit)UNITS.get(code);
	}

	/* Temperature scale by its letter, Latin or Cyrillic, in either case. */
	public static Unit temperature(char ch)
	{
		switch(Character.toLowerCase(ch))
		{
			// The second label is the Cyrillic letter.
			case 'c': case 'с':
				return (Unit)UNITS.get("C");
			case 'f': case 'ф':
				return (Unit)UNITS.get("F");
			case 'k': case 'к':
				return (Unit)UNITS.get("K");
			default:
				return null;
		}
	}

	/* The single-character degree signs U+2103 (°C) and U+2109 (°F). */
	public static Unit symbol(char ch)
	{
		switch(ch)
		{
			case '\u2103':
				return (Unit)UNITS.get("C");
			case '\u2109':
				return (Unit)UNITS.get("F");
		}
		return null;
	}

	/* Pick the target unit when none was given: a better fitting unit on the
	   source's ladder if it belongs to the requested system, otherwise the
	   fixed counterpart. */
	public static Unit implicitTarget(Unit source, double value, boolean imperial)
	{
		Ladder l = (Ladder)LADDERS.get(source.code);
		if(l != null && l.imperial == imperial)
		{
			// The absolute value makes a negative amount pick the same unit as its positive. A
			// ladder applies only when its system matches the requested one, so a metric source
			// asked for imperial goes straight to its counterpart.
			Unit u = rescale(l, source, Math.abs(source.toBase(value)));
			if(u != null)
				return u;
		}
		// This can still be null: mg and every duration unit have no counterpart, and a failed
		// rescale falls through to here.
		String code = (String)COUNTERPARTS.get(source.code);
		return code == null ? null : (Unit)UNITS.get(code);
	}

	/* Walks the ladder from the largest unit down and returns the first other
	   unit in which the value reads within NAMED_MINIMUM and NAMED_MAXIMUM.
	   Failing that, the next smaller unit is taken if the value there lies
	   between 1 and 100000. */
	public static Unit rescale(Ladder ladder, Unit source, double base)
	{
		for(int i = ladder.codes.size() - 1; i >= 0; i--)
		{
			String code = (String)ladder.codes.get(i);
			double value = ((Unit)UNITS.get(code)).fromBase(base);
			// Example on the metric length ladder: 1500 m reads 1.5 in km, so km is returned. For
			// 0.05 m, km reads 0.00005, m is skipped as the source, and cm reads 5, so cm is
			// returned.
			if(!code.equals(source.code) && value >= NAMED_MINIMUM && value < NAMED_MAXIMUM)
				return (Unit)UNITS.get(code);
		}

		// Reached only when no other unit reads within range. yd shares ft's ladder without being
		// listed in it, so indexOf gives -1 and yd never takes this step. Example: 50 l reads
		// 50000 in ml, which is outside the loop's range but passes here, so ml is returned.
		int i = ladder.codes.indexOf(source.code);
		if(i > 0)
		{
			Unit down = (Unit)UNITS.get(ladder.codes.get(i - 1));
			double value = down.fromBase(base);
			if(value >= 1 && value < 100000)
				return down;
		}
		return null;
	}

	/* Units a duration may be broken down into, largest first. */
	public static final String[] BREAKDOWN = { "d", "h", "min", "s" };

	public static boolean canBreakDown(Unit unit)
	{
		// w, mo, y and msec are not broken down.
		return Arrays.asList(BREAKDOWN).contains(unit.code);
	}

	/* Writes a duration as days, hours, minutes and seconds. Returns null when
	   the result would only repeat the given unit. */
	public static String formatDuration(double value, Unit last, InlineOptions options)
	{
		// The offset is ignored. Every duration unit has an offset of 0.
		double seconds = value * last.scale;
		double magnitude = Math.abs(seconds);
		// The upper limit keeps Math.round within long and also rejects infinity. NaN fails every
		// comparison, so it needs its own check.
		if(Double.isNaN(magnitude) || magnitude >= 1000000000000.0)
			return null;

		List parts = new ArrayList(4);
		String used = null;
		if(magnitude < 60)
		{
			// Below one minute the fraction is kept rather than rounded.
			String number = MathExpression.format(magnitude, options.decimalSeparator, false);
			if(number == null)
				return null;
			parts.add(number + '\u00a0' + ((Unit)UNITS.get("s")).label(options.cyrillicLabels));
			used = "s";
		}
		else
		{
			// The total is rounded once, so the parts always add up to whole
			// seconds without floating point remainders.
			long remaining = Math.round(magnitude);
			for(int i = 0; i < BREAKDOWN.length; i++)
			{
				Unit step = (Unit)UNITS.get(BREAKDOWN[i]);
				// The cast is exact because these scales are whole seconds. Example: 90 min is
				// 5400 s, which gives 1 h and then 30 min.
				long unitSeconds = (long)step.scale;
				long count = remaining / unitSeconds;
				if(count > 0)
				{
					remaining -= count * unitSeconds;
					used = BREAKDOWN[i];
					parts.add(count + "\u00a0" + step.label(options.cyrillicLabels));
				}
			}
		}

		/* A single part in the unit already given adds nothing. */
		if(parts.isEmpty() || parts.size() == 1 && last.code.equals(used))
			return null;
		// Parts are built from the magnitude, so the sign appears once, in front of the whole
		// string. For example, 2 h yields the single part "2 h" in the given unit, so the method
		// returns null.
		return (seconds < 0 ? "-" : "") + String.join(" ", parts);
	}

	public enum Kind { LENGTH, MASS, VOLUME, AREA, SPEED, TEMPERATURE, DURATION }
}
