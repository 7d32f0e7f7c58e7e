/*
 * Parses a JSON array of positioned text rows into paragraphs whose text, line offsets and
 * per-character x positions are computed once. parse() splits the rows into runs of equal
 * paragraph index. paragraph() groups each run into lines by vertical center, measuring characters
 * with the Paint that Fonts supplies. Paragraph.layout() lazily wraps the result in
 * ParagraphLayout, an android.text.Layout that answers offset, position and selection queries from
 * the stored arrays and draws nothing.
 */
package org.telegram.utils.twidget;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.text.Layout;
import android.text.TextPaint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

// Groups positioned text rows into paragraphs with per-character x positions.
public final class WidgetText {

	/**
	 * Maps the font family number in row field 6 to a measuring Paint.
	 */
	public interface Fonts {
		// null: characters are spaced evenly over the row width
		Paint deviceFont(int family);
	}

	// Lines of one paragraph, all coordinates relative to the paragraph origin.
	public static final class Paragraph {
		/**
		 * All lines concatenated; every line except possibly the last ends in a space or '\n'
		 * added by paragraph().
		 */
		public final String text;
		/**
		 * Floor of the smallest row x; every stored x is relative to it.
		 */
		public final int left;
		public final int top;
		/**
		 * Ceiling of the rightmost line end minus left; height always equals lineTop[lines].
		 */
		public final int width;
		public final int height;
		public final int[] lineStart; // [lines + 1], unit offsets
		public final int[] lineTop; // [lines + 1], relative y; end = bottom

		/**
		 * Each line array has one entry per character of that line plus a final entry holding the
		 * line's right edge, so entry i and i + 1 bound character i.
		 */
		public final float[][] xs; // [lines][units + 1], relative x
		/**
		 * Cache filled on the first layout() call.
		 */
		public Layout layout;

		public Paragraph(String text, int left, int top, int width, int height, int[] lineStart, int[] lineTop, float[][] xs) {
			this.text = text;
			this.left = left;
			this.top = top;
			this.width = width;
			this.height = height;
			this.lineStart = lineStart;
			this.lineTop = lineTop;
			this.xs = xs;
		}

		public Layout layout() {
			if (layout == null) layout = new ParagraphLayout(this);
			return layout;
		}
	}

	/**
	 * Shared paint handed only to the Layout superclass constructor; positions never come from it.
	 */
	public static final TextPaint PAINT = new TextPaint();
	public final ArrayList<Paragraph> paragraphs;

	public WidgetText(ArrayList<Paragraph> paragraphs) {
		this.paragraphs = paragraphs;
	}

	// Consecutive rows with the same paragraph index form one paragraph;
	// fontMul scales all geometry.
	public static WidgetText parse(String json, Fonts fonts, float fontMul) throws JSONException {
		// Returns null for an empty array or when no run yields any line. Rows must be contiguous
		// per index: the same index appearing again later starts a separate paragraph.
		JSONArray rows = new JSONArray(json);
		if (rows.length() == 0) return null;

		ArrayList<Paragraph> paragraphs = new ArrayList<>();
		for (int i = 0; i < rows.length();) {
			int paragraph = rows.getJSONArray(i).optInt(0);
			int j = i;
			while (j < rows.length() && rows.getJSONArray(j).optInt(0) == paragraph) j++;
			Paragraph p = paragraph(rows, i, j, fonts, fontMul);
			if (p != null) paragraphs.add(p);
			i = j;
		}
		return paragraphs.isEmpty() ? null : new WidgetText(paragraphs);
	}

