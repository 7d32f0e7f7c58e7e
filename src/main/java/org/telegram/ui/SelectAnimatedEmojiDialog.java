/*
 * Builds a grid of custom emoji cells from the server's default topic icon set and reports taps
 * through an overridable hook. The constructor draws the grid at once, holding at most the "none"
 * cell; a request then fetches the set and redraws it on the UI thread. fill() rebuilds every cell
 * from documents and selected, so setSelected and the load both just call it.
 * SelectAnimatedEmojiDialogWindow hosts the view as a focusable popup that can dim the screen
 * behind it.
 */
package org.telegram.ui;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;

import java.util.ArrayList;

/**
 * A picker of custom emoji: the default topic icons of the server, in rows of eight, after a
 * "no icon" cell when showNone is set. A tap reports the emoji to onEmojiSelected (null for none).
 */
public class SelectAnimatedEmojiDialog extends FrameLayout {

    /**
     * Cells per row; fill starts a new row at each multiple of it.
     */
    private static final int COLUMNS = 8;

    private final int currentAccount;
    private final boolean showNone;
    private final Theme.ResourcesProvider resourcesProvider;
    private final LinearLayout rows;
    private final ArrayList<TLRPC.Document> documents = new ArrayList<>();
    /**
     * Null selects the "none" cell, which is also the state before any setSelected call.
     */
    private Long selected;

    public SelectAnimatedEmojiDialog(BaseFragment fragment, Context context, boolean showNone, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = fragment.getCurrentAccount();
        this.showNone = showNone;
        this.resourcesProvider = resourcesProvider;
        GradientDrawable background = new GradientDrawable();
        background.setCornerRadius(AndroidUtilities.dp(12));
        background.setColor(Theme.getColor(Theme.key_actionBarDefaultSubmenuBackground, resourcesProvider));
        setBackground(background);
        setPadding(AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6), AndroidUtilities.dp(6));
        rows = new LinearLayout(context);
        rows.setOrientation(LinearLayout.VERTICAL);
        addView(rows, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
        load();
        // Filled before the request returns, so the picker shows at once with just the "none"
        // cell, or nothing if showNone is off.
        fill();
    }

    private void load() {
        TLRPC.TL_messages_getStickerSet req = new TLRPC.TL_messages_getStickerSet();
        req.stickerset = new TLRPC.TL_inputStickerSetEmojiDefaultTopicIcons();
        // The callback runs on the UI thread, so documents and the views change only there; on
        // failure the current list and grid stay as they are.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            if (res != null) {
                documents.clear();
                documents.addAll(res.documents);
                fill();
            }
        });
    }

    private void fill() {
        rows.removeAllViews();
        ArrayList<View> cells = new ArrayList<>();
        if (showNone) {
            cells.add(cell(null, null));
        }
        for (TLRPC.Document document : documents) {
            cells.add(cell(document.id, document));
        }
        LinearLayout row = null;
        // Example: showNone plus 10 icons gives 11 cells, in rows of 8 and 3; index 0 always opens
        // a row, so row is never null when a cell is added.
        for (int i = 0; i < cells.size(); i++) {
            if (i % COLUMNS == 0) {
                row = new LinearLayout(getContext());
                rows.addView(row);
            }
            row.addView(cells.get(i), LayoutHelper.createLinear(36, 36));
        }
    }

    private View cell(Long documentId, TLRPC.Document document) {
        BackupImageView imageView = new BackupImageView(getContext());
        FrameLayout cell = new FrameLayout(getContext());
        cell.addView(imageView, LayoutHelper.createFrame(26, 26, Gravity.CENTER));
        if (documentId == null) {
            imageView.setImageResource(R.drawable.msg_cancel);
            imageView.setColorFilter(new android.graphics.PorterDuffColorFilter(Theme.getColor(Theme.key_windowBackgroundWhiteGrayIcon, resourcesProvider), android.graphics.PorterDuff.Mode.SRC_IN));
            cell.setContentDescription(LocaleController.getString(R.string.EmojiNoIcon));
        } else {
            // A drawable of its own: the shared one may carry another view's colour filter.
            imageView.setAnimatedEmojiDrawable(new AnimatedEmojiDrawable(3, currentAccount, documentId));
            // Numbered from 1 by the icon's place in documents, not counting the "none" cell.
            cell.setContentDescription(LocaleController.formatString(R.string.EmojiIcon, documents.indexOf(document) + 1));
        }
        // A null id matches only a null selection, so the "none" cell and an icon are never marked
        // together.
        boolean isSelected = documentId == null ? selected == null : documentId.equals(selected);
        if (isSelected) {
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AndroidUtilities.dp(8));
            background.setColor(Theme.multAlpha(Theme.getColor(Theme.key_featuredStickers_addButton, resourcesProvider), .15f));
            cell.setBackground(background);
        }
        // The hook gets no gift and no until value from this grid.
        cell.setOnClickListener(v -> onEmojiSelected(cell, documentId, document, null, null));
        return cell;
    }

    public void setSelected(Long documentId) {
        selected = documentId;
        fill();
    }

    /**
     * Empty here; an overriding subclass handles the choice, receiving a null id and document for
     * the "none" cell.
     */
    public void onEmojiSelected(View emojiView, Long documentId, TLRPC.Document document, TL_stars.TL_starGiftUnique gift, Integer until) {
    }

    // Whether the picker opens upwards from under its anchor.
    public boolean isBottom() {
        return true;
    }

    // Shown: dismiss closes the picker's window.
    public void onShow(Runnable dismiss) {
    }

    // The window closes: done removes it.
    public void onDismiss(Runnable done) {
        done.run();
    }

    // The window of a picker, over the screen, which it dims.
    public static class SelectAnimatedEmojiDialogWindow extends PopupWindow {

        public SelectAnimatedEmojiDialogWindow(View content, int width, int height) {
            super(content, width, height);
            // Focusable with outside touches on, a tap outside the popup dismisses it.
            setFocusable(true);
            setOutsideTouchable(true);
        }

        public void dimBehind() {
            // The window changes only when the root view carries WindowManager params, as a view
            // attached as a window's root does; otherwise nothing happens.
            View root = getContentView().getRootView();
            if (root.getLayoutParams() instanceof WindowManager.LayoutParams) {
                WindowManager.LayoutParams params = (WindowManager.LayoutParams) root.getLayoutParams();
                params.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;
                // The dim takes effect once updateViewLayout pushes the changed params to the
                // window manager.
                params.dimAmount = 0.2f;
                ((WindowManager) root.getContext().getSystemService(Context.WINDOW_SERVICE)).updateViewLayout(root, params);
            }
        }
    }
}
