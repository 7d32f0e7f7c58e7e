/*
 * Creates or edits one feed category: its title, an optional animated emoji icon and a set of
 * selected channels. The constructor copies the stored category into mutable fields, and
 * createView builds the action bar, the reusable header cells, the list and a floating save
 * button, then starts loading channels. Each call to update() rebuilds the list through fillItems
 * from the channels, the search query and selectedChannels. Channels are tracked by negated chat
 * id throughout. save writes the result through FeedConfig.saveCategory, and hasChanges guards the
 * back button and swipe-back against losing edits.
 */
package app.velmevel.feed.ui;

import android.app.Activity;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.core.graphics.ColorUtils;

import app.velmevel.feed.FeedConfig;
import app.velmevel.feed.FeedController;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Locale;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.tgnet.TLRPC;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.ActionBarMenu;
import org.telegram.ui.ActionBar.ActionBarMenuItem;
import org.telegram.ui.ActionBar.ActionBarMenuSubItem;
import org.telegram.ui.ActionBar.AlertDialog;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Cells.CheckBoxCell;
import org.telegram.ui.Cells.EditTextCell;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.BackupImageView;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;
import org.telegram.ui.Components.UItem;
import org.telegram.ui.Components.UniversalAdapter;
import org.telegram.ui.Components.UniversalRecyclerView;
import org.telegram.ui.SelectAnimatedEmojiDialog;
import org.telegram.ui.Stories.recorder.ButtonWithCounterView;

/**
 * Screen state lives in the public fields below and is read by fillItems, hasChanges and save, so
 * the order of edits does not matter until save runs.
 */
public class FeedCategoryEditActivity extends BaseFragment {
    /**
     * A null value means a new category is being created; this switches the title, the button
     * text, the delete menu entry and the hasChanges rule.
     */
    public final FeedConfig.Category initialCategory;
    /**
     * Holds negated chat ids, so channel 123 is stored as -123; onClick, setAllSelected, fillItems
     * and save all use this sign convention.
     */
    public final HashSet<Long> selectedChannels;
    public final ArrayList<TLRPC.Chat> channels = new ArrayList<>();
    /**
     * Read only in save, and only when a new category is created.
     */
    public final boolean selectOnCreate;
    /**
     * Zero means no icon; bindIcon then shows the add-emoji placeholder.
     */
    public long emojiId;
    /**
     * Lets save tell a list that has not arrived yet from an empty one.
     */
    public boolean channelsLoaded;

    public FrameLayout buttonContainer;
    public FrameLayout iconButton;
    public FrameLayout iconCell;
    public BackupImageView iconView;
    public EditTextCell titleCell;
    public UniversalRecyclerView listView;
    public ActionBarMenuItem otherItem;
    public boolean searching;
    /**
     * Null or empty means normal mode with header cells; otherwise it holds the lowercased,
     * trimmed search text.
     */
    public String query;
    /**
     * Non-null only while the emoji popup is open; openEmojiDialog refuses to open a second one.
     */
    public SelectAnimatedEmojiDialog.SelectAnimatedEmojiDialogWindow emojiDialog;

    public FeedCategoryEditActivity(int categoryId, boolean selectOnCreate) {
        this.selectOnCreate = selectOnCreate;
        FeedConfig config = FeedConfig.getInstance(currentAccount);
        initialCategory = config.getCategory(categoryId);
        emojiId = initialCategory == null ? 0L : initialCategory.getEmojiId();
        // The set is copied, so toggles change only this screen until save writes it back.
        selectedChannels = initialCategory == null ? new HashSet<>() : new HashSet<>(initialCategory.getChannels());
    }

