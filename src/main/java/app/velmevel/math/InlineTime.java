/*
 * Recognizes a time expression at the end of a piece of text and returns that time converted to
 * another zone as a string. An expression is a clock time with an optional am/pm, an optional
 * source zone, and an optional target zone after a marker word such as "in". valueAt drives the
 * work: it cuts out the words before the cursor and peels a target zone and then a source zone off
 * the end, using zoneFor. zoneFor resolves city names and abbreviations through the ZONES alias
 * table, or parses UTC/GMT/MSK offsets. valueAt then formats the result with format. ZONES is
 * filled once by add in the static initializer and is read by every lookup.
 */
package app.velmevel.math;

import java.time.DateTimeException;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class InlineTime {
	/**
	 * Words that, placed directly before a zone name, mark it as the conversion target; valueAt
	 * accepts a target zone only when one of these precedes it.
	 */
	public static final Set<String> TARGET_MARKERS = new HashSet<>(Arrays.asList("в", "во", "у", "to", "in"));
	/**
	 * Optional words before the source zone; valueAt drops one only if it sits directly before
	 * that zone and a time word still remains in front of it.
	 */
	public static final Set<String> SOURCE_MARKERS = new HashSet<>(Arrays.asList("по", "за"));
	public static final Set<String> NOW_WORDS = new HashSet<>(Arrays.asList("сейчас", "зараз", "now"));
	/**
	 * Standalone meridiem words; valueAt glues one onto the preceding word, so "5 pm" is checked
	 * as "5pm".
	 */
	public static final Set<String> MERIDIEMS = new HashSet<>(Arrays.asList("am", "pm", "a.m.", "p.m."));
	/**
	 * One- or two-digit hour, optional ':' or '.' with two-digit minutes, and an attached
	 * meridiem, so "9.30pm" gives groups 9, 30 and pm; value ranges are checked later in valueAt.
	 */
	public static final Pattern TIME = Pattern.compile("^(\\d{1,2})(?:[:.](\\d{2}))?(am|pm|a\\.m\\.|p\\.m\\.)?$");
	/**
	 * Offset from UTC, GMT or Moscow time, with optional spaces around the sign and optional
	 * minutes with or without a colon, such as "utc+5:30", "gmt -4" or "мск+2".
	 */
	public static final Pattern OFFSET = Pattern.compile(
			"^(utc|gmt|msk|мск) ?([+-]) ?(\\d{1,2})(?::?(\\d{2}))?$"
	);
	/**
	 * Maps normalized aliases to tz region ids.
	 */
	public static final Map<String, String> ZONES = new HashMap<>();

	static {
		// Aliases are normalized by add, so a hyphenated spelling like "нью-йорк" is stored with a
		// space and matches both one word and words joined by zoneFor.
		add("UTC", "utc");
		add("GMT", "gmt");
		add("Europe/Kyiv", "киев", "киеве", "київ", "києві", "kyiv", "kiev", "харьков", "харькове", "харків", "харкові", "kharkiv", "одесса", "одессе", "одеса", "одесі", "odesa", "львов", "львове", "львів", "львові", "lviv", "днепр", "днепре", "дніпро", "дніпрі", "dnipro");
		add("Europe/Moscow", "msk", "мск", "москва", "москве", "moscow", "питер", "питере", "спб", "петербург", "петербурге", "санкт-петербург", "санкт-петербурге", "st petersburg", "saint petersburg");
		add("Europe/Kaliningrad", "калининград", "калининграде", "kaliningrad");
		add("Europe/Samara", "самара", "самаре", "samara");
		add("Asia/Yekaterinburg", "екб", "екатеринбург", "екатеринбурге", "yekaterinburg");
		add("Asia/Omsk", "омск", "омске", "omsk");
		add("Asia/Novosibirsk", "нск", "новосибирск", "новосибирске", "novosibirsk");
		add("Asia/Krasnoyarsk", "красноярск", "красноярске", "krasnoyarsk");
		add("Asia/Irkutsk", "иркутск", "иркутске", "irkutsk");
		add("Asia/Yakutsk", "якутск", "якутске", "yakutsk");
		add("Asia/Vladivostok", "владивосток", "владивостоке", "vladivostok");
		add("Asia/Magadan", "магадан", "магадане", "magadan");
		add("Asia/Kamchatka", "камчатка", "камчатке", "kamchatka");
		add("Europe/Minsk", "минск", "минске", "мінск", "minsk");
		add("Asia/Almaty", "алматы", "almaty", "астана", "астане", "astana");
		add("Asia/Tashkent", "ташкент", "ташкенте", "tashkent");
		add("Asia/Bishkek", "бишкек", "бишкеке", "bishkek");
		add("Asia/Dushanbe", "душанбе", "dushanbe");
		add("Asia/Tbilisi", "тбилиси", "tbilisi");
		add("Asia/Yerevan", "ереван", "ереване", "yerevan");
		add("Asia/Baku", "баку", "baku");
		add("Europe/Chisinau", "кишинев", "кишиневе", "chisinau");
		add("Europe/Riga", "рига", "риге", "riga");
		add("Europe/Vilnius", "вильнюс", "вильнюсе", "vilnius");
		add("Europe/Tallinn", "таллин", "таллине", "tallinn");
		add("Europe/Helsinki", "eet", "eest", "хельсинки", "helsinki");
		add("Europe/Warsaw", "варшава", "варшаве", "варшава", "варшаві", "warsaw");
		add("Europe/Prague", "прага", "праге", "празі", "prague");
		add("Europe/Berlin", "cet", "cest", "берлин", "берлине", "берлін", "берліні", "berlin");
		add("Europe/Paris", "париж", "париже", "парижі", "paris");
		add("Europe/Rome", "рим", "риме", "римі", "rome");
		add("Europe/Madrid", "мадрид", "мадриде", "мадриді", "madrid", "барселона", "барселоне", "барселоні", "barcelona");
		add("Europe/Amsterdam", "амстердам", "амстердаме", "амстердамі", "amsterdam");
		add("Europe/London", "bst", "лондон", "лондоне", "лондоні", "london");
		add("Europe/Lisbon", "wet", "west", "лиссабон", "лиссабоне", "лісабон", "лісабоні", "lisbon");
		add("Europe/Istanbul", "стамбул", "стамбуле", "стамбулі", "istanbul", "анталья", "анталье", "antalya");
		add("Asia/Jerusalem", "тель-авив", "тель-авиве", "tel aviv", "иерусалим", "иерусалиме", "jerusalem");
		add("Asia/Dubai", "дубай", "дубае", "дубаї", "dubai");
		add("Africa/Cairo", "каир", "каире", "cairo");
		add("Asia/Kolkata", "ist", "дели", "delhi", "new delhi", "мумбаи", "mumbai");
		add("Asia/Bangkok", "бангкок", "бангкоке", "bangkok", "пхукет", "пхукете", "phuket");
		add("Asia/Makassar", "бали", "bali");
		add("Asia/Singapore", "sgt", "сингапур", "сингапуре", "singapore");
		add("Asia/Hong_Kong", "hkt", "гонконг", "гонконге", "hong kong");
		add("Asia/Shanghai", "пекин", "пекине", "beijing", "шанхай", "шанхае", "shanghai");
		add("Asia/Seoul", "kst", "сеул", "сеуле", "seoul");
		add("Asia/Tokyo", "jst", "токио", "токіо", "tokyo");
		add("Australia/Perth", "awst", "перт", "перте", "perth");
		add("Australia/Sydney", "aest", "aedt", "сидней", "сиднее", "sydney");
		add("Australia/Melbourne", "мельбурн", "мельбурне", "melbourne");
		add("Pacific/Auckland", "nzst", "nzdt", "окленд", "окленде", "auckland");
		add("America/New_York", "est", "edt", "нью-йорк", "нью-йорке", "нью-йорку", "new york", "nyc", "вашингтон", "вашингтоне", "washington", "майами", "miami");
		add("America/Toronto", "торонто", "toronto");
		add("America/Chicago", "cst", "cdt", "чикаго", "chicago");
		add("America/Denver", "mst", "mdt", "денвер", "денвере", "denver");
		add("America/Los_Angeles", "pst", "pdt", "лос-анджелес", "лос-анджелесе", "los angeles", "сан-франциско", "san francisco", "сиэтл", "сиэтле", "seattle");
		add("America/Vancouver", "ванкувер", "ванкувере", "vancouver");
		add("America/Anchorage", "akst", "akdt", "анкоридж", "анкоридже", "anchorage");
		add("Pacific/Honolulu", "hst", "гонолулу", "honolulu");
		add("America/Mexico_City", "мехико", "mexico city");
		add("America/Sao_Paulo", "сан-паулу", "sao paulo");
		add("America/Argentina/Buenos_Aires", "буэнос-айрес", "буэнос-айресе", "buenos aires");
	}

	/**
	 * Stores each alias in normalized form; an alias put twice keeps the zone written last.
	 */
	public static void add(String zone, String... aliases) {
		for (String alias : aliases) ZONES.put(normalize(alias), zone);
	}

	/**
	 * Folds case, 'ё' into 'е' and hyphens into spaces, so "Тель-Авив" and "тель авив" produce the
	 * same key.
	 */
	public static String normalize(String text) {
		return text.toLowerCase(Locale.ROOT).replace('ё', 'е').replace('-', ' ');
	}

	/**
	 * Joins words from index from up to index to with single spaces and resolves them first as an
	 * alias, then as an offset; returns null when neither applies or the zone cannot be built.
	 */
	public static ZoneId zoneFor(List<String> words, int from, int to) {
		String city = String.join(" ", words.subList(from, to));
		String name = ZONES.get(normalize(city));
		if (name != null) {
			try {
				return ZoneId.of(name);
			} catch (DateTimeException e) {
				// Older tz databases only know the legacy id
				if (name.equals("Europe/Kyiv")) {
					return ZoneId.of("Europe/Kiev");
				}
				return null;
			}
		}

		// The offset pattern runs on the joined text, so "utc + 3" spread over three words works
		// as well as "utc+3".
		Matcher offset = OFFSET.matcher(city);
		if (!offset.matches()) {
			return null;
		}

		boolean moscow = "msk".equals(offset.group(1)) || "мск".equals(offset.group(1));
		int hour = Integer.parseInt(offset.group(3));
		int minute = offset.group(4) == null ? 0 : Integer.parseInt(offset.group(4));
		// ZoneOffset allows at most 18 hours, but an MSK base can still push the total past that
		// (msk+18 is 21 hours), which the catch below turns into null.
		if (hour > 18 || minute > 59) {
			return null;
		}

		// MSK offsets are relative to UTC+3
		int minutes = (moscow ? 180 : 0) + (("-".equals(offset.group(2)) ? -1 : 1) * (hour * 60 + minute));
		// For example "мск+2" gives 180 + 120 = 300 minutes, UTC+5, and "msk-3" gives 0, UTC
		// itself.
		try {
			return ZoneOffset.ofTotalSeconds(minutes * 60);
		} catch (DateTimeException e) {
			return null;
		}
	}

	/**
	 * Prints 24-hour "HH:mm" when the input had no meridiem, otherwise a 12-hour clock in which 0
	 * maps to 12, 13 to 1 and 12 stays 12, so 17:05 becomes "5:05 pm".
	 */
	public static String format(LocalTime time, String source) {
		String minute = String.format(Locale.ROOT, "%02d", time.getMinute());
		if (source == null) return String.format(Locale.ROOT, "%02d", time.getHour()) + ":" + minute;
		int hour = (time.getHour() + 11) % 12 + 1;
		return hour + ":" + minute + (time.getHour() < 12 ? " am" : " pm");
	}

	/**
	 * Returns the converted time for the expression ending at index end, or null when no local
	 * zone is set, the text is not such an expression, or the conversion would change nothing.
	 */
	public static String valueAt(CharSequence text, int end, InlineOptions options) {
		if (options.localZone == null) return null;

		// The expression is at most 64 characters and starts after the nearest newline or '='
		// inside that window.
		int start = Math.max(0, end - 64);
		for (int i = end - 1; i >= start; -- i) {
			char character = text.charAt(i);
			if (character == '\n' || character == '=') {
				start = i + 1;
				break;
			}
		}

		// Lowercasing and 'ё' folding here match the alias keys; the Unicode minus becomes '-' so
		// offsets like "utc−3" parse.
		String expression = text.subSequence(start, end).toString().toLowerCase(Locale.ROOT)
				.replace('ё', 'е').replace('−', '-');
		List<String> words = new ArrayList<>();
		for (String word : expression.split("[ \\t\\u00A0]+")) if (!word.isEmpty()) words.add(word);
		int count = words.size();

		// Tries the longest zone name first, three words down to one, and needs a target marker
		// right before it; on success both the zone words and the marker leave the count.
		ZoneId target = null;
		for (int length = 3; length >= 1 && target == null; -- length) {
			if (count - length < 1 || !TARGET_MARKERS.contains(words.get(count - length - 1))) {
				continue;
			}

			target = zoneFor(words, count - length, count);
			if (target != null) count -= length + 1;
		}

		// The source zone needs no marker, but at least one word must stay in front of it for the
		// time.
		ZoneId source = null;
		for (int length = 3; length >= 1 && source == null; -- length) {
			if (count - length < 1) continue;
			source = zoneFor(words, count - length, count);
			if (source != null) {
				count -= length;
				if (count > 1 && SOURCE_MARKERS.contains(words.get(count - 1))) -- count;
			}
		}

		// Tracing "18:30 msk in london": the target pass takes "london" after "in", leaving two
		// words; the source pass takes "msk", leaving "18:30" as the time word.
		if (count < 1) return null;
		String matched = words.get(count - 1);
		if (MERIDIEMS.contains(matched) && count >= 2) {
			matched = words.get(count - 2) + matched;
		}

		ZoneId localZone = options.localZone;
		ZonedDateTime now = options.now != null ? options.now : ZonedDateTime.now(localZone);
		// A now-word converts the current instant into the target zone and is accepted only with a
		// target and without a source.
		if (NOW_WORDS.contains(matched)) {
			if (target == null || source != null) return null;
			return format(now.withZoneSameInstant(target).toLocalTime(), null);
		}

		boolean hasMeridiem = false;
		for (String meridiem : MERIDIEMS) hasMeridiem |= matched.endsWith(meridiem);
		// A bare number with no zone and no meridiem is never treated as a time.
		if (source == null && target == null && !hasMeridiem) {
			return null;
		}

		Matcher time = TIME.matcher(matched);
		if (!time.matches()) return null;

		int hour = Integer.parseInt(time.group(1));
		int minute = time.group(2) == null ? 0 : Integer.parseInt(time.group(2));
		String meridiem = time.group(3);
		// An hour without minutes or meridiem, such as "5 in london", is rejected unless a source
		// zone is given, as in "5 по мск".
		if (time.group(2) == null && meridiem == null && source == null) return null;
		if (minute > 59) return null;
		if (meridiem != null) {
			if (hour < 1 || hour > 12) return null;
			// 12am becomes 0, 12pm stays 12 and 5pm becomes 17.
			hour = hour % 12 + (meridiem.startsWith("p") ? 12 : 0);
		} else if (hour > 23) {
			return null;
		}

		// With a meridiem but no zones, the time is only rewritten in 24-hour form, so "5pm" gives
		// "17:00".
		if (source == null && target == null) return format(LocalTime.of(hour, minute), null);
		if (source == null) source = localZone;
		if (target == null) target = localZone;

		// The time is placed on today's date in the source zone, so both offsets follow that
		// date's daylight-saving rules.
		ZonedDateTime scheduled = ZonedDateTime.of(
				now.withZoneSameInstant(source).toLocalDate(),
				LocalTime.of(hour, minute),
				source
		);
		ZonedDateTime converted = scheduled.withZoneSameInstant(target);
		// Equal offsets mean the output would repeat the input, for example when both zones fall
		// back to the local one.
		if (converted.getOffset().equals(scheduled.getOffset())) return null;

		// Day shift appended to the result; 23:00 in Moscow (UTC+3) read in Tokyo (UTC+9) is 05:00
		// the next day, giving "05:00 (+1)".
		long days = converted.toLocalDate().toEpochDay() - scheduled.toLocalDate().toEpochDay();
		String result = format(converted.toLocalTime(), meridiem);
		if (days > 0) return result + " (+" + days + ")";
		if (days < 0) return result + " (" + days + ")";
		return result;
	}
}
