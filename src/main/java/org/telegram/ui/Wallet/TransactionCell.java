/*
 * Shows one wallet history row: the peer's name, the comment or date, and a signed amount, with a
 * time or a failed or pending status. The Factory puts a transaction and an optional address
 * formatter into a list item, and bindView passes them to set(), which fills the views and colours
 * the icon's paint. onDraw draws a filled circle behind the arrow text with that paint. land()
 * scales the row down from 1.04 and keeps raised true until the animation ends.
 */
package org.telegram.ui.Wallet;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

// A row of the wallet's history: who the money went to or came from, the comment or the date,
// and the amount, green when received; a pending or failed transfer says so.
public class TransactionCell extends FrameLayout {

    private final int currentAccount;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Paint iconPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final TextView iconText, titleView, subtitleView, amountView, statusView;
    /**
     * The bound transaction, which matches() compares against.
     */
    private TL_wallet.walletTransaction transaction;
    /**
     * True only from land() until its scale animation finishes.
     */
    private boolean raised;

    public TransactionCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        this.resourcesProvider = resourcesProvider;
        // Without this a FrameLayout skips onDraw, and the icon circle would not be drawn.
        setWillNotDraw(false);

        iconText = new TextView(context);
        iconText.setTextColor(0xffffffff);
        iconText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 18);
        iconText.setGravity(Gravity.CENTER);
        addView(iconText, LayoutHelper.createFrame(40, 40, Gravity.LEFT | Gravity.CENTER_VERTICAL, 16, 0, 0, 0));

        titleView = new TextView(context);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        titleView.setSingleLine();
        titleView.setEllipsize(TextUtils.TruncateAt.END);
        // The 120dp right margin keeps the title clear of the amount and status on the right.
        addView(titleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 68, 10, 120, 0));

        subtitleView = new TextView(context);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        subtitleView.setSingleLine();
        subtitleView.setEllipsize(TextUtils.TruncateAt.END);
        addView(subtitleView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT | Gravity.TOP, 68, 34, 120, 0));

        amountView = new TextView(context);
        amountView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        amountView.setTypeface(AndroidUtilities.bold());
        amountView.setSingleLine();
        addView(amountView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP, 0, 10, 16, 0));

        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        statusView.setSingleLine();
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.RIGHT | Gravity.TOP, 0, 34, 16, 0));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The row height is fixed at 62dp, whatever the height its parent offers.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(62), MeasureSpec.EXACTLY));
    }

    public void set(TL_wallet.walletTransaction tx, GramWallet.AddressFormatter formatter) {
        transaction = tx;
        titleView.setText(peerTitle(tx, formatter));
        subtitleView.setText(!TextUtils.isEmpty(tx.comment) ? tx.comment
                : new SimpleDateFormat("MMM d, HH:mm", Locale.US).format(new Date(tx.date * 1000L)));
        amountView.setText((tx.incoming ? "+" : "\u2212") + GramWallet.formatGrams(tx.amount));
        // Failed takes precedence over pending. Only a settled transfer shows its time.
        statusView.setText(tx.failed ? LocaleController.getString(R.string.WalletFailed)
                : tx.pending ? LocaleController.getString(R.string.WalletPending)
                : new SimpleDateFormat("HH:mm", Locale.US).format(new Date(tx.date * 1000L)));
        iconText.setText(tx.incoming ? "\u2193" : "\u2191");
        // The paint colour is read in onDraw. Red marks a failed transfer whichever way it went.
        iconPaint.setColor(tx.failed ? Theme.getColor(Theme.key_text_RedRegular, resourcesProvider) : tx.incoming ? 0xff3db864 : 0xff3a8fe8);
        titleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        subtitleView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        statusView.setTextColor(tx.failed ? Theme.getColor(Theme.key_text_RedRegular, resourcesProvider) : Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        amountView.setTextColor(tx.incoming ? 0xff3db864 : Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        // Changing iconPaint does not trigger a redraw by itself, so the circle is redrawn here.
        invalidate();
    }

    /**
     * Tries each source in turn: a null peer gives the unknown label, then the user's name if that
     * user is loaded, then the domain, then the address. A user id whose user is not loaded falls
     * through to the domain or address.
     */
    private CharSequence peerTitle(TL_wallet.walletTransaction tx, GramWallet.AddressFormatter formatter) {
        if (tx.peer == null) {
            return LocaleController.getString(R.string.WalletUnknown);
        }
        if (tx.peer.user_id != 0) {
            TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(tx.peer.user_id);
            if (user != null) return UserObject.getUserName(user);
        }
        if (!TextUtils.isEmpty(tx.peer.domain)) {
            return tx.peer.domain;
        }
        // Without a formatter, the raw address is shown.
        return formatter == null ? tx.peer.address : formatter.format(tx.peer.address);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        android.view.View icon = iconText;
        // The circle is centred on the 40dp icon view with radius half its width, 20dp, and drawn
        // before the children so the arrow text sits on top.
        canvas.drawCircle(icon.getLeft() + icon.getWidth() / 2f, icon.getTop() + icon.getHeight() / 2f, icon.getWidth() / 2f, iconPaint);
    }

    public boolean matches(TL_wallet.walletTransaction tx) {
        // GramWallet.transactionMatches decides whether the bound transaction and tx match.
        return GramWallet.transactionMatches(transaction, tx);
    }

    // Whether the row is lifted above its section (while a sent transaction lands in it).
    public boolean isRaised() {
        return raised;
    }

    // The sent transaction lands in this row: lifted a little above its section, then settled.
    public void land() {
        // Set before the animation starts and cleared in its end action, so isRaised() is true for
        // the 350ms it runs.
        raised = true;
        setScaleX(1.04f);
        setScaleY(1.04f);
        animate().scaleX(1f).scaleY(1f).setDuration(350).withEndAction(() -> {
            raised = false;
            invalidate();
        }).start();
    }

    public static class Factory extends UItem.UItemFactory<TransactionCell> {
        static {
            // Registers the factory once, when the class loads.
            setup(new Factory());
        }

        public static UItem of(TL_wallet.walletTransaction tx, GramWallet.AddressFormatter formatter) {
            UItem item = UItem.ofFactory(Factory.class);
            // bindView casts object back to the transaction and object2 back to the formatter, so
            // these two fields must keep these types.
            item.object = tx;
            item.object2 = formatter;
            return item;
        }

        // The wallet's transaction that a row's object stands for.
        public static TL_wallet.walletTransaction sourceOf(TL_wallet.walletTransaction tx) {
            return tx;
        }

        @Override
        public TransactionCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new TransactionCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(android.view.View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((TransactionCell) view).set((TL_wallet.walletTransaction) item.object, (GramWallet.AddressFormatter) item.object2);
        }
    }
}
