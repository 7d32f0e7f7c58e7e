/*
 * Draws a compact top bar as a FrameLayout that stacks a centered title block, a back button, an
 * optional right-hand menu pill, an optional done button, an action-mode menu with its own title,
 * and a search row that expands over the bar. Two animated factors, search and action mode, drive
 * the look: each factor update reaches applyFactors, which sets alpha, scale, translation and
 * visibility on every child, while computeMenuPill derives the rectangle that the menu's glass
 * backing morphs through. Glass backings for the back, menu and done buttons are painted by this
 * view beneath its children in dispatchDraw, so those buttons invalidate the parent when they fade
 * or move. A menu overlay can take over painting the menu pill through the MenuOverlayHost
 * callbacks. Layout is fixed in onMeasure through margins derived from the status bar inset, the
 * current bar height and the pill and done-button widths, and children added by callers are
 * centered vertically in the bar row by onLayout.
 */
package org.telegram.ui.ActionBar;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.text.Editable;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Interpolator;
import android.view.inputmethod.EditorInfo;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.content.ContextCompat;

import me.vkryl.android.animator.BoolAnimator;
import me.vkryl.android.animator.FactorAnimator;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.NotificationCenter;
import org.telegram.messenger.R;
import org.telegram.messenger.Utilities;
import org.telegram.ui.Components.AnimatedTextView;
import org.telegram.ui.Components.CubicBezierInterpolator;
import org.telegram.ui.Components.EditTextBoldCursor;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.blur3.BlurredBackgroundDrawableViewFactory;
import org.telegram.ui.Components.blur3.drawable.BlurredBackgroundDrawable;
import org.telegram.ui.Components.blur3.drawable.color.BlurredBackgroundColorProvider;
import org.telegram.utils.glass.source.GlassSourceCrossfade;

/**
 * Упрощённый action bar: заголовок с подзаголовком, кнопка «назад», меню-пилюля справа,
 * кнопка «Готово», action mode и строка поиска поверх шапки.
 */
public class SimpleActionBar extends FrameLayout implements FactorAnimator.Target, NotificationCenter.NotificationCenterDelegate, Theme.Colorable, MenuOverlayHost {

    /**
     * Shared length of the search, action-mode and back-button animations; the clear button of the
     * search row runs its own shorter animation.
     */
    static final long DURATION = 380L;

    /**
     * Ids handed back to onFactorChanged, which uses them to tell the clear-button animation apart
     * from the two animations that trigger applyFactors.
     */
    private static final int ANIMATOR_SEARCH = 0;
    private static final int ANIMATOR_ACTION_MODE = 1;
    /** Appearing/disappearing of the search field's clear button. */
    private static final int ANIMATOR_SEARCH_CLEAR = 2;

    /**
     * Source for every theme color lookup in this class, also handed to menus through
     * getMenuResourcesProvider.
     */
    final Theme.ResourcesProvider resourcesProvider;

    /**
     * Each color is paired with a has-custom flag; resolveColors refreshes from the theme only the
     * colors whose flag is still false, so a color set through a setter survives later theme
     * changes.
     */
    private int titleColor;
    private boolean hasCustomTitleColor;
    private int subtitleColor;
    private boolean hasCustomSubtitleColor;
    private int itemsColor;
    private boolean hasCustomItemsColor;
    private int itemsActionModeColor;
    private boolean hasCustomItemsActionModeColor;
    private int itemsBackgroundColor;
    private boolean hasCustomItemsBackgroundColor;
    private int itemsActionModeBackgroundColor;
    private boolean hasCustomItemsActionModeBackgroundColor;

    /**
     * attached mirrors window attachment, while animationsAllowed only turns true in dispatchDraw;
     * isAnimationsAllowed needs both, so state changes made before the first draw after attaching
     * jump straight to their end values.
     */
    private boolean attached;
    private boolean animationsAllowed;

    /** Доп. высота панели под строкой action bar. */
    private int extraHeight;

    /**
     * Receives ids from the menus and -1 from the back button; when null, clicks are dropped and
     * canOpenMenu answers true.
     */
    private ActionBar.ActionBarMenuOnItemClick actionBarMenuOnItemClick;

    /**
     * The title block and back button always exist; the menu, done button, action mode and search
     * row are created on demand and inserted just before the back button, so the back button stays
     * last in drawing order and on top.
     */
    private final TitleLayout titleLayout;
    private final BackButtonView backButton;
    @Nullable private SimpleActionBarMenu menu;
    @Nullable private SimpleActionBarDoneButton doneButton;
    private SimpleActionBarMenu actionMode;
    private AnimatedTextView actionModeTitle;
    private AnimatedTextView actionModeSubtitle;
    /**
     * Menu item whose search listener steers the search row; openSearchField refuses to open while
     * it is null.
     */
    private SimpleActionBarMenuItem searchItem;
    /**
     * Overlay registered through setMenuOverlay; while it is non-null the back key closes it
     * before anything else.
     */
    @Nullable private SimpleActionBarMenuOverlay openMenuOverlay;

    /**
     * Supplies an overlay on request through getMenuOverlay.
     */
    @Nullable private Utilities.Callback0Return<SimpleActionBarMenuOverlay> menuOverlayProvider;
    /** Пункт меню, из которого открыт overlay. */
    @Nullable private ActionBarMenuItem openMenuItem;

    /**
     * The back, menu and done backings are always created together in createButtonsGlass, so a
     * single null check on glassBack stands for all three.
     */
    @Nullable private BlurredBackgroundDrawable glassBack;
    @Nullable private BlurredBackgroundDrawable glassMenu;
    @Nullable private BlurredBackgroundDrawable glassDone;
    /**
     * Shared glass source and color provider set by setupGlass; without a factory no button
     * backing is created and dispatchDraw paints none.
     */
    @Nullable private BlurredBackgroundDrawableViewFactory glassFactory;
    @Nullable private BlurredBackgroundColorProvider glassColorProvider;
    /** Если задана, кнопки используют эту фабрику, а не общую [glassFactory]. */
    @Nullable private BlurredBackgroundDrawableViewFactory buttonsGlassFactory;
    /** Если задан, группа кнопок читает фон из этого провайдера, а не из общего [glassColorProvider]. */
    @Nullable private BlurredBackgroundColorProvider buttonsGlassColorProvider;
    /**
     * Optional source used only for menus opened from this bar; createMenuGlass falls back to
     * glassFactory, and menuGlassSource only receives the frosted progress.
     */
    @Nullable private BlurredBackgroundDrawableViewFactory menuGlassFactory;
    @Nullable private GlassSourceCrossfade menuGlassSource;
    /**
     * Reported to menus through hasMenuGlassStroke; on by default.
     */
    private boolean menuGlassStroke = true;

    /** Последний выставленный радиус подложки меню; обновляется только при заметном изменении. */
    private float glassMenuRadius = -1f;

    /** Кэш rect пилюли меню. */
    private final RectF menuPillRect = new RectF();

    /**
     * Both animators share curve and duration, and their factors are multiplied together in
     * applyFactors and computeMenuPill, so search and action mode can overlap without fighting.
     */
    private final BoolAnimator searchAnimator = new BoolAnimator(ANIMATOR_SEARCH, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
    private final BoolAnimator actionModeAnimator = new BoolAnimator(ANIMATOR_ACTION_MODE, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);

    /**
     * Target state, flipped at once by show/hideActionMode while the animator factor catches up
     * over the transition.
     */
    private boolean actionModeVisible;

    /**
     * searchFieldVisible is likewise the target state; pendingSearchFieldText keeps text set
     * before the search row exists and is applied once, on the next open.
     */
    private boolean searchFieldVisible;
    private CharSequence searchFieldHint;
    private CharSequence pendingSearchFieldText;

    /**
     * Created once by createSearchLayout and kept afterwards; every method that touches them
     * either creates them first or checks searchField for null.
     */
    @Nullable private FrameLayout searchLayout;
    @Nullable private TextView searchCaptionView;
    @Nullable private EditTextBoldCursor searchField;
    @Nullable private ImageView searchClearButton;

    /**
     * Drives the fade and scale of the search clear button, reported through onFactorChanged with
     * its own id.
     */
    private final BoolAnimator searchClearAnimator = new BoolAnimator(ANIMATOR_SEARCH_CLEAR, this, CubicBezierInterpolator.EASE_OUT_QUINT, 250L);

    /**
     * When true the bar row starts below the status bar, see getRowTop; titlesAlpha is an extra
     * multiplier for the title block on top of the state fade.
     */
    private boolean occupyStatusBar = true;
    private float titlesAlpha = 1f;

    public SimpleActionBar(Context context, Theme.ResourcesProvider resourcesProvider) {
        super(context);
        this.resourcesProvider = resourcesProvider;

        // Children are not clipped so that scaled or translated children and the padded glass
        // backings can reach past their own bounds.
        setClipChildren(false);
        setWillNotDraw(false);

        resolveColors(); // резолв дефолтных цветов из действующей темы (до создания лейаутов, они их читают)

        titleLayout = new TitleLayout(context);
        addView(titleLayout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));

        // Hidden at first; applyFactors decides later whether it shows, based on whether it has an
        // icon and on the action-mode factor.
        backButton = new BackButtonView(context);
        backButton.setVisibility(GONE);
        backButton.setContentDescription(LocaleController.getString(R.string.AccDescrGoBack));
        // While search is open outside action mode the button closes search instead of reporting a
        // click; otherwise it forwards id -1 to the item listener.
        backButton.setOnClickListener(v -> {
            if (!actionModeVisible && searchFieldVisible) {
                closeSearchField();
                return;
            }
            onItemClick(-1);
        });
        // Size is fixed at 46dp square; its margins are assigned in onMeasure.
        addView(backButton, LayoutHelper.createFrame(46, 46, Gravity.TOP | Gravity.LEFT));
    }

    /**
     * Sets the shared glass source and rebuilds the three button backings, replacing any created
     * earlier.
     */
    public void setupGlass(BlurredBackgroundDrawableViewFactory factory, BlurredBackgroundColorProvider colorProvider) {
        glassFactory = factory;
        glassColorProvider = colorProvider;
        createButtonsGlass();
    }

