/*
 * Draws a one-line balance pill on the profile. From the content origin it lays out, left to
 * right, a dimmed label ending in a colon, a currency icon, the bold formatted amount and a small
 * right-pointing chevron. setBalance rebuilds the amount text, and getContentWidth trims both
 * texts to the width it is given. drawContent then paints all four pieces, lifting them upward as
 * ejectProgress grows.
 */
package org.telegram.ui.Components;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.AndroidUtilities.dpf2;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;

import java.math.BigDecimal;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Wallet.GramWallet;

public class ProfileBalanceView extends ProfileMusicView {

    private final Drawable gramIcon;
    private final Drawable gramColorIcon;

    private final Text label;
    private Text amount;

    private final Paint chevronPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path chevron = new Path();

    /**
     * Groups thousands and keeps up to nine fraction digits, dropping trailing zeros. Locale.US
     * fixes the separators to a comma and a dot whatever the device locale.
     */
    private final DecimalFormat balanceFormat = new DecimalFormat("#,##0.#########", new DecimalFormatSymbols(Locale.US));

    private float ejectProgress;

    public ProfileBalanceView(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context, resourcesProvider);
        gramIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram).mutate();
        gramColorIcon = context.getResources().getDrawable(R.drawable.profile_balance_gram_color).mutate();
        label = new Text(LocaleController.getString(R.string.StarsBalance) + ":", 11f);
        chevronPaint.setStyle(Paint.Style.STROKE);
        chevronPaint.setStrokeCap(Paint.Cap.ROUND);
        chevronPaint.setStrokeJoin(Paint.Join.ROUND);
        chevronPaint.setStrokeWidth(AndroidUtilities.dpf2(1.16f));
        // The chevron is an open ">" shape centred on the origin, 3.16dp wide and 6.66dp tall.
        // drawContent translates to its position before drawing it.
        chevron.moveTo(0, -AndroidUtilities.dpf2(3.33f));
        chevron.lineTo(AndroidUtilities.dpf2(3.16f), 0);
        chevron.lineTo(0, AndroidUtilities.dpf2(3.33f));
        // Builds the initial amount text so getContentWidth and drawContent never see a null
        // amount.
        setBalance(0);
    }

    public void setBalance(long amountNano) {
        // The wallet helper's string is parsed as a BigDecimal and then reformatted, so its digits
        // reach balanceFormat without passing through a binary floating-point value.
        String text = balanceFormat.format(new BigDecimal(GramWallet.formatGramsBalance(amountNano, false)));
        amount = new Text(text, 11f, AndroidUtilities.bold());
        setContentDescription(LocaleController.getString(R.string.StarsBalance) + ": " + text);
        invalidate();
    }

    public void setEjectProgress(float progress) {
        if (this.ejectProgress == progress) return;
        this.ejectProgress = progress;
        invalidate();
    }

    @Override
    public float getContentWidth(float width) {
        label.ellipsize(-1);
        amount.ellipsize(-1);
        // dp(24 + 11 + 8) is reserved before either text gets space. The label is trimmed first
        // against the amount's full width, then the amount against the label's trimmed width.
        final float maxw = Math.max(0, width - dp(24 + 11 + 8));
        label.ellipsize(Math.max(0, maxw - amount.getWidth()));
        amount.ellipsize(Math.max(0, maxw - label.getWidth()));
        // dp(27) covers the non-text pieces drawContent adds: a 4dp gap, the 13dp icon, a 2dp gap,
        // a 4.8dp gap and the 3.16dp chevron, about 26.96dp in all.
        return label.getWidth() + dp(27) + amount.getWidth();
    }

    @Override
    public void drawContent(Canvas canvas, float alpha) {
        float cy = getHeight() / 2f;

        // Shifts all content up by as much as 20dp. For example, an ejectProgress of 0.5 lifts it
        // by dp(10).
        canvas.translate(0, -dp(20) * ejectProgress);
        float lx = 0;
        label.draw(canvas, lx, cy, textColor, alpha * .85f);
        lx += label.getWidth();
        canvas.translate(lx + dp(4), 0);

        lx = 0;
        // The colour variant of the icon is used over a profile colour or photo, the plain one
        // otherwise.
        final Drawable gramDrawable = hasProfileColor || isOnProfilePhoto() ? gramColorIcon : gramIcon;
        final int size = dp(13);
        gramDrawable.setBounds((int) lx, (int) cy - size / 2, (int) lx + size, (int) cy - size / 2 + size);
        gramDrawable.setAlpha((int) (0xFF * alpha));
        gramDrawable.draw(canvas);
        lx += size + dp(2);
        amount.draw(canvas, lx, cy, textColor, alpha);
        lx += amount.getWidth();
        // Moves the origin to the chevron's vertical centre, because the chevron path is built
        // around y = 0.
        canvas.translate(lx + dpf2(4.8f), cy);
        chevronPaint.setColor(Theme.multAlpha(textColor, alpha * .85f));
        canvas.drawPath(chevron, chevronPaint);
    }
}
