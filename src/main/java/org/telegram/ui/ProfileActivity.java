/*
 * Shows a user's or chat's profile with a hand-drawn header: a coloured backdrop with a circle
 * that grows over the whole header when tapped, the name and public username, and for users a
 * wallet balance row that appears once the full user arrives. Which kind of profile it is comes
 * from the user_id or chat_id argument, and the colour is picked from a fixed table by that id.
 * Back and QR buttons stand on glass that captures the header's drawing. photoProgress, driven by
 * openPhoto's animator, sets both the circle's radius and the buttons' glass.
 */
package org.telegram.ui;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ProfileButtonsGlass;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.QrShare.QrShareActivity;
import org.telegram.utils.glass.BaseFragmentSimpleGlass;
import org.telegram.utils.glass.GlassEngine;

// A user's or chat's profile: the header with the photo and the name, and the header buttons (back,
// QR code) on glass. A tap on the photo opens it over the header, and the glass darkens with it.
public class ProfileActivity extends BaseFragment {

    /**
     * Bundle.getLong gives 0 for a missing key, so a profile built by of has exactly one of these
     * non-zero.
     */
    private long userId, chatId;
    private ProfileButtonsGlass buttonsGlass;
    private FrameLayout header;
    /**
     * 0 for the closed circle, 1 when it covers the header; only the animator in openPhoto changes
     * it.
     */
    private float photoProgress;
    private ValueAnimator photoAnimator;

    public ProfileActivity(Bundle args) {
        super(args);
    }

    // The profile of a dialog: a user (positive id) or a chat (negative id).
    public static ProfileActivity of(long dialogId) {
        Bundle args = new Bundle();
        // The sign picks the key: 777 stores user_id 777, -123 stores chat_id 123; zero falls to
        // the chat branch as chat_id 0.
        if (dialogId > 0) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ProfileActivity(args);
    }

    @Override
    public boolean onFragmentCreate() {
        userId = arguments.getLong("user_id");
        chatId = arguments.getLong("chat_id");
        if (chatId != 0) {
            // The chat's full info, with what the account may change in it.
            org.telegram.messenger.MessagesStorage.getInstance(currentAccount).loadChatInfo(chatId, true, null, true, false);
        }
        // The screen opens only when the user or chat is already in the cache; && runs the super
        // call only in that case.
        return (userId != 0 ? MessagesController.getInstance(currentAccount).getUser(userId) : MessagesController.getInstance(currentAccount).getChat(chatId)) != null && super.onFragmentCreate();
    }

    @Override
    public ActionBar createActionBar(Context context) {
        // No action bar: the back and QR buttons over the header take its place.
        return null;
    }

