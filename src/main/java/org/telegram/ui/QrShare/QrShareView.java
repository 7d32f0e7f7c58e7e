/*
 * Builds the QR share screen in code and paints its backdrop behind the child views. dispatchDraw
 * clips to a reveal circle, draws the palette's radial gradient and rings of picked emoji, and
 * then draws the card and buttons. Link state (url, free link, fee mode, expiry) goes through
 * updateLink into the code layer, caption and subtitle, and a one-second timer re-runs it while an
 * expiry is set. Theme state (a gift, a palette index or emoji picks) is resolved by
 * currentPalette on each draw, and every user change is reported through the Delegate. The host
 * drives the view through its setters and calls release to drop pending callbacks.
 */
package org.telegram.ui.QrShare;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RadialGradient;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.LayoutHelper;

/**
 * The QR screen's view: the backdrop of the chosen palette (or gift) with the picked emoji around a
 * card that holds the QR code of the current link and its caption; close and scan buttons at the
 * top; share, save, the theme row and the paid-messages link modes at the bottom. The emoji panel
 * itself is the activity's: this view tells it where to stand and takes its picks.
 */
public class QrShareView extends FrameLayout {

    /**
     * Callbacks to the host activity. The view calls them on clicks, on theme and pick changes,
     * and while the emoji panel opens or is laid out again.
     */
    public interface Delegate {
        void onClose();
        void onShare(String url);
        void onScan();
        void onSave();
        void onBuyGifts();
        void onPremiumSubscribe();
        void onEmojiPanel(boolean show, float peekTy, float alpha);
        void onEmojiPanelBounds(float panelLeft, float panelRight, float panelBottom, float shapeLeft, float shapeTop, float shapeRight, float shapeBottom, float shapeRadius);
        void onFeeMode(int mode);
        void onResetCode();
        void onThemeChanged();
        void onSceneLight(boolean light);
    }

    /**
     * Upper bound on picks, kept by pickCustomEmoji, which drops the oldest entries from the end
     * of the list.
     */
    public static final int MAX_PICKS = 3;

    private final int account;
    private final Delegate delegate;
    private String url, caption;
    private boolean captionIsUsername;
    private String freeLink;
    private int feeMode;
    private long feeStars;
    /**
     * timerOnly hides the caption, immediateOnOpen skips the code's intro animation, and panelOpen
     * marks the emoji panel as shown so back and layout can react to it.
     */
    private boolean timerOnly, temporaryLink, themeEditable, immediateOnOpen, panelOpen;
    /**
     * Expiry time of the temporary link, in the same seconds as ConnectionsManager.getCurrentTime;
     * 0 means no expiry, and the countdown timer runs only while it is non-zero.
     */
    private int linkExpires;
    /**
     * Fraction of the full reveal radius; any value below 1 clips drawing to a circle, and 1 draws
     * everything.
     */
    private float reveal = 1f;
    /**
     * Start time of the QR intro animation, which qrImage measures its progress from.
     */
    private final long revealStart = System.currentTimeMillis();

    private List<TL_stars.TL_starGiftAttributeBackdrop> palettes;
    /**
     * Index into palettes, where 0 is the default theme; currentPalette uses 0 when this is out of
     * range.
     */
    private int backdropIndex;
    /**
     * Backdrop id saved so that replacePalette can turn it into an index once a list with ids
     * arrives.
     */
    private long pendingBackdropId;
    private TL_stars.TL_starGiftUnique themeGift;
    private long themeGiftSavedId;
    /**
     * Picked emoji keys, each "c:" plus a document id, newest first; emojiFor and getPickedEmoji
     * parse the id after the two-character prefix.
     */
    private final ArrayList<String> picks = new ArrayList<>();
    private Runnable onPicksChanged;

    private final QrCodeLayer code = new QrCodeLayer();
    private final ImageView closeButton;
    private final TextView scanButton;
    private final LinearLayout card;
    private final View qrImage;
    private final TextView captionView, subtitleView, toastView;
    private final LinearLayout bottom, themeRow, feeMenu;
    private final TextView feeChip;
    private final ArrayList<TL_stars.TL_savedStarGift> ownerGifts = new ArrayList<>();
    private final Paint backPaint = new Paint(), flatPaint = new Paint();
    private final Path revealPath = new Path();
    /**
     * Both runnables are kept as fields so that removeCallbacks matches the instance that was
     * posted.
     */
    private final Runnable timer = this::tickTimer;
    private final Runnable hideToast = this::hideToast;

