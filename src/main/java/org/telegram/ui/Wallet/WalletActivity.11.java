package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.os.SystemClock;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.annotation.NonNull;
import androidx.core.view.NestedScrollingParent3;
import androidx.core.view.NestedScrollingParentHelper;
import androidx.core.view.ViewCompat;
import androidx.recyclerview.widget.RecyclerView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.SizeNotifierFrameLayout;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.QrShare.QrCodeLayer;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public static class WalletQrView extends FrameLayout {

        public final FrameLayout qrCard;
        public final FrameLayout frontFace;
        public final FrameLayout backFace;
        public final TextView showQrButton;
        public final TextView copyButton;

        public boolean showingAddress;
        public boolean flipInProgress;
        public ValueAnimator flipAnimator;

        public Runnable onCopyAddressListener;

        public WalletQrView(Context context, String address) {
            super(context);

            // address ring, drawn behind the QR card and centered on it
            addView(
                new AddressRingView(context, address),
                LayoutHelper.createFrame(
                    LayoutHelper.MATCH_PARENT,
                    LayoutHelper.MATCH_PARENT,
                    Gravity.CENTER
                )
            );

            qrCard = new FrameLayout(context);
            qrCard.setBackground(Theme.createRoundRectDrawable(dp(20), 0xffffffff));
            // A large camera distance keeps the card from looking stretched in perspective while
            // it rotates in 3D.
            qrCard.setCameraDistance(dp(8000));
            addView(qrCard, LayoutHelper.createFrame(212, 244, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 22, 0, 0));

            frontFace = new FrameLayout(context);
            qrCard.addView(frontFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            // qr code with the logo placed over its center
            FrameLayout qrFrame = new FrameLayout(context);
            frontFace.addView(qrFrame, LayoutHelper.createFrame(164, 164, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 24, 0, 0));
            QrCodeLayer.Code qrCode = createWalletQrCode(address);
            qrFrame.addView(new WalletQrCodeView(context, qrCode), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            final float logoShare = QrCodeLayer.logoShare(qrCode);
            // Without a logo area in the code, nothing is placed over the QR.
            if (logoShare > 0) {
                if (WalletQrDiamond.isStatic(context)) {
                    ImageView diamond = new ImageView(context);
                    diamond.setScaleType(ImageView.ScaleType.FIT_XY);
                    diamond.setImageResource(R.drawable.mini_gram_72);
                    // The logo covers logoShare of the 164 dp QR frame. For example, a share of
                    // 0.25 gives a 41 dp static image. The animated diamond is drawn 1.35 times
                    // larger, so the same share gives 55 dp.
                    final int size = Math.round(164 * logoShare);
                    qrFrame.addView(diamond, LayoutHelper.createFrame(size, size, Gravity.CENTER));
                } else {
                    final int extraSize = Math.round(164 * logoShare * 1.35f);
                    qrFrame.addView(new WalletQrDiamond(context), LayoutHelper.createFrame(extraSize, extraSize, Gravity.CENTER));
                }
            }

            copyButton = new TextView(context);
            copyButton.setText(LocaleController.getString(R.string.WalletCopyAddress));
            copyButton.setTextColor(0xff129eea);
            copyButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copyButton.setGravity(Gravity.CENTER);
            copyButton.setCompoundDrawablePadding(dp(4));
            copyButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copyButton.setPadding(dp(10), 0, dp(12), 0);
            copyButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xfff0f9fe, 0xffe2f3fc));
            Drawable copyIcon = context.getResources().getDrawable(R.drawable.wallet_copy).mutate();
            copyIcon.setColorFilter(new PorterDuffColorFilter(0xff129eea, PorterDuff.Mode.SRC_IN));
            copyIcon.setBounds(0, 0, dp(14), dp(14));
            copyButton.setCompoundDrawables(copyIcon, null, null, null);
            ScaleStateListAnimator.apply(copyButton);
            frontFace.addView(copyButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            backFace = new FrameLayout(context);
            // Hidden and pre-rotated, so only the front face shows at rotation 0.
            backFace.setVisibility(View.INVISIBLE);
            backFace.setRotationY(180f);
            qrCard.addView(backFace, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

            TextView addressTextView = new TextView(context);
            addressTextView.setText(createAddressText(address));
            addressTextView.setTextColor(0xff000000);
            addressTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            addressTextView.setTypeface(getWalletAddressTypeface(context));
            addressTextView.setGravity(Gravity.CENTER);
            addressTextView.setIncludeFontPadding(false);
            addressTextView.setMaxLines(4);
            addressTextView.setLineSpacing(0, 1f);
            backFace.addView(addressTextView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 112, Gravity.TOP | Gravity.FILL_HORIZONTAL, 8, 32, 8, 0));

            TextView copiedTextView = new TextView(context);
            copiedTextView.setText(LocaleController.getString(R.string.WalletAddressCopiedShort));
            copiedTextView.setTextColor(0xff129eea);
            copiedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            copiedTextView.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            copiedTextView.setGravity(Gravity.CENTER);
            copiedTextView.setCompoundDrawablePadding(dp(3));
            Drawable checkDrawable = context.getResources().getDrawable(R.drawable.msg_text_check).mutate();
            checkDrawable.setColorFilter(new PorterDuffColorFilter(0xff129eea, PorterDuff.Mode.SRC_IN));
            checkDrawable.setBounds(0, 0, dp(16), dp(16));
            copiedTextView.setCompoundDrawables(checkDrawable, null, null, null);
            backFace.addView(copiedTextView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 149, 0, 0));

            showQrButton = new TextView(context);
            showQrButton.setText(LocaleController.getString(R.string.WalletShowMyQR));
            showQrButton.setTextColor(0xff129eea);
            showQrButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            showQrButton.setTypeface(AndroidUtilities.getTypeface("fonts/rmedium.ttf"));
            showQrButton.setGravity(Gravity.CENTER);
            showQrButton.setPadding(dp(12), 0, dp(12), 0);
            showQrButton.setBackground(Theme.createSimpleSelectorRoundRectDrawable(dp(18), 0xfff0f9fe, 0xffe2f3fc));
            ScaleStateListAnimator.apply(showQrButton);
            backFace.addView(showQrButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 28, Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, 202, 0, 0));

            // The copy callback runs before the flip starts. A tap while the address is already
            // showing, or while a flip is running, neither copies nor flips.
            final View.OnClickListener flipToAddress = v -> {
                if (showingAddress || flipInProgress) return;
                if (onCopyAddressListener != null) {
                    onCopyAddressListener.run();
                }
                setShowingAddress(true);
            };
            qrFrame.setOnClickListener(flipToAddress);
            copyButton.setOnClickListener(flipToAddress);
            showQrButton.setOnClickListener(v -> setShowingAddress(false));
        }

        public void setOnCopyAddressListener(Runnable onCopyAddressListener) {
            this.onCopyAddressListener = onCopyAddressListener;
        }

        /**
         * Flips the card around the Y axis to show the address side (true) or the QR side (false).
         * Calls that ask for the current side, or that arrive while a flip is running, are dropped
         * rather than queued, so a tap on either button mid-flip does nothing.
         */
        public final void setShowingAddress(boolean show) {
            if (showingAddress == show || flipInProgress) return;
            flipInProgress = true;
            showingAddress = show;

            // The hardware layer is kept only for the flip and is cleared again in onAnimationEnd.
            qrCard.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            // Starts from the current rotation rather than a fixed angle, so the animation always
            // ends exactly on 0 or 180 degrees.
            flipAnimator = ValueAnimator.ofFloat(qrCard.getRotationY(), show ? 180f : 0f);
            flipAnimator.setDuration(420);
            flipAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            flipAnimator.addUpdateListener(animation -> {
                final float rotationY = (float) animation.getAnimatedValue();
                qrCard.setRotationY(rotationY);
                // Faces swap at the 90 degree mark, when the card is edge-on, so the swap cannot
                // be seen. The back face is pre-rotated by 180 degrees, so its text reads the
                // right way round once the card reaches 180.
                final boolean backVisible = rotationY > 90f;
                frontFace.setVisibility(backVisible ? View.INVISIBLE : View.VISIBLE);
                backFace.setVisibility(backVisible ? View.VISIBLE : View.INVISIBLE);
            });
            flipAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // Clearing the flag here is what allows the next setShowingAddress call to
                    // run.
                    flipInProgress = false;
                    flipAnimator = null;
                    qrCard.setLayerType(View.LAYER_TYPE_NONE, null);
                }
            });
            flipAnimator.start();
        }

        /**
         * Strips spaces, then splits the address into groups of four characters, three groups per
         * line, with every odd group drawn in grey. For example, "ABCDEFGH IJKLMNOP" becomes "ABCD
         * EFGH IJKL" then a new line and "MNOP", with EFGH grey. The last group may be shorter
         * than four. An empty address gives empty text.
         */
        public static CharSequence createAddressText(String address) {
            address = address.replace(" ", "");
            SpannableStringBuilder builder = new SpannableStringBuilder();
            for (int i = 0, part = 0; i < address.length(); i += 4, part++) {
                if (part > 0) {
                    builder.append(part % 3 == 0 ? '\n' : ' ');
                }
                final int start = builder.length();
                builder.append(address, i, Math.min(i + 4, address.length()));
                if ((part & 1) != 0) {
                    builder.setSpan(new ForegroundColorSpan(0xff8e8e93), start, builder.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
            }
            return builder;
        }
    }

    public static class WalletQrCodeView extends View {

        public final QrCodeLayer layer = new QrCodeLayer();

        public WalletQrCodeView(Context context, QrCodeLayer.Code code) {
            super(context);
            layer.setColor(0xff000000);
            pendingCode = code;
        }

        public QrCodeLayer.Code pendingCode;
        /**
         * Assembles the code only once. pendingCode is cleared afterwards, so later runs do
         * nothing.
         */
        public final Runnable startIntro = () -> {
            if (pendingCode == null) return;
            layer.assemble(pendingCode);
            layer.setBuildOverride(0f);
            pendingCode = null;
            invalidate();
        };

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (pendingCode != null) {
                // The intro starts 200 ms after the view is attached.
                postDelayed(startIntro, 200);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            // On detach, the delayed intro is cancelled and run at once. This way the code is
            // assembled even if the view is detached before the delay ends.
            removeCallbacks(startIntro);
            startIntro.run();
        }

        @Override
        public void onDraw(Canvas canvas) {
            layer.draw(canvas, 0, 0, getWidth());
            // Keeps redrawing every frame while the layer is animating.
            if (layer.isAnimating()) {
                invalidate();
            }
        }
    }

    public class WalletNestedLayout extends SizeNotifierFrameLayout implements NestedScrollingParent3 {

        public final NestedScrollingParentHelper nestedHelper = new NestedScrollingParentHelper(this);
        public boolean forwardingScroll;

        public WalletNestedLayout(Context context) {
            super(context);
        }

        /**
         * Sends a synthetic ACTION_CANCEL to the snap helper and to the children. It goes through
         * super, so the gift stickers check in dispatchTouchEvent does not see it.
         */
        public void cancelChildTouches() {
            final long now = SystemClock.uptimeMillis();
            final MotionEvent cancel = MotionEvent.obtain(now, now, MotionEvent.ACTION_CANCEL, 0, 0, 0);
            if (headerSnapHelper != null) {
                headerSnapHelper.onTouchEvent(cancel);
            }
            super.dispatchTouchEvent(cancel);
            cancel.recycle();
        }

        @Override
        public boolean dispatchTouchEvent(MotionEvent ev) {
            // When the gift stickers claim an event, neither the snap helper nor the children
            // receive it.
            if (giftStickers != null && giftStickers.touch(ev)) {
                return true;
            }
            if (headerSnapHelper != null) {
                headerSnapHelper.onTouchEvent(ev);
            }
            final boolean wasConsumed = super.dispatchTouchEvent(ev);
            // The snap runs only after the children have handled the ACTION_UP.
            if (ev.getActionMasked() == MotionEvent.ACTION_UP && headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
            return wasConsumed;
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The card may take at most 75% of the height available. For example, 1600 px gives
            // 1200 px. Card and shadow are re-laid out only when this value changes.
            final int newMaxCardHeight = (int) (MeasureSpec.getSize(heightMeasureSpec) * .75f);
            if (maxCardHeight != newMaxCardHeight) {
                maxCardHeight = newMaxCardHeight;
                if (card != null) {
                    card.requestLayout();
                }
                if (cardShadowView != null) {
                    cardShadowView.requestLayout();
                }
            }
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }

        /**
         * True once the history block's container has reached the list's top padding, or gone
         * above it.
         */
        public final boolean historyPinned() {
            return historyLayout != null &&
                historyLayout.getParent() instanceof View &&
                ((View) historyLayout.getParent()).getTop() <= listView.getPaddingTop();
        }

        /**
         * Scrolls the given list by dy and returns how far it actually moved, which can be less
         * than dy at either end. The flag makes the nested-scroll callbacks ignore scrolls that
         * this method causes itself. The finally block resets the flag even if scrollBy throws.
         */
        public final int scrollList(RecyclerView recyclerView, int dy) {
            final int[] consumed = new int[] {0};
            final RecyclerView.OnScrollListener listener = new RecyclerView.OnScrollListener() {
                @Override
                public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                    consumed[0] += dy;
                }
            };
            forwardingScroll = true;
            recyclerView.addOnScrollListener(listener);
            try {
                recyclerView.scrollBy(0, dy);
            } finally {
                recyclerView.removeOnScrollListener(listener);
                forwardingScroll = false;
            }
            return consumed[0];
        }

        @Override
        public boolean onNestedPreFling(@NonNull View target, float velocityX, float velocityY) {
            // The snap helper decides whether a fling of the history list is consumed here.
            if (target == getCurrentHistoryList() && headerSnapHelper != null) {
                return headerSnapHelper.onFling((int) velocityX, (int) velocityY);
            }
            return false;
        }

        @Override
        public void onNestedPreScroll(@NonNull View target, int dx, int dy, @NonNull int[] consumed, int type) {
            if (forwardingScroll) return;
            final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
            if (currentHistoryList == null) return;
            if (dy != 0 && type == ViewCompat.TYPE_TOUCH && (target == listView || target == currentHistoryList) && headerSnapHelper != null) {
                headerSnapHelper.onUserScroll();
            }
            // Pulling down on the outer list while history is pinned scrolls the history list back
            // first.
            if (target == listView && dy < 0 && historyPinned()) {
                consumed[1] += scrollList(currentHistoryList, dy);
            } else if (target == currentHistoryList && dy > 0) {
                consumed[1] += scrollList(listView, dy);
            }
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type, @NonNull int[] consumed) {
            // Only leftover distance is passed on here. Consumed amounts are added to consumed[1]
            // rather than overwriting it.
            if (forwardingScroll || dyUnconsumed == 0) return;
            final UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
            if (currentHistoryList == null) return;
            if (target == listView && historyPinned()) {
                consumed[1] += scrollList(currentHistoryList, dyUnconsumed);
            } else if (target == currentHistoryList && dyUnconsumed < 0) {
                consumed[1] += scrollList(listView, dyUnconsumed);
            }
        }

        @Override
        public void onNestedScroll(@NonNull View target, int dxConsumed, int dyConsumed, int dxUnconsumed, int dyUnconsumed, int type) {
            // The older overload passes a throwaway array, because its caller does not read back
            // consumption.
            onNestedScroll(target, dxConsumed, dyConsumed, dxUnconsumed, dyUnconsumed, type, new int[] {0, 0});
        }

        @Override
        public void onNestedScrollAccepted(@NonNull View child, @NonNull View target, int axes, int type) {
            nestedHelper.onNestedScrollAccepted(child, target, axes, type);
        }

        @Override
        public void onStopNestedScroll(@NonNull View target, int type) {
            nestedHelper.onStopNestedScroll(target, type);
            if (headerSnapHelper != null) {
                headerSnapHelper.onNestedScrollStopped();
            }
        }

        @Override
        public int getNestedScrollAxes() {
            return nestedHelper.getNestedScrollAxes();
        }

        @Override
        public boolean onStartNestedScroll(@NonNull View child, @NonNull View target, int axes, int type) {
            // Only vertical nested scrolls are accepted.
            return (axes & ViewCompat.SCROLL_AXIS_VERTICAL) != 0;
        }
    }

    public WalletHeaderSnapHelper headerSnapHelper;
    public LinearLayout historyLayout;
    public View cardShadowView;
    public WalletCardComponent card;
    public int maxCardHeight;

    public WalletGiftStickers giftStickers;
}
