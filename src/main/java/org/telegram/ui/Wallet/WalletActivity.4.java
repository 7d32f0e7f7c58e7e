package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.LinkSpanDrawable;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.Components.ViewPagerFixed;
import org.telegram.ui.LaunchActivity;
import org.telegram.ui.LinkManager;
import org.telegram.ui.QrShare.QrScanOverlay;

public class WalletActivity extends UniversalFragment implements NotificationCenter.NotificationCenterDelegate {

    public FrameLayout balanceOverlay;
    public boolean hasCollectibles;
    public WalletHeaderSnapHelper headerSnapHelper;
    public LinearLayout historyLayout;
    public ViewPagerFixed historyPager;
    public WalletSearchTabs historySearchTabs;
    public ValueAnimator historyTabsAnimator;
    public FrameLayout historyTabsContainer;
    public float historyTabsVisibility;
    public GramWallet.CollectiblesList nftsList;
    public View scanItem;
    public QrScanOverlay scanOverlay;
    public boolean showingLearnCells;
    public boolean termsVisible;
    public LinkSpanDrawable.LinksTextView tosText;
    public GramWallet.TransactionsList transactionsList;
    public int tab;
    public final UniversalRecyclerView[] historyLists;

    public void prepareSendLanding(TL_wallet.walletTransaction tx) {
        showTransactions();
        updateHistory(false);

        if (listView != null) {
            listView.stopScroll();
            listView.layoutManager.scrollToPositionWithOffset(0, 0);
            UniversalRecyclerView list = historyLists[0];
            if (list != null) {
                list.stopScroll();
                // Updated synchronously so the positions searched below already include the sent
                // transaction.
                list.adapter.update(false);
                for (int i = 0; i < list.adapter.getItemCount(); i++) {
                    UItem item = list.adapter.getItem(i);
                    if (item != null && item.object instanceof TL_wallet.walletTransaction) {
                        TL_wallet.walletTransaction t = (TL_wallet.walletTransaction) item.object;
                        // A row matches either by being the same source object or by
                        // transactionMatches.
                        if (
                                TransactionCell.Factory.sourceOf(t) == tx ||
                                GramWallet.transactionMatches(t, tx)
                        ) {
                            list.layoutManager.scrollToPositionWithOffset(i, 0);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Searches only on-screen children. Returns null when the transaction's row is not currently
     * laid out.
     */
    public TransactionCell findSendLanding(TL_wallet.walletTransaction tx) {
        ViewGroup list = historyLists[0];
        if (list == null) return null;
        for (int i = 0; i < list.getChildCount(); ++i) {
            View child = list.getChildAt(i);
            if (child instanceof TransactionCell) {
                final TransactionCell cell = (TransactionCell) child;
                if (cell.matches(tx)) return cell;
            }
        }
        return null;
    }

    public final void setHasCollectibles(boolean hasCollectibles) {
        this.hasCollectibles = hasCollectibles;
        // The tab is reset even when the views do not exist yet, so a later build starts on page
        // 0.
        if (!hasCollectibles) {
            tab = 0;
        }
        if (historyPager == null || historyTabsContainer == null) {
            return;
        }
        if (!hasCollectibles) {
            historySearchTabs.setOpen(false);
            historyPager.setPosition(0);
        }
        updateSearchButtonVisibility();
        cancelHistoryTabsAnimation();
        final float targetVisibility = hasCollectibles ? 1f : 0f;
        // Off-screen or not yet measured layouts jump straight to the target instead of animating.
        final boolean canAnimate = historyLayout.isAttachedToWindow() && historyLayout.isLaidOut();
        if (hasCollectibles) {
            historyPager.fillTabs(false);
        }
        // Animates from the current value, so a reversal mid-fade continues from where it stopped.
        if (canAnimate && historyTabsVisibility != targetVisibility) {
            historyTabsContainer.setVisibility(View.VISIBLE);
            historyTabsAnimator = ValueAnimator.ofFloat(historyTabsVisibility, targetVisibility);
            historyTabsAnimator.setDuration(250);
            historyTabsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
            historyTabsAnimator.addUpdateListener(a -> setHistoryTabsVisibility((float) a.getAnimatedValue()));
            historyTabsAnimator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    // ignore the end of an animation that was replaced or cancelled
                    if (historyTabsAnimator != animation) {
                        return;
                    }
                    historyTabsAnimator = null;
                    setHistoryTabsVisibility(targetVisibility);
                    historyPager.fillTabs(false);
                }
            });
            historyTabsAnimator.start();
        } else {
            setHistoryTabsVisibility(targetVisibility);
            historyPager.fillTabs(false);
        }
        // Learn cells depend on hasCollectibles, so the main list is rebuilt when that mode flips.
        if (listView != null && showingLearnCells != shouldShowLearnCells()) {
            updateHistory(false);
        }
    }

    public final void setHistoryTabsVisibility(float historyTabsVisibility) {
        this.historyTabsVisibility = historyTabsVisibility;
        // The container stays VISIBLE while any animator is running, even at 0. It becomes GONE
        // only at 0 with no animator, which is why onAnimationEnd clears the field before its
        // final call.
        historyTabsContainer.setVisibility(!(historyTabsVisibility > 0f) && historyTabsAnimator == null ? View.GONE : View.VISIBLE);
        historyTabsContainer.setAlpha(historyTabsVisibility);
        LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) historyTabsContainer.getLayoutParams();
        // Height and negative bottom margin scale together with visibility. For example, if dp(52)
        // is 156 px and dp(6) is 18 px, then at 0.5 the height is 78 and the margin is -9.
        layoutParams.height = Math.round(AndroidUtilities.dp(52) * historyTabsVisibility);
        layoutParams.bottomMargin = -Math.round(AndroidUtilities.dp(6) * historyTabsVisibility);
        historyTabsContainer.setLayoutParams(layoutParams);
    }

    public final void cancelHistoryTabsAnimation() {
        ValueAnimator animator = historyTabsAnimator;
        if (animator == null) {
            return;
        }
        // Cleared before cancel() so that onAnimationEnd, which cancel() triggers, sees a
        // different animator and returns without snapping to its target.
        historyTabsAnimator = null;
        animator.cancel();
    }

    public final boolean shouldShowLearnCells() {
        // Learn cells replace the history only when there are no collectibles and the transaction
        // list has finished loading to its end with nothing in it.
        return !hasCollectibles && transactionsList != null && transactionsList.allTransactions.isEmpty()
                && !transactionsList.isLoading() && transactionsList.isEndReached();
    }

    public final void updateHistory(boolean animated) {
        final boolean shouldShowLearnCells = shouldShowLearnCells();
        // The main list is rebuilt only when the learn-cell mode changes, and is then pinned to
        // the top.
        if (listView != null && showingLearnCells != shouldShowLearnCells) {
            showingLearnCells = shouldShowLearnCells;
            listView.stopScroll();
            for (UniversalRecyclerView list : historyLists) {
                if (list != null) {
                    list.stopScroll();
                }
            }
            listView.adapter.update(false);
            listView.layoutManager.scrollToPositionWithOffset(0, 0);
            // Posted so the balance position is measured after the rebuilt list lays out.
            listView.post(this::updateBalancePosition);
        }
        if (!shouldShowLearnCells) {
            for (UniversalRecyclerView list : historyLists) {
                if (list != null) {
                    updateHistoryPage(list, animated);
                }
            }
            if (historyLayout != null) {
                // Posted so the paging checks read visible positions after the adapters have
                // updated.
                historyLayout.post(this::loadMoreTransactions);
                historyLayout.post(this::loadMoreNfts);
            }
        }
    }

    public final void updateHistoryPage(UniversalRecyclerView list, boolean animated) {
        // Read before the update. A list that was at the top is kept pinned there so rows inserted
        // above stay visible.
        final boolean wasScrolled = list.canScrollVertically(-1);
        list.adapter.update(animated);
        list.invalidateItemDecorations();
        if (!wasScrolled) {
            list.layoutManager.scrollToPositionWithOffset(0, 0);
        }
    }

    public final void loadMoreTransactions() {
        UniversalRecyclerView list = historyLists[0];
        if (list == null || !list.isAttachedToWindow()) {
            return;
        }
        if (transactionsList != null && !transactionsList.isLoading() && !transactionsList.isEndReached()
                && list.layoutManager.findLastVisibleItemPosition() >= list.adapter.getItemCount() - 3) {
            transactionsList.load();
        }
    }

    public final void loadMoreNfts() {
        UniversalRecyclerView list = historyLists[1];
        if (tab != 1 || list == null || !list.isAttachedToWindow()) {
            return;
        }
        // Collectibles are not paged again once the list reports an error, and only while tab 1 is
        // selected.
        if (nftsList != null && !nftsList.isLoading() && !nftsList.isEndReached() && nftsList.getError() == null
                && list.layoutManager.findLastVisibleItemPosition() >= list.adapter.getItemCount() - 3) {
            nftsList.load();
        }
    }

    public final boolean hasAttachedHistoryPager() {
        // Learn cells replace the pager, so no history list is current then.
        if (showingLearnCells || historyLayout == null || !historyLayout.isAttachedToWindow()) {
            return false;
        }
        // the history pager is hosted by the last row of the main list
        ViewParent parent = historyLayout.getParent();
        // The pager counts as attached only while its parent is the view of the main list's last
        // row.
        return parent == listView.layoutManager.findViewByPosition(listView.adapter.getItemCount() - 1);
    }

    public final UniversalRecyclerView getCurrentHistoryList() {
        if (!hasAttachedHistoryPager()) {
            return null;
        }
        View view = historyPager == null ? null : historyPager.getCurrentView();
        if (view instanceof UniversalRecyclerView) {
            return (UniversalRecyclerView) view;
        }
        return null;
    }

    @Override
    public void onBeginSlide() {
        // Scrolling and header snapping are stopped before a swipe-back so they do not fight the
        // slide.
        if (headerSnapHelper != null) {
            headerSnapHelper.cancelGesture();
        }
        if (listView != null) {
            listView.stopScroll();
        }
        UniversalRecyclerView currentHistoryList = getCurrentHistoryList();
        if (currentHistoryList != null) {
            currentHistoryList.stopScroll();
        }
        super.onBeginSlide();
    }

    public final void openWalletQrScanner() {
        if (getParentActivity() == null || scanOverlay != null || scanItem == null) {
            return;
        }
        // Request code 44 must match the check in onRequestPermissionsResultFragment.
        if (getParentActivity().checkSelfPermission("android.permission.CAMERA") != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{"android.permission.CAMERA"}, 44);
            return;
        }
        // The first callback filters which scanned text is accepted, the second handles it, and
        // the third clears the field when the overlay closes so it can be opened again.
        scanOverlay = QrScanOverlay.open(this, scanItem,
                text -> isWalletQrLink(walletQrUri(text)),
                text -> {
                    Uri uri = walletQrUri(text);
                    String username = walletQrUsername(uri);
                    if (username != null) {
                        resolveWalletQrUser(currentAccount, username, user -> {
                            // The lookup is asynchronous and the fragment may have been closed by
                            // the time it answers.
                            if (isFinished) {
                                return;
                            }
                            if (user == null) {
                                showInvalidWalletQr();
                                return;
                            }
                            presentFragment(new WalletSendEnterAmount(user));
                        });
                        return;
                    }
                    // Links without a username, such as ton:, tc: or sendgrams, are handed to
                    // LinkManager, and anything it does not handle is reported as invalid.
                    if (getParentActivity() instanceof LaunchActivity
                            && new LinkManager((LaunchActivity) getParentActivity(), currentAccount, null, false).handle(uri)) {
                        return;
                    }
                    showInvalidWalletQr();
                },
                () -> scanOverlay = null);
    }

    public static boolean isTelegramHost(String host) {
        return host != null && (
            "t.me".equalsIgnoreCase(host) ||
                "telegram.me".equalsIgnoreCase(host) ||
                "telegram.dog".equalsIgnoreCase(host)
        );
    }

    public static Uri walletQrUri(String text) {
        Uri uri = Uri.parse(text.trim());
        if (uri.getScheme() == null) {
            uri = Uri.parse("https://" + text.trim());
            if (!isTelegramHost(uri.getHost())) {
                uri = Uri.parse(text.trim());
            }
        }
        return uri;
    }

    public static boolean isWalletQrLink(Uri uri) {
        String scheme = uri.getScheme();
        if ("ton".equalsIgnoreCase(scheme) || "tc".equalsIgnoreCase(scheme)) {
            return true;
        }
        if (!("https".equalsIgnoreCase(scheme) || "http".equalsIgnoreCase(scheme)) || !isTelegramHost(uri.getHost())) {
            return false;
        }
        List<String> path = uri.getPathSegments();
        // Beyond ton: and tc:, only a single-segment path on a Telegram host is accepted: either
        // sendgrams or a valid username.
        return path.size() == 1 && ("sendgrams".equalsIgnoreCase(path.get(0)) || walletQrUsername(uri) != null);
    }

    public static String walletQrUsername(Uri uri) {
        if (!isTelegramHost(uri.getHost())) {
            return null;
        }
        List<String> path = uri.getPathSegments();
        if (path.size() != 1) {
            return null;
        }
        String username = path.get(0);
        // A username is a letter followed by 3 to 31 letters, digits or underscores, so 4 to 32
        // characters in total. "sendgrams" is excluded because it names the send link.
        if ("sendgrams".equalsIgnoreCase(username) || !username.matches("[a-zA-Z][a-zA-Z0-9_]{3,31}")) {
            return null;
        }
        return username;
    }

    public static void resolveWalletQrUser(int accountNum, String username, Utilities.Callback<TLRPC.User> onDone) {
        MessagesController.getInstance(accountNum).getUserNameResolver().resolve(username, resolvedDialogId -> {
            // Only positive ids other than Long.MAX_VALUE are looked up as users. Anything else
            // reaches onDone as null.
            TLRPC.User resolvedUser = resolvedDialogId != null && resolvedDialogId > 0 && resolvedDialogId != Long.MAX_VALUE ? MessagesController.getInstance(accountNum).getUser(resolvedDialogId) : null;
            onDone.run(resolvedUser);
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        // The scanner is torn down whenever the fragment pauses.
        destroyScanOverlay();
    }

    public final void destroyScanOverlay() {
        if (scanOverlay != null) {
            scanOverlay.destroy();
            // Removed from its parent and cleared so openWalletQrScanner can create a new one.
            AndroidUtilities.removeFromParent(scanOverlay);
            scanOverlay = null;
        }
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode == 44) {
            if (getParentActivity() == null) {
                return;
            }
            // An empty result array is treated as a denial.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                openWalletQrScanner();
            } else {
                new AlertDialog.Builder(getParentActivity())
                        .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
                        .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                            // The settings screen may not open on every device. The failure is
                            // logged rather than thrown.
                            try {
                                Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                                intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                                getParentActivity().startActivity(intent);
                            } catch (Exception e) {
                                FileLog.e(e);
                            }
                        })
                        .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
                        .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                        .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
                        .show();
            }
        }
    }

    public final void showInvalidWalletQr() {
        // Posted to the UI thread because the resolver callback can also call this.
        AndroidUtilities.runOnUIThread(() -> {
            BulletinFactory.of(this)
                    .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred))
                    .show();
        });
    }

    public final void attachBalanceOverlay() {
        if (balanceOverlay == null) {
            return;
        }
        if (actionBar == null || !(actionBar.getParent() instanceof ViewGroup)) {
            return;
        }
        ViewGroup window = (ViewGroup) actionBar.getParent();
        // Clipping is disabled on the action bar's parent so the overlay can draw outside the
        // action bar's bounds.
        window.setClipChildren(false);
        window.setClipToPadding(false);
        if (balanceOverlay.getParent() != actionBar) {
            AndroidUtilities.removeFromParent(balanceOverlay);
            actionBar.addView(balanceOverlay, LayoutHelper.createFrame(
                LayoutHelper.MATCH_PARENT,
                LayoutHelper.MATCH_PARENT
            ));
        }
        // The order matters: the overlay goes on top inside the action bar, then the action bar
        // goes on top in its parent.
        balanceOverlay.bringToFront();
        actionBar.bringToFront();
        balanceOverlay.post(this::updateBalancePosition);
    }

    public final void updateTermsVisibility() {
        if (tosText == null || listView == null) {
            return;
        }
        // The terms text shows only with learn cells and when the list cannot scroll further down.
        final boolean shouldShow = showingLearnCells && !listView.canScrollVertically(1);
        if (termsVisible == shouldShow) {
            return;
        }
        termsVisible = shouldShow;
        // Any running fade is cancelled. Hiding is immediate, and only showing animates.
        tosText.animate().cancel();
        if (shouldShow) {
            tosText.setVisibility(View.VISIBLE);
            tosText.animate().alpha(1f).setDuration(180).setInterpolator(CubicBezierInterpolator.EASE_OUT).start();
        } else {
            tosText.setAlpha(0f);
            tosText.setVisibility(View.INVISIBLE);
        }
    }
}
