/*
 * Builds a scrollable emoji picker: a grid of animated emoji grouped into a presets section, a
 * recent section and one section per installed emoji pack, with a strip of tabs pinned over its
 * top. reload() rebuilds the sections list, assigns each section its start position and refreshes
 * both the adapter and the tabs, so the grid and the tabs always index the same list. It runs on
 * construction, on attach, on sticker-load notifications, after a span change and whenever a
 * preset fetch returns. Scrolling the grid moves the tab highlight, and tapping a tab scrolls the
 * grid; the smoothScrolling flag stops the two from fighting during a programmatic scroll.
 */
package org.telegram.ui.QrShare;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.function.Consumer;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.Emoji;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MediaDataController;
import org.telegram.messenger.MessageObject;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.SharedConfig;
import org.telegram.messenger.UserConfig;
import org.telegram.tgnet.TLRPC;
import org.telegram.ui.Components.AnimatedEmojiDrawable;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RecyclerAnimationScrollHelper;
import org.telegram.ui.Components.RecyclerListView;

/**
 * The panel observes sticker notifications only while attached; the observers are added in
 * onAttachedToWindow and removed in onDetachedFromWindow.
 */
public class QrEmojiPanel extends FrameLayout implements NotificationCenter.NotificationCenterDelegate {

    // Document ids of the default emoji shown in the presets section.
    public static final long[] PRESETS = {5449505950283078474L, 5420315771991497307L, 5373141891321699086L,
            5373026167722876724L, 5435957248314579621L, 5440354006335495210L, 5436040291507247633L,
            5445284980978621387L, 5442983582882601962L, 5409008750893734809L, 5371017798065592581L,
            5472030678633684592L, 5467583879948803288L, 5471952986970267163L, 5415696465945173620L,
            5397915559037785261L, 5283020991981693429L, 5283051451889756068L, 5282816560128336499L,
            5465449362807070392L, 5470012829983580233L};

    /**
     * Callbacks to the host: onEmojiPicked fires from a grid tap on a loaded cell, onUnlock from a
     * section header's unlock button.
     */
    public interface Delegate {
        void onEmojiPicked(long documentId, TLRPC.Document document);
        void onUnlock();
    }

    public final int account;
    public final Delegate delegate;
    public boolean premium;
    public int headerColor = 0x99FFFFFF;

    public final Grid grid;
    public final Tabs tabs;
    public TLRPC.TL_messages_stickerSet presetSet;
    public boolean presetsRequested, presetsFailed;
    public final HashSet<Long> presetsFetched = new HashSet<>();
    public final HashSet<Long> presetIds = new HashSet<>();
    // Ids of the emoji applied by the user, most recent first; loaded lazily from settings.
    public ArrayList<Long> applied;

    /**
     * Set by addRecent and cleared by refreshRecent, so a pick does not rebuild the grid at once.
     */
    public boolean recentDirty;

    public final GridLayoutManager layoutManager;
    public final RecyclerAnimationScrollHelper scrollHelper;
    /**
     * True while scrollToSection drives the grid; while it is set, onScrolled does not move the
     * tab highlight, so the tab tapped keeps its highlight instead of flickering through the
     * sections passed on the way.
     */
    public boolean smoothScrolling;
    public final Adapter adapter = new Adapter();

    /**
     * Ordered as presets, recents, then installed packs; a section's index here is also its tab
     * index.
     */
    public final ArrayList<Section> sections = new ArrayList<>();
    /**
     * Sum over sections of one header row (when titled) plus its documents; the adapter reports
     * this as its size.
     */
    public int itemCount;
    public int spanCount = 7;

