/*
 * Draws a mini player bar entirely in onDraw, from public fields that applyStyle fills from
 * PlayerStyle and AppearanceConfig, plus a colour set seeded from the theme or the cover colour.
 * Non-preview views sit in a static list while attached, so styleChanged can re-apply the style to
 * each of them with an animated corner change. Preview views change only when their owner calls
 * applyStyle. The background and cover are laid out from the left and the buttons from the right,
 * the text fills the space between them, and the chosen progress indicator is drawn last.
 */
package app.velmevel.player;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathMeasure;
import android.graphics.RectF;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.View;

import app.velmevel.appearance.AppearanceConfig;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;

// The mini player: a bar with the track's cover, title, artist, buttons and progress, drawn as the
// player style's mini items say. The preview shows a sample track.
public class PlayerMiniView extends View {

    // Mini players on screen, told when the style changes; previews are applied by their editor.
    private static final ArrayList<PlayerMiniView> attached = new ArrayList<>();
    // The sample track's cover colour, which "colours from the cover" take as their seed.
    public static final int PREVIEW_COVER = 0xFF3F7F6E;

    public final boolean isPreview;
    public String title, artist;
    public int coverColor;
    public float progress;
    /**
     * The cover is 0 for a rounded square, 1 for a circle and 2 for none. Shape 0 gives 16 dp
     * corners, 1 a pill and 2 square corners. Progress style 0 is a ring round the play button, 1
     * a bottom line, 3 the bar's outline, and 2 draws no progress.
     */
    public int cover, shape, progressStyle;
    public boolean compact, showArtist, showPrevious, showNext, showClose;
    public PlayerColors colors;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint artistPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final PlayerIcon previousIcon = PlayerIcon.stroke("M18 6L10 12L18 18ZM6 6V18", 20);
    private final PlayerIcon playIcon = PlayerIcon.stroke("M8 5L19 12L8 19Z", 20);
    private final PlayerIcon nextIcon = PlayerIcon.stroke("M6 6L14 12L6 18ZM18 6V18", 20);
    private final PlayerIcon closeIcon = PlayerIcon.stroke("M6 6L18 18M18 6L6 18", 20);
    private final RectF rect = new RectF();
    /**
     * This is the corner radius in pixels, or -1 for a pill, which resolve turns into half the bar
     * height at draw time.
     */
    private float radius;
    private ValueAnimator animator;

    private PlayerMiniView(Context context, boolean preview) {
        super(context);
        isPreview = preview;
        titlePaint.setTypeface(AndroidUtilities.bold());
        titlePaint.setTextSize(dp(15));
        artistPaint.setTextSize(dp(13));
        // This runs before preview() sets coverColor, so the seed here is the theme's action bar
        // colour. preview() applies the style again once its sample cover colour is set.
        applyStyle(false);
    }

    public static PlayerMiniView preview(Context context) {
        PlayerMiniView view = new PlayerMiniView(context, true);
        view.title = LocaleController.getString(R.string.PlayerPreviewTitle);
        view.artist = LocaleController.getString(R.string.PlayerPreviewArtist);
        view.coverColor = PREVIEW_COVER;
        view.progress = 0.4f;
        view.applyStyle(false);
        return view;
    }