    public QrShareView(Context context, int account, String url, String caption, boolean captionIsUsername, Delegate delegate) {
        super(context);
        this.account = account;
        this.delegate = delegate;
        this.url = url;
        this.caption = caption;
        this.captionIsUsername = captionIsUsername;
        setWillNotDraw(false);
        // Uses Backdrops.LIST when it is set and falls back to the account's QrBackdrops list
        // otherwise.
        palettes = Backdrops.LIST != null ? Backdrops.LIST : QrBackdrops.get(account).getList();

        closeButton = new ImageView(context);
        closeButton.setImageResource(R.drawable.ic_close_white);
        closeButton.setScaleType(ImageView.ScaleType.CENTER);
        closeButton.setBackground(pill(0x33FFFFFF, 20));
        closeButton.setContentDescription(LocaleController.getString(R.string.Close));
        closeButton.setOnClickListener(v -> delegate.onClose());
        addView(closeButton, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.TOP, 12, 8, 0, 0));

        scanButton = button(LocaleController.getString(R.string.QrScanQr), 0x33FFFFFF);
        scanButton.setCompoundDrawablesWithIntrinsicBounds(QrScanOverlay.tinted(context, R.drawable.msg_qr_scan), null, null, null);
        scanButton.setCompoundDrawablePadding(dp(6));
        scanButton.setOnClickListener(v -> delegate.onScan());
        addView(scanButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 40, Gravity.RIGHT | Gravity.TOP, 0, 8, 12, 0));

        card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setGravity(Gravity.CENTER_HORIZONTAL);
        card.setBackground(pill(0xFFFFFFFF, 28));
        card.setPadding(dp(20), dp(20), dp(20), dp(16));
        qrImage = new View(context) {
            private final RectF bounds = new RectF();

            @Override
            protected void onDraw(Canvas canvas) {
                bounds.set(0, 0, getWidth(), getHeight());
                // Intro progress runs from 0 to 1 over the time since revealStart divided by
                // RimTune.v[51]. It is forced to 1 when immediateOnOpen is set or while
                // renderShareImage draws, so the saved image always shows the complete code.
                float intro = QrCodeLayer.introPlays() && !immediateOnOpen && !renderingShare ? Math.min(1f, (System.currentTimeMillis() - revealStart) / RimTune.v[51]) : 1f;
                code.draw(canvas, bounds, currentPalette().edge_color, intro);
                // Redraws every frame until the intro reaches 1.
                if (intro < 1f) invalidate();
            }
        };
        card.addView(qrImage, LayoutHelper.createLinear(220, 220));
        captionView = new TextView(context);
        captionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        captionView.setTypeface(AndroidUtilities.bold());
        captionView.setGravity(Gravity.CENTER);
        captionView.setSingleLine();
        captionView.setEllipsize(TextUtils.TruncateAt.END);
        card.addView(captionView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 12, 0, 0));
        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setGravity(Gravity.CENTER);
        subtitleView.setTextColor(0xFF8A8A8A);
        card.addView(subtitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));
        addView(card, LayoutHelper.createFrame(260, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 84, 0, 0));

        bottom = new LinearLayout(context);
        bottom.setOrientation(LinearLayout.VERTICAL);
        feeChip = button("", 0x33FFFFFF);
        feeChip.setVisibility(GONE);
        // The chip toggles the fee menu; it is shown only while feeStars is positive.
        feeChip.setOnClickListener(v -> {
            if (feeMenuOpen()) closeFeeMenu(); else openFeeMenu();
        });
        bottom.addView(feeChip, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, Gravity.CENTER_HORIZONTAL, 0, 0, 0, 10));
        HorizontalScrollView themeScroll = new HorizontalScrollView(context);
        themeScroll.setHorizontalScrollBarEnabled(false);
        themeRow = new LinearLayout(context);
        themeRow.setPadding(dp(12), 0, dp(12), 0);
        themeScroll.addView(themeRow);
        bottom.addView(themeScroll, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40, 0, 0, 0, 10));
        // The theme row stays hidden until setThemeEditable(true) makes its scroll parent visible.
        themeScroll.setVisibility(GONE);
        LinearLayout actions = new LinearLayout(context);
        TextView share = button(LocaleController.getString(R.string.QrShare), 0xFFFFFFFF);
        share.setTextColor(0xFF1A1A1A);
        // The link is read when the button is clicked, so it follows the current fee mode; it can
        // be null while a temporary link is still loading.
        share.setOnClickListener(v -> delegate.onShare(getCurrentLink()));
        actions.addView(share, LayoutHelper.createLinear(0, 48, 1f, 12, 0, 6, 0));
        TextView save = button(LocaleController.getString(R.string.QrSave), 0x33FFFFFF);
        save.setOnClickListener(v -> delegate.onSave());
        actions.addView(save, LayoutHelper.createLinear(0, 48, 1f, 6, 0, 12, 0));
        bottom.addView(actions, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));
        addView(bottom, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.BOTTOM, 0, 0, 0, 20));

        feeMenu = new LinearLayout(context);
        feeMenu.setOrientation(LinearLayout.VERTICAL);
        feeMenu.setBackground(pill(0xF0202428, 14));
        feeMenu.setVisibility(GONE);
        // The fee menu floats 130dp above the bottom edge, over the bottom bar, rather than
        // sitting inside it.
        addView(feeMenu, LayoutHelper.createFrame(260, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 0, 0, 0, 130));

        toastView = new TextView(context);
        toastView.setTextColor(0xFFFFFFFF);
        toastView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        toastView.setBackground(pill(0xE0202428, 10));
        toastView.setPadding(dp(14), dp(10), dp(14), dp(10));
        toastView.setVisibility(GONE);
        addView(toastView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM, 16, 0, 16, 140));

        // Runs after every view exists, because updateLink writes to the caption, subtitle and
        // code, and applyPalette already calls delegate.onSceneLight during construction.
        updateLink();
        applyPalette();
    }

    private GradientDrawable pill(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    private TextView button(String text, int color) {
        TextView b = new TextView(getContext());
        b.setText(text);
        b.setTextColor(0xFFFFFFFF);
        b.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        b.setTypeface(AndroidUtilities.bold());
        b.setGravity(Gravity.CENTER);
        b.setPadding(dp(14), 0, dp(14), 0);
        b.setBackground(pill(color, 20));
        return b;
    }

    // The system bar inset at the top of the window the view is in.
    public static int insetTop(View view) {
        WindowInsets insets = view.getRootWindowInsets();
        // Before the view is attached the root insets are null, so the status bar height is used
        // instead.
        return insets != null ? insets.getSystemWindowInsetTop() : AndroidUtilities.statusBarHeight;
    }

    /**
     * Ease-out with overshoot: t=0 gives 0 and t=1 gives 1. With s=1.70158, t=0.5 becomes -0.5
     * inside, so 0.25*(2.70158*-0.5+1.70158)+1 is about 1.088, which goes past 1 before settling.
     */
    public static float easeOutBack(float t, float s) {
        t -= 1f;
        return t * t * ((s + 1f) * t + s) + 1f;
    }

    // The link the code shows: the free link in a free mode, else the peer's link (null while a
    // temporary link is not there yet).
    public String getCurrentLink() {
        // Mode 0 (paid) always shows url; in modes 1 and 2 the free link is shown once it is set,
        // and until then url is shown.
        return feeMode != 0 && freeLink != null ? freeLink : url;
    }

    private void updateLink() {
        String link = getCurrentLink();
        code.setText(link);
        qrImage.setContentDescription(link);
        captionView.setText(timerOnly ? "" : captionIsUsername ? "@" + caption.toUpperCase() : caption);
        captionView.setVisibility(timerOnly || TextUtils.isEmpty(caption) ? GONE : VISIBLE);
        String sub = null;
        // A temporary link with no expiry yet shows the loading text. Otherwise the seconds left,
        // clamped at 0, are split into minutes and seconds, so 125 seconds left formats as 2 and
        // 5.
        if (temporaryLink || linkExpires != 0) {
            int left = Math.max(0, linkExpires - ConnectionsManager.getInstance(account).getCurrentTime());
            sub = linkExpires == 0 ? LocaleController.getString(R.string.QrLinkLoading) : LocaleController.formatString(R.string.QrLinkExpires, left / 60, left % 60);
        } else if (feeMode != 0 && freeLink != null) {
            // Mode 1 gets the temporary-link note and mode 2 the permanent free-link note.
            sub = LocaleController.getString(feeMode == 1 ? R.string.QrFreeTemporaryNote : R.string.QrFreeLinkNote);
        }
        subtitleView.setText(sub);
        subtitleView.setVisibility(sub != null ? VISIBLE : GONE);
        qrImage.invalidate();
    }

    public void setLinks(String url, String caption, boolean captionIsUsername) {
        this.url = url;
        // A null caption keeps the old caption text but clears the username flag, so it is shown
        // without the "@" prefix.
        if (caption != null) this.caption = caption;
        this.captionIsUsername = captionIsUsername && caption != null;
        updateLink();
    }

    public void setLinkExpires(int expires) {
        linkExpires = expires;
        tickTimer();
    }

    private void tickTimer() {
        // Removing the pending tick first stops repeated setLinkExpires calls from stacking
        // several one-second loops.
        removeCallbacks(timer);
        updateLink();
        // Keeps ticking every second while an expiry is set, even after the remaining time has
        // reached 0.
        if (linkExpires != 0) postDelayed(timer, 1000);
    }

    public void setTimerOnly(boolean value) {
        timerOnly = value;
        updateLink();
    }

    public void setTemporaryLink(boolean value) {
        temporaryLink = value;
        updateLink();
    }

    // Fees: a chip with the price non-contacts pay, and its menu of link modes.
    public void setFeeStars(long stars) {
        feeStars = stars;
        // A price of 0 or less hides the chip and also closes any open menu, so the menu never
        // outlives its chip.
        feeChip.setVisibility(stars > 0 ? VISIBLE : GONE);
        updateFeeChip();
        if (stars <= 0) closeFeeMenu();
    }

    private void updateFeeChip() {
        feeChip.setText(LocaleController.formatString(R.string.QrFeePaid, feeStars));
    }

    public boolean feeMenuOpen() {
        return feeMenu.getVisibility() == VISIBLE;
    }

    private void openFeeMenu() {
        // The items are rebuilt on each open so that the check mark follows the current feeMode.
        feeMenu.removeAllViews();
        int[] labels = {R.string.QrFeeModePaid, R.string.QrFeeTemporary, R.string.QrFeePermanent};
        // The loop index is the mode number: 0 paid, 1 temporary, 2 permanent, in the order of the
        // labels array.
        for (int mode = 0; mode < 3; mode++) {
            int m = mode;
            TextView item = menuItem((mode == feeMode ? "✓ " : "") + LocaleController.getString(labels[mode]));
            item.setOnClickListener(v -> {
                closeFeeMenu();
                // The view switches mode before telling the delegate. Moving between modes 1 and 2
                // keeps any earlier freeLink until setFreeLink replaces it.
                setFeeMode(m);
                delegate.onFeeMode(m);
            });
        }
        // Resetting the code is offered only while a free mode is active.
        if (feeMode != 0) {
            menuItem(LocaleController.getString(R.string.QrResetCode)).setOnClickListener(v -> {
                closeFeeMenu();
                delegate.onResetCode();
            });
        }
        feeMenu.setVisibility(VISIBLE);
    }

    private TextView menuItem(String text) {
        TextView item = new TextView(getContext());
        item.setText(text);
        item.setTextColor(0xFFFFFFFF);
        item.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        item.setPadding(dp(16), dp(12), dp(16), dp(12));
        feeMenu.addView(item, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        return item;
    }

    public void closeFeeMenu() {
        feeMenu.setVisibility(GONE);
    }

    private void setFeeMode(int mode) {
        feeMode = mode;
        // freeLink is cleared only on the way back to the paid mode.
        if (mode == 0) freeLink = null;
        updateFeeChip();
        updateLink();
    }

    // The permanent free link mode chosen earlier, shown without asking the activity.
    public void restoreFreeMode(boolean animated) {
        // Enters permanent free mode without calling delegate.onFeeMode.
        setFeeMode(2);
    }

    public void setFreeLink(String link) {
        freeLink = link;
        updateLink();
    }

    // A free mode failed: back to the paid link, with the error.
    public void cancelFree(String error) {
        setFeeMode(0);
        if (error != null) showError(error);
    }

    private void toast(CharSequence text, Runnable onTap) {
        toastView.setText(text);
        // The tap action is replaced on each toast, so an earlier toast's action does not carry
        // over to one without an action.
        toastView.setOnClickListener(onTap != null ? v -> onTap.run() : null);
        toastView.setVisibility(VISIBLE);
        // Restarts the 2.5 s hide delay, so each new toast stays on screen for the full time.
        removeCallbacks(hideToast);
        postDelayed(hideToast, 2500);
    }

    private void hideToast() {
        toastView.setVisibility(GONE);
    }

    public void showError(String error) {
        toast(error, null);
    }

    public void showSavedToast() {
        toast(LocaleController.getString(R.string.QrSaved), null);
    }

    public void showPremiumEmojiToast() {
        toast(LocaleController.getString(R.string.QrEmojiPremium), delegate::onPremiumSubscribe);
    }

    // Themes.
    // Themes apply at once here, so an instant theme is the same as any other.
    public void setInstantTheme(boolean value) {
    }

    public void setThemeEditable(boolean editable) {
        themeEditable = editable;
        ((View) themeRow.getParent()).setVisibility(editable ? VISIBLE : GONE);
        buildThemeRow();
    }

    // Loads the owner's collectibles, to offer them as themes.
    public void setGiftsOwner(long peerId) {
        TL_stars.TL_payments_getSavedStarGifts req = new TL_stars.TL_payments_getSavedStarGifts();
        // The signed-in user's own id is sent as inputPeerSelf; any other peer is resolved through
        // MessagesController.
        req.peer = peerId == org.telegram.messenger.UserConfig.getInstance(account).getClientUserId() ? new TLRPC.TL_inputPeerSelf() : org.telegram.messenger.MessagesController.getInstance(account).getInputPeer(peerId);
        // The reply is handled on the UI thread. A reply without a result leaves the current gift
        // list and row as they were.
        ConnectionsManager.getInstance(account).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, err) -> {
            if (res == null) return;
            ownerGifts.clear();
            for (TL_stars.TL_savedStarGift g : res.gifts) {
                // Only unique gifts are kept, because buildThemeRow casts each one to
                // TL_starGiftUnique.
                if (g.gift instanceof TL_stars.TL_starGiftUnique) ownerGifts.add(g);
            }
            buildThemeRow();
        });
    }

    /**
     * Rebuilds the row from scratch in this order: the emoji chip, one chip per palette, one per
     * owned gift, then the gifts store chip. Nothing is built while themes are not editable.
     */
    private void buildThemeRow() {
        themeRow.removeAllViews();
        if (!themeEditable) return;
        TextView emoji = chip(LocaleController.getString(R.string.QrEmoji), 0x33FFFFFF);
        emoji.setOnClickListener(v -> openPanel());
        for (int i = 0; i < palettes.size(); i++) {
            int index = i;
            TL_stars.TL_starGiftAttributeBackdrop b = palettes.get(i);
            TextView chip = chip(i == 0 ? LocaleController.getString(R.string.QrThemeDefault) : b.name, b.center_color);
            chip.setOnClickListener(v -> {
                themeGift = null;
                themeGiftSavedId = 0;
                backdropIndex = index;
                // Choosing the default palette also clears the emoji picks; any other palette
                // keeps them.
                if (index == 0) picks.clear();
                picksChanged();
                applyPalette();
                delegate.onThemeChanged();
            });
        }
        for (TL_stars.TL_savedStarGift g : ownerGifts) {
            TL_stars.TL_starGiftUnique gift = (TL_stars.TL_starGiftUnique) g.gift;
            TL_stars.TL_starGiftAttributeBackdrop b = backdropOf(gift);
            // A gift with no backdrop attribute gets a translucent white chip.
            TextView chip = chip(gift.title + " #" + gift.num, b != null ? b.center_color : 0x33FFFFFF);
            chip.setOnClickListener(v -> {
                // applyThemeGift clears the picks, and the saved id is set afterwards so that
                // getThemeGiftSavedId matches this gift.
                applyThemeGift(gift);
                themeGiftSavedId = g.saved_id;
                delegate.onThemeChanged();
            });
        }
        chip(LocaleController.getString(R.string.QrGifts), 0x33FFFFFF).setOnClickListener(v -> delegate.onBuyGifts());
    }

    private TextView chip(String text, int color) {
        TextView chip = button(text, color);
        chip.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        themeRow.addView(chip, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, 36, 4, 2, 4, 2));
        return chip;
    }

    private static TL_stars.TL_starGiftAttributeBackdrop backdropOf(TL_stars.TL_starGiftUnique gift) {
        for (TL_stars.StarGiftAttribute a : gift.attributes) {
            if (a instanceof TL_stars.TL_starGiftAttributeBackdrop) return (TL_stars.TL_starGiftAttributeBackdrop) a;
        }
        return null;
    }

    private TL_stars.TL_starGiftAttributeBackdrop currentPalette() {
        // The theme gift's backdrop takes priority; a gift without one falls back to the palette
        // index.
        TL_stars.TL_starGiftAttributeBackdrop b = themeGift != null ? backdropOf(themeGift) : null;
        if (b != null) return b;
        return palettes.get(backdropIndex >= 0 && backdropIndex < palettes.size() ? backdropIndex : 0);
    }

    private void applyPalette() {
        TL_stars.TL_starGiftAttributeBackdrop p = currentPalette();
        captionView.setTextColor(p.edge_color);
        // The scene is always reported as dark.
        delegate.onSceneLight(false);
        invalidate();
        qrImage.invalidate();
    }

    public void applyThemeGift(TL_stars.TL_starGiftUnique gift) {
        themeGift = gift;
        picks.clear();
        picksChanged();
        applyPalette();
    }

    public void applyThemeEmojiBackdrop(boolean hasBackdrop, long backdropId, ArrayList<TLRPC.Reaction> emojis) {
        themeGift = null;
        pendingBackdropId = hasBackdrop ? backdropId : 0;
        // An id that Backdrops.indexOf cannot place, returning a negative index, falls back to the
        // default palette; the id is still kept for replacePalette.
        backdropIndex = hasBackdrop ? Math.max(0, Backdrops.indexOf(backdropId)) : 0;
        picks.clear();
        if (emojis != null) {
            for (TLRPC.Reaction r : emojis) {
                // Only custom emoji reactions become picks; other reaction types are dropped.
                if (r instanceof TLRPC.TL_reactionCustomEmoji) picks.add("c:" + ((TLRPC.TL_reactionCustomEmoji) r).document_id);
            }
        }
        picksChanged();
        applyPalette();
    }

    public void applyThemeDefault() {
        themeGift = null;
        backdropIndex = 0;
        pendingBackdropId = 0;
        picks.clear();
        picksChanged();
        applyPalette();
    }

    // New palettes (with ids): a backdrop known only by its id finds its index now.
    @SuppressWarnings("unchecked")
    public void replacePalette(List list) {
        palettes = list;
        // The pending id is applied only once it resolves; until then the current index stays.
        if (pendingBackdropId != 0 && Backdrops.indexOf(pendingBackdropId) >= 0) backdropIndex = Backdrops.indexOf(pendingBackdropId);
        buildThemeRow();
        applyPalette();
    }

    public TL_stars.TL_starGiftUnique getThemeGift() {
        return themeGift;
    }

    public long getThemeGiftSavedId() {
        return themeGiftSavedId;
    }

    public int getThemeBackdropIndex() {
        // Returns -1 while a gift supplies the theme, because no palette index applies then.
        return themeGift != null ? -1 : backdropIndex;
    }

    public boolean isDefaultBackdrop(int index) {
        return index == 0;
    }

    public ArrayList<TLRPC.Reaction> getPickedEmoji() {
        ArrayList<TLRPC.Reaction> out = new ArrayList<>();
        for (String key : picks) {
            TLRPC.TL_reactionCustomEmoji r = new TLRPC.TL_reactionCustomEmoji();
            // Strips the "c:" prefix, leaving the numeric document id.
            r.document_id = Long.parseLong(key.substring(2));
            out.add(r);
        }
        return out;
    }

    // Emoji picks, shown around the card and on the panel's island.
    public List<String> pickedKeys() {
        return picks;
    }

    public Drawable emojiFor(String key) {
        long id = Long.parseLong(key.substring(2));
        TLRPC.Document doc = AnimatedEmojiDrawable.findDocument(account, id);
        // Uses the cached document when there is one, and otherwise builds the drawable from the
        // id alone.
        return doc != null ? AnimatedEmojiDrawable.make(account, 2, doc) : AnimatedEmojiDrawable.make(account, 2, id);
    }

    public void pickCustomEmoji(long documentId, TLRPC.Document document) {
        String key = "c:" + documentId;
        // A repeated pick moves to the front instead of being added twice, and the oldest picks
        // are dropped past MAX_PICKS. From [A,B,C], picking D gives [D,A,B], and picking B gives
        // [B,A,C].
        picks.remove(key);
        picks.add(0, key);
        while (picks.size() > MAX_PICKS) picks.remove(picks.size() - 1);
        // Picking an emoji drops the gift theme, so the emoji are drawn over the palette backdrop.
        themeGift = null;
        picksChanged();
        applyPalette();
        delegate.onThemeChanged();
    }

    public void removePickAt(int index) {
        if (index < 0 || index >= picks.size()) return;
        picks.remove(index);
        picksChanged();
        // Only a redraw is needed here, because removing a pick does not change the palette.
        invalidate();
        delegate.onThemeChanged();
    }

    public void setOnPicksChanged(Runnable r) {
        onPicksChanged = r;
    }

    private void picksChanged() {
        invalidate();
        if (onPicksChanged != null) onPicksChanged.run();
    }

    // The emoji panel: it takes the lower part of the screen while the card moves up.
    public float panelFinalTop() {
        // The panel fills the lower half of the view, ending 16dp above the bottom and inset 8dp
        // on each side.
        return getHeight() * 0.5f;
    }

    public float panelFinalBottom() {
        return getHeight() - dp(16);
    }

    public float panelFinalLeft() {
        return dp(8);
    }

    public float panelFinalRight() {
        return getWidth() - dp(8);
    }

    private void openPanel() {
        panelOpen = true;
        bottom.setVisibility(INVISIBLE);
        // Moves the card up so its bottom sits 12dp above the panel top; min(0, …) never moves it
        // down. With a height of 2000, the panel top is 1000, and a card bottom of 1100 at
        // dp(12)=36 gives a shift of -136.
        card.setTranslationY(Math.min(0, panelFinalTop() - dp(12) - card.getBottom()));
        delegate.onEmojiPanel(true, panelFinalTop(), 1f);
        // The panel and its shape get the same rectangle, with corners of radius 24dp.
        delegate.onEmojiPanelBounds(panelFinalLeft(), panelFinalRight(), panelFinalBottom(), panelFinalLeft(), panelFinalTop(), panelFinalRight(), panelFinalBottom(), dp(24));
    }

    private void closePanel() {
        panelOpen = false;
        bottom.setVisibility(VISIBLE);
        card.setTranslationY(0);
        delegate.onEmojiPanel(false, 0, 0f);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
        if (panelOpen) {
            // Computed again after each layout, because the view height, and with it the panel
            // top, can change while the panel is open.
            card.setTranslationY(Math.min(0, panelFinalTop() - dp(12) - card.getBottom()));
            delegate.onEmojiPanelBounds(panelFinalLeft(), panelFinalRight(), panelFinalBottom(), panelFinalLeft(), panelFinalTop(), panelFinalRight(), panelFinalBottom(), dp(24));
        }
    }

    // The panel's sheet: no cascade or growth runs here, it stands at once.
    public float cascadeProgress() {
        return 1f;
    }

    public boolean sheetOpening() {
        return false;
    }

    public float sheetProgress() {
        return panelOpen ? 1f : 0f;
    }

    public float revealTime() {
        return -1f;
    }

    public int islandTint() {
        return 0x1FFFFFFF;
    }

    public int islandFlatColor() {
        return currentPalette().edge_color;
    }

    public int sectionHeaderColor() {
        return 0x99FFFFFF;
    }

    // The sheet's glass at (x, y) of this view: the backdrop there, darkened.
    public void drawSheetGlass(Canvas canvas, float x, float y, RectF rect) {
        // The clip is set before translating, so rect is in canvas coordinates. The translate then
        // puts the backdrop point (x, y) at the canvas origin.
        canvas.save();
        canvas.clipRect(rect);
        canvas.translate(-x, -y);
        drawBackdrop(canvas);
        canvas.restore();
        // About 25% black (0x40 of 0xFF) darkens the glass.
        flatPaint.setColor(0x40000000);
        canvas.drawRect(rect, flatPaint);
    }

    // The blurred backdrop behind the panel; drawn flat, with the cover's alpha.
    public boolean drawBlur(Canvas canvas, float peekTy, float coverAlpha) {
        flatPaint.setColor(currentPalette().edge_color);
        // coverAlpha scales an alpha of 0xCC, so a coverAlpha of 0.5 gives 102. The method reports
        // true in every case.
        flatPaint.setAlpha((int) (0xCC * coverAlpha));
        canvas.drawPaint(flatPaint);
        return true;
    }

    // Scan and close.
    public void getScanRect(RectF out) {
        out.set(scanButton.getLeft(), scanButton.getTop(), scanButton.getRight(), scanButton.getBottom());
    }

    public void getCloseRect(RectF out) {
        out.set(closeButton.getLeft(), closeButton.getTop(), closeButton.getRight(), closeButton.getBottom());
    }

    public void setScanHidden(boolean hidden) {
        scanButton.setVisibility(hidden ? INVISIBLE : VISIBLE);
    }

    // Back: the fee menu closes, then the emoji panel.
    public boolean canConsumeBack() {
        return feeMenuOpen() || panelOpen;
    }

    public void onBackPressed() {
        // Only one layer closes per press, the fee menu first.
        if (feeMenuOpen()) closeFeeMenu();
        else if (panelOpen) closePanel();
    }

    // The reveal: a circle that grows from the scan button over the screen.
    public void setImmediateOnOpen(boolean value) {
        immediateOnOpen = value;
    }

    // Opening and closing reveal the same circle, so the direction changes nothing.
    public void setRevealOpening(boolean opening) {
    }

    public void setReveal(float value) {
        reveal = value;
        invalidate();
    }

    public void setRevealStatic() {
        setReveal(1f);
    }

    private void drawBackdrop(Canvas canvas) {
        TL_stars.TL_starGiftAttributeBackdrop p = currentPalette();
        // The size is clamped to at least 1 because RadialGradient rejects a radius of zero or
        // less, which would otherwise happen before layout.
        float w = Math.max(1, getWidth()), h = Math.max(1, getHeight());
        backPaint.setColor(0xFF000000);
        // The gradient is centred at 35% of the height, with a radius of 70% of the longer side,
        // fading from the centre colour to the edge colour.
        backPaint.setShader(new RadialGradient(w / 2f, h * 0.35f, Math.max(w, h) * 0.7f, p.center_color, p.edge_color, Shader.TileMode.CLAMP));
        canvas.drawRect(0, 0, w, h, backPaint);
        if (picks.isEmpty()) return;
        // The picked emoji in rings around the card, in the palette's pattern colour.
        float cx = card.getLeft() + card.getWidth() / 2f, cy = card.getTop() + card.getTranslationY() + card.getHeight() / 2f;
        int n = 0;
        for (int ring = 0; ring < 3; ring++) {
            // Three rings: the first has radius 0.62 × card width, emoji 26dp and 10 of them. Each
            // further ring adds 44dp of radius, removes 4dp of size and adds 4 emoji, which makes
            // 42 in all.
            float radius = card.getWidth() * 0.62f + ring * dp(44), size = dp(26 - ring * 4);
            int count = 10 + ring * 4;
            for (int i = 0; i < count; i++, n++) {
                double a = Math.PI * 2 * i / count + ring * 0.3;
                // y is stretched by 1.15, which makes each ring an upright oval.
                float x = cx + (float) Math.cos(a) * radius, y = cy + (float) Math.sin(a) * radius * 1.15f;
                // n runs on across rings, so the picks repeat in turn: with two picks, the emoji
                // alternate.
                Drawable d = emojiFor(picks.get(n % picks.size()));
                d.setBounds((int) (x - size / 2), (int) (y - size / 2), (int) (x + size / 2), (int) (y + size / 2));
                // Alpha fades by ring, 0x99, 0x77 and 0x55, and is set back to full afterwards so
                // the dimming does not last beyond this draw.
                d.setAlpha(0x99 - ring * 0x22);
                d.draw(canvas);
                d.setAlpha(0xFF);
            }
        }
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        int save = canvas.save();
        if (reveal < 1f) {
            float cx = scanButton.getLeft() + scanButton.getWidth() / 2f, cy = scanButton.getTop() + scanButton.getHeight() / 2f;
            revealPath.rewind();
            // The radius is the view's diagonal times reveal, so at 1 the circle covers the view
            // from any centre. For 1080×2400 the diagonal is about 2632, so reveal 0.5 gives about
            // 1316 px; a negative reveal gives radius 0.
            revealPath.addCircle(cx, cy, (float) Math.hypot(getWidth(), getHeight()) * Math.max(0f, reveal), Path.Direction.CW);
            canvas.clipPath(revealPath);
        }
        // The backdrop is drawn before the children, so the card and buttons sit on top, and all
        // of it stays inside the reveal clip.
        drawBackdrop(canvas);
        super.dispatchDraw(canvas);
        canvas.restoreToCount(save);
    }

    // The image to share: the backdrop, emoji and card as they are, at the view's size.
    private boolean renderingShare;

    public Bitmap renderShareImage() {
        // Returns no image before layout or while there is no link to encode.
        if (getWidth() <= 0 || getHeight() <= 0 || getCurrentLink() == null) return null;
        int cardTop = card.getTop() + (int) card.getTranslationY();
        int h = Math.min(getHeight(), card.getBottom() + dp(120));
        // Crops a window from 120dp above the card top (never above 0) to 120dp below the card
        // bottom (never past the view). At dp(120)=360, a card top of 600 and a bottom of 1300
        // give an offset of 240 and a height of 1660-240=1420.
        Bitmap bitmap = Bitmap.createBitmap(getWidth(), h - Math.max(0, cardTop - dp(120)), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.translate(0, -Math.max(0, cardTop - dp(120)));
        drawBackdrop(canvas);
        canvas.translate(card.getLeft(), cardTop);
        // The flag makes qrImage draw its intro as complete; card.draw draws it synchronously, so
        // the flag is cleared right after.
        renderingShare = true;
        card.draw(canvas);
        renderingShare = false;
        return bitmap;
    }

    /**
     * Drops the pending timer and toast callbacks so that neither runs after the host closes.
     */
    public void release() {
        removeCallbacks(timer);
        removeCallbacks(hideToast);
    }
}
