/*
 * An ImageSpan that draws its drawable centered on the middle of the text line rather than on the
 * baseline, and mirrors it for right-to-left layouts. createSpan finds every occurrence of a
 * marker string in the text. It tints one drawable and covers each occurrence with a span of this
 * class.
 */
package app.velmevel.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ImageSpan;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;

import org.telegram.messenger.LocaleController;
import org.telegram.ui.ActionBar.Theme;

public class VerticalImageSpan extends ImageSpan {
	public VerticalImageSpan(Drawable drawable) {
		super(drawable);
	}

	@Override
	public void draw(@NonNull Canvas canvas, CharSequence text, int start, int end, float x, int top, int y, int bottom, @NonNull Paint paint) {
		var drawable = getDrawable();
		canvas.save();

		var fm = paint.getFontMetricsInt();

		// Moves from baseline y to the text's middle, then up by half the image height. With
		// ascent -20, descent 6 and an image 10 high, transY = y + (6 - 13) - 5 = y - 12.
		var transY = y + (fm.descent - ((fm.descent - fm.ascent) / 2)) - (drawable.getBounds().bottom - drawable.getBounds().top) / 2;
		canvas.translate(x, transY);
		if (LocaleController.isRTL) {
			// Flips horizontally about the drawable's own center, so the image stays in place
			// while its content is mirrored.
			canvas.scale(-1, 1, drawable.getIntrinsicWidth() >> 1, drawable.getIntrinsicHeight() >> 1);
		}
		drawable.draw(canvas);
		canvas.restore();
	}

	@Override
	public int getSize(@NonNull Paint paint, CharSequence text, int start, int end, @Nullable Paint.FontMetricsInt fm) {
		var drawable = getDrawable();
		var rect = drawable.getBounds();
		if (fm != null) {
			var pFm = paint.getFontMetricsInt();
			var center = pFm.ascent + ((pFm.descent - pFm.ascent) / 2);
			var halfHeight = (rect.bottom - rect.top) / 2;
			// Gives the line an ascent and descent that match the image, centered on the font's
			// middle, so a tall image enlarges the line evenly above and below.
			fm.top = fm.ascent = center - halfHeight;
			fm.descent = fm.bottom = center + halfHeight;
		}
		// The width is the right edge of the bounds, which createSpan sets to the intrinsic width.
		return rect.right;
	}

	@NonNull
	public static SpannableStringBuilder createSpan(Context context, int drawable, String text, String link, int tintColor, Theme.ResourcesProvider resourcesProvider) {
		var span = new SpannableStringBuilder(text);

		var indices = new ArrayList<Integer>();

		var idx = text.indexOf(link);
		while (idx >= 0) {
			indices.add(idx);
			// The search steps forward by one character rather than by the marker length, so
			// overlapping matches are all recorded. For example, "aa" in "aaa" gives 0 and 1.
			idx++;
			idx = text.indexOf(link, idx);
		}

		if (indices.isEmpty()) {
			return span;
		}

		var arrow = context.getDrawable(drawable);
		if (arrow == null) {
			return span;
		}

		var aW = arrow.getIntrinsicWidth();
		var aH = arrow.getIntrinsicHeight();

		arrow.setBounds(0, 0, aW, aH);
		// The MULTIPLY filter scales the drawable's colors by the theme color. All spans share
		// this one tinted drawable instance.
		arrow.setColorFilter(new PorterDuffColorFilter(Theme.getColor(tintColor, resourcesProvider), PorterDuff.Mode.MULTIPLY));

		for (int i : indices) {
			var imageSpan = new VerticalImageSpan(arrow);
			span.setSpan(imageSpan, i, i + link.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		return span;
	}
}
