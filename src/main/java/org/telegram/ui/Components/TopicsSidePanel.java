/*
 * Builds a panel that slides in from the right edge and lists one of three things: the topics of a
 * forum chat, the dialogs of Saved Messages, or the peers of a direct-messages forum. It also
 * offers search and, in some builds, a row of icon filter chips. A single progress value from 0 to
 * 1 sets the panel's horizontal offset, the background dim and the view's visibility. The open,
 * close and settle calls and the touch handlers all route through setProgress, and the Delegate is
 * told of each change. Adapter.update rebuilds the rows from controller data, the query, server
 * search results and the chosen icon. TopicRow precomputes its text layouts in set and draws them
 * by hand, while TagButton shows one icon group with its count.
 */
package org.telegram.ui.Components;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Outline;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewOutlineProvider;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.BuildVars;
import org.telegram.messenger.ChatObject;
import org.telegram.messenger.DialogObject;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SavedMessagesController;
import org.telegram.messenger.TopicsController;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.UserObject;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.TLObject;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.Forum.ForumBubbleDrawable;
import org.telegram.ui.Components.Forum.ForumUtilities;

/**
 * Registers as a NotificationCenter observer only while attached, so that topic loads, interface
 * updates and emoji loads refresh the list.
 */
public class TopicsSidePanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    private final int currentAccount;
    private final long dialogId;
    /**
     * True when the dialog is the current user's own chat. The list then shows saved-message
     * dialogs instead of forum topics.
     */
    private final boolean saved;
    /**
     * True for a direct-messages forum. Rows then represent peers identified by from_id, and icon
     * grouping and server search are turned off.
     */
    private final boolean mono;
    private final Theme.ResourcesProvider resourcesProvider;
    private final Delegate delegate;

    private final FrameLayout panel;
    private final RecyclerListView listView;
    private final RecyclerListView tagsView;
    private final EditText searchField;
    private View topFade, bottomFade;
    private View newTopicIsland;
    private ImageView menuButton;
    private ValueAnimator animator, tagsAnimator, tagsPopAnimator;
    /**
     * tagsVisible is the target state of the tag row, while tagsShown is its current animated
     * fraction from 0 to 1 as set by applyTagsShown.
     */
    private boolean tagsVisible;
    private float tagsShown;

    private final Paint dimPaint = new Paint();

    /**
     * Open fraction from 0 (hidden off the right edge) to 1 (fully visible). Every write goes
     * through setProgress, which clamps it.
     */
    private float progress;
    private float downX, downY;
    /**
     * tracking is set on a down seen by onInterceptTouchEvent, dragging marks an active horizontal
     * drag, and touching is true while any pointer gesture is in progress, so a closed panel stays
     * visible and keeps receiving events.
     */
    private boolean tracking, dragging, touching;
    private float dragStartProgress;
    private VelocityTracker velocityTracker;
    /**
     * Right system inset in pixels. It is added to the panel width and applied as right padding,
     * so the content keeps contentWidth clear of the inset.
     */
    private int rightInset;
    /**
     * Starts at -1 so that the first updateBottomInset call always differs and applies margins,
     * even when the real inset is 0.
     */
    private int bottomInset = -1;
    /**
     * Width of the panel's content, excluding the right inset. updateContentWidth recomputes it
     * within 200–288dp.
     */
    private int contentWidth = AndroidUtilities.dp(288);
    private long currentTopicId;
    /**
     * Normalized search text, trimmed, lower-cased and without a leading '@'. Compared with
     * lowercase titles and usernames.
     */
    private String query = "";
    private Runnable serverSearch;
    /**
     * Id of the in-flight server search request, or 0 when none is pending. Used to cancel it.
     */
    private int serverSearchReqId;
    /**
     * Topics returned by the latest server search for the current query. They are merged into the
     * list after local matches, with duplicates dropped.
     */
    private final ArrayList<TLRPC.TL_forumTopic> serverResults = new ArrayList<>();
    private final ArrayList<IconGroup> iconGroups = new ArrayList<>();
    /**
     * Key of the icon group used as a filter, in the form produced by getIconKey, or null for no
     * filter.
     */
    private String chosenIcon;

    public float getProgress() {
        return progress;
    }

    public boolean isOpen() {
        return progress > 0;
    }

    /**
     * Reports true while the panel is partly open or a finger is down on it, so a caller can leave
     * the gesture to this view.
     */
    public boolean holdsGesture() {
        return progress > 0 || touching;
    }

    public TopicsSidePanel(Context context, final int account, long dialogId, Theme.ResourcesProvider resourcesProvider, Delegate delegate) {
        super(context);

        tagCountPaint.setTextSize(dp(13));
        tagCountPaint.setTypeface(AndroidUtilities.bold());

        this.currentAccount = account;
        this.dialogId = dialogId;
        this.resourcesProvider = resourcesProvider;
        this.delegate = delegate;
        final TLRPC.Chat chat = MessagesController.getInstance(account).getChat(-dialogId);
        this.mono = ChatObject.isMonoForum(chat);
        // Compares against the client user id. Saved Messages is the dialog with oneself.
        this.saved = dialogId == UserConfig.getInstance(currentAccount).getClientUserId();

        setWillNotDraw(false);

        // panel
        panel = new FrameLayout(context) {
            @Override
            protected void dispatchDraw(Canvas canvas) {
                super.dispatchDraw(canvas);
            }
        };
        panel.setElevation(dp(9));
        panel.setOutlineProvider(new ViewOutlineProvider() {
            @Override
            public void getOutline(View view, Outline outline) {
                // The outline extends 24dp past the right edge, so only the left corners are
                // rounded and clipped.
                outline.setRoundRect(0, 0, view.getWidth() + AndroidUtilities.dp(24), view.getHeight(), dp(24));
            }
        });
        panel.setClipToOutline(true);
        // Consumes every touch that reaches the panel, so taps on its background never fall
        // through to this view's onTouchEvent, which would close the panel.
        panel.setOnTouchListener((v, e) -> true);
        addView(panel, LayoutHelper.createFrame(288, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.RIGHT));

        final int statusHeight = AndroidUtilities.statusBarHeight;
        String title, subtitle;
        MessagesController mc = MessagesController.getInstance(currentAccount);

        // header
        BackupImageView avatar = new BackupImageView(context);
        avatar.setRoundRadius(AndroidUtilities.dp(20));
        final AvatarDrawable avatarDrawable = new AvatarDrawable();
        if (saved) {
            avatarDrawable.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
            avatarDrawable.setScaleSize(0.75f);
            avatar.setImageDrawable(avatarDrawable);
            title = LocaleController.getString(R.string.SavedMessages);
            subtitle = LocaleController.formatPluralString("Chats", mc.getSavedMessagesController().allDialogs.size());
        } else if (mono) {
            // For a direct-messages forum, the header shows the linked channel when it is cached,
            // and otherwise the forum chat itself.
            final TLRPC.Chat broadcastChat = chat != null ? mc.getChat(chat.linked_monoforum_id) : null;
            final TLRPC.Chat idChat = broadcastChat != null ? broadcastChat : chat;
            if (idChat != null) {
                avatarDrawable.setInfo(account, idChat);
                avatar.setForUserOrChat(idChat, avatarDrawable);
                title = idChat.title;
            } else {
                title = "";
            }
            subtitle = LocaleController.getString(R.string.TopicsPanelDirectMessages);
        } else if (chat != null) {
            avatarDrawable.setInfo(account, chat);
            avatar.setForUserOrChat(chat, avatarDrawable);
            title = chat.title;
            TLRPC.ChatFull chatFull = mc.getChatFull(chat.id);
            // Prefers the full-info participant count when it is positive. If neither count is
            // positive, the subtitle falls back to the plain "Topics" label.
            int members = chatFull != null && chatFull.participants_count > 0 ? chatFull.participants_count : chat.participants_count;
            subtitle = members > 0 ? LocaleController.formatPluralStringComma("Members", members) : LocaleController.getString(R.string.Topics);
        } else {
            TLRPC.User user = mc.getUser(dialogId);
            if (user != null) {
                avatarDrawable.setInfo(account, user);
                avatar.setForUserOrChat(user, avatarDrawable);
                title = UserObject.getUserName(user);
            } else {
                title = "";
            }
            subtitle = LocaleController.getString(R.string.Topics);
        }
        FrameLayout header = new FrameLayout(context) {
            // Scales the header by up to 3% around its centre while pressed, through the draw
            // override below.
            private final ButtonBounce bounce = new ButtonBounce(this);
            @Override
            public void setPressed(boolean pressed) {
                super.setPressed(pressed);
                bounce.setPressed(pressed);
            }
            @Override
            public void draw(Canvas canvas) {
                float scale = bounce.getScale(0.03f);
                canvas.save();
                canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f);
                super.draw(canvas);
                canvas.restore();
            }
        };
        header.setBackground(Theme.createRadSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f), 24, 24));
        header.setOnClickListener(e -> {
            if (delegate != null) delegate.onOpenProfile();
        });
        // The 52dp right margin leaves room for the 40dp menu button placed at the top right of
        // the panel.
        panel.addView(header, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, 48, Gravity.TOP | Gravity.LEFT,
            dp(6), statusHeight - dp(1), dp(52), 0));
        header.addView(avatar, LayoutHelper.createFrameMarginPx(40, 40, Gravity.TOP | Gravity.LEFT,
                dp(6), dp(4), 0, 0));
        final ImageView menu = new ImageView(context);
        menu.setScaleType(ImageView.ScaleType.CENTER);
        menu.setImageResource(R.drawable.ic_ab_other);
        menu.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.SRC_IN));
        menu.setBackground(Theme.createSelectorDrawable(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f), 1));
        menu.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        menu.setOnClickListener(e -> {
            if (delegate != null) delegate.onOpenMenu(menu);
        });
        panel.addView(menu, LayoutHelper.createFrameMarginPx(40, 40, Gravity.TOP | Gravity.RIGHT,
                0,
                statusHeight + dp(3),
                dp(8),
                0
        ));
        menuButton = menu;
        final TextView name = new TextView(context);
        name.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 16);
        name.setTypeface(AndroidUtilities.bold());
        name.setSingleLine();
        name.setEllipsize(TextUtils.TruncateAt.END);
        name.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        name.setText(title);
        name.setIncludeFontPadding(false);
        header.addView(name, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, dp(58), dp(7), dp(6), 0));
        final TextView members = new TextView(context);
        members.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        members.setSingleLine();
        members.setEllipsize(TextUtils.TruncateAt.END);
        members.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        members.setText(subtitle);
        members.setIncludeFontPadding(false);
        header.addView(members, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT,
                Gravity.TOP | Gravity.LEFT, dp(58), dp(26), dp(6), 0));

        // search
        final FrameLayout searchWrap = new FrameLayout(context);
        final int pad = dp(4);
        searchWrap.setPadding(pad, pad, pad, pad);
        // Draws a pill inset by pad inside the wrapper bounds, with a corner radius of half its
        // height. setAlpha and setColorFilter are no-ops.
        searchWrap.setBackground(new Drawable() {
            private final android.graphics.RectF rect = new android.graphics.RectF();
            private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override
            public void draw(@NonNull Canvas canvas) {
                rect.set(getBounds());
                rect.inset(pad, pad);
                final float r = rect.height() / 2;
                paint.setColor(getThemedColor(Theme.key_dialogSearchBackground));
                canvas.drawRoundRect(rect, r, r, paint);
            }
            @Override
            public void setAlpha(int alpha) {}
            @Override
            public void setColorFilter(@Nullable ColorFilter colorFilter) {}
            @Override
            public int getOpacity() {
                return PixelFormat.TRANSLUCENT;
            }
        });
        final ImageView searchIcon = new ImageView(context);
        searchIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
        searchIcon.setImageResource(R.drawable.outline_header_search);
        searchIcon.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteGrayText), PorterDuff.Mode.SRC_IN));
        searchWrap.addView(searchIcon, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 14, 0, 0, 0));
        searchField = new EditText(context);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
        searchField.setSingleLine(true);
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_SEARCH);
        searchField.setHint(LocaleController.getString(R.string.Search));
        searchField.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteGrayText));
        searchField.setTextColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
        searchField.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) {}
            @Override
            public void afterTextChanged(Editable s) {
                // For example, "  @Alice " becomes "alice", so typing a username with its '@'
                // still matches getItemUsername results, which are compared without it.
                query = s.toString().trim().toLowerCase();
                if (query.startsWith("@")) query = query.substring(1);
                // Server search is rescheduled before the local rebuild. It clears serverResults,
                // so update() first shows only local matches for the new text.
                scheduleServerSearch();
                update();
            }
        });
        searchWrap.addView(searchField, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
                Gravity.FILL, 48, 0, 12, 0));
        panel.addView(searchWrap, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, 48,
            Gravity.TOP | Gravity.LEFT,
                dp(12) - pad, statusHeight + dp(56) - pad, dp(8) - pad, 0));

        // list
        listView = new RecyclerListView(context, resourcesProvider);
        listView.setLayoutManager(new LinearLayoutManager(context));
        listView.setPadding(0, AndroidUtilities.dp(4), 0, AndroidUtilities.dp(8));
        listView.setClipToPadding(false);
        listView.setVerticalScrollBarEnabled(false);
        DefaultItemAnimator itemAnimator = new DefaultItemAnimator();
        itemAnimator.setSupportsChangeAnimations(false);
        itemAnimator.setDelayAnimations(false);
        itemAnimator.setMoveInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        itemAnimator.setDurations(350);
        itemAnimator.setRemoveDuration(160);
        listView.setItemAnimator(itemAnimator);
        listView.setSelectorRadius(AndroidUtilities.dp(16));
        listView.setSelectorDrawableColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f));
        adapter = new Adapter();
        listView.setAdapter(adapter);
        // Tapping a row reports its id, drops any icon filter, resets the search and closes the
        // panel.
        listView.setOnItemClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            if (delegate != null) delegate.onTopicSelected(item.getId());
            // Records whether an icon filter was active before clearing it, because the list then
            // needs a rebuild even when the search text is already empty.
            boolean clearSearch = this.chosenIcon != null;
            this.chosenIcon = null;
            AndroidUtilities.forEachViews(TopicsSidePanel.this.tagsView, v -> {
                if (v instanceof TagButton) ((TagButton) v).updateChosen(true);
            });
            // Clearing non-empty text fires afterTextChanged, which already calls update(), so the
            // explicit update() is only needed when the text was empty.
            if (searchField.length() > 0) {
                searchField.setText("");
            } else if (clearSearch) {
                update();
            }
            searchField.clearFocus();
            close();
        });
        // Only real topics can be long-pressed; the "all messages" row and saved dialogs have a
        // null topic. The delegate decides whether the event is consumed.
        listView.setOnItemLongClickListener((view, position) -> {
            Item item = adapter.items.get(position);
            TLRPC.TL_forumTopic topic = item.topic;
            return topic != null && delegate != null && delegate.onTopicLongClick(topic, view);
        });
        listView.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(@NonNull RecyclerView rv, int state) {
                // Starting a list drag hides the keyboard and drops focus from the search field.
                if (state == RecyclerView.SCROLL_STATE_DRAGGING && searchField.hasFocus()) {
                    AndroidUtilities.hideKeyboard(searchField);
                    searchField.clearFocus();
                }
            }
            @Override
            public void onScrolled(@NonNull RecyclerView rv, int dx, int dy) {
                updateFades();
                final LinearLayoutManager lm = (LinearLayoutManager) rv.getLayoutManager();
                // When one of the last three rows is visible, the next page is requested: saved
                // dialogs in Saved Messages, otherwise forum topics until the controller reports
                // the end.
                if (lm != null && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
                    if (saved) {
                        MessagesController.getInstance(account).getSavedMessagesController().loadDialogs(false);
                    } else {
                        TopicsController topicsController = MessagesController.getInstance(account).getTopicsController();
                        if (!topicsController.endIsReached(-dialogId))
                            topicsController.loadTopics(-dialogId);
                    }
                }
            }
        });
        panel.addView(listView, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,
            Gravity.TOP | Gravity.FILL,
            dp(8), statusHeight + dp(100), dp(8), 0));

        // tags
        tagsView = new RecyclerListView(context, resourcesProvider) {
            // Returning 0 disables the list selector highlight; TagButton draws its own pressed
            // and chosen states.
            @Override
            public Integer getSelectorColor(int position) {
                return 0;
            }
        };
        tagsView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false));
        tagsView.setPadding(dp(9), 0, dp(9), 0);
        tagsView.setClipToPadding(false);
        tagsView.setHorizontalScrollBarEnabled(false);
        tagsView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        DefaultItemAnimator tagsAnimator = new DefaultItemAnimator();
        tagsAnimator.setSupportsChangeAnimations(false);
        tagsAnimator.setDelayAnimations(false);
        tagsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimator.setDurations(320);
        tagsView.setItemAnimator(tagsAnimator);
        tagsAdapter = new TagsAdapter();
        tagsView.setAdapter(tagsAdapter);
        tagsView.setOnItemClickListener((view, position) -> {
            // Guards against a click position that no longer maps to a group after iconGroups
            // changed.
            if (position < 0 || position >= iconGroups.size()) return;
            final String key = iconGroups.get(position).key;
            // Tapping the chosen chip clears the filter; tapping another chip switches the filter
            // to it.
            chosenIcon = key.equals(chosenIcon) ? null : key;
            AndroidUtilities.forEachViews(tagsView, v -> {
                if (v instanceof TagButton) ((TagButton) v).updateChosen(true);
            });
            update();
        });
        // Stays hidden until updateIconGroups finds at least two groups and applyTagsShown reveals
        // it.
        tagsView.setVisibility(GONE);
        panel.addView(tagsView, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, 36,
            Gravity.TOP | Gravity.LEFT,
            0, statusHeight + dp(100), 0, 0));

        // top fade
        int windowBackground = getThemedColor(Theme.key_windowBackgroundWhite);
        // The top fade sits at the list's top edge. applyTagsShown moves it together with the list
        // when the tag row appears.
        top: {
            View fade = new View(context);
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] {
                windowBackground, ColorUtils.setAlphaComponent(windowBackground, 0)
            }));
            panel.addView(fade, LayoutHelper.createFrameMarginPx(FrameLayout.LayoutParams.MATCH_PARENT, 16,
                Gravity.TOP | Gravity.LEFT,
                0, statusHeight + dp(100), 0, 0));
            topFade = fade;
        }

        // bottom fade
        bottom: {
            View fade = new View(context);
            fade.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {
                windowBackground, ColorUtils.setAlphaComponent(windowBackground, 0)
            }));
            // Height and list padding of the bottom fade are recalculated in updateBottomInset
            // once the navigation bar inset is known.
            panel.addView(fade, LayoutHelper.createFrame(FrameLayout.LayoutParams.MATCH_PARENT, 24, Gravity.BOTTOM | Gravity.FILL_HORIZONTAL));
            bottomFade = fade;
        }
        updateFades();

        final TLRPC.User botUser = dialogId > 0 ? MessagesController.getInstance(currentAccount).getUser(dialogId) : null;
        // The new-topic button appears only in ordinary forums where the user can create topics,
        // or in a bot chat whose forum topics are editable.
        if (!mono && !saved && (chat != null && ChatObject.canCreateTopic(chat) || UserObject.isBotForumWithEditableTopics(botUser))) {
            FrameLayout wrapper = new FrameLayout(context);
            GradientDrawable background = new GradientDrawable();
            background.setCornerRadius(AndroidUtilities.dp(25));
            // Alpha 224 of 255 keeps the island slightly translucent over the list.
            background.setColor(ColorUtils.setAlphaComponent(windowBackground, 224));
            wrapper.setBackground(background);
            wrapper.setElevation(AndroidUtilities.dp(2));
            wrapper.setPadding(AndroidUtilities.dp(3), AndroidUtilities.dp(3), AndroidUtilities.dp(3), AndroidUtilities.dp(3));

            TextView button = new TextView(context);
            button.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            button.setTypeface(AndroidUtilities.bold());
            button.setTextColor(getThemedColor(Theme.key_featuredStickers_buttonText));
            button.setText(LocaleController.getString(R.string.NewTopic));
            button.setGravity(Gravity.CENTER);
            button.setPadding(AndroidUtilities.dp(20), 0, AndroidUtilities.dp(22), 0);
            button.setCompoundDrawablePadding(AndroidUtilities.dp(8));
            Drawable icon = ContextCompat.getDrawable(context, R.drawable.filled_topic_new_24).mutate();
            icon.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_featuredStickers_buttonText), PorterDuff.Mode.SRC_IN));
            button.setCompoundDrawablesWithIntrinsicBounds(icon, null, null, null);
            button.setBackground(Theme.createRoundRectDrawable(
                AndroidUtilities.dp(22),
                getThemedColor(Theme.key_featuredStickers_addButton)));
            ScaleStateListAnimator.apply(button);
            button.setOnClickListener(v -> {
                // Closes first so the panel starts sliding out before the delegate opens topic
                // creation.
                close();
                if (delegate != null) delegate.onNewTopic();
            });
            wrapper.addView(button, LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, 44));

            panel.addView(wrapper, LayoutHelper.createFrame(FrameLayout.LayoutParams.WRAP_CONTENT, 50, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL, 0, 0, 0, 8));
            newTopicIsland = wrapper;
        }

        panel.setBackgroundColor(getThemedColor(Theme.key_windowBackgroundWhite));
        // Puts the panel off-screen and sets this view to GONE, since touching is still false.
        setProgress(0);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The right inset is refreshed before the content width, because updateContentWidth
        // subtracts rightInset.
        updateRightInset();
        int width = MeasureSpec.getSize(widthMeasureSpec);
        updateContentWidth(width);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The bottom inset is read at layout time and applied through margins and padding, then
        // another layout is requested if it changed.
        updateBottomInset();
        super.onLayout(changed, left, top, right, bottom);
    }

    /**
     * Recomputes the panel width and offset only when the inset changes. The translation is
     * reapplied because it depends on getPanelWidth.
     */
    private void updateRightInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int right = insets != null ? AndroidUtilities.getDefaultWindowInsets(insets, false).right : 0;
        if (right == rightInset) return;
        rightInset = right;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setPadding(0, 0, right, 0);
        panel.setTranslationX(getPanelWidth() * (1 - progress));
    }

    private void updateContentWidth(int width) {
        // Available width minus the right inset and the delegate's reserved button area, clamped
        // to 200–288dp. For example, 400dp minus a 56dp reserve gives 344dp, capped to 288dp.
        // 240dp minus 56dp gives 184dp, raised to 200dp.
        int width2 = Math.max(dp(200), Math.min(dp(288), width - rightInset - (delegate != null ? delegate.getButtonReserve(): 0)));
        if (width2 == contentWidth) return;
        contentWidth = width2;
        panel.getLayoutParams().width = getPanelWidth();
        panel.setTranslationX(getPanelWidth() * (1 - progress));
        // Rows build their StaticLayouts from contentWidth in TopicRow.set, so all rows must
        // rebind when it changes.
        adapter.notifyDataSetChanged();
    }

    public int getContentWidth() {
        return contentWidth;
    }

    /**
     * The panel spans the content plus the right inset, which is filled by the panel's right
     * padding.
     */
    private int getPanelWidth() {
        return contentWidth + rightInset;
    }

    private void updateBottomInset() {
        WindowInsetsCompat insets = ViewCompat.getRootWindowInsets(this);
        int bottom = insets != null ? insets.getInsets(WindowInsetsCompat.Type.navigationBars()).bottom : 0;
        // Skips the work when unchanged, since this runs on every layout pass.
        if (bottom == bottomInset) return;
        bottomInset = bottom;
        if (newTopicIsland != null) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) newTopicIsland.getLayoutParams();
            // With the floating new-topic island, the list's bottom padding grows to 66dp plus the
            // inset so the last row can scroll above the island.
            lp.bottomMargin = dp(8) + bottom;
            bottomFade.getLayoutParams().height = dp(64) + bottom;
            listView.setPadding(0, dp(4), 0, dp(66) + bottom);
        } else {
            bottomFade.getLayoutParams().height = dp(24) + bottom;
            listView.setPadding(0, dp(4), 0, dp(8) + bottom);
        }
        panel.requestLayout();
    }

    private void updateFades() {
        if (topFade == null || bottomFade == null) return;
        // Fades in over the first 16dp of scroll. For example, an 8dp offset gives alpha 0.5, and
        // 16dp or more gives 1.
        topFade.setAlpha(Utilities.clamp((float) listView.computeVerticalScrollOffset() / dp(16), 1, 0));
        if (newTopicIsland != null) {
            // The bottom fade always stays opaque under the new-topic island, so rows blend out
            // beneath it.
            bottomFade.setAlpha(1);
        } else {
            // Pixels left to scroll below the viewport. The fade disappears as this drops under
            // 16dp.
            int remaining = listView.computeVerticalScrollRange() - listView.computeVerticalScrollOffset() - listView.computeVerticalScrollExtent();
            bottomFade.setAlpha(Utilities.clamp((float) remaining / dp(16), 1, 0));
        }
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * Only the selected-row highlight depends on this id, but all rows are rebound to pick it up.
     */
    public void setCurrentTopic(long currentTopicId) {
        this.currentTopicId = currentTopicId;
        adapter.notifyDataSetChanged();
    }

    public void setProgress(float p) {
        // Detects the transition from closed to open before progress is overwritten, to replay the
        // tag pop-in once per opening.
        boolean willAppear = progress <= 0 && p > 0;
        progress = Utilities.clamp01(p);
        if (willAppear && tagsView != null) animateTagsPop();
        panel.setTranslationX(getPanelWidth() * (1 - progress));
        // A closed panel stays VISIBLE while a finger is down, so a drag that starts at progress 0
        // can still be delivered here.
        setVisibility(progress > 0 || touching ? VISIBLE : GONE);
        invalidate();
        if (delegate != null) delegate.onProgressChanged(progress);
    }

    public void open() {
        // update() skips a closed panel, so the list is rebuilt here, before it shows.
        adapter.update();
        // Posted so the load-more check runs after the rebuilt list has been laid out and visible
        // positions are known.
        listView.post(this::checkLoadMore);
        animateTo(1, 0);
    }

    public void close() {
        animateTo(0, 0);
        // Hides the keyboard in case the search field had focus.
        AndroidUtilities.hideKeyboard(searchField);
    }

    public void settle(float velocityPxPerSecond) {
        // A fling faster than 300dp/s decides by direction, and a negative velocity (leftward)
        // opens the panel. A slower release opens only past the halfway point, so progress 0.6
        // with a slow release opens and 0.4 closes.
        boolean open = Math.abs(velocityPxPerSecond) > dp(300) ? velocityPxPerSecond < 0 : progress > 0.5f;
        // Rebuilds the rows before an opening animation, because update() may have skipped changes
        // while the panel was closed.
        if (open) update();
        animateTo(open ? 1 : 0, velocityPxPerSecond);
        if (!open) AndroidUtilities.hideKeyboard(searchField);
    }

    public void cancelAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void animateTo(float target, float velocity) {
        cancelAnimation();
        // With nothing to animate, setProgress still runs so visibility and the delegate reflect
        // the target.
        if (progress == target) {
            setProgress(target);
            return;
        }
        animator = ValueAnimator.ofFloat(progress, target);
        animator.addUpdateListener(a -> setProgress((float) a.getAnimatedValue()));
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Clears the field only if it still refers to this animator; a cancel triggered by
                // a newer animateTo must not null out its replacement.
                if (TopicsSidePanel.this.animator == animation) TopicsSidePanel.this.animator = null;
            }
        });
        // The remaining travel in pixels decides a fling's duration. For example, at progress 0.5
        // with a 600px panel and 2000px/s, 300/2000·1000·2 = 300ms, clamped to 150–320ms. Slower
        // releases always take 320ms.
        float distance = Math.abs(target - progress) * getPanelWidth();
        float velocityAbs = Math.abs(velocity);
        long duration = velocityAbs > dp(300)
                ? (long) Math.max(150f, Math.min(320f, distance / velocityAbs * 1000 * 2))
                : 320;
        animator.setDuration(duration);
        animator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        animator.start();
    }

    @Override
    protected void dispatchDraw(@NonNull Canvas canvas) {
        // The black dim scales its alpha with progress, reaching its full value only when the
        // panel is fully open.
        dimPaint.setColor(Theme.multAlpha(0x29000000, progress));
        canvas.drawRect(0, 0, getWidth(), getHeight(), dimPaint);
        // The delegate may draw content above the dim but below the panel, since the panel is
        // drawn by super.dispatchDraw afterwards.
        if (delegate != null && progress > 0) delegate.drawOverDim(canvas);
        super.dispatchDraw(canvas);
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            // Set before children see the down event, so setProgress calls made during this
            // gesture keep the view visible.
            touching = true;
        }
        final boolean handled = super.dispatchTouchEvent(event);
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            touching = false;
            // After the gesture ends, the view becomes GONE again if the panel finished closed.
            setVisibility(progress > 0 ? VISIBLE : GONE);
        }
        return handled;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        // Each new gesture resets the drag state and starts a fresh velocity tracker, but never
        // intercepts the down itself, so list rows still get taps.
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            downY = event.getY();
            dragging = false;
            tracking = true;
            dragStartProgress = progress;
            if (velocityTracker != null) velocityTracker.recycle();
            velocityTracker = VelocityTracker.obtain();
            velocityTracker.addMovement(event);
            return false;
        }
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && tracking) {
            if (velocityTracker != null) velocityTracker.addMovement(event);
            float dx = event.getX() - downX;
            float dy = event.getY() - downY;
            // Intercepts only a rightward move past the touch slop that is at least 1.5 times as
            // wide as it is tall. This closing swipe takes over from the list, while vertical
            // scrolls stay with it.
            if (dx > ViewConfiguration.get(getContext()).getScaledTouchSlop() && Math.abs(dx) > Math.abs(dy) * 1.5f) {
                dragging = true;
                // Resets the origin at the interception point so the drag starts from the current
                // finger position without a jump.
                downX = event.getX();
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While fully closed, touches are not handled here and pass to whatever lies beneath.
        if (progress <= 0) return false;
        if (velocityTracker == null) velocityTracker = VelocityTracker.obtain();
        velocityTracker.addMovement(event);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                downY = event.getY();
                dragging = false;
                dragStartProgress = progress;
                break;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getX() - downX;
                // Handles drags that reach onTouchEvent directly, for example on the dim area
                // outside the panel, where no child consumed the down event.
                if (!dragging && Math.abs(dx) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                    dragging = true;
                    downX = event.getX();
                    dragStartProgress = progress;
                }
                if (dragging) {
                    cancelAnimation();
                    // Moving right lowers progress. For example, starting at 1 with contentWidth
                    // 288dp, a 144dp rightward move gives 0.5. setProgress clamps the result to
                    // 0–1.
                    setProgress(dragStartProgress - (event.getX() - downX) / (float) contentWidth);
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (dragging) {
                    velocityTracker.computeCurrentVelocity(1000);
                    settle(velocityTracker.getXVelocity());
                } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                    // A tap without dragging closes the panel only when it lands left of the
                    // panel's visible edge, in the dimmed area.
                    if (event.getX() < getWidth() - getPanelWidth() * progress) {
                        close();
                    }
                }
                dragging = false;
                tracking = false;
                // The tracker is released after each gesture; later events obtain a new one.
                velocityTracker.recycle();
                velocityTracker = null;
                break;
        }
        return true;
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Subscribes to the current account's topic, interface and saved-dialog updates, and
        // globally to emoji loads.
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.topicsDidLoaded);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).addObserver(this, NotificationCenter.savedMessagesDialogsUpdate);
        NotificationCenter.getGlobalInstance().addObserver(this, NotificationCenter.emojiLoaded);
        // Fills the list with whatever is cached when attached.
        update();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.topicsDidLoaded);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.updateInterfaces);
        NotificationCenter.getInstance(currentAccount).removeObserver(this, NotificationCenter.savedMessagesDialogsUpdate);
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.emojiLoaded);
        // Stops any pending or in-flight server search so its callback no longer updates a
        // detached view.
        cancelServerSearch();
        if (animator != null) {
            // end() rather than cancel() jumps the panel to its target progress, so the delegate
            // sees the final state.
            animator.end();
        }
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        if (id == NotificationCenter.topicsDidLoaded) {
            // The notification carries a chat id, which is the negated dialogId of this forum.
            long did = (Long) args[0];
            if (did == -dialogId) update();
        } else if (id == NotificationCenter.updateInterfaces) {
            update();
        } else if (id == NotificationCenter.savedMessagesDialogsUpdate) {
            // Saved-dialog changes matter only in the Saved Messages mode.
            if (saved) update();
        } else if (id == NotificationCenter.emojiLoaded) {
            // Emoji bitmaps became available, so rows are redrawn without rebuilding their
            // layouts.
            AndroidUtilities.forEachViews(listView, View::invalidate);
        }
    }


    private final Adapter adapter;
    private final TagsAdapter tagsAdapter;

    private void update() {
        // Skips the rebuild while hidden and closed, but only once the list has some items. An
        // empty list still gets built.
        if (getVisibility() != VISIBLE && progress <= 0 && adapter.getItemCount() > 0) return;
        adapter.update();
        listView.post(this::checkLoadMore);
    }

    private void checkLoadMore() {
        // Topic pagination only; Saved Messages loads more from the scroll listener instead.
        if (saved || progress <= 0) return;
        final LinearLayoutManager lm = (LinearLayoutManager) listView.getLayoutManager();
        if (lm != null && lm.findLastVisibleItemPosition() >= adapter.getItemCount() - 3) {
            TopicsController topicsController = MessagesController.getInstance(currentAccount).getTopicsController();
            if (!topicsController.endIsReached(-dialogId))
                topicsController.loadTopics(-dialogId);
        }
    }


    private final TextPaint tagCountPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final HashMap<Long, CharSequence> previews = new HashMap<>();

    /**
     * Returns the key that groups topics by look: "e" plus the custom emoji id, or "c" plus the
     * colour when there is no emoji. The general topic (id 1) and non-forum modes get null and
     * never form a chip.
     */
    private String getIconKey(TLRPC.TL_forumTopic t) {
        if (t == null || mono || saved || t.id == 1) return null;
        return t.icon_emoji_id != 0 ? "e" + t.icon_emoji_id : "c" + t.icon_color;
    }

    private boolean matchesIcon(Item it) {
        // With no chosen icon every item passes. Otherwise only real topics whose icon key equals
        // it pass, so the "all messages" row and saved dialogs drop out.
        return chosenIcon == null || (it.topic != null && chosenIcon.equals(getIconKey(it.topic)));
    }

    private void updateIconGroups(ArrayList<TLRPC.TL_forumTopic> allTopics) {
        final LinkedHashMap<String, IconGroup> map = new LinkedHashMap<>();
        // Groups are collected only when BuildVars.DEBUG_PRIVATE_VERSION is true; otherwise the
        // map stays empty and the tag row ends up hidden. LinkedHashMap keeps first-appearance
        // order, and each group stores the first topic seen for its icon.
        if (allTopics != null && BuildVars.DEBUG_PRIVATE_VERSION) for (TLRPC.TL_forumTopic t : allTopics) {
            final String key = getIconKey(t);
            if (key == null) continue;
            IconGroup group = map.get(key);
            if (group == null) {
                group = new IconGroup();
                group.key = key;
                group.topic = t;
                map.put(key, group);
            }
            group.count++;
        }
        final ArrayList<IconGroup> old = new ArrayList<>(iconGroups);
        iconGroups.clear();
        // Keeps icons used by two or more topics, and shows chips only if at least two such groups
        // remain. For keys A,A,B,B,B,C the result is B(3) then A(2), and C is dropped.
        for (IconGroup g : map.values()) if (g.count >= 2) iconGroups.add(g);
        if (iconGroups.size() < 2) iconGroups.clear();
        // Sorted by count, descending. Collections.sort is stable, so groups with equal counts
        // keep their first-appearance order.
        Collections.sort(iconGroups, (a, b) -> Integer.compare(b.count, a.count));
        boolean chosenKept = false;
        for (IconGroup g : iconGroups) if (g.key.equals(chosenIcon)) { chosenKept = true; break; }
        // Clears the filter if its group disappeared, so the list is not left filtered by an icon
        // that no chip represents.
        if (!chosenKept) chosenIcon = null;
        // Animated diffs are used only when both the old and new lists have entries and the row is
        // visible. Otherwise a full refresh is cheaper and not seen.
        if (old.isEmpty() || iconGroups.isEmpty() || tagsShown <= 0) {
            tagsAdapter.notifyDataSetChanged();
        } else {
            final ArrayList<IconGroup> updated = new ArrayList<>(iconGroups);
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return updated.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).key.equals(updated.get(newPos).key);
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    // A changed count counts as a content change, so the chip rebinds with its new
                    // number.
                    return old.get(oldPos).count == updated.get(newPos).count;
                }
            }).dispatchUpdatesTo(tagsAdapter);
        }
        // Toggles the row with an animation; setTagsShown ignores a call that does not change the
        // state.
        setTagsShown(!iconGroups.isEmpty());
    }

    private void setTagsShown(boolean shown) {
        // Returns early so repeated updates with the same state do not restart the animation.
        if (tagsVisible == shown) return;
        tagsVisible = shown;
        if (tagsAnimator != null) {
            tagsAnimator.cancel();
            tagsAnimator = null;
        }
        // Starts from the current tagsShown rather than 0 or 1, so reversing in mid-animation
        // continues smoothly.
        tagsAnimator = ValueAnimator.ofFloat(tagsShown, shown ? 1 : 0);
        tagsAnimator.addUpdateListener(a -> applyTagsShown((float) a.getAnimatedValue()));
        tagsAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (tagsAnimator == animation) tagsAnimator = null;
            }
        });
        tagsAnimator.setDuration(320);
        tagsAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsAnimator.start();
    }

    private void applyTagsShown(float p) {
        tagsShown = p;
        // Drives everything from one fraction: visibility, fade, an 8dp slide and the chip pop.
        // The list and top fade also shift down by up to 36dp, the row's height. At p = 0.5 they
        // sit 18dp lower than with no tags.
        tagsView.setVisibility(p > 0 ? VISIBLE : GONE);
        tagsView.setAlpha(p);
        tagsView.setTranslationY(-dp(8) * (1 - p));
        applyTagsPop(p);
        final int top = AndroidUtilities.statusBarHeight + dp(100) + (int) (dp(36) * p);
        ((FrameLayout.LayoutParams) listView.getLayoutParams()).topMargin = top;
        if (topFade != null)
            ((FrameLayout.LayoutParams) topFade.getLayoutParams()).topMargin = top;
        panel.requestLayout();
    }

    private void applyTagsPop(float p) {
        for (int i = 0, n = tagsView.getChildCount(); i < n; ++i) {
            final View v = tagsView.getChildAt(i);
            // Chips grow from 60% to full size while fading in.
            final float s = AndroidUtilities.lerp(0.6f, 1, p);
            v.setScaleX(s);
            v.setScaleY(s);
            v.setAlpha(p);
        }
    }

    private void animateTagsPop() {
        if (tagsPopAnimator != null) tagsPopAnimator.cancel();
        // Skips the pop when there are no chips, or when the show animation is already popping
        // them through applyTagsShown.
        if (!tagsVisible || tagsAnimator != null) return;
        applyTagsPop(0);
        tagsPopAnimator = ValueAnimator.ofFloat(0, 1);
        tagsPopAnimator.addUpdateListener(a -> applyTagsPop((float) a.getAnimatedValue()));
        tagsPopAnimator.addListener(new AnimatorListenerAdapter() {
            @Override public void onAnimationEnd(Animator animation) {
                if (tagsPopAnimator == animation) tagsPopAnimator = null;
                // Forces the final state even when the animation was cancelled, so chips are never
                // left half-scaled.
                applyTagsPop(1);
            }
        });
        tagsPopAnimator.setDuration(320);
        tagsPopAnimator.setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT);
        tagsPopAnimator.start();
    }

    public class TagsAdapter extends RecyclerListView.SelectionAdapter {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Chips wrap their content width and fill the 36dp row height.
            View v = new TagButton(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.WRAP_CONTENT, RecyclerView.LayoutParams.MATCH_PARENT));
            return new RecyclerListView.Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            ((TagButton) holder.itemView).set(iconGroups.get(position));
        }

        @Override
        public int getItemCount() {
            return iconGroups.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    public class TagButton extends FrameLayout {
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF rect = new RectF();
        private final AnimatedFloat chosenProgress = new AnimatedFloat(this, 0, 260, CubicBezierInterpolator.EASE_OUT_QUINT);
        private final BackupImageView iconView;
        private String key;
        private boolean chosen;
        private String countText = "";
        private AnimatedEmojiDrawable emojiDrawable;
        private int emojiColor;

        public TagButton(Context context) {
            super(context);
            setWillNotDraw(false);
            ScaleStateListAnimator.apply(this);
            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.CENTER_VERTICAL, 10, 0, 0, 0));
        }

        public void set(IconGroup group) {
            final boolean sameKey = group.key.equals(key);
            // Recycled chips may hold scale and alpha from an earlier pop. Once the row is fully
            // shown and no pop is running, they are reset to normal.
            if (tagsShown >= 1 && tagsPopAnimator == null) {
                setScaleX(1);
                setScaleY(1);
                setAlpha(1);
            }
            key = group.key;
            countText = String.valueOf(group.count);
            setContentDescription(countText);
            // The icon is rebuilt only when the group key changes; rebinding the same group just
            // updates the count and chosen state.
            if (!sameKey) {
                iconView.setAnimatedEmojiDrawable(null);
                iconView.clearImage();
                emojiDrawable = null;
                emojiColor = 0;
                if (group.topic.icon_emoji_id != 0) {
                    emojiDrawable = new AnimatedEmojiDrawable(3, currentAccount, group.topic.icon_emoji_id);
                    iconView.setAnimatedEmojiDrawable(emojiDrawable);
                } else {
                    iconView.setImageDrawable(new ForumBubbleDrawable(group.topic.icon_color));
                }
            }
            // A chip rebound to the same group animates its chosen change, while a chip reused for
            // a different group snaps to its state.
            updateChosen(sameKey);
            requestLayout();
            invalidate();
        }

        public void updateChosen(boolean animated) {
            // Chosen when this chip's key equals the panel's chosenIcon. With animated true,
            // onDraw eases toward the new state through chosenProgress.
            chosen = key != null && key.equals(chosenIcon);
            if (!animated) chosenProgress.set(chosen ? 1 : 0, true);
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The width is 35dp for the icon and left gap, plus the measured count text, plus 13dp
            // of right padding. For a count of "12" about 14px wide at density 1, that is 62px.
            final int count = (int) Math.ceil(tagCountPaint.measureText(countText));
            super.onMeasure(MeasureSpec.makeMeasureSpec(dp(35) + count + dp(13), MeasureSpec.EXACTLY), heightMeasureSpec);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // Advances chosenProgress toward the target; the blend of background and text colours
            // follows it.
            final float p = chosenProgress.set(chosen ? 1 : 0);
            final int chosenColor = getThemedColor(Theme.key_chat_inReactionButtonBackground);
            rect.set(dp(3), (getHeight() - dp(28)) / 2f, getWidth() - dp(3), (getHeight() + dp(28)) / 2f);
            paint.setColor(ColorUtils.blendARGB(getThemedColor(Theme.key_dialogSearchBackground), chosenColor, p));
            canvas.drawRoundRect(rect, dp(10), dp(10), paint);
            final int text = ColorUtils.blendARGB(
                getThemedColor(Theme.key_windowBackgroundWhiteBlackText),
                getThemedColor(Theme.key_chat_inReactionButtonTextSelected),
                p);
            tagCountPaint.setColor(text);
            // Re-tints the emoji only when the blended colour changes, avoiding a new filter every
            // frame once the animation settles.
            if (emojiDrawable != null && emojiColor != text) {
                emojiColor = text;
                emojiDrawable.setColorFilter(new PorterDuffColorFilter(text, PorterDuff.Mode.SRC_IN));
                iconView.invalidate();
            }
            // Centres the count vertically: subtracting half of (descent + ascent) from the centre
            // line puts the glyph box's middle on the rect's centre.
            canvas.drawText(countText, dp(35), rect.centerY() - (tagCountPaint.descent() + tagCountPaint.ascent()) / 2, tagCountPaint);
        }
    }

    private final TextPaint titlePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint timePaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint previewPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    private final TextPaint counterPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
    {
        // Paints shared by all rows. TopicRow.set sets their colours before building layouts, and
        // the sizes here must match the dp offsets used in onDraw.
        titlePaint.setTextSize(dp(16));
        titlePaint.setTypeface(AndroidUtilities.bold());
        timePaint.setTextSize(dp(13));
        previewPaint.setTextSize(dp(15));
        counterPaint.setTextSize(dp(12));
        counterPaint.setTypeface(AndroidUtilities.bold());
    }

    /**
     * One list row. set builds the text layouts for the current contentWidth, onMeasure sizes the
     * row from the preview height, and onDraw paints it. It also acts as the scrim view for
     * ItemOptions.
     */
    public class TopicRow extends FrameLayout implements ItemOptions.ScrimView {

        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final BackupImageView iconView;

        private TLRPC.TL_forumTopic topic;
        private boolean selected;
        private boolean divider;
        private StaticLayout titleLayout, timeLayout, previewLayout;
        private String counter;
        private boolean muted, pinned;
        private Drawable muteDrawable, pinDrawable;

        public TopicRow(Context context) {
            super(context);
            setWillNotDraw(false);
            iconView = new BackupImageView(context);
            addView(iconView, LayoutHelper.createFrame(20, 20, Gravity.LEFT | Gravity.TOP, 12, 10, 0, 0));
        }

        /**
         * divider is true for every row except the last.
         */
        public void set(Item item, boolean divider) {
            topic = item.topic;
            this.divider = divider;

            final MessagesController mc = MessagesController.getInstance(currentAccount);

            // The recycled icon view is fully reset, because each branch below sets a different
            // kind of image, radius and filter.
            iconView.setAnimatedEmojiDrawable(null);
            iconView.clearImage();
            iconView.setScaleX(1);
            iconView.setScaleY(1);
            iconView.setRoundRadius(0);
            final int iconColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            iconView.setColorFilter(null);

            CharSequence topicName;
            TLRPC.Message topicMessage;
            int unread;
            // Saved Messages rows: title, last message, unread count and pinned state come from
            // the saved dialog, and mute is never shown.
            if (item.savedDialog != null) {
                topicName = getSavedDialogTitle(item.savedDialog.dialogId);
                topicMessage = item.savedDialog.message != null ? item.savedDialog.message.messageOwner : null;
                unread = (int) item.savedDialog.unreadCount;
                muted = false;
                pinned = item.savedDialog.pinned;

                final AvatarDrawable da = new AvatarDrawable();
                iconView.setRoundRadius(AndroidUtilities.dp(10));
                // The two special dialog ids checked here get fixed avatar types instead of a peer
                // avatar, matching the fixed titles in getSavedDialogTitle.
                if (item.savedDialog.dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
                    da.setAvatarType(22);
                    da.setScaleSize(0.38f);
                    iconView.setImageDrawable(da);
                } else if (item.savedDialog.dialogId == 2666000) {
                    da.setAvatarType(21);
                    da.setScaleSize(0.38f);
                    iconView.setImageDrawable(da);
                } else {
                    final TLObject object = item.savedDialog.dialogId > 0 ? mc.getUser(item.savedDialog.dialogId) : mc.getChat(-item.savedDialog.dialogId);
                    da.setInfo(currentAccount, object);
                    iconView.setForUserOrChat(object, da);
                }
            } else if (topic == null) {
                // The row without a topic stands for the whole dialog, so its message, unread
                // count and mute state come from the dialog itself, with topic 0 for mute.
                topicName = LocaleController.getString(R.string.TopicsPanelAllMessages);

                if (saved) {
                    final AvatarDrawable da = new AvatarDrawable();
                    da.setAvatarType(AvatarDrawable.AVATAR_TYPE_SAVED);
                    da.setScaleSize(0.38f);
                    iconView.setRoundRadius(AndroidUtilities.dp(10));
                    iconView.setImageDrawable(da);
                } else {
                    iconView.setImageResource(R.drawable.other_chats);
                    iconView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
                }

                final ArrayList<MessageObject> messages = mc.dialogMessage.get(dialogId);
                topicMessage = messages != null && !messages.isEmpty() ? messages.get(0).messageOwner : null;
                final TLRPC.Dialog dialog = mc.dialogs_dict.get(dialogId);
                unread = dialog != null ? dialog.unread_count : 0;
                muted = mc.isDialogMuted(dialogId, 0);
                pinned = false;
            } else {
                topicName = topic.title;
                topicMessage = topic.topMessage;
                unread = topic.unread_count;
                muted = mc.isDialogMuted(dialogId, topic.id);
                pinned = topic.pinned;

                // In a direct-messages forum each topic is a peer, so the row shows that peer's
                // avatar and name in place of the topic title when the peer is cached.
                if (mono) {
                    final long fromId = DialogObject.getPeerDialogId(topic.from_id);
                    TLObject object = fromId > 0 ? mc.getUser(fromId) : mc.getChat(-fromId);
                    final AvatarDrawable da = new AvatarDrawable();
                    da.setInfo(currentAccount, object);
                    iconView.setRoundRadius(AndroidUtilities.dp(10));
                    iconView.setForUserOrChat(object, da);
                    topicName = object instanceof TLRPC.User ? UserObject.getUserName((TLRPC.User) object) : object instanceof TLRPC.Chat ? ((TLRPC.Chat) object).title : topicName;
                } else {
                    // Topic id 1 is the general topic and gets a fixed tinted icon; other topics
                    // show their custom emoji or a coloured bubble.
                    if (topic.id == 1) {
                        iconView.setImageResource(R.drawable.msg_filled_general);
                        iconView.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
                    } else {
                        if (topic.icon_emoji_id != 0) {
                            iconView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, topic.icon_emoji_id));
                        } else {
                            iconView.setImageDrawable(ForumUtilities.createTopicDrawable(topic, false));
                        }
                    }
                }
            }

            // Compared through getId, so the "all messages" row is selected when currentTopicId is
            // 0.
            selected = item.getId() == currentTopicId;
            // Counts above 999 are shown as "999+"; zero or negative counts show no badge.
            counter = unread > 0 ? unread > 999 ? "999+" : String.valueOf(unread) : null;

            titlePaint.setColor(getThemedColor(Theme.key_windowBackgroundWhiteBlackText));
            timePaint.setColor(iconColor);
            previewPaint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.6f));

            final int maxw = contentWidth - dp(40);
            final String dateString = topicMessage != null ? LocaleController.stringForMessageListDate(topicMessage.date) : "";
            timeLayout = new StaticLayout(dateString, timePaint, (int) Math.ceil(timePaint.measureText(dateString)), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
            // The title width is what is left after the 26dp icon column, the date, a 6dp gap and
            // the mute (18dp) and pin (19dp) icons. For contentWidth 288dp, a 40dp date and muted
            // only: 248 − 26 − 40 − 6 − 18 = 158dp.
            final int maxt = maxw - dp(26) - timeLayout.getWidth() - dp(6) - (muted ? dp(18) : 0) - (pinned ? dp(19) : 0);
            CharSequence title = topicName != null ? topicName.toString().replace('\n', ' ') : "";
            CharSequence preview = getPreview(topicMessage, !mono && !saved);
            // A title match highlights the title. If only the username matches, the preview is
            // replaced with the highlighted "@username", showing why the row matched.
            if (!TextUtils.isEmpty(query)) {
                if (titleMatches(item)) {
                    CharSequence t2 = AndroidUtilities.highlightText(title, query, resourcesProvider);
                    if (t2 != null) title = t2;
                } else if (usernameMatches(item)) {
                    CharSequence t2 = AndroidUtilities.highlightText("@" + getItemUsername(item), query, resourcesProvider);
                    if (t2 != null) preview = t2;
                }
            }
            title = Emoji.replaceEmoji(title, titlePaint.getFontMetricsInt(), false);
            // The text is ellipsized before building the layout so it fits on one line. Widths are
            // kept at least 0 and 1 so narrow rows never pass a negative width.
            titleLayout = new StaticLayout(TextUtils.ellipsize(title, titlePaint, Math.max(0, maxt), TextUtils.TruncateAt.END), titlePaint, Math.max(1, maxt), Layout.Alignment.ALIGN_NORMAL, 1, 0, false);

            // The preview is narrowed by the badge width plus 22dp when an unread counter is
            // shown, so it does not run under the badge.
            final int previewMaxWidth = maxw - (counter != null ? (int) counterPaint.measureText(counter) + dp(22) : 0);
            // At most two preview lines, ellipsized at the end.
            previewLayout = StaticLayoutEx.createStaticLayout(preview, previewPaint, Math.max(1, previewMaxWidth), Layout.Alignment.ALIGN_NORMAL, 1, dp(1), false, TextUtils.TruncateAt.END, Math.max(1, previewMaxWidth), 2);

            // Drawables are loaded lazily and kept per row, so recycled rows reuse them.
            if (muted && muteDrawable == null) {
                muteDrawable = ContextCompat.getDrawable(getContext(), R.drawable.list_mute).mutate();
            }
            if (pinned && pinDrawable == null) {
                pinDrawable = ContextCompat.getDrawable(getContext(), R.drawable.list_pin).mutate();
            }

            requestLayout();
            invalidate();
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // An empty preview adds no height. The padding below the text is 6dp when the preview
            // is taller than 24dp (two lines) and 10dp otherwise; the row is never under 48dp.
            final int h1 = previewLayout != null && previewLayout.getText().length() > 0 ? previewLayout.getHeight() : 0;
            final int h2 = dp(34) + h1 + dp(h1 > dp(24) ? 6 : 10);
            super.onMeasure(widthMeasureSpec, MeasureSpec.makeMeasureSpec(Math.max(dp(48), h2), MeasureSpec.EXACTLY));
        }

        @Override
        public void drawScrim(Canvas canvas, float progress) {
            paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
            AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
            canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(16), AndroidUtilities.dp(16), paint);
            draw(canvas);
        }

        @Override
        public void setTranslationY(float translationY) {
            // Invalidates only when translation crosses zero, since onDraw paints an opaque
            // background only while the row is shifted.
            if ((getTranslationY() != 0) != (translationY != 0))
                invalidate();
            super.setTranslationY(translationY);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // While the item animator moves the row, an opaque fill keeps overlapping rows from
            // showing through each other.
            if (getTranslationY() != 0) {
                paint.setColor(getThemedColor(Theme.key_windowBackgroundWhite));
                canvas.drawRect(0, 0, getWidth(), getHeight(), paint);
            }

            if (selected) {
                paint.setColor(Theme.multAlpha(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), 0.06f));
                AndroidUtilities.rectTmp.set(0, 0, getWidth(), getHeight());
                canvas.drawRoundRect(AndroidUtilities.rectTmp, AndroidUtilities.dp(16), AndroidUtilities.dp(16), paint);
            }

            final int innerLeft = dp(12);
            final int innerRight = getWidth() - dp(12);

            if (titleLayout != null) {
                canvas.save();
                // The title starts after the 26dp icon column and is centred on the 20dp icon at
                // top 10dp.
                canvas.translate(innerLeft + dp(26), dp(10) + (dp(20) - titleLayout.getHeight()) / 2f);
                titleLayout.draw(canvas);
                canvas.restore();
            }

            // Right-aligned parts are laid out from the right edge leftward: date, then pin, then
            // mute, each moving this cursor.
            float innerRightRemaining = innerRight;
            if (timeLayout != null) {
                innerRightRemaining -= timeLayout.getWidth();
                canvas.save();
                canvas.translate(innerRightRemaining, dp(10) + (dp(20) - timeLayout.getHeight()) / 2f);
                timeLayout.draw(canvas);
                canvas.restore();
                innerRightRemaining -= dp(6);
            }

            final int tint = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
            if (pinned && pinDrawable != null) {
                pinDrawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                final int sz = dp(13);
                pinDrawable.setBounds((int) innerRightRemaining - sz, dp(14), (int) innerRightRemaining, dp(14) + sz);
                pinDrawable.draw(canvas);
                innerRightRemaining -= sz + dp(6);
            }
            if (muted && muteDrawable != null) {
                muteDrawable.setColorFilter(new PorterDuffColorFilter(tint, PorterDuff.Mode.SRC_IN));
                final int sz = dp(12);
                muteDrawable.setBounds((int) innerRightRemaining - sz, dp(14), (int) innerRightRemaining, dp(14) + sz);
                muteDrawable.draw(canvas);
            }

            if (previewLayout != null) {
                canvas.save();
                canvas.translate(innerLeft, dp(34));
                previewLayout.draw(canvas);
                canvas.restore();
            }

            // The badge is at least 23dp wide, with 7dp of padding on each side of the text. It
            // turns to the muted colour when the row is muted.
            if (counter != null) {
                final float w = Math.max(dp(23), counterPaint.measureText(counter) + dp(14));
                paint.setColor(getThemedColor(muted ? Theme.key_chats_unreadCounterMuted : Theme.key_chats_unreadCounter));
                AndroidUtilities.rectTmp.set(innerRight - w, dp(34), innerRight, dp(34 + 23));
                canvas.drawRoundRect(AndroidUtilities.rectTmp, dp(11.5f), dp(11.5f), paint);
                counterPaint.setColor(getThemedColor(Theme.key_chats_unreadCounterText));
                canvas.drawText(counter, AndroidUtilities.rectTmp.centerX() - counterPaint.measureText(counter) / 2, AndroidUtilities.rectTmp.centerY() - (counterPaint.descent() + counterPaint.ascent()) / 2, counterPaint);
            }

            // The selected highlight already separates this row, so its divider is left out.
            if (divider && !selected) {
                paint.setColor(Theme.getColor(Theme.key_divider, resourcesProvider));
                canvas.drawRect(innerLeft, getHeight() - 1, innerRight, getHeight(), paint);
            }
        }
    }

    /**
     * A row's data: a saved dialog, a topic, or neither for the whole-dialog row.
     */
    public class Item {
        TLRPC.TL_forumTopic topic;
        SavedMessagesController.SavedDialog savedDialog;

        /**
         * The id reported on selection and used for diffing: the saved dialog id, 0 for the
         * whole-dialog row, or the topic id from getTopicId.
         */
        public long getId() {
            if (savedDialog != null) return savedDialog.dialogId;
            if (topic == null) return 0;
            return TopicsSidePanel.this.getTopicId(topic);
        }
    }

    /**
     * In a direct-messages forum a topic is keyed by its peer's dialog id instead of its topic id.
     */
    private long getTopicId(TLRPC.TL_forumTopic t) {
        return mono ? DialogObject.getPeerDialogId(t.from_id) : t.id;
    }

    /**
     * One icon chip: its key, the first topic seen with that icon (used to draw it), and how many
     * topics share it.
     */
    public static class IconGroup {
        String key;
        TLRPC.TL_forumTopic topic;
        int count;
    }

    /**
     * The two special ids get fixed localized titles; other positive ids are users and negative
     * ids are chats.
     */
    private CharSequence getSavedDialogTitle(long dialogId) {
        final MessagesController mc = MessagesController.getInstance(currentAccount);
        final TLObject object;
        if (dialogId == UserConfig.getInstance(currentAccount).getClientUserId()) {
            return LocaleController.getString(R.string.MyNotes);
        } else if (dialogId == 2666000) {
            return LocaleController.getString(R.string.AnonymousForward);
        } else if (dialogId >= 0) {
            object = mc.getUser(dialogId);
            return UserObject.getUserName((TLRPC.User) object);
        } else {
            object = mc.getChat(-dialogId);
            return object != null ? ((TLRPC.Chat) object).title : "";
        }
    }

    /**
     * Shows or hides the header menu button.
     */
    public void setMenuAvailable(boolean available) {
        if (menuButton != null) {
            menuButton.setVisibility(available ? VISIBLE : GONE);
        }
    }

    /**
     * Holds the current rows in items. update() rebuilds them and either diffs against the old
     * list or refreshes everything.
     */
    public class Adapter extends RecyclerListView.SelectionAdapter {
        String lastQuery = null;
        final ArrayList<Item> items = new ArrayList<>();

        public void update() {
            // Animates only when the query is unchanged, the panel is open and rows already exist.
            // A new query or a first fill refreshes without moving rows around.
            final boolean animate = TextUtils.equals(lastQuery, query) && progress > 0 && !items.isEmpty();
            lastQuery = query;
            // Clears the preview cache so rebound rows pick up new last messages and sender names.
            previews.clear();
            final ArrayList<Item> old = new ArrayList<>(items);
            items.clear();
            ArrayList<TLRPC.TL_forumTopic> allTopics = null;
            if (!saved) {
                TopicsController tc = MessagesController.getInstance(currentAccount).getTopicsController();
                allTopics = tc.getTopics(-dialogId);
            }
            if (!saved) updateIconGroups(allTopics);
            // The whole-dialog row appears only when neither a query nor an icon filter is active.
            if (TextUtils.isEmpty(query) && chosenIcon == null) items.add(new Item());
            if (saved) {
                ArrayList<SavedMessagesController.SavedDialog> dialogs = MessagesController.getInstance(currentAccount).getSavedMessagesController().allDialogs;
                for (SavedMessagesController.SavedDialog dialog : dialogs) {
                    final Item item = new Item();
                    item.savedDialog = dialog;
                    // Saved dialogs are filtered by the query only; icon groups do not apply in
                    // this mode.
                    if (!matchesQuery(item)) continue;
                    items.add(item);
                }
                dispatch(old, animate);
                return;
            }
            // Collects the ids of local matches so that server results for the same topics are not
            // added twice.
            final HashSet<Long> ids = new HashSet<>();
            if (allTopics != null) {
                for (TLRPC.TL_forumTopic t : allTopics) {
                    final Item item = new Item();
                    item.topic = t;
                    if (!matchesQuery(item) || !matchesIcon(item)) continue;
                    items.add(item);
                    ids.add(item.getId());
                }
            }
            if (!TextUtils.isEmpty(query)) {
                for (TLRPC.TL_forumTopic t : serverResults) {
                    final Item item = new Item();
                    item.topic = t;
                    // Server results are already matches for the query, so only the icon filter is
                    // checked. ids.add returns false for a duplicate, which skips it.
                    if (matchesIcon(item) && ids.add(item.getId())) items.add(item);
                }
            }
            dispatch(old, animate);
        }

        private void dispatch(ArrayList<Item> old, boolean animate) {
            if (!animate) {
                notifyDataSetChanged();
                return;
            }
            final ArrayList<Item> newItems = new ArrayList<>(items);
            DiffUtil.calculateDiff(new DiffUtil.Callback() {
                @Override public int getOldListSize() { return old.size(); }
                @Override public int getNewListSize() { return newItems.size(); }
                @Override public boolean areItemsTheSame(int oldPos, int newPos) {
                    return old.get(oldPos).getId() == newItems.get(newPos).getId();
                }
                @Override public boolean areContentsTheSame(int oldPos, int newPos) {
                    // Returning false makes every surviving row rebind. Change animations are
                    // turned off on the item animator, so this only refreshes contents.
                    return false;
                }
            }).dispatchUpdatesTo(this);
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = new TopicRow(parent.getContext());
            v.setLayoutParams(new RecyclerView.LayoutParams(RecyclerView.LayoutParams.MATCH_PARENT, RecyclerView.LayoutParams.WRAP_CONTENT));
            return new RecyclerListView.Holder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Each row except the last draws a divider.
            Item topic = items.get(position);
            ((TopicRow) holder.itemView).set(topic, position < items.size() - 1);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public boolean isEnabled(RecyclerView.ViewHolder holder) {
            return true;
        }
    }

    /**
     * Returns the user or chat a row stands for: the saved dialog's peer, or the topic's from_id
     * peer in a direct-messages forum. Ordinary forum topics and the whole-dialog row have none.
     */
    private TLObject getItemPeer(Item item) {
        final MessagesController mc = MessagesController.getInstance(currentAccount);
        long did = 0;
        if (item.savedDialog != null) {
            did = item.savedDialog.dialogId;
        } else if (item.topic != null) {
            if (mono) did = DialogObject.getPeerDialogId(item.topic.from_id);
            else return null;
        } else return null;
        return did >= 0 ? mc.getUser(did) : mc.getChat(-did);
    }

    /**
     * Title used for matching: saved-dialog title, then the peer's name, then the topic's own
     * title, then the empty string.
     */
    private String getItemTitle(Item item) {
        if (item.savedDialog != null) {
            final CharSequence c = getSavedDialogTitle(item.savedDialog.dialogId);
            return c == null ? "" : c.toString();
        }
        final TLObject object = getItemPeer(item);
        if (object instanceof TLRPC.User) return UserObject.getUserName((TLRPC.User) object);
        if (object instanceof TLRPC.Chat) return ((TLRPC.Chat) object).title;
        if (item.topic != null && item.topic.title != null) return item.topic.title;
        return "";
    }

    /**
     * Drops both the debounced runnable and any request already sent.
     */
    private void cancelServerSearch() {
        if (serverSearch != null) {
            AndroidUtilities.cancelRunOnUIThread(serverSearch);
            serverSearch = null;
        }
        if (serverSearchReqId != 0) {
            ConnectionsManager.getInstance(currentAccount).cancelRequest(serverSearchReqId, true);
            serverSearchReqId = 0;
        }
    }

    /**
     * Each keystroke cancels the previous search and waits 350ms before querying the server. Saved
     * Messages, direct-messages forums and an empty query skip the server.
     */
    private void scheduleServerSearch() {
        cancelServerSearch();
        serverResults.clear();
        if (saved || mono || TextUtils.isEmpty(query)) return;
        final String q = query;
        serverSearch = () -> {
            serverSearch = null;
            serverSearchReqId = MessagesController.getInstance(currentAccount).getTopicsController().searchTopics(-dialogId, q, topics -> {
                serverSearchReqId = 0;
                // Ignores a response for an outdated query, so a slow reply cannot overwrite
                // results for newer text.
                if (!q.equals(query)) return;
                serverResults.clear();
                serverResults.addAll(topics);
                update();
            });
        };
        AndroidUtilities.runOnUIThread(serverSearch, 350);
    }

    private String getItemUsername(Item item) {
        final TLObject object = getItemPeer(item);
        if (object instanceof TLRPC.User) return UserObject.getPublicUsername((TLRPC.User) object);
        if (object instanceof TLRPC.Chat) return ChatObject.getPublicUsername((TLRPC.Chat) object);
        return null;
    }

    /**
     * Substring match on the lower-cased title; the query was already lower-cased and trimmed.
     */
    private boolean titleMatches(Item item) {
        return getItemTitle(item).toLowerCase().contains(query);
    }

    private boolean usernameMatches(Item item) {
        final String username = getItemUsername(item);
        return username != null && username.toLowerCase().contains(query);
    }

    /**
     * An empty query matches everything; otherwise either the title or the public username must
     * contain it.
     */
    private boolean matchesQuery(Item item) {
        return TextUtils.isEmpty(query) || titleMatches(item) || usernameMatches(item);
    }

    /**
     * Builds the one-line preview for a row's last message and caches it per message and prefix
     * flag until the next adapter update.
     */
    private CharSequence getPreview(TLRPC.Message message, boolean senderPrefix) {
        if (message == null) return "";
        // Mixes the message's dialog and message ids with the prefix flag in the low bit, so the
        // same message with and without a sender name caches separately.
        long key = message.dialog_id * 31L ^ ((long) message.id << 1) ^ (senderPrefix ? 1 : 0);
        CharSequence cached = previews.get(key);
        if (cached != null) return cached;
        final MessageObject mo = new MessageObject(currentAccount, message, false, false);
        CharSequence text = mo.caption != null ? mo.caption : mo.messageText;
        CharSequence result = text != null ? text.toString().replace('\n', ' ') : "";
        // Incoming messages get a "Name: " prefix, with a user's first name or a chat's title.
        // Posts sent as this chat itself get no prefix.
        if (senderPrefix && !mo.isOut()) {
            final long fromId = MessageObject.getFromChatId(message);
            String name = null;
            if (fromId > 0) {
                TLRPC.User user = MessagesController.getInstance(currentAccount).getUser(fromId);
                if (user != null) name = UserObject.getFirstName(user);
            } else if (fromId < 0 && fromId != dialogId) {
                TLRPC.Chat chat = MessagesController.getInstance(currentAccount).getChat(-fromId);
                if (chat != null) name = chat.title;
            }
            if (!TextUtils.isEmpty(name)) result = TextUtils.concat(name, ": ", result);
        }
        result = Emoji.replaceEmoji(result, previewPaint.getFontMetricsInt(), false);
        // The cached value already has emoji replaced, so repeated binds skip that work.
        previews.put(key, result);
        return result;
    }

    /**
     * Callbacks to the host screen: progress changes, drawing over the dim, row and header
     * actions, and the width to keep free for the host's buttons.
     */
    public interface Delegate {
        void onProgressChanged(float progress);
        void drawOverDim(Canvas canvas);

        void onTopicSelected(long topicId);

        boolean onTopicLongClick(TLRPC.TL_forumTopic topic, View view);
        void onNewTopic();
        void onOpenProfile();
        void onOpenMenu(View view);

        /**
         * Pixels that updateContentWidth subtracts from the available width before clamping the
         * panel content to 200–288dp.
         */
        int getButtonReserve();
    }

    private int dp(float dp) {
        return AndroidUtilities.dp(dp);
    }
}