    public QrEmojiPanel(Context context, int account, Delegate delegate) {
        super(context);
        this.account = account;
        this.delegate = delegate;
        premium = UserConfig.getInstance(account).isPremium();

        grid = new Grid(context);
        layoutManager = new GridLayoutManager(context, spanCount);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Headers (view type 0) take a whole row and emoji cells one span, so each section
                // starts on a fresh row.
                return adapter.getItemViewType(position) == 0 ? spanCount : 1;
            }
        });
        grid.setLayoutManager(layoutManager);
        scrollHelper = new RecyclerAnimationScrollHelper(grid, layoutManager);
        scrollHelper.setAnimationCallback(new RecyclerAnimationScrollHelper.AnimationCallback() {
            @Override
            public void onEndAnimation() {
                // Clears the flag when a scroll-helper jump ends, since that jump may not pass
                // through the idle-state callback below.
                smoothScrolling = false;
            }
        });
        grid.setAdapter(adapter);
        grid.setSelectorDrawableColor(Color.TRANSPARENT);
        grid.setOnItemClickListener((view, position) -> {
            if (!(view instanceof Cell)) {
                return;
            }
            Cell c = (Cell) view;
            if (c.document == null || c.document.id == 0) {
                return; // empty placeholder cells are not selectable
            }
            delegate.onEmojiPicked(c.document.id, c.document);
        });
        grid.setItemAnimator(null);
        grid.setOverScrollMode(OVER_SCROLL_NEVER);
        grid.setVerticalScrollBarEnabled(false);
        grid.setClipToPadding(false);
        grid.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                if (!smoothScrolling) {
                    // Highlights the tab of whichever section owns the topmost visible item.
                    tabs.select(sectionAt(firstShownPosition()), true);
                }
            }

            @Override
            public void onScrollStateChanged(@NonNull RecyclerView recyclerView, int newState) {
                // Once scrolling stops, the tabs follow the grid again.
                if (newState == RecyclerView.SCROLL_STATE_IDLE) {
                    smoothScrolling = false;
                }
            }
        });
        addView(grid, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT));

        tabs = new Tabs(context);
        addView(tabs, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 36, Gravity.TOP));

        reload();
    }

    public Grid getGrid() {
        return grid;
    }

    public Tabs getTabs() {
        return tabs;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Weak observers; the matching removals are in onDetachedFromWindow.
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).addWeakObserver(this, NotificationCenter.groupStickersDidLoad);
        // Rebuilds on each attach so packs installed or recents changed while detached are shown.
        reload();
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.stickersDidLoad);
        NotificationCenter.getInstance(account).removeObserver(this, NotificationCenter.groupStickersDidLoad);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // Sticker loads of other types than emoji packs (5) are ignored.
        if (id == NotificationCenter.stickersDidLoad && args.length > 0 && args[0] instanceof Integer && (int) args[0] != 5) {
            // Only the stickersDidLoad check can return early; any groupStickersDidLoad always
            // falls through to reload.
            return;
        }
        reload();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // One column per 46dp of usable width, never fewer than 5; for example, 360dp of width
        // with no padding gives 360 / 46 = 7 columns.
        int span = Math.max(5, (w - grid.getPaddingLeft() - grid.getPaddingRight()) / AndroidUtilities.dp(46));
        if (span != spanCount) {
            spanCount = span;
            layoutManager.setSpanCount(spanCount);
            // The recent section is capped at three rows, so its length depends on spanCount; the
            // rebuild is posted to run after the current size pass rather than inside it.
            post(this::reload);
        }
    }

    /**
     * SRC_IN replaces every drawn pixel's colour with white while keeping its alpha.
     */
    public static final PorterDuffColorFilter TEXT_COLOR = new PorterDuffColorFilter(0xFFFFFFFF, PorterDuff.Mode.SRC_IN);

    public static boolean isTextColor(Drawable d) {
        return d instanceof AnimatedEmojiDrawable && MessageObject.isTextColorEmoji(((AnimatedEmojiDrawable) d).getDocument());
    }

    // Draws the drawable, tinting text-colour emoji white for the duration of the draw.
    public static void drawEmoji(Canvas canvas, Drawable d) {
        // The filter is cleared right after drawing, so the same drawable shown elsewhere keeps
        // its own colours.
        boolean textColor = isTextColor(d);
        if (textColor) d.setColorFilter(TEXT_COLOR);
        d.draw(canvas);
        if (textColor) d.setColorFilter(null);
    }

    public static boolean isLottie(TLRPC.Document doc) {
        // Only documents with this mime type count as animated emoji; a null document is never
        // one, which lets callers pass lookup results straight in.
        return doc != null && "application/x-tgsticker".equals(doc.mime_type);
    }

    public boolean isPreset(long documentId) {
        return presetIds.contains(documentId);
    }

    // The applied list persists in MainSettings as ids, most recent first, capped at PRESETS.length;
    // its documents render as the Recent section's head.
    private static final String PREF_KEY = "qrAppliedEmoji";

    /**
     * On first call parses the comma-separated ids from settings; an empty or missing string
     * splits to a single empty part, which is skipped, and parts that are not numbers are dropped,
     * so the list is never null afterwards.
     */
    public final ArrayList<Long> applied() {
        if (applied == null) {
            applied = new ArrayList<>();
            String stored = MessagesController.getMainSettings(account).getString(PREF_KEY, "");
            for (String part : stored.split(",")) {
                try {
                    if (!part.isEmpty()) {
                        applied.add(Long.parseLong(part));
                    }
                } catch (NumberFormatException ignore) {}
            }
        }
        return applied;
    }

    /**
     * Moves or inserts the id to the front, drops the oldest past PRESETS.length (21) entries and
     * writes the list back as comma-separated text; for example [a, b, c] with b added becomes [b,
     * a, c].
     */
    public void addRecent(long documentId) {
        ArrayList<Long> ids = applied();
        // The cast to Long selects remove(Object), so the id is removed by value rather than used
        // as an index.
        ids.remove((Long) documentId);
        ids.add(0, documentId);
        while (ids.size() > PRESETS.length) {
            ids.remove(ids.size() - 1);
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < ids.size(); i++) {
            if (i > 0) sb.append(',');
            sb.append(ids.get(i));
        }
        MessagesController.getMainSettings(account).edit().putString(PREF_KEY, sb.toString()).apply();
        recentDirty = true; // shown on the next refreshRecent(), not here
    }

    /**
     * Call when the panel is shown again; it rebuilds only if addRecent has run since the last
     * refresh.
     */
    public void refreshRecent() {
        if (recentDirty) {
            recentDirty = false;
            reload();
        }
    }

    /**
     * Recolours the titles of headers already on screen; headers bound later take the colour in
     * Header.set.
     */
    public void setHeaderColor(int color) {
        if (headerColor == color) {
            return;
        }
        headerColor = color;
        for (int i = 0; i < grid.getChildCount(); i++) {
            View c = grid.getChildAt(i);
            if (c instanceof Header) {
                ((Header) c).title.setTextColor(headerColor);
            }
        }
    }

    /**
     * Returns the preset row in PRESETS order and refills presetIds with the ids actually found.
     * The remote set is requested at most once, guarded by presetsRequested, and its callback
     * calls reload, which calls back in here.
     */
    public final ArrayList<TLRPC.Document> presets() {
        if (presetSet == null && !presetsRequested) {
            presetsRequested = true;
            TLRPC.TL_inputStickerSetShortName input = new TLRPC.TL_inputStickerSetShortName();
            input.short_name = "RestrictedEmoji";
            // The callback acts only while presetSet is still null, so a result already taken from
            // the synchronous return value below is not replaced and does not trigger a second
            // reload.
            TLRPC.TL_messages_stickerSet hit = MediaDataController.getInstance(account).getStickerSet(input, null, false, true, set -> {
                if (presetSet == null) {
                    if (set != null && set.documents != null) {
                        presetSet = set;
                    } else {
                        presetsFailed = true;
                    }
                    reload();
                }
            });
            // A cached set that is returned at once, with documents, is used directly without
            // waiting for the callback.
            if (hit != null && hit.documents != null && !hit.documents.isEmpty()) {
                presetSet = hit;
            }
        }
        // Built fresh on each call; reload keeps this list as the section's documents.
        ArrayList<TLRPC.Document> out = new ArrayList<>(PRESETS.length);
        // Cleared on every call so isPreset reflects only the documents of the current build.
        presetIds.clear();
        // TL_documentEmpty has id 0, which Cell.set draws as a grey circle and the click listener
        // ignores.
        if (presetSet == null && !presetsFailed) {
            // Empty placeholders until the preset set is loaded or has failed.
            for (int i = 0; i < PRESETS.length; i++) {
                out.add(new TLRPC.TL_documentEmpty());
            }
            return out;
        }
        // Indexes the set's documents by id for the lookups below; null entries are skipped.
        HashMap<Long, TLRPC.Document> byId = new HashMap<>();
        if (presetSet != null && presetSet.documents != null) {
            for (TLRPC.Document d : presetSet.documents) {
                if (d != null) {
                    byId.put(d.id, d);
                }
            }
        }
        // Stays 0 unless the set has a snowflake pack with at least one document, in which case
        // its first document id is used.
        long mostUsedOnTheFly = 0;
        if (presetSet != null && presetSet.packs != null) {
            for (TLRPC.TL_stickerPack pk : presetSet.packs) {
                if (pk != null && pk.emoticon != null && pk.emoticon.replace("\ufe0f", "").equals("\u2744") && pk.documents != null && !pk.documents.isEmpty()) {
                    mostUsedOnTheFly = pk.documents.get(0); // first emoji of the snowflake pack
                    break;
                }
            }
        }
        // Ids that resolve neither from the set nor from AnimatedEmojiDrawable.findDocument are
        // left out, so the row can be shorter than PRESETS; after a failed load with nothing found
        // it is empty and reload omits the section.
        for (int i = 0; i < PRESETS.length; i++) {
            // PRESETS[4] is replaced by the snowflake emoji of the preset set when it is there;
            // every other preset is used as is.
            long id = i == 4 && mostUsedOnTheFly != 0 && byId.containsKey(mostUsedOnTheFly) ? mostUsedOnTheFly : PRESETS[i];
            // The preset set is checked first; findDocument is the fallback for documents it
            // lacks.
            TLRPC.Document doc = byId.get(id);
            if (doc == null) {
                doc = AnimatedEmojiDrawable.findDocument(account, id);
            }
            if (doc != null) {
                out.add(doc);
                presetIds.add(doc.id);
            } else {
                // Unknown document: fetch it once and reload when it arrives.
                if (presetsFetched.add(id)) {
                    // presetsFetched makes each missing id fetched once per panel; on success the
                    // callback hops to the UI thread and rebuilds, so the now-known document joins
                    // the row.
                    AnimatedEmojiDrawable.getDocumentFetcher(account).fetchDocument(id, fetched -> AndroidUtilities.runOnUIThread(() -> {
                        if (fetched != null) {
                            reload();
                        }
                    }));
                }
            }
        }
        return out;
    }

    /**
     * Rebuilds every section from current data and recomputes positions; each caller triggers a
     * full refresh of the adapter and tabs.
     */
    private void reload() {
        MediaDataController media = MediaDataController.getInstance(account);
        sections.clear();

        // Installed emoji packs (type 5); added after the presets and recents.
        ArrayList<Section> dynamic = new ArrayList<>();
        // A pack enters only if it has at least one animated document; static ones are filtered
        // out, so a pack's section is never empty, which Tabs.setSections depends on.
        ArrayList<TLRPC.TL_messages_stickerSet> packs = media.getStickerSets(5);
        for (TLRPC.TL_messages_stickerSet pack : packs) {
            if (pack == null || pack.set == null || pack.documents == null) {
                continue;
            }
            ArrayList<TLRPC.Document> anim = new ArrayList<>();
            for (TLRPC.Document d : pack.documents) {
                if (isLottie(d)) {
                    anim.add(d);
                }
            }
            if (!anim.isEmpty()) {
                dynamic.add(new Section(Section.KIND_SET, pack.set.title, pack.set.id, anim));
            }
        }

        // Presets are computed before the recents, which look up applied ids in this list.
        ArrayList<TLRPC.Document> presets = presets();
        if (!presets.isEmpty()) {
            sections.add(new Section(Section.KIND_PRESETS, LocaleController.getString(R.string.QrEmojiPresets), 0, presets));
        }

        // Recent: applied emoji first, then recently used animated emoji, up to three rows.
        final int maxRecent = spanCount * 3;
        // Collected from two sources with one shared seen set, so an emoji that is both applied
        // and recently used appears once, at its applied position.
        ArrayList<TLRPC.Document> recent = new ArrayList<>();
        HashSet<Long> seen = new HashSet<>();
        // Applied ids come first, most recent first; ids whose documents are unknown or not
        // animated are skipped.
        for (long id : applied()) {
            if (recent.size() >= maxRecent) break;
            TLRPC.Document doc = null;
            // The preset list may hold placeholders with id 0; applied ids are parsed numbers, so
            // a placeholder matches only an id of 0.
            for (TLRPC.Document p : presets) {
                if (p.id == id) { doc = p; break; }
            }
            if (doc == null) {
                doc = AnimatedEmojiDrawable.findDocument(account, id);
            }
            if (isLottie(doc) && seen.add(doc.id)) {
                recent.add(doc);
            }
        }
        // Then recently used emoji fill up the rest until maxRecent; with 7 columns that is 21
        // cells.
        for (int i = 0; i < Emoji.recentEmoji.size() && recent.size() < maxRecent; i++) {
            String emoji = Emoji.recentEmoji.get(i);
            // Only entries of the form "animated_" plus a document id are taken; plain unicode
            // emoji are skipped.
            if (emoji == null || !emoji.startsWith("animated_")) continue;
            try {
                long id = Long.parseLong(emoji.substring("animated_".length()));
                TLRPC.Document doc = AnimatedEmojiDrawable.findDocument(account, id);
                if (isLottie(doc) && seen.add(doc.id)) {
                    recent.add(doc);
                }
            } catch (NumberFormatException ignore) {}
        }
        // An empty recent list drops the section and its tab entirely.
        if (!recent.isEmpty()) {
            sections.add(new Section(Section.KIND_RECENTS, LocaleController.getString(R.string.RecentlyUsed), 0, recent));
        }
        sections.addAll(dynamic);

        // Each start is the position of the section's header; for example 21 presets give starts 0
        // (presets) and 22 (recents).
        itemCount = 0;
        for (Section s : sections) {
            s.start = itemCount;
            itemCount += (s.title != null ? 1 : 0) + s.documents.size();
        }
        // A full notify is used because sections can appear, vanish or change length in any
        // rebuild.
        adapter.notifyDataSetChanged();
        // setSections rebuilds the tab views in the same order as sections, so tab i scrolls to
        // section i.
        tabs.setSections(sections);
        // setSections resets the selection to -1. The select is posted so the new tabs are laid
        // out before it scrolls the strip, and it jumps without animation.
        tabs.post(() -> tabs.select(sectionAt(firstShownPosition()), false));
    }

    /**
     * Returns the last section whose start is at or before the position; with starts 0, 22 and 30,
     * position 25 gives 1. Falls back to 0 when nothing matches.
     */
    public final int sectionAt(int position) {
        for (int i = sections.size() - 1; i >= 0; i--) {
            if (sections.get(i).start <= position) {
                return i;
            }
        }
        return 0;
    }

    /**
     * Picks the child with the smallest decorated top that is not above the top padding; children
     * in the same row share a top, and only the first one seen is kept. Returns 0 when no child
     * qualifies, for example before the first layout.
     */
    public final int firstShownPosition() {
        int top = Integer.MAX_VALUE, position = -1, clip = grid.getPaddingTop();
        for (int i = 0; i < grid.getChildCount(); i++) {
            View child = grid.getChildAt(i);
            int decoratedTop = layoutManager.getDecoratedTop(child);
            if (decoratedTop < clip || decoratedTop >= top) {
                continue; // above the top padding, or not the topmost so far
            }
            int p = grid.getChildAdapterPosition(child);
            if (p != RecyclerView.NO_POSITION) {
                top = decoratedTop;
                position = p;
            }
        }
        return position != -1 ? position : 0;
    }

    /**
     * Highlights the tab first and marks the scroll as programmatic; out-of-range indices are
     * ignored.
     */
    public final void scrollToSection(int i) {
        if (i < 0 || i >= sections.size()) {
            return;
        }
        smoothScrolling = true;
        tabs.select(i, true);
        int target = sections.get(i).start;
        // Compared with the target to choose the direction of the jump and to judge its distance.
        int first = layoutManager.findFirstVisibleItemPosition();
        // Far off-screen jumps, or disabled animations, use the scroll helper instead of a smooth scroll.
        if ((layoutManager.findViewByPosition(target) == null && Math.abs(target - first) > spanCount * 9) || !SharedConfig.animationsEnabled()) {
            // Any fling in progress is stopped before the jump so it does not fight the helper.
            grid.stopScroll();
            // With 7 columns the jump is used when the target is off-screen and more than 63
            // positions away.
            scrollHelper.setScrollDirection(first < target ? RecyclerAnimationScrollHelper.SCROLL_DIRECTION_DOWN : RecyclerAnimationScrollHelper.SCROLL_DIRECTION_UP);
            scrollHelper.scrollToPosition(target, 0, false, true);
        } else {
            // A smooth scroll with start snapping; the scroll listener clears smoothScrolling when
            // it goes idle.
            LinearSmoothScroller scroller = new LinearSmoothScroller(getContext()) {
                @Override
                public int getVerticalSnapPreference() {
                    // Align the section start with the top edge.
                    return LinearSmoothScroller.SNAP_TO_START;
                }
            };
            scroller.setTargetPosition(sections.get(i).start);
            layoutManager.startSmoothScroll(scroller);
        }
    }

    /**
     * Positions map to sections through sectionAt; every section's documents follow its header
     * contiguously.
     */
    public final class Adapter extends RecyclerView.Adapter {
        @Override
        public int getItemCount() {
            return itemCount;
        }

        @Override
        public int getItemViewType(int position) {
            Section s = sections.get(sectionAt(position));
            return s.title != null && position == s.start ? 0 : 1;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v;
            if (viewType == 0) {
                v = new Header(parent.getContext());
                v.setLayoutParams(new RecyclerView.LayoutParams(-1, AndroidUtilities.dp(44)));
            } else {
                v = new Cell(parent.getContext(), account);
                v.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            }
            return new RecyclerView.ViewHolder(v) {};
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            bind(holder, position);
        }

        /**
         * Looks up the section for the position, then binds either its title or one of its
         * documents.
         */
        public final void bind(RecyclerView.ViewHolder holder, int position) {
            Section s = sections.get(sectionAt(position));
            // Document index = position minus the section start minus one header row; for example
            // position 23 in a section starting at 22 binds document 0.
            if (holder.getItemViewType() == 0) {
                // the premium teaser belongs to the dynamic sets, never to our fixed header
                ((Header) holder.itemView).set(s.title, !premium && s.kind == Section.KIND_SET);
            } else {
                ((Cell) holder.itemView).set(s.documents.get(position - s.start - (s.title != null ? 1 : 0)));
            }
        }
    }

    /**
     * One row per titled section: the bold title on the left and the unlock pill on the right,
     * shown only for installed packs when the account is not premium.
     */
    public final class Header extends FrameLayout {
        public final TextView title;
        public final TextView unlock;

        public Header(Context context) {
            super(context);
            // The title fills the row, and its right margin is set per bind so it never runs under
            // the unlock pill.
            title = new TextView(context);
            title.setTextColor(headerColor);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine();
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setGravity(Gravity.CENTER_VERTICAL);
            addView(title, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.LEFT | Gravity.TOP, 15, 8, 15, 0));

            unlock = new TextView(context);
            unlock.setTextColor(0xFFFFFFFF);
            unlock.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
            unlock.setTypeface(AndroidUtilities.bold());
            unlock.setGravity(Gravity.CENTER);
            unlock.setPadding(AndroidUtilities.dp(10), 0, AndroidUtilities.dp(10), 0);
            unlock.setText(LocaleController.getString(R.string.Unlock));
            GradientDrawable bg = new GradientDrawable();
            bg.setColor(0x24FFFFFF);
            bg.setCornerRadius(AndroidUtilities.dp(13));
            unlock.setBackground(bg);
            // Tapping the pill only reports to the delegate; what happens next belongs to the
            // host.
            unlock.setOnClickListener(v -> delegate.onUnlock());
            // The pill is 26dp tall with a 12dp right margin; Header.set reserves that margin
            // together with the pill's width.
            addView(unlock, LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 26, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 4, 12, 0));
        }

        public void set(String text, boolean showUnlock) {
            // The header is a single line: any newline in the title folds back into the line.
            // The color is re-pushed on every bind, since a reused holder would otherwise keep
            // the prior color.
            title.setText(text == null ? null : text.replace('\n', ' '));
            // A recycled header would otherwise keep the colour it was bound with before a
            // setHeaderColor call.
            title.setTextColor(headerColor);
            unlock.setVisibility(showUnlock ? VISIBLE : GONE);
            // The unlock button overlaps long titles: reserve its space.
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) title.getLayoutParams();
            // Reserve = 15dp base, plus for the pill its 12dp right margin, its measured text, its
            // 10dp padding on each side and 6dp of gap; with a hidden pill it is only the 15dp
            // base.
            int reserve = AndroidUtilities.dp(15) + (showUnlock ? AndroidUtilities.dp(12) + (int) Math.ceil(unlock.getPaint().measureText(unlock.getText().toString())) + AndroidUtilities.dp(20) + AndroidUtilities.dp(6) : 0);
            // Layout is requested only when the margin actually changes, avoiding needless
            // relayouts on rebinds.
            if (lp.rightMargin != reserve) {
                lp.rightMargin = reserve;
                title.setLayoutParams(lp);
            }
        }
    }

    /**
     * A square cell drawing one animated emoji, or a grey circle while it has none or its image
     * has not loaded.
     */
    public static class Cell extends View {
        /**
         * Passed to AnimatedEmojiDrawable.make when a document is bound.
         */
        public final int account;
        public final Paint placeholder = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Id of the bound document, 0 for a placeholder; used to skip rebinding the same emoji.
         */
        public long documentId;
        public TLRPC.Document document;
        /**
         * Registered with this view only while attached, so animation frames invalidate it only
         * when it is on screen.
         */
        public AnimatedEmojiDrawable drawable;
        /**
         * "c:" plus the document id, or null for a placeholder.
         */
        public String key;
        // Press animation progress and external scale factors.
        public float pressK, selectScale = 1f, cascadeScale = 1f;

        public Cell(Context context, int account) {
            super(context);
            this.account = account;
            placeholder.setColor(0x2BFFFFFF);
        }

        public String getKey() {
            return key;
        }

        /**
         * Three cases: id 0 clears to a placeholder; the same id with a drawable returns at once;
         * any other id replaces the drawable.
         */
        public void set(TLRPC.Document doc) {
            // Document is still kept on a placeholder so the click listener can see the id of 0
            // and ignore the tap.
            if (doc.id == 0) {
                if (drawable != null && isAttachedToWindow()) {
                    drawable.removeView(this);
                }
                drawable = null;
                documentId = 0;
                document = doc;
                key = null;
                invalidate();
                return;
            }
            // Rebinding the same emoji keeps the running drawable and avoids restarting its
            // animation.
            if (doc.id == documentId && drawable != null) {
                return;
            }
            // The old drawable is detached before replacement so it stops invalidating this
            // recycled view.
            if (drawable != null && isAttachedToWindow()) {
                drawable.removeView(this);
            }
            documentId = doc.id;
            document = doc;
            key = "c:" + doc.id;
            // Cache type 2 is used for grid cells; the tabs use 5.
            drawable = AnimatedEmojiDrawable.make(account, 2, doc);
            // If not yet attached, onAttachedToWindow registers the drawable later.
            if (isAttachedToWindow()) {
                drawable.addView(this);
            }
            setContentDescription("" + doc.id);
            invalidate();
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (drawable != null) {
                drawable.addView(this);
            }
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (drawable != null) {
                drawable.removeView(this);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // The height is forced to the width, which GridLayoutManager sets from the span,
            // making every cell square.
            int s = MeasureSpec.getSize(widthMeasureSpec);
            setMeasuredDimension(s, s);
        }

        /**
         * Redraws only on a real change, so onDraw can start or reverse the press animation.
         */
        @Override
        public void setPressed(boolean pressed) {
            if (pressed != isPressed()) {
                super.setPressed(pressed);
                invalidate();
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Press progress eases 35% of the way to its target each frame and snaps once within
            // 0.02; from 0 it goes 0.35, 0.58, 0.73 and so on.
            float targetPress = isPressed() ? 1f : 0f;
            if (pressK != targetPress) {
                pressK += Math.abs(pressK - targetPress) < 0.02f ? targetPress - pressK : (targetPress - pressK) * 0.35f;
                invalidate();
            }
            // The emoji fills 78% of the width, shrunk by up to 20% when pressed and scaled by the
            // two external factors; a 100px cell draws 78px, or 62.4px fully pressed.
            float k = (1f - 0.2f * pressK) * selectScale * cascadeScale, size = getWidth() * 0.78f * k;
            if (k <= 0.01f) {
                // nothing to draw when shrunk to nothing
                return;
            }
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            // The placeholder circle (radius 42% of the emoji size) shows under a missing or
            // not-yet-loaded image.
            if (drawable == null || drawable.getImageReceiver() == null || !drawable.getImageReceiver().hasBitmapImage()) {
                canvas.drawCircle(cx, cy, size * 0.42f, placeholder);
            }
            if (drawable != null) {
                // Bounds are recomputed every frame because the size follows the press and scale
                // factors.
                drawable.setBounds((int) (cx - size / 2f), (int) (cy - size / 2f), (int) (cx + size / 2f), (int) (cy + size / 2f));
                drawEmoji(canvas, drawable);
            }
        }
    }

    /**
     * A horizontal strip of tabs with a translucent circle that slides to the selected tab;
     * selection is driven by the panel's scroll listener and by scrollToSection.
     */
    public class Tabs extends HorizontalScrollView {
        public final LinearLayout content;
        public final Paint circle = new Paint(Paint.ANTI_ALIAS_FLAG);
        /**
         * Index into content's children, -1 when none; setSections resets it.
         */
        public int selected = -1;
        /**
         * Current x of the circle centre; NaN means "jump straight to the target on the next
         * draw".
         */
        public float circleX = Float.NaN;
        /**
         * Optional painters called with the visible area of the strip, under and over its normal
         * drawing.
         */
        public BoundsDraw underDraw, overDraw;

        public Tabs(Context context) {
            super(context);
            setHorizontalScrollBarEnabled(false);
            setOverScrollMode(OVER_SCROLL_NEVER);
            setFillViewport(true);
            setWillNotDraw(false);
            // The circle is drawn before the children, so it sits behind the tab icons.
            content = new LinearLayout(context) {
                @Override
                public void dispatchDraw(@NonNull Canvas canvas) {
                    drawCircle(canvas);
                    super.dispatchDraw(canvas);
                }
            };
            content.setOrientation(LinearLayout.HORIZONTAL);
            content.setGravity(Gravity.CENTER_VERTICAL);
            content.setPadding(AndroidUtilities.dp(3), 0, AndroidUtilities.dp(3), 0);
            // WRAP_CONTENT width lets the strip scroll when the tabs are wider than the view;
            // setFillViewport stretches it when they are narrower.
            addView(content, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));
            circle.setColor(0x5CFFFFFF);
        }

        /**
         * Rebuilds all tab views; the caller must call select afterwards, since the selection is
         * cleared.
         */
        public void setSections(ArrayList<Section> sections) {
            content.removeAllViews();
            for (int i = 0; i < sections.size(); i++) {
                Section s = sections.get(i);
                // Emoji sets show their first emoji; presets and recents show an icon.
                View tab = new Tab(getContext(), s.kind, s.kind == Section.KIND_SET ? s.documents.get(0) : null);
                // Copied into a local so each click listener keeps its own index.
                int at = i;
                tab.setOnClickListener(v -> scrollToSection(at));
                tab.setContentDescription(s.title);
                content.addView(tab, new LinearLayout.LayoutParams(AndroidUtilities.dp(34), AndroidUtilities.dp(30)));
            }
            // Resetting circleX makes the circle jump to the next selection instead of sliding
            // from a stale tab.
            selected = -1;
            circleX = Float.NaN;
        }

        /**
         * Ignores repeats and out-of-range indices, which includes any call made while the strip
         * is empty.
         */
        public void select(int position, boolean animated) {
            if (position == selected || position < 0 || position >= content.getChildCount()) {
                return;
            }
            selected = position;
            // A non-animated select makes the circle jump to the new tab on the next draw.
            if (!animated) {
                circleX = Float.NaN;
            }
            View tab = content.getChildAt(position);
            // 30dp extra on each side keeps part of the neighbouring tab in view after the strip
            // scrolls.
            int left = tab.getLeft() - AndroidUtilities.dp(30), right = tab.getRight() + AndroidUtilities.dp(30);
            if (left < getScrollX()) {
                if (animated) smoothScrollTo(left, 0); else scrollTo(left, 0);
            } else if (right > getScrollX() + getWidth()) {
                if (animated) smoothScrollTo(right - getWidth(), 0); else scrollTo(right - getWidth(), 0);
            }
            // Invalidates the content layout, since that is where drawCircle runs.
            content.invalidate();
        }

        /**
         * Moves the circle 30% of the remaining distance per frame, snapping once within 0.5px,
         * and keeps invalidating until it arrives.
         */
        public final void drawCircle(Canvas canvas) {
            if (selected < 0 || selected >= content.getChildCount()) {
                return;
            }
            View tab = content.getChildAt(selected);
            float target = tab.getLeft() + tab.getWidth() / 2f;
            // A tab not yet laid out has width 0, so drawing waits until its position is known.
            if (tab.getWidth() == 0) {
                return;
            }
            if (Float.isNaN(circleX)) {
                circleX = target;
            } else if (circleX != target) {
                circleX += Math.abs(target - circleX) < 0.5f ? target - circleX : (target - circleX) * 0.3f;
                content.invalidate();
            }
            // The radius leaves 3dp above and below; with the 36dp strip height that is 15dp.
            float r = (getHeight() - AndroidUtilities.dp(6)) / 2f;
            canvas.drawCircle(circleX, content.getHeight() / 2f, r, circle);
        }

        /**
         * The bounds passed are in scrolled coordinates, so the painters cover exactly what is on
         * screen.
         */
        @Override
        public void draw(Canvas canvas) {
            if (underDraw != null) {
                underDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
            super.draw(canvas);
            if (overDraw != null) {
                overDraw.draw(canvas, getScrollX(), 0, getScrollX() + getWidth(), getHeight());
            }
        }
    }

    // A tab: the translucent circle sits behind, drawn by the strip's content layout.
    public final class Tab extends View {
        /**
         * Exactly one of icon and emoji is set: the emoji for pack tabs, an icon for presets and
         * recents.
         */
        public final Drawable icon;
        public final AnimatedEmojiDrawable emoji;
        public boolean pressed;
        public float pressK;

        /**
         * Pack tabs are given their section's first document, which reload guarantees exists.
         */
        public Tab(Context context, int kind, TLRPC.Document emojiDoc) {
            super(context);
            // Cache type 5 is used for the tab emoji; the grid cells use 2.
            if (emojiDoc != null) {
                emoji = AnimatedEmojiDrawable.make(account, 5, emojiDoc);
                icon = null;
                return;
            }
            emoji = null;
            // The drawable is mutated before tinting so the shared resource's other users keep
            // their colour.
            Drawable d = ContextCompat.getDrawable(context, kind == Section.KIND_PRESETS ? R.drawable.emoji_tabs_faves : R.drawable.msg_emoji_recent).mutate();
            d.setColorFilter(new PorterDuffColorFilter(0x99FFFFFF, PorterDuff.Mode.SRC_IN));
            icon = d;
        }

        @Override
        public void onAttachedToWindow() {
            super.onAttachedToWindow();
            if (emoji != null) emoji.addView(this);
        }

        @Override
        public void onDetachedFromWindow() {
            super.onDetachedFromWindow();
            if (emoji != null) emoji.removeView(this);
        }

        /**
         * Tracks the press state itself rather than through setPressed, then defers to the default
         * handling, which delivers the click.
         */
        @Override
        public boolean onTouchEvent(MotionEvent e) {
            int a = e.getActionMasked();
            if (a == MotionEvent.ACTION_DOWN) {
                pressed = true;
                invalidate();
            } else if (a == MotionEvent.ACTION_UP || a == MotionEvent.ACTION_CANCEL) {
                pressed = false;
                invalidate();
            }
            return super.onTouchEvent(e);
        }

        @Override
        public void onDraw(Canvas canvas) {
            // Same easing as Cell, but the 26dp icon shrinks by at most 15% along an ease-out
            // curve, to about 22.1dp.
            float targetPress = pressed ? 1f : 0f;
            if (pressK != targetPress) {
                pressK += Math.abs(pressK - targetPress) < 0.02f ? targetPress - pressK : (targetPress - pressK) * 0.35f;
                invalidate();
            }
            float size = AndroidUtilities.dp(26) * (1f - 0.15f * CubicBezierInterpolator.EASE_OUT.getInterpolation(pressK));
            int x = (int) (getWidth() / 2f - size / 2f), y = (int) (getHeight() / 2f - size / 2f);
            Drawable d = emoji != null ? emoji : icon;
            if (d != null) {
                d.setBounds(x, y, (int) (x + size), (int) (y + size));
                drawEmoji(canvas, d);
            }
        }
    }

    /**
     * A RecyclerListView that lets callers paint before and after the children.
     */
    public static class Grid extends RecyclerListView {
        public Consumer<Canvas> beforeChildrenDraw, afterChildrenDraw;

        public Grid(Context context) {
            super(context);
        }

        @Override
        public void dispatchDraw(Canvas canvas) {
            // With an afterChildrenDraw hook the whole pass goes into an offscreen layer, so that
            // hook's drawing combines only with the grid's own pixels before the layer is
            // restored; without it no layer is made.
            int count = afterChildrenDraw != null ? canvas.saveLayer(0, 0, getWidth(), getHeight(), null) : -1;
            if (beforeChildrenDraw != null) {
                beforeChildrenDraw.accept(canvas);
            }
            super.dispatchDraw(canvas);
            if (afterChildrenDraw != null) {
                afterChildrenDraw.accept(canvas);
                canvas.restoreToCount(count);
            }
        }
    }

    /**
     * Painter given a canvas and a rectangle in the caller's coordinates.
     */
    public interface BoundsDraw {
        void draw(Canvas canvas, float left, float top, float right, float bottom);
    }

    /**
     * One block of the grid: an optional title row followed by its documents.
     */
    public static final class Section {
        /**
         * Presets and recents show icon tabs; only KIND_SET shows a pack emoji tab and the premium
         * unlock pill.
         */
        static final int KIND_PRESETS = 0, KIND_RECENTS = 1, KIND_SET = 2;
        public final int kind;
        public final String title;
        public final long setId;
        public final ArrayList<TLRPC.Document> documents;
        /**
         * Adapter position of the section's first row, assigned in reload; sectionAt relies on
         * starts increasing with the index.
         */
        public int start;

        public Section(int kind, String title, long setId, ArrayList<TLRPC.Document> documents) {
            this.kind = kind;
            this.title = title;
            this.setId = setId;
            this.documents = documents;
        }
    }
}
