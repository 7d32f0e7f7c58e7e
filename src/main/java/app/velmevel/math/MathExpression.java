/*
 * Turns the text before an "=" at the cursor into a suggested result. suggestionAt cuts out the
 * line, tries ever shorter word-aligned tails through evaluate, and falls back to InlineTime.
 * evaluate lexes a tail into tokens, checks for a conversion marker, and parses with Parser, a
 * recursive-descent parser that builds a Quantity carrying a unit, currency, percent flag or
 * radix. While it parses, Parser counts operations and currency amounts; allowed checks these
 * counts against the options, and show or convert write the result through format, unitText and
 * currencyText. The operation count is what keeps a bare amount such as "42 =" from producing a
 * suggestion unless it gets an implicit conversion.
 */
package app.velmevel.math;

import java.math.BigDecimal;
import java.math.MathContext;
import java.math.RoundingMode;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * The inline math evaluator. The text before the cursor must end in "=": the expression in front of
 * it (back to the line start or an earlier "=") is read as arithmetic with percentages, functions,
 * units and currencies, optionally converted with a marker word ("5 kg to lb", "100 usd в rub").
 * When that gives nothing, the words are read as a time in a zone by InlineTime.
 */
public abstract class MathExpression {

    /**
     * The text offered as the result; suggestionAt returns null instead of a Suggestion when
     * nothing applies.
     */
    public static final class Suggestion {
        public final String value;

        public Suggestion(String value) {
            this.value = value;
        }
    }

    /* How far back the expression may start. */
    static final int MAX_LENGTH = 256;
    /**
     * A no-break space, so grouped digits such as "12 345" are not split across lines.
     */
    static final char GROUP_SEPARATOR = '\u00a0';
    /**
     * Words that make a percentage take a share of what follows, as in "12% of 1200"; product
     * reads them.
     */
    static final Set<String> OF_WORDS = new HashSet<>(Arrays.asList("of", "от"));
    /**
     * The operator characters lex accepts after operator() has mapped the other ways of writing
     * them. Any other character makes the whole lex fail.
     */
    static final String OPERATORS = "+-*/^()%!√,;²³";

    public static Suggestion suggestionAt(CharSequence text, int cursor, InlineOptions options) {
        if (text == null || options == null) return null;
        // A cursor past the end is clamped to the text length.
        int end = Math.min(cursor, text.length());
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        // "=" must be the last non-space character before the cursor, so "2+2 = " still counts.
        if (end == 0 || text.charAt(end - 1) != '=') return null;
        end--;
        while (end > 0 && Character.isWhitespace(text.charAt(end - 1))) end--;
        // The expression may reach back at most MAX_LENGTH characters; anything further back is
        // cut off.
        int start = Math.max(0, end - MAX_LENGTH);
        for (int i = end - 1; i >= start; i--) {
            char c = text.charAt(i);
            // An earlier "=" bounds the expression, so in "1+1=2 + 3 =" only "2 + 3" is read.
            if (c == '\n' || c == '=') {
                start = i + 1;
                break;
            }
        }
        // end excludes the "=" and the spaces before it, so line is the bare expression.
        String line = text.subSequence(start, end).toString().trim();
        // The longest run of whole words that reads as an expression wins, so words in front of
        // it ("that is 2+2 =") are skipped.
        String value = null;
        for (int i = 0; i < line.length() && value == null; i++) {
            // Only tails that start at the beginning of a word are tried.
            if (Character.isWhitespace(line.charAt(i)) || i > 0 && !Character.isWhitespace(line.charAt(i - 1))) continue;
            // Example: "that is 2+2". The whole line fails to evaluate, and so does the tail "is
            // 2+2". The tail "2+2" has the prefix "that is", which ends in the plain word "is", so
            // it is tried and gives "4". Because i grows, the first hit is the longest tail.
            if (i > 0 && !skippable(line.substring(0, i))) continue;
            value = evaluate(line.substring(i), options);
        }
        // Passes the full text and the position before the "=", so InlineTime reads the phrase
        // itself.
        if (value == null) value = InlineTime.valueAt(text, end, options);
        // A zone alone ("tokyo =", "msk+2 =") asks for the time there now.
        if (value == null && !line.isEmpty()) {
            // With "now in" in front, a bare zone is read as the question "what time is it there".
            String question = "now in " + line;
            value = InlineTime.valueAt(question, question.length(), options);
        }
        return value == null ? null : new Suggestion(value);
    }