	public static Paragraph paragraph(JSONArray rows, int from, int to, Fonts fonts, float fontMul) throws JSONException {
		ArrayList<Line> lines = new ArrayList<>();
		// Scratch buffer for getTextWidths, grown whenever a row's text is longer.
		float[] widths = new float[64];
		float minX = Float.MAX_VALUE, minY = Float.MAX_VALUE;
		float maxRight = -Float.MAX_VALUE, maxBottom = -Float.MAX_VALUE;
		Line current = null;

		for (int i = from; i < to; i++) {
			JSONArray row = rows.getJSONArray(i);
			// Row fields are read by position: 1 to 4 give x, y, width and height, 7 letter
			// spacing, 8 space stretching and 9 the text, all scaled by fontMul.
			float x = (float) row.optDouble(1) * fontMul;
			float y = (float) row.optDouble(2) * fontMul;
			float width = (float) row.optDouble(3) * fontMul;
			float height = (float) row.optDouble(4) * fontMul;
			float spacing = (float) row.optDouble(7) * fontMul;
			float stretching = (float) row.optDouble(8) * fontMul;
			String text = row.optString(9);
			// A row with empty text is skipped and does not end the line.
			if (text.isEmpty()) continue;

			JSONArray mat = row.optJSONArray(10);
			float sx = 1;
			// A matrix is used only if it has six entries, no rotation or skew (entries 1 and 2
			// near zero) and positive scales. Entries 0 and 3 then scale the row and entries 4 and
			// 5 translate it; otherwise sx stays 1.
			if (mat != null && mat.length() == 6 && Math.abs(mat.optDouble(1)) < 1e-4 &&
				Math.abs(mat.optDouble(2)) < 1e-4 &&
				mat.optDouble(0) > 0 && mat.optDouble(3) > 0) {
				sx = (float) mat.optDouble(0);
				float sy = (float) mat.optDouble(3);
				x = x * sx + (float) mat.optDouble(4) * fontMul;
				y = y * sy + (float) mat.optDouble(5) * fontMul;
				width *= sx;
				height *= sy;
				spacing *= sx;
				stretching *= sx;
			}
			if (width <= 0 && height <= 0) {
				// A zero-size row ends the current line.
				if (current != null) {
					current.text.append('\n');
					current.xs.add(current.right);
					current = null;
				}
				continue;
			}

			float cy = y + height / 2;
			// A row starts a new line when its vertical center lies outside the current line's
			// band; e.g. a line spanning 10..30 and a row at y 25 with height 20 gives a center of
			// 35, so a new line starts.
			if (current == null || cy < current.top || cy > current.bottom) {
				// The previous line gets a separating space before the new one begins.
				if (current != null) endLine(current);
				current = new Line();
				lines.add(current);
			} else if (x - current.right > 1 && !endsWithSpace(current.text) &&
				!Character.isWhitespace(text.charAt(0))) {
				// Separate runs on the same line that are set apart.
				current.text.append(' ');
				current.xs.add(current.right);
			}
			current.top = Math.min(current.top, y);
			current.bottom = Math.max(current.bottom, y + height);

			Paint face = fonts.deviceFont(row.optInt(6));
			if (widths.length < text.length()) widths = new float[text.length()];
			if (face != null) face.getTextWidths(text, widths);
			float pen = x;
			for (int u = 0; u < text.length(); u++) {
				current.text.append(text.charAt(u));
				current.xs.add(pen);
				if (face == null) {
					// Without a font the width is split evenly; e.g. x 10, width 30 and 3
					// characters place them at 10, 20 and 30, ending at 40.
					pen = x + (u + 1) * width / text.length();
				} else {
					// Letter spacing applies once per surrogate pair.
					pen += widths[u] * sx + (Character.isLowSurrogate(text.charAt(u)) ? 0 : spacing);
					if (text.charAt(u) == ' ' || text.charAt(u) == '\u00A0') pen += stretching;
				}
			}
			// The line reaches at least the row's declared width.
			current.right = Math.max(pen, x + width);
			minX = Math.min(minX, x);
			minY = Math.min(minY, y);
			maxRight = Math.max(maxRight, current.right);
			maxBottom = Math.max(maxBottom, y + height);
		}
		// Null when every row had empty text or zero size.
		if (lines.isEmpty()) return null;

		StringBuilder text = new StringBuilder();
		int[] lineStart = new int[lines.size() + 1];
		int[] lineTop = new int[lines.size() + 1];
		float[][] xs = new float[lines.size()][];
		// Flooring the origin keeps every relative x and top at zero or above.
		int left = (int) Math.floor(minX);
		int top = (int) Math.floor(minY);
		for (int n = 0; n < lines.size(); n++) {
			Line line = lines.get(n);
			lineStart[n] = text.length();
			text.append(line.text);
			lineTop[n] = Math.round(line.top) - top;
			float[] lx = new float[line.xs.size() + 1];
			for (int k = 0; k < line.xs.size(); k++) lx[k] = line.xs.get(k) - left;
			lx[line.xs.size()] = line.right - left;
			xs[n] = lx;
		}
		lineStart[lines.size()] = text.length();
		// The final entry is the paragraph bottom, which getLineTop(lines) returns.
		lineTop[lines.size()] = Math.round(maxBottom) - top;
		// Keep line tops non-decreasing after rounding.
		for (int n = 1; n < lines.size(); n++) {
			lineTop[n] = Math.max(lineTop[n - 1], lineTop[n]);
		}
		return new Paragraph(text.toString(), left, top, (int) Math.ceil(maxRight) - left,
			lineTop[lines.size()], lineStart, lineTop, xs);
	}

	/**
	 * The added space sits at the line's right edge, so it has zero width in the position arrays.
	 */
	public static void endLine(Line line) {
		if (line.text.length() > 0 && !endsWithSpace(line.text)) {
			line.text.append(' ');
			line.xs.add(line.right);
		}
	}

	public static boolean endsWithSpace(CharSequence text) {
		return text.length() > 0 && Character.isWhitespace(text.charAt(text.length() - 1));
	}

	/**
	 * The sentinel top and bottom make the first row's min and max take its own values.
	 */
	public static final class Line {
		public float top = Float.MAX_VALUE;
		public float bottom = -Float.MAX_VALUE;
		public float right;
		public final StringBuilder text = new StringBuilder();
		public final ArrayList<Float> xs = new ArrayList<>();
	}

