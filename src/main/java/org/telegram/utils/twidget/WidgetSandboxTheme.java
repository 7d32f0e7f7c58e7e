/*
 * Turns a theme's chat bubble colors into a JSON theme description for an embedded widget. build()
 * picks the incoming or outgoing key set and derives an opaque background with fill() and
 * opaque(). Every color is then written through hex(), which blends it over a backdrop so each
 * value becomes a plain #rrggbb string, and textTokens() adds text metrics under "text".
 * signature() folds the same color keys, gradient colors, font size, text size and bleed into one
 * int, so callers can compare two hashes cheaply. scheme() and the error path of build() emit only
 * the light or dark scheme.
 */
package org.telegram.utils.twidget;

import android.graphics.Color;
import android.graphics.Paint;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.SharedConfig;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.RichWidgetBlock;

// Builds theme parameters for the widget sandbox from the chat bubble colors.
public abstract class WidgetSandboxTheme {

	// Bubble, text, hint, link and accent keys for incoming messages.
	public static final int[] IN = {
		Theme.key_chat_inBubble,
		Theme.key_chat_messageTextIn,
		Theme.key_chat_inTimeText,
		Theme.key_chat_messageLinkIn,
		Theme.key_chat_inReplyNameText,
	};

	/**
	 * Same order as IN: build() reads indexes 1 to 4 by position and fill() reads index 0, so both
	 * arrays must keep this order.
	 */
	public static final int[] OUT = {
		Theme.key_chat_outBubble,
		Theme.key_chat_messageTextOut,
		Theme.key_chat_outTimeText,
		Theme.key_chat_messageLinkOut,
		Theme.key_chat_outReplyNameText,
	};

	/**
	 * Outgoing gradient stops, read raw through gradientColor(); a value of 0 is treated as an
	 * unset stop by fill().
	 */
	public static final int[] GRADIENT = {
		Theme.key_chat_outBubbleGradient1,
		Theme.key_chat_outBubbleGradient2,
		Theme.key_chat_outBubbleGradient3,
	};

	// Theme parameters and color scheme for the bubble surface as JSON; all
	// colors are flattened onto the opaque bubble fill.
	public static String build(Theme.ResourcesProvider resources, boolean out) {
		// A given provider decides darkness; otherwise the global current theme does.
		boolean dark = resources != null ? resources.isDark() : Theme.isCurrentThemeDark();
		int[] keys = out ? OUT : IN;
		try {
			// The fill may be translucent; flattening it onto black (dark) or white (light) gives
			// an opaque base that hex() later blends every other color over.
			int bg = opaque(fill(resources, out), dark);
			int text = Theme.getColor(keys[1], resources);
			int hint = Theme.getColor(keys[2], resources);
			int link = Theme.getColor(keys[3], resources);
			int accent = Theme.getColor(keys[4], resources);
			int button = Theme.getColor(Theme.key_featuredStickers_addButton, resources);
			int buttonText = Theme.getColor(Theme.key_featuredStickers_buttonText, resources);
			// Accent at 10% alpha over the background gives a slightly tinted surface, reused for
			// the secondary, header and bottom bar colors.
			int raised = Theme.blendOver(bg, Theme.multAlpha(accent, 0.10f));

			JSONObject p = new JSONObject();
			p.put("bg_color", hex(bg, bg));
			p.put("text_color", hex(text, bg));
			p.put("hint_color", hex(hint, bg));
			p.put("link_color", hex(link, bg));
			p.put("button_color", hex(button, bg));
			// Button text is flattened over the button color rather than the bubble, since that is
			// where it is drawn.
			p.put("button_text_color", hex(buttonText, button));
			p.put("secondary_bg_color", hex(raised, bg));
			p.put("accent_text_color", hex(accent, bg));
			p.put("subtitle_text_color", hex(hint, bg));
			p.put("destructive_text_color", hex(Theme.getColor(Theme.key_text_RedRegular, resources), bg));
			p.put("section_bg_color", hex(bg, bg));
			p.put("section_header_text_color", hex(accent, bg));
			// The separator is the text color at 12% alpha, so hex() resolves it to a faint mix of
			// text and background.
			p.put("section_separator_color", hex(Theme.multAlpha(text, 0.12f), bg));
			p.put("header_bg_color", hex(raised, bg));
			p.put("bottom_bar_bg_color", hex(raised, bg));

			JSONObject btn = new JSONObject();
			btn.put("text", hex(accent, bg));

			JSONObject root = new JSONObject();
			root.put("colorScheme", dark ? "dark" : "light");
			root.put("params", p);
			root.put("button", btn);
			root.put("text", textTokens());
			return root.toString();
		} catch (Exception e) {
			FileLog.e(e);
			// Any failure is logged, and the fallback is the same string scheme(dark) returns.
			return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
		}
	}

