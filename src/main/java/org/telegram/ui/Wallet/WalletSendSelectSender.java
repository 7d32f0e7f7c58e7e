/*
 * Lets the user pick who receives a send, either grams or, once setCollectible has been called, a
 * collectible. The single-line field accepts a raw address, a domain or a name or username, and
 * every edit goes through scheduleSearch. That method sets validAddress directly for an address,
 * resolves a domain through GramWalletDns after a 300 ms debounce, or builds user matches from
 * local dialogs and then the server search. fillItems turns the shared state (validAddress,
 * recipientDomain, searchLoading, searchUsers, recentUsers and hints) into list rows, and searchId
 * marks the current query so late callbacks can drop themselves. Paste, QR scan, list taps and the
 * continue button all end in selectRecipient, which opens the amount screen or, for a collectible,
 * runs resolve, emulate, sheet and send.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;
import static org.telegram.messenger.LocaleController.formatString;
import static org.telegram.messenger.LocaleController.getString;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.ActionBar.ThemeBind;
import org.telegram.ui.Adapters.DialogsSearchAdapter;
import org.telegram.ui.Adapters.SearchAdapterHelper;
import org.telegram.ui.Cells.ProfileSearchCell;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ChatAttachAlertAudioLayout;
import org.telegram.ui.Components.CombinedDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalFragment;
import org.telegram.ui.GradientClip;
import org.telegram.ui.QrShare.QrScanOverlay;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

public class WalletSendSelectSender extends UniversalFragment {

    /**
     * Selectable users from the recent-search store, filled by loadRecentUsers. They are shown
     * after hints only while the query is empty, and ids already added from hints are skipped.
     */
    public final ArrayList<TLRPC.User> recentUsers = new ArrayList<>();
    /**
     * Rebuilt for the current query by rebuildSearchUsers and emptied on every text change, so
     * results from an earlier query are never shown under a new one.
     */
    public final ArrayList<TLRPC.User> searchUsers = new ArrayList<>();

    public EditTextBoldCursor recipientEdit;
    public TextView pasteButton;
    public ImageView scanButton;
    public FrameLayout recipientRow;
    public FrameLayout addressResult;
    public TextView addressResultTitle;
    public TextView addressResultSubtitle;
    public ImageView addressResultAvatar;
    public Drawable addressResultCircle;

    public FrameLayout buttonContainer;
    public ButtonWithCounterView continueButton;

    public SearchAdapterHelper searchAdapterHelper;
    public Runnable searchRunnable;
    /**
     * Generation counter, incremented once per scheduleSearch. Each async callback captures the id
     * it started with and returns early when that no longer equals searchId.
     */
    public int searchId;
    /**
     * True while a non-empty, non-address query is waiting for the server search or DNS. fillItems
     * shows flicker placeholders while it is set and the "no results" view only after it clears.
     */
    public boolean searchLoading;
    /**
     * Non-zero while a DNS resolve is in flight. It is cancelled and reset by the next
     * scheduleSearch and cancelled in onFragmentDestroy.
     */
    public int dnsRequestId;
    /**
     * Normalized domain when the query is not a valid address, otherwise null. When non-null, user
     * search is skipped and the address row is titled with this domain.
     */
    public String recipientDomain;
    /**
     * Address that continue and the address row act on: either the typed query itself or the DNS
     * result in user-friendly form. A null value disables continue.
     */
    public String validAddress;
    /**
     * Wallet address captured in setCollectible. Each step of the collectible flow compares it
     * with the wallet's current address and aborts with "WALLET_CHANGED" if the two differ.
     */
    public String sourceAddress;
    public TL_wallet.nftItem collectible;
    /**
     * Guard that blocks a second collectible flow while one is resolving, emulating or showing its
     * sheet. It is cleared on every failure path and by the sheet's closing callback.
     */
    public boolean selectingRecipient;

    public boolean destroyed;
    public int keyboardInset;
    public int bottomInset;
    public int lastButtonContainerColor;
    /**
     * Translation last animated for the button container, so a new animation starts only when the
     * keyboard offset really changes.
     */
    public int lastBottom;
    /**
     * All three start true. The first non-animated updateRecipientButtons call reapplies them
     * regardless, so these defaults only matter before that call.
     */
    public boolean pasteButtonVisible = true, scanButtonVisible = true, clipboardHasData = true;
    /**
     * Canceller returned by emulateSendNFT. It is cleared when emulation reports back and run in
     * onFragmentDestroy if emulation is still pending.
     */
    public Runnable cancelEmulation;

    public QrScanOverlay scanOverlay;

    public ClipboardManager clipboardManager;
    /**
     * Registered only between onResume and onPause, so clipboard changes update the paste button
     * while the screen is active.
     */
    public final ClipboardManager.OnPrimaryClipChangedListener clipboardListener =
            () -> refreshClipboard(true);

    /**
     * Put into the field in createView, where the text watcher immediately runs scheduleSearch on
     * it.
     */
    public final String initialRecipient;

    public WalletSendSelectSender() {
        this(null);
    }

    public WalletSendSelectSender(String initialRecipient) {
        this.initialRecipient = initialRecipient;
    }

    /**
     * Switches to collectible mode, which changes getTitle and makes selectRecipient run the NFT
     * transfer flow instead of opening the amount screen. It also snapshots the wallet address
     * that later steps check against.
     */
    public WalletSendSelectSender setCollectible(TL_wallet.nftItem collectible) {
        this.collectible = collectible;
        this.sourceAddress = GramWallet.getInstance(currentAccount).getAddress();
        return this;
    }

    @Override
    public void onFragmentDestroy() {
        // Set first so every callback still in flight returns early. The rest cancels animations,
        // the DNS request, the pending debounced search and any NFT emulation.
        destroyed = true;
        destroyScanOverlay();
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        if (pasteButton != null) {
            pasteButton.animate().cancel();
        }
        if (scanButton != null) {
            scanButton.animate().cancel();
        }
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
        }
        if (buttonContainer != null) {
            buttonContainer.animate().cancel();
        }
        getNotificationCenter().removeObserver(hintsObserver, NotificationCenter.reloadHints);
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
        }
        if (cancelEmulation != null) {
            cancelEmulation.run();
        }
        super.onFragmentDestroy();
    }

    @Override
    public void onThemeColorsChanged() {
        super.onThemeColorsChanged();
        try {
            // The background is a top-to-bottom gradient from transparent to the window color, so
            // list content fades out under the button. It is recolored only when the theme color
            // actually changes.
            if (buttonContainer != null && buttonContainer.getBackground() instanceof GradientDrawable) {
                int gradientColor = getThemedColor(Theme.key_windowBackgroundGray);
                if (gradientColor != lastButtonContainerColor) {
                    lastButtonContainerColor = gradientColor;
                    ((GradientDrawable) buttonContainer.getBackground()).setColors(new int[] {
                            Theme.multAlpha(gradientColor, 0f), gradientColor, gradientColor
                    });
                }
            }
            // The address row's avatar circle keeps its own color, so it is retinted here and the
            // avatar invalidated to redraw it.
            if (addressResultCircle != null) {
                Theme.setDrawableColor(addressResultCircle, getThemedColor(Theme.key_featuredStickers_addButton));
                if (addressResultAvatar != null) {
                    addressResultAvatar.invalidate();
                }
            }
        } catch (Exception e) {
            FileLog.e(e);
        }
    }

    /**
     * Rebuilds the list when hints reload, because with an empty query fillItems lists hint users
     * first.
     */
    public final NotificationCenter.NotificationCenterDelegate hintsObserver = (id, account, args) -> {
        if (!destroyed && listView != null) {
            listView.adapter.update(true);
        }
    };

    @Override
    public CharSequence getTitle() {
        return getString(collectible == null ? R.string.WalletSendGrams : R.string.WalletTransferCollectible);
    }

    @Override
    public View createView(Context context) {
        // Order matters here. recipientRow must exist before any fillItems call, which returns
        // early without it. searchAdapterHelper must exist before initialRecipient is set, because
        // the text watcher calls scheduleSearch, which uses it.
        fragmentView = super.createView(context);
        actionBar.setAdaptiveBackground(listView);
        listView.setSections();
        // The 68 dp bottom padding equals the button container's height, so the last row can
        // scroll clear of the floating button. updateBottomLayout later adds the insets to it.
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(68));
        listView.setClipToPadding(false);
        listView.adapter.setApplyBackground(false);
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                // The keyboard is hidden only when the user drags the list, not when adapter
                // updates scroll it.
                if (listView.scrollingByUser) {
                    AndroidUtilities.hideKeyboard(recipientEdit);
                }
            }
        });

        recipientRow = createRecipientRow(context);

        searchAdapterHelper = new SearchAdapterHelper(true);
        searchAdapterHelper.setDelegate(new SearchAdapterHelper.SearchAdapterHelperDelegate() {
            @Override
            public void onDataSetChanged(int searchId) {
                // Late results from an older query are ignored. Matches are rebuilt from the
                // field's current trimmed text.
                if (!destroyed && searchId == WalletSendSelectSender.this.searchId) {
                    rebuildSearchUsers(recipientEdit.getText().toString().trim());
                }
            }
        });

        getNotificationCenter().addWeakObserver(hintsObserver, NotificationCenter.reloadHints);
        // Requests hint loading. hintsObserver refreshes the list when reloadHints fires.
        MediaDataController.getInstance(currentAccount).loadHints(true);
        loadRecentUsers();

        if (!TextUtils.isEmpty(initialRecipient)) {
            // Setting the text goes through the text watcher, which starts the search.
            // continueButton does not exist yet, so updateContinueButton is called again once it
            // is built.
            recipientEdit.setText(initialRecipient);
            recipientEdit.setSelection(recipientEdit.length());
        }

        buttonContainer = new FrameLayout(context);
        buttonContainer.setPadding(dp(14), dp(10), dp(14), dp(10));
        int bg = getThemedColor(Theme.key_windowBackgroundGray);
        buttonContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                Theme.multAlpha(bg, 0f), bg, bg
        }));

        continueButton = new ButtonWithCounterView(context, getResourceProvider()).setRound();
        continueButton.setText(getString(R.string.WalletContinue));
        continueButton.setEnabled(false);
        continueButton.setOnClickListener(v -> {
            // Continue is enabled only when validAddress is set, and this null check also covers a
            // click that races with a new query clearing it.
            if (validAddress == null) {
                return;
            }
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, validAddress);
        });
        updateContinueButton();

        buttonContainer.addView(continueButton, LayoutHelper.createFrame(-1, 48, Gravity.FILL));
        ((FrameLayout) fragmentView).addView(buttonContainer, LayoutHelper.createFrame(-1, 68, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
        // Applies any insets already received, now that buttonContainer has layout params to
        // resize.
        updateBottomLayout();

        listView.adapter.update(false);
        return fragmentView;
    }

    public final FrameLayout createRecipientRow(Context context) {
        // The clipboard is checked again whenever the window regains focus, since its contents may
        // have changed while another window had focus.
        FrameLayout row = new FrameLayout(context) {
            @Override
            public void onWindowFocusChanged(boolean hasWindowFocus) {
                super.onWindowFocusChanged(hasWindowFocus);
                if (hasWindowFocus) {
                    refreshClipboard(true);
                }
            }
        };

        // Kept in a field so onResume and onPause can add and remove clipboardListener.
        clipboardManager = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);

        recipientEdit = new EditTextBoldCursor(context) {
            public final GradientClip gradientClip = new GradientClip();
            @Override
            public void onDraw(Canvas canvas) {
                // With no text, the hint is drawn without the offscreen layer or edge fades.
                if (length() == 0) {
                    super.onDraw(canvas);
                    return;
                }
                // The layer is offset by getScrollX so the fades follow the visible part of a
                // horizontally scrolled single-line field. The gradients are drawn into this layer
                // and composited at restore.
                canvas.saveLayerAlpha(getScrollX(), 0, getScrollX() + getWidth(), getHeight(), 0xFF, Canvas.ALL_SAVE_FLAG);
                super.onDraw(canvas);

                // fade out the text at both horizontal edges
                RectF rect = AndroidUtilities.rectTmp;
                rect.set(getScrollX(), 0, getScrollX() + dp(12), getHeight());
                gradientClip.draw(canvas, rect, 0, 1f);

                rect.set(getScrollX() + getWidth() - dp(12), 0, getScrollX() + getWidth(), getHeight());
                gradientClip.draw(canvas, rect, 2, 1f);

                canvas.restore();
            }
        };
        ThemeBind.textColor(recipientEdit, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        ThemeBind.hintTextColor(recipientEdit, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteHintText, 0.72f), getResourceProvider());
        recipientEdit.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        recipientEdit.setHint(getString(R.string.WalletAddressOrName));
        recipientEdit.setSingleLine(true);
        recipientEdit.setBackground(null);
        // The 12 dp side padding matches the 12 dp fade width, so text at rest stays clear of the
        // fades.
        recipientEdit.setPadding(dp(12), 0, dp(12), 0);
        recipientEdit.setClipToPadding(true);
        recipientEdit.setCursorWidth(1.5f);
        recipientEdit.setGravity(Gravity.CENTER_VERTICAL);
        recipientEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        recipientEdit.setImeOptions(EditorInfo.IME_ACTION_NEXT | EditorInfo.IME_FLAG_NO_FULLSCREEN);
        // The 52 dp right margin is only a starting value. updateRecipientButtons sets it to 128,
        // 60 or 8 dp depending on which buttons are shown.
        row.addView(recipientEdit, LayoutHelper.createFrame(-1, LayoutHelper.MATCH_PARENT, Gravity.FILL, 8, 0, 52, 0));

        pasteButton = new TextView(context);
        pasteButton.setText(getString(R.string.WalletPaste));
        ThemeBind.textColor(pasteButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider());
        pasteButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        pasteButton.setTypeface(AndroidUtilities.bold());
        pasteButton.setGravity(Gravity.CENTER);
        int pasteBackground = Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.1f);
        ThemeBind.selectorBackground(pasteButton, Theme.createSimpleSelectorRoundRectDrawable(
                dp(16), pasteBackground, Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.18f)
        ), ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.1f), ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.18f), getResourceProvider());
        pasteButton.setOnClickListener(v -> pasteRecipient());
        ScaleStateListAnimator.apply(pasteButton, .04f, 1.2f);
        // 62 dp from the right edge places paste just left of the 32 dp scan button, which sits 20
        // dp from the edge.
        row.addView(pasteButton, LayoutHelper.createFrame(58, 32, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 62, 0));

        recipientEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Cleared right away so old matches disappear while the new query waits on its
                // debounce.
                searchUsers.clear();
                scheduleSearch(s.toString().trim());
                updateRecipientButtons(true);
            }
        });

        scanButton = new ImageView(context);
        scanButton.setScaleType(ImageView.ScaleType.CENTER);
        scanButton.setImageResource(R.drawable.scan_qr);
        ThemeBind.colorFilter(scanButton, Theme.key_windowBackgroundWhiteBlueText, getResourceProvider(), PorterDuff.Mode.SRC_IN);
        ThemeBind.selectorBackground(scanButton, Theme.createSelectorDrawable(
                Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlueText), 0.12f)
        ), null, ThemeBind.multAlpha(Theme.key_windowBackgroundWhiteBlueText, 0.12f), getResourceProvider());
        scanButton.setContentDescription(getString(R.string.WalletScanQRCode));
        scanButton.setOnClickListener(v -> openWalletQrScanner());
        row.addView(scanButton, LayoutHelper.createFrame(32, 40, Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, 20, 0));

        // recipientEdit and scanButton both exist by now, so this sets the initial button
        // visibility and field margin without animation.
        refreshClipboard(false);
        return row;
    }

    @Override
    public void onResume() {
        super.onResume();
        if (clipboardManager != null) {
            // Removed before adding so a resume without a matching pause never registers the
            // listener twice.
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
            clipboardManager.addPrimaryClipChangedListener(clipboardListener);
        }
        refreshClipboard(true);
    }

    @Override
    public void onPause() {
        if (clipboardManager != null) {
            clipboardManager.removePrimaryClipChangedListener(clipboardListener);
        }
        // Closing the scanner on pause means a resumed screen never shows a stale camera overlay.
        destroyScanOverlay();
        super.onPause();
    }

    public final void refreshClipboard(boolean animated) {
        // Clipboard or focus events can arrive before the row is built or after destroy, so these
        // return without touching views.
        if (destroyed || recipientEdit == null || scanButton == null) {
            return;
        }
        clipboardHasData = clipboardManager != null && clipboardManager.hasPrimaryClip();
        updateRecipientButtons(animated);
    }

    public final void setPasteButtonVisible(boolean visible, boolean animated) {
        // An animated call with no change is skipped. A non-animated call always reapplies the
        // state, which is how the first sync forces the views to match the flags.
        if (pasteButtonVisible == visible && animated) {
            return;
        }
        pasteButtonVisible = visible;
        animateRecipientButton(pasteButton, visible, animated);
    }

    public final void updateRecipientButtons(boolean animated) {
        if (scanButton == null) {
            return;
        }
        // Paste shows only when the field is empty and the clipboard has data. Scan shows whenever
        // the field is empty, so paste being visible implies scan is visible.
        boolean empty = recipientEdit.length() == 0;
        setPasteButtonVisible(empty && clipboardHasData, animated);
        if (scanButtonVisible != empty || !animated) {
            scanButtonVisible = empty;
            animateRecipientButton(scanButton, empty, animated);
        }
        FrameLayout.LayoutParams recipientParams = (FrameLayout.LayoutParams) recipientEdit.getLayoutParams();
        // Example: an empty field with clipboard data gives 128 dp (room for both buttons), an
        // empty field without data gives 60 dp (scan only), and any typed text gives 8 dp.
        int targetEndPadding = dp(pasteButtonVisible ? 128 : scanButtonVisible ? 60 : 8);
        if (recipientParams.rightMargin != targetEndPadding) {
            recipientParams.rightMargin = targetEndPadding;
            recipientEdit.setLayoutParams(recipientParams);
        }
    }

    public final void animateRecipientButton(View button, boolean visible, boolean animated) {
        button.animate().cancel();
        // Enabled state switches at once, so a button fading out can't be tapped. Visibility
        // becomes GONE only after the fade ends.
        button.setEnabled(visible);
        float targetAlpha = visible ? 1f : 0f;
        float targetScale = visible ? 1f : 0.5f;
        if (!animated) {
            button.setAlpha(targetAlpha);
            button.setScaleX(targetScale);
            button.setScaleY(targetScale);
            button.setVisibility(visible ? View.VISIBLE : View.GONE);
            return;
        }
        button.setVisibility(View.VISIBLE);
        button.animate().alpha(targetAlpha).scaleX(targetScale).scaleY(targetScale)
                .setDuration(320).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                .withEndAction(() -> button.setVisibility(visible ? View.VISIBLE : View.GONE))
                .start();
    }

    private void openWalletQrScanner() {
        // Does nothing without an activity, while an overlay is already open, or before the row
        // exists.
        if (getParentActivity() == null || scanOverlay != null || scanButton == null) {
            return;
        }
        AndroidUtilities.hideKeyboard(recipientEdit);
        if (getParentActivity().checkSelfPermission(android.Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The request code 44 is matched in onRequestPermissionsResultFragment, which reopens
            // the scanner when access is granted.
            getParentActivity().requestPermissions(new String[] { android.Manifest.permission.CAMERA }, 44);
            return;
        }
        // The first callback accepts content only if scannedRecipient can parse it, the second
        // acts on accepted content, and the third clears the field holding the overlay when it
        // closes.
        scanOverlay = QrScanOverlay.open(this, scanButton, content -> scannedRecipient(content) != null,
                content -> {
                    String recipient = scannedRecipient(content);
                    if (isFinished || recipientEdit == null || recipient == null) {
                        return;
                    }
                    // An "@" result is a username. It is resolved to a user asynchronously and
                    // goes straight to selectRecipient without filling the field, and a failed
                    // lookup shows the error bulletin.
                    if (recipient.startsWith("@")) {
                        WalletActivity.resolveWalletQrUser(currentAccount, recipient.substring(1), user -> {
                            if (isFinished || recipientEdit == null) {
                                return;
                            }
                            if (user == null) {
                                showInvalidWalletQr();
                                return;
                            }
                            AndroidUtilities.hideKeyboard(recipientEdit);
                            selectRecipient(user, null);
                        });
                        return;
                    }
                    // The address is written into the field first, so the text watcher sets
                    // validAddress and selectRecipient's domain check compares against the current
                    // value.
                    recipientEdit.setText(recipient);
                    recipientEdit.setSelection(recipientEdit.length());
                    AndroidUtilities.hideKeyboard(recipientEdit);
                    selectRecipient(null, recipient);
                },
                () -> scanOverlay = null);
    }

    public static String scannedRecipient(String content) {
        Uri uri = WalletActivity.walletQrUri(content);
        if ("ton".equalsIgnoreCase(uri.getScheme())) {
            if ("transfer".equalsIgnoreCase(uri.getAuthority()) && uri.getPathSegments().size() == 1) {
                String address = uri.getPathSegments().get(0);
                return WalletEngine2.isValidRecipientAddress(address) ? address : null;
            }
            return null;
        }
        if (!WalletActivity.isWalletQrLink(uri)) {
            return null;
        }
        String username = WalletActivity.walletQrUsername(uri);
        if (username != null) {
            return "@" + username;
        }
        String to = uri.getQueryParameter("to");
        if (TextUtils.isEmpty(to)) {
            return null;
        }
        // Any 1–32 character value made only of letters, digits and underscores is treated as a
        // username before address validation is tried.
        if (to.startsWith("@") || to.matches("[a-zA-Z0-9_]{1,32}")) {
            if (to.startsWith("@")) {
                to = to.substring(1);
            }
            return TextUtils.isEmpty(to) ? null : "@" + to;
        }
        return WalletEngine2.isValidRecipientAddress(to) ? to : null;
    }

    private void destroyScanOverlay() {
        // Destroys the overlay and detaches it from its parent, then clears the field so
        // openWalletQrScanner can open a new one.
        if (scanOverlay != null) {
            scanOverlay.destroy();
            AndroidUtilities.removeFromParent(scanOverlay);
            scanOverlay = null;
        }
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        // While the scanner is shown, back closes the scanner (only when the press is actually
        // invoked) and returns false so the fragment itself stays.
        if (scanOverlay != null) {
            if (invoked) {
                scanOverlay.close();
            }
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResultFragment(requestCode, permissions, grantResults);
        // Ignores results for other request codes, or when the activity is gone.
        if (requestCode != 44 || getParentActivity() == null) {
            return;
        }
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openWalletQrScanner();
            return;
        }
        // On denial, a dialog offers to open this app's system settings page, where camera access
        // can be granted.
        new AlertDialog.Builder(getParentActivity())
                .setMessage(AndroidUtilities.replaceTags(getString(R.string.QRCodePermissionNoCameraWithHint)))
                .setPositiveButton(getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                    try {
                        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                        intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                        getParentActivity().startActivity(intent);
                    } catch (Exception e) {
                        FileLog.e(e);
                    }
                })
                .setNegativeButton(getString(R.string.ContactsPermissionAlertNotNow), null)
                .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
                .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
                .show();
    }

    private void showInvalidWalletQr() {
        // Called from the username-resolve callback and queued onto the UI thread before showing
        // the bulletin.
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.of(this).createSimpleBulletin(getString(R.string.ScanQrCode), getString(R.string.ErrorOccurred)).show());
    }

    public final void loadRecentUsers() {
        // Cleared both before and inside the callback, so the list never mixes results from two
        // loads.
        recentUsers.clear();
        DialogsSearchAdapter.loadRecentSearch(currentAccount, 0, (hasRecent, arrayList) -> {
            if (destroyed) {
                return;
            }
            recentUsers.clear();
            for (DialogsSearchAdapter.RecentSearchObject object : hasRecent) {
                // Only user entries that pass isSelectableUser are kept. Other recent-search
                // objects are ignored.
                if (object.object instanceof TLRPC.User && isSelectableUser((TLRPC.User) object.object)) {
                    recentUsers.add((TLRPC.User) object.object);
                }
            }
            if (listView != null) {
                listView.adapter.update(true);
            }
        });
    }

    public final boolean isSelectableUser(TLRPC.User user) {
        // Null, bots, the own account, deleted users and service ids are all rejected, so none of
        // them can be offered as a recipient.
        return user != null && !user.bot && !user.self && !UserObject.isDeleted(user) && !UserObject.isService(user.id);
    }

    /**
     * Runs on every text change. It cancels the pending debounce and DNS request, classifies the
     * query and bumps searchId. Then it takes one of three paths: an empty query or valid address
     * needs no search, a domain is resolved by DNS after 300 ms, and anything else gets local
     * matches at once and a server search after 300 ms.
     */
    public final void scheduleSearch(String query) {
        if (searchRunnable != null) {
            AndroidUtilities.cancelRunOnUIThread(searchRunnable);
            searchRunnable = null;
        }
        if (dnsRequestId != 0) {
            getConnectionsManager().cancelRequest(dnsRequestId, true);
            dnsRequestId = 0;
        }

        validAddress = isValidAddress(query) ? query : null;
        recipientDomain = validAddress == null ? GramWalletDns.normalizeDomain(query) : null;
        int id = ++searchId;
        // Loading applies to both the DNS path and the user-search path, and never to an empty
        // query or a valid address.
        searchLoading = !TextUtils.isEmpty(query) && validAddress == null;
        // Issued with a null query under the new id on every change, ahead of the real query sent
        // from the debounced runnable.
        searchAdapterHelper.queryServerSearch(null, true, false, false, false, false, 0, false, 0, id);

        updateContinueButton();
        if (TextUtils.isEmpty(query) || validAddress != null || recipientDomain != null) {
            searchUsers.clear();
            listView.adapter.update(true);
            if (recipientDomain != null) {
                searchRunnable = () -> {
                    searchRunnable = null;
                    dnsRequestId = GramWalletDns.resolve(currentAccount, recipientDomain, result -> {
                        // A newer query or destroy makes this result stale, so it is dropped
                        // without touching state.
                        if (destroyed || id != searchId) {
                            return;
                        }
                        dnsRequestId = 0;
                        searchLoading = false;
                        // The DNS result is validated before conversion. An invalid or empty
                        // result leaves validAddress null, so continue stays disabled and, with
                        // loading done and no users, fillItems shows the no-results view.
                        validAddress = isValidAddress(result) ? WalletEngine2.toUserFriendlyAddress(result) : null;
                        updateContinueButton();
                        listView.adapter.update(true);
                    });
                };
                AndroidUtilities.runOnUIThread(searchRunnable, 300);
            }
            return;
        }

        // Local matches are shown immediately. The debounced server query later adds global
        // results through the helper delegate.
        rebuildSearchUsers(query);
        searchRunnable = () -> {
            searchRunnable = null;
            searchAdapterHelper.queryServerSearch(query, true, false, false, false, false, 0, false, 0, id, 0, () -> {
                if (!destroyed && id == searchId) {
                    searchLoading = false;
                    listView.adapter.update(true);
                }
            });
        };
        AndroidUtilities.runOnUIThread(searchRunnable, 300);
    }

    /**
     * Matching dialog users come first, then global search users, with a HashSet of ids so nobody
     * appears twice. Global results are not re-filtered by matches. It is called directly and from
     * the helper's delegate whenever server data changes.
     */
    public final void rebuildSearchUsers(String query) {
        searchUsers.clear();
        // Empty queries, addresses and domains have no user results, but the list is still
        // refreshed so old rows disappear.
        if (TextUtils.isEmpty(query) || validAddress != null || recipientDomain != null) {
            if (listView != null) {
                listView.adapter.update(true);
            }
            return;
        }

        String cleanQuery = query.toLowerCase(Locale.ROOT);
        HashSet<Long> ids = new HashSet<>();
        for (TLRPC.Dialog dialog : getMessagesController().dialogsUsersOnly) {
            // Only positive dialog ids are looked up as users. Null users from the cache are
            // filtered out by isSelectableUser.
            if (dialog != null && dialog.id > 0) {
                TLRPC.User user = getMessagesController().getUser(dialog.id);
                if (isSelectableUser(user) && matches(user, cleanQuery) && ids.add(user.id)) {
                    searchUsers.add(user);
                }
            }
        }

        for (TLObject object : searchAdapterHelper.getGlobalSearch()) {
            if (object instanceof TLRPC.User) {
                TLRPC.User user = (TLRPC.User) object;
                if (isSelectableUser(user) && ids.add(user.id)) {
                    searchUsers.add(user);
                }
            }
        }
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Case-insensitive substring match against the display name, then the public username. The
     * caller passes a query already lowercased with Locale.ROOT.
     */
    public final boolean matches(TLRPC.User user, String query) {
        String name = UserObject.getUserName(user);
        if (name != null && name.toLowerCase(Locale.ROOT).contains(query)) {
            return true;
        }
        String username = UserObject.getPublicUsername(user);
        return username != null && username.toLowerCase(Locale.ROOT).contains(query);
    }

    public final void pasteRecipient() {
        // Each failure path (no clip, no items, empty text) clears clipboardHasData and hides the
        // paste button.
        ClipboardManager clipboard = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || !clipboard.hasPrimaryClip()) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        ClipData clip = clipboard.getPrimaryClip();
        if (clip == null || clip.getItemCount() == 0) {
            clipboardHasData = false;
            updateRecipientButtons(true);
            return;
        }
        CharSequence text = clip.getItemAt(0).coerceToText(getContext());
        if (!TextUtils.isEmpty(text)) {
            // Setting the text fires the text watcher, which starts the search and hides the paste
            // and scan buttons.
            recipientEdit.setText(text.toString().trim());
            recipientEdit.setSelection(recipientEdit.length());
        } else {
            clipboardHasData = false;
            updateRecipientButtons(true);
        }
    }

    public final void updateContinueButton() {
        if (continueButton != null) {
            continueButton.setEnabled(validAddress != null);
        }
    }

    public final boolean isValidAddress(String address) {
        return WalletEngine2.isValidRecipientAddress(address);
    }

    @Override
    public void fillItems(ArrayList<UItem> items, UniversalAdapter adapter) {
        // Adapter updates can run before createView has built the row, so nothing is listed until
        // it exists.
        if (recipientRow == null) {
            return;
        }
        items.add(UItem.asSpace(dp(4)));
        adapter.whiteSectionStart();
        items.add(UItem.asHeader(getString(R.string.WalletRecipient)));
        items.add(UItem.asCustom(recipientRow, 50));
        adapter.whiteSectionEnd();

        String trimmedQuery = recipientEdit.getText().toString().trim();
        String query = trimmedQuery.toLowerCase(Locale.ROOT);
        // A valid address takes over the whole result area and the method returns. The title is
        // the domain when the address came from DNS, otherwise the generic address label.
        if (validAddress != null) {
            if (addressResult == null) {
                addressResult = createAddressResult();
            }
            addressResultTitle.setText(recipientDomain == null ? getString(R.string.WalletGramWalletAddress) : recipientDomain);
            addressResultSubtitle.setText(validAddress);
            items.add(UItem.asSpace(dp(12)));
            adapter.whiteSectionStart();
            items.add(UItem.asCustom(addressResult, 60));
            adapter.whiteSectionEnd();
            return;
        }

        ArrayList<TLRPC.User> source;
        // With an empty query, hint users come first and then recent users, with ids already seen
        // skipped.
        if (TextUtils.isEmpty(query)) {
            source = new ArrayList<>();
            HashSet<Long> ids = new HashSet<>();
            for (TLRPC.TL_topPeer peer : MediaDataController.getInstance(currentAccount).hints) {
                TLRPC.User user = getMessagesController().getUser(peer.peer.user_id);
                if (isSelectableUser(user) && ids.add(user.id)) {
                    source.add(user);
                }
            }
            for (TLRPC.User user : recentUsers) {
                if (ids.add(user.id)) {
                    source.add(user);
                }
            }
        } else {
            source = searchUsers;
        }

        int usersShown = 0;
        for (TLRPC.User user : source) {
            // The white section and optional header open on the first user, so an empty result
            // never leaves an empty section.
            if (usersShown == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
                if (TextUtils.isEmpty(query)) {
                    items.add(UItem.asHeader(getString(R.string.Recent)));
                }
            }
            UItem item = UItem.asProfileCell(user);
            if (!TextUtils.isEmpty(query)) {
                // With a query, the name and username are built with the matched part highlighted.
                // They are captured as locals so the bind lambda draws this text instead of the
                // plain profile data.
                CharSequence name = item.text = AndroidUtilities.generateSearchName(user.first_name, user.last_name, trimmedQuery);
                String username = UserObject.getPublicUsername(user);
                if (!TextUtils.isEmpty(username)) {
                    item.subtext = AndroidUtilities.generateSearchName("@" + username, null, "@" + trimmedQuery);
                }
                CharSequence usernameText = item.subtext;
                item.bind = view -> ((ProfileSearchCell) view).setData(user, null,
                        name, usernameText,
                        false, false);
            }
            items.add(item);
            usersShown++;
        }
        if (searchLoading) {
            if (usersShown == 0) {
                items.add(UItem.asSpace(dp(12)));
                adapter.whiteSectionStart();
            }
            // A domain is expected to resolve to one address row, so it gets one placeholder. A
            // user search gets three.
            int placeholders = recipientDomain != null ? 1 : 3;
            for (int a = 0; a < placeholders; a++) {
                // Each placeholder gets a distinct negative id (−1, −2, −3).
                items.add(UItem.asFlicker(-1 - a, 18));
            }
        }
        // Closes whichever section was opened above, either by the first user or by the loading
        // branch.
        if (usersShown > 0 || searchLoading) {
            adapter.whiteSectionEnd();
        }
        // The empty view appears only after loading has finished, with no users and a non-empty
        // query.
        if (!searchLoading && usersShown <= 0 && !TextUtils.isEmpty(query)) {
            items.add(ChatAttachAlertAudioLayout.EmptyView.Factory.as(getString(R.string.SearchEmptyViewTitle), formatString(R.string.WalletSearchNoResults, query)));
        }
    }

    /**
     * Built once, lazily, by fillItems and reused. The title and subtitle views are updated on
     * each fill. Tapping the row behaves like the continue button.
     */
    public final FrameLayout createAddressResult() {
        FrameLayout frameLayout = new FrameLayout(getContext());
        frameLayout.setBackground(Theme.createSelectorDrawable(getThemedColor(Theme.key_listSelector), 2));
        int gravity = LocaleController.isRTL ? Gravity.RIGHT : Gravity.LEFT;

        ImageView imageView = new ImageView(getContext());
        addressResultAvatar = imageView;
        addressResultCircle = Theme.createCircleDrawable(dp(46), getThemedColor(Theme.key_featuredStickers_addButton));
        Drawable iconDrawable = getContext().getResources().getDrawable(R.drawable.menu_gram_24).mutate();
        imageView.setImageDrawable(new CombinedDrawable(addressResultCircle, iconDrawable));
        // Left and right margins are swapped for RTL, so the avatar always sits on the leading
        // side.
        frameLayout.addView(imageView, LayoutHelper.createFrame(46, 46, gravity | Gravity.CENTER_VERTICAL, LocaleController.isRTL ? 0 : 11, 0, LocaleController.isRTL ? 11 : 0, 0));

        addressResultTitle = new TextView(getContext());
        addressResultTitle.setText(getString(R.string.WalletGramWalletAddress));
        addressResultTitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        ThemeBind.textColor(addressResultTitle, Theme.key_windowBackgroundWhiteBlackText, getResourceProvider());
        addressResultTitle.setTypeface(AndroidUtilities.bold());
        addressResultTitle.setSingleLine();
        addressResultTitle.setGravity(gravity);
        frameLayout.addView(addressResultTitle, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 24, Gravity.TOP, LocaleController.isRTL ? 16 : 72, 8, LocaleController.isRTL ? 72 : 16, 0));

        addressResultSubtitle = new TextView(getContext());
        addressResultSubtitle.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        ThemeBind.textColor(addressResultSubtitle, Theme.key_windowBackgroundWhiteGrayText, getResourceProvider());
        addressResultSubtitle.setSingleLine();
        // Middle ellipsizing keeps both the start and end of a long address visible.
        addressResultSubtitle.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        addressResultSubtitle.setGravity(gravity);
        frameLayout.addView(addressResultSubtitle, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 22, Gravity.TOP, LocaleController.isRTL ? 16 : 72, 32, LocaleController.isRTL ? 72 : 16, 0));

        frameLayout.setOnClickListener(v -> {
            if (validAddress == null) {
                return;
            }
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(null, validAddress);
        });
        return frameLayout;
    }

    @Override
    public void onClick(UItem item, View view, int position, float x, float y) {
        // Only user rows react to taps. The user is added to recent search before being selected.
        if (item.object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) item.object;
            DialogsSearchAdapter.putRecentSearch(currentAccount, user.id);
            AndroidUtilities.hideKeyboard(recipientEdit);
            selectRecipient(user, null);
        }
    }

    @Override
    public boolean onLongClick(UItem item, View view, int position, float x, float y) {
        return false;
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }

    @Override
    public WindowInsetsCompat onInsetsInternal(View v, WindowInsetsCompat insets) {
        // The keyboard height is stored here and used by updateBottomLayout, which runs after
        // onInsets delivers the bottom system inset.
        keyboardInset = insets.getInsets(WindowInsetsCompat.Type.ime()).bottom;
        return super.onInsetsInternal(v, insets);
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        bottomInset = bottom;
        updateBottomLayout();
    }

    private void updateBottomLayout() {
        // Keyboard height beyond the system bottom inset, never negative. Example: a 900 px
        // keyboard over a 48 px navigation bar gives 852 px, and with no keyboard it is 0.
        int bottom = Math.max(0, keyboardInset - bottomInset);
        if (listView != null) {
            // The list padding covers the button height, the system inset and the keyboard offset,
            // so its last rows stay reachable above the raised button.
            listView.setPadding(0, 0, 0, AndroidUtilities.dp(68) + bottomInset + bottom);
            listView.setClipToPadding(false);
        }
        if (buttonContainer != null) {
            buttonContainer.setPadding(dp(14), dp(10), dp(14), dp(10) + bottomInset);
            FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) buttonContainer.getLayoutParams();
            params.height = AndroidUtilities.dp(68) + bottomInset;
            buttonContainer.setLayoutParams(params);

            // The container is animated up only when the offset changes. Its height and padding
            // are updated immediately to include the system inset.
            if (lastBottom != bottom) {
                buttonContainer.animate().cancel();
                buttonContainer.animate().translationY(-bottom)
                        .setDuration(320)
                        .setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                        .start();
                lastBottom = bottom;
            }
        }
    }

    /**
     * In grams mode this opens the amount screen, passing the domain only when the address is the
     * current DNS-backed validAddress. In collectible mode it resolves the recipient's wallet (for
     * a user), checks that the wallet has not changed, and emulates the NFT transfer. On success
     * it opens the transaction sheet, whose send step checks the wallet again before sending.
     */
    public final void selectRecipient(TLRPC.User user, String address) {
        if (collectible == null) {
            presentFragment(user != null
                    ? new WalletSendEnterAmount(user)
                    : new WalletSendEnterAmount(address).setRecipientDomain(TextUtils.equals(address, validAddress) ? recipientDomain : null));
            return;
        }
        if (selectingRecipient) {
            return;
        }
        selectingRecipient = true;
        // Loading is shown on continueButton for every collectible path, including list taps and
        // QR scans.
        continueButton.setLoading(true);
        GramWallet wallet = GramWallet.getInstance(currentAccount);
        Utilities.Callback<String> onAddress = resolved -> {
            if (destroyed) {
                return;
            }
            // An empty address means the recipient has no reachable wallet. A changed wallet
            // aborts with "WALLET_CHANGED", and both cases reset the guard and the loading state.
            if (TextUtils.isEmpty(resolved) || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                selectingRecipient = false;
                continueButton.setLoading(false);
                BulletinFactory.of(this).showForError(TextUtils.isEmpty(resolved) ? getString(R.string.WalletRecipientUnavailable) : "WALLET_CHANGED");
                return;
            }
            // The canceller is kept so destroy can stop emulation that has not reported back yet.
            cancelEmulation = wallet.emulateSendNFT(resolved, collectible, (transaction, error) -> {
                cancelEmulation = null;
                if (destroyed) {
                    return;
                }
                continueButton.setLoading(false);
                // A null transaction or a wallet switch during emulation shows the given error, or
                // a generic prepare-failed message when none is given.
                if (transaction == null || !GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                    selectingRecipient = false;
                    BulletinFactory.of(this).showForError(error == null ? getString(R.string.WalletCollectibleTransferPrepareFailed) : error);
                    return;
                }
                // For a user recipient, the transaction's peer is set to that user and the
                // resolved address before the sheet shows it.
                if (user != null) {
                    TL_wallet.WalletTransactionPeer peer = new TL_wallet.walletTransactionPeerUser();
                    peer.user_id = user.id;
                    peer.address = resolved;
                    transaction.peer = peer;
                }
                WalletActivity.openTransactionSheet(getContext(), currentAccount, transaction,
                        (comment, encrypted, callback) -> {
                            // The wallet is checked again at send time, because the sheet can stay
                            // open while the active wallet changes.
                            if (!GramWallet.addressEquals(sourceAddress, wallet.getAddress())) {
                                callback.run("WALLET_CHANGED");
                                return;
                            }
                            wallet.sendNFT(user, resolved, collectible, comment, encrypted, errorText -> {
                                callback.run(errorText);
                                // After a successful send, every WalletActivity in the stack is
                                // switched to its transactions view and this screen closes.
                                if (errorText == null && !destroyed) {
                                    if (getParentLayout() != null) {
                                        for (BaseFragment fragment : getParentLayout().getFragmentStack()) {
                                            if (fragment instanceof WalletActivity) {
                                                ((WalletActivity) fragment).showTransactions();
                                            }
                                        }
                                    }
                                    finishFragment();
                                }
                            });
                        }, (result, done) -> selectingRecipient = false, getResourceProvider());
            });
        };
        if (user != null) {
            // A user's wallet address is looked up first. On a lookup error the guard and loading
            // state are reset. A null wallet passes null on, which shows the recipient-unavailable
            // error.
            wallet.resolveWallet(user, true, (source, error) -> {
                if (error != null) {
                    selectingRecipient = false;
                    continueButton.setLoading(false);
                    return;
                }
                onAddress.run(source == null ? null : source.address);
            });
            return;
        }
        onAddress.run(address);
    }
}
