package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.InsetDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import java.util.ArrayList;

import androidx.annotation.NonNull;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.BottomSheet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.Bulletin;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TableView;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.Stars.StarGiftSheet;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    /**
     * Returns without showing anything when context or nft is null.
     */
    public static void openCollectibleSheet(Context context, TL_wallet.nftItem nft, final Theme.ResourcesProvider resourcesProvider) {
        if (context == null || nft == null) return;
        final int windowBackgroundColor = Theme.getColor(Theme.key_windowBackgroundGray, resourcesProvider);
        final int textColor = Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);

        final BottomSheet sheet = new BottomSheet(context, false, resourcesProvider) {
            {
                behindKeyboardColorKey = Theme.key_windowBackgroundGray;
            }
            @Override
            protected void onThemeColorsChanged() {
                super.onThemeColorsChanged();

                try {
                    final int navBarColor = getThemedColor(Theme.key_windowBackgroundGray);
                    setBackgroundColor(navBarColor);
                    // The navigation bar is changed only when the theme color actually differs.
                    if (this.navBarColor != navBarColor) {
                        fixNavigationBar(navBarColor);
                    }
                } catch (Exception e) {
                    FileLog.e(e);
                }
            }
        };
        sheet.setBackgroundColor(windowBackgroundColor);
        sheet.fixNavigationBar(windowBackgroundColor);

        ScrollView scrollView = new ScrollView(context);
        scrollView.setFillViewport(true);
        scrollView.setVerticalScrollBarEnabled(false);

        LinearLayout contentLayout = new LinearLayout(context);
        contentLayout.setOrientation(LinearLayout.VERTICAL);
        contentLayout.setGravity(Gravity.CENTER_HORIZONTAL);
        contentLayout.setPadding(dp(12), dp(28), dp(12), dp(12));
        scrollView.addView(contentLayout, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));

        BackupImageView imageView = new BackupImageView(context);
        imageView.setRoundRadius(dp(12));
        imageView.setContentDescription(nft.name);
        // Mutated so the color filter does not tint other users of the same drawable resource.
        final Drawable placeholder = context.getResources().getDrawable(R.drawable.wallet_nft_placeholder).mutate();
        ThemeBind.drawableColorFilter(imageView,
            placeholder,
            Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider, PorterDuff.Mode.SRC_IN
        );
        ImageLocation loc = CollectibleCell.getImage(nft, false);
        if (loc != null) {
            imageView.setImage(loc, "120_120", placeholder, nft);
        } else {
            imageView.setImageDrawable(placeholder);
        }
        contentLayout.addView(imageView, LayoutHelper.createLinear(120, 120, Gravity.CENTER_HORIZONTAL));

        TextView nameText = new TextView(context);
        // Falls back to a generic label when the item has no name.
        nameText.setText(TextUtils.isEmpty(nft.name) ? LocaleController.getString(R.string.WalletCollectible) : nft.name);
        ThemeBind.textColor(nameText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
        nameText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17f);
        nameText.setTypeface(AndroidUtilities.bold());
        nameText.setGravity(Gravity.CENTER);
        contentLayout.addView(nameText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 16, 12, 0));

        TextView descText = new TextView(context);
        descText.setText(nft.description);
        ThemeBind.textColor(descText, Theme.key_windowBackgroundWhiteGrayText2, resourcesProvider);
        descText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f);
        descText.setGravity(Gravity.CENTER);
        descText.setVisibility(TextUtils.isEmpty(nft.description) ? View.GONE : View.VISIBLE);
        contentLayout.addView(descText, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 12, 4, 12, 0));

        LinearLayout linearLayout = new LinearLayout(context);
        linearLayout.setOrientation(LinearLayout.HORIZONTAL);
        contentLayout.addView(linearLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 54, 0, 20, 0, 16));

        // Index 0 is Transfer and index 1 is Sell. The click listeners below find these buttons by
        // child index, so this order must not change.
        for (int i = 0; i < 2; ++i) {
            LinearLayout action = new LinearLayout(context);
            action.setOrientation(LinearLayout.VERTICAL);
            action.setGravity(Gravity.CENTER);
            ThemeBind.selectorBackground(action,
                Theme.createSimpleSelectorRoundRectDrawable(
                    dp(16),
                    Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider),
                    Theme.getColor(Theme.key_listSelector, resourcesProvider)
                ),
                ThemeBind.of(Theme.key_windowBackgroundWhite), ThemeBind.of(Theme.key_listSelector), resourcesProvider
            );
            action.setClickable(true);
            action.setFocusable(true);

            final String actionText = LocaleController.getString(i == 0 ? R.string.WalletTransfer : R.string.WalletSell);
            action.setContentDescription(actionText);

            ImageView actionImage = new ImageView(context);
            actionImage.setImageResource(i == 0 ? R.drawable.wallet_transfer : R.drawable.wallet_sell);
            actionImage.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
            ThemeBind.colorFilter(actionImage, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider, PorterDuff.Mode.SRC_IN);
            action.addView(actionImage, LayoutHelper.createLinear(24, 24));

            TextView actionButtonText = new TextView(context);
            actionButtonText.setText(actionText);
            ThemeBind.textColor(actionButtonText, Theme.key_windowBackgroundWhiteBlackText, resourcesProvider);
            actionButtonText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 12f);
            actionButtonText.setTypeface(AndroidUtilities.bold());
            actionButtonText.setGravity(Gravity.CENTER);
            action.addView(actionButtonText, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, 0, 2, 0, 0));

            // Equal widths, with a 4dp gap on the inner side of each button.
            linearLayout.addView(action, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, i == 0 ? 0 : 4, 0, i == 0 ? 4 : 0, 0));
        }

        // The attribute table appears only when there is at least one attribute.
        if (nft.attributes != null && !nft.attributes.isEmpty()) {
            TableView tableView = new TableView(context, resourcesProvider);
            ThemeBind.fillBackground(tableView, Theme.createRoundRectDrawable(dp(10), Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
            for (TL_wallet.nftAttribute a : nft.attributes) {
                tableView.addRow(a.trait_type, a.value);
            }
            contentLayout.addView(tableView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 0, 0, 14));
        }

        ButtonWithCounterView buttonContainerView = new ButtonWithCounterView(context, resourcesProvider).setRound();
        buttonContainerView.setText(LocaleController.getString(R.string.WalletOK));
        contentLayout.addView(buttonContainerView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 48));

        sheet.setCustomView(scrollView);
        sheet.useBackgroundTopPadding = false;

        linearLayout.getChildAt(0).setOnClickListener(e -> {
            BaseFragment lastFragment = LaunchActivity.getSafeLastFragment();
            // With no fragment to push onto, the click is ignored and the sheet stays open.
            if (lastFragment == null) return;
            sheet.dismiss();
            lastFragment.presentFragment(new WalletSendSelectSender().setCollectible(nft));
        });
        linearLayout.getChildAt(1).setOnClickListener(e -> {
            Browser.openUrlInSystemBrowser(context, "https://fragment.com/");
        });

        buttonContainerView.setOnClickListener(e -> sheet.dismiss());

        sheet.show();
        // The navigation bar color is applied again after show, in addition to the call before it.
        sheet.fixNavigationBar(windowBackgroundColor);
        AndroidUtilities.setNavigationBarColor(sheet, windowBackgroundColor, false);
    }

    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3 sendComment, Utilities.Callback2 onLoad, Theme.ResourcesProvider resourcesProvider) {
        openTransactionSheet(context, currentAccount, transaction, sendComment, onLoad, null, null, resourcesProvider);
    }
    public static void openTransactionSheet(Context context, int currentAccount, TL_wallet.walletTransaction transaction, Utilities.Callback3 sendComment, Utilities.Callback2 onLoad, byte[] backupDecryptedStateHash, Runnable additionalCall, Theme.ResourcesProvider resourcesProvider) {
        if (context == null) return;

        // Unique star gifts open in StarGiftSheet, and the wallet sheet is not built for them.
        if (transaction.peer instanceof TL_wallet.walletTransactionPeerTelegramGift) {
            TL_wallet.nftItem gift = transaction.nft;
            if (gift != null && gift.gift instanceof TL_stars.TL_starGiftUnique) {
                new StarGiftSheet(context, currentAccount, 0, resourcesProvider)
                    .setWalletTransaction(transaction)
                    .set(((TL_stars.TL_starGiftUnique) gift.gift).slug, ((TL_stars.TL_starGiftUnique) gift.gift), null)
                    .show();
                return;
            }
        }

        boolean showAsSlider;
        boolean clearableTransaction = sendComment != null;
        ViewGroup content;
        // One-element holders let the anonymous classes read values that are assigned later.
        // inSheet stays null until the sheet is built below, after the content already exists.
        final NewBottomSheet[] inSheet = new NewBottomSheet[1];
        final View[] ourBackgroundViews = new View[1];
        final GramWallet.TransactionsList txn_list = GramWallet.getInstance(currentAccount).getTransactions();
        // A local copy that the adapter reads from. The notification listener merges new items
        // into it, so the pager's item count follows the wallet list without sharing its storage.
        final ArrayList<TL_wallet.walletTransaction> transactions = new ArrayList<>(txn_list.allTransactions);
        int selectionIndex = -1;
        for (int i = 0; i < transactions.size(); ++i) {
            // Matches by identity first, then by GramWallet.transactionMatches, so an equal
            // transaction from another object still selects its page. The first match wins.
            if (transactions.get(i) == transaction || GramWallet.transactionMatches(transaction, transactions.get(i))) {
                selectionIndex = i;
                break;
            }
        }

        // Pages are shown only for a plain read-only view of a transaction found in the wallet
        // list. A comment callback, an extra action, or a transaction missing from the list falls
        // back to a single static page.
        if (clearableTransaction || additionalCall != null || selectionIndex < 0) {
            showAsSlider = false;
            content = createTransactionSheetContent(context, currentAccount, transaction, sendComment, onLoad, backupDecryptedStateHash, additionalCall, resourcesProvider, inSheet, showAsSlider);
        } else {
            showAsSlider = true;
            Rect pageTransitionRect = new Rect();
            Drawable sheetShadowDrawable = context.getResources().getDrawable(R.drawable.sheet_shadow_round);
            sheetShadowDrawable.getPadding(pageTransitionRect);
            ViewPagerFixed viewPagerFixed = new ViewPagerFixed(context, resourcesProvider) {

                boolean swipeTouchActive;
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    int action = ev.getActionMasked();
                    if (action == MotionEvent.ACTION_DOWN) {
                        // Tracks whether a finger is down, so the diamond view can tell a drag
                        // from a settle animation.
                        swipeTouchActive = true;
                    } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                        swipeTouchActive = false;
                    }
                    return super.dispatchTouchEvent(ev);
                }

                private void loadMore() {
                    // Asks for more when the current page is one of the last two. With 10 items
                    // this happens at position 8 or 9, and only when no load is running and the
                    // end has not been reached.
                    if (currentPosition >= transactions.size() - 2) {
                        if (!txn_list.isLoading() && !txn_list.isEndReached()) {
                            txn_list.load();
                        }
                    }
                }

                @Override
                protected void onAttachedToWindow() {
                    super.onAttachedToWindow();

                    // Registered on attach and removed on detach, so merges happen only while the
                    // pager is on screen.
                    NotificationCenter.getInstance(currentAccount).addWeakObserver(listener, NotificationCenter.walletTransactionsUpdate);

                    loadMore();
                }

                @Override
                protected void onDetachedFromWindow() {
                    super.onDetachedFromWindow();
                    NotificationCenter.getInstance(currentAccount).removeObserver(listener, NotificationCenter.walletTransactionsUpdate);
                }

                @Override
                protected void onItemSelected(View currentPage, View oldPage, int newPosition, int oldPosition) {
                    requestLayout();

                    // A page's content view may carry a Runnable as its tag. It runs each time
                    // that page becomes current.
                    View currentContentView = ((FrameLayout) currentPage).getChildAt(0);
                    if (currentContentView != null) {
                        if (currentContentView.getTag() instanceof Runnable) ((Runnable) currentContentView.getTag()).run();
                    }

                    loadMore();

                    // A bulletin shown for the previous page is hidden at once when the page
                    // changes.
                    if (Bulletin.getVisibleBulletin() != null)
                        Bulletin.getVisibleBulletin().hide(false, 0);
                }

                @Override
                protected float getAvailableTranslationX() {
                    // At least 1, so the progress division in onMeasure never divides by zero
                    // before layout or when the shadow padding fills the width.
                    return Math.max(1, getMeasuredWidth() - pageTransitionRect.left - pageTransitionRect.right);
                }

                @Override
                protected void setTranslationX(View child, float translationX) {
                    child.setTranslationX(translationX);
                    if (getMeasuredWidth() > 0) {
                        // Offset as a fraction of the width, limited to -1..1. For example, width
                        // 1000 and offset 500 give 0.5: scale 0.875, a 5 degree turn, and a pull
                        // inward of one left-shadow inset.
                        float val = Utilities.clamp(translationX / getMeasuredWidth(), 1, -1);
                        child.setTranslationX(translationX - 2 * val * pageTransitionRect.left);
                        // Pivots on the edge nearest the centre, so a page leaving to the right
                        // turns around its left side.
                        child.setPivotX(val > 0 ? 0 : child.getMeasuredWidth());
                        child.setCameraDistance(child.getMeasuredHeight() * 3.4f);
                        child.setScaleX(1.0f - Math.abs(val * 0.25f));
                        child.setRotationY(val * 10f);
                        // Pages tag their diamond view with its class object. The view gets the
                        // swipe fraction and whether a finger is still down.
                        WalletDiamondView diamondView = (WalletDiamondView) child.findViewWithTag(WalletDiamondView.class);
                        if (diamondView != null) {
                            diamondView.setSwipeProgress(val, swipeTouchActive);
                        }
                    }
                }

                @Override
                protected void dispatchDraw(Canvas canvas) {
                    canvas.save();
                    // Cuts off the shadow insets on both sides. The vertical range from -height to
                    // 2 * height leaves room for rotated pages.
                    canvas.clipRect(pageTransitionRect.left, -getHeight(), getWidth() - pageTransitionRect.right, getHeight() * 2);
                    super.dispatchDraw(canvas);
                    canvas.restore();
                }

                @Override
                protected void onTabAnimationUpdate(boolean manual) {
                    // Layout is requested again so onMeasure can blend the heights for the new
                    // swipe position. The background view follows the pages too.
                    requestLayout();
                    if (ourBackgroundViews[0] != null) {
                        ourBackgroundViews[0].invalidate();
                    }
                }

                @Override
                protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
                    View currentPage = getViewPages()[0];
                    if (currentPage != null) {
                        // Pages are measured with unspecified height, so the pager takes the
                        // height of its content rather than of the sheet.
                        currentPage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                        int totalHeight = currentPage.getMeasuredHeight();
                        View nextPage = getViewPages()[1];
                        if (nextPage != null && nextPage.getVisibility() == View.VISIBLE && getMeasuredWidth() > 0) {
                            nextPage.measure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
                            // Blends the two page heights by swipe progress. For example, current
                            // 400px, next 600px and a quarter swipe give 400 + 0.25 * 200 = 450px.
                            float progress = Utilities.clamp(Math.abs(currentPage.getTranslationX()) / (float) getAvailableTranslationX(), 1, 0);
                            totalHeight = (int) AndroidUtilities.lerp(totalHeight, nextPage.getMeasuredHeight(), progress);
                        }
                        heightMeasureSpec = MeasureSpec.makeMeasureSpec(totalHeight, MeasureSpec.EXACTLY);
                    }
                    super.onMeasure(widthMeasureSpec, heightMeasureSpec);
                }

                // Kept in a field so the weakly registered observer stays reachable for as long as
                // the pager exists.
                private final NotificationCenter.NotificationCenterDelegate listener = (id, account, args) -> {
                    GramWallet.mergeTransactions(transactions, txn_list.allTransactions);
                };
            };
            viewPagerFixed.setPosition(selectionIndex);
            final boolean finalShowAsSlider = showAsSlider;
            final NewBottomSheet[] finalInSheet = inSheet;
            viewPagerFixed.setAdapter(new ViewPagerFixed.Adapter() {
                @Override
                public int getItemCount() {
                    return transactions.size();
                }

                @Override
                public View createView(int viewType) {
                    FrameLayout layout = new FrameLayout(context);
                    // The page background is inset by the same shadow padding the pager clips to,
                    // so its rounded edges line up with the clip.
                    ThemeBind.fillBackground(layout, new InsetDrawable(Theme.createRoundRectDrawable(AndroidUtilities.dp(20), 0, Theme.getColor(Theme.key_windowBackgroundWhite, resourcesProvider)), pageTransitionRect.left, 0, pageTransitionRect.right, 0), ThemeBind.of(Theme.key_windowBackgroundWhite), resourcesProvider);
                    return layout;
                }

                @Override
                public void bindView(View view, int position, int viewType) {
                    FrameLayout frameLayout = (FrameLayout) view;
                    // Pages get no comment, load or extra-action callbacks, so each page is
                    // read-only.
                    final ViewGroup currentContentView = createTransactionSheetContent(context, currentAccount, transactions.get(position), null, null, null, null, resourcesProvider, finalInSheet, finalShowAsSlider);
                    // Page views are reused between positions, so the old content is removed
                    // before the new content is added.
                    frameLayout.removeAllViews();
                    frameLayout.addView(currentContentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                }
            });
            content = viewPagerFixed;
        }

        inSheet[0] = new NewBottomSheet(context, content, resourcesProvider) {
            @Override
            protected boolean shouldDrawBackground() {
                // In slider mode the sheet draws no background of its own. The view added in show
                // paints one behind each page instead.
                return !showAsSlider;
            }

            @Override
            protected void onSheetTop(float top) {
                super.onSheetTop(top);
                if (showAsSlider) {
                    shadowDrawable.setBounds(0, (int) top, containerView.getWidth(), containerView.getHeight());
                }
            }

            @Override
            public void show() {
                super.show();
                if (showAsSlider) {
                    // Created only once, so calling show again does not add a second background
                    // view.
                    if (ourBackgroundViews[0] == null) {
                        // paints the sheet background behind each visible page, following its transform
                        ourBackgroundViews[0] = new View(context) {
                            final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                            final int[] pagerLocation = new int[2], backgroundLocation = new int[2];
                            @Override
                            protected void onDraw(@NonNull Canvas canvas) {
                                paint.setColor(getSheetBackgroundColor());

                                content.getLocationInWindow(pagerLocation);

                                this.getLocationInWindow(backgroundLocation);

                                float x = pagerLocation[0] - backgroundLocation[0];

                                View firstPage = ((ViewPagerFixed) content).getViewPages()[0];
                                int paddingLeft = firstPage != null ? firstPage.getPaddingLeft() : 0;
                                int paddingRight = firstPage != null ? firstPage.getPaddingRight() : 0;

                                canvas.save();
                                canvas.clipRect(x + paddingLeft, 0, x + content.getWidth() - paddingRight, getHeight());

                                for (View view : ((ViewPagerFixed) content).getViewPages()) {
                                    if (view != null && view.getVisibility() == View.VISIBLE) {
                                        canvas.save();
                                        // Moves to the page's position relative to this view, then
                                        // applies the page's own transform, so the fill turns and
                                        // scales with the page.
                                        canvas.translate(pagerLocation[0] - backgroundLocation[0] + view.getLeft(), pagerLocation[1] - backgroundLocation[1] + view.getTop());
                                        canvas.concat(view.getMatrix());
                                        // The fill reaches 100dp below each page so the area under
                                        // the page's bottom edge is covered as well.
                                        canvas.drawRect(
                                            view.getPaddingLeft(), 0,
                                            view.getWidth() - view.getPaddingRight(), view.getHeight() + AndroidUtilities.dp(100),
                                            paint
                                        );
                                        canvas.restore();
                                    }
                                }

                                canvas.restore();
                            }
                        };
                        // Added at index 0 so it draws behind the pager.
                        containerView.addView(ourBackgroundViews[0], 0, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 50, Gravity.BOTTOM));
                    }

                    // Pages supply their own insets and backgrounds, so the container's background
                    // and padding are cleared.
                    containerView.setBackground(null);
                    containerView.setPadding(0, 0, 0, 0);
                    recyclerListView.setPadding(0, 0, 0, 0);
                }
            }

            @Override
            public int getSheetBackgroundColor() {
                return getThemedColor(Theme.key_windowBackgroundWhite);
            }
        };

        // In slider mode onLoad does not reach the page content. Instead it gets the comment
        // fields of the transaction passed in when the sheet is dismissed.
        if (content instanceof ViewPagerFixed && onLoad != null) {
            inSheet[0].setOnDismissListener(() -> {
                onLoad.run(transaction.comment, transaction.comment_encrypted);
            });
        }
        // Made focusable only when a comment can be sent, which is the only case that needs
        // keyboard input.
        inSheet[0].setFocusable(sendComment != null);
        inSheet[0].useBackgroundTopPadding = false;
        inSheet[0].show();
    }

}
