/*
 * Builds a chat screen for one dialog, in a form chosen by the arguments: the whole chat, its
 * scheduled messages (chatMode 1), or one forum topic or Saved Messages peer (topic_id).
 * onFragmentCreate reads the arguments and sends the server request. Its answer fills the messages
 * list that the adapter from createView reads, and updateList refreshes the list once it exists.
 * Text goes out through sendMessage and recorded voice through sendVoice, and both append the
 * messages the server returns. Forums and Saved Messages also get a side panel, where picking a
 * topic opens another ChatActivity.
 */
package org.telegram.ui;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;

import app.velmevel.chats.ChatsConfig;
import app.velmevel.chats.ScheduledGuard;
import app.velmevel.math.InlineResults;
import app.velmevel.math.MathExpression;
import app.velmevel.plugins.ui.InstallPluginSheet;
import app.velmevel.privacy.BotAccountRouter;
import app.velmevel.nowplaying.NowPlayingController;
import app.velmevel.player.Lyrics;
import app.velmevel.player.OnlineLyrics;
import app.velmevel.player.PlayerArtwork;

import org.telegram.messenger.AccountInstance;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.FileLog;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.R;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.messenger.voip.VoIPService;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLMethod;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_update;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.INavigationLayout;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.ChatMessageCell;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.TopicsSidePanel;
import org.telegram.ui.Components.VoiceRecordPanel;
import org.telegram.utils.recorder.audio.AudioRecordingSession;
import org.telegram.utils.twidget.WidgetMedia;

// The chat screen: the dialog's messages from the server, and the input that sends.
public class ChatActivity extends BaseFragment {

    /**
     * Passed as the "chatMode" argument. The Scheduled button opens a copy of this screen with it,
     * and in that mode loading, sending and the title all switch to scheduled messages.
     */
    public static final int MODE_SCHEDULED = 1;
    /**
     * Each voice upload part holds this many bytes (32768). For example, a 100000-byte file goes
     * up as 3 full parts and a last part of 1696 bytes.
     */
    private static final int UPLOAD_PART_SIZE = 32 * 1024;
    // Messages with rich blocks (a live widget) are shown by ChatMessageCell.
    private static final int VIEW_TYPE_RICH = 1;

    /**
     * Positive for a user, negative for a chat; of and onFragmentCreate convert it to and from the
     * user_id or chat_id argument.
     */
    private long dialogId;
    private int chatMode;
    /**
     * Held oldest first, so the last index is the newest message. The loaders replace it and the
     * senders append to it, each from a callback handed to AndroidUtilities::runOnUIThread.
     */
    private final ArrayList<MessageObject> messages = new ArrayList<>();
    private RecyclerView listView;
    private RecyclerView.Adapter<RecyclerView.ViewHolder> adapter;
    private EditText messageEditText;
    private TextView inlineResultView;
    private VoiceRecordPanel voiceRecordPanel;

    public ChatActivity(Bundle args) {
        super(args);
    }

    /**
     * A chat's id goes into the arguments as a positive chat_id: dialog -123 is stored as chat_id
     * 123, and onFragmentCreate negates it back.
     */
    public static ChatActivity of(long dialogId) {
        Bundle args = new Bundle();
        if (DialogObject.isUserDialog(dialogId)) {
            args.putLong("user_id", dialogId);
        } else {
            args.putLong("chat_id", -dialogId);
        }
        return new ChatActivity(args);
    }

    public long getDialogId() {
        return dialogId;
    }

    @Override
    public boolean onFragmentCreate() {
        long userId = arguments.getLong("user_id", 0);
        // user_id wins when both are present; with neither, dialogId ends up 0.
        dialogId = userId != 0 ? userId : -arguments.getLong("chat_id", 0);
        // chatMode and topicId are read before preloadTopics and loadMessages because both of
        // those methods branch on them.
        chatMode = arguments.getInt("chatMode", 0);
        topicId = arguments.getLong("topic_id", 0);
        preloadTopics();
        loadMessages();
        return super.onFragmentCreate();
    }

