/*
 * Builds a scrollable settings panel that edits the music player's appearance config, split into
 * three tab pages: cover, elements and mini player. The constructor creates controls through the
 * add* helpers, which append to whatever LinearLayout the `section` field points at, so each
 * reassignment of `section` decides where the next controls land. Every control is also stored in
 * `parts`, so setColors can recolor all of them and refresh can re-read all of them from config.
 * When a control writes a config value, changed() updates row visibility, restyles the mini
 * preview and notifies the listener. The progress, controls and actions cards are ordered by
 * PlayerStyle.order() and can be reordered with moveBlock.
 */
package app.velmevel.player;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.text.TextUtils;
import android.transition.AutoTransition;
import android.transition.ChangeBounds;
import android.transition.TransitionManager;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.accessibility.AccessibilityNodeInfo;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import app.velmevel.appearance.AppearanceConfig;

import java.util.ArrayList;
import java.util.function.IntConsumer;
import java.util.function.IntSupplier;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.R;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.LayoutHelper;

import tw.nekomimi.nekogram.config.ConfigItem;

public class PlayerStyleEditor extends LinearLayout {

    /**
     * Called from changed(), so it fires after any edit made through a control, an eye button or a
     * block move, but not from refresh() or tab switches.
     */
    public interface Listener {
        void onStyleChanged();
    }

    public final Listener  listener;
    /**
     * Palette currently applied to all parts; replaced by setColors and handed to each part's
     * bind.
     */
    public PlayerColors    colors;

    /**
     * Controls that need recoloring or re-reading, in creation order; ElementCard adds itself from
     * its own constructor, while ChipGroup containers are never added.
     */
    public final ArrayList<Part> parts     = new ArrayList<>();
    /**
     * One page per tab; selectSection keeps exactly one of them VISIBLE and the others GONE.
     */
    public final LinearLayout[]  sections  = new LinearLayout[3];
    /**
     * Insertion target for addHeader, addInfo, addSegmented, addSlider and addChips; it must point
     * at the intended container before each helper call.
     */
    public LinearLayout          section;

    /**
     * Static, so the chosen tab survives when the editor is recreated; the constructor reopens it
     * through selectSection.
     */
    public static int selectedSection;

    /**
     * Rows whose visibility depends on the cover style and is set in refreshVisibility; blockCards
     * holds the movable cards and is rebuilt by layoutBlockCards.
     */
    public View spinRow, swipeRow, extendRow, backgroundGroup, positionGroup;
    public LinearLayout blockCards;
    public PlayerMiniView miniPreview;

    public View sizeRow, radiusRow;
    public ChipGroup coverChips;
    public ElementCard titleCard;
    /**
     * Indexed by the block ids stored in PlayerStyle.order(): 0 for progress, 1 for controls, 2
     * for actions.
     */
    public final ElementCard[] blockCard = new ElementCard[3];

    public PlayerStyleEditor(Context ctx, PlayerColors colors, Listener listener) {
        super(ctx);
        this.colors   = colors;
        this.listener = listener;

        setOrientation(LinearLayout.VERTICAL);
        setPadding(0, 0, 0, dp(16));

        // The tab strip reads and writes the static selectedSection instead of config, and its
        // setter is selectSection, so switching tabs never calls changed() or the listener.
        Segmented tabs = new Segmented(ctx,
                new String[]{
                        LocaleController.getString(R.string.OEPlayerStyleCover),
                        LocaleController.getString(R.string.OEPlayerStyleElements),
                        LocaleController.getString(R.string.OEPlayerStyleMini)
                },
                () -> selectedSection,
                this::selectSection);
        addView(tabs, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 44, 16, 8, 16, 4));
        // Registered in parts so it gets colored and refreshed, but it sits outside every section
        // and stays visible on all tabs.
        parts.add(tabs);

