/*
 * Shows a profile's wallet card in a full-screen transparent dialog, animating it out of the
 * anchor balance view's button over a blurred snapshot of the screen, with gift stickers, a
 * balance note above and one action button below. The constructor builds every view, and the
 * custom root's measure and layout place them around the window insets. show() asks for the blur
 * bitmaps, and once the card's material is ready it animates a single progress value to 1;
 * updateProgress turns that value into the card's transform and the fades of the other views.
 * dismiss() animates progress back to 0, then finishDismiss() closes the window and runs any
 * queued follow-up action. The dismissing and closed flags are checked by every async callback, so
 * late callbacks do nothing after closing begins.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;

import java.math.BigDecimal;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ProfileBalanceView;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.ScrimOptions;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProviderThemed;
import org.telegram.ui.Components.blur3.utils.Blur3Utils;
import org.telegram.ui.Components.chat.ViewPositionWatcher;
import org.telegram.ui.GradientClip;
import org.telegram.ui.ProfileActivity;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Stories.recorder.HintView2;
import org.telegram.utils.glass.source.GlassSourceBitmap;

public class ProfileWalletCardDialog extends Dialog {
    private final BaseFragment fragment;
    private final ProfileBalanceView anchor;
    private final TL_wallet.card profileCard;
    /**
     * When a user is given, exactly one of isSelf, showSendMoney and showHowItWorks ends up true;
     * with no user all three are false and no button or note is shown.
     */
    private final boolean isSelf;
    private final boolean showSendMoney;
    private final boolean showHowItWorks;
    /**
     * Screen-space bounds of the anchor's button, filled once in the constructor; later moves of
     * the anchor are not tracked.
     */
    private final RectF source = new RectF();

    private final FrameLayout root;
    private final View blurView;
    private final WalletCardComponent card;
    private final WalletGiftStickers stickers;
    private final ProfileActivity.Button2 sendPill;
    private final TextView publicNote;
    private final Paint blurPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF blurBounds = new RectF();
    /**
     * Second blurred bitmap, used as the glass source behind the action pill; set in show() and
     * cleared in finishDismiss().
     */
    private final GlassSourceBitmap buttonBlur = new GlassSourceBitmap();
    private final BlurredBackgroundDrawableViewFactory buttonBlurFactory;

    /**
     * Full-screen blurred snapshot drawn by blurView and sampled by updateNoteColor; null until
     * the blur callback runs, and dropped again in finishDismiss().
     */
    private Bitmap blurBitmap;
    /**
     * System bar and cutout insets, written by the root's insets listener; until the first
     * dispatch they are zero.
     */
    private Insets insets = Insets.NONE;
    private ValueAnimator animator;
    private ValueAnimator gyroscopeAnimator;
    @Nullable
    private Runnable afterDismiss;
    /**
     * dismissing turns true when closing starts and closed turns true once the window is gone;
     * neither is ever reset.
     */
    private boolean dismissing;
    private boolean closed;
    private boolean opening;
    /**
     * Only the opening animation uses the spring curve; closing retraces the plain eased curve.
     */
    private boolean springy;
    /**
     * Overall animation position from 0 (inside the anchor) to 1 (fully shown), driven by
     * animateTo.
     */
    private float progress;
    /**
     * Ramps from 0 to 1 after opening finishes, so gyroscope tilt eases in instead of jumping.
     */
    private float gyroscope;
    private final GradientClip clip = new GradientClip();
    private final RectF clipRect = new RectF();
    private final RectF cardLayerBounds = new RectF();
    /**
     * Root-space y above which the card is hidden while it emerges; 0 turns the clipping off in
     * drawChild.
     */
    private float clipTop;
    /**
     * Root's screen position, refreshed in onLayout, used to convert the screen-space source into
     * root coordinates.
     */
    private final int[] rootLocation = new int[2];

    public ProfileWalletCardDialog(BaseFragment fragment, ProfileBalanceView anchor, @Nullable TLRPC.User user, TL_wallet.card profileCard) {
        super(fragment.getParentActivity(), R.style.TransparentDialog);
        this.fragment = fragment;
        this.anchor = anchor;
        this.profileCard = profileCard;
        isSelf = user != null && user.id == UserConfig.getInstance(fragment.getCurrentAccount()).getClientUserId();
        showSendMoney = user != null && !isSelf && MessagesController.getInstance(fragment.getCurrentAccount()).config.walletAvailable.get();
        showHowItWorks = user != null && !isSelf && !showSendMoney;
        // Read before the dialog shows, while the anchor is still laid out in the fragment.
        this.anchor.getButtonBoundsOnScreen(source);
        AndroidUtilities.enableEdgeToEdge(getWindow());

        root = new FrameLayout(getContext()) {
            @Override
            protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                int width = MeasureSpec.getSize(widthMeasureSpec);
                int height = MeasureSpec.getSize(heightMeasureSpec);
                setMeasuredDimension(width, height);

                // Width between the side insets; Math.max(1, …) keeps every spec positive on
                // degenerate sizes.
                int contentWidth = Math.max(1, width - insets.left - insets.right);
                sendPill.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, contentWidth - AndroidUtilities.dp(24)), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(60), MeasureSpec.EXACTLY)
                );
                publicNote.measure(
                    MeasureSpec.makeMeasureSpec(Math.max(1, contentWidth - AndroidUtilities.dp(48)), MeasureSpec.AT_MOST),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );

                // The card is capped at 420dp and keeps a 12dp margin on each side.
                int maxCardWidth = Math.min(AndroidUtilities.dp(420), Math.max(1, contentWidth - AndroidUtilities.dp(24)));
                // Height left for the card after the safe top, bottom inset, the note and a
                // reserve of 120dp with a button or 48dp without one.
                int availableHeight = Math.max(1, height - safeTop() - insets.bottom - AndroidUtilities.dp(showButton() ? 120 : 48) - noteHeight());
                card.measure(
                    MeasureSpec.makeMeasureSpec(maxCardWidth, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                );
                // A card too tall for the space is remeasured narrower in proportion to the
                // overflow, so its content scales down; e.g. width 400, paddings 40 and 40, height
                // 600, space 440 give 40 + round(360 × 400 / 560) = 297.
                if (card.getMeasuredHeight() > availableHeight) {
                    int horizontalPadding = card.getPaddingLeft() + card.getPaddingRight();
                    int verticalPadding = card.getPaddingTop() + card.getPaddingBottom();
                    int fittedWidth = horizontalPadding + Math.round(
                        ((float) (maxCardWidth - horizontalPadding)) * Math.max(0, availableHeight - verticalPadding) /
                            Math.max(1, card.getMeasuredHeight() - verticalPadding)
                    );
                    card.measure(
                        MeasureSpec.makeMeasureSpec(Math.max(1, fittedWidth), MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED)
                    );
                }
                // Stickers and the blur layer cover the whole root.
                stickers.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
                blurView.measure(
                    MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY)
                );
            }

            @Override
            protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
                getLocationOnScreen(rootLocation);

                // Horizontal center of the area between the side insets; the pill, note and card
                // are all centered on it.
                int x = insets.left + (getWidth() - insets.left - insets.right) / 2;
                // The pill sits 16dp above the bottom inset; without a button sendTop is that
                // line, so the card still keeps clear of the bottom.
                int sendTop = getHeight() - insets.bottom - AndroidUtilities.dp(16) - (showButton() ? sendPill.getMeasuredHeight() : 0);
                sendPill.layout(
                    x - sendPill.getMeasuredWidth() / 2,
                    sendTop,
                    x + (sendPill.getMeasuredWidth() + 1) / 2,
                    sendTop + sendPill.getMeasuredHeight()
                );
                int noteTop = safeTop() + AndroidUtilities.dp(36);
                publicNote.layout(
                    x - publicNote.getMeasuredWidth() / 2,
                    noteTop,
                    x + (publicNote.getMeasuredWidth() + 1) / 2,
                    noteTop + publicNote.getMeasuredHeight()
                );
                // Recolored here because the note's new center decides which blurred pixel is
                // sampled.
                updateNoteColor();

                int cardHeight = card.getMeasuredHeight();
                // The card stays centered on screen unless that would bring it within 24dp of the
                // pill, in which case it rises, but never above the note; e.g. height 2000, card
                // 600, sendTop 1800 gives centered 700, under the fitted 1176, so 700 wins.
                int minTop = safeTop() + AndroidUtilities.dp(24) + noteHeight();
                int availableSpace = sendTop - AndroidUtilities.dp(24);
                int fittedTop = Math.max(minTop, availableSpace - cardHeight);
                int centeredTop = (getHeight() - cardHeight) / 2;
                int cardTop = Math.max(minTop, Math.min(fittedTop, centeredTop));
                int cardLeft = x - card.getMeasuredWidth() / 2;
                card.layout(cardLeft, cardTop, cardLeft + card.getMeasuredWidth(), cardTop + card.getMeasuredHeight());
                stickers.layout(0, 0, getWidth(), getHeight());
                blurView.layout(0, 0, getWidth(), getHeight());
                // The button blur source is rechecked against the root whenever layout changes.
                Blur3Utils.checkBitmapSourceMatrixScale(buttonBlur, this);
                // The card transform uses its laid-out position and size, so it is recomputed
                // after every layout.
                updateProgress();
            }

            @Override
            protected boolean drawChild(Canvas canvas, View child, long drawingTime) {
                // Only the card gets special drawing, and only while it is still emerging from the
                // anchor.
                if (child != card || clipTop <= 0) {
                    return super.drawChild(canvas, child, drawingTime);
                }
                // Card bounds after its own scale and rotation, moved into root coordinates and
                // grown by 4dp, since getMatrix does not include the layout offset.
                cardLayerBounds.set(0, 0, card.getWidth(), card.getHeight());
                card.getMatrix().mapRect(cardLayerBounds);
                cardLayerBounds.offset(card.getLeft(), card.getTop());
                cardLayerBounds.inset(-AndroidUtilities.dp(4), -AndroidUtilities.dp(4));
                final float clipHeight = AndroidUtilities.dp(28);
                // No layer is needed when the card lies wholly below the fade band or off the
                // root; intersect also trims the layer to the root.
                if (cardLayerBounds.top >= clipTop + clipHeight || !cardLayerBounds.intersect(0, 0, getWidth(), getHeight())) {
                    return super.drawChild(canvas, child, drawingTime);
                }
                // hide the part of the card above clipTop and fade it in below
                int save = canvas.saveLayer(cardLayerBounds, null);
                // The card must be drawn into the layer first so the clip paints that follow act
                // on its pixels.
                boolean res = super.drawChild(canvas, child, drawingTime);
                clipRect.set(cardLayerBounds.left, cardLayerBounds.top, cardLayerBounds.right, Math.min(cardLayerBounds.bottom, clipTop));
                // Only when part of the card lies above clipTop.
                if (clipRect.height() > 0)
                    canvas.drawRect(clipRect, clip.getPaint(1, 1f));
                clipRect.set(
                    cardLayerBounds.left,
                    clipTop,
                    cardLayerBounds.right,
                    clipTop + clipHeight
                );
                clip.draw(canvas, clipRect, 1, 1f);
                canvas.restoreToCount(save);
                return res;
            }
        };
        blurView = new View(getContext()) {
            @Override
            protected void onDraw(Canvas canvas) {
                // Nothing is drawn until the blur bitmap arrives or after it is recycled.
                if (blurBitmap != null && !blurBitmap.isRecycled()) {
                    blurBounds.set(0, 0, getWidth(), getHeight());
                    canvas.drawBitmap(blurBitmap, null, blurBounds, blurPaint);
                }
            }

            @Override
            public boolean hasOverlappingRendering() {
                // Declaring no overlapping rendering lets the fading alpha apply without an
                // offscreen buffer.
                return false;
            }
        };
        // Its alpha follows progress directly in updateProgress.
        blurView.setAlpha(0);
        root.addView(blurView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        root.setClipChildren(false);
        root.setClipToPadding(false);
        // A tap on empty space closes the dialog; the card's own empty listener below consumes its
        // taps so they never reach here.
        root.setOnClickListener(v -> dismiss());
        // Insets are consumed here so children are not pushed inward again; layout applies them by
        // hand.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, windowInsets) -> {
            insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            root.requestLayout();
            return WindowInsetsCompat.CONSUMED;
        });

        card = new WalletCardComponent(getContext());
        card.setDiamondOnCard(true);
        card.setProfileCard(fragment.getCurrentAccount(), user, profileCard);
        card.setCardOnClickListener(v -> {
            // Only the user's own card opens the QR alert, and not while closing.
            if (isSelf && !dismissing) {
                WalletActivity.openWalletQRAlert(getContext(), fragment.getCurrentAccount(), fragment.getResourceProvider());
            }
        });
        card.setOnClickListener(v -> {});
        // Stays invisible until updateProgress sees progress above 0.
        card.setAlpha(0);
        root.addView(card, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));

        stickers = new WalletGiftStickers(fragment, card, profileCard);
        root.addView(stickers, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        buttonBlurFactory = new BlurredBackgroundDrawableViewFactory(buttonBlur);
        // The pill's glass background samples buttonBlur positioned relative to the root.
        buttonBlurFactory.setSourceRootView(new ViewPositionWatcher(root), root);
        sendPill = new ProfileActivity.Button2(getContext());
        BlurredBackgroundDrawable background = buttonBlurFactory.create(
            sendPill,
            new BlurredBackgroundColorProviderThemed(fragment.getResourceProvider(), Theme.key_windowBackgroundWhite)
        );
        background.setPadding(AndroidUtilities.dp(8));
        background.setRadius(AndroidUtilities.dp(22));
        sendPill.setBackground(background);
        ScaleStateListAnimator.apply(sendPill, .02f, 1.2f);
        ButtonWithCounterView buttonView = new ButtonWithCounterView(getContext(), fragment.getResourceProvider());
        buttonView.setUseWrapContent(true);
        buttonView.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        buttonView.setRoundRadius(19);
        // Label follows the same three cases as the click handler: own wallet, send money, or how
        // it works.
        CharSequence text = LocaleController.getString(isSelf ? R.string.WalletOpenMyMoney : showSendMoney ? R.string.WalletSendMoney : R.string.HowDoesItWork);
        if (!showSendMoney) {
            buttonView.setText(text, false);
        } else {
            // The placeholder character at index 0 is drawn as the gram icon by the span, followed
            // by two spaces before the label.
            SpannableStringBuilder ssb = new SpannableStringBuilder("G").append("  ").append(text);
            ColoredImageSpan gramSpan = new ColoredImageSpan(R.drawable.mini_gram_24);
            gramSpan.setSize(AndroidUtilities.dp(20));
            gramSpan.setOverrideColor(0xffffffff);
            ssb.setSpan(gramSpan, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            buttonView.setText(ssb, false);
        }
        buttonView.setStateListAnimator(null);
        sendPill.addView(buttonView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.CENTER));
        sendPill.setContentDescription(text);
        // Each branch only queues its action; it runs after the close animation, and when sending
        // to a card with no address the tap does nothing and the dialog stays.
        sendPill.setOnClickListener(v -> {
            if (dismissing) return;
            if (isSelf) {
                afterDismiss = () -> fragment.presentFragment(new WalletActivity());
            } else if (showHowItWorks) {
                afterDismiss = () -> WalletActivity.openWalletHowItWorksAlert(fragment.getContext(), fragment.getResourceProvider());
            } else if (showSendMoney && !TextUtils.isEmpty(profileCard.address)) {
                afterDismiss = () -> fragment.presentFragment(new org.telegram.ui.Wallet.WalletSendEnterAmount(fragment.getCurrentAccount(), profileCard.address));
            } else {
                return;
            }
            dismiss();
        });
        sendPill.setAlpha(0);
        // Gone when there is no user, since then no case applies.
        sendPill.setVisibility(showButton() ? View.VISIBLE : View.GONE);
        root.addView(sendPill, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 60, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL));

        publicNote = new TextView(getContext());
        publicNote.setTextSize(14);
        publicNote.setTypeface(AndroidUtilities.bold());
        publicNote.setGravity(Gravity.CENTER);
        // Extra spacing equals 18dp minus the font's line height, so lines sit 18dp apart.
        publicNote.setLineSpacing(
            AndroidUtilities.dp(18) - publicNote.getPaint().getFontMetricsInt(null),
            1
        );
        updateNoteColor();
        publicNote.setAlpha(0);
        if (isSelf) {
            publicNote.setText(LocaleController.getString(R.string.WalletPublicBalanceNote));
        } else if (user != null) {
            String firstName = UserObject.getFirstName(user);
            // The zero test parses the formatted balance with BigDecimal, comparing the displayed
            // amount rather than the raw value.
            CharSequence note = new BigDecimal(GramWallet.formatGramsBalance(profileCard.balance, false)).signum() == 0
                ? LocaleController.formatString(R.string.WalletProfileOwnsNoGrams, firstName)
                : LocaleController.formatString(
                    R.string.WalletProfileOwnsGrams,
                    firstName,
                    GramWallet.formatGramsWithUnit(WalletCardComponent.formatBalance(profileCard.balance).toString())
                        .toString()
                        .replace(' ', '\u00A0')
                );
            publicNote.setText(HintView2.cutInFancyHalfText(note, publicNote.getPaint()));
        }
        // Hidden notes make noteHeight return 0, so measure and layout reserve no room for them.
        publicNote.setVisibility(user != null ? View.VISIBLE : View.GONE);
        root.addView(publicNote, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Window window = getWindow();
        // Window animations are off because the dialog animates its own content.
        window.setWindowAnimations(R.style.DialogNoAnimation);
        setContentView(root, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        final WindowManager.LayoutParams params = window.getAttributes();
        params.height = ViewGroup.LayoutParams.MATCH_PARENT;
        params.width = ViewGroup.LayoutParams.MATCH_PARENT;
        params.gravity = Gravity.FILL;
        // No window dim: the blurred snapshot in blurView darkens the background instead.
        params.dimAmount = 0;
        params.flags &= ~WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.flags |= WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS |
            WindowManager.LayoutParams.FLAG_ALT_FOCUSABLE_IM |
            WindowManager.LayoutParams.FLAG_LAYOUT_INSET_DECOR |
            WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN;
        window.setAttributes(params);
        window.setStatusBarColor(Color.TRANSPARENT);
        window.setNavigationBarColor(Color.TRANSPARENT);
        root.setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
        );
        // Bar icons are dark on a light theme and light on a dark one.
        AndroidUtilities.setLightNavigationBar(root, !Theme.isCurrentThemeDark());
        AndroidUtilities.setLightStatusBar(window, !Theme.isCurrentThemeDark());
    }

    @Override
    public void show() {
        // Nothing opens while the context cannot safely show a window.
        if (!AndroidUtilities.isSafeToShow(getContext())) return;
        ScrimOptions.makeGlobalBlurBitmaps((bgBitmap, bgBitmap2) -> {
            // Bitmaps arriving after closing began are recycled and the dialog never opens.
            if (closed || dismissing) {
                bgBitmap.recycle();
                bgBitmap2.recycle();
                return;
            }
            blurBitmap = bgBitmap;
            blurView.invalidate();
            updateNoteColor();
            buttonBlur.setBitmap(bgBitmap2);
            // Posted so the blur source is checked after the root has been laid out.
            root.post(() -> {
                if (closed || dismissing) return;
                Blur3Utils.checkBitmapSourceMatrixScale(buttonBlur, root);
                buttonBlurFactory.invalidateAllLinkedViews();
                // Opening waits for the card's material, so the card never animates in half drawn.
                card.whenMaterialReady(() -> {
                    if (!closed && !dismissing) animateTo(1f);
                });
            });
        });
        super.show();
        // Forces the insets listener to run once the window exists.
        ViewCompat.requestApplyInsets(root);
    }

    private void animateTo(float to) {
        // Canceling fires the old animator's end callback; dismiss sets dismissing first, so that
        // callback does not start the gyroscope.
        if (animator != null) {
            animator.cancel();
        }
        if (to == 1f && opening) return;
        if (to == 1f) opening = true;
        springy = to == 1f;
        // In 2D mode the card draws through a hardware layer only while animating; the end
        // callback removes it.
        if (card.isUse2D()) {
            card.setLayerType(View.LAYER_TYPE_HARDWARE, null);
        }
        // Starts from the current progress, so a close during opening reverses smoothly from where
        // it stands.
        animator = ValueAnimator.ofFloat(progress, to);
        animator.setDuration(to == 1f ? 650 : 380);
        // Linear timing, because updateProgress applies its own easing to each phase.
        animator.setInterpolator(new LinearInterpolator());
        animator.addUpdateListener(value -> {
            progress = (float) value.getAnimatedValue();
            updateProgress();
        });
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                if (card.isUse2D()) {
                    card.setLayerType(View.LAYER_TYPE_NONE, null);
                }
                // Reaching 0 ends the dialog; reaching 1 starts the gyroscope unless closing has
                // begun.
                if (to == 0) {
                    finishDismiss();
                } else if (!dismissing) {
                    startGyroscope();
                }
            }
        });
        animator.start();
    }

    private void startGyroscope() {
        if (gyroscopeAnimator != null) {
            gyroscopeAnimator.cancel();
        }
        // Resumes from the current value; card tilt eases in over 320ms.
        gyroscopeAnimator = ValueAnimator.ofFloat(gyroscope, 1f);
        gyroscopeAnimator.setDuration(320);
        gyroscopeAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT);
        gyroscopeAnimator.addUpdateListener(value -> {
            gyroscope = (float) value.getAnimatedValue();
            card.setUseGyroscope(gyroscope);
        });
        gyroscopeAnimator.start();
    }

    @Override
    public void dismiss() {
        // Repeated calls do nothing after the first.
        if (closed || dismissing) return;
        dismissing = true;
        if (gyroscopeAnimator != null) gyroscopeAnimator.cancel();
        // Disabled so the pill cannot queue another action during the close animation.
        sendPill.setEnabled(false);
        // A dialog that never opened or is not attached closes at once without animating.
        if (root.isAttachedToWindow() && progress != 0) {
            animateTo(0);
        } else {
            finishDismiss();
        }
    }

    private void finishDismiss() {
        // Runs once; the closed flag also stops pending blur and material callbacks.
        if (closed) return;
        closed = true;
        card.setLayerType(View.LAYER_TYPE_NONE, null);
        // Returns the anchor's button to its rest state.
        anchor.setEjectProgress(0);
        super.dismiss();
        stickers.dispose();
        buttonBlur.setBitmap(null);
        blurBitmap = null;
        // The action is cleared before posting so it runs once, and only while the fragment still
        // has an activity.
        if (afterDismiss != null && fragment.getParentActivity() != null) {
            Runnable runnable = afterDismiss;
            afterDismiss = null;
            AndroidUtilities.runOnUIThread(runnable);
        }
    }

    /**
     * Larger of the top inset and the status bar height, so content clears the status bar even
     * before insets arrive.
     */
    private int safeTop() {
        return Math.max(insets.top, AndroidUtilities.statusBarHeight);
    }

    /**
     * The 12dp gap plus the note's measured height; it depends on publicNote having been measured
     * first, which onMeasure does.
     */
    private int noteHeight() {
        return publicNote.getVisibility() == View.VISIBLE ? AndroidUtilities.dp(12) + publicNote.getMeasuredHeight() : 0;
    }

    private boolean showButton() {
        return showSendMoney || showHowItWorks || isSelf;
    }

    private void updateNoteColor() {
        // Without a bitmap the theme decides: light text on a dark theme.
        boolean light = Theme.isCurrentThemeDark();
        if (blurBitmap != null && !blurBitmap.isRecycled() && root.getWidth() > 0 && root.getHeight() > 0) {
            // The note's center is scaled into bitmap coordinates and clamped inside it; e.g.
            // center 540 in a root 1080 wide over a bitmap 270 wide samples x = 135.
            int x = Utilities.clamp((int) ((publicNote.getLeft() + publicNote.getRight()) / 2f / root.getWidth() * blurBitmap.getWidth()), blurBitmap.getWidth() - 1, 0);
            int y = Utilities.clamp((int) ((publicNote.getTop() + publicNote.getBottom()) / 2f / root.getHeight() * blurBitmap.getHeight()), blurBitmap.getHeight() - 1, 0);
            // Light text over a dark sample below brightness 0.5, dark text otherwise, both at 41%
            // alpha.
            light = AndroidUtilities.computePerceivedBrightness(blurBitmap.getPixel(x, y)) < 0.5f;
        }
        publicNote.setTextColor(Theme.multAlpha(light ? 0xffffffff : 0xff000000, .41f));
    }

    private void updateProgress() {
        // The open phase covers progress 0 to 0.4 and the content phase 0.3 to 1.0, so they
        // overlap; e.g. progress 0.5 gives open 1 and content (0.5 − 0.3) / 0.7 ≈ 0.29.
        float open = CubicBezierInterpolator.EASE_OUT.getInterpolation(clamp01(progress / .4f));
        float content = clamp01((progress - .3f) / .7f);
        float appear = CubicBezierInterpolator.EASE_OUT_QUINT.getInterpolation(content);
        float movement = springy ? spring(content) : appear;

        float cardWidth = card.getWidth();
        float cardHeight = card.getHeight();
        // The card starts turned 90°, so its height lies along the button's width; e.g. button 100
        // wide and card 250 tall give scale 0.4, clamped to 0.2 to 1.
        float startScale = Math.max(.2f, Math.min(1f, source.width() / Math.max(1f, cardHeight)));
        float scale = AndroidUtilities.lerp(startScale, 1f, movement);
        float sourceX = source.centerX() - rootLocation[0];
        float sourceY = source.centerY() - rootLocation[1];
        // At open 0 the turned card spans from one card length above the source center up to it,
        // all hidden above clipTop; as open reaches 1 it slides down to span below the source, as
        // if ejected.
        float startTop = sourceY - cardWidth * startScale / 2f;
        float centeredY = AndroidUtilities.lerp(startTop + cardWidth * startScale * open, card.getTop() + cardHeight / 2f, movement);
        float centeredX = AndroidUtilities.lerp(sourceX, card.getLeft() + cardWidth / 2f, movement);
        float downEnd = 1f - movement;
        // Starts turned −90° and tilted back 35° on X; both reach 0 as movement reaches 1.
        float rotation = -90f * downEnd;
        float cosine = (float) Math.cos(Math.toRadians(rotation));
        float sine = (float) Math.sin(Math.toRadians(rotation));

        // At the start the pivot is the source point mapped back into the card's unrotated,
        // unscaled coordinates; it moves to the card's center as appear grows.
        float dx = sourceX - centeredX;
        float dy = sourceY - centeredY;
        float pivotX = AndroidUtilities.lerp(
            (cosine * dx + sine * dy) / scale + cardWidth / 2f,
            cardWidth / 2f,
            appear
        );
        float pivotY = AndroidUtilities.lerp(
            (-sine * dx + cosine * dy) / scale + cardHeight / 2f,
            cardHeight / 2f,
            appear
        );
        float offsetX = pivotX - cardWidth / 2f;
        float offsetY = pivotY - cardHeight / 2f;
        card.setPivotX(pivotX);
        card.setPivotY(pivotY);
        card.setScaleX(scale);
        card.setScaleY(scale);
        card.setRotation(rotation);
        card.setRotationX(35f * downEnd);
        // Translation compensates for the pivot, so the card's center always lands on (centeredX,
        // centeredY); the pivot only shifts where the X tilt is anchored.
        card.setTranslationX(centeredX - card.getLeft() - pivotX + (cosine * offsetX - sine * offsetY) * scale);
        card.setTranslationY(centeredY - card.getTop() - pivotY + (sine * offsetX + cosine * offsetY) * scale);
        // Hidden only at exactly 0, so it appears as soon as opening starts.
        card.setAlpha(progress > 0 ? 1f : 0f);
        // Scaled by appear so gyroscope tilt fades out while closing.
        card.setUseGyroscope(gyroscope * appear);
        // The clip line starts at the source's y and moves up to the top as the content appears,
        // where it turns off.
        clipTop = Math.max(0, sourceY * (1f - appear));

        anchor.setEjectProgress(open);
        // The blurred backdrop fades linearly over the whole animation.
        blurView.setAlpha(progress);
        stickers.setAlpha(appear);
        sendPill.setAlpha(appear);
        publicNote.setAlpha(appear);
        publicNote.setTranslationY(-AndroidUtilities.dp(8) * (1f - appear));
        sendPill.setTranslationY(AndroidUtilities.dp(16) * (1f - appear));
        sendPill.setScaleX(AndroidUtilities.lerp(.8f, 1f, appear));
        sendPill.setScaleY(AndroidUtilities.lerp(.8f, 1f, appear));
        root.invalidate();
    }

    // damped oscillation settling at 1
    private static float spring(float value) {
        // With decay 7.5 and omega = √(28/64) × 10 ≈ 6.61, the result is 0 at value 0 and about
        // 0.9993 at value 1.
        float decay = 7.5f;
        float omega = (float) Math.sqrt(28f / 64f) * 10f;
        return 1f - (float) Math.exp(-decay * value) *
            ((float) Math.cos(omega * value) + decay / omega * (float) Math.sin(omega * value));
    }

    /**
     * Keeps phase fractions within 0 to 1 before they reach the interpolators.
     */
    private static float clamp01(float value) {
        return Math.max(0f, Math.min(1f, value));
    }
}