    /**
     * Deletes only when the positive button is pressed, then runs finish if it is not null; it
     * needs only a fragment, so any screen can call it.
     */
    public static void showDeleteDialog(BaseFragment fragment, FeedConfig.Category category, Runnable finish) {
        Activity activity = fragment.getParentActivity();
        // Without an activity no dialog is built and nothing is deleted.
        if (activity == null) return;

        // The account is read now so that the click handler deletes from this fragment's account.
        int account = fragment.getCurrentAccount();

        AlertDialog.Builder builder = new AlertDialog.Builder(activity, fragment.getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.FeedCategoryDelete));
        builder.setMessage(AndroidUtilities.replaceTags(LocaleController.formatString(R.string.FeedCategoryDeleteConfirm,
                category.getTitle())));
        builder.setPositiveButton(LocaleController.getString(R.string.Delete), (dialog, which) -> {
            FeedConfig.getInstance(account).deleteCategory(category.getId());
            if (finish != null) {
                finish.run();
            }
        });
        builder.setNegativeButton(LocaleController.getString(R.string.Cancel), null);

        AlertDialog dialog = builder.create();
        fragment.showDialog(dialog);

        // Colors the confirm button red after the dialog is shown; the instanceof check skips
        // recoloring when the button is not a TextView.
        View button = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        if (button instanceof TextView) {
            ((TextView) button).setTextColor(Theme.getColor(Theme.key_text_RedBold, fragment.getResourceProvider()));
        }
    }

    @Override
    public View createView(Context context) {
        actionBar.setBackButtonImage(org.telegram.messenger.R.drawable.ic_ab_back);
        actionBar.setAllowOverlayTitle(false);
        actionBar.setTitle(LocaleController.getString(initialCategory == null ? R.string.FeedCategoryNew : R.string.FeedCategoryEdit));
        actionBar.setActionBarMenuOnItemClick(new ActionBar.ActionBarMenuOnItemClick() {
            @Override
            public void onItemClick(int id) {
                // For the back arrow the fragment finishes only when onBackPressed(true) returns
                // true; it returns false while it closes search or shows the unsaved-changes
                // dialog.
                if (id == -1) {
                    if (onBackPressed(true)) {
                        finishFragment();
                    }
                } else if (id == 2) {
                    setAllSelected(true);
                } else if (id == 3) {
                    setAllSelected(false);
                } else if (id == 4 && initialCategory != null) {
                    showDeleteDialog(FeedCategoryEditActivity.this, initialCategory, FeedCategoryEditActivity.this::finishFragment);
                }
            }
        });

        ActionBarMenu menu = actionBar.createMenu();
        // Expanding the search hides the menu and the save button so only matching rows show;
        // collapsing clears the query and rebuilds the full list.
        menu.addItem(0, org.telegram.messenger.R.drawable.outline_header_search).setIsSearchField(true).setActionBarMenuItemSearchListener(new ActionBarMenuItem.ActionBarMenuItemSearchListener() {
            @Override
            public void onSearchExpand() {
                searching = true;
                otherItem.setVisibility(View.GONE);
                buttonContainer.setVisibility(View.GONE);
            }

            @Override
            public void onSearchCollapse() {
                searching = false;
                query = null;
                otherItem.setVisibility(View.VISIBLE);
                buttonContainer.setVisibility(View.VISIBLE);
                update();
            }

            @Override
            public void onTextChanged(EditText editText) {
                // The text is normalized the same way fillItems lowercases titles, so " News "
                // becomes "news" and matches "Daily News".
                query = editText.getText().toString().trim().toLowerCase(Locale.ROOT);
                update();
            }
        }).setSearchFieldHint(LocaleController.getString(R.string.Search));
        otherItem = menu.addItem(1, org.telegram.messenger.R.drawable.ic_ab_other);
        otherItem.setContentDescription(LocaleController.getString(R.string.AccDescrMoreOptions));
        otherItem.addSubItem(2, org.telegram.messenger.R.drawable.msg_select, LocaleController.getString(R.string.SelectAll));
        otherItem.addSubItem(3, org.telegram.messenger.R.drawable.msg_cancel, LocaleController.getString(R.string.DeselectAll));
        if (initialCategory != null) {
            otherItem.addColoredGap();
            ActionBarMenuSubItem deleteItem = otherItem.addSubItem(4, org.telegram.messenger.R.drawable.msg_delete, LocaleController.getString(R.string.FeedCategoryDelete));
            int red = getThemedColor(Theme.key_text_RedRegular);
            deleteItem.setColors(red, red);
            deleteItem.setSelectorColor(Theme.multAlpha(red, 0.12f));
        }

        // The header cells must exist before the list, because fillItems places iconCell and
        // titleCell into it on every rebuild.
        createHeaderViews(context);

        FrameLayout rootLayout = new FrameLayout(context);
        int backgroundColor = getThemedColor(Theme.key_windowBackgroundGray);
        rootLayout.setBackgroundColor(backgroundColor);
        fragmentView = rootLayout;

        // The long-press handler returns false, so only single taps, handled in onClick, do
        // anything.
        listView = new UniversalRecyclerView(this, this::fillItems, this::onClick, (item, view, position, x, y) -> false);
        listView.setSections();
        listView.adapter.setApplyBackground(false);
        listView.setClipToPadding(false);
        // 72dp of bottom padding equals the 48dp button plus its 12dp top and bottom margins, so
        // the last row can scroll clear of the floating button.
        listView.setPadding(0, 0, 0, AndroidUtilities.dp(72));
        rootLayout.addView(listView, LayoutHelper.createFrame(-1, -1));
        actionBar.setAdaptiveBackground(listView);

        ButtonWithCounterView button = new ButtonWithCounterView(context, true, getResourceProvider());
        button.setRound();
        button.setText(LocaleController.getString(initialCategory == null ? R.string.Create : R.string.Save), false);
        button.setOnClickListener(v -> save());

        buttonContainer = new FrameLayout(context);
        // The gradient runs from the opaque window color at the bottom to transparent at the top,
        // so rows fade under the button.
        buttonContainer.setBackground(new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP,
                new int[]{backgroundColor, ColorUtils.setAlphaComponent(backgroundColor, 0)}));
        buttonContainer.addView(button, LayoutHelper.createFrame(-1, 48, Gravity.BOTTOM, 16, 12, 16, 12));
        rootLayout.addView(buttonContainer, LayoutHelper.createFrame(-1, -2, Gravity.BOTTOM));

        // Loading starts after listView exists, so the callback's update() has a list to refresh.
        loadChannels();
        return fragmentView;
    }

    @Override
    public void onInsets(int left, int top, int right, int bottom) {
        if (buttonContainer != null) {
            buttonContainer.setPadding(0, 0, 0, bottom);
        }
        if (listView != null) {
            listView.setPadding(0, 0, 0, bottom + AndroidUtilities.dp(72));
        }
    }

    /**
     * These cells are built once and reused on every list rebuild, so typed text and the icon
     * survive searching.
     */
    public final void createHeaderViews(Context context) {
        iconCell = new FrameLayout(context);
        iconCell.setPadding(0, AndroidUtilities.dp(12), 0, AndroidUtilities.dp(12));
        iconView = new BackupImageView(context);
        iconButton = createIconCircle(context, iconView);
        iconButton.setOnClickListener(v -> openEmojiDialog());
        ScaleStateListAnimator.apply(iconButton);
        iconCell.addView(iconButton, LayoutHelper.createFrame(100, 100, Gravity.CENTER));
        bindIcon(iconView);

        titleCell = new EditTextCell(context, LocaleController.getString(R.string.FeedCategoryName), false, false, 24, getResourceProvider());
        titleCell.editText.setInputType(android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | android.text.InputType.TYPE_CLASS_TEXT);
        titleCell.editText.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        titleCell.hideKeyboardOnEnter();
        titleCell.setText(initialCategory == null ? "" : initialCategory.getTitle());
    }

    /**
     * Builds a 100dp circle with a 64dp image centered in it; both the header icon and the popup
     * preview use it, so the two look the same.
     */
    public final FrameLayout createIconCircle(Context context, BackupImageView imageView) {
        FrameLayout frameLayout = new FrameLayout(context);
        frameLayout.setBackground(Theme.createCircleDrawable(AndroidUtilities.dp(100), getThemedColor(Theme.key_windowBackgroundWhite)));
        frameLayout.addView(imageView, LayoutHelper.createFrame(64, 64, Gravity.CENTER));
        return frameLayout;
    }

    public final void bindIcon(BackupImageView imageView) {
        // A zero id shows a tinted placeholder; the animated drawable is cleared first so an
        // earlier emoji does not remain.
        if (emojiId == 0L) {
            imageView.setAnimatedEmojiDrawable(null);
            imageView.setImageResource(org.telegram.messenger.R.drawable.menu_smile_add);
            imageView.setColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_dialogEmptyImage), PorterDuff.Mode.SRC_IN));
            return;
        }
        // The placeholder's color filter is removed before the emoji is set; the emoji gets its
        // own text-color tint instead.
        imageView.setColorFilter(null);
        imageView.setAnimatedEmojiDrawable(AnimatedEmojiDrawable.make(currentAccount, 3, emojiId));
        imageView.setEmojiColorFilter(new PorterDuffColorFilter(getThemedColor(Theme.key_windowBackgroundWhiteBlackText), PorterDuff.Mode.SRC_IN));
    }

    public final void openEmojiDialog() {
        // The popup is anchored to iconButton, so it opens only while that view is attached, and
        // never twice.
        if (emojiDialog != null || !iconButton.isAttachedToWindow()) return;

        // The keyboard is closed and focus dropped so the popup is not covered and the title stops
        // taking input.
        AndroidUtilities.hideKeyboard(titleCell.editText);
        titleCell.editText.clearFocus();

        Context context = iconButton.getContext();
        // A one-element array lets the click handlers and the selector refer to the window before
        // it is created further down.
        SelectAnimatedEmojiDialog.SelectAnimatedEmojiDialogWindow[] window = new SelectAnimatedEmojiDialog.SelectAnimatedEmojiDialogWindow[1];
        BackupImageView previewIconView = new BackupImageView(context);
        FrameLayout previewIcon = createIconCircle(context, previewIconView);
        previewIcon.setOnClickListener(v -> {
            if (window[0] != null) {
                window[0].dismiss();
            }
        });
        bindIcon(previewIconView);

        SelectAnimatedEmojiDialog selector = new SelectAnimatedEmojiDialog(this, context, true, getResourceProvider()) {
            @Override
            public void onEmojiSelected(View emojiView, Long documentId, TLRPC.Document document, TL_stars.TL_starGiftUnique gift, Integer until) {
                // A null document id resets the icon to none; both the header icon and the preview
                // are rebound so they stay in step.
                FeedCategoryEditActivity.this.emojiId = documentId == null ? 0L : documentId;
                bindIcon(FeedCategoryEditActivity.this.iconView);
                bindIcon(previewIconView);
                if (window[0] != null) {
                    window[0].dismiss();
                }
            }

            @Override
            public boolean isBottom() {
                return false;
            }
        };
        // A zero id is passed as null so no emoji shows as selected.
        selector.setSelected(emojiId == 0L ? null : emojiId);

        FrameLayout root = new FrameLayout(context);
        root.addView(previewIcon, LayoutHelper.createFrame(100, 100, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // The 108dp top margin places the selector under the 100dp preview circle with an 8dp gap.
        root.addView(selector, LayoutHelper.createFrame(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP, 0, 108, 0, 0));

        // Dismissal runs in two steps: emojiDialog is cleared at once, the flag makes repeated
        // calls no-ops, and the window closes only when the selector calls dismissWindow from
        // onDismiss.
        emojiDialog = window[0] = new SelectAnimatedEmojiDialog.SelectAnimatedEmojiDialogWindow(root, -2, -2) {
            public boolean dismissing;

            @Override
            public void dismiss() {
                if (dismissing) return;
                dismissing = true;
                emojiDialog = null;
                selector.onDismiss(this::dismissWindow);
            }

            public final void dismissWindow() {
                super.dismiss();
            }
        };
        // The width is capped at 324dp or 95% of the screen, and the x offset centers it over the
        // icon: for an icon at x=400 that is 300 wide and a 600-wide popup, 400 + (300 - 600) / 2
        // = 250.
        int width = Math.min(AndroidUtilities.dp(324), (int) (AndroidUtilities.displaySize.x * 0.95f));
        int[] location = new int[2];
        iconButton.getLocationInWindow(location);
        window[0].showAtLocation(iconButton, Gravity.LEFT | Gravity.TOP,
                location[0] + (iconButton.getWidth() - width) / 2, location[1]);
        window[0].dimBehind();
        // The selector gets a close callback that goes through the same guarded dismiss path.
        selector.onShow(() -> {
            if (window[0] != null) {
                window[0].dismiss();
            }
        });
    }

    public final void loadChannels() {
        // Each callback replaces the whole channel list, so a repeated load does not duplicate
        // rows; the second argument is not used.
        FeedController.getInstance(currentAccount).loadChannels((chats, ignored) -> {
            channels.clear();
            channels.addAll(chats);
            // Boolean keys sort false before true, so negating contains puts members of the stored
            // category first; null titles sort as empty strings at the front of their group.
            HashSet hidden = initialCategory == null ? new HashSet<Long>() : new HashSet<>(initialCategory.getChannels());
            // channels of the edited category go first, then by title
            channels.sort(Comparator
                    .comparing((TLRPC.Chat chat) -> !hidden.contains(-chat.id))
                    .thenComparing(chat -> chat.title == null ? "" : chat.title.toLowerCase(Locale.ROOT)));
            // The flag is set before update so a save after this point filters against the loaded
            // list.
            channelsLoaded = true;
            update();
        });
    }

    /**
     * Does nothing before createView has built the list.
     */
    private void update() {
        if (listView != null) {
            listView.adapter.update(true);
        }
    }

    /**
     * Runs on every update: normal mode adds the icon and title header, search mode lists only
     * channels whose title contains the query, and channels without titles are dropped.
     */
    private void fillItems(ArrayList items, UniversalAdapter adapter) {
        FeedConfig config = FeedConfig.getInstance(currentAccount);
        boolean normal = TextUtils.isEmpty(query);

        if (normal) {
            items.add(UItem.asCustomShadow(iconCell));
            items.add(UItem.asCustom(titleCell));
            items.add(UItem.asShadow(null));
        }

        ArrayList visible = new ArrayList<>();
        ArrayList hidden = new ArrayList<>();
        for (TLRPC.Chat chat : channels) {
            if (!normal && (chat.title == null || !chat.title.toLowerCase(Locale.ROOT).contains(query))) {
                continue;
            }
            // The item id comes from the chat id so onClick can find the cell again; its checked
            // state is read from selectedChannels using the negated id.
            UItem item = UItem.asUserCheckbox(Long.hashCode(chat.id), chat)
                    .setChecked(selectedChannels.contains(-chat.id));
            (config.isHiddenFromAll(-chat.id) ? hidden : visible).add(item);
        }
        if (!visible.isEmpty()) {
            items.add(UItem.asHeader(LocaleController.getString(R.string.FeedChannels)));
            items.addAll(visible);
        }
        if (!hidden.isEmpty()) {
            // A separating shadow is added only when both sections have rows.
            if (!visible.isEmpty()) {
                items.add(UItem.asShadow(null));
            }
            items.add(UItem.asHeader(LocaleController.getString(R.string.FeedHiddenFromAll)));
            items.addAll(hidden);
        }
        // The explanatory footer appears only outside search and only when at least one channel is
        // listed.
        if (normal && (!visible.isEmpty() || !hidden.isEmpty())) {
            items.add(UItem.asShadow(LocaleController.getString(R.string.FeedCategoryChannelsInfo)));
        }
    }

    private void onClick(UItem item, View view, int position, float x, float y) {
        // Only channel rows toggle; header and shadow rows are ignored.
        if (!(item.object instanceof TLRPC.Chat)) return;

        long did = -((TLRPC.Chat) item.object).id;
        boolean checked = !item.checked;
        if (checked) {
            selectedChannels.add(did);
        } else {
            selectedChannels.remove(did);
        }
        item.setChecked(checked);
        // The visible checkbox animates at once, and update() then rebuilds the items so they
        // match selectedChannels.
        View child = listView.findViewByItemId(item.id);
        if (child instanceof CheckBoxCell) {
            ((CheckBoxCell) child).setChecked(checked, true);
        }
        update();
    }

    public final void setAllSelected(boolean select) {
        if (select) {
            // Selecting adds every loaded channel to the existing set, while deselecting clears
            // the whole set, including ids of channels that are not loaded.
            for (TLRPC.Chat chat : channels) {
                selectedChannels.add(-chat.id);
            }
        } else {
            selectedChannels.clear();
        }
        update();
    }

    public final String currentTitle() {
        CharSequence text = titleCell == null ? null : titleCell.getText();
        // Returns the trimmed text, or an empty string when the cell or its text is missing.
        return text == null ? "" : text.toString().trim();
    }

    private boolean hasChanges() {
        if (initialCategory == null) {
            // For a new category, any title, icon or selected channel counts as a change.
            return !currentTitle().isEmpty() || emojiId != 0L || !selectedChannels.isEmpty();
        }
        // For an existing category, the trimmed current title, the icon and the selection set are
        // each compared with the stored values.
        return !currentTitle().equals(initialCategory.getTitle()) ||
                emojiId != initialCategory.getEmojiId() ||
                !selectedChannels.equals(initialCategory.getChannels());
    }

    @Override
    public boolean onBackPressed(boolean canDiscard) {
        // With search open, back first closes the search field and keeps the screen.
        if (searching) {
            if (canDiscard) {
                actionBar.closeSearchField();
            }
            return false;
        }
        if (!hasChanges()) {
            return super.onBackPressed(canDiscard);
        }
        // With unsaved changes the screen stays; the dialog is shown only when canDiscard is true,
        // otherwise the call just reports false.
        if (canDiscard) {
            showUnsavedDialog();
        }
        return false;
    }

    @Override
    public boolean isSwipeBackEnabled(MotionEvent event) {
        // Swipe-back is disabled while there are changes, so leaving has to go through the
        // unsaved-changes dialog.
        return !hasChanges() && super.isSwipeBackEnabled(event);
    }

    public final void showUnsavedDialog() {
        if (getParentActivity() == null) return;
        AlertDialog.Builder builder = new AlertDialog.Builder(getParentActivity(), getResourceProvider());
        builder.setTitle(LocaleController.getString(R.string.UnsavedChanges));
        builder.setMessage(LocaleController.getString(R.string.FeedCategoryUnsavedChanges));
        // Save runs the normal save, which may refuse an empty title and keep the screen open;
        // Discard finishes without writing anything.
        builder.setPositiveButton(LocaleController.getString(R.string.Save), (dialog, which) -> save());
        builder.setNegativeButton(LocaleController.getString(R.string.PassportDiscard), (dialog, which) -> finishFragment());
        showDialog(builder.create());
    }

    private void save() {
        String title = currentTitle();
        // An empty title blocks saving: the cell shakes and the keyboard opens on it.
        if (title.isEmpty()) {
            AndroidUtilities.shakeViewSpring(titleCell);
            titleCell.editText.requestFocus();
            AndroidUtilities.showKeyboard(titleCell.editText);
            return;
        }

        // Once channels are loaded, only selected ids still present in the list are kept; stored
        // {-1, -2} with only channel 1 loaded saves {-1}. Before loading, the stored set is kept
        // as is so an early save does not clear it.
        HashSet selected = new HashSet<>();
        if (channelsLoaded) {
            for (TLRPC.Chat chat : channels) {
                if (selectedChannels.contains(-chat.id)) {
                    selected.add(-chat.id);
                }
            }
        } else {
            selected.addAll(selectedChannels);
        }

        FeedConfig config = FeedConfig.getInstance(currentAccount);
        // Id 0 is passed when creating a new category; the returned category supplies the id that
        // is selected below.
        FeedConfig.Category category = config.saveCategory(initialCategory == null ? 0 : initialCategory.getId(),
                title, emojiId, selected);
        // A newly created category becomes the selected one only when the screen was opened with
        // selectOnCreate.
        if (initialCategory == null && selectOnCreate) {
            config.selectCategory(category.getId());
        }
        finishFragment();
    }

    @Override
    public void onFragmentDestroy() {
        // The emoji popup is closed so it does not outlive the fragment.
        if (emojiDialog != null) {
            emojiDialog.dismiss();
        }
        super.onFragmentDestroy();
    }

    @Override
    public boolean isSupportEdgeToEdge() {
        return true;
    }
}
