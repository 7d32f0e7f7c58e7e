package org.telegram.ui.Wallet;
import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.DynamicDrawableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.tgnet.tl.TL_wallet.walletTransaction;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.MessageDrawable;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.ChatActivity;
import org.telegram.ui.Components.AnimatedColor;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ColoredImageSpan;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.IconBackgroundColors;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LoadingSpan;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.TextStyleSpan;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.Components.spoilers.SpoilersTextView;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stories.UploadingDotsSpannable;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;
import org.telegram.ui.Stories.recorder.HintView2;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public static LinearLayout createTransactionSheetContent(
            Context context, int currentAccount,
            walletTransaction initial_transaction,
            Utilities.Callback3<String, Boolean, Utilities.Callback<String>> sendCallback,
            Utilities.Callback2<String, Boolean> dismissCallback,
            byte[] encryptionKey,
            Runnable openWallet,
            Theme.ResourcesProvider resourcesProvider,
            NewBottomSheet[] sheet,
            boolean transitionFromLeft
    ) {
        // A send callback turns this into the pre-send confirmation sheet. It shows the comment
        // editor and a send button, hides the more menu, and does not listen for wallet updates.
        final boolean confirmationOnly = sendCallback != null;

        final LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);

        FrameLayout topLayout = new FrameLayout(context);
        layout.addView(topLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));

        Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        int colorWhiteBlackSelector = Theme.getColor(Theme.key_listSelector, resourcesProvider);

        ImageView closeView = new ImageView(context);
        closeView.setScaleType(ImageView.ScaleType.CENTER);
        closeView.setImageResource(R.drawable.ic_ab_close);
        ThemeBind.colorFilter(closeView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(closeView, Theme.createSelectorDrawable(colorWhiteBlackSelector, 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        closeView.setContentDescription(LocaleController.getString(R.string.Close));
        topLayout.addView(closeView, LayoutHelper.createFrame(48, 48, Gravity.LEFT | Gravity.CENTER_VERTICAL, 4, -2, 0, 0));

        ImageView moreView = new ImageView(context);
        moreView.setScaleType(ImageView.ScaleType.CENTER);
        moreView.setImageResource(R.drawable.ic_ab_other);
        ThemeBind.colorFilter(moreView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(moreView, Theme.createSelectorDrawable(colorWhiteBlackSelector, 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);
        moreView.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        // The more menu is hidden while confirming a send.
        moreView.setVisibility(confirmationOnly ? View.GONE : View.VISIBLE);
        topLayout.addView(moreView, LayoutHelper.createFrame(44, 48, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 2, 4, 0));


        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        // The negative top margin pulls content up under the 56dp top bar. Key change headers pull
        // up less (-20 vs -40).
        layout.addView(contentLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, (initial_transaction.key_change ? -20 : -40), 14, 24));

        WalletDiamondView diamond = new WalletDiamondView(context, 120, transitionFromLeft);
        diamond.setTag(WalletDiamondView.class);
        contentLayout.addView(diamond, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL, 0, 0, 0, -8));

        TextView amountView = new TextView(context) {
            @Override
            public boolean canScrollHorizontally(int direction) {
                // Reporting no horizontal scroll lets horizontal drags over the single-line amount
                // reach the enclosing pager.
                return false;
            }
        };
        amountView.setSingleLine(true);
        amountView.setGravity(Gravity.CENTER);
        amountView.setIncludeFontPadding(false);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 40);
        amountView.setTypeface(AndroidUtilities.bold());
        contentLayout.addView(amountView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 50, Gravity.CENTER_HORIZONTAL));

        TextView amountUsdView = new TextView(context);
        amountUsdView.setGravity(Gravity.CENTER);
        amountUsdView.setIncludeFontPadding(false);
        amountUsdView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(amountUsdView, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        contentLayout.addView(amountUsdView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 20, Gravity.CENTER_HORIZONTAL, 0, 3, 0, 0));

        // Key change and NFT transactions replace the diamond and amount views with their own
        // header. Refresh then skips the amount views for them and only sets the title.
        if (initial_transaction.key_change) {
            contentLayout.removeAllViews();

            FrameLayout diamondBackground = new FrameLayout(context);
            diamondBackground.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(76), IconBackgroundColors.GRAY.top, IconBackgroundColors.GRAY.bottom));
            ImageView diamondView = new ImageView(context);
            diamondView.setImageResource(R.drawable.wallet_transaction_key);
            diamondView.setScaleType(ImageView.ScaleType.FIT_CENTER);
            diamondBackground.addView(diamondView, LayoutHelper.createFrame(44, 44, Gravity.CENTER));
            contentLayout.addView(diamondBackground, LayoutHelper.createLinear(76, 76, Gravity.CENTER_HORIZONTAL));

            TextView keyUpdateTextView = new TextView(context);
            keyUpdateTextView.setText(LocaleController.getString(R.string.WalletKeyUpdate));
            ThemeBind.textColor(keyUpdateTextView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            keyUpdateTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
            keyUpdateTextView.setTypeface(AndroidUtilities.bold());
            keyUpdateTextView.setGravity(Gravity.CENTER);
            keyUpdateTextView.setIncludeFontPadding(false);
            contentLayout.addView(keyUpdateTextView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 24, Gravity.CENTER_HORIZONTAL, 12, 12, 12, 0));
        } else if (initial_transaction.nft != null) {
            contentLayout.removeAllViews();

            walletTransaction tx_ = initial_transaction;
            TL_wallet.nftItem nft = tx_.nft;

            BackupImageView nftImage = new BackupImageView(context);
            nftImage.setRoundRadius(AndroidUtilities.dp(12));
            nftImage.setContentDescription(nft.name);
            // mutate() lets the tint apply to this copy only, leaving the shared resource drawable
            // untouched.
            Drawable nftPlaceholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
            ThemeBind.drawableColorFilter(nftImage, nftPlaceholder, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
            ImageLocation imageLocation = CollectibleCell.getImage(nft, false);
            if (imageLocation != null) {
                nftImage.setImage(imageLocation, "120_120", nftPlaceholder, nft);
            } else {
                nftImage.setImageDrawable(nftPlaceholder);
            }
            contentLayout.addView(nftImage, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

            TextView nftTitleView = new TextView(context);
            // A nameless collectible falls back to the generic label, as the titles in refresh
            // also do.
            nftTitleView.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R.string.WalletCollectible) : nft.name);
            ThemeBind.textColor(nftTitleView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            nftTitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
            nftTitleView.setTypeface(AndroidUtilities.bold());
            nftTitleView.setGravity(Gravity.CENTER);
            contentLayout.addView(nftTitleView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));
        }

        // For incoming transfers this is the peer's address; otherwise it is this account's own
        // wallet address. Decryption below uses it and is skipped when it is empty.
        final String walletAddress;
        if (initial_transaction.incoming) {
            walletAddress = initial_transaction.peer != null ? initial_transaction.peer.address : null;
        } else {
            walletAddress = GramWallet.getInstance(currentAccount).getAddress();
        }

        if (!confirmationOnly) {
            if (initial_transaction.comment_encrypted || initial_transaction.comment_encrypted_preparing) {
                // An encrypted comment is shown only if it is still being prepared, so the plain
                // text is at hand, or if there is an address to pass to decryption.
                if (initial_transaction.comment_encrypted_preparing || !TextUtils.isEmpty(walletAddress)) {
                    final SpoilersTextView encryptedTextView = new SpoilersTextView(context, false, resourcesProvider);
                    encryptedTextView.allowClickSpoilers = false;
                    encryptedTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                    ThemeBind.textColor(encryptedTextView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                    // This is placeholder text under a spoiler. The real comment is unknown until
                    // it is decrypted on tap.
                    SpannableString spannableString = new SpannableString("a".repeat(25));
                    TextStyleSpan.TextStyleRun run = new TextStyleSpan.TextStyleRun();
                    run.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                    spannableString.setSpan(new TextStyleSpan(run), 0, spannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    encryptedTextView.setText(spannableString);
                    MessageDrawable background = new MessageDrawable(0, false, false);
                    background.shadow = false;
                    background.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                    encryptedTextView.setBackground(background);
                    encryptedTextView.setPadding(dp(19), dp(6), dp(15), dp(11));
                    contentLayout.addView(encryptedTextView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 15, 32, 0));

                    ScaleStateListAnimator.apply(encryptedTextView);
                    // This flag blocks a second decrypt while one is running. It is reset before
                    // the result is handled, so after an error the user can tap again.
                    final boolean revealing[] = new boolean[1];
                    encryptedTextView.setOnClickListener(v -> {
                        if (revealing[0]) return;
                        revealing[0] = true;
                        Utilities.Callback2<String, String> updateText = (text, error) -> {
                            revealing[0] = false;
                            if (error != null) {
                                BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(error);
                                return;
                            }
                            encryptedTextView.setPadding(dp(19), dp(9), dp(15), dp(8));
                            SpannableString revealedSpannableString = new SpannableString(text);
                            TextStyleSpan.TextStyleRun run1 = new TextStyleSpan.TextStyleRun();
                            run1.flags |= TextStyleSpan.FLAG_STYLE_SPOILER;
                            revealedSpannableString.setSpan(new TextStyleSpan(run1), 0, revealedSpannableString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                            encryptedTextView.setText(revealedSpannableString);
                            encryptedTextView.setTextIsSelectable(true);
                            // After a successful reveal the click handler and press animation are
                            // removed. The text becomes selectable instead, so tapping cannot
                            // decrypt again.
                            encryptedTextView.setOnClickListener(null);
                            ScaleStateListAnimator.reset(encryptedTextView);
                            encryptedTextView.reveal();
                        };
                        if (initial_transaction.comment_encrypted_preparing) {
                            // A comment that is still being prepared already holds the plain text,
                            // so it is shown without decrypting.
                            updateText.run(initial_transaction.comment, null);
                            return;
                        }
                        GramWallet.getInstance(currentAccount).decryptTransactionComment(initial_transaction.comment, walletAddress, updateText);
                    });
                }
            } else if (!TextUtils.isEmpty(initial_transaction.comment)) {
                final SpoilersTextView commentView = new SpoilersTextView(context);
                commentView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
                ThemeBind.textColor(commentView, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                commentView.setText(Emoji.replaceEmoji(initial_transaction.comment, commentView.getPaint().getFontMetricsInt(), false));
                commentView.setTextIsSelectable(true);
                MessageDrawable background = new MessageDrawable(0, false, false);
                background.shadow = false;
                background.overrideColor = Theme.getColor(Theme.key_wallet_comment, resourcesProvider);
                commentView.setBackground(background);
                commentView.setPadding(dp(19), dp(9), dp(15), dp(8));
                contentLayout.addView(commentView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_HORIZONTAL, 32, 16, 32, 0));
            }
        }

        final SpannableString[] feeTextRef = new SpannableString[1];
        final TextView[] feeViewRef = new TextView[1];
        final TableView tableView = new TableView(context, resourcesProvider);
        layout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, 0, 14, 0));

        final String[] mutableComment = new String[] { initial_transaction.comment };
        // In confirmation mode, encryption starts on only when a key was passed in. Without a key
        // the switch is never shown, so the send could not actually encrypt.
        final boolean[] mutableEncrypted = new boolean[] { initial_transaction.comment_encrypted && (!confirmationOnly || encryptionKey != null) };

        final EditTextBoldCursor editTextBoldCursor;
        if (confirmationOnly) {
            FrameLayout editTextContainer = new FrameLayout(context);
            ThemeBind.fillBackground(editTextContainer, Theme.createRoundRectDrawable(AndroidUtilities.dp(22), AndroidUtilities.dp(22), Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundGray), resourcesProvider);

            // This only works once refresh has built the fee row. The loading span is built once
            // and reused on later edits.
            Runnable onSetFeeLoading = () -> {
                if (feeViewRef[0] == null) return;
                if (feeTextRef[0] == null) {
                    feeTextRef[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                    feeTextRef[0].setSpan(new LoadingSpan(feeViewRef[0], dp(150)), 0, feeTextRef[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                feeViewRef[0].setText(feeTextRef[0]);
            };
            final Runnable[] cancelFetchFee = new Runnable[1];
            // re-estimates the fee for the current comment and encryption choice
            final Runnable fetchFee = () -> {
                // The returned runnable cancels this request. It is cleared once the result
                // arrives, so a later cancel does not act on a finished request.
                cancelFetchFee[0] = GramWallet.getInstance(currentAccount).getTransactionFee(initial_transaction, mutableComment[0], mutableEncrypted[0], encryptionKey, fee -> {
                    cancelFetchFee[0] = null;
                    // A null fee leaves the loading placeholder showing. The fee row may also not
                    // exist if this transaction has no fee row.
                    if (feeViewRef[0] == null || fee == null) return;
                    feeViewRef[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                });
            };

            editTextBoldCursor = new EditTextBoldCursor(context) {
                public int remaining = 960;
                public final AnimatedColor limitColor = new AnimatedColor(this);
                public final AnimatedTextView.AnimatedTextDrawable limit = new AnimatedTextView.AnimatedTextDrawable(false, true, true);

                {
                    limit.setAnimationProperties(.2f, 0, 160, CubicBezierInterpolator.EASE_OUT_QUINT);
                    limit.setTextSize(AndroidUtilities.dp(15.33f));
                    limit.setGravity(Gravity.RIGHT);
                    limit.setCallback(this);
                }

                @Override
                protected boolean verifyDrawable(@NonNull Drawable who) {
                    // The limit drawable is not a child view, so it must be accepted here, or its
                    // own invalidations would not trigger a redraw during the counter animation.
                    return who == limit || super.verifyDrawable(who);
                }

                @Override
                protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
                    super.onTextChanged(text, start, lengthBefore, lengthAfter);
                    // called from the super constructor before the fields are set
                    if (limit == null) return;
                    // The limit counts UTF-8 bytes, not characters, so multi-byte text fills it
                    // faster. For example, 480 two-byte characters such as "é" already reach 960.
                    // The counter stays blank until 100 or fewer bytes remain, and it can go
                    // negative.
                    remaining = 960 - text.toString().getBytes(StandardCharsets.UTF_8).length;
                    limit.cancelAnimation();
                    limit.setText(remaining <= 100 ? Integer.toString(remaining) : "", isAttachedToWindow());
                    invalidate();
                }

                @Override
                protected void onDraw(Canvas canvas) {
                    canvas.save();
                    // This clips to the padded text area, so scrolled or long text never draws
                    // under the limit counter or the encryption switch on the right.
                    canvas.clipRect(
                        getScrollX() + getPaddingLeft(), getScrollY(), getScrollX() + getWidth() - getPaddingRight(), getScrollY() + getHeight()
                    );
                    super.onDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    super.dispatchDraw(canvas);

                    limit.setTextColor(limitColor.set(Theme.getColor(remaining <= 0 ? Theme.key_text_RedRegular : Theme.key_dialogSearchHint, resourcesProvider)));
                    // The counter is drawn in a 48dp box just right of the text area, inside the
                    // 64dp right padding. Its height is capped at 44dp and it sits on the bottom
                    // edge, so it stays beside the last line as the field grows to 4 lines.
                    final int x = getScrollX() + getWidth() - getPaddingRight() + AndroidUtilities.dp(48f);
                    final int y = getScrollY() + getHeight();
                    limit.setBounds(x - AndroidUtilities.dp(48), y - Math.min(AndroidUtilities.dp(44), getHeight()), x, y);
                    limit.draw(canvas);
                }
            };
            editTextBoldCursor.setHint(LocaleController.getString(R.string.WalletOptionalComment));
            editTextBoldCursor.setText(mutableComment[0]);
            editTextBoldCursor.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(11), AndroidUtilities.dp(64), AndroidUtilities.dp(12));
            ThemeBind.textColor(editTextBoldCursor, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            ThemeBind.hintTextColor(editTextBoldCursor, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlackText, .65f), resourcesProvider);
            editTextBoldCursor.setMaxLines(4);

            // The 44dp right margin reserves room for the encryption switch. The condition must
            // match the one that adds the switch below.
            editTextContainer.addView(editTextBoldCursor, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.FILL, 0, 0, initial_transaction.nft == null && encryptionKey != null ? 44 : 0, 0));

            editTextBoldCursor.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {}
                @Override
                public void afterTextChanged(Editable editable) {
                    mutableComment[0] = editable.toString();
                    onSetFeeLoading.run();
                    if (cancelFetchFee[0] != null) {
                        cancelFetchFee[0].run();
                        cancelFetchFee[0] = null;
                    }
                    AndroidUtilities.cancelRunOnUIThread(fetchFee);
                    // Fee re-estimation is debounced to one second after the last edit. Any queued
                    // run and any in-flight request are cancelled first, so a stale fee can never
                    // overwrite the result for newer text.
                    AndroidUtilities.runOnUIThread(fetchFee, 1000);
                }
            });

            if (initial_transaction.nft == null && encryptionKey != null) {
                FrameLayout encryptionSwitchContainer = new FrameLayout(context);
                ScaleStateListAnimator.apply(encryptionSwitchContainer);
                ImageView encryptionSwitchView = new ImageView(context);
                encryptionSwitchContainer.addView(encryptionSwitchView, LayoutHelper.createFrame(-1, -1));
                encryptionSwitchView.setScaleType(ImageView.ScaleType.CENTER);
                ThemeBind.colorFilter(encryptionSwitchView, mutableEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
                encryptionSwitchView.setImageResource(mutableEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                ThemeBind.selectorBackground(encryptionSwitchView, Theme.createSelectorDrawable(Theme.getColor(Theme.key_listSelector, resourcesProvider), 1), null, ThemeBind.of(Theme.key_listSelector), resourcesProvider);

                final HintView2[] encryptionHint = new HintView2[1];
                encryptionSwitchContainer.setOnClickListener(v -> {
                    mutableEncrypted[0] = !mutableEncrypted[0];
                    ValueAnimator animator = ValueAnimator.ofFloat(0, 1).setDuration(150);
                    AtomicBoolean threshold = new AtomicBoolean();
                    animator.addUpdateListener(a -> {
                        float f = (float) a.getAnimatedValue();
                        // t falls from 1 to 0 and back to 1 as f runs from 0 to 1, so the icon
                        // scales 1 → 0.75 → 1. The icon and tint are swapped once, at the smallest
                        // point (f = 0.5). The threshold flag stops later frames from swapping
                        // again.
                        final float t = Math.abs(f - .5f) / .5f;
                        final float s = .75f + t * .25f;
                        encryptionSwitchView.setScaleX(s);
                        encryptionSwitchView.setScaleY(s);
                        if (f >= .5f && !threshold.get()) {
                            threshold.set(true);
                            ThemeBind.colorFilter(encryptionSwitchView, mutableEncrypted[0] ? Theme.key_featuredStickers_addButton : Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN);
                            encryptionSwitchView.setImageResource(mutableEncrypted[0] ? R.drawable.wallet_comment_locked : R.drawable.wallet_comment_unlocked);
                        }
                    });
                    animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
                    animator.setDuration(420);
                    animator.start();
                    if (encryptionHint[0] != null) {
                        encryptionHint[0].hide();
                        encryptionHint[0] = null;
                    }

                    // The hint is attached to the sheet's container, so it shows only when the
                    // layout's parent is a FrameLayout. Any earlier hint is hidden above so only
                    // one is visible at a time.
                    if (layout.getParent() instanceof FrameLayout) {
                        FrameLayout sheetContainer = (FrameLayout) layout.getParent();
                        HintView2 hint = new HintView2(context, 3);
                        encryptionHint[0] = hint;
                        hint.setRoundingWithCornerEffect(false);
                        hint.setPadding(dp(10), 0, dp(10), 0);
                        hint.setText(LocaleController.getString(mutableEncrypted[0] ? R.string.WalletPrivateCommentInfo : R.string.WalletPublicCommentInfo));
                        // This lifts the bottom-aligned 200dp hint by the distance from the
                        // editor's bottom to the layout's bottom plus 44dp, placing it over the
                        // switch.
                        hint.setTranslationY(-((layout.getHeight() - editTextContainer.getBottom()) + AndroidUtilities.dp(44)));
                        hint.setJointPx(1f, -AndroidUtilities.dp(26));
                        hint.setRounding(20f);
                        hint.setShadow(AndroidUtilities.dp(12), 0, AndroidUtilities.dp(4), Theme.multAlpha(0xff000000, .25f));
                        sheetContainer.addView(hint, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 200, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
                        hint.show();
                        // The hint removes itself from the container once hidden, so repeated
                        // toggles don't pile up views.
                        hint.setOnHiddenListener(() -> AndroidUtilities.removeFromParent(hint));
                    }
                    // The encryption choice only changes the fee when there is a comment, so an
                    // empty comment skips the re-estimate.
                    if (!TextUtils.isEmpty(mutableComment[0])) {
                        onSetFeeLoading.run();
                        if (cancelFetchFee[0] != null) {
                            cancelFetchFee[0].run();
                            cancelFetchFee[0] = null;
                        }
                        AndroidUtilities.cancelRunOnUIThread(fetchFee);
                        AndroidUtilities.runOnUIThread(fetchFee, 1000);
                    }
                });

                editTextContainer.addView(encryptionSwitchContainer, LayoutHelper.createFrame(44, 44, Gravity.BOTTOM | Gravity.RIGHT));
            }
            layout.addView(editTextContainer, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 14, 12, 14, 8));
        } else {
            editTextBoldCursor = null;
        }

        final ButtonWithCounterView actionButton = new ButtonWithCounterView(context, resourcesProvider).setRound();
        actionButton.setText(LocaleController.getString(R.string.OK));
        layout.addView(actionButton, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48, 14, 14, 14, 14));

        final walletTransaction[] transactionRef = new walletTransaction[] {
            initial_transaction
        };

        final Utilities.Callback<walletTransaction> refresh = tx -> {
            final boolean incoming = tx.incoming;
            // The sign comes from the incoming flag, so amount and fee are shown as magnitudes.
            final long amount = Math.abs(tx.amount);
            final long fee = Math.abs(tx.fee);
            // Failed transactions are treated like pending ones: gray amount and a status line,
            // here in red "failed" text.
            final boolean pending = tx.pending || tx.failed;
            final boolean topPage[] = new boolean[] { true };
            // The action bar title is updated only when this layout is the first page of an
            // enclosing ViewPagerFixed. Outside a pager topPage stays true.
            if (layout.getParent() instanceof View && layout.getParent().getParent() instanceof ViewPagerFixed) {
                topPage[0] = ((ViewPagerFixed) layout.getParent().getParent()).getViewPages()[0] == layout.getParent();
            }
            if (tx.key_change || tx.nft != null) {
                if (tx.key_change) {
                    if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                        sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(GramWallet.formatGramsScaled(amount, .75f)));
                    }
                } else if (tx.nft != null) {
                    if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                        sheet[0].actionBar.setTitle(TextUtils.isEmpty(tx.nft.name) ? LocaleController.getString(R.string.WalletCollectible) : tx.nft.name);
                    }
                }
            } else {
                ThemeBind.textColor(amountView, pending ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_featuredStickers_addButton, resourcesProvider);
                SpannableStringBuilder amountSpanned = GramWallet.formatGramsScaled(amount, .75f);
                // Outgoing amounts use an en dash (U+2013) rather than a hyphen as the minus sign.
                amountSpanned.insert(0, (incoming ? "+" : "\u2013"));
                if (!pending) {
                    amountSpanned.setSpan(new ForegroundColorSpan(Theme.getColor(incoming ? Theme.key_color_green : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider)), 0, amountSpanned.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                SpannableStringBuilder valueFormatted = new SpannableStringBuilder();
                valueFormatted.append(GramWallet.formatGramsWithUnit(amountSpanned));
                // This finds the amount inside the unit-formatted string and shrinks everything
                // before and after it (the unit) to 75%. If the amount is not found, start is -1
                // and no spans are applied.
                int start = TextUtils.indexOf(valueFormatted, amountSpanned), end = start + amountSpanned.length();
                if (start > 0) {
                    valueFormatted.setSpan(new RelativeSizeSpan(.75f), 0, start, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                if (start >= 0 && end < valueFormatted.length()) {
                    valueFormatted.setSpan(new RelativeSizeSpan(.75f), end, valueFormatted.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                }
                amountView.setText(valueFormatted);
                CharSequence usdFormatted = GramWallet.getInstance(currentAccount).formatCurrency(amount);
                if (pending) {
                    SpannableStringBuilder pendingString = new SpannableStringBuilder(tx.failed ? LocaleController.getString(R.string.WalletFailed) : UploadingDotsSpannable.replace(LocaleController.getString(R.string.WalletSending), amountUsdView));
                    pendingString.setSpan(new ForegroundColorSpan(Theme.getColor(tx.failed ? Theme.key_text_RedRegular : Theme.key_windowBackgroundWhiteBlueText, resourcesProvider)), 0, pendingString.length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    amountUsdView.setText(LocaleController.formatSpannable(R.string.WalletTransactionAmountStatus, usdFormatted, pendingString));
                } else {
                    amountUsdView.setText(usdFormatted);
                }
                if (topPage[0] && sheet[0] != null && sheet[0].actionBar != null) {
                    sheet[0].actionBar.setTitle(GramWallet.formatGramsWithUnit(amountSpanned));
                }
            }

            // Every refresh rebuilds the whole table, so it must be cleared first or rows would
            // repeat.
            tableView.clear();

            if (tx.peer instanceof TL_wallet.walletTransactionPeerUser) {
                final TL_wallet.walletTransactionPeerUser peer = (TL_wallet.walletTransactionPeerUser) tx.peer;
                final TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(peer.user_id);
                // A user row is added only for a known user that is not a service account.
                if (user != null && !UserObject.isService(user.id)) {
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), currentAccount, peer.user_id, () -> {
                        if (confirmationOnly) return;
                        if (sheet[0] != null) {
                            sheet[0].dismiss();
                        }
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment != null) {
                            fragment.presentFragment(ChatActivity.of(peer.user_id));
                        }
                    }, LocaleController.getString(R.string.WalletSend), confirmationOnly ? null : () -> {
                        // Navigation waits for the dismiss listener, so the next fragment is
                        // presented only after the sheet has closed.
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(new WalletSendEnterAmount(user));
                        });
                        sheet[0].dismiss();
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(user != null ? new WalletSendEnterAmount(user) : new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerChannel) {
                final TL_wallet.walletTransactionPeerChannel peer = (TL_wallet.walletTransactionPeerChannel) tx.peer;
                if (MessagesController.getInstance(currentAccount).getChat(peer.channel_id) != null) {
                    // Channels are passed as negative ids, the usual dialog-id form for chats.
                    tableView.addRowUser(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), currentAccount, -peer.channel_id, () -> {
                        if (confirmationOnly) return;
                        if (sheet[0] != null) {
                            sheet[0].dismiss();
                        }
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment != null) {
                            fragment.presentFragment(ChatActivity.of(-peer.channel_id));
                        }
                    });
                }
                if (!TextUtils.isEmpty(peer.domain) && !TextUtils.isEmpty(peer.address)) {
                    tableView.addRowLink(LocaleController.getString(R.string.WalletDomain), peer.domain, () -> {
                        sheet[0].setOnDismissListener(d -> {
                            BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                            if (fragment == null) return;
                            fragment.presentFragment(new WalletSendEnterAmount(peer.address).setRecipientDomain(peer.domain));
                        });
                        sheet[0].dismiss();
                    });
                }
            } else if (tx.peer instanceof TL_wallet.walletTransactionPeerAddress) {
                final TL_wallet.walletTransactionPeerAddress peerAddress = (TL_wallet.walletTransactionPeerAddress) tx.peer;
                if (!TextUtils.isEmpty(peerAddress.domain)) {
                    if (!TextUtils.isEmpty(peerAddress.address)) {
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), peerAddress.domain, () -> {
                            sheet[0].setOnDismissListener(d -> {
                                BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                                if (fragment == null) return;
                                fragment.presentFragment(new WalletSendEnterAmount(peerAddress.address).setRecipientDomain(peerAddress.domain));
                            });
                            sheet[0].dismiss();
                        }, LocaleController.getString(R.string.WalletSend), confirmationOnly ? null : () -> {
                            sheet[0].setOnDismissListener(d -> {
                                BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                                if (fragment == null) return;
                                fragment.presentFragment(new WalletSendEnterAmount(peerAddress.address).setRecipientDomain(peerAddress.domain));
                            });
                            sheet[0].dismiss();
                        });
                    } else {
                        tableView.addRowLink(LocaleController.getString(incoming ? R.string.WalletSender : R.string.WalletRecipient), peerAddress.domain, () -> {});
                    }
                }
            }
            if (
                tx.peer instanceof TL_wallet.walletTransactionPeerUser ||
                tx.peer instanceof TL_wallet.walletTransactionPeerChannel ||
                tx.peer instanceof TL_wallet.walletTransactionPeerAddress
            ) {
                final String address = tx.peer.address;
                final boolean showPeerUser = tx.peer instanceof TL_wallet.walletTransactionPeerUser && MessagesController.getInstance(currentAccount).getUser(tx.peer.user_id) != null && !UserObject.isService(tx.peer.user_id);
                // The address row gets its own Send button only outside confirmation and only when
                // no user row and no domain row already offer one.
                final boolean showRecipientDomain = !confirmationOnly && !showPeerUser && TextUtils.isEmpty(tx.peer.domain) && !TextUtils.isEmpty(address);

                tableView.addRowMonospaced(LocaleController.getString(R.string.WalletAddress), formatTransactionAddress(tx.peer.address, () -> BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).createSimpleBulletin(R.raw.copy, LocaleController.getString(R.string.WalletAddressCopiedBulletin)).show(false)), 14, null, showRecipientDomain ? LocaleController.getString(R.string.WalletSend) : null, () -> {
                    sheet[0].setOnDismissListener(d -> {
                        BaseFragment fragment = LaunchActivity.getSafeLastFragment();
                        if (fragment == null) return;
                        fragment.presentFragment(new WalletSendEnterAmount(tx.peer.address));
                    });
                    sheet[0].dismiss();
                });
            }

            if (fee > 0 && tx.gasless) {
                // The leading "x" is a placeholder character that the gram icon span covers.
                SpannableStringBuilder gasString = new SpannableStringBuilder("x ");
                ColoredImageSpan gasStar = new ColoredImageSpan(R.drawable.wallet_gram_small, DynamicDrawableSpan.ALIGN_CENTER);
                gasStar.recolorDrawable = false;
                gasStar.setSize(dp(16));
                gasStar.translate(0, AndroidUtilities.dp(1));
                gasString.setSpan(gasStar, 0, 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                gasString.append(LocaleController.getString(R.string.WalletFeePaidByTelegram));
                tableView.addRow(LocaleController.getString(R.string.WalletFee), gasString, "?", () -> {
                    new AlertDialog.Builder(context, resourcesProvider)
                        .setTitle(LocaleController.getString(R.string.WalletNetworkFee))
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.formatSpannable(R.string.WalletNetworkFeeInfo, GramWallet.getInstance(currentAccount).formatCurrency(fee, true))))
                        .setPositiveButton(LocaleController.getString(R.string.WalletOK), null)
                        .show();
                });
            } else if (fee > 0 || tx.nft != null || tx.preview) {
                feeViewRef[0] = new TextView(context);
                feeViewRef[0].setGravity(Gravity.CENTER_VERTICAL);
                feeViewRef[0].setIncludeFontPadding(false);
                feeViewRef[0].setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
                ThemeBind.textColor(feeViewRef[0], pending ? Theme.key_windowBackgroundWhiteGrayText2 : Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
                // A preview with no fee yet shows the loading placeholder until an estimate
                // arrives.
                if (tx.preview && fee <= 0) {
                    if (feeTextRef[0] == null) {
                        feeTextRef[0] = new SpannableString(LocaleController.getString(R.string.Loading));
                        feeTextRef[0].setSpan(new LoadingSpan(feeViewRef[0], dp(150)), 0, feeTextRef[0].length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                    }
                    feeViewRef[0].setText(feeTextRef[0]);
                } else {
                    feeViewRef[0].setText(formatTransactionFee(currentAccount, fee, resourcesProvider));
                }
                tableView.addRow(LocaleController.getString(R.string.WalletFee), feeViewRef[0]);
            }
            // A zero date means none is known, so the row is omitted.
            if (tx.date != 0) {
                tableView.addRow(LocaleController.getString(R.string.WalletDate), LocaleController.formatShortDateTime(tx.date));
            }
        };
        // The tag holds a runnable that re-renders from the latest transaction, for callers
        // outside this method. The diamond view is likewise tagged with its class for lookup.
        layout.setTag((Runnable) () -> {
            refresh.run(transactionRef[0]);
        });
        // This first render happens before attach so the sheet can measure full content. Attaching
        // renders again from transactionRef.
        refresh.run(initial_transaction);

        final NotificationCenter.NotificationCenterDelegate delegate;
        if (!confirmationOnly) {
            delegate = new NotificationCenter.NotificationCenterDelegate() {
                @Override
                public void didReceivedNotification(int id, int account, Object... args) {
                    if (id == NotificationCenter.walletUpdate || id == NotificationCenter.walletTransactionsUpdate) {
                        ArrayList<TL_wallet.walletTransaction> transactions = GramWallet.getInstance(currentAccount).getTransactions().allTransactions;
                        TL_wallet.walletTransaction found = null;
                        for (TL_wallet.walletTransaction tx : transactions) {
                            // Matching by identity or by transactionMatches lets a preview or
                            // pending entry be replaced by its updated copy. transactionRef then
                            // points at the newest object for later refreshes and menu actions.
                            if (tx == transactionRef[0] || GramWallet.transactionMatches(transactionRef[0], tx)) {
                                found = tx;
                                break;
                            }
                        }
                        if (found != null) {
                            refresh.run(transactionRef[0] = found);
                        }
                    }
                }
            };
            // A preview carries partial data, so the full transaction is fetched and replaces it.
            // A null result keeps the preview.
            if (initial_transaction.preview) {
                GramWallet.getInstance(currentAccount).getTransaction(initial_transaction.id, tx -> {
                    if (tx == null) return;
                    transactionRef[0] = tx;
                    refresh.run(tx);
                });
            }
        } else delegate = null;

        // These are aliases of the same arrays, so the listeners below see the latest edits.
        final boolean[] mutableEncrypted_ = mutableEncrypted;
        final String[] mutableComment_ = mutableComment;
        layout.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
                refresh.run(transactionRef[0]);
                if (delegate != null) {
                    // Observers are registered only while attached and removed on detach, so a
                    // closed sheet receives no wallet updates.
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(delegate, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(delegate, NotificationCenter.walletTransactionsUpdate);
                }
                if (dismissCallback != null) {
                    // On every dismissal the caller gets the last comment and encryption choice,
                    // whether or not anything was sent.
                    sheet[0].setOnDismissListener(() -> {
                        dismissCallback.run(mutableComment_[0], mutableEncrypted_[0]);
                    });
                }
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                if (delegate != null) {
                    NotificationCenter.getInstance(currentAccount).removeObserver(delegate, NotificationCenter.walletUpdate);
                    NotificationCenter.getInstance(currentAccount).removeObserver(delegate, NotificationCenter.walletTransactionsUpdate);
                }
            }
        });

        if (confirmationOnly) {
            actionButton.setText(LocaleController.formatSpannable(R.string.WalletSendAmount,
                transactionRef[0].nft != null ?
                    (TextUtils.isEmpty(transactionRef[0].nft.name) ? LocaleController.getString(R.string.WalletCollectible) : transactionRef[0].nft.name)
                    : GramWallet.formatGramsWithUnit(Math.abs(transactionRef[0].amount))
            ));
            actionButton.setOnClickListener(v -> {
                // The loading state blocks a second send while the first is in flight.
                if (actionButton.isLoading()) return;
                // This re-checks the same 960-byte UTF-8 limit the counter shows. An over-long
                // comment shakes the field instead of sending, so the user's text is never cut.
                if (editTextBoldCursor != null && editTextBoldCursor.getText().toString().getBytes(StandardCharsets.UTF_8).length > 960) {
                    AndroidUtilities.shakeViewSpring(editTextBoldCursor);
                    return;
                }
                actionButton.setLoading(true);
                sendCallback.run(mutableComment_[0], mutableEncrypted_[0], err -> {
                    actionButton.setLoading(false);
                    // An empty error means the send succeeded, so the sheet closes. Otherwise it
                    // stays open with the error shown.
                    if (!TextUtils.isEmpty(err)) {
                        BulletinFactory.of(sheet[0].topBulletinContainer, resourcesProvider).showForError(err);
                        return;
                    }
                    sheet[0].dismiss();
                });
            });
        } else if (openWallet != null) {
            actionButton.setText(LocaleController.getString(R.string.WalletOpenMyWallet));
            actionButton.setOnClickListener(v -> {
                openWallet.run();
                sheet[0].dismiss();
            });
        } else {
            actionButton.setOnClickListener(v -> {
                sheet[0].dismiss();
            });
        }
        closeView.setOnClickListener(v -> sheet[0].dismiss());
        moreView.setOnClickListener(v -> {
            ItemOptions i = ItemOptions.makeOptions(sheet[0].getContainer(), resourcesProvider, moreView);
            // "View in explorer" is offered only once the transaction has a hash.
            if (!TextUtils.isEmpty(transactionRef[0].tx_hash)) {
                i.add(R.drawable.msg_search, LocaleController.getString(R.string.WalletViewInExplorer), () -> {
                    openTransactionInExplorer(context, currentAccount, transactionRef[0].tx_hash);
                });
            }
            i.add(R.drawable.wallet_help, LocaleController.getString(R.string.WalletWhatIsGram), () -> {
                openWalletHowItWorksAlert(context, resourcesProvider);
            });
            // This shifts the menu up by the 48dp top bar height so it opens over the more button.
            i.translate(0, -dp(48));
            i.show();
        });

        return layout;
    }

}
