package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.ActionBarPopupWindow;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EdgeEffectTrackerFactory;
import org.telegram.ui.Components.FlickerLoadingView;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.PasscodeActivity;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {
    /**
     * Floating in is slower than out: 260 ms against 120 ms.
     */
    private static final int CARD_FLOAT_IN_DURATION = 260;
    private static final int CARD_FLOAT_OUT_DURATION = 120;

    public LinearLayout buttonsContainer;
    public ButtonWithCounterView addFundsButton;
    public ButtonWithCounterView sendButton;

    public WalletCardComponent card;
    public float cardCollapseProgress;
    public float cardFloat;
    public float cardFloatTarget;
    public int cardItemPosition;
    public ValueAnimator cardFloatAnimator;
    public float balanceTransitionProgress;
    public float searchButtonsCollapse;
    public int tab;
    public WalletGiftStickers giftStickers;
    public QrScanOverlay scanOverlay;

    public FrameLayout historyTabsContainer;
    public ViewPagerFixed.TabsView historyTabs;
    public WalletSearchTabs historySearchTabs;
    public LinearLayout historyLayout;
    public ViewPagerFixed historyPager;
    public final UniversalRecyclerView[] historyLists;
    public boolean hasCollectibles;
    public boolean pendingShowCollectibles;

    public boolean topOverscrollVisible;

    public GramWallet.CollectiblesList nftsList;
    public String collectibleQuery;

    public final EdgeEffectTrackerFactory.OnEdgeEffectListener cardOverscrollListener;

    public final Runnable hideCardFloat;

    public HashSet<Runnable> updateRunnables;

    public final void fillCurrencyMenu(LinearLayout items, GramWallet wallet, ItemOptions options) {
        items.removeAllViews();
        String currency = wallet.currencies.getCurrency();
        TL_wallet.currencyRates currencies = wallet.currencies.getCurrencies();
        // Rates not loaded yet: three skeleton rows hold the menu's shape.
        if (currencies == null) {
            for (int i = 0; i < 3; ++i) {
                FlickerLoadingView skeleton = new FlickerLoadingView(getContext(), getResourceProvider());
                skeleton.setIsSingleCell(true);
                skeleton.setViewType(31);
                items.addView(skeleton, LayoutHelper.createLinear(200, -2));
            }
        } else {
            Utilities.Callback<TL_wallet.currencyRate> fill = rate -> {
                if (rate == null)
                    return;
                ActionBarMenuSubItem i = new ActionBarMenuSubItem(getContext(), 2, false, false, resourceProvider);
                i.setPadding(AndroidUtilities.dp(18), 0, AndroidUtilities.dp(18), 0);
                i.setText(rate.currency);
                i.setSubtext(!TextUtils.isEmpty(rate.translatedTitle) ? rate.translatedTitle : rate.title);
                boolean checked = TextUtils.equals(currency, rate.currency);
                // Extra right padding only on the checked row, so its subtitle stops short of the
                // check mark.
                i.subtextView.setPadding(0, 0, AndroidUtilities.dp(checked ? 42 : 0), 0);
                i.setChecked(checked);
                i.setOnClickListener(v -> {
                    wallet.currencies.setCurrency(rate.currency);
                    options.dismiss();
                });
                items.addView(i, LayoutHelper.createLinear(200, -2));
            };

            // suggested currencies first, then the remaining rates
            ArrayList<TL_wallet.currencyRate> hintCurrencies = wallet.currencies.getHintCurrencies();
            HashSet<String> set = new HashSet<>();
            for (int i = 0; i < hintCurrencies.size(); ++i) {
                TL_wallet.currencyRate rate = hintCurrencies.get(i);
                // set.add is false for a code already seen, so a duplicate hint appears once. The
                // same set later keeps hints out of the full list.
                if (rate == null || !set.add(rate.currency))
                    continue;
                fill.run(rate);
            }
            // The divider appears only when at least one hint row was added and there are rates to
            // list after it.
            if (!set.isEmpty() && !currencies.rates.isEmpty()) {
                ActionBarPopupWindow.GapView gap = new ActionBarPopupWindow.GapView(getContext(), resourceProvider);
                items.addView(gap, LayoutHelper.createLinear(-1, 8));
            }

            for (int i = 0; i < currencies.rates.size(); ++i) {
                TL_wallet.currencyRate rate = currencies.rates.get(i);
                if (rate == null || set.contains(rate.currency))
                    continue;
                fill.run(rate);
            }
        }
    }

    public final void openPasscodeFromMenu(ItemOptions menu) {
        menu.dismiss();
        presentFragment(PasscodeActivity.determineOpenFragment());
    }

    public final void openKeysBackupFromMenu(ItemOptions menu) {
        menu.dismiss();
        presentFragment(new WalletKeysBackupFragment());
    }

    public final void openTonConnectSessionsFromMenu(ItemOptions menu) {
        menu.dismiss();
        presentFragment(new WalletTonConnectSessionsFragment());
    }

    public final void openHowItWorksFromMenu(ItemOptions menu) {
        menu.dismiss();
        openWalletHowItWorksAlert(getContext(), getResourceProvider());
    }

    public final void removeUpdateRunnable(Runnable runnable) {
        updateRunnables.remove(runnable);
    }

    public final void openKeysBackup() {
        presentFragment(new WalletKeysBackupFragment());
    }

    public final void openQrAlert(View view) {
        openWalletQRAlert(getContext(), currentAccount, getResourceProvider());
    }

    public final void onSendResult(GramWallet wallet, String error) {
        sendButton.setLoading(false);
        // A missing local backup is checked before the generic error branch and opens the import
        // screen bound to this wallet's public key. A null error means success.
        if ("NO_LOCAL_BACKUP".equalsIgnoreCase(error)) {
            presentFragment(new WalletImportFragment().setMatchPublicKey(wallet.getPublicKey()));
            return;
        }
        if (error != null) {
            BulletinFactory.of(this).showForError(error);
        } else {
            presentFragment(new WalletSendSelectSender());
        }
    }

    public final void hideCard() {
        animateCardFloat(false);
    }

    public final boolean isCardOnScreen() {
        if (listView == null)
            return false;
        View v = listView.layoutManager.findViewByPosition(cardItemPosition);
        // The card counts as visible only if its row is laid out, it is less than half collapsed,
        // and its bottom is below the top padding.
        return v != null && cardCollapseProgress < 0.5f && v.getBottom() > listView.getPaddingTop();
    }

    public final void showCardForStickers(long durationOnOtherPagesMs) {
        if (listView == null)
            return;

        if (historySearchTabs != null) {
            historySearchTabs.dismissKeyboard();
        }

        // Float the card when it is already floating or cannot be seen in the list; otherwise
        // scroll the list to reveal it instead.
        if (cardFloatTarget > 0f || !isCardOnScreen()) {
            listView.stopScroll();
            animateCardFloat(true);
            AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
            if (durationOnOtherPagesMs > 0) {
                // The float-in duration is added so the card stays fully shown for the requested
                // time, e.g. 2000 ms gives a hide after 2260 ms. Zero or less leaves the card
                // floating until something else hides it.
                AndroidUtilities.runOnUIThread(hideCardFloat, durationOnOtherPagesMs + CARD_FLOAT_IN_DURATION);
            }
            return;
        }

        // Not null here, since isCardOnScreen just found this view. Only a negative offset
        // scrolls, bringing a card that is partly above the top padding fully into view.
        View v = listView.layoutManager.findViewByPosition(cardItemPosition);
        int scrollY = Math.round(v.getTop() - listView.getPaddingTop());
        listView.stopScroll();
        if (scrollY < 0) {
            listView.smoothScrollBy(0, scrollY, CubicBezierInterpolator.EASE_OUT_QUINT);
        }
    }

    public final void animateCardFloat(boolean in) {
        // A pending auto-hide is cancelled even when the target is unchanged, so calling this
        // again keeps the card where it is.
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        float target = in ? 1f : 0f;
        if (cardFloatTarget == target)
            return;

        cardFloatTarget = target;
        if (cardFloatAnimator != null) {
            cardFloatAnimator.cancel();
        }
        updateBalancePosition();
        // Starts from the current cardFloat, so reversing mid-animation continues smoothly instead
        // of jumping.
        cardFloatAnimator = ValueAnimator.ofFloat(cardFloat, target);
        cardFloatAnimator.setDuration(in ? CARD_FLOAT_IN_DURATION : CARD_FLOAT_OUT_DURATION);
        cardFloatAnimator.setInterpolator(in ? new CubicBezierInterpolator(.05, .7, .1, 1.0) : new CubicBezierInterpolator(.4, 0.0, .2, 1.0));
        cardFloatAnimator.addUpdateListener(a -> {
            cardFloat = (float) a.getAnimatedValue();
            updateBalancePosition();
        });
        cardFloatAnimator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Only clears the field if it still points to this animator, so a cancelled older
                // animator cannot drop a newer one.
                if (cardFloatAnimator == animation) {
                    cardFloatAnimator = null;
                }
            }
        });
        cardFloatAnimator.start();
    }

    public final void finishCardFloat() {
        AndroidUtilities.cancelRunOnUIThread(hideCardFloat);
        if (cardFloatAnimator != null) {
            ValueAnimator a = cardFloatAnimator;
            // The field is cleared before cancel so the end listener sees no match; the card then
            // snaps to fully hidden without animating.
            cardFloatAnimator = null;
            a.cancel();
        }
        cardFloat = 0f;
        cardFloatTarget = 0f;
    }

    public final void updateCardTilt() {
        if (listView == null || card == null)
            return;

        // Edge-effect distance is scaled by 40 and each side capped at 10 below; top overscroll
        // tilts negative, bottom positive, and they can cancel.
        float topOverscroll = listView.getEdgeEffectDistance(1) * 40f;
        float bottomOverscroll = listView.getEdgeEffectDistance(3) * 40f;
        float tilt = -Math.min(10f, topOverscroll) + Math.min(10f, bottomOverscroll);
        // Balance term is max(0, -10 + sqrt(p)*90 + p*10), so it stays 0 near p = 0 and climbs
        // steeply: p = 0.25 gives 37.5, p = 1 gives 90. Only the square root uses the clamped
        // value.
        tilt += Math.max(0f, -10f + (float) Math.sqrt(Utilities.clamp01(balanceTransitionProgress)) * 90f + balanceTransitionProgress * 10f);
        card.setAdditionalTilt(tilt);
        // Gyroscope weight falls fast as the balance transition starts: 1 at p = 0, about 0.5 at p
        // = 0.125, 0 at p = 1.
        card.setUseGyroscope(1f - (float) Math.pow(balanceTransitionProgress, .33f));
    }

    public final void stopCardOverscrollTracking() {
        topOverscrollVisible = false;
        if (listView != null) {
            listView.removeEdgeEffectListener(cardOverscrollListener);
            listView.removeCallbacks(updateCardOverscrollTilt);
        }
        if (card != null) {
            // Drops any overscroll tilt left on the card.
            card.setAdditionalTilt(0f);
        }
    }

    public final void createHistoryLayout(Context context) {
        collectibleQuery = "";

        historyLayout = new LinearLayout(context) {
            @Override
            public void dispatchSetPressed(boolean pressed) {}
        };
        historyLayout.setOrientation(LinearLayout.VERTICAL);

        ThemeBind.backgroundColor(historyLayout, Theme.key_windowBackgroundGray, getResourceProvider());

        historyPager = new ViewPagerFixed(context, resourceProvider) {
            @Override
            public void onTabPageSelected(int position) {
                WalletActivity.this.tab = position;
                if (position != 1 && historySearchTabs != null) {
                    historySearchTabs.setOpen(false);
                }
                if (position == 1) {
                    // Posted so the load runs after the page switch has been applied.
                    historyPager.post(() -> loadMoreNfts());
                }
            }

            @Override
            public void onTabAnimationUpdate(boolean manual) {
                updateSearchButtonVisibility();
                if (giftStickers != null) {
                    giftStickers.wakeHint();
                }
            }

            @Override
            public int tabMarginDp() {
                return 12;
            }
        };
        historyPager.setAllowDisallowInterceptTouch(false);
        historyPager.setAdapter(new ViewPagerFixed.Adapter() {
            @Override
            public int getItemCount() {
                // The collectibles page exists only while hasCollectibles is set. Because the view
                // type equals the position, historyLists is indexed by page.
                return hasCollectibles ? 2 : 1;
            }

            @Override
            public CharSequence getItemTitle(int position) {
                return LocaleController.getString(position == 0 ? R.string.WalletTransactions : R.string.WalletCollectibles);
            }

            @Override
            public View createView(int viewType) {
                // Each page list is built once and reused on rebind.
                if (historyLists[viewType] != null)
                    return historyLists[viewType];

                UniversalRecyclerView list = new UniversalRecyclerView(context, currentAccount, classGuid, false,
                    (items, adapter) -> {
                        if (viewType == 0) {
                            fillTransactions(items, adapter);
                        } else {
                            fillCollectibles(items, adapter);
                        }
                    },
                    WalletActivity.this::onClick,
                    WalletActivity.this::onLongClick,
                    resourceProvider,
                    viewType == 1 ? 3 : -1,
                    1
                ) {
                    @Override
                    public boolean shouldClipChildToSection(View view) {
                        // Raised transaction cells are not clipped to their section, so they can
                        // draw past its edges.
                        return !(view instanceof TransactionCell) || !((TransactionCell) view).isRaised();
                    }
                };
                if (viewType == 1) {
                    list.setPadding(AndroidUtilities.dp(9), AndroidUtilities.dp(4), AndroidUtilities.dp(9), AndroidUtilities.dp(12));
                }
                list.setFocusableInTouchMode(false);
                list.setClipChildren(false);
                list.setClipToPadding(false);
                if (viewType == 0) {
                    list.setSections();
                } else {
                    list.setSelectorType(9);
                    list.setSelectorDrawableColor(0);
                }
                list.adapter.setApplyBackground(false);
                list.addOnScrollListener(new androidx.recyclerview.widget.RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrollStateChanged(androidx.recyclerview.widget.RecyclerView rv, int newState) {
                        if (newState == androidx.recyclerview.widget.RecyclerView.SCROLL_STATE_DRAGGING && historySearchTabs != null) {
                            historySearchTabs.dismissKeyboard();
                        }
                    }

                    @Override
                    public void onScrolled(androidx.recyclerview.widget.RecyclerView rv, int dx, int dy) {
                        if (viewType == 0) {
                            loadMoreTransactions();
                        } else {
                            // Collectible loading is posted so it runs after the current scroll
                            // pass; transactions load directly.
                            rv.post(() -> loadMoreNfts());
                        }
                    }
                });
                historyLists[viewType] = list;
                return list;
            }

            @Override
            public void bindView(View view, int position, int viewType) {
                updateHistoryPage((UniversalRecyclerView) view, false);
            }

            @Override
            public int getItemViewType(int position) {
                return position;
            }
        });

        historyTabs = historyPager.createTabsView(true, -2);
        historyTabs.setColors(
            Theme.key_windowBackgroundWhiteGrayText2,
            Theme.key_windowBackgroundWhiteBlackText,
            Theme.key_windowBackgroundWhiteGrayText2,
            Theme.key_listSelector,
            Theme.key_windowBackgroundWhite
        );
        ThemeBind.fillBackground(
            historyTabs,
            Theme.createRoundRectDrawable(AndroidUtilities.dp(20), getThemedColor(Theme.key_windowBackgroundWhite)),
            ThemeBind.of(Theme.key_windowBackgroundWhite),
            getResourceProvider()
        );

        historyTabsContainer = new FrameLayout(context);
        historySearchTabs = new WalletSearchTabs(
            context,
            historyTabs,
            resourceProvider,
            opening -> {
                addFundsButton.setClickable(!opening);
                sendButton.setClickable(!opening);

                if (opening) {
                    tab = 1;
                    historyPager.setPosition(1);
                    historyPager.post(() -> loadMoreNfts());
                }
            },
            query -> {
                // Trimmed and lowercased with Locale.ROOT so matching does not depend on the
                // device language.
                collectibleQuery = query.trim().toLowerCase(Locale.ROOT);
                UniversalRecyclerView list = historyLists[1];
                // Before the collectibles page exists, the query is only stored and is applied
                // when the page binds.
                if (list != null) {
                    updateHistoryPage(list, true);
                    historyLists[1].scrollToPosition(0);
                    historyLists[1].post(() -> loadMoreNfts());
                }
            },
            this::setSearchButtonsCollapse
        );
        historyTabsContainer.addView(historySearchTabs, LayoutHelper.createFrame(-1, 40, Gravity.TOP, 16, 0, 16, 0));

        // Restores the previously selected tab when the layout is rebuilt.
        historyPager.setPosition(tab);
        updateSearchButtonVisibility();

        historyLayout.addView(historyTabsContainer, LayoutHelper.createLinear(-1, 52, 0f, 0f, 0f, -6f));
        historyLayout.addView(historyPager, LayoutHelper.createLinear(-1, 0, 1f));

        setHasCollectibles(hasCollectibles);
        if (nftsList != null) {
            // Reapplies already loaded collectibles to the sticker view.
            giftStickers.sync(nftsList);
        }
    }

    public final void updateSearchButtonVisibility() {
        if (historySearchTabs == null || historyPager == null)
            return;

        historySearchTabs.setButtonVisibility(0f);
    }

    public final void setSearchButtonsCollapse(float progress) {
        // Repeated equal values are ignored to avoid needless relayout.
        if (searchButtonsCollapse == progress)
            return;

        searchButtonsCollapse = progress;
        // Buttons fade out over the first 60% of progress: 0.3 gives alpha 0.5. Scaling from the
        // top keeps them anchored there.
        float buttonsAlpha = Math.max(0f, 1f - progress / 0.6f);
        for (int i = 0; i < buttonsContainer.getChildCount(); i++) {
            View child = buttonsContainer.getChildAt(i);
            child.setAlpha(buttonsAlpha);
            child.setPivotY(0f);
            child.setScaleY(1f - progress);
        }
        // The buttons stay hidden from accessibility unless fully expanded.
        buttonsContainer.setImportantForAccessibility(progress == 0f ? View.IMPORTANT_FOR_ACCESSIBILITY_AUTO : View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        buttonsContainer.requestLayout();
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // The scan overlay closes first, then an open search; either way the back press stops
        // here. Actions run only when invoked is true.
        if (scanOverlay != null) {
            if (invoked) {
                scanOverlay.close();
            }
            return false;
        } else if (historySearchTabs != null && historySearchTabs.isOpen()) {
            if (invoked) {
                historySearchTabs.setOpen(false);
            }
            return false;
        } else {
            return super.onBackPressed(invoked);
        }
    }

    public void showCollectibles() {
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        // Without a collectibles tab the request is remembered in pendingShowCollectibles.
        if (!hasCollectibles) {
            pendingShowCollectibles = true;
            return;
        }

        pendingShowCollectibles = false;
        tab = 1;
        if (historyPager != null) {
            historyPager.setPosition(1);
        }
    }

    public void showTransactions() {
        // Clears any remembered collectibles request so it does not override this choice.
        pendingShowCollectibles = false;
        if (historySearchTabs != null) {
            historySearchTabs.setOpen(false);
        }
        tab = 0;
        if (historyPager != null) {
            historyPager.setPosition(0);
        }
    }

}