    /**
     * A button-specific factory or color provider, when set, wins over the shared one. The 23dp
     * radius makes each backing round for a 46dp button, and the 6dp padding matches the pad
     * dispatchDraw adds around each button's bounds.
     */
    private void createButtonsGlass() {
        BlurredBackgroundDrawableViewFactory factory = buttonsGlassFactory != null ? buttonsGlassFactory : glassFactory;
        if (factory == null) {
            return;
        }
        BlurredBackgroundColorProvider provider = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        glassBack = factory.create(this).setColorProvider(provider).setRadius(dp(23f)).setPadding(dp(6f));
        glassMenu = factory.create(this).setColorProvider(provider).setRadius(dp(23f)).setPadding(dp(6f));
        glassDone = factory.create(this).setColorProvider(provider).setRadius(dp(23f)).setPadding(dp(6f));
        // Reset so the half-pixel radius check in dispatchDraw starts in sync with the freshly
        // created menu backing.
        glassMenuRadius = dp(23f);
        invalidate();
    }

    /**
     * The button-specific factory only takes effect once a shared factory exists; before that it
     * waits for setupGlass to rebuild.
     */
    public void setButtonsGlass(BlurredBackgroundDrawableViewFactory factory) {
        buttonsGlassFactory = factory;
        if (glassFactory != null) {
            createButtonsGlass();
        }
    }

    /** Если null, группа кнопок использует общий glass color provider. */
    public void setButtonsGlassColorProvider(BlurredBackgroundColorProvider colorProvider) {
        buttonsGlassColorProvider = colorProvider;
        BlurredBackgroundColorProvider provider = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        // Existing backings get the new provider in place rather than being recreated.
        if (glassBack != null) {
            glassBack.setColorProvider(provider);
            glassMenu.setColorProvider(provider);
            glassDone.setColorProvider(provider);
        }
        invalidate();
    }

    /**
     * Refreshes the backing colors and also repaints an open overlay, since the overlay may be
     * painting the menu pill at that moment.
     */
    public void updateButtonsGlassColors() {
        if (glassBack != null) {
            glassBack.updateColors();
            glassMenu.updateColors();
            glassDone.updateColors();
        }
        invalidate();
        if (openMenuOverlay != null) {
            openMenuOverlay.invalidate();
        }
    }

    /**
     * Returns 0 when neither a button nor a shared provider is set.
     */
    @Override
    public int getButtonsGlassBackgroundColor() {
        BlurredBackgroundColorProvider provider = buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
        return provider != null ? provider.getBackgroundColor() : 0;
    }

    /**
     * Menus always read the shared provider, ignoring the button-specific override.
     */
    @Override
    public BlurredBackgroundColorProvider getMenuGlassColorProvider() {
        return glassColorProvider;
    }

    @Override
    public BlurredBackgroundColorProvider getButtonsGlassColorProvider() {
        return buttonsGlassColorProvider != null ? buttonsGlassColorProvider : glassColorProvider;
    }

    public void setMenuGlassStroke(boolean menuGlassStroke) {
        this.menuGlassStroke = menuGlassStroke;
    }

    @Override
    public boolean hasMenuGlassStroke() {
        return menuGlassStroke;
    }

    /**
     * Only stored; the factory is used by createMenuGlass and the crossfade only by
     * setMenuGlassFrostedProgress.
     */
    public void setMenuGlass(BlurredBackgroundDrawableViewFactory factory, GlassSourceCrossfade crossfade) {
        menuGlassFactory = factory;
        menuGlassSource = crossfade;
    }

    @Override
    public void setMenuGlassFrostedProgress(float progress) {
        // Without a crossfade source the progress is dropped.
        if (menuGlassSource != null) {
            menuGlassSource.setProgress(progress);
        }
    }

    /** Фон для меню; null, если фабрики нет. */
    @Override
    public BlurredBackgroundDrawable createMenuGlass(View v) {
        // A new backing is created for each call, tied to the given view, with the same 23dp
        // radius and 6dp padding as the bar's button backings.
        BlurredBackgroundDrawableViewFactory factory = menuGlassFactory != null ? menuGlassFactory : glassFactory;
        if (factory == null) {
            return null;
        }
        return factory.create(v).setColorProvider(glassColorProvider).setRadius(dp(23f)).setPadding(dp(6f));
    }

    /**
     * getMenuOverlay returns whatever the provider yields on each call, or null without a
     * provider.
     */
    public void setMenuOverlayProvider(Utilities.Callback0Return<SimpleActionBarMenuOverlay> menuOverlayProvider) {
        this.menuOverlayProvider = menuOverlayProvider;
    }

    public SimpleActionBarMenuOverlay getMenuOverlay() {
        return menuOverlayProvider != null ? menuOverlayProvider.run() : null;
    }

    @Override
    public void setMenuOverlay(@Nullable SimpleActionBarMenuOverlay overlay, @Nullable ActionBarMenuItem menuItem) {
        openMenuOverlay = overlay;
        openMenuItem = menuItem;
        invalidate(); // пилюля уезжает в overlay / возвращается
    }

    @Override
    public Theme.ResourcesProvider getMenuResourcesProvider() {
        return resourcesProvider;
    }

    @Nullable
    @Override
    public SimpleActionBarMenuOverlay getOpenMenuOverlay() {
        return openMenuOverlay;
    }

    /** Пункт основного меню открыт в overlay — пилюлю тогда рисует overlay. */
    private boolean isMenuPillInOverlay() {
        // Only items that sit directly in the main menu count, so an overlay opened from the
        // action-mode menu, or with no item, leaves the pill to the bar.
        return openMenuItem != null && openMenuItem.getParent() == menu;
    }

    @Override
    public View getMenuView() {
        return menu;
    }

    /**
     * Requires both a registered overlay and that overlay reporting itself open.
     */
    public boolean isMenuOverlayOpened() {
        return openMenuOverlay != null && openMenuOverlay.isOpened();
    }

    public void closeMenuOverlay(boolean animated) {
        if (openMenuOverlay != null) {
            openMenuOverlay.close(animated);
        }
    }

    /**
     * Fills out with bar-relative coordinates that an overlay can use to line up its own glass
     * with the bar's.
     */
    @Override
    public boolean getMenuItemGlassRect(ActionBarMenuItem item, RectF out) {
        // Only the main menu in the plain state, with no search and no action mode, gets the real
        // pill rect, and then true is returned; so does a menu opened from the bar itself, with no
        // item. Everything else gets a 46dp circle and false.
        if (item == null || item.getParent() == menu && getSearchFactor() == 0f && getActionModeFactor() == 0f) {
            computeMenuPill(out);
            return true;
        }
        // Прочие кнопки: круг, отцентрованный под кнопкой в строке бара.
        float half = dp(23f);
        // The item's x is relative to its parent menu, so the parent's x is added; getX includes
        // translation, so the circle follows the menu's leftward shift for the done button.
        float cx = (item.getParent() != null ? ((View) item.getParent()).getX() : 0f) + item.getX() + item.getWidth() / 2f;
        // Vertical center of the bar row; with a 24 px status bar and a 56 px bar the circle is
        // centered 52 px from the top.
        float cy = getRowTop() + ActionBar.getCurrentActionBarHeight() / 2f;
        out.set(cx - half, cy - half, cx + half, cy + half);
        return false;
    }

    @Override
    public void dispatchDraw(Canvas canvas) {
        // The first draw after attaching turns animations on; detaching turns them off again.
        animationsAllowed = attached;

        // Стеклянные подложки кнопок рисуются под дочерними view.
        int pad = dp(6f);
        // Bounds follow the button's drawn size, half width times scale around its center, plus
        // the fixed pad. A 46 px button at scale 0.6 gives a half width of 13.8 px, so the backing
        // spans 27.6 px plus the pad on each side.
        if (glassBack != null && backButton.getVisibility() == VISIBLE && backButton.getAlpha() > 0f) {
            float cx = backButton.getX() + backButton.getWidth() / 2f;
            float cy = backButton.getY() + backButton.getHeight() / 2f;
            float hw = backButton.getWidth() / 2f * backButton.getScaleX();
            float hh = backButton.getHeight() / 2f * backButton.getScaleY();
            glassBack.setBounds((int) (cx - hw) - pad, (int) (cy - hh) - pad, (int) (cx + hw) + pad, (int) (cy + hh) + pad);
            // The backing fades together with the button it sits under.
            glassBack.setAlpha((int) (backButton.getAlpha() * 255));
            glassBack.draw(canvas);
        }
        // The done backing is painted only when the done button says it uses glass, so a
        // text-style done button gets none.
        if (glassDone != null && doneButton != null && doneButton.drawsGlass()
                && doneButton.getVisibility() == VISIBLE && doneButton.getAlpha() > 0f) {
            float cx = doneButton.getX() + doneButton.getWidth() / 2f;
            float cy = doneButton.getY() + doneButton.getHeight() / 2f;
            float hw = doneButton.getWidth() / 2f * doneButton.getScaleX();
            float hh = doneButton.getHeight() / 2f * doneButton.getScaleY();
            glassDone.setBounds((int) (cx - hw) - pad, (int) (cy - hh) - pad, (int) (cx + hw) + pad, (int) (cy + hh) + pad);
            glassDone.setAlpha((int) (doneButton.getAlpha() * 255));
            glassDone.draw(canvas);
        }
        if (glassMenu != null) {
            // Fills the cached rect for the current factors and returns the backing's opacity in
            // the same pass.
            float progress = computeMenuPill(menuPillRect);
            boolean menuOwnOverlay = isMenuPillInOverlay();
            // Skipped when the pill is fully transparent, has no width, or is currently painted by
            // an overlay.
            if (progress > 0f && menuPillRect.width() > 0f && !menuOwnOverlay) {
                float radius = menuPillRect.height() / 2f;
                // Радиус обновляем только если он реально изменился.
                if (Math.abs(radius - glassMenuRadius) > .5f) {
                    glassMenuRadius = radius;
                    glassMenu.setRadius(radius);
                }
                glassMenu.setBounds((int) menuPillRect.left - pad, (int) menuPillRect.top - pad, (int) menuPillRect.right + pad, (int) menuPillRect.bottom + pad);
                glassMenu.setAlpha((int) (progress * 255));
                glassMenu.draw(canvas);
            }
        }
        // Children are drawn after the backings, so icons and text sit on top of the glass.
        super.dispatchDraw(canvas);
    }

