/*
 * Shows a full-screen QR sharing screen for one user or chat and wires it to a lazily built
 * custom-emoji picker and a QR scanner. onFragmentCreate picks the target id, and createView
 * builds the QrShareView. Its Delegate callbacks route share, save, scan, gift, premium and
 * emoji-panel requests back to this fragment, and a QrShareServer is started for the same resolved
 * link. The emoji panel and its EmojiPickOverlay are created on first show or by a delayed preload
 * after the open transition. Hooks on the grid's draw pass then mask, scale and cascade the rows.
 * onPause, onFragmentDestroy and clearViews undo the scanner, server, locks and views in that
 * order.
 */
package org.telegram.ui.QrShare;

import android.Manifest;
import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.InsetDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.Window;
import android.view.animation.LinearInterpolator;
import android.widget.FrameLayout;

import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ApplicationLoader;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.browser.Browser;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.CameraScanActivity;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Gifts.GiftSheet;
import org.telegram.ui.OrientationController;
import org.telegram.ui.PremiumPreviewFragment;
import org.telegram.ui.ProfileActivity;

public class QrShareActivity extends BaseFragment {

    /**
     * Target ids read from the arguments; when both are zero, userId falls back to the signed-in
     * account's own id.
     */
    private long userId, chatId;
    private boolean opened;
    /**
     * Set only when the "immediate" argument is true and the device is in the high performance
     * class; it is passed to the view and turns off canBeSlow in lockTransition.
     */
    private boolean immediateOnOpen;

    public QrShareActivity(Bundle args) {
        super(args);
        hasOwnBackground = true;
    }

    @Override
    public boolean onFragmentCreate() {
        userId = arguments != null ? arguments.getLong("user_id") : 0;
        chatId = arguments != null ? arguments.getLong("chat_id") : 0;
        // For example immediate=true on a low or average class device still gives false, so the
        // normal open path is used.
        immediateOnOpen = arguments != null
            && arguments.getBoolean("immediate")
            && SharedConfig.getDevicePerformanceClass() == SharedConfig.PERFORMANCE_CLASS_HIGH;
        if (userId == 0 && chatId == 0) userId = getUserConfig().getClientUserId();
        return super.onFragmentCreate();
    }

    /**
     * view is rebuilt by every createView and set to null only in clearViews; server is replaced
     * on each createView after the old one is released.
     */
    private QrShareView view;
    private QrShareServer server;
    private FrameLayout frame;

    @Override
    public View createView(Context context) {
        // The cached backdrop list is applied at once. load() may later deliver a new list; the
        // callback compares by reference with the list captured here, so only a different list
        // object replaces the palette. It is dropped when the view is gone or the fragment
        // finished.
        QrBackdrops backs = QrBackdrops.get(currentAccount);
        Backdrops.apply(backs.getList());
        List lightList = backs.getList();
        backs.load(() -> {
            List now = backs.getList();
            if (now == null || now == lightList) return;
            QrShareView v = view;
            if (v == null || isFinished) return;
            v.replacePalette(now);
            QrShareServer s = server;
            if (s != null) s.onPaletteChanged();
        });
        // Takes a portrait request before building the layout; portraitRequest guards against
        // taking a second one if createView runs again.
        lockPortrait();
        // The link is resolved once per createView, and the same Link object feeds both the view's
        // url and caption and the server.
        QrShareServer.Link link = QrShareServer.resolveLink(currentAccount, userId, chatId);

        frame = new FrameLayout(context);

        view = new QrShareView(context, currentAccount, link.url, link.caption, link.captionIsUsername, new QrShareView.Delegate() {
            @Override public void onClose() { finishFragment(); }
            @Override public void onShare(String url) { shareLink(url); }
            @Override public void onScan() { onScanClick(); }
            @Override public void onSave() { saveToGallery(); }
            @Override public void onBuyGifts() { openGiftStore(); }
            @Override public void onPremiumSubscribe() { openPremium(); }
            @Override public void onEmojiPanel(boolean show, float peekTy, float alpha) { placeEmojiPanel(show, peekTy, alpha); }
            @Override
            public void onEmojiPanelBounds(float l, float t, float rr, float b, float r, float sr, float sb, float sl) {
                panelLeft = l; panelRight = t; panelBottom = rr; shapeL = b; shapeT = r;
                shapeRr = sr; shapeB = sb; shapeR = sl;
                if (emojiView != null) {
                    float eb = Math.min(emojiView.getHeight(), shapeB - (emojiView.getTop() + emojiView.getTranslationY()));
                    emojiGlassBottom = pickOverlay != null ? pickOverlay.gridCutY(eb) : eb;
                    if (pickOverlay != null) pickOverlay.setGlassRight(shapeRr - pickOverlay.getLeft());
                    if (emojiGrid != null) emojiGrid.invalidate();
                    emojiView.invalidateOutline();
                }
                if (pickOverlay != null) pickOverlay.invalidateOutline();
            }
            // Fee mode, reset and theme changes reach the server only while one exists; before
            // start or after release they are ignored.
            @Override public void onFeeMode(int mode) { if (server != null) server.onFeeMode(mode); }
            @Override public void onResetCode() { if (server != null) server.onResetCode(); }
            @Override public void onThemeChanged() { if (server != null) server.onThemeChanged(); }
            @Override public void onSceneLight(boolean la) { light = false; applyWhiteBars(); }
        });
        frame.addView(view, LayoutHelper.createFrame(-1, -1));
        view.setImmediateOnOpen(immediateOnOpen);
        view.setRevealOpening(true);
        // opened survives clearViews, so a view rebuilt after the open transition starts fully
        // revealed and schedules the emoji preload. Tablets get a static reveal because
        // onCustomTransitionAnimation returns null there. Otherwise the reveal waits at 0 for the
        // transition animator.
        if (opened) {
            view.setReveal(1f);
            frame.postDelayed(preloadEmojiRunnable, 680);
        } else if (AndroidUtilities.isTablet()) {
            view.setRevealStatic();
        } else view.setReveal(0f);
        fragmentView = frame;

        // Releases any earlier server before creating a new one, so at most one server per
        // fragment is running.
        if (server != null) server.release();
        server = new QrShareServer(currentAccount, view, link);
        server.start();
        return frame;
    }

    /**
     * Public entry that shares whatever link the view currently shows; it does nothing before
     * createView or after clearViews.
     */
    public void performShare() { if (view != null) shareLink(view.getCurrentLink()); }

