/*
 * Shows one user or chat as a list row of fixed height. setData fills the avatar, name and status,
 * and texts given by the caller override those taken from the object. The nested Factory lets a
 * universal list build these cells and bind them from an item's object. After that, the item's own
 * bind callback can still adjust the cell.
 */
package org.telegram.ui.Cells;

import android.content.Context;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.AvatarDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerListView;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;

// A found user or chat: avatar, name and a status line (the @username when it has one).
public class ProfileSearchCell extends FrameLayout {

    private final BackupImageView avatarView;
    private final AvatarDrawable avatarDrawable = new AvatarDrawable();
    private final TextView nameView;
    private final TextView statusView;
    /**
     * Kept so that setData can pass the account to the avatar drawable.
     */
    private final int currentAccount;

    public ProfileSearchCell(Context context, int currentAccount, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.currentAccount = currentAccount;
        avatarView = new BackupImageView(context);
        avatarView.setRoundRadius(AndroidUtilities.dp(23));
        addView(avatarView, LayoutHelper.createFrame(46, 46, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0));
        nameView = new TextView(context);
        nameView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        nameView.setTypeface(AndroidUtilities.bold());
        nameView.setSingleLine();
        nameView.setEllipsize(TextUtils.TruncateAt.END);
        nameView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText, resourcesProvider));
        addView(nameView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 72, 10, 16, 0));
        statusView = new TextView(context);
        statusView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        statusView.setSingleLine();
        statusView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText, resourcesProvider));
        addView(statusView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 72, 33, 16, 0));
    }

    // name and status replace the object's own name and status when given.
    public void setData(TLObject object, Object encryptedChat, CharSequence name, CharSequence status, boolean needCount, boolean savedMessages) {
        // The avatar is set for whatever object is given; only users and chats get new name and
        // status text below.
        avatarDrawable.setInfo(currentAccount, object);
        avatarView.setForUserOrChat(object, avatarDrawable);
        if (object instanceof TLRPC.User) {
            TLRPC.User user = (TLRPC.User) object;
            nameView.setText(name != null ? name : UserObject.getUserName(user));
            // Status falls back in steps: the given status, else "@" plus the username when it is
            // non-empty, else an empty line. For example, username "news" with no status gives
            // "@news".
            statusView.setText(status != null ? status : !TextUtils.isEmpty(user.username) ? "@" + user.username : "");
        } else if (object instanceof TLRPC.Chat) {
            TLRPC.Chat chat = (TLRPC.Chat) object;
            nameView.setText(name != null ? name : chat.title);
            statusView.setText(status != null ? status : !TextUtils.isEmpty(chat.username) ? "@" + chat.username : "");
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The height is always dp(60), whatever the parent asks; the width follows the parent's
        // spec.
        super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(AndroidUtilities.dp(60), MeasureSpec.EXACTLY));
    }

    public static class Factory extends UItem.UItemFactory<ProfileSearchCell> {
        static {
            // Runs once, when Factory is first initialized, and hands a new instance to setup.
            setup(new Factory());
        }

        @Override
        public ProfileSearchCell createView(Context context, RecyclerListView listView, int currentAccount, int classGuid, Theme.ResourcesProvider resourcesProvider) {
            return new ProfileSearchCell(context, currentAccount, resourcesProvider);
        }

        @Override
        public void bindView(View view, UItem item, boolean divider, UniversalAdapter adapter, UniversalRecyclerView listView) {
            ((ProfileSearchCell) view).setData((TLObject) item.object, null, null, null, false, false);
            // bind runs after setData, so anything it sets on the cell overrides the defaults
            // taken from the object.
            if (item.bind != null) {
                item.bind.run(view);
            }
        }

        @Override
        public boolean isClickable() {
            // Rows built by this factory report themselves as clickable.
            return true;
        }
    }
}
