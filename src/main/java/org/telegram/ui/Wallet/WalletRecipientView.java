/*
 * Shows a wallet recipient as a tappable row with an avatar, a name and the address; a nested view
 * draws the address and reveals its characters with a scramble-and-drop animation. setRecipient is
 * the entry point: it fills the row for a known user or for a bare address, or hides it, and
 * passes the address to AddressView, which replays its reveal only when the text or the user id
 * changes. The outer onMeasure widens the inner content until the whole address fits, then scales
 * that content down from its top-left pivot, and onLayout centers the scaled result vertically.
 * Tapping a row that has both a user and an address opens a dialog, which can copy the address or
 * follow the user link through the two callbacks.
 */
package org.telegram.ui.Wallet;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.os.Build;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.graphics.ColorUtils;

import java.util.Arrays;
import java.util.Random;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.ScaleStateListAnimator;

/**
 * Outer row; every visible child lives in content, so all of them can be scaled together without
 * scaling this view's own bounds.
 */
public class WalletRecipientView extends FrameLayout {

    public final Theme.ResourcesProvider resourcesProvider;
    public final FrameLayout content;
    public final AvatarDrawable addressInfoAvatarDrawable = new AvatarDrawable();
    public final BackupImageView addressInfoImage;
    public final TextView addressInfoName;
    public final AddressView addressInfoAddress;
    public final ImageView addressInfoIcon;
    /**
     * Circle behind the gram icon for address-only recipients; it is created the first time it is
     * needed and then reused.
     */
    public Drawable gramCircleDrawable;
    /**
     * Both fields are set only by setRecipient and read by the click listener, which opens the
     * dialog only when both are present.
     */
    public TLRPC.User recipientUser;
    public String address;

    public WalletRecipientView(Context context, Theme.ResourcesProvider resources, Runnable onResolvedUserLinkClicked, Runnable onAddressCopied) {
        super(context);
        resourcesProvider = resources;

        content = new FrameLayout(context);
        // Lets this row's pressed state reach content, whose selector background shows the press.
        content.setDuplicateParentStateEnabled(true);
        // Zero pivots make the scale set in onMeasure shrink content toward the top-left corner,
        // which onLayout and getContentBottom rely on.
        content.setPivotX(0);
        content.setPivotY(0);
        addView(content, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        int windowBackground = getThemedColor(Theme.key_windowBackgroundGray);
        ThemeBind.selectorBackground(
            content,
            Theme.createRadSelectorDrawable(
                    windowBackground,
                    Theme.blendOver(windowBackground, getThemedColor(Theme.key_listSelector)),
                    AndroidUtilities.dp(32),
                    AndroidUtilities.dp(32)
            ),
            ThemeBind.of(Theme.key_windowBackgroundGray),
            ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
            resources
        );

        ScaleStateListAnimator.apply(this, 0.02f, 1.2f);

        addressInfoImage = new BackupImageView(context);
        addressInfoImage.setRoundRadius(AndroidUtilities.dp(18));
        content.addView(addressInfoImage, LayoutHelper.createFrame(34, 34, Gravity.CENTER_VERTICAL | Gravity.LEFT, 15, 0, 0, 0));

        addressInfoName = new TextView(context);
        addressInfoName.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(addressInfoName, Theme.key_windowBackgroundWhiteBlackText, resources);
        addressInfoName.setSingleLine();
        addressInfoName.setEllipsize(TextUtils.TruncateAt.END);
        addressInfoName.setTypeface(AndroidUtilities.bold());
        // Name and address share a 60dp left inset that clears the avatar and a 52dp right inset
        // kept free for the help icon; the address sits 19dp below the name.
        content.addView(addressInfoName, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 60, 7, 52, 0));

        addressInfoAddress = new AddressView(context);
        content.addView(addressInfoAddress, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT, 60, 26, 52, 0));

        addressInfoIcon = new ImageView(context);
        addressInfoIcon.setImageResource(R.drawable.msg2_help);
        ThemeBind.colorFilter(addressInfoIcon, Theme.key_windowBackgroundWhiteGrayText6, resources, PorterDuff.Mode.SRC_IN);
        addressInfoIcon.setScaleType(ImageView.ScaleType.CENTER);
        addressInfoIcon.setScaleX(0.9f);
        addressInfoIcon.setScaleY(0.9f);
        content.addView(addressInfoIcon, LayoutHelper.createFrame(24, 24, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 14, 0));