    /**
     * Recomputed from the current factors on each call, so the value follows an animation in
     * progress.
     */
    public float getMenuPillLeft() {
        computeMenuPill(menuPillRect);
        return menuPillRect.left;
    }

    /**
     * Считает rect пилюли меню с учётом action mode и раскрытия поиска.
     * Возвращает непрозрачность подложки (0..1).
     */
    private float computeMenuPill(RectF out) {
        // Pad and radius match the button backings: the pill sits 6dp from the right edge and is
        // 46dp tall when fully shown.
        int pad = dp(6f);
        float radius = dp(23f);
        float cy = getRowTop() + ActionBar.getCurrentActionBarHeight() / 2f;
        float searchFactor = getSearchFactor();
        float actionModeFactor = getActionModeFactor();
        // The main menu counts only while not GONE; the action-mode menu counts whenever it
        // exists.
        float menuWidth = menu != null && menu.getVisibility() != GONE ? menu.getPillWidth() : 0f;
        float actionModeWidth = actionMode != null ? actionMode.getPillWidth() : 0f;
        float visibleFactor;
        // With no main-menu width the pill belongs to the action mode alone and fades in with it;
        // with no action-mode width the main pill fades out as action mode rises; with both, the
        // width morphs from one to the other and the pill stays fully visible.
        if (menuWidth <= 0f) {
            visibleFactor = actionModeFactor;
            menuWidth = actionModeWidth;
        } else if (actionModeWidth <= 0f) {
            visibleFactor = 1f - actionModeFactor;
        } else {
            menuWidth = AndroidUtilities.lerp(menuWidth, actionModeWidth, actionModeFactor);
            visibleFactor = 1f;
        }
        // Search only moves the pill outside action mode; at an action-mode factor of 1 the search
        // expansion has no effect.
        float searchProgress = searchFactor * (1f - actionModeFactor);
        // Ratio of the pill width to a full 46dp circle; a 40dp menu gives about 0.87, a 92dp menu
        // about 2.
        float widthRatio = menuWidth / (radius * 2f);
        // A pill narrower than a circle shrinks by its ratio, and a fading pill shrinks further,
        // to 0.8 when invisible.
        float scale = Math.min(1f, widthRatio) * AndroidUtilities.lerp(.8f, 1f, visibleFactor);
        // The right edge moves left by the space the done button currently takes.
        float curRight = getWidth() - pad - getDoneButtonSpace(false);
        // The seated pill is never narrower than a full circle, even for a single small item.
        float seatedPillWidth = Math.max(menuWidth, radius * 2f);
        float left = curRight - seatedPillWidth;
        float fullTop = cy - radius;
        float fullBottom = cy + radius;
        float top;
        float bottom;
        // Example with a 40dp menu, visible: scale 0.87, the 46dp slot loses 3dp on each side and
        // the radius becomes 20dp, so the pill is a 40dp circle centered in the slot.
        if (scale < 1f) {
            float centerX = (left + curRight) / 2f;
            float halfW = (curRight - left) / 2f - (1f - scale) * radius;
            left = centerX - halfW;
            curRight = halfW + centerX;
            float scaledRadius = radius * scale;
            top = cy - scaledRadius;
            bottom = cy + scaledRadius;
        } else {
            top = fullTop;
            bottom = fullBottom;
        }
        // Search stretches the pill toward the whole search area: from the search row's left edge
        // to 6dp from the right, at full 46dp height.
        out.set(
                AndroidUtilities.lerp(left, getSearchPillLeft(), searchProgress),
                AndroidUtilities.lerp(top, fullTop, searchProgress),
                AndroidUtilities.lerp(curRight, getWidth() - pad, searchProgress),
                AndroidUtilities.lerp(bottom, fullBottom, searchProgress)
        );
        // Opacity is the width ratio times visibility, capped at 1, and rises to 1 as search
        // expands; dispatchDraw uses it as the menu backing's alpha.
        return AndroidUtilities.lerp(Math.min(1f, widthRatio) * visibleFactor, 1f, searchProgress);
    }

    @Override
    public boolean drawChild(Canvas canvas, View child, long drawingTime) {
        // Returning false draws nothing for the menu while an overlay owns the pill.
        if (child == menu && isMenuPillInOverlay()) {
            // Меню сейчас рисует overlay.
            return false;
        }
        // At a factor of 1 the pill already covers the whole search area, so the unclipped path is
        // taken.
        if (child == searchLayout && getSearchFactor() < 1f) {
            // Пока поиск раскрывается, строка поиска обрезается по пилюле.
            computeMenuPill(menuPillRect);
            // The clip is saved and restored around this one child so it does not reach later
            // siblings.
            canvas.save();
            canvas.clipRect(menuPillRect);
            boolean drawn = super.drawChild(canvas, child, drawingTime);
            canvas.restore();
            return drawn;
        }
        return super.drawChild(canvas, child, drawingTime);
    }

    private float getSearchPillLeft() {
        // 58dp leaves room for the 46dp back button at 6dp plus a 6dp gap; without a back icon the
        // search row starts at 6dp.
        return dp(hasBackButton() ? 58f : 6f);
    }

    private boolean hasBackButton() {
        // Only an icon of its own counts; the close cross that appears in action mode without an
        // icon changes neither layout nor the search edge.
        return backButton.drawable != null;
    }

    public boolean isAnimationsAllowed() {
        return animationsAllowed && attached;
    }

    /**
     * Relayout happens only on an actual change; the row top drives heights, margins and pill
     * position.
     */
    public void setOccupyStatusBar(boolean occupyStatusBar) {
        if (this.occupyStatusBar != occupyStatusBar) {
            this.occupyStatusBar = occupyStatusBar;
            requestLayout();
        }
    }

    public boolean getOccupyStatusBar() {
        return occupyStatusBar;
    }

    /**
     * The extra height is added below the bar row in onMeasure; the row itself and everything
     * centered in it keep their positions.
     */
    public void setExtraHeight(int extraHeight) {
        if (this.extraHeight != extraHeight) {
            this.extraHeight = extraHeight;
            requestLayout();
        }
    }

    public int getExtraHeight() {
        return extraHeight;
    }

    /**
     * Top of the bar row: the status bar height when the bar covers it, otherwise 0.
     */
    private int getRowTop() {
        return occupyStatusBar ? AndroidUtilities.statusBarHeight : 0;
    }

