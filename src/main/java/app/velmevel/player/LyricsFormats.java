/*
 * Turns lyrics text in two formats, TTML XML and a narrow YAML lyrics file, into Lyrics objects
 * with line and optional word timing. parseTtml walks the pull parser and hands each p element to
 * readParagraph, which uses nextEvent, skipElement and readElementText; each helper consumes
 * events up to the matching end tag, so the caller's loop resumes just after it. parseTime turns
 * TTML timecodes into milliseconds. The YAML path matches each text line against YAML_ENTRY and
 * feeds the values into a LyricsFileReader, whose finishWord and finishLine move pending state
 * into a LineBuilder and its lines list.
 */
package app.velmevel.player;

import android.text.TextUtils;
import android.util.Xml;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONTokener;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class LyricsFormats {

    // TTML

    public static Lyrics parseTtml(String ttml, int source, String originUrl)
            throws IOException, XmlPullParserException {
        if (TextUtils.isEmpty(ttml)) return null;
        XmlPullParser parser = Xml.newPullParser();
        // With namespaces processed, getName returns the local name, so a prefixed paragraph such
        // as tt:p still equals "p".
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(new StringReader(ttml));

        List<Lyrics.Line> lines = new ArrayList<>();
        // readParagraph consumes its paragraph through the closing tag, so a p nested inside
        // another p is never seen by this loop.
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            if (event == XmlPullParser.START_TAG && "p".equals(parser.getName())) {
                Lyrics.Line line = readParagraph(parser);
                if (line != null) lines.add(line);
            }
        }
        return lines.isEmpty() ? null : Lyrics.fromTimed(lines, source, originUrl);
    }

    /**
     * A null role returns false; elements with these roles are dropped together with all of their
     * text.
     */
    public static boolean isSkippedRole(String role) {
        return "x-bg".equals(role) || "x-translation".equals(role) || "x-roman".equals(role);
    }

    /**
     * Any input that ends inside an open element throws here, instead of leaving a depth loop to
     * wait for a closing tag that never comes.
     */
    public static int nextEvent(XmlPullParser parser) throws IOException, XmlPullParserException {
        int event = parser.next();
        if (event == XmlPullParser.END_DOCUMENT) {
            throw new XmlPullParserException("unexpected end of ttml");
        }
        return event;
    }

    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {
        // Called just after a START_TAG; depth 1 stands for that element, e.g. <span><br/></span>
        // goes 2, 1, 0 and stops after </span>.
        int depth = 1;
        while (depth > 0) {
            int event = nextEvent(parser);
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
        }
    }

    public static String readElementText(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        StringBuilder text = new StringBuilder();
        // Joins the text of all descendants and ignores tags, so <span>he<b>l</b>lo</span> gives
        // "hello".
        int depth = 1;
        while (depth > 0) {
            int event = nextEvent(parser);
            if (event == XmlPullParser.START_TAG) depth++;
            else if (event == XmlPullParser.END_TAG) depth--;
            else if (event == XmlPullParser.TEXT) text.append(parser.getText());
        }
        return text.toString();
    }

    public static Lyrics.Line readParagraph(XmlPullParser parser)
            throws IOException, XmlPullParserException {
        if (isSkippedRole(parser.getAttributeValue(null, "role"))) {
            skipElement(parser);
            return null;
        }

        // A begin on the paragraph itself is the line start; without one the first timed word's
        // start is used.
        String pBegin = parser.getAttributeValue(null, "begin");
        Lyrics.LineBuilder builder = new Lyrics.LineBuilder();

        int depth = 1;
        while (depth > 0) {
            int event = nextEvent(parser);
            if (event == XmlPullParser.START_TAG) {
                // Only a span with both begin and end becomes a timed word, and readElementText
                // consumes its end tag, so depth is unchanged; any other element only raises
                // depth, and its text arrives here as loose text.
                boolean isSpan = "span".equals(parser.getName());
                if (isSpan && isSkippedRole(parser.getAttributeValue(null, "role"))) {
                    skipElement(parser);
                    continue;
                }
                String begin = isSpan ? parser.getAttributeValue(null, "begin") : null;
                String end = isSpan ? parser.getAttributeValue(null, "end") : null;
                if (begin != null && end != null) {
                    builder.add(readElementText(parser), parseTime(begin), parseTime(end));
                } else {
                    depth++;
                }
            } else if (event == XmlPullParser.END_TAG) {
                depth--;
            } else if (event == XmlPullParser.TEXT) {
                String text = parser.getText();
                // Whitespace-only text between spans calls space() so the gap between words is
                // kept; an empty text node adds nothing, and visible loose text is added untimed.
                if (text.trim().isEmpty()) {
                    if (!text.isEmpty()) builder.space();
                } else {
                    builder.appendText(text);
                }
            }
        }

        long start = pBegin != null ? parseTime(pBegin) : builder.firstStart();
        // A paragraph whose start comes out negative, or whose built text is empty, adds no line.
        if (start < 0) return null;
        Lyrics.Line line = builder.build(start);
        return line.text.isEmpty() ? null : line;
    }

    // shared timecode format: hh:mm:ss.mmm, mm:ss.mmm, 5s, 2.5m, 1.5h, 0.5ms or bare seconds
    public static long parseTime(String value) {
        // With colons each part is shifted by 60, so "01:02.5" gives 0*60+1=1, then 1*60+2.5=62.5
        // s, which is 62500 ms.
        value = value.trim();
        if (value.indexOf(':') >= 0) {
            double seconds = 0;
            for (String part : value.split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
            return Math.round(seconds * 1000);
        } else if (value.endsWith("ms")) {
            return Math.round(Double.parseDouble(value.substring(0, value.length() - 2)));
        }
        // "2.5m" gives 2.5*60000=150000, "5s" and a bare "5" both give 5000; text that is not a
        // number throws NumberFormatException.
        double mult = 1000;
        if (value.endsWith("h")) mult = 3600000;
        else if (value.endsWith("m")) mult = 60000;
        String number = value.endsWith("h") || value.endsWith("m") || value.endsWith("s")
                ? value.substring(0, value.length() - 1) : value;
        return Math.round(Double.parseDouble(number) * mult);
    }

    // lyrics file yaml container:
    // lines:
    //   - text: "line"
    //     start_ms: 12345
    //     end_ms: 15000
    //     words:
    //       - text: "word"
    //         start_ms: 12345
    //         end_ms: 13000
    //
    // every list item leads with its text, and words follow the line's text
    // at deeper indentation

    // a top-level key ends the block
    public static final Pattern YAML_ENTRY =
            Pattern.compile("^( *)(- )?([A-Za-z_]+):(?: (.*))?$");

    public static Lyrics parseLyricsFile(String yaml, int source, String originUrl)
            throws JSONException {
        if (TextUtils.isEmpty(yaml)) return null;
        LyricsFileReader reader = new LyricsFileReader();
        boolean inBlock = false;
        // Set by the first list item: items at that indent or shallower start a new line, deeper
        // items are words of the current line.
        int linesIndent = -1;
        boolean inWord = false;

        for (String rawLine : yaml.split("\n")) {
            if (rawLine.trim().isEmpty()) continue;
            // Group 1 is the leading spaces, group 2 the "- " marker, group 3 the key and group 4
            // the value after ": ", or null.
            Matcher matcher = YAML_ENTRY.matcher(rawLine);
            boolean matched = matcher.matches();

            // Everything before an unindented "lines:" key is ignored, and that key line itself is
            // consumed.
            if (!inBlock) {
                inBlock = matched && matcher.group(1).isEmpty()
                        && matcher.group(2) == null && "lines".equals(matcher.group(3));
                continue;
            }
            // Any later unindented key that is not a list item ends the block, and the rest of the
            // input is ignored.
            if (matched && matcher.group(1).isEmpty() && matcher.group(2) == null) break;
            if (!matched) return null; // continuation lines are outside the contract

            int indent = matcher.group(1).length();
            boolean listItem = matcher.group(2) != null;
            String key = matcher.group(3);
            String value = matcher.group(4);

            if (listItem) {
                if (!"text".equals(key)) return null; // every item leads with its text
                // E.g. "  - text: a" sets linesIndent to 2, "      - text: w" at 6 becomes a word,
                // and the next "  - text: b" at 2 starts a new line.
                if (linesIndent < 0 || indent <= linesIndent) {
                    // Flushes the previous line and its last pending word before the new text
                    // replaces lineText.
                    reader.finishLine();
                    linesIndent = indent;
                    reader.lineText = yamlString(value);
                    inWord = false;
                } else {
                    reader.finishWord();
                    reader.wordText = yamlString(value);
                    inWord = true;
                }
            } else if ("start_ms".equals(key)) {
                // A time goes to the word if a word item was the last item seen, else to the line;
                // other keys such as words are ignored.
                if (inWord) reader.wordStart = Long.parseLong(value.trim());
                else reader.lineStart = Long.parseLong(value.trim());
            } else if ("end_ms".equals(key)) {
                if (inWord) reader.wordEnd = Long.parseLong(value.trim());
                else reader.lineEnd = Long.parseLong(value.trim());
            }
        }

        // The last line is only flushed by a later item, so it has to be flushed once the loop
        // ends.
        reader.finishLine();
        return reader.lines.isEmpty() ? null : Lyrics.fromTimed(reader.lines, source, originUrl);
    }

    // scalar extraction: plain, single-quoted ('' escape) and double-quoted values
    public static String yamlString(String value) throws JSONException {
        if (value == null) return "";
        value = value.trim();
        // The unchecked IllegalArgumentException escapes parseLyricsFile, which does not turn it
        // into a null result.
        if (value.startsWith("|") || value.startsWith(">")) {
            // block scalars in lyrics files are not part of the contract
            throw new IllegalArgumentException("unsupported yaml block");
        } else if (value.length() >= 2 && value.startsWith("'") && value.endsWith("'")) {
            // Doubled quotes unescape, so 'it''s' gives it's.
            return value.substring(1, value.length() - 1).replace("''", "'");
        } else if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
            return String.valueOf(new JSONTokener(value).nextValue());
        }
        return value;
    }

    /**
     * Holds the pending line and word between YAML lines; -1 means a time has not been given.
     */
    public static final class LyricsFileReader {

        public final ArrayList<Lyrics.Line> lines = new ArrayList<>();
        public Lyrics.LineBuilder builder;
        public String lineText;
        public long lineStart = -1;
        /**
         * lineEnd only serves as the fallback end for the line's words; the Line built here does
         * not take it.
         */
        public long lineEnd = -1;
        public String wordText;
        public long wordStart = -1;
        public long wordEnd = -1;

        public void finishWord() {
            if (wordEnd < 0) wordEnd = lineEnd; // a word without end_ms ends with its line
            // A word without start_ms is dropped, and so is any word that comes before the first
            // builder exists.
            if (wordText != null && builder != null && wordStart >= 0) {
                builder.add(wordText, wordStart, wordEnd);
            }
            wordText = null;
            wordStart = -1;
            wordEnd = -1;
        }

        public void finishLine() {
            finishWord();
            // A line with no text or no start_ms is dropped together with its words, since the
            // builder is replaced below.
            if (lineText != null && lineStart >= 0) {
                String text = lineText.trim();
                Lyrics.Line built =
                        builder != null && builder.hasWords() ? builder.build(lineStart) : null;
                // The word-timed line is kept only if its words rebuild exactly the trimmed line
                // text; otherwise a plain Line from lineStart and the text is added.
                lines.add(built != null && built.text.equals(text)
                        ? built : new Lyrics.Line(lineStart, text));
            }
            // A fresh builder for each line keeps one line's words from carrying over into the
            // next.
            builder = new Lyrics.LineBuilder();
            lineText = null;
            lineStart = -1;
            lineEnd = -1;
        }
    }
}
