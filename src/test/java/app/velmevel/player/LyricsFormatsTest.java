/*
 * Checks how LyricsFormats turns TTML and a YAML-like lyrics file into Lyrics lines timed in
 * milliseconds, and how it parses single timecodes. Lines come out ordered by start time. Input
 * with no usable line gives null, and truncated XML throws.
 */
package app.velmevel.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.xmlpull.v1.XmlPullParserException;

@RunWith(RobolectricTestRunner.class)
public class LyricsFormatsTest {

    @Test
    public void ttmlKeepsWordTimingsAndSkipsBackgroundRoles() throws Exception {
        // The second paragraph starts at 0.5 s, earlier than the first at 1.5 s, so it is expected
        // first. The x-bg span and the x-translation paragraph are left out.
        String ttml = "<tt xmlns=\"http://www.w3.org/ns/ttml\" xmlns:ttm=\"http://www.w3.org/ns/ttml#metadata\"><body><div>"
                + "<p begin=\"00:01.5\"><span begin=\"1.5\" end=\"2s\">Hello</span> <span begin=\"2s\" end=\"2500ms\">world</span>"
                + "<span ttm:role=\"x-bg\" begin=\"2\" end=\"3\">(ooh)</span></p>"
                + "<p><span begin=\"0.5\" end=\"1\">First</span></p>"
                + "<p role=\"x-translation\" begin=\"4\">skipped</p></div></body></tt>";
        Lyrics lyrics = LyricsFormats.parseTtml(ttml, 1, "u");
        assertEquals(2, lyrics.lines.size());
        assertEquals("First", lyrics.lines.get(0).text);
        assertEquals(500, lyrics.lines.get(0).start);
        Lyrics.Line line = lyrics.lines.get(1);
        assertEquals("Hello world", line.text);
        assertEquals(1500, line.start);
        // Word offsets index into the line text: "world" starts at 6 in "Hello world", and its
        // 2500ms end is kept.
        assertEquals(6, line.words.get(1).offset);
        assertEquals(2500, line.words.get(1).end);
        assertNull(LyricsFormats.parseTtml("<tt><body></body></tt>", 1, null));
    }

    @Test(expected = XmlPullParserException.class)
    public void truncatedTtmlThrows() throws Exception {
        LyricsFormats.parseTtml("<tt><p begin=\"1\"><span begin=\"1\" end=\"2\">a", 1, null);
    }

    @Test
    public void timecodes() {
        // Clock form adds its parts: 3 600 000 + 120 000 + 3 500 = 3 723 500 ms. Unit suffixes
        // scale, so 2.5 m = 150 000 ms.
        assertEquals(3723500, LyricsFormats.parseTime("1:02:03.5"));
        assertEquals(150000, LyricsFormats.parseTime("2.5m"));
        assertEquals(5400000, LyricsFormats.parseTime("1.5h"));
        // Surrounding spaces are ignored, and 0.5 ms comes out as 1.
        assertEquals(3000, LyricsFormats.parseTime(" 3 "));
        assertEquals(1, LyricsFormats.parseTime("0.5ms"));
    }

    @Test
    public void lyricsFileKeepsWordsOnlyWhenTheyMakeTheLine() throws Exception {
        // The words "Hi " and "there" join to the line text, so they are kept. "Other" alone does
        // not match "Other line", so that line keeps no words. The top-level meta key ends the
        // list, so the entry after it is not read.
        String yaml = "title: x\nlines:\n"
                + "  - text: \"Hi there\"\n    start_ms: 2000\n    end_ms: 3000\n    words:\n"
                + "      - text: 'Hi '\n        start_ms: 2000\n      - text: there\n        start_ms: 2400\n"
                + "  - text: Other line\n    start_ms: 1000\n    words:\n      - text: Other\n        start_ms: 1000\n"
                + "meta: end\n  - text: ignored\n";
        Lyrics lyrics = LyricsFormats.parseLyricsFile(yaml, 2, null);
        assertEquals(2, lyrics.lines.size());
        Lyrics.Line other = lyrics.lines.get(0);
        assertEquals("Other line", other.text);
        assertTrue(other.words.isEmpty());
        Lyrics.Line hi = lyrics.lines.get(1);
        assertEquals(2, hi.words.size());
        // Words without end_ms end with their line, the middle ones too.
        assertEquals(3000, hi.words.get(0).end);
        assertEquals(3000, hi.words.get(1).end);
        // An entry without text, or a document without a lines key, gives null.
        assertNull(LyricsFormats.parseLyricsFile("lines:\n  - start_ms: 5\n", 2, null));
        assertNull(LyricsFormats.parseLyricsFile("words:\n  - text: a\n", 2, null));
    }
}