	// Layout over the precomputed line geometry of a paragraph; draws nothing.
	public static final class ParagraphLayout extends Layout {

		public final Paragraph p;

		public ParagraphLayout(Paragraph p) {
			// The width is forced to at least 1.
			super(p.text, PAINT, Math.max(1, p.width), Alignment.ALIGN_NORMAL, 1.0f, 0.0f);
			this.p = p;
		}

		@Override
		public int getLineCount() {
			return p.xs.length;
		}

		@Override
		public int getLineTop(int line) {
			// Clamped to 0..lines, so asking for the line after the last returns the paragraph
			// bottom; getSelectionPath relies on this.
			return p.lineTop[Math.max(0, Math.min(line, p.xs.length))];
		}

		@Override
		public int getLineStart(int line) {
			return p.lineStart[Math.max(0, Math.min(line, p.xs.length))];
		}

		@Override
		public int getLineForOffset(int offset) {
			// An offset equal to a line's end belongs to the next line; offsets past the text map
			// to the last line.
			for (int i = 0; i < p.xs.length; i++) {
				if (offset < p.lineStart[i + 1]) return i;
			}
			return p.xs.length - 1;
		}

		@Override
		public float getPrimaryHorizontal(int offset) {
			int line = getLineForOffset(offset);
			float[] xs = p.xs[line];
			// The index is clamped into the line's array, so out-of-range offsets snap to the
			// line's first or right edge.
			return xs[Math.max(0, Math.min(offset - p.lineStart[line], xs.length - 1))];
		}

		@Override
		public float getSecondaryHorizontal(int offset) {
			return getPrimaryHorizontal(offset);
		}

		@Override
		public int getOffsetForHorizontal(int line, float x) {
			line = Math.max(0, Math.min(line, p.xs.length - 1));
			float[] xs = p.xs[line];
			int units = p.lineStart[line + 1] - p.lineStart[line];
			int offset = 0;
			// The offset advances past each character whose midpoint x reaches; e.g. edges
			// [0,10,20] and x 12 pass midpoint 5 but not 15, giving offset 1.
			for (int i = 0; i <= units && i < xs.length; i++) {
				if (i < units && x >= (xs[i] + xs[i + 1]) / 2) offset = i + 1;
			}
			// Keep a caret before the trailing separator of a wrapped line, not after it.
			if (offset == units && units > 0 && line < p.xs.length - 1 &&
				Character.isWhitespace(p.text.charAt(p.lineStart[line] + units - 1))) offset--;
			return p.lineStart[line] + offset;
		}

		@Override
		public float getLineLeft(int line) {
			return p.xs[Math.max(0, Math.min(line, p.xs.length - 1))][0];
		}

		@Override
		public float getLineRight(int line) {
			float[] xs = p.xs[Math.max(0, Math.min(line, p.xs.length - 1))];
			return xs[xs.length - 1];
		}

		@Override
		public float getLineMax(int line) {
			return getLineRight(line);
		}

		@Override
		public float getLineWidth(int line) {
			return getLineRight(line) - getLineLeft(line);
		}

		@Override
		public void getSelectionPath(int start, int end, Path dest) {
			// The path is always reset, stays empty for an empty range and accepts a reversed
			// range.
			dest.reset();
			if (start == end) return;
			if (end < start) {
				int t = start;
				start = end;
				end = t;
			}
			int first = getLineForOffset(start);
			int last = getLineForOffset(end);
			// One rectangle per line, from its top to the next line's top; inner lines span their
			// full width and the end lines start or stop at the offsets.
			for (int line = first; line <= last; line++) {
				float left = line == first ? getPrimaryHorizontal(start) : getLineLeft(line);
				float right = line == last ? getPrimaryHorizontal(end) : getLineRight(line);
				if (right > left) {
					dest.addRect(left, getLineTop(line), right, getLineTop(line + 1), Path.Direction.CW);
				}
			}
		}

		// Drawing is not supported.
		@Override
		public void draw(Canvas canvas, Path highlight, Paint highlightPaint, int cursorOffset) {
		}

		@Override
		public void draw(Canvas canvas) {
		}

		/**
		 * No ellipsis, padding, descent, tabs or right-to-left text are reported; positions come
		 * only from the stored left-to-right pen arrays.
		 */
		@Override
		public int getEllipsisStart(int line) {
			return 0;
		}

		@Override
		public int getEllipsisCount(int line) {
			return 0;
		}

		@Override
		public int getParagraphDirection(int line) {
			return Layout.DIR_LEFT_TO_RIGHT;
		}

		@Override
		public boolean isRtlCharAt(int offset) {
			return false;
		}

		@Override
		public int getBottomPadding() {
			return 0;
		}

		@Override
		public int getTopPadding() {
			return 0;
		}

		@Override
		public int getLineDescent(int line) {
			return 0;
		}

		@Override
		public Directions getLineDirections(int line) {
			return null;
		}

		@Override
		public boolean getLineContainsTab(int line) {
			return false;
		}
	}
}