    /*
     * Whether the text before an expression can be left out: it must end in a plain word, not in a
     * number, an operator or a unit, so "5 kg + 3 m" is not read as its tail "3 m".
     */
    static boolean skippable(String prefix) {
        // line is trimmed, so the prefix starts with a word; only its last word matters.
        String[] words = prefix.trim().split("\\s+");
        // Trailing ":", "," and ";" are dropped, so "result: 2+2" can be skipped down to "2+2".
        String last = words[words.length - 1].replaceAll("[:,;]+$", "");
        // A prefix made of those marks alone leaves nothing and is not skippable.
        if (last.isEmpty()) return false;
        for (int i = 0; i < last.length(); i++) {
            // Apostrophes are allowed, so a word such as "what's" counts as plain.
            if (!Character.isLetter(last.charAt(i)) && last.charAt(i) != '\'') return false;
        }
        // A word that names a unit or a currency ties the tail to it and is not skippable; "5 kg"
        // must not become "kg"-less "5".
        return InlineUnits.word(last) == null && InlineCurrencies.word(last) == null;
    }

    /* Writes a number with at most 12 significant digits; null for NaN and infinities. */
    public static String format(double value, char decimalSeparator, boolean grouping) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        // new BigDecimal(double) is the exact binary value; rounding to 12 significant digits
        // hides binary noise. Example: 0.1+0.2 is 0.30000000000000004, which becomes 0.3.
        return format(new BigDecimal(value).round(new MathContext(12)).stripTrailingZeros(), decimalSeparator, grouping);
    }

    static String format(BigDecimal number, char decimalSeparator, boolean grouping) {
        if (number.signum() == 0) return "0";
        // The power of ten of the leading digit. Examples: 12345 has precision 5 and scale 0,
        // giving 4; 0.00012 has unscaled value 12 and scale 5, giving 2-5-1 = -4.
        int exponent = number.precision() - number.scale() - 1;
        // Scientific form from 1e15 up and below 1e-9. Example: 1.5E+20 moves its point 20 places
        // to 1.5, giving "1.5e20"; the mantissa is never grouped.
        if (exponent >= 15 || exponent < -9) {
            return plain(number.movePointLeft(exponent).stripTrailingZeros(), decimalSeparator, false) + "e" + exponent;
        }
        return plain(number, decimalSeparator, grouping);
    }

    static String plain(BigDecimal number, char decimalSeparator, boolean grouping) {
        // toPlainString writes out the zeros of a negative scale, so 1E+3 after stripTrailingZeros
        // comes out as "1000".
        String digits = number.abs().toPlainString();
        int dot = digits.indexOf('.');
        String whole = dot < 0 ? digits : digits.substring(0, dot);
        StringBuilder out = new StringBuilder();
        if (number.signum() < 0) out.append('-');
        // Groups of three only from five digits on, so years and prices such as 1955 stay whole.
        for (int i = 0; i < whole.length(); i++) {
            // Example: "12345" has length 5, and at i=2 the rest (3) divides by 3, giving "12
            // 345". "1955" has length 4 and stays whole.
            if (grouping && whole.length() > 4 && i > 0 && (whole.length() - i) % 3 == 0) out.append(GROUP_SEPARATOR);
            out.append(whole.charAt(i));
        }
        // The fraction digits are never grouped and keep their order.
        if (dot >= 0) out.append(decimalSeparator).append(digits, dot + 1, digits.length());
        return out.toString();
    }

    /* The result of the whole expression, or null when it does not read or nothing applies. */
    static String evaluate(String expression, InlineOptions options) {
        List<Token> tokens = lex(expression, options);
        // A null from lex means a character no token starts with; an empty token list means the
        // text was all spaces.
        if (tokens == null || tokens.isEmpty()) return null;
        // A conversion: the last marker word whose tail names a unit or a currency.
        for (int i = tokens.size() - 2; i >= 1; i--) {
            // The scan runs from the second-to-last token down to index 1, so a marker always has
            // tokens before and after it, and the last marker is tried first. Example: in "5 kg to
            // lb", the marker at index 2 gives the target lb and the amount 5 kg.
            Token marker = tokens.get(i);
            if (marker.kind != Token.WORD || !InlineTime.TARGET_MARKERS.contains(lower(marker.text))) continue;
            Parser target = new Parser(tokens.subList(i + 1, tokens.size()), options);
            Quantity into = target.name(true);
            // The tail must be exactly one unit or currency name; "to lb now" does not count as a
            // conversion at this marker.
            if (into == null || target.pos != target.tokens.size()) continue;
            Parser parser = new Parser(tokens.subList(0, i), options);
            Quantity quantity = parser.parse();
            // If the part before the marker does not parse, earlier markers are tried, and after
            // them the whole expression is parsed without a conversion.
            if (quantity == null) continue;
            // A conversion that parsed but is not allowed ends with null and does not fall back to
            // a plain reading.
            if (!allowed(parser, options)) return null;
            // A conversion needs no operation, so "5 kg to lb" passes allowed with operations at
            // 0.
            return convert(quantity, into, options);
        }
        Parser parser = new Parser(tokens, options);
        Quantity quantity = parser.parse();
        if (quantity == null || !allowed(parser, options)) return null;
        // The operation count goes to show, which uses it to decide whether a bare amount is worth
        // showing.
        return show(quantity, parser.operations, options);
    }

    /* Operations need the calculator, and with currency amounts among them the currency formulas too. */
    static boolean allowed(Parser parser, InlineOptions options) {
        // Examples: "€100 =" has no operations and always passes. "€100 + 54$" has 1 operation and
        // 2 currency amounts, so it needs both arithmetic and currencyFormulas.
        return parser.operations == 0 || options.arithmetic && (parser.currencies == 0 || options.currencyFormulas);
    }

    /* A result with no explicit target. */
    static String show(Quantity q, int operations, InlineOptions options) {
        if (q.radix != 0) {
            // Only whole values up to 2^53 in magnitude, the range where every integer is exact in
            // a double. Example: hex(255) gives "0xff", and hex(-10) gives "-0xa".
            if (q.value != Math.rint(q.value) || Math.abs(q.value) > 9007199254740992d) return null;
            String prefix = q.radix == 16 ? "0x" : q.radix == 8 ? "0o" : "0b";
            return (q.value < 0 ? "-" : "") + prefix + Long.toString(Math.abs((long) q.value), q.radix);
        }
        if (q.unit != null) {
            if (q.unit.kind == InlineUnits.Kind.DURATION) {
                // A duration is broken down when InlineUnits allows it for the unit; otherwise it
                // is shown in its own unit, and only after an operation.
                String duration = InlineUnits.canBreakDown(q.unit) ? InlineUnits.formatDuration(q.value, q.unit, options) : null;
                if (duration != null) return duration;
                return operations > 0 ? unitText(q.value, q.unit, options) : null;
            }
            // A bare amount such as "5 kg =" can still give a result when InlineUnits picks
            // another unit of the same kind for it, depending on the imperial setting.
            InlineUnits.Unit target = InlineUnits.implicitTarget(q.unit, q.value, options.imperial);
            if (target != null) return unitText(target.fromBase(q.unit.toBase(q.value)), target, options);
            return operations > 0 ? unitText(q.value, q.unit, options) : null;
        }
        if (q.currency != null) {
            String target = options.localCurrency;
            // An amount in another currency is converted to the local one. An amount in the local
            // currency shows only after an operation, as in "$5 + $3".
            if (target != null && !target.equals(q.currency)) return currencyText(q, target, options);
            return operations > 0 ? currencyText(q, q.currency, options) : null;
        }
        // A plain number with no operation, such as "42 =", has nothing to add.
        if (operations == 0) return null;
        String number = format(q.value, options.decimalSeparator, options.grouping);
        // A result that is still a percentage keeps its sign: "10% + 5%" gives "15%".
        return number == null || !q.percent ? number : number + "%";
    }

    static String convert(Quantity q, Quantity target, InlineOptions options) {
        // The two units must be of the same kind, converted through the kind's base unit; mixing a
        // unit with a currency gives null.
        if (q.unit != null && target.unit != null && q.unit.kind == target.unit.kind) {
            return unitText(target.unit.fromBase(q.unit.toBase(q.value)), target.unit, options);
        }
        if (q.currency != null && target.currency != null) return currencyText(q, target.currency, options);
        return null;
    }

    static String unitText(double value, InlineUnits.Unit unit, InlineOptions options) {
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        // Two decimals from 1 on, three significant digits below it.
        BigDecimal rounded = Math.abs(value) >= 1
                ? new BigDecimal(value).setScale(2, RoundingMode.HALF_UP)
                : new BigDecimal(value).round(new MathContext(3));
        // stripTrailingZeros turns 2.50 into 2.5. Example of the rounding above: 1.23456 km
        // becomes 1.23, and 0.0012345 becomes 0.00123.
        return format(rounded.stripTrailingZeros(), options.decimalSeparator, options.grouping) + '\u00a0' + unit.label(options.cyrillicLabels);
    }

    static String currencyText(Quantity q, String code, InlineOptions options) {
        double value = q.value;
        if (!code.equals(q.currency)) {
            // options.rates cannot be null here, because a Quantity gets a currency only through
            // withCurrency, which returns null when rates are missing.
            Double rate = options.rates.rate(q.currency, code);
            if (rate == null) return null;
            value *= rate;
        }
        if (Double.isNaN(value) || Double.isInfinite(value)) return null;
        // A negative count means the currency has no fixed number of fraction digits, and the
        // amount gets 6 significant digits instead.
        int digits = InlineCurrencies.fractionDigits(code);
        BigDecimal amount = new BigDecimal(value);
        if (digits < 0) {
            amount = amount.round(new MathContext(6)).stripTrailingZeros();
        } else {
            BigDecimal fixed = amount.setScale(digits, RoundingMode.HALF_UP);
            // A whole amount drops its zero cents; an amount that rounds away keeps three digits.
            if (fixed.signum() == 0 && value != 0) fixed = amount.round(new MathContext(3)).stripTrailingZeros();
            else if (fixed.stripTrailingZeros().scale() <= 0) fixed = fixed.setScale(0, RoundingMode.HALF_UP);
            // Examples with 2 digits: 12.004 becomes 12.00 and then 12. 0.001 rounds to 0.00, so
            // it is written as 0.001 instead. 12.5 keeps its cents as 12.50.
            amount = fixed;
        }
        String number = format(amount, options.decimalSeparator, options.grouping);
        String label = InlineCurrencies.label(code);
        // A one-character label goes in front with no space; a longer one goes after a no-break
        // space.
        return label.length() == 1 ? label + number : number + '\u00a0' + label;
    }

    static String lower(String text) {
        // Locale.ROOT keeps case folding the same on every device, whatever the default locale.
        return text.toLowerCase(Locale.ROOT);
    }

    static final class Token {
        /**
         * kind picks which of the fields below is set: number for NUMBER, operator for OPERATOR,
         * currency for CURRENCY and unit for UNIT.
         */
        static final int NUMBER = 0, WORD = 1, OPERATOR = 2, CURRENCY = 3, UNIT = 4;

        final int kind;
        final String text;
        double number;
        char operator;
        String currency;
        InlineUnits.Unit unit;

        Token(int kind, String text) {
            this.kind = kind;
            this.text = text;
        }

        boolean is(char c) {
            // Only operator tokens match, so a word that happens to be "x" is never taken as an
            // operator.
            return kind == OPERATOR && operator == c;
        }
    }

    /* Splits the expression into tokens, or null at a character no token starts with. */
    static List<Token> lex(String s, InlineOptions options) {
        List<Token> tokens = new ArrayList<>();
        int n = s.length();
        int i = 0;
        while (i < n) {
            char c = s.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (isDigit(c) || isPoint(c, options) && i + 1 < n && isDigit(s.charAt(i + 1))) {
                // A number starts with a digit, or with a point that has a digit after it, as in
                // ".5".
                double number;
                // Prefixes "0x", "0o" and "0b" count only when a digit of that base follows;
                // otherwise "0" is read as a decimal number.
                int radix = c == '0' && i + 2 < n ? radix(s.charAt(i + 1)) : 0;
                if (radix != 0 && Character.digit(s.charAt(i + 2), radix) >= 0) {
                    i += 2;
                    while (i < n && Character.digit(s.charAt(i), radix) >= 0) i++;
                    // Digits times bits per digit must fit in 63 bits, or the whole lex fails.
                    // Example: 16 hex digits need 64 bits and fail, while 15 digits pass; leading
                    // zeros count too.
                    if ((i - start - 2) * Integer.numberOfTrailingZeros(radix) > 63) return null;
                    number = Long.parseLong(s.substring(start + 2, i), radix);
                } else {
                    StringBuilder digits = new StringBuilder();
                    boolean point = false;
                    while (i < n) {
                        char d = s.charAt(i);
                        if (isDigit(d)) {
                            digits.append(d);
                        } else if (!point && isPoint(d, options) && i + 1 < n && isDigit(s.charAt(i + 1))) {
                            // Only one point is taken, and only when a digit follows. "1.2.3" ends
                            // the number at the second point, and ".3" starts a new one.
                            digits.append('.');
                            point = true;
                        } else {
                            break;
                        }
                        i++;
                    }
                    // Only ASCII digits and one "." reach here, so parseDouble gets a well-formed
                    // number.
                    number = Double.parseDouble(digits.toString());
                    // A "k" written right after the number means thousands: 5k, 300к.
                    if (i < n && "kKкК".indexOf(s.charAt(i)) >= 0 && (i + 1 == n || !Character.isLetterOrDigit(s.charAt(i + 1)))) {
                        // "5k" and "300к" multiply by 1000, but "5km" does not, because a letter
                        // follows; "km" is then read as a word.
                        number *= 1000;
                        i++;
                    }
                }
                Token token = new Token(Token.NUMBER, s.substring(start, i));
                token.number = number;
                tokens.add(token);
            } else if (Character.isLetter(c)) {
                while (i < n && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '²' || s.charAt(i) == '³')) i++;
                // Words may hold digits and superscripts, so "m²" and "log2" come out as single
                // words.
                tokens.add(new Token(Token.WORD, s.substring(start, i)));
            } else if (InlineCurrencies.isSymbol(c)) {
                // A currency symbol is its own one-character token, and parsing decides later
                // whether it goes before or after the amount.
                Token token = new Token(Token.CURRENCY, String.valueOf(c));
                token.currency = InlineCurrencies.symbol(c);
                tokens.add(token);
                i++;
            } else if (c == '°' || InlineUnits.symbol(c) != null) {
                // A lone "°" is not a unit symbol. It needs a temperature letter right after it,
                // and no letter after that: "°C" works, "°Cx" makes lex return null.
                InlineUnits.Unit unit = InlineUnits.symbol(c);
                if (unit == null && i + 1 < n && (i + 2 == n || !Character.isLetter(s.charAt(i + 2)))) {
                    unit = InlineUnits.temperature(s.charAt(i + 1));
                    i++;
                }
                if (unit == null) return null;
                i++;
                Token token = new Token(Token.UNIT, s.substring(start, i));
                token.unit = unit;
                tokens.add(token);
            } else {
                // Other ways of writing an operator are mapped to the ASCII form first; "**" then
                // becomes "^".
                char operator = operator(c);
                if (operator == '*' && i + 1 < n && s.charAt(i + 1) == '*') {
                    operator = '^';
                    i++;
                }
                // An unknown character fails the whole tail, and suggestionAt then tries a shorter
                // one.
                if (OPERATORS.indexOf(operator) < 0) return null;
                i++;
                Token token = new Token(Token.OPERATOR, s.substring(start, i));
                token.operator = operator;
                tokens.add(token);
            }
        }
        return tokens;
    }

    static boolean isDigit(char c) {
        return c >= '0' && c <= '9';
    }

    static boolean isPoint(char c, InlineOptions options) {
        // "." is always a decimal point, and the configured separator is one too. With ',' as the
        // separator, "1,5" lexes as 1.5, so arguments in max(1,5) need a space or ';'.
        return c == '.' || c == options.decimalSeparator;
    }

    static int radix(char c) {
        switch (c) {
            case 'x': case 'X': return 16;
            case 'o': case 'O': return 8;
            case 'b': case 'B': return 2;
            default: return 0;
        }
    }

    /* The other ways of writing the operators. */
    static char operator(char c) {
        switch (c) {
            // The minus sign and the en dash both stand for "-".
            case '−': case '–': return '-';
            case '×': case '·': case '∙': return '*';
            case '÷': return '/';
            default: return c;
        }
    }

    /* A number that may carry a unit, a currency, a percent sign or a radix to be written in. */
    static final class Quantity {
        /**
         * In the unit or currency when one is set; for a percentage this is the number written
         * before the "%".
         */
        double value;
        InlineUnits.Unit unit;
        String currency;
        boolean percent;
        /**
         * Non-zero only for results of hex, oct or bin; with() does not copy it, so any further
         * operation shows the value in decimal.
         */
        int radix;

        Quantity(double value) {
            this.value = value;
        }

        boolean plain() {
            // radix is not checked, so a value from hex(10) still counts as plain in arithmetic.
            return unit == null && currency == null && !percent;
        }

        /* The same dimension with another value. */
        Quantity with(double newValue) {
            // Copies the unit, currency and percent flag, so a scaled amount stays in its
            // dimension.
            Quantity q = new Quantity(newValue);
            q.unit = unit;
            q.currency = currency;
            q.percent = percent;
            return q;
        }

        /* A percentage taken as the fraction it stands for. */
        Quantity fraction() {
            // The unit and currency are dropped; fraction is applied where the percentage is used
            // as a multiplier or an addend.
            return percent ? new Quantity(value / 100) : this;
        }
    }

    /*
     * Recursive descent, loosest first: sum, product (and "12% of 1200"), unary minus and root,
     * power (right-associative), postfix factorial, percent and squares, then numbers with their
     * unit or currency, brackets, functions and constants.
     */
    static final class Parser {
        /**
         * A view of the lexed tokens; evaluate hands in subLists around the conversion marker.
         */
        final List<Token> tokens;
        final InlineOptions options;
        /**
         * The index of the next unread token; only accept, primary, name and decimal move it
         * forward, and suffix moves it back.
         */
        int pos;
        /**
         * The number of operators and functions applied. Unary signs and a lone "%" are not
         * counted.
         */
        int operations;
        /**
         * The number of currency amounts created, which allowed compares with currencyFormulas.
         */
        int currencies;

        Parser(List<Token> tokens, InlineOptions options) {
            this.tokens = tokens;
            this.options = options;
        }

        Quantity parse() {
            Quantity q = sum();
            // All tokens must be used up, so "2 3" does not parse.
            return q != null && pos == tokens.size() ? q : null;
        }

        Token peek(int offset) {
            return pos + offset < tokens.size() ? tokens.get(pos + offset) : null;
        }

        boolean accept(char operator) {
            Token t = peek(0);
            if (t == null || !t.is(operator)) return false;
            pos++;
            return true;
        }

        Quantity sum() {
            Quantity left = product();
            while (left != null) {
                boolean minus;
                // A null left side ends the loop and the null is returned.
                if (accept('+')) minus = false;
                else if (accept('-')) minus = true;
                else break;
                Quantity right = product();
                if (right == null) return null;
                left = add(left, right, minus ? -1 : 1);
                operations++;
            }
            return left;
        }

        Quantity add(Quantity left, Quantity right, double sign) {
            // "2300 - 15%" takes the percent of the left side.
            if (right.percent && !left.percent) return left.with(left.value * (1 + sign * right.value / 100));
            // Two percentages add as percentages: "10% + 5%" is 15%.
            if (left.percent && right.percent) return left.with(left.value + sign * right.value);
            // A percentage on the left is read as its fraction: "50% + 1" is 0.5 + 1. Example with
            // units: "1 km + 500 m" turns 500 m into 0.5 km and gives 1.5 km. "5 kg + 2" gives
            // null, because a plain number has no unit to match.
            left = left.fraction();
            Double value = valueIn(right.fraction(), left);
            return value == null ? null : left.with(left.value + sign * value);
        }

        /* The value of q in the unit or currency of like, or null when they are of other kinds. */
        Double valueIn(Quantity q, Quantity like) {
            // Units convert through the base unit of their kind; a unit of another kind, or no
            // unit at all, gives null.
            if (like.unit != null) {
                return q.unit != null && q.unit.kind == like.unit.kind ? like.unit.fromBase(q.unit.toBase(q.value)) : null;
            }
            if (like.currency != null) {
                if (q.currency == null) return null;
                if (q.currency.equals(like.currency)) return q.value;
                // like.currency was set by withCurrency, so rates is not null.
                Double rate = options.rates.rate(q.currency, like.currency);
                return rate == null ? null : q.value * rate;
            }
            // Plain against plain only; an amount with a unit or currency cannot join a plain one.
            return q.unit == null && q.currency == null ? q.value : null;
        }

        Quantity product() {
            Quantity left = unary();
            while (left != null) {
                Token t = peek(0);
                // t is the token accept just took, so t.operator tells "*" from "/". A percentage
                // becomes its fraction: "200 * 10%" is 20.
                if (accept('*') || accept('/')) {
                    Quantity right = unary();
                    if (right == null) return null;
                    left = multiply(left.fraction(), right.fraction(), t.operator == '/');
                } else if (left.percent && t != null && t.kind == Token.WORD && OF_WORDS.contains(lower(t.text))) {
                    // Example: "12% of 1200" gives 144 and keeps the whole's unit or currency; a
                    // whole that is itself a percentage gives null.
                    pos++;
                    Quantity whole = unary();
                    if (whole == null || whole.percent) return null;
                    left = whole.with(whole.value * left.value / 100);
                } else {
                    break;
                }
                operations++;
            }
            return left;
        }

        Quantity multiply(Quantity left, Quantity right, boolean divide) {
            // A plain right side scales the left: "5 kg * 2" is 10 kg, and "$10 / 4" is $2.5.
            if (right.plain()) return left.with(divide ? left.value / right.value : left.value * right.value);
            // "2 * 5 kg" is 10 kg. "2 / 5 kg" falls through and gives null.
            if (left.plain() && !divide) return right.with(left.value * right.value);
            // Two amounts with units or currencies cannot be multiplied.
            if (!divide) return null;
            // Two amounts of one kind divide into a plain ratio.
            Double value = valueIn(right, left);
            // Example: "10 km / 500 m" turns 500 m into 0.5 km and gives the plain value 20; two
            // currencies convert through the rates.
            return value == null ? null : new Quantity(left.value / value);
        }

        Quantity unary() {
            // A unary minus is not an operation, so "-5 =" shows nothing. It binds looser than
            // "^", so "-2^2" is -4.
            if (accept('-')) {
                Quantity q = unary();
                return q == null ? null : q.with(-q.value);
            }
            if (accept('+')) return unary();
            if (accept('√')) {
                Quantity q = unary();
                // √ counts as an operation and takes only a plain value.
                operations++;
                return q == null || !q.plain() ? null : new Quantity(Math.sqrt(q.value));
            }
            return power();
        }

        Quantity power() {
            Quantity base = postfix();
            if (base == null || !accept('^')) return base;
            // The exponent is read through unary, which comes back here, so "^" groups to the
            // right: 2^3^2 is 2^9 = 512, and "2^-1" is 0.5.
            Quantity exponent = unary();
            operations++;
            return exponent == null || !base.plain() || !exponent.plain() ? null : new Quantity(Math.pow(base.value, exponent.value));
        }

        Quantity postfix() {
            Quantity q = primary();
            while (q != null) {
                if (accept('!')) {
                    // Only whole numbers from 0 to 170; 171! is too large for a double.
                    if (!q.plain() || q.value < 0 || q.value > 170 || q.value != Math.rint(q.value)) return null;
                    double product = 1;
                    for (int i = 2; i <= q.value; i++) product *= i;
                    q = new Quantity(product);
                } else if (accept('²') || accept('³')) {
                    // Squares and cubes take only plain values. tokens.get(pos - 1) is the token
                    // just accepted.
                    if (!q.plain()) return null;
                    q = new Quantity(Math.pow(q.value, tokens.get(pos - 1).is('²') ? 2 : 3));
                } else if (q.plain() && accept('%')) {
                    // A percent sign alone is no operation: "15% =" has nothing to show.
                    q = q.with(q.value);
                    // "%" is taken only after a plain value, so "5 kg%" leaves the "%" unread and
                    // the parse fails.
                    q.percent = true;
                    continue;
                } else {
                    break;
                }
                operations++;
            }
            return q;
        }

        Quantity primary() {
            Token t = peek(0);
            if (t == null) return null;
            // The token is used up before its kind is checked; a null return makes the whole parse
            // fail, so pos does not need to be restored.
            pos++;
            if (t.kind == Token.NUMBER) return suffix(new Quantity(t.number));
            if (t.kind == Token.CURRENCY) {
                // A symbol in front: "$5", "€ 100".
                Token number = peek(0);
                // Spaces are not tokens, so "€ 100" reads like "€100"; "$-5" fails because a sign
                // follows the symbol.
                if (number == null || number.kind != Token.NUMBER) return null;
                pos++;
                return withCurrency(new Quantity(number.number), t.currency);
            }
            if (t.is('(')) {
                Quantity q = sum();
                // A bracket can take a unit after it: "(2+3) kg" is 5 kg.
                return q != null && accept(')') ? suffix(q) : null;
            }
            if (t.kind == Token.WORD) {
                String word = lower(t.text);
                // A word followed by "(" is read as a function call of any name; function returns
                // null for names it does not know.
                if (accept('(')) return function(word);
                // "π" is a letter, so lex gives it as a word.
                if (word.equals("pi") || word.equals("π")) return new Quantity(Math.PI);
                if (word.equals("e")) return new Quantity(Math.E);
            }
            return null;
        }

        /* The unit or currency written after an amount, if any. */
        Quantity suffix(Quantity q) {
            // Amounts that already have a unit, currency or percent sign, and radix results, take
            // no further name.
            if (!q.plain() || q.radix != 0) return q;
            int start = pos;
            Quantity named = name(false);
            if (named == null) {
                // When nothing matched, pos goes back, so the next token is left for the caller.
                pos = start;
                return q;
            }
            return named.unit != null ? withUnit(q, named.unit) : withCurrency(q, named.currency);
        }

        Quantity withUnit(Quantity q, InlineUnits.Unit unit) {
            // With units off, an amount with a unit makes the whole parse fail; the unit is not
            // just ignored.
            if (!options.units) return null;
            Quantity result = new Quantity(q.value);
            result.unit = unit;
            return result;
        }

        Quantity withCurrency(Quantity q, String code) {
            // A currency without rates, or one the rates do not support, makes the parse fail.
            if (options.rates == null || !options.rates.supports(code)) return null;
            currencies++;
            Quantity result = new Quantity(q.value);
            result.currency = code;
            return result;
        }

        /*
         * A unit or currency named at the current token: a symbol, a compound (km/h, fl oz), a
         * two-word currency (pound sterling), a word, or in a target also a lone temperature letter.
         */
        Quantity name(boolean target) {
            Token t = peek(0);
            if (t == null) return null;
            // The value 1 is not used; callers read only the unit or currency.
            Quantity q = new Quantity(1);
            if (t.kind == Token.CURRENCY || t.kind == Token.UNIT) {
                pos++;
                // A symbol token carries either a currency or a unit, and the other field stays
                // null.
                q.currency = t.currency;
                q.unit = t.unit;
                return q;
            }
            if (t.kind != Token.WORD) return null;
            Token second = peek(1), third = peek(2);
            // "km / h": the "/" is an operator token between two words, and it is read as a
            // compound unit only when InlineUnits knows the pair.
            if (second != null && second.is('/') && third != null && third.kind == Token.WORD
                    && (q.unit = InlineUnits.compound(t.text, '/', third.text)) != null) {
                pos += 3;
                return q;
            }
            if (second != null && second.kind == Token.WORD) {
                // Two words can be a compound unit such as "fl oz" or a two-word currency name.
                if ((q.unit = InlineUnits.compound(t.text, ' ', second.text)) != null
                        || (q.currency = InlineCurrencies.word(t.text + " " + second.text)) != null) {
                    pos += 2;
                    return q;
                }
            }
            // A currency name is checked before a unit name. A single temperature letter counts
            // only in a target, so "100 f to c" converts while "5 c" does not get a unit.
            if ((q.currency = InlineCurrencies.word(t.text)) != null || (q.unit = InlineUnits.word(t.text)) != null
                    || target && t.text.length() == 1 && (q.unit = InlineUnits.temperature(t.text.charAt(0))) != null) {
                pos++;
                return q;
            }
            return null;
        }

        Quantity function(String name) {
            // Every call counts as an operation, dec included, so "dec(ff, 16) =" gives a result.
            operations++;
            if (name.equals("dec")) return decimal();
            List<Quantity> args = new ArrayList<>();
            if (!accept(')')) {
                do {
                    Quantity arg = sum();
                    // Arguments must be plain: "sqrt(4 kg)" gives null.
                    if (arg == null || !arg.plain()) return null;
                    args.add(arg);
                } while (accept(',') || accept(';'));
                if (!accept(')')) return null;
            }
            if (args.isEmpty()) return null;
            double x = args.get(0).value;
            // With degrees on, sin(30) is 0.5; the inverse functions take x as it is.
            double angle = options.degrees ? Math.toRadians(x) : x;
            // These names take one argument; with more arguments the name becomes "" so only the
            // second switch is used.
            switch (args.size() == 1 ? name : "") {
                case "sin": return trigonometry(Math.sin(angle));
                case "cos": return trigonometry(Math.cos(angle));
                case "tan": case "tg": return trigonometry(Math.tan(angle));
                case "asin": return inverse(Math.asin(x));
                case "acos": return inverse(Math.acos(x));
                case "atan": return inverse(Math.atan(x));
                case "sqrt": return new Quantity(Math.sqrt(x));
                case "cbrt": return new Quantity(Math.cbrt(x));
                case "abs": return new Quantity(Math.abs(x));
                case "ln": return new Quantity(Math.log(x));
                case "log": case "lg": return new Quantity(Math.log10(x));
                case "log2": return new Quantity(Math.log(x) / Math.log(2));
                case "exp": return new Quantity(Math.exp(x));
                // Math.round returns a long here, and it is widened back to a double.
                case "round": return new Quantity(Math.round(x));
                case "floor": return new Quantity(Math.floor(x));
                case "ceil": return new Quantity(Math.ceil(x));
                case "hex": return radix(x, 16);
                case "oct": return radix(x, 8);
                case "bin": return radix(x, 2);
            }
            switch (name) {
                case "min": case "max": case "sum": case "avg": {
                    // Start values: +∞ for min, -∞ for max, 0 for sum and avg. avg divides by the
                    // argument count, which is at least 1.
                    double result = name.equals("min") ? Double.POSITIVE_INFINITY : name.equals("max") ? Double.NEGATIVE_INFINITY : 0;
                    for (Quantity arg : args) {
                        if (name.equals("min")) result = Math.min(result, arg.value);
                        else if (name.equals("max")) result = Math.max(result, arg.value);
                        else result += arg.value;
                    }
                    return new Quantity(name.equals("avg") ? result / args.size() : result);
                }
                case "log":
                    // log with two arguments uses the second as the base: log(8, 2) is 3. The
                    // one-argument case was handled by the first switch.
                    return args.size() == 2 ? new Quantity(Math.log(x) / Math.log(args.get(1).value)) : null;
                default:
                    return null;
            }
        }

        /* Values within rounding of zero are zero, so sin(180) reads 0. */
        Quantity trigonometry(double value) {
            // With degrees on, sin(180) is about 1.2e-16, and it comes out as 0.
            return new Quantity(Math.abs(value) < 1e-12 ? 0 : value);
        }

        Quantity inverse(double radians) {
            // With degrees on, the result is given in degrees: asin(1) gives 90.
            return new Quantity(options.degrees ? Math.toDegrees(radians) : radians);
        }

        Quantity radix(double value, int radix) {
            // Only whole values can be written in another base.
            if (value != Math.rint(value)) return null;
            Quantity q = new Quantity(value);
            q.radix = radix;
            return q;
        }

        /* dec(digits[, base]): the digits are read as written, in base 10 unless another is given. */
        Quantity decimal() {
            Token digits = peek(0);
            // The digits may be a number token ("101") or a word ("ff"), because hex digits lex as
            // a word.
            if (digits == null || digits.kind != Token.NUMBER && digits.kind != Token.WORD) return null;
            pos++;
            int base = 10;
            if (accept(',') || accept(';')) {
                Token t = peek(0);
                // The base must be a whole number from 2 to 36, the range Long.parseLong accepts.
                if (t == null || t.kind != Token.NUMBER || t.number < 2 || t.number > 36 || t.number != Math.rint(t.number)) return null;
                pos++;
                base = (int) t.number;
            }
            if (!accept(')')) return null;
            // In base 10 the lexed number is used as it is, so decimals and "k" still work:
            // dec(1.5) is 1.5.
            if (base == 10 && digits.kind == Token.NUMBER) return new Quantity(digits.number);
            try {
                // Other cases parse the token text in the given base: dec(101, 2) is 5. Text with
                // digits outside the base, or decimals, throws and gives null.
                return new Quantity(Long.parseLong(digits.text, base));
            } catch (NumberFormatException e) {
                return null;
            }
        }
    }
}
