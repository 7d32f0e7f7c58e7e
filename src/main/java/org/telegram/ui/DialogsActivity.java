package org.telegram.ui;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

import app.velmevel.chats.StartupFolder;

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
    private HorizontalScrollView tabsScrollView;
    private LinearLayout tabsLayout;
    // Index into the account's folders; -1 shows all chats.
    private int selectedFolder = -1;
    private boolean startupFolderApplied;

    public DialogsActivity(Bundle args) {
        super(args);
    }

    @Override
    public boolean onFragmentCreate() {
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.dialogsNeedReload);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.dialogFiltersUpdated);
        MessagesController.getInstance(currentAccount).loadDialogs();
        MessagesController.getInstance(currentAccount).loadDialogFilters();
        return super.onFragmentCreate();
    }

    @Override
    public void onFragmentDestroy() {
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogsNeedReload);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.dialogFiltersUpdated);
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

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        tabsScrollView = new HorizontalScrollView(context);
        tabsScrollView.setHorizontalScrollBarEnabled(false);
        tabsScrollView.setBackgroundColor(Theme.getColor(Theme.key_actionBarDefault));
        tabsLayout = new LinearLayout(context);
        tabsScrollView.addView(tabsLayout);
        layout.addView(tabsScrollView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44));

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
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));
        updateTabs();
        fragmentView = layout;
        return fragmentView;
    }

    // The chats of the selected folder, or all of them.
    private ArrayList<TLRPC.Dialog> getDialogs() {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (selectedFolder < 0 || selectedFolder >= controller.dialogFilters.size()) {
            return controller.allDialogs;
        }
        MessagesController.DialogFilter filter = controller.dialogFilters.get(selectedFolder);
        ArrayList<TLRPC.Dialog> dialogs = new ArrayList<>();
        for (TLRPC.Dialog dialog : controller.allDialogs) {
            if (filter.alwaysShow.contains(dialog.id)) {
                dialogs.add(dialog);
            }
        }
        return dialogs;
    }

    public int getSelectedFolder() {
        return selectedFolder;
    }

    private void selectFolder(int index) {
        selectedFolder = index;
        ArrayList<MessagesController.DialogFilter> filters = MessagesController.getInstance(currentAccount).dialogFilters;
        StartupFolder.rememberLast(currentAccount, index < 0 ? StartupFolder.ALL : filters.get(index).id);
        updateTabs();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    private void updateTabs() {
        if (tabsLayout == null) {
            return;
        }
        ArrayList<MessagesController.DialogFilter> filters = MessagesController.getInstance(currentAccount).dialogFilters;
        tabsScrollView.setVisibility(filters.isEmpty() ? View.GONE : View.VISIBLE);
        tabsLayout.removeAllViews();
        for (int a = -1; a < filters.size(); a++) {
            final int index = a;
            TextView tab = new TextView(getContext());
            tab.setText(a < 0 ? LocaleController.getString(R.string.FilterAllChats) : filters.get(a).name);
            tab.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            tab.setGravity(Gravity.CENTER);
            tab.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            boolean selected = a == selectedFolder;
            tab.setTextColor(selected ? Theme.getColor(Theme.key_actionBarDefaultTitle) : 0xb3ffffff);
            tab.setTypeface(selected ? AndroidUtilities.bold() : null);
            tab.setOnClickListener(v -> selectFolder(index));
            tabsLayout.addView(tab, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.dialogFiltersUpdated) {
            ArrayList<MessagesController.DialogFilter> filters = MessagesController.getInstance(currentAccount).dialogFilters;
            if (!startupFolderApplied) {
                // The chat list opens on the folder that the startup mode chooses.
                startupFolderApplied = true;
                selectedFolder = StartupFolder.targetIndex(currentAccount, filters);
            } else if (selectedFolder >= filters.size()) {
                selectedFolder = -1;
            }
            updateTabs();
        }
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    // Saved Messages for the account's own user, else the user's name or the chat's title.
    public static String getDialogTitle(int currentAccount, long dialogId) {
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
            nameTextView.setText(getDialogTitle(currentAccount, dialog.id));
            ArrayList<MessageObject> messages = MessagesController.getInstance(currentAccount).dialogMessage.get(dialog.id);
            messageTextView.setText(messages != null && !messages.isEmpty() ? messages.get(0).messageText : "");
        }
    }
}
