package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

// The first screen: the chat list from the server, and the way to the settings list.
public class DialogsActivity extends BaseFragment implements NotificationCenter.NotificationCenterDelegate {

    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.dialogsNeedReload);
        MessagesController.getInstance(currentAccount).loadDialogs();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);
        super.onFragmentDestroy();
    }

    @Override
    public View createView(Context context) {
        actionBar.setTitle(LocaleController.getString(R.string.AppName));
        TextView settingsButton = new TextView(context);
        settingsButton.setText(LocaleController.getString(R.string.Settings));
        settingsButton.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
        settingsButton.setGravity(Gravity.CENTER_VERTICAL);
        settingsButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        settingsButton.setOnClickListener(v -> presentFragment(new SettingsActivity()));
        actionBar.addView(settingsButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT));

        RecyclerView listView = new RecyclerView(context);
        listView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                DialogCell cell = new DialogCell(parent.getContext());
                cell.setOnClickListener(v -> presentFragment(ChatActivity.of(cell.dialogId)));
                return new RecyclerView.ViewHolder(cell) {};
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                ((DialogCell) holder.itemView).set(getDialogs().get(position));
            }

            @Override
            public int getItemCount() {
                return getDialogs().size();
            }
        });
        fragmentView = listView;
        return fragmentView;
    }

    private ArrayList<TLRPC.Dialog> getDialogs() {
        return MessagesController.getInstance(currentAccount).allDialogs;
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogsNeedReload && adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    public String getDialogTitle(long dialogId) {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (DialogObject.isUserDialog(dialogId)) {
            TLRPC.User user = controller.getUser(dialogId);
            return UserObject.isUserSelf(user) ? LocaleController.getString(R.string.SavedMessages) : UserObject.getUserName(user);
        }
        TLRPC.Chat chat = controller.getChat(-dialogId);
        return chat != null ? chat.title : "";
    }

    private class DialogCell extends LinearLayout {

        private final TextView nameTextView;
        private final TextView messageTextView;
        long dialogId;

        DialogCell(Context context) {
            super(context);
            setOrientation(VERTICAL);
            setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
            setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            nameTextView = new TextView(context);
            nameTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            nameTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            nameTextView.setSingleLine(true);
            addView(nameTextView);
            messageTextView = new TextView(context);
            messageTextView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteGrayText));
            messageTextView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            messageTextView.setSingleLine(true);
            messageTextView.setEllipsize(TextUtils.TruncateAt.END);
            addView(messageTextView);
        }

        void set(TLRPC.Dialog dialog) {
            dialogId = dialog.id;
            nameTextView.setText(getDialogTitle(dialog.id));
            ArrayList<MessageObject> messages = MessagesController.getInstance(currentAccount).dialogMessage.get(dialog.id);
            messageTextView.setText(messages != null && !messages.isEmpty() ? messages.get(0).messageText : "");
        }
    }
}