    private void loadMessages() {
        // Scheduled mode takes precedence over a topic; the plain history is requested only when
        // neither applies.
        if (chatMode == MODE_SCHEDULED) {
            loadScheduledMessages();
            return;
        }
        if (topicId != 0) {
            loadTopicMessages();
            return;
        }
        TLRPC.TL_messages_getHistory req = new TLRPC.TL_messages_getHistory();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        // Only the latest 50 messages are requested, with no paging.
        req.limit = 50;
        // The error is not looked at. A failed request gives a null res, which showHistory drops,
        // so the list stays as it was.
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> showHistory(res));
    }

    // The answer's messages, newest first, shown oldest first.
    private void showHistory(TLRPC.messages_Messages res) {
        if (res == null) {
            return;
        }
        // Users and chats are stored first, so that MessageCell.set can look up a sender's name by
        // id when the row is bound.
        MessagesController.getInstance(currentAccount).putUsers(res.users);
        MessagesController.getInstance(currentAccount).putChats(res.chats);
        messages.clear();
        for (TLRPC.Message message : res.messages) {
            messages.add(new MessageObject(currentAccount, message, false, false));
        }
        // For example, the answer [m50, m49, …, m1] becomes [m1, …, m50], so scrolling to the last
        // position shows the newest message.
        Collections.reverse(messages);
        updateList();
    }

    private void loadScheduledMessages() {
        TLRPC.TL_messages_getScheduledHistory req = new TLRPC.TL_messages_getScheduledHistory();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> {
            // Nothing is shown once the screen has no parent layout; a failed request (null res)
            // is dropped too.
            if (res == null || parentLayout == null) {
                return;
            }
            // A message scheduled within the last minute that the answer lacks means the server's
            // list is behind: ask again rather than show a list without it.
            if (ScheduledGuard.stale(currentAccount, dialogId, res)) {
                // The retry is a fresh request one second later, and it repeats for as long as the
                // check holds.
                AndroidUtilities.runOnUIThread(this::loadScheduledMessages, 1000);
                return;
            }
            // Unlike in showHistory, the scheduled answer is kept in the order it arrives, without
            // reversing.
            messages.clear();
            for (TLRPC.Message message : res.messages) {
                messages.add(new MessageObject(currentAccount, message, false, false));
            }
            updateList();
        });
    }

    private void updateList() {
        // Before createView there is no adapter, so an early answer only fills messages; the
        // adapter built later reads them.
        if (adapter != null) {
            adapter.notifyDataSetChanged();
            // Scrolls to the newest message; Math.max keeps the position at 0 for an empty list
            // instead of -1.
            listView.scrollToPosition(Math.max(0, messages.size() - 1));
        }
    }

    @Override
    public View createView(Context context) {
        // The title is the scheduled-messages string in scheduled mode, the topic's title for a
        // topic, and otherwise the dialog's title.
        setUpActionBar(chatMode == MODE_SCHEDULED ? LocaleController.getString(R.string.ScheduledMessages) : topicId != 0 ? getTopicTitle() : DialogsActivity.getDialogTitle(currentAccount, dialogId));
        // The title opens the peer's profile.
        actionBar.getTitleTextView().setOnClickListener(v -> presentFragment(ProfileActivity.of(dialogId)));

        if (chatMode != MODE_SCHEDULED) {
            TextView scheduledButton = new TextView(context);
            scheduledButton.setText(LocaleController.getString(R.string.Scheduled));
            scheduledButton.setTextColor(Theme.getColor(Theme.key_actionBarDefaultTitle));
            scheduledButton.setGravity(Gravity.CENTER_VERTICAL);
            scheduledButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
            scheduledButton.setOnClickListener(v -> {
                // The copy keeps the peer and topic arguments, so the scheduled screen shows the
                // same chat or topic.
                Bundle args = new Bundle(arguments);
                args.putInt("chatMode", MODE_SCHEDULED);
                presentFragment(new ChatActivity(args));
            });
            actionBar.addView(scheduledButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT, Gravity.RIGHT));
        }

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundGray));
        // Added before the list, so the call bar sits above the messages when there is one.
        addJoinCallBar(context, layout);

        listView = new RecyclerView(context);
        LinearLayoutManager layoutManager = new LinearLayoutManager(context);
        // Stacking from the end keeps a short conversation at the bottom, next to the input.
        layoutManager.setStackFromEnd(true);
        listView.setLayoutManager(layoutManager);
        listView.setAdapter(adapter = new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
                // Widget messages get a ChatMessageCell; every other message gets the plain
                // MessageCell below.
                if (viewType == VIEW_TYPE_RICH) {
                    ChatMessageCell cell = new ChatMessageCell(parent.getContext(), getResourceProvider());
                    cell.setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
                    return new RecyclerView.ViewHolder(cell) {};
                }
                return new RecyclerView.ViewHolder(new MessageCell(parent.getContext())) {};
            }

            @Override
            public int getItemViewType(int position) {
                // The type is decided per position from the message's media, so view creation and
                // binding agree on the cell class.
                return WidgetMedia.isWidget(messages.get(position).messageOwner.media) ? VIEW_TYPE_RICH : 0;
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
                if (holder.itemView instanceof ChatMessageCell) {
                    ((ChatMessageCell) holder.itemView).setMessageObject(messages.get(position));
                    return;
                }
                ((MessageCell) holder.itemView).set(messages.get(position));
            }

            @Override
            public int getItemCount() {
                return messages.size();
            }
        });
        // Height 0 with weight 1 lets the list take whatever height the bars and the input leave.
        layout.addView(listView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 0, 1f));

        // The panel calls sendVoice with the finished recording.
        voiceRecordPanel = new VoiceRecordPanel(context, this::sendVoice);
        layout.addView(voiceRecordPanel, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

        LinearLayout inputLayout = new LinearLayout(context);
        inputLayout.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        messageEditText = new EditText(context);
        messageEditText.setHint(LocaleController.getString(R.string.TypeMessage));
        messageEditText.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        inputLayout.addView(messageEditText, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));
        // The inline math result of what is typed before the caret; a tap puts it after the "=".
        inlineResultView = new TextView(context);
        inlineResultView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        inlineResultView.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        inlineResultView.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(14), Theme.getColor(Theme.key_featuredStickers_addButton)));
        inlineResultView.setPadding(AndroidUtilities.dp(10), AndroidUtilities.dp(4), AndroidUtilities.dp(10), AndroidUtilities.dp(4));
        inlineResultView.setVisibility(View.GONE);
        inlineResultView.setOnClickListener(v -> insertInlineResult());
        inputLayout.addView(inlineResultView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.CENTER_VERTICAL, 4, 0, 0, 0));
        messageEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each change to the text recomputes the suggestion; moving the caret alone does
                // not.
                updateInlineResult();
            }
        });
        TextView sendButton = new TextView(context);
        sendButton.setText(LocaleController.getString(R.string.Send));
        sendButton.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        sendButton.setGravity(Gravity.CENTER);
        sendButton.setPadding(AndroidUtilities.dp(16), 0, AndroidUtilities.dp(16), 0);
        sendButton.setOnClickListener(v -> sendMessage());
        inputLayout.addView(sendButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        TextView voiceButton = new TextView(context);
        voiceButton.setText(LocaleController.getString(R.string.Voice));
        voiceButton.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        voiceButton.setGravity(Gravity.CENTER);
        voiceButton.setPadding(AndroidUtilities.dp(8), 0, AndroidUtilities.dp(16), 0);
        voiceButton.setOnTouchListener((v, event) -> onVoiceButtonTouch(event));
        inputLayout.addView(voiceButton, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
        layout.addView(inputLayout, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        // Focus starts in the text field.
        messageEditText.requestFocus();

        fragmentView = layout;
        // This has to run after fragmentView is set, because it wraps that view in a frame and
        // makes the frame the new fragmentView.
        addTopicsButton(context);
        return fragmentView;
    }

    // Asks for the result while "Show inline results" is on; again when a rate table arrives.
    private void updateInlineResult() {
        // Returns early while the result view does not exist yet.
        if (inlineResultView == null) {
            return;
        }
        MathExpression.Suggestion suggestion = null;
        if (ChatsConfig.inlineMathResult.Bool()) {
            Locale locale = LocaleController.getInstance().getCurrentLocale();
            // The decimal separator follows the app's locale, with Locale.US used when none is
            // set; for example, a German locale gives ','. The separator is then passed on in
            // InlineResults.options.
            char separator = DecimalFormatSymbols.getInstance(locale != null ? locale : Locale.US).getDecimalSeparator();
            int caret = messageEditText.getSelectionEnd();
            // A caret of -1 is treated as the end of the text.
            suggestion = MathExpression.suggestionAt(messageEditText.getText(), caret < 0 ? messageEditText.length() : caret, InlineResults.options(separator, this::updateInlineResult));
        }
        // A currency result waits for the first rate table.
        boolean shown = suggestion != null && !InlineResults.ratesPending();
        // With nothing to show, the view is emptied as well as hidden.
        inlineResultView.setText(shown ? suggestion.value : "");
        inlineResultView.setVisibility(shown ? View.VISIBLE : View.GONE);
    }

    private void insertInlineResult() {
        Editable text = messageEditText.getText();
        int caret = messageEditText.getSelectionEnd() < 0 ? text.length() : messageEditText.getSelectionEnd();
        // The value goes after the "=" and its space, at the caret.
        int at = caret;
        // Spaces and tabs before the caret are dropped, but a line break stops the walk, so the
        // value stays on the caret's line.
        while (at > 0 && Character.isWhitespace(text.charAt(at - 1)) && text.charAt(at - 1) != '\n') {
            at--;
        }
        String value = inlineResultView.getText().toString();
        // For example, with "2+2=  " and the caret at the end, at backs up to just after "=". The
        // two spaces become " 4", and the caret goes to at + 1 + 1, just after the "4".
        text.replace(at, caret, " " + value);
        messageEditText.setSelection(at + 1 + value.length());
    }

    // A chat with a call going on shows a bar that joins it and opens the call's sheet.
    private void addJoinCallBar(Context context, LinearLayout layout) {
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
        // Without a chat known to the controller, or without an active call, no bar is added.
        if (chat == null || !chat.call_active) {
            return;
        }
        TextView joinCallView = new TextView(context);
        // The label names a live stream for a broadcast and a group call otherwise, and is
        // followed by the join prompt.
        joinCallView.setText(LocaleController.getString(chat.broadcast ? R.string.VoipLiveStream : R.string.VoipGroupCallActive) + " · " + LocaleController.getString(R.string.VoipJoinCall));
        joinCallView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        joinCallView.setTextColor(Theme.getColor(Theme.key_actionBarDefault));
        joinCallView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
        joinCallView.setPadding(AndroidUtilities.dp(16), AndroidUtilities.dp(10), AndroidUtilities.dp(16), AndroidUtilities.dp(10));
        joinCallView.setOnClickListener(v -> {
            // The call is started first, then its sheet opens, both for this chat.
            VoIPService.startGroupCall(currentAccount, chat);
            GroupCallActivity.create(getParentActivity(), AccountInstance.getInstance(currentAccount), chat, null, false, null);
        });
        layout.addView(joinCallView, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
    }

    private void sendMessage() {
        // Surrounding whitespace is trimmed, so a blank message sends nothing.
        String text = messageEditText.getText().toString().trim();
        // A first message to a bot waits until bot privacy has checked the account.
        if (text.isEmpty() || BotAccountRouter.guardComposer(this, currentAccount, dialogId)) {
            return;
        }
        TLRPC.TL_messages_sendMessage req = new TLRPC.TL_messages_sendMessage();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        req.message = text;
        // A new random id is drawn for each send.
        req.random_id = Utilities.random.nextLong();
        // In a forum topic, the message replies to the topic's id as both the replied-to message
        // and the top message. In Saved Messages topicId names a peer, so no reply is set.
        if (topicId != 0 && !isSavedMessages()) {
            req.reply_to = new TLRPC.TL_inputReplyToMessage();
            req.reply_to.reply_to_msg_id = req.reply_to.top_msg_id = (int) topicId;
        }
        if (chatMode == MODE_SCHEDULED) {
            // A scheduled message is set for 3600 seconds, one hour, after the server's current
            // time.
            req.schedule_date = ConnectionsManager.getInstance(currentAccount).getCurrentTime() + 3600;
        }
        // The field is cleared before the answer arrives. If sending fails, the text is put back
        // only when the field is still empty, so anything typed in the meantime is kept.
        messageEditText.setText("");
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (updates, error) -> {
            if (updates == null) {
                if (messageEditText.length() == 0) {
                    messageEditText.setText(text);
                }
                return;
            }
            // Hands the answer to ScheduledGuard, whose stale check decides whether
            // loadScheduledMessages accepts a later answer.
            ScheduledGuard.sent(currentAccount, updates);
            // Only new-message and new-scheduled-message updates are appended; other kinds of
            // update in the answer are skipped.
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    TLRPC.Message message = ((TLRPC.TL_updateNewMessage) update).message;
                    messages.add(new MessageObject(currentAccount, message, false, false));
                    if (topicId != 0 && !isSavedMessages()) {
                        // Tells the topics controller about the message sent into this topic.
                        MessagesController.getInstance(currentAccount).getTopicsController().onMessageSent(-dialogId, (int) topicId, message);
                    }
                } else if (update instanceof TL_update.TL_updateNewScheduledMessage) {
                    messages.add(new MessageObject(currentAccount, ((TL_update.TL_updateNewScheduledMessage) update).message, false, false));
                }
            }
            updateList();
            // Reloads the dialog list so it reflects the new message.
            MessagesController.getInstance(currentAccount).loadDialogs();
        });
    }

    @Override
    public void onFragmentDestroy() {
        if (voiceRecordPanel != null) {
            // Null when createView never ran, so there is nothing to release.
            voiceRecordPanel.release();
        }
        super.onFragmentDestroy();
    }

    /**
     * The request code that ties the permission answer to this screen's microphone request.
     */
    private static final int REQUEST_MICROPHONE = 3;
    /**
     * Set only when this screen asked, so a permission answer with the same code that this screen
     * did not ask for is ignored.
     */
    private boolean askedForMicrophone;

    // A press of Voice without the microphone asks for it, as the QR screen asks for the camera;
    // recording starts once it is granted.
    private boolean onVoiceButtonTouch(MotionEvent event) {
        // Only a press (ACTION_DOWN) while the permission is missing asks for it, and that press
        // is consumed instead of starting a recording.
        if (event.getAction() == MotionEvent.ACTION_DOWN && getParentActivity().checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            askedForMicrophone = true;
            getParentActivity().requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_MICROPHONE);
            return true;
        }
        return voiceRecordPanel.onVoiceButtonTouch(event);
    }

    @Override
    public void onRequestPermissionsResultFragment(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_MICROPHONE || !askedForMicrophone) {
            return;
        }
        askedForMicrophone = false;
        // A refusal, an empty result or a missing panel leaves everything as it is.
        if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED && voiceRecordPanel != null) {
            // Records as a tap on Voice does, until Pause or Send.
            long now = SystemClock.uptimeMillis();
            // A press event built for the current time at (0, 0) is fed to the panel, then
            // recycled, as obtained MotionEvents must be.
            MotionEvent press = MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 0, 0, 0);
            voiceRecordPanel.onVoiceButtonTouch(press);
            press.recycle();
        }
    }

    // Uploads the recorded .ogg in parts, then sends it as a voice message.
    private void sendVoice(AudioRecordingSession.Result result) {
        byte[] bytes;
        // The whole file is read into memory before the upload; a read failure is logged and
        // nothing is sent.
        try (RandomAccessFile in = new RandomAccessFile(result.getFile(), "r")) {
            bytes = new byte[(int) in.length()];
            in.readFully(bytes);
        } catch (IOException e) {
            FileLog.e(e);
            return;
        }
        TLRPC.TL_inputFile file = new TLRPC.TL_inputFile();
        file.id = Utilities.random.nextLong();
        // Ceiling division: 100000 bytes give (100000 + 32767) / 32768 = 4 parts, and an empty
        // file gives 0.
        file.parts = (bytes.length + UPLOAD_PART_SIZE - 1) / UPLOAD_PART_SIZE;
        file.name = result.getFile().getName();
        TLRPC.TL_documentAttributeAudio attribute = new TLRPC.TL_documentAttributeAudio();
        attribute.voice = true;
        // Milliseconds are rounded to whole seconds: 2600 ms gives 3 and 2400 ms gives 2.
        attribute.duration = (int) Math.round(result.getDurationMs() / 1000.0);
        attribute.waveform = result.getWaveform();
        TLRPC.TL_inputMediaUploadedDocument media = new TLRPC.TL_inputMediaUploadedDocument();
        media.file = file;
        media.mime_type = "audio/ogg";
        media.attributes.add(attribute);
        TLRPC.TL_messages_sendMedia req = new TLRPC.TL_messages_sendMedia();
        req.peer = MessagesController.getInstance(currentAccount).getInputPeer(dialogId);
        req.media = media;
        req.message = "";
        req.random_id = Utilities.random.nextLong();
        // Runs only after every part is saved. The recording file is deleted when the answer
        // arrives, whether or not the send succeeded.
        Runnable send = () -> ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (updates, error) -> {
            result.getFile().delete();
            if (updates == null) {
                return;
            }
            for (TLRPC.Update update : updates.updates) {
                if (update instanceof TLRPC.TL_updateNewMessage) {
                    messages.add(new MessageObject(currentAccount, ((TLRPC.TL_updateNewMessage) update).message, false, false));
                }
            }
            updateList();
            MessagesController.getInstance(currentAccount).loadDialogs();
        });
        // One-element arrays let the part callbacks share and change the counter and the failure
        // flag; both are changed only inside the runOnUIThread callbacks.
        int[] pending = {file.parts};
        boolean[] failed = {false};
        for (int i = 0; i < file.parts; i++) {
            TLRPC.TL_upload_saveFilePart part = new TLRPC.TL_upload_saveFilePart();
            part.file_id = file.id;
            part.file_part = i;
            // Part i covers bytes from i*32768 up to the next boundary or the end of the file; for
            // the 100000-byte example, part 3 holds bytes 98304 to 100000.
            part.bytes = Arrays.copyOfRange(bytes, i * UPLOAD_PART_SIZE, Math.min(bytes.length, (i + 1) * UPLOAD_PART_SIZE));
            ConnectionsManager.getInstance(currentAccount).sendRequest(part, (response, error) -> AndroidUtilities.runOnUIThread(() -> {
                // After a first failure every later callback returns at once, so the message is
                // never sent.
                if (failed[0]) {
                    return;
                }
                if (error != null) {
                    failed[0] = true;
                    result.getFile().delete();
                    return;
                }
                // Parts may finish in any order; whichever one brings the count to 0 triggers the
                // send.
                if (--pending[0] == 0) {
                    send.run();
                }
            }));
        }
        // With zero parts no callback would ever fire, so the send runs directly.
        if (file.parts == 0) {
            send.run();
        }
    }

    /**
     * The plain message row: one padded text bubble, pushed right for outgoing messages and left
     * for incoming ones.
     */
    private class MessageCell extends FrameLayout {

        private final TextView textView;

        MessageCell(Context context) {
            super(context);
            setLayoutParams(new RecyclerView.LayoutParams(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
            textView = new TextView(context);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
            textView.setTextColor(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText));
            textView.setBackgroundColor(Theme.getColor(Theme.key_windowBackgroundWhite));
            textView.setPadding(AndroidUtilities.dp(12), AndroidUtilities.dp(8), AndroidUtilities.dp(12), AndroidUtilities.dp(8));
            addView(textView, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.LEFT, 8, 4, 48, 4));
        }

        void set(MessageObject message) {
            CharSequence text = message.messageText;
            long fromId = DialogObject.getPeerDialogId(message.messageOwner.from_id);
            // Outside user dialogs, an incoming message from a user (positive sender id) gets the
            // sender's name on its own line first, as in "name\nhello". Outgoing messages and user
            // dialogs show the bare text.
            if (!DialogObject.isUserDialog(dialogId) && !message.messageOwner.out && fromId > 0) {
                text = UserObject.getUserName(MessagesController.getInstance(currentAccount).getUser(fromId)) + "\n" + text;
            }
            textView.setText(text);
            // A plugin file opens the sheet that installs it.
            textView.setOnClickListener(InstallPluginSheet.isPluginFile(message) ? v -> InstallPluginSheet.open(ChatActivity.this, message) : null);
            // The view is clickable exactly when a listener is attached.
            textView.setClickable(textView.hasOnClickListeners());
            // Runs after the listener above is set, so a music card's text and tap handler replace
            // the ones set above.
            bindMusic(message, textView);
            LayoutParams params = (LayoutParams) textView.getLayoutParams();
            // Outgoing messages sit on the right edge with a 48 left and 8 right margin; incoming
            // messages get the reverse.
            params.gravity = message.messageOwner.out ? Gravity.RIGHT : Gravity.LEFT;
            params.leftMargin = AndroidUtilities.dp(message.messageOwner.out ? 48 : 8);
            params.rightMargin = AndroidUtilities.dp(message.messageOwner.out ? 8 : 48);
            textView.setLayoutParams(params);
        }
    }

    // Lyrics by message id, once asked for; null for a track the service has none for.
    private final HashMap<Integer, Lyrics> musicLyrics = new HashMap<>();

    // A music message shows as its card: title, artist and length, the artwork looked up for it,
    // and its lyrics after a tap.
    private void bindMusic(MessageObject message, TextView textView) {
        OnlineLyrics.Query query = PlayerArtwork.query(message);
        // A message without a query, or whose document should not show a card, keeps its plain
        // text.
        if (query == null || !NowPlayingController.shouldShowCard(message.messageOwner.media.document)) {
            return;
        }
        // The duration is scaled by 1000 before formatDuration, the same call that formats the
        // lyric start times below.
        StringBuilder card = new StringBuilder("\u266A ").append(message.getMusicTitle(true)).append('\n')
                .append(message.getMusicAuthor(true)).append(" \u00B7 ").append(AndroidUtilities.formatDuration(message.getDuration() * 1000L));
        String artworkUrl = PlayerArtwork.cached(message);
        if (artworkUrl != null) {
            card.append('\n').append(LocaleController.formatString(R.string.PlayerArtworkUrl, artworkUrl));
        } else {
            // Without cached artwork the lookup starts here; its callback rebinds the list, so the
            // card can show the link once it is cached.
            PlayerArtwork.fetch(message, url -> adapter.notifyDataSetChanged());
        }
        int id = message.messageOwner.id;
        // The map entry gives three states: no entry shows the prompt to load, a null entry says
        // none were found, and otherwise every line is listed with its start time.
        if (!musicLyrics.containsKey(id)) {
            card.append('\n').append(LocaleController.getString(R.string.PlayerLyricsShow));
        } else if (musicLyrics.get(id) == null) {
            card.append('\n').append(LocaleController.getString(R.string.PlayerLyricsNone));
        } else {
            for (Lyrics.Line line : musicLyrics.get(id).lines) {
                card.append('\n').append(AndroidUtilities.formatDuration(line.start)).append("  ").append(line.text);
            }
        }
        textView.setText(card);
        // A tap asks for lyrics; loadLyrics ignores it once an entry exists.
        textView.setOnClickListener(v -> loadLyrics(id, query));
    }

    private void loadLyrics(int id, OnlineLyrics.Query query) {
        if (musicLyrics.containsKey(id)) {
            return;
        }
        // The lookup runs on the global queue, off the UI thread. An exception is logged and
        // stored as null, which shows as no lyrics.
        Utilities.globalQueue.postRunnable(() -> {
            Lyrics lyrics = null;
            try {
                lyrics = OnlineLyrics.findLyrics(query);
            } catch (Exception e) {
                FileLog.e(e);
            }
            // An effectively final copy, so the lambda below can capture it.
            Lyrics result = lyrics;
            AndroidUtilities.runOnUIThread(() -> {
                // The map is written on the UI thread, where bindMusic reads it, and the whole
                // list is rebound so the card is redrawn.
                musicLyrics.put(id, result);
                adapter.notifyDataSetChanged();
            });
        });
    }

    // The forum topic (or, in Saved Messages, the peer whose saved messages) this screen shows; 0
    // for the whole chat.
    private long topicId;
    /**
     * Created on the first tap of the topics button and reused after that.
     */
    private TopicsSidePanel topicsPanel;

    private boolean isSavedMessages() {
        // Saved Messages is the dialog whose id equals the account's own user id.
        return dialogId == UserConfig.getInstance(currentAccount).getClientUserId();
    }

    private boolean hasTopics() {
        TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-dialogId);
        // Scheduled mode never has topics; otherwise Saved Messages has them, and so does a chat
        // marked as a forum.
        return chatMode != MODE_SCHEDULED && (isSavedMessages() || chat != null && chat.forum);
    }

    private void preloadTopics() {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        // Saved Messages loads its saved dialogs; a forum loads its topics only when none are held
        // yet.
        if (hasTopics() && isSavedMessages()) {
            controller.getSavedMessagesController().loadDialogs(true);
        } else if (hasTopics() && controller.getTopicsController().getTopics(-dialogId) == null) {
            controller.getTopicsController().loadTopics(-dialogId);
        }
    }

    private void loadTopicMessages() {
        // In Saved Messages the peer is topicId and the request is getSavedHistory. In a forum the
        // peer is the chat, and getReplies asks for replies to the topic's id. Both take 50
        // messages.
        TLRPC.InputPeer peer = MessagesController.getInstance(currentAccount).getInputPeer(isSavedMessages() ? topicId : dialogId);
        TLMethod<TLRPC.messages_Messages> req;
        if (isSavedMessages()) {
            TLRPC.TL_messages_getSavedHistory history = new TLRPC.TL_messages_getSavedHistory();
            history.peer = peer;
            history.limit = 50;
            req = history;
        } else {
            TLRPC.TL_messages_getReplies replies = new TLRPC.TL_messages_getReplies();
            replies.peer = peer;
            replies.msg_id = (int) topicId;
            replies.limit = 50;
            req = replies;
        }
        ConnectionsManager.getInstance(currentAccount).sendRequestTyped(req, AndroidUtilities::runOnUIThread, (res, error) -> showHistory(res));
    }

    private String getTopicTitle() {
        MessagesController controller = MessagesController.getInstance(currentAccount);
        if (isSavedMessages()) {
            // A topicId equal to dialogId (the account's own user) gets the My Notes title.
            // Otherwise a positive id names a user and a negative one a chat found by -topicId; an
            // unknown chat gives an empty title.
            if (topicId == dialogId) {
                return LocaleController.getString(R.string.MyNotes);
            }
            TLRPC.Chat chat = controller.getChat(-topicId);
            return topicId > 0 ? UserObject.getUserName(controller.getUser(topicId)) : chat != null ? chat.title : "";
        }
        TLRPC.TL_forumTopic topic = controller.getTopicsController().findTopic(-dialogId, topicId);
        // Until the topic is loaded, the dialog's own title is used.
        return topic != null ? topic.title : DialogsActivity.getDialogTitle(currentAccount, dialogId);
    }

    // A forum or Saved Messages shows a button at its right edge that slides in the topics panel.
    private void addTopicsButton(Context context) {
        if (!hasTopics()) {
            return;
        }
        FrameLayout frame = new FrameLayout(context);
        // The existing view moves into a new frame, so the button, and later the panel, can be
        // laid over it.
        frame.addView(fragmentView, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
        fragmentView = frame;
        TextView topicsButton = new TextView(context);
        topicsButton.setText(LocaleController.getString(R.string.Topics));
        topicsButton.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        topicsButton.setTextColor(Theme.getColor(Theme.key_featuredStickers_buttonText));
        topicsButton.setBackground(Theme.createRoundRectDrawable(AndroidUtilities.dp(16), Theme.getColor(Theme.key_featuredStickers_addButton)));
        topicsButton.setPadding(AndroidUtilities.dp(14), AndroidUtilities.dp(6), AndroidUtilities.dp(14), AndroidUtilities.dp(6));
        topicsButton.setOnClickListener(v -> {
            if (topicsPanel == null) {
                topicsPanel = new TopicsSidePanel(context, currentAccount, dialogId, null, new TopicsDelegate());
                // The panel marks the topic this screen shows.
                topicsPanel.setCurrentTopic(topicId);
                // This client has no menu for the panel.
                topicsPanel.setMenuAvailable(false);
                frame.addView(topicsPanel, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));
            }
            // Every tap opens the panel; the first tap also builds it.
            topicsPanel.open();
        });
        frame.addView(topicsButton, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT, 0, 8, 8, 0));
    }

    @Override
    public boolean onBackPressed() {
        // Back first closes an open panel and keeps the screen.
        if (topicsPanel != null && topicsPanel.isOpen()) {
            topicsPanel.close();
            return false;
        }
        return super.onBackPressed();
    }

    private class TopicsDelegate implements TopicsSidePanel.Delegate {

        @Override
        public void onProgressChanged(float progress) {
        }

        @Override
        public void drawOverDim(android.graphics.Canvas canvas) {
        }

        // Opens the topic in a chat screen of its own, in place of this one when this shows a
        // topic; "All messages" (0) from a topic goes back to the whole chat below it.
        @Override
        public void onTopicSelected(long id) {
            // Picking the topic already shown, or picking after the screen has left its parent
            // layout, does nothing.
            if (id == topicId || parentLayout == null) {
                return;
            }
            // From the whole chat, 0 equals topicId and was already ignored above.
            if (id == 0) {
                finishFragment();
                return;
            }
            Bundle args = new Bundle(arguments);
            args.putLong("topic_id", id);
            INavigationLayout.NavigationParams params = new INavigationLayout.NavigationParams(new ChatActivity(args));
            // From a topic, the new screen replaces this one; from the whole chat it goes on top.
            // Either way, at most one topic screen sits above the chat.
            params.removeLast = topicId != 0;
            parentLayout.presentFragment(params);
        }

        @Override
        public boolean onTopicLongClick(TLRPC.TL_forumTopic topic, View view) {
            return false;
        }

        // Asks for the title in a dialog, creates the topic and opens it; an empty title is
        // refused (the field shakes, the dialog stays).
        @Override
        public void onNewTopic() {
            Context context = getParentActivity();
            if (context == null) {
                return;
            }
            EditText titleField = new EditText(context);
            titleField.setHint(LocaleController.getString(R.string.TopicName));
            titleField.setSingleLine(true);
            FrameLayout fieldFrame = new FrameLayout(context);
            fieldFrame.addView(titleField, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP, 24, 0, 24, 0));
            AlertDialog dialog = new AlertDialog.Builder(context, getResourceProvider())
                    .setTitle(LocaleController.getString(R.string.NewTopic))
                    .setView(fieldFrame)
                    .setPositiveButton(LocaleController.getString(R.string.Create), null)
                    .setNegativeButton(LocaleController.getString(R.string.Cancel), null)
                    .create();
            // If the dialog is not shown, neither the field nor the button is set up.
            if (showDialog(dialog) == null) {
                return;
            }
            titleField.requestFocus();
            // The handler is attached to the shown dialog's button and dismisses the dialog only
            // after it gets a non-empty title.
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
                String title = titleField.getText().toString().trim();
                if (title.isEmpty()) {
                    AndroidUtilities.shakeViewSpring(titleField);
                    return;
                }
                dialog.dismiss();
                // Creates the topic in chat -dialogId. A null topic in the callback opens nothing;
                // a created one is opened as if it had been picked in the panel.
                MessagesController.getInstance(currentAccount).getTopicsController().createTopic(-dialogId, title, topic -> {
                    if (topic != null) {
                        onTopicSelected(topic.id);
                    }
                });
            });
        }

        @Override
        public void onOpenProfile() {
            presentFragment(ProfileActivity.of(dialogId));
        }

        @Override
        public void onOpenMenu(View view) {
        }

        @Override
        public int getButtonReserve() {
            // No space is reserved for buttons.
            return 0;
        }
    }
}