        // Returns early unless both an address and a user are set, so address-only rows and user
        // rows still waiting for an address do nothing on tap.
        setOnClickListener(v -> {
            if (TextUtils.isEmpty(address) || recipientUser == null) {
                return;
            }

            // A one-slot array lets the link and address handlers, which are created before the
            // dialog exists, reach it; show() below fills the slot before the user can tap either.
            AlertDialog[] alertDialog = new AlertDialog[1];
            LinearLayout container = new LinearLayout(getContext());
            container.setOrientation(LinearLayout.VERTICAL);
            container.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);

            if (recipientUser != null) {
                String name = UserObject.getForcedFirstName(recipientUser);

                LinearLayout linkedHeader = new LinearLayout(getContext());
                linkedHeader.setOrientation(LinearLayout.HORIZONTAL);
                linkedHeader.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);

                BackupImageView avatar = new BackupImageView(getContext());
                avatar.setRoundRadius(AndroidUtilities.dp(15));
                AvatarDrawable avatarDrawable = new AvatarDrawable();
                avatarDrawable.setInfo(recipientUser);
                avatar.setForUserOrChat(recipientUser, avatarDrawable);
                linkedHeader.addView(avatar, LayoutHelper.createLinear(30, 30, Gravity.CENTER_VERTICAL));

                TextView walletTitle = new TextView(getContext());
                ThemeBind.textColor(walletTitle, Theme.key_windowBackgroundWhiteBlackText, resources);
                walletTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
                walletTitle.setText(LocaleController.formatString(R.string.WalletUserWallet, name));
                walletTitle.setTypeface(AndroidUtilities.bold());
                walletTitle.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                linkedHeader.addView(walletTitle, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 9, 0, 0, 0));
                container.addView(linkedHeader, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL));

                LinkSpanDrawable.LinksTextView linkedText = new LinkSpanDrawable.LinksTextView(getContext());
                ThemeBind.textColor(linkedText, Theme.key_windowBackgroundWhiteBlackText, resources);
                ThemeBind.linkTextColor(linkedText, Theme.key_chat_messageLinkIn, resources);
                linkedText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
                linkedText.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);
                // The tagged part of the localized text becomes a link, and tapping it closes the
                // dialog and then runs the caller's callback.
                linkedText.setText(AndroidUtilities.replaceSingleTag(
                    LocaleController.formatString(R.string.WalletAddressLinkedToUser, UserObject.getUserName(recipientUser)),
                    () -> {
                        alertDialog[0].dismiss();
                        onResolvedUserLinkClicked.run();
                    }
                ));
                container.addView(linkedText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14, 0, 0));
            }

            FrameLayout linkedAddressContainer = new FrameLayout(getContext());
            linkedAddressContainer.setPadding(AndroidUtilities.dp(4), 0, AndroidUtilities.dp(4), 0);

            TextView linkedAddress = new TextView(getContext());
            linkedAddress.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            ThemeBind.textColor(linkedAddress, Theme.key_windowBackgroundWhiteBlackText, resources);
            linkedAddress.setText(WalletImportFragment.formatAddressTwoLines(address));
            linkedAddress.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(12), AndroidUtilities.dp(10), AndroidUtilities.dp(12));
            linkedAddress.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            ThemeBind.selectorBackground(
                linkedAddress,
                Theme.createRadSelectorDrawable(
                        getThemedColor(Theme.key_windowBackgroundGray),
                        Theme.blendOver(getThemedColor(Theme.key_windowBackgroundGray), getThemedColor(Theme.key_listSelector)),
                        10,
                        10
                ),
                ThemeBind.of(Theme.key_windowBackgroundGray),
                ThemeBind.blendOver(Theme.key_windowBackgroundGray, Theme.key_listSelector),
                resources
            );
            linkedAddress.setGravity(Gravity.CENTER);
            linkedAddressContainer.addView(linkedAddress, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL_HORIZONTAL, 0, 0, 0, 0));
            container.addView(linkedAddressContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.FILL_HORIZONTAL, 0, 14, 0, 0));

            ScaleStateListAnimator.apply(linkedAddress, 0.02f, 1.2f);

            // Tapping the address closes the dialog first, then copies the full address and lets
            // the caller announce the copy.
            linkedAddress.setOnClickListener(v1 -> {
                alertDialog[0].dismiss();
                AndroidUtilities.addToClipboard(address);
                onAddressCopied.run();
            });

            alertDialog[0] = new AlertDialog.Builder(getContext(), resources)
                .setView(container)
                .setPositiveButton(LocaleController.getString(R.string.OK), null)
                .show();
        });
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        LayoutParams addressLayoutParams = (LayoutParams) addressInfoAddress.getLayoutParams();
        // Width that content needs for the whole address: the drawn width plus the address
        // margins, with one extra pixel against rounding. Example: a characterWidth of 10px and a
        // 24-character address give 290px, plus the 60dp and 52dp margins.
        int wrapWidth = (int) Math.ceil(addressInfoAddress.getAddressWidth()) + addressLayoutParams.leftMargin + addressLayoutParams.rightMargin + 1;

        // The row may grow toward wrapWidth only as far as the parent spec allows, because
        // resolveSize caps the result at an AT_MOST or EXACTLY size.
        setMeasuredDimension(resolveSize(Math.max(getMeasuredWidth(), wrapWidth), widthMeasureSpec), getMeasuredHeight());

        // Content is measured wide enough for the full address and scaled down to fit
        int contentWidth = Math.max(getMeasuredWidth(), wrapWidth);
        // Scale is at most 1. With a 300px row and a 360px wrapWidth, content is measured 360px
        // wide and drawn at 0.833, so the address shrinks instead of being cut off.
        float scale = getMeasuredWidth() / (float) contentWidth;
        content.measure(MeasureSpec.makeMeasureSpec(contentWidth, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
        content.setScaleX(scale);
        content.setScaleY(scale);
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Content scales from a top pivot, so its visible height is its measured height times the
        // scale. Centering that with a 100px row, 100px content and a scale of 0.8 gives a top of
        // 10px.
        int contentTop = Math.round((getMeasuredHeight() - content.getMeasuredHeight() * content.getScaleY()) / 2f);
        content.layout(0, contentTop, content.getMeasuredWidth(), contentTop + content.getMeasuredHeight());
    }

    public float getContentBottom() {
        // Visual bottom after scaling about the pivot; with the zero pivot set in the constructor,
        // this equals y plus height times scale.
        return content.getY() + content.getPivotY() + (content.getHeight() - content.getPivotY()) * content.getScaleY();
    }

    public final int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    public void setRecipient(TLRPC.User recipientUser, String address) {
        // A null user counts as id 0, so two nulls match. A change of user forces AddressView to
        // replay its reveal even when the address is the same.
        boolean sameRecipient = (this.recipientUser == null ? 0 : this.recipientUser.id) == (recipientUser == null ? 0 : recipientUser.id);
        this.recipientUser = recipientUser;
        this.address = address;
        setClickable(!TextUtils.isEmpty(address));
        // Three states: a known user is clickable and visible; an address alone shows the gram
        // icon and is not clickable; having neither hides the row and clears the address.
        if (recipientUser != null) {
            setClickable(true);
            setVisibility(View.VISIBLE);
            addressInfoAvatarDrawable.setInfo(recipientUser);
            addressInfoImage.setForUserOrChat(recipientUser, addressInfoAvatarDrawable);
            addressInfoName.setText(UserObject.getUserName(recipientUser));
            if (!TextUtils.isEmpty(address)) {
                addressInfoAddress.setAddress(address, !sameRecipient);
                addressInfoIcon.setVisibility(View.VISIBLE);
            } else {
                // A null address makes AddressView draw its placeholder bars while the address is
                // still awaited.
                addressInfoAddress.setAddress(null, !sameRecipient);
                addressInfoIcon.setVisibility(View.GONE);
            }
        } else {
            if (!TextUtils.isEmpty(address)) {
                setClickable(false);
                setVisibility(View.VISIBLE);
                if (gramCircleDrawable == null) {
                    gramCircleDrawable = Theme.createCircleDrawable(AndroidUtilities.dp(34), 0xffffffff);
                    ThemeBind.drawableColorFilter(addressInfoImage, (ShapeDrawable) gramCircleDrawable, Theme.key_featuredStickers_addButton, resourcesProvider, PorterDuff.Mode.SRC_IN);
                }
                // mutate gives this icon its own drawable state, so later changes to it don't
                // affect other drawables loaded from the same resource.
                addressInfoImage.setImageDrawable(new CombinedDrawable(gramCircleDrawable, getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate()));
                addressInfoName.setText(LocaleController.getString(R.string.WalletGramWalletAddress));
                addressInfoAddress.setAddress(address, !sameRecipient);
                addressInfoIcon.setVisibility(View.GONE);
            } else {
                setClickable(false);
                setVisibility(View.GONE);
                addressInfoAddress.setAddress(null, true);
            }
        }
    }

    /**
     * Draws up to 48 address characters in groups of four, six groups per row across two rows.
     * Each glyph scrambles through placeholder characters, then drops into place in a staggered
     * wave.
     */
    public class AddressView extends View {
        private static final int MAX_CHARACTERS = 24;
        private static final int GROUP_SIZE = 4;
        private static final int MAX_GROUP_ROWS = 6;
        /**
         * These timings are milliseconds, because elapsed follows an animator that runs from 0 to
         * the reveal duration over that many milliseconds.
         */
        private static final int GLYPH_DURATION = 560;
        private static final int GLYPH_STAGGER = 18;
        private static final int SCRAMBLE_PHASE = 260;
        private static final int REVEAL_STEP = 50;
        private static final int GROUP_DURATION = 180;
        private static final int GROUP_STAGGER = 90;
        private static final String SCRAMBLE_CHARACTERS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";

        public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        public final char[] symbol = new char[1];
        public final Random random = new Random();
        /**
         * One slot for each drawable character (two rows of 24). shadeSteps records the scramble
         * step whose random shade is cached in shades, and -1 means none yet.
         */
        public final int[] shadeSteps = new int[MAX_CHARACTERS * 2];
        public final float[] shades = new float[MAX_CHARACTERS * 2];
        public final float characterWidth, baseline, lineHeight, textHeight;
        public final Paint.FontMetrics metrics;
        public String value;
        public float elapsed;
        /**
         * True while a set address is still waiting to start its reveal because the view is
         * detached or hidden.
         */
        public boolean pendingReveal;
        public ValueAnimator animator;

        public AddressView(Context context) {
            super(context);
            paint.setTypeface(AndroidUtilities.getTypeface("fonts/rmono.ttf"));
            paint.setTextSize(AndroidUtilities.dp(12));
            // The font is monospace, so one glyph's width serves for every character position.
            characterWidth = paint.measureText("U");
            metrics = paint.getFontMetrics();
            // A baseline at -top puts the tallest glyph's top at y 0; textHeight adds one more
            // line height so the second row fits.
            baseline = -metrics.top;
            lineHeight = metrics.descent - metrics.ascent;
            textHeight = metrics.bottom - metrics.top + lineHeight;
            setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_YES);
            setContentDescription(LocaleController.getString(R.string.Loading));
        }

        public void setAddress(String address, boolean force) {
            if (TextUtils.isEmpty(address)) {
                // Empty and null are treated alike, so an empty address shows the placeholder.
                address = null;
            }
            if (!force && TextUtils.equals(value, address)) {
                return;
            }
            stopAnimator();
            value = address;
            elapsed = 0;
            // Resetting every slot to -1 makes each character's first scramble step draw a fresh
            // random shade.
            Arrays.fill(shadeSteps, -1);
            pendingReveal = value != null;
            setContentDescription(value == null ? LocaleController.getString(R.string.Loading) : value);
            // Width depends on the address length, so layout has to be redone.
            requestLayout();
            startReveal();
            invalidate();
        }

        public float getAddressWidth() {
            // Null reserves a full row, so the placeholder has a fixed width. Example: 10
            // characters have (10-1)/4 = 2 group gaps, giving 12 character widths; 24 characters
            // give 29.
            int length = value == null ? MAX_CHARACTERS : Math.min(MAX_CHARACTERS, value.length());
            int groupSpacing = Math.max(0, (length - 1) / GROUP_SIZE);
            return characterWidth * (length + groupSpacing);
        }

        public final void startReveal() {
            // Each address plays only once, and only while the view is attached and shown;
            // otherwise it stays pending for onAttachedToWindow or onVisibilityChanged.
            if (pendingReveal && isAttachedToWindow() && isShown()) {
                pendingReveal = false;
                int duration = getRevealDuration();
                // When the system has animations turned off, the final frame is shown at once.
                if (Build.VERSION.SDK_INT >= 26 && !ValueAnimator.areAnimatorsEnabled()) {
                    elapsed = duration;
                    invalidate();
                    return;
                }
                // Linear animation from 0 to the duration over the same number of milliseconds, so
                // elapsed is the time since the reveal began.
                animator = ValueAnimator.ofFloat(0, duration).setDuration(duration);
                animator.setInterpolator(new LinearInterpolator());
                animator.addUpdateListener(a -> {
                    elapsed = (Float) a.getAnimatedValue();
                    invalidate();
                });
                animator.start();
            }
        }

        public final int getRevealDuration() {
            // Callers reach this only with a non-null value. The last glyph's slot is length-1
            // plus one per group gap, matching characterIndex in onDraw; 24 characters give 560 +
            // 18*28 = 1064 ms.
            int length = Math.min(MAX_CHARACTERS, value.length());
            int groups = Math.max(0, (length - 1) / GROUP_SIZE);
            return GLYPH_DURATION + GLYPH_STAGGER * (length - 1 + groups);
        }

        public final void stopAnimator() {
            if (animator != null) {
                animator.cancel();
                animator = null;
            }
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            startReveal();
        }

        @Override
        public void onDetachedFromWindow() {
            stopAnimator();
            // A reveal that already started jumps to its end, so reattaching shows the settled
            // address. A pending reveal stays pending and plays on attach.
            if (value != null && !pendingReveal) {
                elapsed = getRevealDuration();
            }
            super.onDetachedFromWindow();
        }

        @Override
        public void onVisibilityChanged(View changedView, int visibility) {
            super.onVisibilityChanged(changedView, visibility);
            if (isShown()) {
                startReveal();
            } else if (animator != null) {
                stopAnimator();
                elapsed = value == null ? 0 : getRevealDuration();
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            setMeasuredDimension(
                    resolveSize((int) Math.ceil(getAddressWidth()), widthMeasureSpec),
                    resolveSize((int) Math.ceil(textHeight), heightMeasureSpec)
            );
        }

        @Override
        public void onDraw(@NonNull Canvas canvas) {
            super.onDraw(canvas);

            final int arrivingColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText6);
            final int finalColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
            // A null value draws placeholder bars for two full rows (48 slots); otherwise up to 48
            // characters are drawn.
            final int characters = value == null ? MAX_CHARACTERS * 2 : Math.min(MAX_CHARACTERS * 2, value.length());
            for (int groupIndex = 0, start = 0; start < characters; groupIndex++, start += GROUP_SIZE) {
                // The row changes every 24 characters and the column cycles through six groups.
                // Each column starts five character widths after the previous one: four glyphs
                // plus one gap.
                int row = start / (GROUP_SIZE * MAX_GROUP_ROWS);
                int column = groupIndex % MAX_GROUP_ROWS;
                float x = column * (GROUP_SIZE + 1) * characterWidth;
                float y = baseline + row * lineHeight;
                float groupElapsed = elapsed - column * GROUP_STAGGER;
                // Placeholder bar behind each group, fading out as the group is revealed
                float groupVisible = value == null ? 1 : 1 - clamp(groupElapsed / GROUP_DURATION);
                // Bars fade over 180 ms, starting 90 ms later for each column; column 2 begins
                // fading at 180 ms and is gone at 360 ms.
                if (groupVisible > 0) {
                    paint.setColor(arrivingColor);
                    // setColor resets alpha to the theme color's own alpha, which is then cut to
                    // 22 percent and scaled by the fade.
                    paint.setAlpha(Math.round(paint.getAlpha() * 0.22f * groupVisible));
                    // Ascent is negative, so this is the glyphs' vertical middle. The bar is 4dp
                    // tall around it and as wide as the group's actual characters, so a final
                    // partial group gets a shorter bar.
                    float center = y + (metrics.ascent + metrics.descent) / 2;
                    canvas.drawRoundRect(x, center - AndroidUtilities.dp(2), x + Math.min(GROUP_SIZE, characters - start) * characterWidth, center + AndroidUtilities.dp(2), AndroidUtilities.dp(2), AndroidUtilities.dp(2), paint);
                }
                if (value == null) {
                    continue;
                }
                for (int groupOffset = 0; groupOffset < GROUP_SIZE && start + groupOffset < characters; groupOffset++) {
                    int index = start + groupOffset;
                    // The timing slot counts the gap after each group, so glyph i of column c
                    // starts at (5c + i) * 18 ms; both rows share columns and therefore animate
                    // together.
                    int characterIndex = column * (GROUP_SIZE + 1) + groupOffset;
                    float characterElapsed = elapsed - characterIndex * GLYPH_STAGGER;
                    if (characterElapsed <= 0) {
                        continue;
                    }
                    float progress = clamp(characterElapsed / GLYPH_DURATION);
                    // Damped wave that is 1 at the start, so the glyph begins 24dp above its line;
                    // it swings briefly below the line, settles, and is forced to 0 at the end.
                    float easedY = progress >= 1 ? 0 : (float) (Math.exp(-8 * progress) * Math.cos(12 * progress));
                    int scrambleStep = (int) (characterElapsed / REVEAL_STEP);
                    boolean scrambling = characterElapsed < SCRAMBLE_PHASE;
                    // For the first 260 ms a placeholder symbol changes every 50 ms, picked from
                    // the index and step so each position cycles differently. Index 5 at step 2
                    // gives (85+26) % 64 = 47; after that the real character is shown.
                    symbol[0] = scrambling ? SCRAMBLE_CHARACTERS.charAt((index * 17 + scrambleStep * 13) % SCRAMBLE_CHARACTERS.length()) : value.charAt(index);
                    // A shade is drawn once per step and cached, so redraws within a step keep the
                    // same color instead of flickering.
                    if (scrambling && shadeSteps[index] != scrambleStep) {
                        shadeSteps[index] = scrambleStep;
                        shades[index] = random.nextFloat();
                    }
                    // Settled glyphs alternate between gray and black by group, in a checker
                    // pattern across both rows.
                    paint.setColor(scrambling ? ColorUtils.blendARGB(arrivingColor, finalColor, shades[index]) : (column + row) % 2 == 0 ? arrivingColor : finalColor);
                    // Each glyph fades in over its first 100 ms.
                    paint.setAlpha(Math.round(paint.getAlpha() * clamp(characterElapsed / 100f)));
                    // Clipping is saved and restored for each glyph. The split sits 1dp below row
                    // 0's descent, so a row-1 glyph falling from 24dp above appears from that
                    // line.
                    int clipState = canvas.save();
                    // Split at the bottom of the first line so falling glyphs don't overlap the other row
                    if (row == 0) {
                        canvas.clipRect(0, 0, getWidth(), baseline + metrics.descent + AndroidUtilities.dp(1));
                    } else {
                        canvas.clipRect(0, baseline + metrics.descent + AndroidUtilities.dp(1), getWidth(), getHeight());
                    }
                    // Reuses the one-character buffer to draw without creating strings.
                    canvas.drawText(symbol, 0, 1, x + groupOffset * characterWidth, y - AndroidUtilities.dp(24) * easedY, paint);
                    canvas.restoreToCount(clipState);
                }
            }
        }

        public final float clamp(float value) {
            // Limits a progress ratio to the range 0 to 1.
            return Math.max(0, Math.min(1, value));
        }
    }
}