	// Text metrics: font size, line height ratio of the message text and padding.
	public static JSONObject textTokens() throws JSONException {
		JSONObject t = new JSONObject();
		t.put("fontSize", SharedConfig.fontSize);
		Paint paint = Theme.chat_msgTextPaint;
		if (paint != null && paint.getTextSize() > 0) {
			Paint.FontMetrics fm = paint.getFontMetrics();
			// Ratio is (descent - ascent + leading) / text size, clamped to 1..3; e.g. ascent -14,
			// descent 4, leading 0, size 16 gives 18/16 = 1.125, stored as 1.13.
			float world = Math.max(1f, Math.min(3f, (fm.descent - fm.ascent + fm.leading) / paint.getTextSize()));
			t.put("lineHeight", Math.round(world * 100f) / 100.0);
		}
		// Dividing by density turns the pixel bleed into density-independent units; e.g. bleed 24
		// at density 3 gives "8px 8px".
		t.put("padding", "8px " + Math.round(RichWidgetBlock.bleed() / AndroidUtilities.density) + "px");
		return t;
	}

	// Color scheme alone, without theme parameters.
	public static String scheme(boolean dark) {
		return "{\"colorScheme\":\"" + (dark ? "dark" : "light") + "\"}";
	}

	// Bubble fill; for outgoing bubbles with a gradient, the average of the base
	// color and the set gradient colors.
	public static int fill(Theme.ResourcesProvider resources, boolean out) {
		int base = Theme.getColor(out ? OUT[0] : IN[0], resources);
		// Averaging applies only to outgoing bubbles, and only when the first gradient stop is
		// set; if it is 0 the base is returned even when later stops are set.
		if (!out || gradientColor(GRADIENT[0], resources) == 0) return base;
		int r = Color.red(base), g = Color.green(base), b = Color.blue(base), n = 1;
		for (int key : GRADIENT) {
			int c = gradientColor(key, resources);
			if (c == 0) continue;
			r += Color.red(c);
			g += Color.green(c);
			b += Color.blue(c);
			n++;
		}
		// Alpha comes from the base and channels are truncated; e.g. base (200,100,0) with one
		// stop (0,100,200) gives n = 2 and (100,100,100).
		return Color.argb(Color.alpha(base), r / n, g / n, b / n);
	}

	/**
	 * Reads the raw current color instead of Theme.getColor, so the zero checks in fill() can
	 * detect an unset stop.
	 */
	public static int gradientColor(int key, Theme.ResourcesProvider resources) {
		return resources != null ? resources.getCurrentColor(key) : Theme.getCurrentColor(key);
	}

	// Flattens a color onto black or white so it is fully opaque.
	public static int opaque(int color, boolean dark) {
		// Blends the color over black or white, leaving a fully opaque result.
		return Theme.blendOver(dark ? Color.BLACK : Color.WHITE, color);
	}

	/**
	 * Composites the color over bg, then drops alpha; e.g. opaque red becomes "#ff0000". Locale.US
	 * keeps the digits ASCII.
	 */
	public static String hex(int color, int bg) {
		color = Theme.blendOver(bg, color);
		return String.format(Locale.US, "#%02x%02x%02x", Color.red(color), Color.green(color), Color.blue(color));
	}

	// Hash of the colors and text metrics that build() depends on.
	public static int signature(Theme.ResourcesProvider resources, boolean out) {
		// Polynomial hash with multiplier 31; int overflow just wraps. Gradient stops are mixed in
		// only for outgoing bubbles, matching fill(), and the text size enters as its raw float
		// bits.
		boolean dark = resources != null ? resources.isDark() : Theme.isCurrentThemeDark();
		int h = dark ? 1 : 0;
		for (int key : out ? OUT : IN) {
			h = h * 31 + Theme.getColor(key, resources);
		}
		if (out) {
			for (int key : GRADIENT) {
				h = h * 31 + gradientColor(key, resources);
			}
		}
		h = h * 31 + Theme.getColor(Theme.key_featuredStickers_addButton, resources);
		h = h * 31 + Theme.getColor(Theme.key_featuredStickers_buttonText, resources);
		h = h * 31 + Theme.getColor(Theme.key_text_RedRegular, resources);
		h = h * 31 + SharedConfig.fontSize;
		Paint paint = Theme.chat_msgTextPaint;
		h = h * 31 + (paint != null ? Float.floatToIntBits(paint.getTextSize()) : 0);
		return h * 31 + RichWidgetBlock.bleed();
	}
}
