package app.velmevel.player;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Lyrics {

    public final List<Line> lines;
    public final int source;
    public final String originUrl;

    public Lyrics(List<Line> lines, int source, String originUrl) {
        this.lines = lines;
        this.source = source;
        this.originUrl = originUrl;
    }

    // Lines in start order.
    public static Lyrics fromTimed(List<Line> lines, int source, String originUrl) {
        ArrayList<Line> sorted = new ArrayList<>(lines);
        sorted.sort((a, b) -> Long.compare(a.start, b.start));
        return new Lyrics(Collections.unmodifiableList(sorted), source, originUrl);
    }

    public static final class Word {
        public final int offset;
        public final int length;
        public final long start;
        public final long end;

        Word(int offset, int length, long start, long end) {
            this.offset = offset;
            this.length = length;
            this.start = start;
            this.end = end;
        }
    }

    public static final class Line {
        public final long start;
        public final String text;
        // Timed words as ranges of text; empty when the line has only its start.
        public final List<Word> words;

        public Line(long start, String text) {
            this(start, text, Collections.emptyList());
        }

        Line(long start, String text, List<Word> words) {
            this.start = start;
            this.text = text;
            this.words = words;
        }
    }

    // Builds a line's text from timed words and the plain text between them.
    public static final class LineBuilder {

        private final StringBuilder text = new StringBuilder();
        private final ArrayList<Word> words = new ArrayList<>();

        public void add(String word, long start, long end) {
            words.add(new Word(text.length(), word.length(), start, end));
            text.append(word);
        }

        public void appendText(String value) {
            text.append(value);
        }

        // One separator space, never two in a row nor at the start.
        public void space() {
            if (text.length() > 0 && text.charAt(text.length() - 1) != ' ') {
                text.append(' ');
            }
        }

        public boolean hasWords() {
            return !words.isEmpty();
        }

        public long firstStart() {
            return words.isEmpty() ? -1 : words.get(0).start;
        }

        // The text is trimmed, and the word ranges shift with it.
        public Line build(long start) {
            int lead = 0;
            while (lead < text.length() && Character.isWhitespace(text.charAt(lead))) lead++;
            String trimmed = text.toString().trim();
            ArrayList<Word> shifted = new ArrayList<>();
            for (Word word : words) {
                shifted.add(new Word(word.offset - lead, word.length, word.start, word.end));
            }
            return new Line(start, trimmed, Collections.unmodifiableList(shifted));
        }
    }
}