    // Re-reads the mini items of the player style; with animate, the outline morphs to its new corners.
    public void applyStyle(boolean animate) {
        cover = PlayerStyle.miniCover();
        shape = PlayerStyle.miniShape();
        progressStyle = PlayerStyle.miniProgress();
        compact = AppearanceConfig.playerMiniCompact.Bool();
        showArtist = AppearanceConfig.playerMiniArtist.Bool();
        showPrevious = AppearanceConfig.playerMiniPrevious.Bool();
        showNext = AppearanceConfig.playerMiniNext.Bool();
        showClose = AppearanceConfig.playerMiniClose.Bool();
        // The cover colour seeds the palette only when it is non-zero and the style does not ask
        // for theme colours.
        int seed = PlayerStyle.miniThemeColors() || coverColor == 0 ? Theme.getColor(Theme.key_actionBarDefault) : coverColor;
        colors = new PlayerColors(seed, Theme.getColor(Theme.key_windowBackgroundWhite), Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
        float target = shape == 2 ? 0 : shape == 1 ? -1 : dp(16);
        // Any running animation is cancelled first, so two animators never write radius at once.
        if (animator != null) animator.cancel();
        // Animating needs the laid-out height, because a pill radius is resolved from it. The
        // animator runs between resolved pixel values, so afterwards radius holds a number rather
        // than the -1 marker.
        if (animate && isLaidOut()) {
            animator = ValueAnimator.ofFloat(resolve(radius), resolve(target)).setDuration(220);
            animator.addUpdateListener(a -> {
                radius = (float) a.getAnimatedValue();
                invalidate();
            });
            animator.start();
        } else {
            radius = target;
        }
        invalidate();
    }

    public static void styleChanged() {
        // Iterating a copy means a view attaching or detaching during the loop cannot disturb the
        // iteration.
        for (PlayerMiniView view : new ArrayList<>(attached)) {
            view.applyStyle(true);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (!isPreview) attached.add(this);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached.remove(this);
    }

    // -1 stands for a pill, half the bar's height.
    private float resolve(float value) {
        return value < 0 ? barHeight() / 2f : value;
    }

    private int barHeight() {
        // The bar leaves 8 dp above and below and is capped at 48 dp when compact or 64 dp
        // otherwise. E.g. a view 72 dp tall gives min(56, 64) = 56 dp, so a pill's radius is 28
        // dp.
        return Math.min(getHeight() - dp(16), dp(compact ? 48 : 64));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = barHeight(), top = (getHeight() - h) / 2, left = dp(16), right = getWidth() - dp(16);
        float r = resolve(radius);
        rect.set(left, top, right, top + h);
        paint.setStyle(Paint.Style.FILL);
        paint.setColor(colors.surfaceHigh);
        canvas.drawRoundRect(rect, r, r, paint);

        int x = left + dp(8);
        // The cover is a square inset 8 dp from the bar's top, bottom and left. The text starts 10
        // dp after the cover, or right at the 8 dp inset when the cover is hidden.
        int size = h - dp(16);
        if (cover != 2) {
            paint.setColor(coverColor != 0 ? coverColor : colors.primary);
            rect.set(x, top + dp(8), x + size, top + dp(8) + size);
            float coverRadius = cover == 1 ? size / 2f : dp(8);
            canvas.drawRoundRect(rect, coverRadius, coverRadius, paint);
            x += size + dp(10);
        }

        int end = right - dp(8);
        // Buttons are placed from the right inward in this order, each in a 36 dp slot with its
        // centre 16 dp from the slot's right end. Hidden buttons are skipped without leaving a
        // gap. With all shown, close sits 24 dp from the bar's right edge, next 60, play 96 and
        // previous 132, and end then marks where the text must stop.
        PlayerIcon[] icons = {showClose ? closeIcon : null, showNext ? nextIcon : null, playIcon, showPrevious ? previousIcon : null};
        int playCenter = 0;
        for (PlayerIcon icon : icons) {
            if (icon == null) continue;
            int cx = end - dp(16);
            icon.setColor(colors.onSurface);
            icon.setBounds(cx - dp(10), top + h / 2 - dp(10), cx + dp(10), top + h / 2 + dp(10));
            icon.draw(canvas);
            // The ring progress style needs the play button's centre. Play is always in the array,
            // so this is always set.
            if (icon == playIcon) playCenter = cx;
            end -= dp(36);
        }

        float textWidth = Math.max(0, end - x);
        // In compact mode the artist joins the title line after a middle dot instead of taking a
        // second line.
        boolean artistLine = showArtist && !compact && artist != null;
        titlePaint.setColor(colors.onSurface);
        artistPaint.setColor(colors.onSurfaceVariant);
        // With two lines, the title baseline sits 2 dp above the middle and the artist 18 dp below
        // it. A single line sits 5 dp below the middle so the text looks centred.
        float titleY = artistLine ? top + h / 2f - dp(2) : top + h / 2f + dp(5);
        String text = title == null ? "" : title;
        if (showArtist && compact && artist != null) text += " · " + artist;
        canvas.drawText(TextUtils.ellipsize(text, titlePaint, textWidth, TextUtils.TruncateAt.END).toString(), x, titleY, titlePaint);
        if (artistLine) {
            canvas.drawText(TextUtils.ellipsize(artist, artistPaint, textWidth, TextUtils.TruncateAt.END).toString(), x, titleY + dp(18), artistPaint);
        }

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(dp(3));
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setColor(colors.primary);
        if (progressStyle == 0) {
            rect.set(playCenter - dp(15), top + h / 2f - dp(15), playCenter + dp(15), top + h / 2f + dp(15));
            // The ring starts at the top (-90°) and sweeps clockwise, so progress 0.4 sweeps 144°.
            canvas.drawArc(rect, -90, 360 * progress, false, paint);
        } else if (progressStyle == 1) {
            // The line runs along the bar's bottom, inset by half the corner radius at each end so
            // it stays inside rounded corners. At progress 1 it reaches right − r/2.
            canvas.drawLine(left + r / 2, top + h - dp(2), left + r / 2 + (right - left - r) * progress, top + h - dp(2), paint);
        } else if (progressStyle == 3) {
            rect.set(left, top, right, top + h);
            Path border = new Path();
            border.addRoundRect(rect, r, r, Path.Direction.CW);
            PathMeasure measure = new PathMeasure(border, true);
            Path part = new Path();
            // The border path is rebuilt each frame from the current radius. It is then cut to the
            // given share of its length, starting where addRoundRect begins the outline and
            // running clockwise.
            measure.getSegment(0, measure.getLength() * progress, part, true);
            canvas.drawPath(part, paint);
        }
    }
}