        for (int i = 0; i < sections.length; i++) {
            sections[i] = new LinearLayout(ctx);
            sections[i].setOrientation(LinearLayout.VERTICAL);
            addView(sections[i], LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));
        }
        section = sections[0];

        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerCoverCard),
                        LocaleController.getString(R.string.OEPlayerCoverWide),
                        LocaleController.getString(R.string.OEPlayerCoverFull),
                        LocaleController.getString(R.string.OEPlayerCoverDisc)
                },
                PlayerStyle::coverStyle,
                value -> AppearanceConfig.playerCoverStyle.setConfigInt(value));

        // The config stores whole percent; the getter scales PlayerStyle.coverSize() by 100 and
        // rounds, so a size of 0.85 shows as 85 and the slider moves from 60 to 100 in steps of 5.
        sizeRow = addSlider(R.string.OEPlayerCoverSize, 60, 100, 5, "%",
                () -> Math.round(PlayerStyle.coverSize() * 100f),
                value -> AppearanceConfig.playerCoverSize.setConfigInt(value));

        // Radius in dp from 0 to 48 in steps of 2, shown without a suffix.
        radiusRow = addSlider(R.string.OEPlayerCoverRadius, 0, 48, 2, "",
                PlayerStyle::coverRadiusDp,
                value -> AppearanceConfig.playerCoverRadius.setConfigInt(value));

        // refreshVisibility shows spin only for the disc cover (3), swipe for card and disc (0 and
        // 3), and extend only for the wide cover (1).
        coverChips = addChips();
        spinRow = addChip(coverChips, R.string.OEPlayerDiscSpin, AppearanceConfig.playerDiscSpin);
        swipeRow = addChip(coverChips, R.string.OEPlayerCoverSwipe, AppearanceConfig.playerCoverSwipe);
        extendRow = addChip(coverChips, R.string.OEPlayerCoverExtend, AppearanceConfig.playerCoverExtend);

        addHeader(R.string.OEPlayerStyleColors);
        // The segment index is written as is, so 1 selects theme colors and 0 cover colors.
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerColorsCover),
                        LocaleController.getString(R.string.OEPlayerColorsTheme)
                },
                () -> PlayerStyle.themeColors() ? 1 : 0,
                value -> AppearanceConfig.playerColors.setConfigInt(value));

        // Kept so refreshVisibility can hide the background choice when the full cover (2) is
        // selected.
        backgroundGroup = addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerBackgroundSolid),
                        LocaleController.getString(R.string.OEPlayerBackgroundGradient),
                        LocaleController.getString(R.string.OEPlayerBackgroundBlur)
                },
                PlayerStyle::background,
                value -> AppearanceConfig.playerBackground.setConfigInt(value));

        // From here on, controls go to the elements tab.
        section = sections[1];
        addInfo(R.string.OEPlayerEditorTapHint);
        // The title card has target 1, no visibility toggle and no move buttons; it sits outside
        // blockCards, so it always stays above the movable cards.
        titleCard = new ElementCard(ctx, 1,
                LocaleController.getString(R.string.OEPlayerStyleTitleSection), null, false);
        section.addView(titleCard, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 8, 16, 0));
        // The following controls go inside the title card's collapsible body.
        section = titleCard.body;

        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerAlignStart),
                        LocaleController.getString(R.string.OEPlayerAlignCenter)
                },
                () -> PlayerStyle.titleCentered() ? 1 : 0,
                value -> AppearanceConfig.playerTitleAlign.setConfigInt(value));

        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerSizeSmall),
                        LocaleController.getString(R.string.OEPlayerSizeMedium),
                        LocaleController.getString(R.string.OEPlayerSizeLarge)
                },
                PlayerStyle::titleSize,
                value -> AppearanceConfig.playerTitleSize.setConfigInt(value));

        // Maps the segment index to a boolean: index 1 stores true for the title above the cover,
        // index 0 stores false.
        positionGroup = addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerTitleBelow),
                        LocaleController.getString(R.string.OEPlayerTitleAboveCover)
                },
                () -> AppearanceConfig.playerTitleAbove.Bool() ? 1 : 0,
                value -> AppearanceConfig.playerTitleAbove.setConfigBool(value == 1));

        ChipGroup meta = addChips();
        addChip(meta, R.string.OEPlayerShowLike, AppearanceConfig.playerShowLike);
        addChip(meta, R.string.OEPlayerShowSource, AppearanceConfig.playerShowSource);

        // Added to sections[1] directly because `section` still points into the title card's body.
        blockCards = new LinearLayout(ctx);
        blockCards.setOrientation(LinearLayout.VERTICAL);
        sections[1].addView(blockCards, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 12, 16, 0));

        // Block cards are created here but not attached; layoutBlockCards later places them in
        // blockCards in configured order. Targets 2 to 4 map to block ids 0 to 2 through blockOf.
        blockCard[0] = new ElementCard(ctx, 2,
                LocaleController.getString(R.string.OEPlayerBlockProgress), null, true);
        section = blockCard[0].body;
        // The chip group is created inline and its reference is not kept.
        addChip(addChips(), R.string.OEPlayerShowWave, AppearanceConfig.playerWavy);

        blockCard[1] = new ElementCard(ctx, 3,
                LocaleController.getString(R.string.OEPlayerBlockControls), null, true);
        section = blockCard[1].body;
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerControlsCompact),
                        LocaleController.getString(R.string.OEPlayerControlsNormal),
                        LocaleController.getString(R.string.OEPlayerControlsLarge)
                },
                () -> { int v = AppearanceConfig.playerControlsSize.Int();
                        // A stored value outside 0..2 shows as the middle option, so a stored 5
                        // displays as Normal (1); config changes only when the user taps a
                        // segment.
                        return v >= 0 && v <= 2 ? v : 1; },
                value -> AppearanceConfig.playerControlsSize.setConfigInt(value));
        ChipGroup controls = addChips();
        addChip(controls, R.string.OEPlayerShowModes, AppearanceConfig.playerShowModes);

        // Only the actions card gets a visibility ConfigItem, so only it shows an eye button in
        // its header.
        blockCard[2] = new ElementCard(ctx, 4,
                LocaleController.getString(R.string.OEPlayerBlockActions),
                AppearanceConfig.playerShowActions, true);
        section = blockCard[2].body;
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerActionsButtons),
                        LocaleController.getString(R.string.OEPlayerActionsIsland)
                },
                () -> PlayerStyle.actionsIsland() ? 1 : 0,
                value -> AppearanceConfig.playerActionsStyle.setConfigInt(value));

        // Must run after all three block cards exist, because it indexes blockCard by the values
        // in the stored order.
        layoutBlockCards();
        // Back to the top level of the elements tab, so this hint lands below blockCards.
        section = sections[1];
        addInfo(R.string.OEPlayerLayoutInfo);

        // From here on, controls go to the mini player tab.
        section = sections[2];
        miniPreview = PlayerMiniView.preview(ctx);
        section.addView(miniPreview, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 80));
        addInfo(R.string.OEPlayerMiniMoveHint);

        // Reuses the cover tab's label as a small caption above the mini cover choice.
        addInfo(R.string.OEPlayerStyleCover);
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerMiniCoverRounded),
                        LocaleController.getString(R.string.OEPlayerMiniCoverRound),
                        LocaleController.getString(R.string.OEPlayerMiniCoverHidden)
                },
                PlayerStyle::miniCover,
                value -> AppearanceConfig.playerMiniCover.setConfigInt(value));

        addInfo(R.string.OEPlayerMiniShape);
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerMiniShapeRounded),
                        LocaleController.getString(R.string.OEPlayerMiniShapePill),
                        LocaleController.getString(R.string.OEPlayerMiniShapeSquare)
                },
                PlayerStyle::miniShape,
                value -> AppearanceConfig.playerMiniShape.setConfigInt(value));

        // Segments 2 and 3 are stored swapped in the config
        addInfo(R.string.OEPlayerMiniProgress);
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerMiniProgressRing),
                        LocaleController.getString(R.string.OEPlayerMiniProgressLine),
                        LocaleController.getString(R.string.OEPlayerMiniProgressBorder),
                        LocaleController.getString(R.string.OEPlayerMiniProgressNone)
                },
                () -> { int progress = PlayerStyle.miniProgress();
                        return progress == 3 ? 2 : progress == 2 ? 3 : progress; },
                value -> AppearanceConfig.playerMiniProgress
                        .setConfigInt(value == 2 ? 3
                                : value == 3 ? 2
                                : value));

        addInfo(R.string.OEPlayerMiniColors);
        addSegmented(new String[]{
                        LocaleController.getString(R.string.OEPlayerColorsCover),
                        LocaleController.getString(R.string.OEPlayerColorsTheme)
                },
                () -> PlayerStyle.miniThemeColors() ? 1 : 0,
                value -> AppearanceConfig.playerMiniColors.setConfigInt(value));

        // Five independent boolean toggles for the mini player, laid out by ChipGroup's wrapping
        // flow.
        ChipGroup miniElements = addChips();
        addChip(miniElements, R.string.OEPlayerMiniCompact, AppearanceConfig.playerMiniCompact);
        addChip(miniElements, R.string.OEPlayerMiniArtist, AppearanceConfig.playerMiniArtist);
        addChip(miniElements, R.string.OEPlayerMiniPrevious, AppearanceConfig.playerMiniPrevious);
        addChip(miniElements, R.string.OEPlayerMiniNext, AppearanceConfig.playerMiniNext);
        addChip(miniElements, R.string.OEPlayerMiniClose, AppearanceConfig.playerMiniClose);

        // setColors must come last: Segmented and Chip skip refresh until bind gives them colors,
        // so they show their state only once it runs.
        selectSection(selectedSection);
        refreshVisibility();
        setColors(colors);
    }

    /**
     * Block 0 opens the cover tab. Blocks 1 to 4 open the elements tab, expand the matching card
     * and scroll to it; any other value does nothing. The 260 ms delay is longer than the 220 ms
     * expand transition, so the card's position is read after it has moved.
     */
    public void focus(int block) {
        if (block == 0) {
            selectSection(0);
            return;
        }

        ElementCard card = block == 1 ? titleCard
                : block == 2 ? blockCard[0]
                : block == 3 ? blockCard[1]
                : block == 4 ? blockCard[2] : null;
        if (card == null) return;
        if (selectedSection != 1) selectSection(1);
        expand(card, true);
        postDelayed(() -> scrollToCard(card), 260);
    }

    /**
     * Adds up getTop of the card and each ancestor until it reaches this editor, which gives the
     * card's offset inside the ScrollView's content. For example, a card 40 px into blockCards,
     * which itself sits at 300 px, scrolls to 340 px minus 8dp, clamped at 0. It does nothing
     * unless the editor's direct parent is a ScrollView.
     */
    public final void scrollToCard(View card) {
        if (!(getParent() instanceof ScrollView)) return;
        int top = 0;
        View walk = card;
        while (walk != null && walk != this) {
            top += walk.getTop();
            walk = walk.getParent() instanceof View ? (View) walk.getParent() : null;
        }
        ((ScrollView) getParent()).smoothScrollTo(0, Math.max(0, top - dp(8)));
    }

    /**
     * Works as an accordion: only the target card stays expanded, and passing null collapses all
     * cards. The transition runs on the whole editor so that views below the card slide as well,
     * and it is skipped before the first layout. bindShape runs after setExpanded because the
     * header's bottom corners depend on the expanded state.
     */
    public final void expand(ElementCard target, boolean animate) {
        if (animate && isLaidOut()) {
            TransitionManager.beginDelayedTransition(this, new AutoTransition().setDuration(220));
        }
        for (ElementCard card : new ElementCard[]{titleCard, blockCard[0], blockCard[1], blockCard[2]}) {
            if (card != null) {
                card.setExpanded(card == target);
                card.bindShape();
            }
        }
    }

    /**
     * Looks up the block's position in the stored order and swaps it with its neighbour in the
     * given direction (+1 is down, -1 is up). Moves past either end, and unknown ids, are ignored.
     * For example, order [0,1,2] with moveBlock(2,-1) gives index 2 and target 1, then [0,2,1]. If
     * an id appears twice, its last occurrence is moved.
     */
    public final void moveBlock(int block, int direction) {
        int[] order = PlayerStyle.order();
        int index = -1;
        for (int i = 0; i < order.length; i++) if (order[i] == block) index = i;
        int target = index + direction;
        if (index < 0 || target < 0 || target >= order.length) return;
        int swap = order[index];
        order[index] = order[target];
        order[target] = swap;
        PlayerStyle.setOrder(order);

        // ChangeBounds on blockCards animates the cards sliding into their new slots; it is
        // skipped before the first layout.
        if (isLaidOut()) {
            TransitionManager.beginDelayedTransition(blockCards, new ChangeBounds().setDuration(220));
        }
        layoutBlockCards();
        changed();
    }

    /**
     * Rebuilds blockCards from scratch. removeAllViews detaches every card so it can be re-added
     * in the new order. Each card learns its index and the total count, so it can round its outer
     * corners and enable its arrows; cards after the first get a 2dp top gap.
     */
    public final void layoutBlockCards() {
        if (blockCards == null) return;
        int[] order = PlayerStyle.order();
        blockCards.removeAllViews();
        for (int i = 0; i < order.length; i++) {
            ElementCard card = blockCard[order[i]];
            blockCards.addView(card, LayoutHelper.createLinear(
                    LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, i == 0 ? 0 : 2, 0, 0));
            card.setPosition(i, order.length);
        }
    }

    /**
     * Clamps the index to the valid tabs, so 5 becomes 2 and -1 becomes 0. It then scrolls the
     * parent ScrollView to the top, so a newly shown tab starts at its beginning.
     */
    public final void selectSection(int index) {
        selectedSection = Math.max(0, Math.min(sections.length - 1, index));
        for (int i = 0; i < sections.length; i++) {
            sections[i].setVisibility(i == selectedSection ? View.VISIBLE : View.GONE);
        }
        if (getParent() instanceof ScrollView) ((ScrollView) getParent()).scrollTo(0, 0);
    }

    /**
     * Pushes the new palette to every registered part in creation order.
     */
    public void setColors(PlayerColors colors) {
        this.colors = colors;
        for (Part part : parts) part.bind(colors);
    }

    /**
     * Re-reads all controls from config, then rebuilds block order, row visibility and the mini
     * preview; unlike changed(), it does not notify the listener.
     */
    public void refresh() {
        for (Part part : parts) part.refresh();
        layoutBlockCards();
        refreshVisibility();
        refreshMini();
    }

    /**
     * Restyles the embedded preview, then calls the static PlayerMiniView.styleChanged().
     */
    public final void refreshMini() {
        if (miniPreview != null) miniPreview.applyStyle(true);
        PlayerMiniView.styleChanged();
    }

    /**
     * Common step after every edit made through a control, an eye button or moveBlock.
     */
    public final void changed() {
        refreshVisibility();
        refreshMini();
        if (listener != null) listener.onStyleChanged();
    }

    /**
     * `art` is true for the card (0) and disc (3) covers. With the wide cover (1), size, radius,
     * spin, swipe and title position are hidden, extend is shown, and the chips and background
     * stay visible. With the full cover (2), the whole chip group and the background choice are
     * hidden.
     */
    public final void refreshVisibility() {
        int cover = PlayerStyle.coverStyle();
        boolean art = cover == 0 || cover == 3;
        setVisible(sizeRow, art);
        setVisible(radiusRow, cover == 0);
        setVisible(spinRow, cover == 3);
        setVisible(swipeRow, art);
        setVisible(extendRow, cover == 1);
        setVisible(coverChips, cover != 2);
        setVisible(positionGroup, art);
        setVisible(backgroundGroup, cover != 2);
    }

    /**
     * A null view is ignored.
     */
    public static void setVisible(View view, boolean visible) {
        if (view != null) view.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    /**
     * Bold header in the primary color; its Part has an empty refresh because it only needs
     * recoloring.
     */
    public final void addHeader(int label) {
        TextView text = new TextView(getContext());
        text.setText(LocaleController.getString(label));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
        text.setTypeface(AndroidUtilities.bold());
        section.addView(text, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 20, 24, 8));
        parts.add(new Part() {
            @Override public void bind(PlayerColors c) { text.setTextColor(c.primary); }
            @Override public void refresh() {}
        });
    }

    /**
     * Smaller hint text in onSurfaceVariant; like the header, it is registered only for
     * recoloring.
     */
    public final void addInfo(int label) {
        TextView text = new TextView(getContext());
        text.setText(LocaleController.getString(label));
        text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
        section.addView(text, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 6, 24, 4));
        parts.add(new Part() {
            @Override public void bind(PlayerColors c) { text.setTextColor(c.onSurfaceVariant); }
            @Override public void refresh() {}
        });
    }

    /**
     * Wraps the setter so each tap writes config and then runs changed(). The inset flag is set
     * when the current section is an ElementCard body; unselected segments then use
     * surfaceContainer instead of surfaceHigh, which is the card's own fill.
     */
    public final View addSegmented(String[] labels, IntSupplier get, IntConsumer set) {
        Segmented group = new Segmented(getContext(), labels, get, value -> {
            set.accept(value);
            changed();
        });
        group.inset = section.getParent() instanceof ElementCard;
        section.addView(group, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, 44, 16, 4, 16, 4));
        parts.add(group);
        return group;
    }

    /**
     * The setter runs for each distinct snapped value while dragging, not only on release, so
     * changed() and the listener can fire many times during one drag.
     */
    public final View addSlider(int label, int min, int max, int step, String suffix,
                           IntSupplier get, IntConsumer set) {
        SliderRow row = new SliderRow(getContext(), LocaleController.getString(label),
                min, max, step, suffix, get, value -> {
                    set.accept(value);
                    changed();
                });
        section.addView(row, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 24, 4, 24, 0));
        parts.add(row);
        return row;
    }

    /**
     * The group itself is not added to parts; only the Chips created by addChip are.
     */
    public final ChipGroup addChips() {
        ChipGroup group = new ChipGroup(getContext());
        section.addView(group, LayoutHelper.createLinear(
                LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 16, 10, 16, 6));
        return group;
    }

    /**
     * Binds a chip to a boolean ConfigItem; each toggle writes the item and then runs changed().
     */
    public final View addChip(ChipGroup group, int label, ConfigItem item) {
        Chip chip = new Chip(getContext(), LocaleController.getString(label), item::Bool, value -> {
            item.setConfigBool(value);
            changed();
        });
        group.addView(chip);
        parts.add(chip);
        return chip;
    }

    /**
     * Maps an ElementCard target to a block id: 2 to 0, 3 to 1, and every other value, including
     * 1, to 2. The title card (1) has no move buttons, so it never calls this.
     */
    public static int blockOf(int target) {
        if (target == 2) return 0;
        if (target == 3) return 1;
        return 2;
    }

    /**
     * bind supplies the palette and must run before refresh does anything visible in Segmented and
     * Chip; refresh re-reads the current value from its getter.
     */
    public interface Part {
        void bind(PlayerColors colors);
        void refresh();
    }

    public interface BoolSupplier { boolean get();                }
    public interface BoolConsumer { void accept(boolean value);   }

    /**
     * A labelled slider row: the header shows the title and the live value, and a WavySeekBar
     * below maps its 0..1 progress onto min..max in steps of step.
     */
    public static class SliderRow extends LinearLayout implements Part {

        public final TextView   label;
        public final TextView   valueView;
        public final WavySeekBar bar;
        public final int min;
        public final int max;
        public final int step;
        public final String suffix;
        public final IntSupplier getter;

        public SliderRow(Context ctx, String title, int min, int max, int step, String suffix,
                  IntSupplier get, IntConsumer set) {
            super(ctx);
            this.min    = min;
            this.max    = max;
            this.step   = step;
            this.suffix = suffix;
            this.getter = get;

            setOrientation(LinearLayout.VERTICAL);

            LinearLayout head = new LinearLayout(ctx);
            head.setOrientation(LinearLayout.HORIZONTAL);

            label = new TextView(ctx);
            label.setText(title);
            label.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            head.addView(label, LayoutHelper.createLinear(0, LayoutHelper.WRAP_CONTENT, 1f));

            valueView = new TextView(ctx);
            valueView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            valueView.setTypeface(AndroidUtilities.bold());
            // Tabular figures keep digits a fixed width, so the value text does not shift as it
            // changes.
            valueView.setFontFeatureSettings("tnum");
            head.addView(valueView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT));
            addView(head, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, 0, 8, 0, 0));

            bar = new WavySeekBar(ctx);
            bar.setMaxAmplitude(0f);
            bar.setContentDescription(title);
            bar.setDelegate(new WavySeekBar.Delegate() {
                // Last value handed to the setter. onSeekStart seeds it from config, so a drag
                // that ends on the starting value writes nothing. The MIN_VALUE default makes the
                // first value differ if no seek start arrived.
                public int last = Integer.MIN_VALUE;

                @Override public void onSeekStart() { last = getter.getAsInt(); }
                @Override public void onSeekMove(float progress) { apply(progress, false); }
                @Override public void onSeekEnd(float progress, boolean wasTap) { apply(progress, true); }

                // Snaps on every move and updates the text. It fires a haptic tick and the setter
                // only when the snapped value changes. On release, snap moves the bar onto the
                // exact fraction of the snapped value.
                public final void apply(float progress, boolean snap) {
                    int value = snap(progress);
                    valueView.setText(format(value));
                    if (value != last) {
                        last = value;
                        bar.performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
                        set.accept(value);
                    }
                    if (snap) bar.setProgress(fraction(value));
                }
            });
            addView(bar, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 40));

            refresh();
        }

        /**
         * Snaps to multiples of step counted from zero, not from min, then clamps to the range.
         * For the size slider (60 to 100, step 5), progress 0.37 gives 74.8, then 14.96 steps,
         * rounded to 15, so 75.
         */
        public final int snap(float progress) {
            int value = Math.round((min + (max - min) * progress) / step) * step;
            return Math.max(min, Math.min(max, value));
        }

        /**
         * Inverse of snap, for example 75 on 60..100 gives 15/40 = 0.375. Math.max(1, ...) avoids
         * dividing by zero when min equals max.
         */
        public final float fraction(int value) {
            return (value - min) / (float) Math.max(1, max - min);
        }

        /**
         * With suffix "%", 75 shows as "75%"; an empty suffix shows the bare number.
         */
        public final String format(int value) {
            return suffix.isEmpty() ? String.valueOf(value) : value + suffix;
        }

        @Override public void bind(PlayerColors colors) {
            label.setTextColor(colors.onSurface);
            valueView.setTextColor(colors.primary);
            bar.setColors(colors.primary, colors.secondaryContainer);
        }

        /**
         * Reads config without calling the setter, so refreshing never writes a value back.
         */
        @Override public void refresh() {
            int value = getter.getAsInt();
            valueView.setText(format(value));
            bar.setProgress(fraction(value));
        }
    }

    /**
     * A row of equal-width segments. The end segments get 22dp outer corners and 6dp inner ones; a
     * single segment gets 22dp on both sides. The radii array follows GradientDrawable's order:
     * top-left, top-right, bottom-right, bottom-left.
     */
    public static class Segmented extends LinearLayout implements Part {

        public final TextView[]        items;
        public final GradientDrawable[] backgrounds;
        public final IntSupplier       getter;
        public PlayerColors            colors;
        /**
         * Set by addSegmented when the group sits inside a card body; it changes the fill of
         * unselected segments.
         */
        public boolean                 inset;

        public Segmented(Context ctx, String[] labels, IntSupplier getter, IntConsumer setter) {
            super(ctx);
            this.getter = getter;
            setOrientation(LinearLayout.HORIZONTAL);

            items       = new TextView[labels.length];
            backgrounds = new GradientDrawable[labels.length];

            for (int i = 0; i < labels.length; i++) {
                final int index = i;
                TextView text = new TextView(ctx);
                text.setText(labels[i]);
                text.setGravity(Gravity.CENTER);
                text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 13);
                text.setTypeface(AndroidUtilities.bold());
                text.setSingleLine(true);
                text.setEllipsize(TextUtils.TruncateAt.END);
                text.setPadding(dp(6), 0, dp(6), 0);

                GradientDrawable bg = new GradientDrawable();
                float outer = dp(22);
                float inner = dp(6);
                float left   = i == 0 ? outer : inner;
                float right  = i == labels.length - 1 ? outer : inner;
                bg.setCornerRadii(new float[]{left, left, right, right, right, right, left, left});
                backgrounds[i] = bg;
                text.setBackground(bg);

                // Tapping the segment that is already selected does nothing, with no haptic
                // feedback and no setter call. After the setter runs, refresh repaints from the
                // getter, so the highlight shows what config actually holds, such as the
                // controls-size fallback.
                text.setOnClickListener(view -> {
                    if (getter.getAsInt() == index) return;
                    view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    setter.accept(index);
                    refresh();
                });

                items[i] = text;
                // Segments after the first get a 2dp left margin as a divider.
                addView(text, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f, i == 0 ? 0 : 2, 0, 0 ,0));
            }
        }

        @Override public void bind(PlayerColors colors) {
            this.colors = colors;
            refresh();
        }

        /**
         * Does nothing until bind has supplied colors.
         */
        @Override public void refresh() {
            if (colors == null) return;
            int selected = getter.getAsInt();
            for (int i = 0; i < items.length; i++) {
                boolean on = i == selected;
                backgrounds[i].setColor(on ? colors.secondaryContainer : (inset ? colors.surfaceContainer : colors.surfaceHigh));
                items[i].setTextColor(on ? colors.onSecondaryContainer : colors.onSurfaceVariant);
                items[i].setSelected(on);
            }
        }
    }

    /**
     * A toggle pill bound to a boolean. When on, it is filled and shows a check icon at its start,
     * with the start padding reduced from 16dp to 8dp to make room; when off, it is transparent
     * with a 1dp outline.
     */
    public static class Chip extends TextView implements Part {

        public final GradientDrawable background = new GradientDrawable();
        public final PlayerIcon       check      = PlayerIcon.stroke("M5 12.5l4.5 4.5L19 7.5", 18);
        public final BoolSupplier     getter;
        public PlayerColors           colors;

        public Chip(Context ctx, String title, BoolSupplier getter, BoolConsumer setter) {
            super(ctx);
            this.getter = getter;
            setText(title);
            setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14);
            setTypeface(AndroidUtilities.bold());
            setGravity(Gravity.CENTER_VERTICAL);
            setSingleLine(true);
            setEllipsize(TextUtils.TruncateAt.END);
            setCompoundDrawablePadding(dp(8));

            background.setCornerRadius(dp(8));
            setOnClickListener(view -> {
                // Flips the value read from config rather than the view's selected state, so the
                // toggle follows the stored value.
                boolean value = !getter.get();
                view.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                setter.accept(value);
                refresh();
            });
        }

        @Override public void bind(PlayerColors colors) {
            this.colors = colors;
            // A new RippleDrawable is built on each bind so the ripple color follows the palette.
            // The opaque mask keeps the ripple inside the 8dp rounded shape, and the shared
            // `background` stays the content layer so refresh can recolor it.
            GradientDrawable mask = new GradientDrawable();
            mask.setCornerRadius(dp(8));
            mask.setColor(0xFFFFFFFF);
            setBackground(new RippleDrawable(ColorStateList.valueOf(colors.ripple()), background, mask));
            refresh();
        }

        @Override public void refresh() {
            if (colors == null) return;
            boolean on = getter.get();
            setSelected(on);
            background.setColor(on ? colors.secondaryContainer : Color.TRANSPARENT);
            background.setStroke(on ? 0 : dp(1), colors.outlineVariant);
            int fg      = on ? colors.onSecondaryContainer : colors.onSurfaceVariant;
            setTextColor(fg);
            if (on) {
                check.setColor(fg);
                setCompoundDrawablesRelativeWithIntrinsicBounds(check, null, null, null);
                setPaddingRelative(dp(8), 0, dp(16), 0);
            } else {
                setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, null, null);
                setPaddingRelative(dp(16), 0, dp(16), 0);
            }
        }

        /**
         * Reported to accessibility services as a checkbox whose checked state is read from
         * config.
         */
        @Override public void onInitializeAccessibilityNodeInfo(AccessibilityNodeInfo info) {
            super.onInitializeAccessibilityNodeInfo(info);
            info.setClassName("android.widget.CheckBox");
            info.setCheckable(true);
            info.setChecked(getter.get());
        }
    }

    /**
     * Collapsible card with a tappable header and a body that holds its controls. It is an inner
     * class because its buttons call the editor's expand, moveBlock and changed, and it adds
     * itself to the editor's parts.
     */
    public class ElementCard extends LinearLayout implements Part {

        /**
         * Block id used by focus: 1 for the title card, 2 to 4 for the movable cards.
         */
        public final int   target;
        public final LinearLayout body;

        public final ConfigItem    visibility;
        public final FrameLayout   header;
        public final TextView      title;
        public final MorphButton   eye, up, down;
        public final GradientDrawable background = new GradientDrawable();
        public final PlayerIcon    chevronDown = PlayerIcon.stroke("M6 9l6 6 6-6", 18);
        public final PlayerIcon    chevronUp   = PlayerIcon.stroke("M6 15l6-6 6 6", 18);
        public PlayerColors        colors;
        public boolean             expanded;
        /**
         * count starts at 1, so the title card, which never gets setPosition, counts as position 0
         * of 1 and keeps outer corners at both ends.
         */
        public int                 position, count = 1;

        public ElementCard(Context ctx, int target, String name, ConfigItem visibility, boolean movable) {
            super(ctx);
            this.target     = target;
            this.visibility = visibility;

            setOrientation(VERTICAL);
            setBackground(background);

            header = new FrameLayout(ctx);
            // Tapping an expanded card calls expand(null) and collapses everything; tapping a
            // collapsed one opens it and closes the others.
            header.setOnClickListener(view -> expand(expanded ? null : this, true));

            title = new TextView(ctx);
            title.setText(name);
            title.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 15);
            title.setTypeface(AndroidUtilities.bold());
            title.setSingleLine(true);
            title.setEllipsize(TextUtils.TruncateAt.END);
            title.setCompoundDrawablePadding(dp(6));

            // Reserves 44dp per header button plus 12dp, so the title never runs under the
            // buttons. The actions card (movable, with an eye) gets 12 + 3 × 44 = 144dp; the title
            // card gets 12dp.
            int rightPad = 12 + ((movable ? 2 : 0) + (visibility != null ? 1 : 0)) * 44;
            header.addView(title, LayoutHelper.createFrame(
                    LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT,
                    Gravity.CENTER_VERTICAL | Gravity.LEFT, 16, 0, rightPad, 0));
            // Buttons are placed from the right edge inward: down at 8dp, up at 52dp, then the eye
            // at 96dp, or at 8dp when the card is not movable.
            int right = 8;

            if (movable) {
                down = new MorphButton(ctx, PlayerIcon.stroke("M12 5v14M6 13l6 6 6-6", 20));
                down.setRadius(dp(20), false);
                down.setContentDescription(LocaleController.getString(R.string.OEPlayerMoveDown));
                // Direction +1 moves the block one step later in the order, which is lower on
                // screen.
                down.setOnClickListener(view -> moveBlock(blockOf(target), 1));
                header.addView(down, LayoutHelper.createFrame(40, 40,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, right, 0));
                right += 44;

                up = new MorphButton(ctx, PlayerIcon.stroke("M12 19V5M6 11l6-6 6 6", 20));
                up.setRadius(dp(20), false);
                up.setContentDescription(LocaleController.getString(R.string.OEPlayerMoveUp));
                up.setOnClickListener(view -> moveBlock(blockOf(target), -1));
                header.addView(up, LayoutHelper.createFrame(40, 40,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, right, 0));
                right += 44;
            } else {
                up = null;
                down = null;
            }

            if (visibility != null) {
                eye = new MorphButton(ctx, PlayerIcon.stroke(PlayerIcon.EYE, 20));
                eye.setAltIcon(PlayerIcon.stroke(PlayerIcon.EYE_OFF, 20));
                eye.setRadius(dp(20), false);
                // Toggles the card's visibility config and repaints the eye and title before
                // notifying through changed().
                eye.setOnClickListener(view -> {
                    visibility.setConfigBool(!visibility.Bool());
                    refresh();
                    changed();
                });
                header.addView(eye, LayoutHelper.createFrame(40, 40,
                        Gravity.CENTER_VERTICAL | Gravity.RIGHT, 0, 0, right, 0));
            } else {
                eye = null;
            }

            addView(header, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, 56));

            body = new LinearLayout(ctx);
            body.setOrientation(VERTICAL);
            body.setPadding(0, 0, 0, dp(12));
            // The body starts collapsed; only expand opens it.
            body.setVisibility(GONE);
            addView(body, LayoutHelper.createLinear(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT));

            // Runs before any colors exist, so bindShape skips the header ripple until bind
            // provides a palette.
            parts.add(this);
            refresh();
        }

        /**
         * Swaps the chevron at the end of the title to match the state.
         */
        public void setExpanded(boolean value) {
            expanded = value;
            body.setVisibility(value ? VISIBLE : GONE);
            title.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null, value ? chevronUp : chevronDown, null);
        }

        /**
         * Disables and dims to 0.38 the up arrow on the first card and the down arrow on the last.
         */
        public void setPosition(int pos, int total) {
            position = pos;
            count    = total;
            if (up != null) {
                up.setEnabled(pos > 0);
                up.setAlpha(pos > 0 ? 1f : 0.38f);
                down.setEnabled(pos < total - 1);
                down.setAlpha(pos < total - 1 ? 1f : 0.38f);
            }
            bindShape();
        }

        /**
         * Cards round their outer ends at 20dp and their inner joins at 6dp: in a stack of three,
         * the first is 20/6, the middle 6/6 and the last 6/20. While expanded, the header ripple
         * gets square bottom corners because the body sits below it.
         */
        public void bindShape() {
            int outer  = 20;
            int top    = position == 0 ? outer : 6;
            int bottom = position == count - 1 ? outer : 6;
            float t = dp(top);
            float b = dp(bottom);
            background.setCornerRadii(new float[]{t, t, t, t, b, b, b, b});

            if (colors != null) {
                header.setBackground(Theme.createRadSelectorDrawable(colors.ripple(),
                        top, expanded ? 0 : bottom));
            }
        }

        /**
         * The card fill is surfaceHigh, which is why Segmented groups inside use surfaceContainer
         * for their unselected segments. All header buttons get the same colors for both states.
         */
        @Override public void bind(PlayerColors c) {
            colors = c;
            int fill = c.surfaceHigh;
            background.setColor(fill);
            title.setTextColor(c.onSurface);
            chevronDown.setColor(c.onSurfaceVariant);
            chevronUp.setColor(c.onSurfaceVariant);

            for (MorphButton button : new MorphButton[]{eye, up, down}) {
                if (button != null) {
                    button.setColors(c.surfaceContainer, c.onSurfaceVariant, c.surfaceContainer, c.onSurfaceVariant);
                }
            }
            bindShape();
            refresh();
        }

        /**
         * When the visibility config is off, the title dims to 50% and the eye switches to its alt
         * icon, animated only after layout. The content description names the action: Hide while
         * shown, Show while hidden. setExpanded is reapplied to restore the chevron.
         */
        @Override public void refresh() {
            boolean enabled = visibility == null || visibility.Bool();
            title.setAlpha(enabled ? 1f : 0.5f);
            if (eye != null) {
                eye.setAlt(!enabled, isLaidOut());
                eye.setContentDescription(LocaleController.getString(enabled ? R.string.Hide : R.string.Show));
            }
            setExpanded(expanded);
            bindShape();
        }
    }

    /**
     * Flow layout that places children left to right, wraps to a new row when the next child would
     * overflow, and uses 8dp gaps. onMeasure and onLayout must apply the same wrapping rule, or
     * children would be placed differently from the height that was measured.
     */
    public static class ChipGroup extends ViewGroup {
        public ChipGroup(Context ctx) { super(ctx); }

        @Override public void onMeasure(int widthSpec, int heightSpec) {
            int width = MeasureSpec.getSize(widthSpec);
            int gap   = dp(8);
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                // Each child is measured 32dp tall and at most the group's width.
                child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        MeasureSpec.makeMeasureSpec(dp(32), MeasureSpec.EXACTLY));
                int w = child.getMeasuredWidth();
                // Wraps only when the row already has a child, so a child as wide as the group
                // still gets a row of its own. For example, with width 300 and three 120-wide
                // chips plus gap 8, x reaches 256 after two chips; 256 + 120 exceeds 300, so the
                // third starts row two.
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += row + gap;
                    row = 0;
                }
                x += w + gap;
                row = Math.max(row, child.getMeasuredHeight());
            }
            // Height covers the rows plus the gaps between them; no gap is added after the last
            // row.
            setMeasuredDimension(width, y + row);
        }

        @Override public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int gap   = dp(8);
            int x = 0, y = 0, row = 0;
            for (int i = 0; i < getChildCount(); i++) {
                View child = getChildAt(i);
                if (child.getVisibility() == GONE) continue;
                int w = child.getMeasuredWidth();
                int h = child.getMeasuredHeight();
                if (x > 0 && x + w > width) {
                    x = 0;
                    y += row + gap;
                    row = 0;
                }
                // Mirrors each child's x position for right-to-left locales, so chips fill from
                // the right edge.
                int cl = LocaleController.isRTL ? width - x - w : x;
                child.layout(cl, y, cl + w, y + h);
                x += w + gap;
                row = Math.max(row, h);
            }
        }
    }
}