    /**
     * Prefers sharing a rendered image through a content URI. If rendering or URI creation yields
     * null, it falls back to plain text with url, and it returns without a chooser when that url
     * is empty.
     */
    private void shareLink(String url) {
        if (getParentActivity() == null || view == null || view.getCurrentLink() == null) return;
        Bitmap share = view.renderShareImage();
        Uri uri = share != null ? AndroidUtilities.getBitmapShareUri(share, "qr_tmp.jpg", Bitmap.CompressFormat.JPEG) : null;
        Intent intent = new Intent(Intent.ACTION_SEND);
        if (uri != null) {
            intent.setType("image/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            // The receiving app needs read permission on the content URI to open the image.
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        } else {
            if (TextUtils.isEmpty(url)) return;
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
        }
        try {
            // A missing activity to handle the chooser is only logged.
            getParentActivity().startActivity(Intent.createChooser(intent, LocaleController.getString(R.string.InviteByQRCode)));
        } catch (ActivityNotFoundException e) { FileLog.e(e); }
    }

    private void openPremium() { presentFragment(new PremiumPreviewFragment("qr_emoji")); }

    private void openGiftStore() {
        if (getParentActivity() == null) return;
        // Opens the gift sheet for the signed-in user's own id, switched to browsing collectibles
        // before it is shown.
        GiftSheet sheet = new GiftSheet(getParentActivity(), currentAccount, getUserConfig().getClientUserId(), null);
        sheet.setBrowseCollectibles();
        sheet.show();
    }

    /**
     * Set when a storage permission request with code 4 is issued from saveToGallery, and cleared
     * in onRequestPermissionsResultFragment whatever the result.
     */
    private boolean saveAfterPermission;

    private void saveToGallery() {
        Activity activity = getParentActivity();
        if (activity == null || view == null || view.getCurrentLink() == null) return;
        // On API 28 and below, or when scoped storage is off, WRITE_EXTERNAL_STORAGE must be held
        // first; otherwise the flow asks for it and resumes from the permission result.
        if (Build.VERSION.SDK_INT <= 28 || BuildVars.NO_SCOPED_STORAGE) {
            if (activity.checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                saveAfterPermission = true;
                activity.requestPermissions(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 4);
                return;
            }
        }
        // The image is rendered on the UI thread, then compressed off it on globalQueue. The
        // bitmap is recycled right after compress, success or not, so nothing later may touch it.
        Bitmap bitmap = view.renderShareImage();
        if (bitmap == null) return;
        Utilities.globalQueue.postRunnable(() -> {
            // The timestamp in the file name keeps repeated saves from overwriting each other in
            // the cache dir.
            File file = new File(AndroidUtilities.getCacheDir(), "qr_code_" + System.currentTimeMillis() + ".png");
            boolean ok = false;
            try (FileOutputStream out = new FileOutputStream(file)) {
                ok = bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Exception e) { FileLog.e(e); }
            bitmap.recycle();
            // A failed or thrown compress ends the flow silently: no gallery copy and no toast.
            if (!ok) return;
            // saveFile needs an Activity and the toast touches the view, so the work goes back to
            // the UI thread and re-checks the activity, which may have detached meanwhile.
            AndroidUtilities.runOnUIThread(() -> {
                Activity act = getParentActivity();
                if (act == null) return;
                MediaController.saveFile(file.getAbsolutePath(), act, 0, file.getName(), "image/png", tmp -> {
                    // The toast is shown only if the fragment is still alive with its view when
                    // the save completes.
                    if (view != null && !isFinished) view.showSavedToast();
                }, false);
            });
        });
    }

    private void onScanClick() {
        if (getParentActivity() == null) return;
        // Without camera permission it asks with request code 34, and
        // onRequestPermissionsResultFragment opens the scanner once permission is granted.
        if (getParentActivity().checkSelfPermission(Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            getParentActivity().requestPermissions(new String[]{Manifest.permission.CAMERA}, 34);
            return;
        }
        openScanner();
    }

    private void openScanner() {
        // Only one scan overlay exists at a time, and the view, frame and activity must all be
        // present.
        if (scanOverlay != null || view == null || frame == null || getParentActivity() == null) return;
        android.graphics.RectF scan = new android.graphics.RectF();
        android.graphics.RectF close = new android.graphics.RectF();
        view.getScanRect(scan);
        view.getCloseRect(close);
        // When the view reports no scan rect, a 40dp square centered in the frame is used. For
        // example, a 1080x2000 frame at density 3 gives 480..600 by 940..1060.
        if (scan.isEmpty()) {
            scan.set(frame.getWidth() / 2f - AndroidUtilities.dp(20), frame.getHeight() / 2f - AndroidUtilities.dp(20),
                frame.getWidth() / 2f + AndroidUtilities.dp(20), frame.getHeight() / 2f + AndroidUtilities.dp(20));
        }
        // Hides the view's scan control while the overlay covers it; removeScanner shows it again.
        view.setScanHidden(true);
        scanOverlay = new QrScanOverlay(getParentActivity(), scan, close, new QrScanOverlay.Listener() {
            @Override public void onScanned(String link) {
                if (getParentActivity() != null) Browser.openUrl(getParentActivity(), link);
            }
            @Override public void onClosed(QrScanOverlay overlay) { removeScanner(overlay); }
        });
        scanOverlay.setButtonLabel(LocaleController.getString(R.string.QrScanQr));
        QrScanOverlay overlay = scanOverlay;
        // Gallery picking first checks permission and stays on the scanner if that fails.
        // Otherwise it closes the live overlay and opens the picker with isTelegramLink as the
        // filter, passing accepted links to Browser.
        overlay.setOnGallery(() -> {
            if (!QrScanOverlay.checkGalleryPermission(getParentActivity())) return;
            overlay.close();
            QrScanOverlay.pickFromGallery(this, QrScanOverlay::isTelegramLink,
                link -> { if (getParentActivity() != null) Browser.openUrl(getParentActivity(), link); });
        });
        frame.addView(scanOverlay, LayoutHelper.createFrame(-1, -1));
    }

    /**
     * The field is cleared only when it still points at this overlay, so a late close of an old
     * overlay keeps a newer one.
     */
    private void removeScanner(QrScanOverlay overlay) {
        if (frame != null) frame.removeView(overlay);
        if (scanOverlay == overlay) scanOverlay = null;
        if (view != null) view.setScanHidden(false);
    }

    /**
     * Static entry for other screens: opens the camera sheet in QR mode with the delegate built
     * below.
     */
    public static void openCameraScanActivity(BaseFragment fragment) {
        CameraScanActivity.showAsSheet(fragment, false, CameraScanActivity.TYPE_QR, scanDelegate(fragment));
    }

    /**
     * The delegate extracts a username from the scanned link and resolves it through the account's
     * resolver. It opens the profile on success, and an empty username, a null id or
     * Long.MAX_VALUE all end in the error bulletin.
     */
    public static CameraScanActivity.CameraScanActivityDelegate scanDelegate(BaseFragment fragment) {
        int account = fragment.getCurrentAccount();
        return new CameraScanActivity.CameraScanActivityDelegate() {
            @Override
            public void didFindQr(String link) {
                String username = Browser.extractUsername(link);
                if (TextUtils.isEmpty(username)) { showScanError(); return; }
                MessagesController.getInstance(account).getUserNameResolver().resolve(username, id -> {
                    // The resolve callback can arrive after the fragment finished; nothing is
                    // presented then.
                    if (fragment.isFinished) return;
                    if (id != null && id != Long.MAX_VALUE) {
                        fragment.presentFragment(ProfileActivity.of(id), true);
                    } else {
                        showScanError();
                    }
                });
            }
        };
    }

    /**
     * Posts to the UI thread because it is also reached from the resolver callback; the bulletin
     * is the global one, so it does not depend on this fragment.
     */
    private static void showScanError() {
        AndroidUtilities.runOnUIThread(() -> BulletinFactory.global()
            .createSimpleBulletin(LocaleController.getString(R.string.ScanQrCode), LocaleController.getString(R.string.ErrorOccurred)).show());
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        // Code 4 is the storage request from saveToGallery. Saving is retried only when it was
        // pending and the first result is granted.
        if (requestCode == 4) {
            boolean ok = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
            if (saveAfterPermission && ok) {
                saveAfterPermission = false;
                saveToGallery();
            }
            // Clearing the flag on denial too keeps a later unrelated grant from starting a save.
            saveAfterPermission = false;
            return;
        }
        // Any code other than 4 or 34 is ignored. A camera grant opens the scanner, and a denial
        // or empty result shows the settings alert.
        if (getParentActivity() == null || requestCode != 34) return;
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            openScanner();
            return;
        }
        showNoCameraAlert(getParentActivity());
    }

    // The camera was refused: says what it is for and offers the app's settings, where it is granted.
    public static void showNoCameraAlert(Activity activity) {
        new AlertDialog.Builder(activity)
            .setMessage(AndroidUtilities.replaceTags(LocaleController.getString(R.string.QRCodePermissionNoCameraWithHint)))
            .setPositiveButton(LocaleController.getString(R.string.PermissionOpenSettings), (dialog, which) -> {
                try {
                    // Opens the app's own details page in system settings; any failure starting it
                    // is logged.
                    Intent intent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
                    intent.setData(Uri.parse("package:" + ApplicationLoader.applicationContext.getPackageName()));
                    activity.startActivity(intent);
                } catch (Exception e) { FileLog.e(e); }
            })
            .setNegativeButton(LocaleController.getString(R.string.ContactsPermissionAlertNotNow), null)
            .setTopAnimation(R.raw.permission_request_camera, 72, false, Theme.getColor(Theme.key_dialogTopBackground))
            .setTopBackgroundColorKey(Theme.key_dialogTopBackground, null)
            .show();
    }

    /**
     * Emoji panel and pick overlay, created together in placeEmojiPanel and cleared in clearViews.
     * The shape fields are in the frame's coordinates, which is why the outline providers subtract
     * each child's left or top plus translation.
     */
    private QrEmojiPanel emojiView;
    private EmojiPickOverlay pickOverlay;
    private float panelLeft, panelRight, panelBottom, shapeL, shapeT, shapeR, shapeRr, shapeB;
    /**
     * NaN until first computed; gridFades returns early while it is NaN, so no masks are drawn
     * before the bounds are known.
     */
    private float emojiGlassBottom = Float.NaN;
    private QrScanOverlay scanOverlay;
    private OrientationController.Request portraitRequest;
    private boolean nativeBarsOff;
    private boolean light;
    /**
     * Holds the window's original navigation bar contrast flag on API 29+; null means there is
     * nothing to restore.
     */
    private Boolean savedContrast;

    private void lockPortrait() {
        OrientationController controller = OrientationController.of(getParentActivity());
        // No request is made when the activity has no OrientationController or one is already
        // held.
        if (controller != null && portraitRequest == null) portraitRequest = controller.requestPortrait();
    }

    private void unlockPortrait() {
        if (portraitRequest != null) {
            portraitRequest.release();
            portraitRequest = null;
        }
    }

    /**
     * Sizes the emoji panel to the view's final panel rect. The right margin is the frame width
     * minus the panel's right edge, and height is at least 1. For example, top 400, bottom 1600,
     * left 32, right 1048 in a 1080 frame gives height 1200 with margins 32 and 32.
     */
    private void layoutEmojiFinal() {
        if (emojiView == null || view == null) return;
        // Before the view is laid out its panel geometry is meaningless, so nothing is changed.
        if (view.getWidth() == 0) return;
        int top = (int) view.panelFinalTop();
        int height = (int) (view.panelFinalBottom() - top);
        int left = (int) view.panelFinalLeft();
        int right = (int) (frame.getWidth() - view.panelFinalRight());
        if (height < 1) height = 1;
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
        // Layout params are reassigned only on change, since placeEmojiPanel calls this on every
        // show step and each assignment requests a layout.
        if (lp.height != height || lp.leftMargin != left || lp.rightMargin != right) {
            lp.height = height;
            lp.leftMargin = left;
            lp.rightMargin = right;
            emojiView.setLayoutParams(lp);
        }
    }

    /**
     * Paints, matrix and buffers are reused on every grid draw; the shaders are created on the
     * first gridFades call.
     */
    private final Paint emojiFadePaint = new Paint();
    private final Paint topFadePaint = new Paint();
    private final Matrix topFadeM = new Matrix();
    private final Paint islandCutPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF islandCutRect = new RectF();
    /**
     * [0] receives the island cut's corner radius and [1] its alpha as a fraction, both filled by
     * islandCut().
     */
    private final float[] islandCutRA = new float[2];
    private final int[] gridLoc = new int[2];
    private final int[] emojiLoc = new int[2];
    private final int[] cutOverlayLoc = new int[2];
    private final int[] cutGridLoc = new int[2];
    private LinearGradient emojiFade;
    private LinearGradient topFade;
    private LinearGradient revealShader;

    /**
     * Ids of the notification locks held during the custom transition; -1 means none held. The
     * account is kept so the unlock targets the same instance.
     */
    private int transitionLock = -1;
    private int transitionGlobalLock = -1;
    private int transitionLockAccount = -1;

    /**
     * A single Runnable instance, so removeCallbacks can cancel a pending preload.
     */
    private final Runnable preloadEmojiRunnable = this::preloadEmoji;

    /**
     * Builds the panel at its final top with alpha 0 and then hides it, so the views exist before
     * the view first asks to show them.
     */
    private void preloadEmoji() {
        if (emojiView != null || view == null || isFinished || getParentActivity() == null) return;
        placeEmojiPanel(true, view.panelFinalTop(), 0f);
        emojiView.setVisibility(View.INVISIBLE);
        if (pickOverlay != null) pickOverlay.setVisibility(View.INVISIBLE);
    }

    /**
     * Hiding only switches visibility and keeps both views. Showing creates them on first use,
     * sizes the overlay like the panel, and applies the peek translation and alpha to both.
     */
    private void placeEmojiPanel(boolean show, float peekTy, float alpha) {
        if (!show) {
            if (emojiView != null && emojiView.getVisibility() == View.VISIBLE) emojiView.setVisibility(View.INVISIBLE);
            if (pickOverlay != null && pickOverlay.getVisibility() == View.VISIBLE) pickOverlay.setVisibility(View.INVISIBLE);
            return;
        }
        if (emojiView == null) {
            if (getParentActivity() == null) return;
            emojiView = new QrEmojiPanel(getContext(), currentAccount, new QrEmojiPanel.Delegate() {
                @Override public void onEmojiPicked(long docId, TLRPC.Document doc) {
                    if (view == null) return;
                    // Non-premium users may pick only preset emoji; any other pick shows a toast
                    // and is not applied or added to recents.
                    if (!getUserConfig().isPremium() && (emojiView == null || !emojiView.isPreset(docId))) {
                        view.showPremiumEmojiToast();
                        return;
                    }
                    view.pickCustomEmoji(docId, doc);
                    if (emojiView != null) emojiView.addRecent(docId);
                }
                @Override public void onUnlock() { openPremium(); }
            }) {
                @Override
                public boolean dispatchTouchEvent(MotionEvent ev) {
                    // While the fee menu is open the panel swallows every touch, and the ACTION_UP
                    // closes the menu, so the tap never reaches the grid.
                    if (view != null && view.feeMenuOpen()) {
                        if (ev.getActionMasked() == MotionEvent.ACTION_UP) view.closeFeeMenu();
                        return true;
                    }
                    return super.dispatchTouchEvent(ev);
                }

                @Override
                public void dispatchDraw(Canvas canvas) {
                    // Recomputed on each draw because the panel's translation changes during the
                    // peek, which moves the glass bottom relative to the panel.
                    float eb = Math.min(getHeight(), shapeB - (getTop() + getTranslationY()));
                    emojiGlassBottom = pickOverlay != null ? pickOverlay.gridCutY(eb) : eb;
                    if (pickOverlay != null) pickOverlay.setGlassRight(shapeRr - pickOverlay.getLeft());
                    super.dispatchDraw(canvas);
                }
            };
            emojiView.setOutlineProvider(new ViewOutlineProvider() {
                @Override
                public void getOutline(View v, Outline out) {
                    float ty = v.getTop() + v.getTranslationY();
                    float lx = v.getLeft() + v.getTranslationX();
                    // Clips the panel to the shared rounded shape, converted from frame
                    // coordinates into the panel's own.
                    out.setRoundRect(Math.round(shapeL - lx), Math.round(shapeT - ty), Math.round(shapeRr - lx), Math.round(shapeB - ty), shapeR);
                }
            });
            emojiView.setClipToOutline(true);
            pickOverlay = new EmojiPickOverlay(getContext(), new EmojiPickOverlay.Host() {
                @Override public java.util.List<String> pickedKeys() { return view.pickedKeys(); }
                @Override public Drawable emojiFor(String key) { return view.emojiFor(key); }
                @Override public void removePickAt(int index) { view.removePickAt(index); }
                @Override public int islandTint() { return view.islandTint(); }
                @Override public boolean drawBlur(Canvas canvas, float peekTy, float coverAlpha) {
                    return view.drawBlur(canvas, peekTy, coverAlpha);
                }
                @Override public void qrViewLocation(int[] loc) { view.getLocationOnScreen(loc); }
            });
            pickOverlay.attach(emojiView);
            // A change in picks redraws the overlay and adjusts the grid's bottom padding.
            view.setOnPicksChanged(() -> {
                if (pickOverlay != null) pickOverlay.invalidate();
                updateGridBottomPad();
            });
            // The overlay shares the panel's outline provider, so both clip to the same shape.
            pickOverlay.setOutlineProvider(emojiView.getOutlineProvider());
            pickOverlay.setClipToOutline(true);
            frame.addView(emojiView, LayoutHelper.createFrame(-1, -1, Gravity.TOP));
            layoutEmojiFinal();
            // Styling is also posted, because the tabs may not be ready yet; the tabsStyled guard
            // makes the later calls no-ops once it has run.
            frame.post(this::styleEmojiTabs);
        }
        layoutEmojiFinal();
        FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) emojiView.getLayoutParams();
        int h = lp.height, l = lp.leftMargin, r = lp.rightMargin;
        // The overlay is added only while it has no parent; being added after the panel, it draws
        // above it.
        if (pickOverlay.getParent() == null) frame.addView(pickOverlay, LayoutHelper.createFrame(-1, -1, Gravity.TOP));
        FrameLayout.LayoutParams plp = (FrameLayout.LayoutParams) pickOverlay.getLayoutParams();
        if (plp.height != h || plp.leftMargin != l || plp.rightMargin != r) {
            plp.height = h;
            plp.leftMargin = l;
            plp.rightMargin = r;
            pickOverlay.setLayoutParams(plp);
        }
        pickOverlay.setTranslationY(peekTy);
        pickOverlay.setAlpha(alpha);
        pickOverlay.invalidateOutline();
        pickOverlay.invalidate();
        if (pickOverlay.getVisibility() != View.VISIBLE) pickOverlay.setVisibility(View.VISIBLE);
        // Folds both colors into one key, so a change in either one normally triggers a tab strip
        // redraw.
        int stripColor = view.islandFlatColor() ^ view.islandTint();

        // Translation and the tab redraw happen only when the peek offset or the key changed.
        if (emojiView.getTranslationY() != peekTy || stripColor != stripColorDrawn) {
            emojiView.setTranslationY(peekTy);
            stripColorDrawn = stripColor;
            emojiView.getTabs().invalidate();
        }
        emojiView.invalidateOutline();
        emojiView.setAlpha(alpha);
        emojiView.setHeaderColor(view.sectionHeaderColor());
        // Recents are refreshed each time the panel goes from hidden to visible.
        if (emojiView.getVisibility() != View.VISIBLE) {
            emojiView.refreshRecent();
            emojiView.setVisibility(View.VISIBLE);
        }
        if (!tabsStyled) styleEmojiTabs();
    }

