package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.LayoutHelper;

// The wallet's card: the card view with, on its front face, the balance in GRAM with its value
// in the chosen currency, the diamond, the holder's name and the address as the card number.
public class WalletCardComponent extends FrameLayout {

    private final WalletCard2DView cardView;
    private final LinearLayout balanceLayout;
    private final AnimatedTextView balanceView;
    private final AnimatedTextView usdBalanceView;
    private final TextView cardHolderView;
    private final TextView cardNumberView;
    private ImageView diamondView;
    private float[] stickerStyle;
    private Runnable onFrontContentPresented;
    private final Rect balanceClip = new Rect();

    public WalletCardComponent(Context context) {
        this(context, true, R.drawable.wallet_card_qr, 46);
    }

    public WalletCardComponent(Context context, boolean controlled, int cardIcon, int starCount) {
        super(context);
        setClipChildren(false);
        setClipToPadding(false);
        setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(8), AndroidUtilities.dp(16), AndroidUtilities.dp(8));
        cardView = new WalletCard2DView(context, cardIcon, starCount, !controlled);
        addView(cardView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        FrameLayout face = cardView.getFrontFace();
        balanceLayout = new LinearLayout(context);
        balanceLayout.setOrientation(LinearLayout.VERTICAL);
        balanceView = new AnimatedTextView(context, false, true, true);
        balanceView.setTextSize(AndroidUtilities.dp(26));
        balanceView.setTypeface(AndroidUtilities.bold());
        balanceView.setTextColor(0xffffffff);
        balanceLayout.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 36));
        usdBalanceView = new AnimatedTextView(context, false, true, true);
        usdBalanceView.setTextSize(AndroidUtilities.dp(15));
        usdBalanceView.setTextColor(0xff87efff);
        balanceLayout.addView(usdBalanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 22));
        face.addView(balanceLayout, LayoutHelper.createFrame(260, 60, Gravity.LEFT | Gravity.TOP, 20, 18, 0, 0));

        cardNumberView = new TextView(context);
        cardNumberView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 11);
        cardNumberView.setTextColor(0xddffffff);
        cardNumberView.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
        cardNumberView.setMaxLines(2);
        face.addView(cardNumberView, LayoutHelper.createFrame(230, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 20, 0, 0, 40));

        cardHolderView = new TextView(context);
        cardHolderView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        cardHolderView.setTextColor(0xffffffff);
        cardHolderView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
        cardHolderView.setSingleLine();
        face.addView(cardHolderView, LayoutHelper.createFrame(230, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.BOTTOM, 20, 0, 0, 16));
    }

    public boolean isUse2D() {
        return true;
    }

    public LinearLayout getBalanceLayout() {
        return balanceLayout;
    }

    public AnimatedTextView getBalanceView() {
        return balanceView;
    }

    public AnimatedTextView getUsdBalanceView() {
        return usdBalanceView;
    }

    public void setCardHolder(CharSequence name) {
        cardHolderView.setText(name);
    }

    public TextView getCardHolderView() {
        return cardHolderView;
    }

    public void setCardNumber(String number) {
        cardNumberView.setText(number);
        cardView.setHasCardNumber(number != null && !number.isEmpty());
    }

    // The diamond in the card's top right corner.
    public void setDiamondOnCard(boolean show) {
        if (show && diamondView == null) {
            diamondView = new ImageView(getContext());
            WalletDiamondSprite sprite = new WalletDiamondSprite(AndroidUtilities.dp(40), AndroidUtilities.dp(40));
            sprite.setTint(1f, 1f, 1f);
            diamondView.setImageDrawable(sprite);
            cardView.getFrontFace().addView(diamondView, LayoutHelper.createFrame(40, 40, Gravity.RIGHT | Gravity.TOP, 0, 18, 20, 0));
        }
        if (diamondView != null) {
            diamondView.setVisibility(show ? VISIBLE : GONE);
        }
    }

    public void setCardOnClickListener(View.OnClickListener listener) {
        cardView.setOnClickListener(listener);
    }

    public void setStickerStyle(float[] style) {
        stickerStyle = style;
        cardView.setStickerStyle(style);
    }

    public float[] getStickerStyle() {
        return stickerStyle;
    }

    // A colour of the card's text under the style of the gift stickers on it.
    public int stickerColor(int color) {
        return WalletGiftPalette.card2DEdgeTone(color, stickerStyle);
    }

    // The diamond at the start of the balance.
    public ColoredImageSpan createBalanceDiamondSpan() {
        ColoredImageSpan span = new ColoredImageSpan(R.drawable.wallet_gram_small, ColoredImageSpan.ALIGN_CENTER);
        span.setSize(AndroidUtilities.dp(24));
        span.setOverrideColor(0xffffffff);
        return span;
    }

    public void setAdditionalTilt(float rotationX) {
        cardView.setAdditionalTilt(rotationX);
    }

    public void setUseGyroscope(float tiltScale) {
        cardView.setUseGyroscope(tiltScale);
    }

    // While the balance leaves the card for the action bar (progress 0 to 1), its lines narrow
    // from the card's width to width.
    public void setBalanceTransition(float progress, float width) {
        int full = balanceLayout.getWidth();
        if (full <= 0) return;
        int visible = Math.round(full + (Math.min(full, width) - full) * progress);
        balanceClip.set(0, 0, visible, balanceLayout.getHeight());
        balanceView.setEllipsizeByGradient(progress > 0);
        balanceLayout.setClipBounds(progress > 0 ? balanceClip : null);
    }

    // The balance's diamond is a span of its text, so it follows the balance's drawing transform.
    public void setBalanceDiamondTransform(Matrix faceTransform, Matrix drawTransform) {
        balanceView.invalidate();
    }

    // Puts the balance back on the front face, where it was taken from.
    public void attachBalanceToCard() {
        ViewParent parent = balanceLayout.getParent();
        if (parent == cardView.getFrontFace()) return;
        AndroidUtilities.removeFromParent(balanceLayout);
        cardView.getFrontFace().addView(balanceLayout, LayoutHelper.createFrame(260, 60, Gravity.LEFT | Gravity.TOP, 20, 18, 0, 0));
        if (onFrontContentPresented != null) {
            Runnable callback = onFrontContentPresented;
            onFrontContentPresented = null;
            callback.run();
        }
    }

    // Runs once the front face's content shows again.
    public void setOnFrontContentPresented(Runnable callback) {
        onFrontContentPresented = callback;
    }

    // Maps the front face's coordinates into target's; false before the card is laid out.
    public boolean getFrontFaceTransform(View target, Matrix out) {
        FrameLayout face = cardView.getFrontFace();
        if (cardView.getWidth() == 0 || target == null) return false;
        out.set(face.getMatrix());
        out.postTranslate(face.getLeft(), face.getTop());
        Matrix projection = new Matrix();
        cardView.getFrontFaceProjection(projection);
        out.postConcat(projection);
        Matrix toRoot = new Matrix();
        transformToRoot(cardView, toRoot);
        out.postConcat(toRoot);
        Matrix targetToRoot = new Matrix(), fromRoot = new Matrix();
        transformToRoot(target, targetToRoot);
        if (!targetToRoot.invert(fromRoot)) return false;
        out.postConcat(fromRoot);
        return true;
    }

    // The matrix from the view's coordinates to its root's.
    public static void transformToRoot(View view, Matrix out) {
        out.reset();
        for (View v = view; v != null; ) {
            out.postConcat(v.getMatrix());
            out.postTranslate(v.getLeft() - (v == view ? 0 : v.getScrollX()), v.getTop() - (v == view ? 0 : v.getScrollY()));
            ViewParent parent = v.getParent();
            v = parent instanceof View ? (View) parent : null;
        }
    }

    // "1,234.56": the balance with at most two decimals, rounded down, for the card.
    public static CharSequence formatBalance(long nano) {
        BigDecimal value = BigDecimal.valueOf(nano).movePointLeft(9).setScale(2, RoundingMode.DOWN);
        return new DecimalFormat("#,##0.##", DecimalFormatSymbols.getInstance(Locale.US)).format(value);
    }

    public float getCardRotationX() {
        return cardView.getCardRotationX();
    }

    public float getCardRotationY() {
        return cardView.getCardRotationY();
    }

    public FrameLayout getFrontFace() {
        return cardView.getFrontFace();
    }

    // Where gift stickers go among the front face's children: over the pattern, under the texts.
    public int getStickerLayerIndex() {
        return 1;
    }

    public boolean isBackFacing() {
        return cardView.isBackFacing();
    }

    // A sticker landing squashes the card a little (impact 0 to 1).
    public void setStickerImpact(float impact) {
        cardView.setScaleX(1f - 0.02f * impact);
        cardView.setScaleY(1f - 0.02f * impact);
    }

    public void setStickerKick(float x, float y) {
        cardView.setStickerKick(x, y);
    }

    // What stickers should not cover, in front face coordinates: the holder name, the card
    // number, the QR button, the date (none on this card), the balance and the diamond.
    public java.util.ArrayList<android.graphics.RectF> getStickerObstacles() {
        java.util.ArrayList<android.graphics.RectF> rects = new java.util.ArrayList<>();
        rects.add(bounds(cardHolderView));
        rects.add(bounds(cardNumberView));
        FrameLayout face = getFrontFace();
        float sx = face.getWidth() / WalletCardGeometry.WIDTH, sy = face.getHeight() / WalletCardGeometry.HEIGHT;
        rects.add(new android.graphics.RectF(242f * sx, 74f * sy, 290f * sx, 110f * sy));
        rects.add(new android.graphics.RectF());
        rects.add(bounds(balanceLayout));
        rects.add(diamondView != null && diamondView.getVisibility() == VISIBLE ? bounds(diamondView) : new android.graphics.RectF());
        return rects;
    }

    private static android.graphics.RectF bounds(View view) {
        return new android.graphics.RectF(view.getLeft(), view.getTop(), view.getRight(), view.getBottom());
    }

    // The QR button's outline on a face of width by height.
    public void getQrButtonPath(android.graphics.Path path, float width, float height) {
        float sx = width / WalletCardGeometry.WIDTH, sy = height / WalletCardGeometry.HEIGHT;
        path.rewind();
        path.addRoundRect(new android.graphics.RectF(242f * sx, 74f * sy, 290f * sx, 110f * sy), 8 * sx, 8 * sy, android.graphics.Path.Direction.CW);
    }

    // Shadows under the card texts where stickers lie under them (0 none, 1 full).
    public void setStickerTextShadow(float left, float phone, float right, float date) {
        cardHolderView.setShadowLayer(AndroidUtilities.dp(3), 0, 0, android.graphics.Color.argb((int) (160 * left), 0, 0, 0));
        cardNumberView.setShadowLayer(AndroidUtilities.dp(3), 0, 0, android.graphics.Color.argb((int) (160 * phone), 0, 0, 0));
    }

    // The card of a profile: its owner's name, the address as the card number and the balance.
    public void setProfileCard(int currentAccount, org.telegram.tgnet.TLRPC.User user, org.telegram.tgnet.tl.TL_wallet.card card) {
        setCardHolder(user == null ? "" : org.telegram.messenger.UserObject.getUserName(user).toUpperCase());
        setCardNumber(card == null || card.address == null ? "" : card.address);
        balanceView.setText(card == null ? "0" : formatBalance(card.balance), false);
    }

    public void whenMaterialReady(Runnable callback) {
        cardView.whenMaterialReady(callback);
    }
}