    @Override
    public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int rowTop = getRowTop();
        int barHeight = ActionBar.getCurrentActionBarHeight();
        // Total height is status bar, bar row and extra panel; with 24, 56 and 0 px the bar
        // measures 80 px.
        int height = rowTop + barHeight + extraHeight;
        boolean hasBackButton = hasBackButton();
        // Top of the 46dp buttons, centered in the row: with a 56 px bar and a 24 px status bar,
        // (56 - 46) / 2 + 24 = 29 px when dp(46) is 46 px.
        int buttonTop = (barHeight - dp(46f)) / 2 + rowTop;
        setMargins(backButton, dp(6f), buttonTop, 0);
        // Uses target widths rather than animated ones, so the title inset reflects where the menu
        // and done button end up.
        float menuWidth = menu != null && menu.getVisibility() != GONE ? menu.getTargetPillWidth() : 0f;
        float doneButtonSpace = getDoneButtonSpace(true);
        // The same inset goes on both sides so the title stays centered on the bar. With a back
        // icon, a 92dp menu and no done button, max(64, 92 + 18) gives 110dp per side.
        int sideInset = Math.max(hasBackButton ? dp(64f) : dp(18f),
                menuWidth > 0f || doneButtonSpace > 0f ? (int) (menuWidth + doneButtonSpace) + dp(18f) : 0);
        titleLayout.setSideInset(sideInset);
        setMargins(titleLayout, 0, rowTop, 0);
        titleLayout.getLayoutParams().height = barHeight;
        if (menu != null) {
            // The menu sits at the right with a 10dp margin, stretched to the row height so its
            // items are centered in the row.
            setMargins(menu, 0, rowTop, dp(10f));
            menu.getLayoutParams().height = barHeight;
        }
        if (actionMode != null) {
            setMargins(actionMode, 0, rowTop, dp(10f));
            actionMode.getLayoutParams().height = barHeight;
        }
        if (actionModeTitle != null) {
            // The action-mode title stops 18dp short of the action-mode pill and starts at 66dp,
            // past the back button.
            int rightInset = (int) (actionMode != null ? actionMode.getTargetPillWidth() : 0f) + dp(18f);
            // With a subtitle the title occupies the 22dp just above the row center and the
            // subtitle 18dp starting 1dp below it; otherwise the title fills the whole row.
            if (hasActionModeSubtitle()) {
                int center = rowTop + barHeight / 2;
                setMargins(actionModeTitle, dp(66f), center - dp(22f), rightInset);
                actionModeTitle.getLayoutParams().height = dp(22f);
                setMargins(actionModeSubtitle, dp(66f), center + dp(1f), rightInset);
                actionModeSubtitle.getLayoutParams().height = dp(18f);
            } else {
                setMargins(actionModeTitle, dp(66f), rowTop, rightInset);
                actionModeTitle.getLayoutParams().height = barHeight;
            }
        }
        if (searchLayout != null) {
            // The search row spans from the search left edge to 6dp from the right, at button
            // height and button top.
            setMargins(searchLayout, (int) getSearchPillLeft(), buttonTop, dp(6f));
        }
        if (doneButton != null) {
            setMargins(doneButton, 0, buttonTop, dp(6f));
        }
        // Both specs are exact, so the bar always takes the full offered width and its own
        // computed height whatever the parent asks.
        super.onMeasure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
    }

    /**
     * Views this class positions and fades itself; every other child added by callers is handled
     * generically in onLayout and applyFactors.
     */
    private boolean isOwnChild(View child) {
        return child == backButton || child == titleLayout || child == menu || child == actionMode
                || child == actionModeTitle || child == actionModeSubtitle || child == searchLayout || child == doneButton;
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // The superclass first places every child by its margins; only foreign children are then
        // moved again below.
        super.onLayout(changed, left, top, right, bottom);
        // Произвольные children центрируются по вертикали в строке action bar.
        int rowTop = getRowTop();
        int barHeight = ActionBar.getCurrentActionBarHeight();
        int width = right - left;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (isOwnChild(child) || child.getVisibility() == GONE) {
                continue;
            }
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) child.getLayoutParams();
            int childWidth = child.getMeasuredWidth();
            int childHeight = child.getMeasuredHeight();
            // Gravity is resolved against the layout direction, so start and end map to left or
            // right before the check.
            int horizontalGravity = Gravity.getAbsoluteGravity(lp.gravity, getLayoutDirection()) & Gravity.HORIZONTAL_GRAVITY_MASK;
            int x;
            if (horizontalGravity == Gravity.RIGHT) {
                x = width - childWidth - lp.rightMargin;
            } else if (horizontalGravity == Gravity.CENTER_HORIZONTAL) {
                x = (width - childWidth) / 2 + lp.leftMargin - lp.rightMargin;
            } else {
                x = lp.leftMargin;
            }
            // Foreign children are centered in the bar row, ignoring their top gravity; a 24 px
            // child in a 56 px row under a 24 px status bar lands at y = 16 + 24 = 40 before
            // margins.
            int y = (barHeight - childHeight) / 2 + rowTop + lp.topMargin - lp.bottomMargin;
            child.layout(x, y, x + childWidth, y + childHeight);
        }
    }

    /**
     * Bottom margins are left untouched; the new values take effect in the superclass measure and
     * layout that follow.
     */
    private static void setMargins(View view, int leftMargin, int topMargin, int rightMargin) {
        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
        lp.leftMargin = leftMargin;
        lp.topMargin = topMargin;
        lp.rightMargin = rightMargin;
    }

    /**
     * When set, onTouchEvent reports touches as unhandled so they are not consumed by the bar.
     */
    public void setForceSkipTouches(boolean forceSkipTouches) {
        this.forceSkipTouches = forceSkipTouches;
    }

    private boolean forceSkipTouches;

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning true consumes every touch that reaches the bar, so it does not fall through to
        // views underneath unless skipping is forced.
        super.onTouchEvent(event);
        return !forceSkipTouches;
    }

    private int getThemedColor(int key) {
        return Theme.getColor(key, resourcesProvider);
    }

    /**
     * By default title and item colors share the black-text key and both background colors share
     * the list selector key.
     */
    private void resolveColors() {
        if (!hasCustomTitleColor) {
            titleColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomSubtitleColor) {
            subtitleColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayText);
        }
        if (!hasCustomItemsColor) {
            itemsColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsActionModeColor) {
            itemsActionModeColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        }
        if (!hasCustomItemsBackgroundColor) {
            itemsBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
        if (!hasCustomItemsActionModeBackgroundColor) {
            itemsActionModeBackgroundColor = getThemedColor(Theme.key_listSelector);
        }
    }

    @Override
    public void updateColors() {
        // Colors are resolved first so every child refreshed below reads the new values; the glass
        // backings are then refreshed as well.
        resolveColors();
        titleLayout.updateColors();
        backButton.updateColors();
        if (menu != null) {
            menu.updateItemsColors();
        }
        if (actionMode != null) {
            actionMode.updateItemsColors();
        }
        if (actionModeTitle != null) {
            actionModeTitle.setTextColor(itemsActionModeColor);
        }
        if (doneButton != null) {
            doneButton.updateColors();
        }
        if (actionModeSubtitle != null) {
            actionModeSubtitle.setTextColor(subtitleColor);
        }
        if (searchField != null) {
            updateSearchColors();
        }
        if (glassBack != null) {
            glassBack.updateColors();
        }
        if (glassMenu != null) {
            glassMenu.updateColors();
        }
        if (glassDone != null) {
            glassDone.updateColors();
        }
        invalidate();
    }

    /**
     * Only the title block is refreshed; the custom flag keeps this color across theme changes.
     */
    public void setTitleColor(int titleColor) {
        hasCustomTitleColor = true;
        this.titleColor = titleColor;
        titleLayout.updateColors();
    }

    public void setSubtitleColor(int subtitleColor) {
        hasCustomSubtitleColor = true;
        this.subtitleColor = subtitleColor;
        titleLayout.updateColors();
    }

    /**
     * A full updateColors runs because item colors reach the back button, both menus and the
     * action-mode title.
     */
    public void setItemsColor(int color, boolean actionModeColor) {
        if (actionModeColor) {
            hasCustomItemsActionModeColor = true;
            itemsActionModeColor = color;
        } else {
            hasCustomItemsColor = true;
            itemsColor = color;
        }
        updateColors();
    }

    public void setItemsBackgroundColor(int color, boolean actionModeColor) {
        if (actionModeColor) {
            hasCustomItemsActionModeBackgroundColor = true;
            itemsActionModeBackgroundColor = color;
        } else {
            hasCustomItemsBackgroundColor = true;
            itemsBackgroundColor = color;
        }
        updateColors();
    }

    public int getItemsColor(boolean actionModeColor) {
        return actionModeColor ? itemsActionModeColor : itemsColor;
    }

    public int getItemsBackgroundColor(boolean actionModeColor) {
        return actionModeColor ? itemsActionModeBackgroundColor : itemsBackgroundColor;
    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        attached = true;
        // A weak observer for theme changes is added here and removed on detach, so colors follow
        // theme switches only while attached.
        NotificationCenter.getGlobalInstance().addWeakObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        attached = false;
        // Cleared here so that after reattaching, animations stay off until the next draw.
        animationsAllowed = false;
        NotificationCenter.getGlobalInstance().removeObserver(this, NotificationCenter.didSetNewTheme);
    }

    @Override
    public void didReceivedNotification(int id, int account, Object... args) {
        // A new theme refreshes every non-custom color.
        if (id == NotificationCenter.didSetNewTheme) {
            updateColors();
        }
    }

    public void setBackButtonImage(int resid) {
        // Resource 0 clears the icon, which hides the button outside action mode and moves the
        // search row's left edge to 6dp; mutate keeps the later tint from changing other users of
        // the same drawable.
        setBackButtonDrawable(resid != 0 ? ContextCompat.getDrawable(getContext(), resid).mutate() : null);
    }

    public void setBackButtonDrawable(Drawable drawable) {
        backButton.setDrawable(drawable);
        // applyFactors updates visibility and requestLayout refreshes the title inset and search
        // left edge, which both depend on having an icon.
        applyFactors();
        requestLayout();
    }

    public void setBackButtonImageAnimated(int resid) {
        // The icon is crossfaded; layout is refreshed only when the button gains an icon it did
        // not have, since a swap keeps the same geometry.
        Drawable drawable = ContextCompat.getDrawable(getContext(), resid).mutate();
        boolean wasVisible = hasBackButton();
        backButton.replaceDrawable(drawable);
        if (!wasVisible) {
            applyFactors();
            requestLayout();
        }
    }

    public Drawable getBackButtonDrawable() {
        return backButton.drawable;
    }

    public View getBackButton() {
        return backButton;
    }

    public void setBackButtonContentDescription(CharSequence description) {
        backButton.setContentDescription(description);
    }

    public void setTitle(CharSequence title) {
        titleLayout.setTitle(title);
    }

    public void setTitleAnimated(CharSequence title, boolean forward, long duration) {
        setTitleAnimated(title, forward, duration, CubicBezierInterpolator.EASE_OUT_QUINT);
    }

    public void setTitleAnimated(CharSequence title, boolean forward, long duration, Interpolator interpolator) {
        // Before the first draw after attaching, or when detached, the title is set at once
        // instead of animating.
        if (!isAnimationsAllowed()) {
            setTitle(title);
        } else {
            titleLayout.setTitleAnimated(title, forward, duration, interpolator);
        }
    }

    public String getTitle() {
        // Slot 0 always holds the current title, since setTitleAnimated swaps the slots before
        // writing.
        CharSequence title = titleLayout.titleViews[0] != null ? titleLayout.titleViews[0].getText() : null;
        return title != null ? title.toString() : null;
    }

    public SimpleTextView getTitleTextView() {
        return titleLayout.titleViews[0];
    }

    public SimpleTextView getTitleTextView2() {
        return titleLayout.titleViews[1];
    }

    public Paint.FontMetricsInt getTitleFontMetricsInt() {
        // Creates the title view if needed so its paint exists to read metrics from.
        titleLayout.createTitleView(0);
        return titleLayout.titleViews[0].getTextPaint().getFontMetricsInt();
    }

    public void setSubtitle(CharSequence subtitle) {
        titleLayout.setSubtitle(subtitle);
    }

    public void setSubtitleAnimated(CharSequence subtitle) {
        if (!isAnimationsAllowed()) {
            setSubtitle(subtitle);
        } else {
            titleLayout.setSubtitleAnimated(subtitle);
        }
    }

    public String getSubtitle() {
        // Returns the stored value, which is kept even when the subtitle view is hidden or not yet
        // created.
        return titleLayout.subtitle != null ? titleLayout.subtitle.toString() : null;
    }

    public SimpleTextView getSubtitleTextView() {
        return titleLayout.subtitleView;
    }

    /** Альфа заголовка и подзаголовка. */
    public void setTitlesAlpha(float alpha) {
        if (titlesAlpha != alpha) {
            titlesAlpha = alpha;
            // applyFactors multiplies this value by the state fade, so titles stay hidden during
            // search or action mode whatever it is.
            applyFactors();
        }
    }

    public float getTitlesAlpha() {
        return titlesAlpha;
    }

    public void setActionBarMenuOnItemClick(ActionBar.ActionBarMenuOnItemClick listener) {
        actionBarMenuOnItemClick = listener;
    }

    public ActionBar.ActionBarMenuOnItemClick getActionBarMenuOnItemClick() {
        return actionBarMenuOnItemClick;
    }

    public void onItemClick(int id) {
        // Without a listener the click is ignored.
        if (actionBarMenuOnItemClick != null) {
            actionBarMenuOnItemClick.onItemClick(id);
        }
    }

    public boolean canOpenMenu() {
        // Menus may always open when no listener is set.
        return actionBarMenuOnItemClick == null || actionBarMenuOnItemClick.canOpenMenu();
    }

    public SimpleActionBarMenu createMenu() {
        if (menu == null) {
            // Created once; later calls return the same menu. applyFactors runs right away so a
            // menu added during search or action mode starts with the matching alpha and scale.
            menu = new SimpleActionBarMenu(getContext(), this, false);
            addView(menu, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));
            applyFactors();
        }
        return menu;
    }

    public SimpleActionBarMenu getMenu() {
        return menu;
    }

    public SimpleActionBarDoneButton createDoneButton(int iconRes, CharSequence name) {
        if (doneButton == null) {
            // The icon and name are used only on first creation; later calls return the existing
            // button unchanged.
            doneButton = new SimpleActionBarDoneButton(getContext(), this, iconRes, name);
            addView(doneButton, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, 46, Gravity.TOP | Gravity.RIGHT));
            applyFactors();
        }
        return doneButton;
    }

    public SimpleActionBarDoneButton getDoneButton() {
        return doneButton;
    }

    public void removeDoneButton() {
        if (doneButton != null) {
            // After removal the menu's shift and the title inset drop back, hence both
            // applyFactors and a relayout.
            removeView(doneButton);
            doneButton = null;
            applyFactors();
            requestLayout();
        }
    }

    public void onDoneButtonFactorChanged() {
        // Reapplies factors so the menu's leftward shift, which reads the done button's visible
        // factor, follows the button's own animation.
        applyFactors();
    }

    /** Место, занимаемое кнопкой «Готово» справа; target — по целевому фактору видимости. */
    private float getDoneButtonSpace(boolean target) {
        // In live mode a GONE button still counts through its visible factor, so its space shrinks
        // smoothly. Example: an 80dp button at factor 0.5 takes (80 + 12) * 0.5 = 46dp; search or
        // action mode at full strength make it 0.
        if (doneButton == null || doneButton.getVisibility() == GONE && target) {
            return 0f;
        }
        float saving = target
                ? doneButton.getTargetVisibleFactor()
                : doneButton.getVisibleFactor() * (1f - getSearchFactor()) * (1f - getActionModeFactor());
        return (doneButton.getButtonWidth() + dp(12f)) * saving;
    }

    public void onMenuButtonPressed() {
        // Ignored in action mode or without a main menu.
        if (!actionModeVisible && menu != null) {
            menu.onMenuButtonPressed();
        }
    }

    public SimpleActionBarMenu createActionMode() {
        if (actionMode == null) {
            // The action-mode menu and its title are created together; the subtitle waits until a
            // non-empty one is set.
            actionMode = new SimpleActionBarMenu(getContext(), this, true);
            addView(actionMode, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.WRAP_CONTENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.RIGHT));

            actionModeTitle = new AnimatedTextView(getContext(), true, true, true);
            actionModeTitle.setTextSize(dp(18));
            actionModeTitle.setTypeface(AndroidUtilities.bold());
            actionModeTitle.setTextColor(itemsActionModeColor);
            actionModeTitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            actionModeTitle.setEllipsizeByGradient(true);
            actionModeTitle.setAnimationProperties(.6f, 0, 320L, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeTitle, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            applyFactors();
        }
        return actionMode;
    }

    public SimpleActionBarMenu getActionMode() {
        return actionMode;
    }

    public boolean actionModeIsExist() {
        return actionMode != null;
    }

    @NonNull
    public AnimatedTextView getActionModeTitle() {
        // Creates the action mode as a side effect, so the returned title is never null.
        createActionMode();
        return actionModeTitle;
    }

    public void setActionModeTitle(CharSequence title, boolean animated) {
        createActionMode();
        // Text animates only while action mode is visible and animations are allowed; otherwise it
        // changes at once.
        actionModeTitle.setText(title, animated && isAnimationsAllowed() && actionModeVisible);
    }

    /** Подпись под заголовком action mode; пустая — скрывает строку. */
    public void setActionModeSubtitle(CharSequence subtitle, boolean animated) {
        createActionMode();
        // No view is created for an empty subtitle when none exists yet.
        if (actionModeSubtitle == null) {
            if (TextUtils.isEmpty(subtitle)) {
                return;
            }
            actionModeSubtitle = new AnimatedTextView(getContext(), true, true, true);
            actionModeSubtitle.setTextSize(dp(14));
            actionModeSubtitle.setTextColor(subtitleColor);
            actionModeSubtitle.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
            actionModeSubtitle.setEllipsizeByGradient(true);
            actionModeSubtitle.setAnimationProperties(.35f, 0, 320L, CubicBezierInterpolator.EASE_OUT_QUINT);
            addView(actionModeSubtitle, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 18, Gravity.TOP | Gravity.LEFT));
            applyFactors();
        }
        boolean wasVisible = hasActionModeSubtitle();
        actionModeSubtitle.setText(subtitle, animated && isAnimationsAllowed() && actionModeVisible);
        // The tag marks a non-empty subtitle; hasActionModeSubtitle reads it, and onMeasure picks
        // the two-line layout from it.
        actionModeSubtitle.setTag(TextUtils.isEmpty(subtitle) ? null : 1);
        if (wasVisible != hasActionModeSubtitle()) {
            requestLayout(); // появление/пропажа строки меняет вертикаль title/subtitle
        }
    }

    private boolean hasActionModeSubtitle() {
        return actionModeSubtitle != null && actionModeSubtitle.getTag() != null;
    }

    public void setActionModeCount(int count, boolean animated) {
        // The count is formatted with a space as group separator and shown as the title.
        setActionModeTitle(LocaleController.formatNumber(count, ' '), animated);
    }

    public void showActionMode() {
        showActionMode(true);
    }

    public void showActionMode(boolean animated) {
        // Does nothing until createActionMode has run, or when already shown.
        if (actionMode == null || actionModeVisible) {
            return;
        }
        actionModeVisible = true;
        if (menu != null) {
            menu.hideAllPopupMenus();
        }
        // The keyboard is hidden but search stays open underneath, so it reappears when action
        // mode ends.
        if (searchField != null && searchFieldVisible) {
            AndroidUtilities.hideKeyboard(searchField);
        }
        // Animates only when requested and allowed; applyFactors then sets the first frame
        // immediately.
        actionModeAnimator.setValue(true, animated && isAnimationsAllowed());
        applyFactors();
        backButton.setActionMode(true, animated && isAnimationsAllowed());
        // Listeners are asked to recheck system bar colors once the state has changed.
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
    }

    public void hideActionMode() {
        // Does nothing when action mode is absent or already hidden; the exit animates whenever
        // animations are allowed.
        if (actionMode == null || !actionModeVisible) {
            return;
        }
        actionModeVisible = false;
        actionMode.hideAllPopupMenus();
        actionModeAnimator.setValue(false, isAnimationsAllowed());
        applyFactors();
        backButton.setActionMode(false, isAnimationsAllowed());
        NotificationCenter.getGlobalInstance().postNotificationName(NotificationCenter.needCheckSystemBarColors);
    }

    public boolean isActionModeShowed() {
        return actionMode != null && actionModeVisible;
    }

    /** 0..1 — прогресс появления action mode. */
    public float getActionModeFactor() {
        return actionModeAnimator.getFloatValue();
    }

    public void setSearchItem(SimpleActionBarMenuItem item) {
        // Removing the item while search is open collapses search first, hiding the keyboard and
        // asking the old item's listener, which is still set at that point.
        if (item == null && searchItem != null && searchFieldVisible) {
            closeSearchField(true);
        }
        searchItem = item;
    }

    @Nullable
    private ActionBarMenuItem.ActionBarMenuItemSearchListener getSearchListener() {
        return searchItem != null ? searchItem.getSearchListener() : null;
    }

    public float getSearchFactor() {
        return searchAnimator.getFloatValue();
    }

    public boolean isSearchFieldVisible() {
        return searchFieldVisible;
    }

    public void setSearchFieldHint(CharSequence hint) {
        searchFieldHint = hint;
        if (searchField != null) {
            searchField.setHint(hint);
        }
    }

    public void setSearchFieldText(CharSequence text) {
        // Before the row exists the text is kept and applied on the next open.
        if (searchField == null) {
            pendingSearchFieldText = text;
            return;
        }
        searchField.setText(text);
        if (!TextUtils.isEmpty(text)) {
            // Puts the cursor after the new text.
            searchField.setSelection(text.length());
        }
    }

    public EditTextBoldCursor getSearchField() {
        // Creates the search row if needed, so the result is never null.
        createSearchLayout();
        return searchField;
    }

    public void openSearchField(boolean animated) {
        openSearchField(true, animated);
    }

    public void openSearchField(String text, boolean animated) {
        // The text is applied only when the search actually opened.
        if (openSearchField(true, animated) && text != null) {
            setSearchFieldText(text);
        }
    }

    public boolean openSearchField(boolean openKeyboard, boolean animated) {
        // Refuses while no search item is set, search is already open or action mode is shown; the
        // listener is told first and may still veto.
        if (searchItem == null || searchFieldVisible || actionModeVisible) {
            return false;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        if (listener != null) {
            listener.onPreToggleSearch();
            if (!listener.canToggleSearch()) {
                return false;
            }
        }
        createSearchLayout();
        // Set before the text is reset, so the text watcher sees search as open and the clear
        // button animates.
        searchFieldVisible = true;
        if (menu != null) {
            menu.hideAllPopupMenus();
        }
        // The pending text is used once and then dropped; without one the field is emptied.
        searchField.setText(pendingSearchFieldText == null ? "" : pendingSearchFieldText);
        pendingSearchFieldText = null;
        searchField.requestFocus();
        if (openKeyboard) {
            AndroidUtilities.showKeyboard(searchField);
        }
        // The search factor animates only when requested and allowed; the listener hears
        // onSearchExpand last, after all state is set.
        searchAnimator.setValue(true, animated && isAnimationsAllowed());
        applyFactors();
        if (listener != null) {
            listener.onSearchExpand();
        }
        return true;
    }

    public void closeSearchField() {
        closeSearchField(true);
    }

    public void closeSearchField(boolean hideKeyboard) {
        if (!searchFieldVisible) {
            return;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // The listener may veto collapsing, in which case search stays open and nothing changes.
        if (listener == null || listener.canCollapseSearch()) {
            searchFieldVisible = false;
            searchField.clearFocus();
            if (hideKeyboard) {
                AndroidUtilities.hideKeyboard(searchField);
            }
            // Closing always animates when allowed, and onSearchCollapse is reported after the
            // factors are applied.
            searchAnimator.setValue(false, isAnimationsAllowed());
            applyFactors();
            if (listener != null) {
                listener.onSearchCollapse();
            }
        }
    }

    public boolean hasBackAction() {
        // Mirrors onBackPressed: true exactly when it would handle the key.
        return openMenuOverlay != null || !actionModeVisible && searchFieldVisible;
    }

    /** true, если SimpleActionBar сам отработал back (закрыл overlay меню / строку поиска). */
    public boolean onBackPressed() {
        // An open overlay closes before search; action mode is left to the caller, which gets
        // false.
        if (openMenuOverlay != null) {
            closeMenuOverlay(true);
            return true;
        } else if (!actionModeVisible && searchFieldVisible) {
            closeSearchField();
            return true;
        }
        return false;
    }

    private void createSearchLayout() {
        // Built once; later calls return immediately.
        if (searchLayout != null) {
            return;
        }
        Context context = getContext();
        searchLayout = new FrameLayout(context);
        // Hidden until applyFactors gives it a search factor above 0.
        searchLayout.setVisibility(INVISIBLE);
        addView(searchLayout, indexOfChild(backButton), LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, 46, Gravity.TOP | Gravity.LEFT));

        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.HORIZONTAL);
        // The 42dp right margin keeps text clear of the 42dp clear button placed at the row's
        // right edge.
        searchLayout.addView(layout, LayoutHelper.createFrame(LayoutHelper.MATCH_PARENT, LayoutHelper.MATCH_PARENT, Gravity.TOP | Gravity.LEFT, 18, 0, 42, 0));

        searchCaptionView = new TextView(context);
        searchCaptionView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchCaptionView.setSingleLine(true);
        searchCaptionView.setEllipsize(TextUtils.TruncateAt.END);
        searchCaptionView.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        searchCaptionView.setPadding(0, 0, dp(4), 0);
        // Hidden until setSearchFieldCaption sets non-empty text.
        searchCaptionView.setVisibility(GONE);
        layout.addView(searchCaptionView, LayoutHelper.createLinear(LayoutHelper.WRAP_CONTENT, LayoutHelper.MATCH_PARENT));

        searchField = new EditTextBoldCursor(context) {
            @Override
            public boolean onKeyDown(int keyCode, KeyEvent event) {
                // Backspace в пустом поле снимает подпись.
                if (keyCode == KeyEvent.KEYCODE_DEL && length() == 0 && SimpleActionBar.this.isSearchCaptionVisible()) {
                    SimpleActionBar.this.clearSearchCaption();
                    return true;
                }
                return super.onKeyDown(keyCode, event);
            }
        };
        searchField.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 17);
        searchField.setSingleLine(true);
        searchField.setBackground(null);
        searchField.setPadding(0, 0, 0, 0);
        searchField.setGravity(Gravity.LEFT | Gravity.CENTER_VERTICAL);
        // Suggestions are turned off on top of the default input type.
        searchField.setInputType(searchField.getInputType() | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_FLAG_NO_FULLSCREEN | EditorInfo.IME_ACTION_SEARCH);
        searchField.setTextIsSelectable(false);
        searchField.setCursorSize(dp(20));
        searchField.setCursorWidth(1.5f);
        if (searchFieldHint != null) {
            searchField.setHint(searchFieldHint);
        }
        searchField.setOnEditorActionListener((v, actionId, event) -> {
            // Reacts to the keyboard's search action, a key-up of the search key, or a key-down of
            // enter.
            if (actionId == EditorInfo.IME_ACTION_SEARCH || event != null
                    && (event.getAction() == KeyEvent.ACTION_UP && event.getKeyCode() == KeyEvent.KEYCODE_SEARCH
                    || event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_ENTER)) {
                // The keyboard is hidden before the listener hears the submit.
                AndroidUtilities.hideKeyboard(searchField);
                ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onSearchPressed(searchField);
                }
            }
            // Returning false leaves the default editor handling in place.
            return false;
        });
        searchField.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Every text change re-evaluates the clear button before the listener sees the new
                // text.
                checkSearchClearButton();
                ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
                if (listener != null) {
                    listener.onTextChanged(searchField);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        layout.addView(searchField, LayoutHelper.createLinear(0, LayoutHelper.MATCH_PARENT, 1f));

        searchClearButton = new ImageView(context);
        searchClearButton.setScaleType(ImageView.ScaleType.CENTER);
        searchClearButton.setImageResource(R.drawable.ic_close_white);
        searchClearButton.setContentDescription(LocaleController.getString(R.string.ClearButton));
        searchClearButton.setOnClickListener(v -> {
            // Сперва очищается текст, при пустом поле — подпись.
            if (searchField.length() != 0) {
                searchField.setText("");
            } else if (isSearchCaptionVisible()) {
                clearSearchCaption();
            }
            // Focus and keyboard return to the field after either kind of clearing.
            searchField.requestFocus();
            AndroidUtilities.showKeyboard(searchField);
        });
        searchLayout.addView(searchClearButton, LayoutHelper.createFrame(42, 42, Gravity.RIGHT | Gravity.CENTER_VERTICAL, 0, 0, 2, 0));

        // Colors are applied once at creation; updateColors repeats this on theme changes.
        updateSearchColors();
        checkSearchClearButton();
        // Applies the clear button's current alpha, scale and visibility at once instead of
        // waiting for an animator update.
        onFactorChanged(ANIMATOR_SEARCH_CLEAR, searchClearAnimator.getFloatValue(), 0f, null);
    }

    private void updateSearchColors() {
        // Needs the search views to exist; updateColors calls it only after checking searchField.
        EditTextBoldCursor field = searchField;
        int textColor = getThemedColor(Theme.key_windowBackgroundWhiteBlackText);
        field.setTextColor(textColor);
        searchCaptionView.setTextColor(textColor);
        field.setHintTextColor(getThemedColor(Theme.key_windowBackgroundWhiteHintText));
        field.setCursorColor(textColor);
        field.setHighlightColor(getThemedColor(Theme.key_chat_inTextSelectionHighlight));
        field.setHandlesColor(getThemedColor(Theme.key_chat_TextSelectionCursor));
        int iconColor = getThemedColor(Theme.key_windowBackgroundWhiteGrayIcon);
        searchClearButton.setColorFilter(new PorterDuffColorFilter(iconColor, PorterDuff.Mode.SRC_IN));
        // The clear button's ripple uses the items background color, not a search-specific one.
        searchClearButton.setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
    }

    /** Подпись внутри поисковой строки. Пустая/null её убирает. */
    public void setSearchFieldCaption(@Nullable CharSequence caption) {
        // Creates the search row if needed so a caption can be set before search opens.
        createSearchLayout();
        searchCaptionView.setText(caption);
        searchCaptionView.setVisibility(TextUtils.isEmpty(caption) ? GONE : VISIBLE);
        checkSearchClearButton();
    }

    private boolean isSearchCaptionVisible() {
        return searchCaptionView != null && searchCaptionView.getVisibility() == VISIBLE;
    }

    private void clearSearchCaption() {
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // The listener may veto, in which case the caption stays.
        if (listener == null || listener.canClearCaption()) {
            searchCaptionView.setVisibility(GONE);
            checkSearchClearButton();
            if (listener != null) {
                listener.onCaptionCleared();
            }
        }
    }

    private void checkSearchClearButton() {
        if (searchField == null) {
            return;
        }
        ActionBarMenuItem.ActionBarMenuItemSearchListener listener = getSearchListener();
        // The clear button shows when there is text, when a caption is shown and the listener
        // allows clearing it, or when the listener forces it.
        boolean visible = searchField.length() > 0 ||
                isSearchCaptionVisible() && (listener == null || listener.showClearForCaption()) ||
                listener != null && listener.forceShowClear();
        // Animates only while search is open; otherwise the button jumps to its state.
        searchClearAnimator.setValue(visible, isAnimationsAllowed() && searchFieldVisible);
        // Disabled when it should be hidden, so a fading button does not react to taps.
        searchClearButton.setEnabled(visible);
    }

    @Override
    public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
        if (id == ANIMATOR_SEARCH_CLEAR) {
            if (searchClearButton != null) {
                searchClearButton.setAlpha(factor);
                // Scale grows from 0.5 to 1 with the factor; at 0.4 the button has alpha 0.4 and
                // scale 0.7.
                float scale = factor * .5f + .5f;
                searchClearButton.setScaleX(scale);
                searchClearButton.setScaleY(scale);
                searchClearButton.setVisibility(factor > 0f ? VISIBLE : INVISIBLE);
            }
            return;
        }
        // Search and action-mode updates both reapply every derived value.
        applyFactors();
    }

    private void applyFactors() {
        float searchFactor = getSearchFactor();
        float actionModeFactor = getActionModeFactor();
        // searchVisible is how much the search row shows; normal is how much the plain state
        // shows. At search 0.5 and action mode 0, both are 0.5.
        float searchVisible = searchFactor * (1f - actionModeFactor);
        float normal = (1f - searchFactor) * (1f - actionModeFactor);
        float titles = titlesAlpha * normal;
        // Titles shrink toward 0.94 by whichever of search or action mode is further along; at
        // search 0.5 the scale is 0.97.
        float titleScale = AndroidUtilities.lerp(1f, .94f, Math.max(searchFactor, actionModeFactor));
        setAlphaAndVisibility(titleLayout, titles);
        titleLayout.setScaleX(titleScale);
        titleLayout.setScaleY(titleScale);
        if (doneButton != null) {
            float alpha = doneButton.getVisibleFactor() * normal;
            setAlphaAndVisibility(doneButton, alpha);
            // A glass done button scales from 0.6 with its own alpha, matching its backing; a
            // plain one scales from 0.8 with the state fade.
            float scale = doneButton.drawsGlass()
                    ? AndroidUtilities.lerp(.6f, 1f, alpha)
                    : AndroidUtilities.lerp(.8f, 1f, normal);
            doneButton.setScaleX(scale);
            doneButton.setScaleY(scale);
        }
        if (menu != null) {
            // Меню сдвигается влево на место, занятое кнопкой «Готово».
            menu.setTranslationX(-getDoneButtonSpace(false));
            setAlphaAndVisibility(menu, normal);
            float scale = AndroidUtilities.lerp(.7f, 1f, normal);
            // The pivot sits 19dp from the right edge, so the menu shrinks toward its rightmost
            // part.
            menu.setPivotX(menu.getWidth() - dp(19));
            menu.setPivotY(menu.getHeight() / 2f);
            menu.setScaleX(scale);
            menu.setScaleY(scale);
        }
        // Произвольные children (прогресс и пр.) следуют за нормальным состоянием.
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            // Foreign children fade with the plain state; GONE ones are left as they are.
            if (!isOwnChild(child) && child.getVisibility() != GONE) {
                setAlphaAndVisibility(child, normal);
            }
        }
        if (actionMode != null) {
            setAlphaAndVisibility(actionMode, actionModeFactor);
            // The action-mode menu grows from 0.7 around the same right-side pivot as the main
            // menu.
            float scale = AndroidUtilities.lerp(.7f, 1f, actionModeFactor);
            actionMode.setPivotX(actionMode.getWidth() - dp(19));
            actionMode.setPivotY(actionMode.getHeight() / 2f);
            actionMode.setScaleX(scale);
            actionMode.setScaleY(scale);
        }
        if (actionModeTitle != null) {
            setAlphaAndVisibility(actionModeTitle, actionModeFactor);
            // Action-mode titles slide in from 16dp to the left as they fade in.
            actionModeTitle.setTranslationX(-dp(16) * (1f - actionModeFactor));
        }
        if (actionModeSubtitle != null) {
            setAlphaAndVisibility(actionModeSubtitle, actionModeFactor);
            actionModeSubtitle.setTranslationX(-dp(16) * (1f - actionModeFactor));
        }
        if (searchLayout != null) {
            setAlphaAndVisibility(searchLayout, searchVisible);
            computeMenuPill(menuPillRect);
            // The row is shifted right to the pill's left edge while the pill expands, never left
            // of its own edge; once the pill reaches the search left edge the shift is 0.
            searchLayout.setTranslationX(Math.max(0f, menuPillRect.left - getSearchPillLeft()));
        }
        // Без своей иконки кнопка «назад» появляется только в action mode.
        if (hasBackButton()) {
            backButton.setVisibility(VISIBLE);
            backButton.setAlpha(1f);
            backButton.setScaleX(1f);
            backButton.setScaleY(1f);
        } else {
            // Without an icon the button shows only while action mode is at least partly in,
            // fading and growing from 0.6 as the cross.
            backButton.setVisibility(actionModeFactor > 0f ? VISIBLE : GONE);
            backButton.setAlpha(actionModeFactor);
            float cancelScale = AndroidUtilities.lerp(.6f, 1f, actionModeFactor);
            backButton.setScaleX(cancelScale);
            backButton.setScaleY(cancelScale);
        }
        // Both the button and this view repaint, since the button's backing is painted here.
        backButton.invalidate();
        invalidate();
    }

    private static void setAlphaAndVisibility(View view, float alpha) {
        view.setAlpha(alpha);
        // INVISIBLE rather than GONE keeps layout unchanged while a fully faded view is skipped
        // for drawing and touches.
        view.setVisibility(alpha > 0f ? VISIBLE : INVISIBLE);
    }

    @Override
    public void setEnabled(boolean enabled) {
        // Enabled state is passed to the back button and, when present, the menu and the done
        // button.
        super.setEnabled(enabled);
        backButton.setEnabled(enabled);
        if (menu != null) {
            menu.setEnabled(enabled);
        }
        if (doneButton != null) {
            doneButton.setEnabled(enabled);
        }
    }

    /**
     * Centers the title and subtitle inside the bar row, with two title slots that swap roles for
     * animated changes and two subtitle slots for the subtitle crossfade; the title moves into the
     * upper half while a subtitle is visible.
     */
    public class TitleLayout extends FrameLayout {

        /**
         * Slot 0 is the current title and slot 1 the outgoing one during an animated change.
         */
        final SimpleTextView[] titleViews = new SimpleTextView[2];
        SimpleTextView subtitleView;
        SimpleTextView subtitleOutView;
        CharSequence subtitle;
        /**
         * Set by the bar's onMeasure; the title width is the full width minus this inset on both
         * sides.
         */
        private int sideInset;

        public TitleLayout(Context context) {
            super(context);
            setClipChildren(false);
        }

        /** Отступ заголовка от каждого края. */
        public void setSideInset(int inset) {
            if (sideInset != inset) {
                sideInset = inset;
                requestLayout();
            }
        }

        public void createTitleView(int i) {
            if (titleViews[i] == null) {
                // Created on demand; inserted at index 0 so titles draw beneath any other children
                // of the block. The 8dp vertical padding is counted in the height measure but
                // removed again when positioning.
                SimpleTextView simpleTextView = new SimpleTextView(getContext());
                simpleTextView.setGravity(Gravity.CENTER);
                simpleTextView.setTypeface(AndroidUtilities.bold());
                simpleTextView.setTextSize(17);
                simpleTextView.setTextColor(titleColor);
                simpleTextView.setEmojiColor(titleColor);
                simpleTextView.setDrawablePadding(dp(4));
                simpleTextView.setPadding(0, dp(8), 0, dp(8));
                simpleTextView.setRightDrawableTopPadding(-dp(1));
                titleViews[i] = simpleTextView;
                addView(simpleTextView, 0, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            }
        }

        public void setTitle(CharSequence value) {
            createTitleView(0);
            // Any running swap is cancelled and the outgoing title hidden, so the change is
            // instant.
            if (titleViews[1] != null) {
                titleViews[1].animate().cancel();
                titleViews[1].setVisibility(GONE);
            }
            titleViews[0].animate().cancel();
            titleViews[0].setAlpha(1f);
            titleViews[0].setTranslationY(0f);
            titleViews[0].setText(value);
            // An empty title stays INVISIBLE rather than GONE, so it keeps being measured.
            titleViews[0].setVisibility(TextUtils.isEmpty(value) ? INVISIBLE : VISIBLE);
        }

        public void setTitleAnimated(CharSequence value, boolean forward, long duration, Interpolator interpolator) {
            createTitleView(0);
            createTitleView(1);
            // The slots swap first, so slot 0 receives the new text and slot 1 animates out the
            // old one.
            SimpleTextView old = titleViews[0], nu = titleViews[1];
            titleViews[0] = nu;
            titleViews[1] = old;
            titleViews[0].animate().cancel();
            titleViews[0].setText(value);
            titleViews[0].setVisibility(VISIBLE);
            titleViews[0].setAlpha(0f);
            // Forward changes slide the new title in from 16dp below while the old one leaves
            // upward; backward reverses both.
            titleViews[0].setTranslationY(forward ? dp(16) : -dp(16));
            titleViews[0].animate().alpha(1f).translationY(0f).setDuration(duration).setInterpolator(interpolator).start();
            titleViews[1].animate().cancel();
            // The end action captures the outgoing view itself, so a later swap cannot hide the
            // wrong slot.
            titleViews[1].animate().alpha(0f).translationY(forward ? -dp(16) : dp(16)).setDuration(duration).setInterpolator(interpolator).withEndAction(() -> old.setVisibility(GONE)).start();
            requestLayout();
        }

        public void setSubtitle(CharSequence value) {
            subtitle = value;
            // A running crossfade is stopped and its outgoing view hidden before the plain set.
            if (subtitleOutView != null) {
                subtitleOutView.animate().cancel();
                subtitleOutView.setVisibility(GONE);
            }
            if (subtitleView == null) {
                // No view is created for an empty subtitle when none exists yet.
                if (TextUtils.isEmpty(value)) {
                    return;
                }
                subtitleView = createSubtitleView();
            }
            subtitleView.animate().cancel();
            subtitleView.setAlpha(1f);
            subtitleView.setTranslationY(0f);
            subtitleView.setText(value);
            // An empty value hides the subtitle with GONE, which moves the title back to the row
            // center.
            subtitleView.setVisibility(TextUtils.isEmpty(value) ? GONE : VISIBLE);
            requestLayout();
        }

        /**
         * Смена подписи кросс-фейдом по вертикали.
         * {@link #subtitleView} — видимая подпись, {@link #subtitleOutView} — уезжающая;
         * слоты меняются местами при каждой смене.
         */
        public void setSubtitleAnimated(CharSequence value) {
            // Falls back to an instant set when no subtitle is visible, the new one is empty, or
            // it is unchanged; only a real change reaches setSubtitle.
            if (!hasSubtitle() || TextUtils.isEmpty(value) || TextUtils.equals(subtitle, value)) {
                if (!TextUtils.equals(subtitle, value)) {
                    setSubtitle(value);
                }
                return;
            }
            subtitle = value;
            SimpleTextView out = subtitleOutView;
            if (out == null) {
                out = createSubtitleView();
                subtitleOutView = out;
            }
            // The slots swap, so the spare view becomes the incoming subtitle and the old one
            // animates out and is hidden at the end.
            SimpleTextView nu = subtitleView;
            subtitleView = out;
            subtitleOutView = nu;
            subtitleView.animate().cancel();
            subtitleView.setText(value);
            subtitleView.setVisibility(VISIBLE);
            subtitleView.setAlpha(0f);
            // The incoming subtitle rises 6dp into place while the outgoing one moves 6dp up and
            // fades.
            subtitleView.setTranslationY(dp(6));
            subtitleView.animate().alpha(1f).translationY(0f).setDuration(380).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT).start();
            subtitleOutView.animate().cancel();
            subtitleOutView.animate().alpha(0f).translationY(-dp(6)).setDuration(380).setInterpolator(CubicBezierInterpolator.EASE_OUT_QUINT)
                    .withEndAction(() -> nu.setVisibility(GONE)).start();
            requestLayout();
        }

        private SimpleTextView createSubtitleView() {
            SimpleTextView simpleTextView = new SimpleTextView(getContext());
            simpleTextView.setGravity(Gravity.CENTER);
            simpleTextView.setTextSize(14);
            simpleTextView.setTextColor(subtitleColor);
            addView(simpleTextView, LayoutHelper.createFrame(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.TOP | Gravity.LEFT));
            return simpleTextView;
        }

        private boolean isSubtitleView(View child) {
            return child == subtitleView || child == subtitleOutView;
        }

        private boolean hasSubtitle() {
            // A subtitle counts only while its current view is not GONE; the outgoing view does
            // not count.
            return subtitleView != null && subtitleView.getVisibility() != GONE;
        }

        public void updateColors() {
            // Both title slots and both subtitle slots get the current colors, whichever is
            // showing.
            for (SimpleTextView tv : titleViews) {
                if (tv != null) {
                    tv.setTextColor(titleColor);
                    tv.setEmojiColor(titleColor);
                }
            }
            if (subtitleView != null) {
                subtitleView.setTextColor(subtitleColor);
            }
            if (subtitleOutView != null) {
                subtitleOutView.setTextColor(subtitleColor);
            }
        }

        @Override
        public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            int width = MeasureSpec.getSize(widthMeasureSpec);
            int height = MeasureSpec.getSize(heightMeasureSpec);
            // Title width available between the insets, never negative; a 360 px bar with a 110 px
            // inset leaves 140 px.
            int textWidth = Math.max(0, width - sideInset * 2);
            for (SimpleTextView tv : titleViews) {
                if (tv != null && tv.getVisibility() != GONE) {
                    // Titles get at most 24dp of text height plus their padding; subtitles at most
                    // 20dp.
                    tv.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(24) + tv.getPaddingTop() + tv.getPaddingBottom(), MeasureSpec.AT_MOST));
                }
            }
            if (hasSubtitle()) {
                subtitleView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST));
            }
            if (subtitleOutView != null && subtitleOutView.getVisibility() != GONE) {
                subtitleOutView.measure(MeasureSpec.makeMeasureSpec(textWidth, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(dp(20), MeasureSpec.AT_MOST));
            }
            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                // Any other child added by callers is measured normally against the full block.
                if (child != titleViews[0] && child != titleViews[1] && !isSubtitleView(child) && child.getVisibility() != GONE) {
                    measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);
                }
            }
            setMeasuredDimension(width, height);
        }

        @Override
        public void onLayout(boolean changed, int left, int top, int right, int bottom) {
            int width = right - left;
            int height = bottom - top;
            boolean hasSubtitle = hasSubtitle();
            for (SimpleTextView tv : titleViews) {
                if (tv == null || tv.getVisibility() == GONE) {
                    continue;
                }
                // С подписью заголовок занимает верхнюю половину строки.
                int textTop = hasSubtitle
                        ? (height / 2 - tv.getTextHeight()) / 2 + dp(5)
                        : (height - tv.getTextHeight()) / 2;
                int x = (width - tv.getMeasuredWidth()) / 2;
                // The top padding is subtracted so the text itself, not the padded view, lands at
                // textTop.
                int y = textTop - tv.getPaddingTop();
                tv.layout(x, y, x + tv.getMeasuredWidth(), y + tv.getMeasuredHeight());
            }
            if (hasSubtitle) {
                for (SimpleTextView tv : new SimpleTextView[]{subtitleView, subtitleOutView}) {
                    if (tv == null || tv.getVisibility() == GONE) {
                        continue;
                    }
                    int half = height / 2;
                    // The subtitle is centered in the lower half and raised 2dp; with a 56 px row
                    // and 16 px text it starts at 28 + 6 - 2 = 32 px.
                    int y = half + (half - tv.getTextHeight()) / 2 - dp(2);
                    int x = (width - tv.getMeasuredWidth()) / 2;
                    // Subtitle height is the text height rather than the measured height.
                    tv.layout(x, y, x + tv.getMeasuredWidth(), y + tv.getTextHeight());
                }
            }

            int childCount = getChildCount();
            for (int i = 0; i < childCount; i++) {
                View child = getChildAt(i);
                if (child == titleViews[0] || child == titleViews[1] || isSubtitleView(child) || child.getVisibility() == GONE) {
                    continue;
                }
                LayoutParams lp = (LayoutParams) child.getLayoutParams();
                int x = lp.leftMargin;
                // Other children sit at their left margin and are centered vertically.
                int y = (height - child.getMeasuredHeight()) / 2 + lp.topMargin - lp.bottomMargin;
                child.layout(x, y, x + child.getMeasuredWidth(), y + child.getMeasuredHeight());
            }
        }
    }

    /**
     * Кнопка «назад». В action mode BackDrawable поворачивается сам, прочие иконки
     * сменяются крестиком с поворотом и фейдом.
     */
    public class BackButtonView extends View implements FactorAnimator.Target {

        /**
         * closeAnimator moves from the icon to the close cross; replaceAnimator runs from 0 to 1
         * during an icon crossfade and rests at 1 otherwise, which setDrawable forces.
         */
        private Drawable drawable, replacedDrawable;
        private final BoolAnimator closeAnimator = new BoolAnimator(0, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION);
        private final FactorAnimator replaceAnimator = new FactorAnimator(1, this, CubicBezierInterpolator.EASE_OUT_QUINT, DURATION, 1f);
        /**
         * The cross is tinted with the action-mode item color in updateColors.
         */
        private final Drawable closeDrawable;

        public BackButtonView(Context context) {
            super(context);
            closeDrawable = ContextCompat.getDrawable(context, R.drawable.ic_ab_close).mutate();
            updateColors();
        }

        public void setDrawable(Drawable drawable) {
            // Any running crossfade is cut short and the previous icon dropped.
            replaceAnimator.cancel();
            replaceAnimator.forceFactor(1f);
            replacedDrawable = null;
            if (this.drawable != null) {
                // The old icon's callback is cleared and the new one's set, so only the current
                // icon's invalidations reach this view.
                this.drawable.setCallback(null);
            }
            this.drawable = drawable;
            if (drawable != null) {
                drawable.setCallback(this);
                // Outside action mode a new icon resets the cross without animation.
                if (!actionModeVisible) {
                    closeAnimator.setValue(false, false);
                }
            }
            updateColors();
            invalidate();
        }

        /** Смена иконки кросс-фейдом. */
        public void replaceDrawable(Drawable drawable) {
            // Falls back to a plain set when there is no previous icon or animations are off.
            if (this.drawable == null || !isAnimationsAllowed()) {
                setDrawable(drawable);
                return;
            }
            // setDrawable clears the previous icon, so it is held here and restored afterwards as
            // the fading one.
            Drawable nextReplacedDrawable = this.drawable;
            setDrawable(drawable);
            replacedDrawable = nextReplacedDrawable;
            replaceAnimator.forceFactor(0f);
            replaceAnimator.animateTo(1f);
        }

        @Override
        public boolean verifyDrawable(@NonNull Drawable who) {
            // Both the current and the fading icon are accepted so their own invalidations repaint
            // the button.
            return who == drawable || who == replacedDrawable || super.verifyDrawable(who);
        }

        public void updateColors() {
            // BackDrawable gets both normal and rotated colors, a menu icon gets its icon color,
            // any other icon is tinted.
            setBackground(Theme.createSelectorDrawable(itemsBackgroundColor, 1));
            if (drawable instanceof BackDrawable) {
                ((BackDrawable) drawable).setColor(itemsColor);
                ((BackDrawable) drawable).setRotatedColor(itemsActionModeColor);
            } else if (drawable instanceof MenuDrawable) {
                ((MenuDrawable) drawable).setIconColor(itemsColor);
            } else if (drawable != null) {
                drawable.setColorFilter(new PorterDuffColorFilter(itemsColor, PorterDuff.Mode.SRC_IN));
            }
            closeDrawable.setColorFilter(new PorterDuffColorFilter(itemsActionModeColor, PorterDuff.Mode.SRC_IN));
            invalidate();
        }

        public void setActionMode(boolean visible, boolean animated) {
            boolean rotates = drawable instanceof BackDrawable;
            // Without an icon the cross is shown at once, since the whole button fades in through
            // applyFactors; hiding is left to that fade as well.
            if (drawable == null) {
                if (visible) {
                    closeAnimator.setValue(true, false);
                }
                return;
            }
            // A BackDrawable turns itself for action mode; other icons crossfade into the cross.
            if (rotates) {
                ((BackDrawable) drawable).setRotation(visible ? 1f : 0f, animated);
            } else {
                closeAnimator.setValue(visible, animated);
            }
        }

        @Override
        public void onFactorChanged(int id, float factor, float fraction, FactorAnimator callee) {
            invalidate();
        }

        @Override
        public void onFactorChangeFinished(int id, float finalFactor, FactorAnimator callee) {
            // Id 1 is the replace animator; once it settles at 1 the faded icon is released.
            if (id == 1 && finalFactor == 1f) {
                replacedDrawable = null;
            }
        }

        @Override
        public void onDraw(Canvas canvas) {
            float cx = getWidth() / 2f, cy = getHeight() / 2f;
            float toAction = closeAnimator.getFloatValue();
            float replace = replaceAnimator.getFactor();
            // Первую половину замены гаснет старая иконка, вторую — проявляется новая.
            if (replacedDrawable != null && replace < .5f) {
                drawCentered(canvas, replacedDrawable, cx, cy, (1f - toAction) * (1f - replace * 2f), 0f);
            } else if (drawable != null && toAction < 1f) {
                float incoming = Math.min(1f, (replace - .5f) * 2f + (replacedDrawable == null ? 1f : 0f));
                // Moving toward the cross turns the icon by up to -90 degrees as it fades, and the
                // cross arrives from +90 degrees; at 0.5 each is half visible and turned 45
                // degrees.
                drawCentered(canvas, drawable, cx, cy, (1f - toAction) * incoming, toAction * -90f);
            }
            if (toAction > 0f) {
                drawCentered(canvas, closeDrawable, cx, cy, toAction, (1f - toAction) * 90f);
            }
        }

        private void drawCentered(Canvas canvas, Drawable drawable, float cx, float cy, float alpha, float rotation) {
            // Icons without an intrinsic size are drawn at 24dp square.
            int width = drawable.getIntrinsicWidth(), height = drawable.getIntrinsicHeight();
            if (width <= 0 || height <= 0) {
                width = height = dp(24);
            }
            drawable.setBounds(0, 0, width, height);
            drawable.setAlpha((int) (255 * alpha));
            canvas.save();
            canvas.rotate(rotation, cx, cy);
            // Icons shrink toward 0.6 as they fade, around the button's center.
            float scale = AndroidUtilities.lerp(.6f, 1f, alpha);
            canvas.scale(scale, scale, cx, cy);
            canvas.translate(cx - width / 2f, cy - height / 2f);
            drawable.draw(canvas);
            canvas.restore();
        }

        @Override
        public void setAlpha(float alpha) {
            super.setAlpha(alpha);
            // Стеклянная подложка кнопки рисуется родителем.
            SimpleActionBar.this.invalidate();
        }

        @Override
        public void setTranslationX(float translationX) {
            // Moving the button also moves the backing painted by the parent, so the parent
            // repaints.
            super.setTranslationX(translationX);
            SimpleActionBar.this.invalidate();
        }
    }
}