    @Override
    public void onTransitionAnimationEnd(boolean isOpen, boolean backward) {
        super.onTransitionAnimationEnd(isOpen, backward);
        // Only a completed open marks opened and pins the reveal at 1; a forward open also
        // reschedules the preload.
        if (isOpen) opened = true;
        if (isOpen && view != null) view.setReveal(1f);
        if (isOpen && !backward && frame != null) {
            // When the intro plays, the delay grows by the tuned value minus 860, the open
            // transition's length, and never drops below zero.
            long skip = QrCodeLayer.introPlays() ? Math.max(0, Math.round(RimTune.v[51]) - 860) : 0;
            frame.removeCallbacks(preloadEmojiRunnable);
            frame.postDelayed(preloadEmojiRunnable, skip + 680);
        }
    }

    @Override
    public AnimatorSet onCustomTransitionAnimation(final boolean isOpen, final Runnable callback) {
        // Returning null on tablets leaves the default transition in place, which matches the
        // static reveal set in createView.
        if (view == null || AndroidUtilities.isTablet()) return null;
        view.setRevealOpening(isOpen);
        view.setReveal(isOpen ? 0f : 1f);
        // Opening reveals 0 to 1 over 860ms and closing 1 to 0 over 200ms, both linear. On end the
        // locks are released, the final reveal is pinned and the callback is run.
        final ValueAnimator reveal = ValueAnimator.ofFloat(isOpen ? 0f : 1f, isOpen ? 1f : 0f);
        reveal.addUpdateListener(a -> view.setReveal((float) a.getAnimatedValue()));
        final AnimatorSet transition = new AnimatorSet();
        transition.playTogether(reveal);
        transition.setDuration(isOpen ? 860 : 200);
        transition.setInterpolator(new LinearInterpolator());
        transition.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                unlockTransition();
                view.setReveal(isOpen ? 1f : 0f);
                callback.run();
            }
        });
        // The lock is taken right before start on the UI thread, so it covers exactly the
        // animation's run.
        AndroidUtilities.runOnUIThread(() -> {
            lockTransition();
            transition.start();
        });
        return transition;
    }

    private void lockTransition() {
        // Releases any previous ids first, so repeated calls never leak a lock. Both the account's
        // and the global NotificationCenter are held, and canBeSlow is false when the immediate
        // open is in use.
        unlockTransition();
        boolean canBeSlow = !immediateOnOpen;
        transitionLockAccount = currentAccount;
        transitionLock = NotificationCenter.getInstance(transitionLockAccount).setAnimationInProgress(-1, null, canBeSlow);
        transitionGlobalLock = NotificationCenter.getGlobalInstance().setAnimationInProgress(-1, null, canBeSlow);
    }

    private void unlockTransition() {
        if (transitionLock >= 0) NotificationCenter.getInstance(transitionLockAccount).onAnimationFinish(transitionLock);
        if (transitionGlobalLock >= 0) NotificationCenter.getGlobalInstance().onAnimationFinish(transitionGlobalLock);
        transitionLock = transitionGlobalLock = -1;
    }

    /**
     * Builds a one-unit-tall vertical black gradient whose alpha follows smoothstep over 9 stops,
     * rising or falling. For example, t = 0.5 gives s = 0.5 and alpha 128. Callers stretch it to
     * size through a local matrix.
     */
    private static LinearGradient smoothFade(boolean fadeInRise) {
        int steps = 8;
        int[] colors = new int[steps + 1];
        float[] stops = new float[steps + 1];
        for (int i = 0; i <= steps; i++) {
            float t = i / (float) steps;
            float s = t * t * (3f - 2f * t);
            float a = fadeInRise ? s : (1f - s);
            colors[i] = ((int) (a * 255f + 0.5f)) << 24;
            stops[i] = t;
        }
        return new LinearGradient(0, 0, 0, 1, colors, stops, Shader.TileMode.CLAMP);
    }

    /**
     * Runs after the grid draws its children. It scales and fades the whole grid during the sheet
     * animations, then masks it: faded in under the tab strip, faded out at the glass bottom,
     * cascaded per row, with the island shape cut out.
     */
    private void gridFades(Canvas canvas, RecyclerView grid, View tabStrip) {
        if (grid.isVerticalScrollBarEnabled()) grid.setVerticalScrollBarEnabled(false);
        // Native scrollbars are turned off once for the whole panel tree.
        if (!nativeBarsOff && emojiView != null) {
            nativeBarsOff = true;
            disableNativeScrollbars(emojiView);
        }

        if (emojiView == null || Float.isNaN(emojiGlassBottom)) return;
        float cascade = view != null ? view.cascadeProgress() : 1f;
        boolean reveal = view != null && view.sheetOpening();
        float grown = view != null ? view.sheetProgress() : 1f;
        // gt is an ease-out cubic of grown. For example, grown 0.5 gives gt 0.875 and, in the last
        // branch, zoom 0.96875.
        float gt = 1f - grown;
        gt = 1f - gt * gt * gt;
        float enter = reveal ? view.revealTime() : -1f;
        float zoom;
        // While revealing, zoom eases from 0.75 to 1 over revealTime. Otherwise it is 1 once grown
        // is nearly complete, or the eased value but never below the grid's current scale.
        if (enter >= 0f) {
            float r = 1f - enter;
            zoom = 0.75f + 0.25f * (1f - r * r * r);
        } else if (grown >= 0.999f) {
            zoom = 1f;
        } else {
            zoom = Math.max(grid.getScaleX(), 0.75f + 0.25f * gt);
        }
        // During the reveal alpha reaches 1 at 55% of growth; for example grown 0.275 gives 0.5.
        float a = reveal ? Math.min(1f, grown / 0.55f) : 1f;
        // Keeps the view and grid redrawing while the entry or zoom is still in progress.
        if (enter >= 0f && enter < 1f) view.invalidate();
        if (zoom < 1f) grid.postInvalidateOnAnimation();
        if (grid.getScaleX() != zoom) {
            float py = 0f;
            View v = grid;
            // Sums the tops up to the panel to find the grid's offset. The pivot then sits at the
            // glass bottom, clamped to the grid, so the grid scales toward that edge.
            while (v != null && v != emojiView && v.getParent() instanceof View) {
                py += v.getTop();
                v = (View) v.getParent();
            }
            float glassAt = Float.isNaN(emojiGlassBottom) ? grid.getHeight()
                : Math.max(0f, Math.min(grid.getHeight(), emojiGlassBottom - py));
            grid.setPivotX(grid.getWidth() / 2f);
            grid.setPivotY(glassAt);
            grid.setScaleX(zoom);
            grid.setScaleY(zoom);
        }
        if (grid.getAlpha() != a) grid.setAlpha(a);
        grid.getLocationOnScreen(gridLoc);
        emojiView.getLocationOnScreen(emojiLoc);
        // dy is the grid's screen offset from the panel. Masks are drawn in the grid's unscaled
        // canvas, so screen distances are divided by sy, which is guarded against near-zero scale.
        float dy = gridLoc[1] - emojiLoc[1];
        float sy = grid.getScaleY() > 0.01f ? grid.getScaleY() : 1f;
        float w = grid.getWidth();

        if (emojiFade == null) {
            emojiFade = smoothFade(false);
            emojiFadePaint.setShader(emojiFade);
            // DST_IN keeps content in proportion to the gradient alpha, and the island paint's
            // DST_OUT erases it.
            emojiFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            topFade = smoothFade(true);
            topFadePaint.setShader(topFade);
            topFadePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            islandCutPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        }

        if (tabStrip != null) {
            tabStrip.getLocationOnScreen(gridLoc);
            float stripDy = gridLoc[1] - emojiLoc[1];
            // Converts the strip's screen position into the grid's unscaled coordinates. The pill
            // area under the strip is erased, then content fades in over the strip height plus
            // 12dp; the clamped zero alpha above top clears everything from the panel top down to
            // it.
            float top = (stripDy - dy) / sy;
            float bot = top + (tabStrip.getHeight() + AndroidUtilities.dp(12)) / sy;
            // The pick overlay is clipped at the strip's bottom, less its bottom inset.
            if (pickOverlay != null) pickOverlay.setTopClip(stripDy + tabStrip.getHeight() - stripInsetBottom);
            float stripX = stripLoc0X(tabStrip, grid) / grid.getScaleX();
            stripCut.set(stripX + stripRimOut / sy, top + stripInsetTop / sy,
                stripX + (tabStrip.getWidth() - stripRimOut) / sy, top + (tabStrip.getHeight() - stripInsetBottom) / sy);
            islandCutPaint.setAlpha(255);
            canvas.drawRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, islandCutPaint);
            topFadeM.setScale(1, bot - top);
            topFadeM.postTranslate(0, top);
            topFade.setLocalMatrix(topFadeM);
            float topY = Math.min(top, -dy / sy);
            canvas.drawRect(0, topY, w, bot, topFadePaint);
        }

        int blurPx = AndroidUtilities.dp(10);
        // A 10dp band ending at the glass bottom fades out, and the clamped zero alpha below it
        // erases the rest down to at least 200dp past the grid. For example, glass bottom 1000, dy
        // 0, band 30px and sy 1 fade 970..1000.
        float t = (emojiGlassBottom - dy - blurPx) / sy;
        topFadeM.setScale(1, (float) blurPx / sy);
        topFadeM.postTranslate(0, t);
        emojiFade.setLocalMatrix(topFadeM);
        float bottomY = Math.max(t + (float) blurPx / sy, grid.getHeight() + AndroidUtilities.dp(200));
        canvas.drawRect(0, t, w, bottomY, emojiFadePaint);

        boolean cascading = cascade < 1f && !reveal;
        // During the reveal the strip follows sheet growth; otherwise it follows the cascade.
        stepStrip(tabStrip, reveal ? grown : cascade);

        // scrollY is the part of the grid above the panel top, and gridBotY is the glass bottom in
        // grid coordinates.
        float scrollY = Math.max(0, -dy);
        float gridBotY = emojiGlassBottom - dy;
        float rowH = 0f;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            if (!(child instanceof QrEmojiPanel.Cell)) continue;
            QrEmojiPanel.Cell cell = (QrEmojiPanel.Cell) child;
            if (rowH == 0f) rowH = child.getHeight();
            float s = 1f;
            // Entering, rows nearer the glass bottom start first, each delayed by up to 45 per
            // row. For example, with 10 visible rows the stagger is 25; at cascade 0.5 a row 2.5
            // rows up has p = (235 - 50) / 220, about 0.84. Leaving, rows from the top shrink
            // toward 0.6.
            if (cascading && rowH > 0) {
                float total = Math.max(1f, (gridBotY - scrollY) / rowH);
                float ci = child.getTop() + child.getHeight() / 2f;
                if (cascade >= 0f) {
                    float dTop = Math.max(0f, (gridBotY - ci) / rowH);
                    float stagger = Math.min(45f, 250f / total);
                    float p = Math.max(0f, Math.min(1f, (cascade * 470f - Math.max(0, dTop - 0.5f) * stagger) / 220f));
                    s = 0.5f + 0.5f * QrShareView.easeOutBack(p, 1.2f);
                } else {
                    float gap = Math.min(25f, 60f / Math.max(1f, total - 1f));
                    float decr = Math.max(0f, Math.min(1f, (-cascade * 150f - Math.max(0f, (ci - scrollY) / rowH - 0.5f) * gap) / 90f));
                    s = 1f - 0.4f * decr * decr;
                }
            }
            // Only cells whose scale changed are invalidated.
            if (cell.cascadeScale != s) {
                cell.cascadeScale = s;
                cell.invalidate();
            }
        }
        // masks the rows the cascade has not reached yet
        if (cascading && rowH > 0) {
            float total = Math.max(1f, (gridBotY - scrollY) / rowH);
            float s1;
            // A one-row-tall transparent-to-black gradient is placed at the cascade front. DST_IN
            // clears the side the clamp leaves transparent and keeps the other side.
            if (revealShader == null) revealShader = new LinearGradient(0, 0, 0, 1, 0, 0xFF000000, Shader.TileMode.CLAMP);
            if (cascade >= 0f) {
                s1 = Math.min(45f, 250f / total);
                float dTop = Math.max(-1f, (cascade * 470f - 38.5f) / s1);
                float centerY = gridBotY - dTop * rowH;
                topFadeM.setScale(1, rowH);
                topFadeM.postTranslate(0, centerY - rowH / 2f);
            } else {
                s1 = Math.min(25f, 60f / Math.max(1f, total - 1f));
                float dTop = Math.max(-1f, (-cascade * 150f - 76.5f) / s1);
                float centerY = scrollY + dTop * rowH;
                topFadeM.setScale(1, rowH);
                topFadeM.postTranslate(0, centerY - rowH / 2f);
            }
            revealShader.setLocalMatrix(topFadeM);
            revealPaint.setShader(revealShader);
            if (revealPaint.getXfermode() == null)
                revealPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
            canvas.drawRect(0, 0, w, grid.getHeight(), revealPaint);
            // Keeps redrawing while the cascade runs, since the masks depend on time-driven
            // progress.
            grid.invalidate();
        }
        // The overlay reports its island rect, radius and alpha in its own coordinates. They are
        // shifted by the overlay-to-grid screen offset and divided by the grid scale before the
        // DST_OUT cut.
        if (pickOverlay != null && pickOverlay.islandCut(islandCutRect, islandCutRA)) {
            pickOverlay.getLocationOnScreen(cutOverlayLoc);
            grid.getLocationOnScreen(cutGridLoc);
            float gsx = grid.getScaleX() > 0.01f ? grid.getScaleX() : 1f;
            float gsy = grid.getScaleY() > 0.01f ? grid.getScaleY() : 1f;
            float px = cutOverlayLoc[0] - cutGridLoc[0], py = cutOverlayLoc[1] - cutGridLoc[1];
            islandCutRect.set((islandCutRect.left + px) / gsx, (islandCutRect.top + py) / gsy,
                 (islandCutRect.right + px) / gsx, (islandCutRect.bottom + py) / gsy);
            islandCutRA[0] /= gsy;
            islandCutPaint.setAlpha((int) (islandCutRA[1] * 255));
            canvas.drawRoundRect(islandCutRect, islandCutRA[0], islandCutRA[0], islandCutPaint);
        }
    }

    private int stripColorDrawn;
    private float stripTy;

    private void stepStrip(View tabStrip, float cascade) {
        if (tabStrip == null || view == null) return;
        // Keeps the strip aligned with the live shape top. For example, shapeT 500, final top 400
        // and 8dp = 24px give a translation of 124.
        stripTy = shapeT - (view.panelFinalTop() - AndroidUtilities.dp(8));
        if (tabStrip.getTranslationY() != stripTy) {
            tabStrip.setTranslationY(stripTy);
            tabStrip.invalidate();
        }
        float s2 = 1f, alpha = 1f;
        // Entering, the strip grows from 0.85 with an ease-out cubic and reaches full alpha at
        // 0.35. For example, cascade 0.2 gives scale about 0.923 and alpha about 0.571. Leaving
        // uses the same 150/90 timing as the cell shrink.
        if (cascade < 1f) {
            if (cascade >= 0f) {
                float p = Math.max(0f, Math.min(1f, cascade));
                p = 1f - p;
                s2 = 0.85f + 0.15f * (1f - p * p * p);
                alpha = Math.min(1f, cascade / 0.35f);
            } else {
                float p = Math.max(0f, Math.min(1f, -cascade * 150f / 90f));
                s2 = 1f - 0.15f * p * p;
                alpha = 1f - p;
            }
        }
        if (tabStrip.getScaleX() != s2) {
            tabStrip.setPivotX(tabStrip.getWidth() / 2f);
            tabStrip.setPivotY(tabStrip.getHeight() / 2f);
            tabStrip.setScaleX(s2);
            tabStrip.setScaleY(s2);
            tabStrip.invalidate();
        }
        if (tabStrip.getAlpha() != alpha) tabStrip.setAlpha(alpha);
        // While the strip is scaled or faded, the grid keeps redrawing so its masks follow.
        if (s2 != 1f || alpha != 1f) {
            if (emojiGrid != null) emojiGrid.postInvalidateOnAnimation();
        }
    }


    private final Paint revealPaint = new Paint();

    /**
     * Walks the whole view tree recursively.
     */
    private static void disableNativeScrollbars(View v) {
        v.setVerticalScrollBarEnabled(false);
        v.setHorizontalScrollBarEnabled(false);
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) disableNativeScrollbars(g.getChildAt(i));
        }
    }

    private RecyclerView emojiGrid;
    private boolean tabsStyled;
    /**
     * Insets shared by the pill background, outline, cut, rim and glass, so all strip shapes line
     * up; set in styleEmojiTabs.
     */
    private int stripRimOut;
    private final RectF stripCut = new RectF();
    private int stripInsetTop, stripInsetBottom;
    private final int[] stripLoc = new int[2], gridLoc2 = new int[2], qrLoc2 = new int[2];
    private final Path stripClip = new Path();
    private final RectF stripGlassRect = new RectF();
    private final RimPainter stripRim = new RimPainter();
    private final RectF stripRect = new RectF();

    private float stripLoc0X(View tabStrip, View grid) {
        tabStrip.getLocationOnScreen(stripLoc);
        grid.getLocationOnScreen(gridLoc2);
        return stripLoc[0] - gridLoc2[0];
    }

    /**
     * Draws the glass behind the strip: clips to the pill, cancels the strip's own scale, and has
     * the view draw its glass at the strip's offset from it. The glass rect is multiplied by that
     * scale to match, and the island tint is laid on top.
     */
    private void stripUnder(Canvas canvas, View tabStrip, float l, float t, float r, float b) {
        if (emojiGrid == null || view == null) return;
        stripCut.set(l + stripRimOut, t + stripInsetTop, r - stripRimOut, b - stripInsetBottom);
        canvas.save();
        stripClip.rewind();
        stripClip.addRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, Path.Direction.CW);
        canvas.clipPath(stripClip);
        tabStrip.getLocationOnScreen(stripLoc);
        view.getLocationOnScreen(qrLoc2);
        float sy = Math.max(0.01f, tabStrip.getScaleX());
        canvas.translate(l, t);
        canvas.scale(1 / sy, 1 / sy);
        stripGlassRect.set((stripCut.left - l) * sy, (stripCut.top - t) * sy, (stripCut.right - l) * sy, (stripCut.bottom - t) * sy);
        view.drawSheetGlass(canvas, stripLoc[0] - qrLoc2[0], stripLoc[1] - qrLoc2[1], stripGlassRect);
        canvas.restore();
        if (stripTintPaint == null) stripTintPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        stripTintPaint.setColor(view.islandTint());
        canvas.drawRoundRect(stripCut, stripCut.height() / 2f, stripCut.height() / 2f, stripTintPaint);
    }
    private Paint stripTintPaint;

    /**
     * Bottom padding is 12dp, or 73dp while any picks exist, so the last rows can scroll above the
     * overlay.
     */
    private void updateGridBottomPad() {
        if (emojiGrid == null || view == null) return;
        int pick = AndroidUtilities.dp(view.pickedKeys().isEmpty() ? 12 : 73);
        if (emojiGrid.getPaddingBottom() != pick)
            emojiGrid.setPadding(emojiGrid.getPaddingLeft(), emojiGrid.getPaddingTop(), emojiGrid.getPaddingRight(), pick);
    }

    /**
     * Runs once per panel: the strip pill, insets and draw hooks, then the grid's draw hooks,
     * padding and scroll listener.
     */
    private void styleEmojiTabs() {
        if (tabsStyled || emojiView == null) return;
        QrEmojiPanel.Tabs tabs2 = emojiView.getTabs();
        GradientDrawable pill = new GradientDrawable();
        pill.setColor(0x33FFFFFF);
        pill.setCornerRadius(AndroidUtilities.dp(20));
        float[] g0 = RimTune.g[0];
        // The inset comes from the tuned rim values and is rounded up; the three derived insets
        // are clamped at zero.
        int ins = (int) Math.ceil(AndroidUtilities.dpf2(g0[4] + Math.max(0, -g0[8])));
        stripRimOut = Math.max(0, ins - 3);
        stripInsetTop = Math.max(0, ins - 3);
        stripInsetBottom = Math.max(0, ins - 4);
        tabs2.underDraw = (canvas, l, t, r, b) -> stripUnder(canvas, tabs2, l, t, r, b);
        tabs2.overDraw = (canvas, l, t, r, b) -> {
            stripRect.set(l + stripRimOut, t + stripInsetTop, r - stripRimOut, b - stripInsetBottom);
            stripRim.draw(canvas, stripRect, stripRect.height() / 2f, 0, 1f);
        };
        // setBackground applies the drawable's padding, so the original padding is saved and put
        // back.
        int pl = tabs2.getPaddingLeft(), pt = tabs2.getPaddingTop(), pr = tabs2.getPaddingRight(), pb = tabs2.getPaddingBottom();
        tabs2.setBackground(new InsetDrawable(pill, stripRimOut, stripInsetTop, stripRimOut, stripInsetBottom));
        tabs2.setPadding(pl, pt, pr, pb);
        tabs2.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View v, Outline outline) {
                float h = v.getHeight() - stripInsetTop - stripInsetBottom;
                outline.setRoundRect(stripRimOut, stripInsetTop, v.getWidth() - stripRimOut, v.getHeight() - stripInsetBottom, h / 2f);
            }
        });
        tabs2.setClipToOutline(true);
        if (tabs2.getLayoutParams() instanceof ViewGroup.MarginLayoutParams) {
            ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) tabs2.getLayoutParams();
            int l = AndroidUtilities.dp(10), r = AndroidUtilities.dp(10), t = AndroidUtilities.dp(2);
            if (lp.leftMargin != l || lp.rightMargin != r || lp.topMargin != t) {
                lp.leftMargin = l;
                lp.rightMargin = r;
                lp.topMargin = t;
                tabs2.setLayoutParams(lp);
            }
        }
        QrEmojiPanel.Grid grid = emojiView.getGrid();
        emojiGrid = grid;
        tabsStyled = true;
        // Installing the hooks here ties gridFades and the overlay's under-draw to this grid and
        // this strip.
        grid.afterChildrenDraw = canvas -> gridFades(canvas, grid, tabs2);

        grid.beforeChildrenDraw = canvas -> {
            pickOverlay.drawUnder(canvas, grid);
            // While picks exist the overlay is redrawn along with each grid frame.
            if (!view.pickedKeys().isEmpty()) pickOverlay.invalidate();
        };
        pickOverlay.attachGrid(grid);
        int overlayH = AndroidUtilities.dp(44);
        int end = grid.getPaddingRight() + AndroidUtilities.dp(5);
        // Top padding makes room under the strip. clipToPadding false lets rows draw into the
        // padding, where gridFades masks them.
        grid.setPadding(grid.getPaddingLeft(), overlayH, end, grid.getPaddingBottom());
        updateGridBottomPad();
        grid.setClipToPadding(false);
        // Scrolling can leave the strip's translation stale, so it is pinned back to stripTy.
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView rv, int dx, int dy) {
                if (tabs2.getTranslationY() != stripTy) {
                    tabs2.setTranslationY(stripTy);
                    tabs2.invalidate();
                }
            }
        });
        // Brings the strip above the grid in the panel's drawing order.
        tabs2.bringToFront();
    }

    @Override
    public void onPause() {
        // Pausing tears down any scanner overlay (destroyed, then removed) and restores the
        // navigation bar contrast.
        super.onPause();
        if (scanOverlay != null) {
            scanOverlay.destroy();
            removeScanner(scanOverlay);
        }
        restoreBars();
    }

    /**
     * Sets light bar icons for the dark screen. On API 29+ the original contrast flag is saved
     * only once, so repeated calls keep the first value.
     */
    private void applyWhiteBars() {
        Activity act = getParentActivity();
        if (act == null) return;
        Window window = act.getWindow();
        AndroidUtilities.setLightNavigationBar(act, false);
        AndroidUtilities.setLightStatusBar(window, false);
        if (Build.VERSION.SDK_INT >= 29) {
            if (savedContrast == null) savedContrast = window.isNavigationBarContrastEnforced();
            window.setNavigationBarContrastEnforced(false);
        }
    }

    /**
     * Restores the saved contrast flag and clears it, so a second call does nothing.
     */
    private void restoreBars() {
        Activity act = getParentActivity();
        if (act == null || Build.VERSION.SDK_INT < 29 || savedContrast == null) return;
        act.getWindow().setNavigationBarContrastEnforced(savedContrast);
        savedContrast = null;
    }

    @Override
    public void onResume() {
        // Resuming reapplies the bar styling undone by onPause.
        super.onResume();
        applyWhiteBars();
        if (getParentActivity() != null) AndroidUtilities.setLightNavigationBar(getParentActivity(), false);
    }

    @Override
    public boolean onBackPressed(boolean invoked) {
        if (scanOverlay != null) {
            if (invoked) scanOverlay.close();
            return false;
        }
        if (view != null && view.canConsumeBack()) {
            if (invoked) view.onBackPressed();
            return false;
        }
        return super.onBackPressed(invoked);
    }

    @Override
    public int getNavigationBarColor() { return 0xFF000000; }

    @Override
    public boolean isLightStatusBar() { return false; }

    @Override
    public boolean drawEdgeNavigationBar() { return false; }

    @Override
    public ActionBar createActionBar(Context context) { return null; }

    @Override
    public boolean isSupportEdgeToEdge() { return true; }

    @Override
    public boolean canBeginSlide() { return false; }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) { return false; }

    @Override
    public void onFragmentDestroy() {
        super.onFragmentDestroy();
        unlockTransition();
        unlockPortrait();
        if (frame != null) frame.removeCallbacks(preloadEmojiRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (server != null) {
            server.release();
            server = null;
        }
        if (view != null) view.release();
    }

    @Override
    public void clearViews() {
        if (frame != null) frame.removeCallbacks(preloadEmojiRunnable);
        if (scanOverlay != null) {
            scanOverlay.destroy();
            scanOverlay = null;
        }
        if (server != null) {
            server.release();
            server = null;
        }
        super.clearViews();
        if (view != null) {
            view.release();
            view = null;
        }
        frame = null;
        emojiView = null;
        pickOverlay = null;
        emojiGrid = null;
        tabsStyled = false;
    }
}