    @Override
    public View createView(Context context) {
        MessagesController mc = MessagesController.getInstance(currentAccount);
        TLRPC.User user = userId != 0 ? mc.getUser(userId) : null;
        TLRPC.Chat chat = chatId != 0 ? mc.getChat(chatId) : null;
        // Relies on onFragmentCreate having found the user or chat, so chat is non-null whenever
        // user is null.
        String name = user != null ? UserObject.getUserName(user) : chat.title;
        String username = user != null ? UserObject.getPublicUsername(user) : ChatObject.getPublicUsername(chat);
        // Absolute id modulo the seven colours, with full alpha added: userId 10 gives index 3,
        // 0x76c84d, painted as 0xFF76C84D.
        int color = 0xFF000000 | PHOTO_COLORS[(int) (Math.abs(userId != 0 ? userId : chatId) % PHOTO_COLORS.length)];

        FrameLayout frame = new FrameLayout(context);
        frame.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        BaseFragmentSimpleGlass glass = new BaseFragmentSimpleGlass(new GlassEngine(frame), () -> color);
        buttonsGlass = new ProfileButtonsGlass(glass.glassEngine, glass);
        // The buttons get white at 20% alpha.
        buttonsGlass.setButtonColor(Theme.multAlpha(0xFFFFFFFF, 0.2f), false);

        header = new FrameLayout(context) {
            private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

            @Override
            protected void dispatchDraw(Canvas canvas) {
                // The photo: a circle that opens into the whole header.
                paint.setColor(color);
                // The whole header is filled first with the colour at 75% alpha; the opaque circle
                // is drawn on top of it.
                canvas.drawColor(Theme.multAlpha(color, 0.75f));
                // At progress 0 the radius is 45dp, the same as the 90dp photo view whose centre
                // sits 100dp down; at 1 it is the header's diagonal, longer than the distance from
                // that centre to any corner, so the circle fills the header.
                float r = AndroidUtilities.lerp(dp(45), (float) Math.hypot(getWidth(), getHeight()), photoProgress);
                canvas.drawCircle(getWidth() / 2f, dp(100), r, paint);
                super.dispatchDraw(canvas);
            }
        };
        header.setWillNotDraw(false);
        View photo = new View(context);
        photo.setContentDescription(LocaleController.getString(R.string.ProfilePhoto));
        // Below 0.5 a tap opens the photo and from 0.5 up it closes it, including in the middle of
        // an animation.
        photo.setOnClickListener(v -> openPhoto(photoProgress < 0.5f));
        // An invisible 90dp tap target 55dp from the top, over the circle's closed position; the
        // header paints the circle itself.
        header.addView(photo, LayoutHelper.createFrame(90, 90, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 55, 0, 0));

        LinearLayout info = new LinearLayout(context);
        info.setOrientation(LinearLayout.VERTICAL);
        info.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView nameView = new TextView(context);
        nameView.setText(name);
        nameView.setTextColor(0xFFFFFFFF);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 22);
        nameView.setTypeface(AndroidUtilities.bold());
        info.addView(nameView);
        if (!TextUtils.isEmpty(username)) {
            TextView usernameView = new TextView(context);
            usernameView.setText("@" + username);
            usernameView.setTextColor(0xCCFFFFFF);
            usernameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            info.addView(usernameView);
        }
        // The name block starts 156dp down, just under the photo area, which ends at 145dp.
        header.addView(info, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 16, 156, 16, 16));
        if (user != null) {
            // The user's wallet balance, once the full info tells it; a tap shows the wallet card.
            org.telegram.ui.Components.ProfileBalanceView balanceView = new org.telegram.ui.Components.ProfileBalanceView(context, getResourceProvider());
            balanceView.setVisibility(View.GONE);
            info.addView(balanceView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 26, 0, 6, 0, 0));
            mc.loadFullUser(user, classGuid, false, full -> {
                // The answer can come after the view is gone, so a null fragmentView ends it; a
                // full user without a wallet card leaves the row hidden.
                if (full == null || full.wallet_card == null || fragmentView == null) return;
                balanceView.setBalance(full.wallet_card.balance);
                balanceView.setVisibility(View.VISIBLE);
                // 240dp plus the 26dp balance row and its 6dp top margin gives 272dp.
                header.getLayoutParams().height = dp(272);
                header.requestLayout();
                balanceView.setOnClickListener(v -> new org.telegram.ui.Wallet.ProfileWalletCardDialog(this, balanceView, user, full.wallet_card).show());
            });
        }
        // Added before the buttons so they lie above the header in the frame.
        frame.addView(header, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 240, Gravity.TOP));
        // What lies behind the header buttons: the header with its photo.
        glass.setViews(frame, null, null);
        // The glass behind the buttons is captured by drawing the header into its canvas, so it
        // follows the current circle and colour.
        glass.setCapture((canvas, rect) -> header.draw(canvas));

        ImageView back = headerButton(context, R.drawable.ic_ab_back, LocaleController.getString(R.string.Back));
        back.setOnClickListener(v -> finishFragment());
        frame.addView(back, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.TOP, 8, 8, 0, 0));
        ImageView qr = headerButton(context, R.drawable.msg_qr_scan, LocaleController.getString(R.string.QrCode));
        qr.setOnClickListener(v -> {
            Bundle args = new Bundle();
            // Passes on the same key and positive id this profile was opened with.
            args.putLong(userId != 0 ? "user_id" : "chat_id", userId != 0 ? userId : chatId);
            presentFragment(new QrShareActivity(args));
        });
        frame.addView(qr, LayoutHelper.createFrame(46, 46, Gravity.RIGHT | Gravity.TOP, 0, 8, 8, 0));
        fragmentView = frame;
        return frame;
    }

    // A round header button over the profile buttons' glass.
    private ImageView headerButton(Context context, int icon, String description) {
        ImageView button = new ImageView(context);
        button.setImageResource(icon);
        button.setScaleType(ImageView.ScaleType.CENTER);
        button.setContentDescription(description);
        // Each button gets its own blurred background from the header factory, 20dp corner radius
        // and 3dp padding, with NO_COLORS as its colour provider.
        BlurredBackgroundDrawable background = buttonsGlass.headerFactory.create(button).setColorProvider(ProfileButtonsGlass.NO_COLORS).setRadius(dp(20)).setPadding(dp(3));
        button.setBackground(background);
        return button;
    }

    private void openPhoto(boolean open) {
        // Cancelling first keeps two animators from writing photoProgress at once.
        if (photoAnimator != null) photoAnimator.cancel();
        // Starts from the current progress, so a reversal goes back from where the circle is
        // instead of jumping to 0 or 1; the duration stays 250ms even for a short distance.
        photoAnimator = ValueAnimator.ofFloat(photoProgress, open ? 1f : 0f);
        photoAnimator.addUpdateListener(a -> {
            photoProgress = (float) a.getAnimatedValue();
            // Every frame moves the buttons' glass and redraws the header, keeping both in step
            // with the circle.
            buttonsGlass.setPhotoProgress(photoProgress);
            header.invalidate();
        });
        photoAnimator.setDuration(250);
        photoAnimator.start();
    }

    public float getPhotoProgress() {
        return photoProgress;
    }

    /**
     * RGB values without alpha; the alpha is added where one is picked.
     */
    private static final int[] PHOTO_COLORS = {0xe56555, 0xf28c48, 0x8e85ee, 0x76c84d, 0x5fbed5, 0x549cdd, 0xf2749a};

    // A button of the profile: a frame that holds its content and takes a glass background.
    public static class Button2 extends FrameLayout {
        public Button2(Context context) {
            super(context);
        }
    }
}
