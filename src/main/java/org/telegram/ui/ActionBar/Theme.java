/*
 * Supplies colours by integer key, either from one built-in light palette or from a
 * ResourcesProvider when a caller passes one, and builds shared paints and state-list drawables.
 * keysCount++ hands out the keys in declaration order, so each key is an index into defaultColors;
 * the array is sized from keysCount after the last key and filled in a static block. getColor(key,
 * provider) leaves the whole answer to a non-null provider and otherwise reads the palette, giving
 * opaque red for a key outside it. The selector helpers pair a pressed-state drawable with a
 * transparent or plain fallback, and the colour helpers mix or scale ARGB ints.
 */
package org.telegram.ui.ActionBar;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.ShapeDrawable;
import android.graphics.drawable.StateListDrawable;
import android.graphics.drawable.shapes.OvalShape;

public class Theme {

    /**
     * Read by each key initializer below. Static fields initialize from top to bottom, so the
     * first key gets 0 and the next 1, and keysCount ends up as the number of keys.
     */
    private static int keysCount;

    /**
     * A key's value is its position in this list: key_windowBackgroundWhite is 0 and
     * key_windowBackgroundWhiteBlackText is 1, so inserting a key shifts every key below it.
     */
    public static final int key_windowBackgroundWhite = keysCount++;
    public static final int key_windowBackgroundWhiteBlackText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText = keysCount++;
    public static final int key_windowBackgroundGray = keysCount++;
    public static final int key_actionBarDefault = keysCount++;
    public static final int key_actionBarDefaultTitle = keysCount++;
    public static final int key_divider = keysCount++;
    public static final int key_dialogBackground = keysCount++;
    public static final int key_dialogTextBlack = keysCount++;
    public static final int key_dialogButton = keysCount++;
    public static final int key_windowBackgroundWhiteBlueHeader = keysCount++;
    public static final int key_windowBackgroundWhiteValueText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText4 = keysCount++;
    public static final int key_windowBackgroundChecked = keysCount++;
    public static final int key_windowBackgroundUnchecked = keysCount++;
    public static final int key_windowBackgroundCheckText = keysCount++;
    public static final int key_switchTrack = keysCount++;
    public static final int key_switchTrackChecked = keysCount++;
    public static final int key_radioBackground = keysCount++;
    public static final int key_radioBackgroundChecked = keysCount++;
    public static final int key_listSelector = keysCount++;
    public static final int key_undo_background = keysCount++;
    public static final int key_undo_infoColor = keysCount++;
    public static final int key_voipgroup_actionBar = keysCount++;
    public static final int key_voipgroup_actionBarItems = keysCount++;
    public static final int key_voipgroup_speakingText = keysCount++;
    public static final int key_dialogSearchBackground = keysCount++;
    public static final int key_chat_inReactionButtonBackground = keysCount++;
    public static final int key_chat_inReactionButtonTextSelected = keysCount++;
    public static final int key_chats_unreadCounter = keysCount++;
    public static final int key_chats_unreadCounterMuted = keysCount++;
    public static final int key_chats_unreadCounterText = keysCount++;
    public static final int key_chat_inBubble = keysCount++;
    public static final int key_chat_outBubble = keysCount++;
    public static final int key_chat_messageTextIn = keysCount++;
    public static final int key_chat_messageTextOut = keysCount++;
    public static final int key_chat_inTimeText = keysCount++;
    public static final int key_chat_outTimeText = keysCount++;
    public static final int key_chat_messageLinkIn = keysCount++;
    public static final int key_chat_messageLinkOut = keysCount++;
    public static final int key_chat_inReplyNameText = keysCount++;
    public static final int key_chat_outReplyNameText = keysCount++;
    public static final int key_chat_outBubbleGradient1 = keysCount++;
    public static final int key_chat_outBubbleGradient2 = keysCount++;
    public static final int key_chat_outBubbleGradient3 = keysCount++;
    public static final int key_featuredStickers_addButton = keysCount++;
    public static final int key_featuredStickers_buttonText = keysCount++;
    public static final int key_text_RedRegular = keysCount++;

    public static final int key_windowBackgroundWhiteHintText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayIcon = keysCount++;
    public static final int key_chat_inTextSelectionHighlight = keysCount++;
    public static final int key_chat_TextSelectionCursor = keysCount++;
    public static final int key_actionBarDefaultSubmenuItem = keysCount++;
    public static final int key_actionBarDefaultSubmenuItemIcon = keysCount++;
    public static final int key_actionBarDefaultSubmenuBackground = keysCount++;
    public static final int key_text_RedBold = keysCount++;
    public static final int key_dialogEmptyImage = keysCount++;
    public static final int key_color_green = keysCount++;
    public static final int key_dialogSearchHint = keysCount++;
    public static final int key_dialogTextGray3 = keysCount++;
    public static final int key_dialogTopBackground = keysCount++;
    public static final int key_wallet_comment = keysCount++;
    public static final int key_windowBackgroundWhiteBlueText = keysCount++;
    public static final int key_windowBackgroundWhiteGrayText2 = keysCount++;
    /**
     * The last key. defaultColors is sized from keysCount right after this line, so a key declared
     * after the array would fall outside it: getColor would give the red fallback, and a palette
     * assignment for that key would throw ArrayIndexOutOfBoundsException.
     */
    public static final int key_windowBackgroundWhiteGrayText6 = keysCount++;

    // The one light palette, indexed by key.
    private static final int[] defaultColors = new int[keysCount];

    static {
        // The assignments may run in any order, since each writes only its own slot; a key with no
        // line here reads as 0.
        defaultColors[key_windowBackgroundWhite] = 0xffffffff;
        defaultColors[key_color_green] = 0xff3db864;
        defaultColors[key_dialogSearchHint] = 0xff96a0a9;
        defaultColors[key_dialogTextGray3] = 0xff8a8a8a;
        defaultColors[key_dialogTopBackground] = 0xffd5d9de;
        defaultColors[key_text_RedBold] = 0xffd63939;
        defaultColors[key_wallet_comment] = 0xff2f3b47;
        defaultColors[key_windowBackgroundWhiteBlueText] = 0xff3a8fe8;
        defaultColors[key_windowBackgroundWhiteGrayText2] = 0xff8e969d;
        defaultColors[key_windowBackgroundWhiteGrayText6] = 0xff757575;
        defaultColors[key_windowBackgroundWhiteBlackText] = 0xff222222;
        defaultColors[key_windowBackgroundWhiteGrayText] = 0xff8a8a8a;
        defaultColors[key_windowBackgroundGray] = 0xfff0f0f0;
        defaultColors[key_actionBarDefault] = 0xff527da3;
        defaultColors[key_actionBarDefaultTitle] = 0xffffffff;
        defaultColors[key_divider] = 0xffd9d9d9;
        defaultColors[key_dialogBackground] = 0xffffffff;
        defaultColors[key_dialogTextBlack] = 0xff222222;
        defaultColors[key_dialogButton] = 0xff4991cc;
        defaultColors[key_windowBackgroundWhiteBlueHeader] = 0xff3a8ccf;
        defaultColors[key_windowBackgroundWhiteValueText] = 0xff2f8cc9;
        defaultColors[key_windowBackgroundWhiteGrayText4] = 0xff808080;
        defaultColors[key_windowBackgroundChecked] = 0xff429bdb;
        defaultColors[key_windowBackgroundUnchecked] = 0xff9da7b1;
        defaultColors[key_windowBackgroundCheckText] = 0xffffffff;
        defaultColors[key_switchTrack] = 0xffb0b5ba;
        defaultColors[key_switchTrackChecked] = 0xff52ade9;
        defaultColors[key_radioBackground] = 0xffb3b3b3;
        defaultColors[key_radioBackgroundChecked] = 0xff37a9f0;
        // The alpha byte is 0x14, 20 of 255, so this colour is mostly transparent.
        defaultColors[key_listSelector] = 0x14000000;
        defaultColors[key_undo_background] = 0xea272f38;
        defaultColors[key_undo_infoColor] = 0xffffffff;
        defaultColors[key_voipgroup_actionBar] = 0xff232a33;
        defaultColors[key_voipgroup_actionBarItems] = 0xffffffff;
        defaultColors[key_voipgroup_speakingText] = 0xff44e87f;
        defaultColors[key_dialogSearchBackground] = 0xfff2f4f5;
        defaultColors[key_chat_inReactionButtonBackground] = 0xff3a8ccf;
        defaultColors[key_chat_inReactionButtonTextSelected] = 0xffffffff;
        defaultColors[key_chats_unreadCounter] = 0xff4ecc5e;
        defaultColors[key_chats_unreadCounterMuted] = 0xffc7c7c7;
        defaultColors[key_chats_unreadCounterText] = 0xffffffff;
        defaultColors[key_chat_inBubble] = 0xffffffff;
        defaultColors[key_chat_outBubble] = 0xffefffde;
        defaultColors[key_chat_messageTextIn] = 0xff000000;
        defaultColors[key_chat_messageTextOut] = 0xff000000;
        defaultColors[key_chat_inTimeText] = 0xffa1aab3;
        defaultColors[key_chat_outTimeText] = 0xff70b15c;
        defaultColors[key_chat_messageLinkIn] = 0xff2678b6;
        defaultColors[key_chat_messageLinkOut] = 0xff2678b6;
        defaultColors[key_chat_inReplyNameText] = 0xff3a8ccf;
        defaultColors[key_chat_outReplyNameText] = 0xff55ab4f;
        // The gradient colours stay 0: the outgoing bubble has no gradient.
        defaultColors[key_featuredStickers_addButton] = 0xff50a8eb;
        defaultColors[key_featuredStickers_buttonText] = 0xffffffff;
        defaultColors[key_text_RedRegular] = 0xffcc2929;
        defaultColors[key_windowBackgroundWhiteHintText] = 0xff979797;
        defaultColors[key_windowBackgroundWhiteGrayIcon] = 0xff8a8a8a;
        defaultColors[key_chat_inTextSelectionHighlight] = 0x5062a9e3;
        defaultColors[key_chat_TextSelectionCursor] = 0xff419ff9;
        defaultColors[key_actionBarDefaultSubmenuItem] = 0xff222222;
        defaultColors[key_actionBarDefaultSubmenuItemIcon] = 0xff676b70;
        defaultColors[key_actionBarDefaultSubmenuBackground] = 0xffffffff;
        defaultColors[key_dialogEmptyImage] = 0xff9da4ab;
    }

    /**
     * A per-screen colour source. When one is passed to getColor it answers every key itself, with
     * no fallback to the palette.
     */
    public interface ResourcesProvider {
        int getColor(int key);

        /**
         * Defaults to the same answer as getColor, so a provider needs to implement only that one
         * method.
         */
        default int getCurrentColor(int key) {
            return getColor(key);
        }

        /**
         * Defaults to Theme.isCurrentThemeDark(), which always returns false here.
         */
        default boolean isDark() {
            return Theme.isCurrentThemeDark();
        }
    }

    public static int getColor(int key) {
        return getColor(key, null);
    }

    public static int getColor(int key, ResourcesProvider resourcesProvider) {
        // A non-null provider is asked even for keys outside the palette; the range check below
        // applies only to the palette.
        if (resourcesProvider != null) {
            return resourcesProvider.getColor(key);
        }
        // Example: key_windowBackgroundWhite gives 0xffffffff, while a negative key or one at or
        // past defaultColors.length gives opaque red instead of throwing.
        return key >= 0 && key < defaultColors.length ? defaultColors[key] : 0xffff0000;
    }

    public static final android.graphics.Paint dividerPaint = new android.graphics.Paint();

    static {
        // getColor needs defaultColors already built, and static initializers run from top to
        // bottom, so this block has to stay below the array and its filling. The stroke width of 1
        // is one pixel, not dp.
        dividerPaint.setColor(getColor(key_divider));
        dividerPaint.setStrokeWidth(1);
    }

    // A pressed-state background in the given colour.
    public static Drawable createSelectorDrawable(int color) {
        StateListDrawable drawable = new StateListDrawable();
        // StateListDrawable uses the first entry whose states match, and the empty state set that
        // follows matches everything. The pressed entry therefore has to come first, or the
        // pressed colour would never show.
        drawable.addState(new int[]{android.R.attr.state_pressed}, new ColorDrawable(color));
        // Unpressed, the drawable shows a transparent ColorDrawable, so whatever is behind the
        // view shows through.
        drawable.addState(new int[0], new ColorDrawable(0));
        return drawable;
    }

    public static Drawable createCircleDrawable(int size, int color) {
        // The oval is scaled to the drawable's bounds; size, in pixels, only sets its intrinsic
        // width and height.
        ShapeDrawable drawable = new ShapeDrawable(new OvalShape());
        drawable.setIntrinsicWidth(size);
        drawable.setIntrinsicHeight(size);
        drawable.getPaint().setColor(color);
        return drawable;
    }

    // A pressed-state background in the given colour, with top and bottom corner radii in dp.
    public static Drawable createRadSelectorDrawable(int color, int topRad, int bottomRad) {
        // Radii are converted from dp here. The eight-entry array gives the two top corners topRad
        // and the two bottom corners bottomRad, each as an x and y pair.
        float top = org.telegram.messenger.AndroidUtilities.dp(topRad), bottom = org.telegram.messenger.AndroidUtilities.dp(bottomRad);
        ShapeDrawable pressed = new ShapeDrawable(new android.graphics.drawable.shapes.RoundRectShape(new float[]{top, top, top, top, bottom, bottom, bottom, bottom}, null, null));
        pressed.getPaint().setColor(color);
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], new ColorDrawable(0));
        return drawable;
    }

    // A view that takes the theme's colours again when the theme changes.
    public interface Colorable {
        void updateColors();

        // The keys whose colours the view takes, so a theme change can tell which views to update.
        default void addColorKeys(java.util.HashSet<Integer> keys) {
        }
    }

    // A pressed-state background in the given colour: 1 a circle, 5 a rounded rectangle, else a rectangle.
    public static Drawable createSelectorDrawable(int color, int type) {
        android.graphics.drawable.GradientDrawable pressed = new android.graphics.drawable.GradientDrawable();
        pressed.setColor(color);
        if (type == 1) {
            pressed.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        } else if (type == 5) {
            pressed.setCornerRadius(org.telegram.messenger.AndroidUtilities.dp(12));
        }
        // As in the selectors above, the pressed entry has to come before the catch-all empty
        // state.
        StateListDrawable drawable = new StateListDrawable();
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], new ColorDrawable(0));
        return drawable;
    }

    // Chat message paints and icons, made by the first message cell.
    public static android.text.TextPaint chat_msgTextPaint;
    public static android.text.TextPaint chat_timePaint;
    public static Drawable chat_msgInViewsDrawable;

    // The one palette is light.
    public static boolean isCurrentThemeDark() {
        return false;
    }

    // The colour the theme sets for the key; 0 where it sets none.
    public static int getCurrentColor(int key) {
        // Unlike getColor, this ignores any provider, and a key outside the palette gives 0
        // instead of opaque red.
        return key >= 0 && key < defaultColors.length ? defaultColors[key] : 0;
    }

    // The colour over drawn on top of base, by over's alpha.
    public static int blendOver(int base, int over) {
        // Source-over compositing on unpremultiplied colours: the result alpha is a + baseA*(1-a),
        // and each channel is the alpha-weighted mix of the two colours divided by that result
        // alpha.
        float a = android.graphics.Color.alpha(over) / 255f;
        float baseA = android.graphics.Color.alpha(base) / 255f;
        float outA = a + baseA * (1 - a);
        // When both colours are fully transparent, outA is 0; returning 0 avoids a division by
        // zero.
        if (outA <= 0) {
            return 0;
        }
        // Example: over 0xff336699 has a = 1, so the base gets weight 0 and outA is 1, and the
        // result is 0xff336699 whatever the base. The int casts truncate, so a fractional channel
        // rounds down.
        int r = (int) ((android.graphics.Color.red(over) * a + android.graphics.Color.red(base) * baseA * (1 - a)) / outA);
        int g = (int) ((android.graphics.Color.green(over) * a + android.graphics.Color.green(base) * baseA * (1 - a)) / outA);
        int b = (int) ((android.graphics.Color.blue(over) * a + android.graphics.Color.blue(base) * baseA * (1 - a)) / outA);
        // The result alpha is outA scaled back to 0..255 and truncated.
        return android.graphics.Color.argb((int) (outA * 255), r, g, b);
    }

    public static int multAlpha(int color, float multiply) {
        // Scales only the alpha and clamps it to 0..255, keeping RGB as it is. Example: alpha 200
        // with multiply 0.5 gives 100; with 2 it would be 400 and is clamped to 255; a negative
        // factor gives 0.
        return android.graphics.Color.argb(Math.max(0, Math.min(255, (int) (android.graphics.Color.alpha(color) * multiply))), android.graphics.Color.red(color), android.graphics.Color.green(color), android.graphics.Color.blue(color));
    }

    // Outlines of the glass capture areas, for drawing them while debugging.
    public static final android.graphics.Paint DEBUG_GREEN_STROKE = new android.graphics.Paint();
    public static final android.graphics.Paint DEBUG_RED_STROKE = new android.graphics.Paint();

    static {
        DEBUG_GREEN_STROKE.setStyle(android.graphics.Paint.Style.STROKE);
        DEBUG_GREEN_STROKE.setColor(0xff00ff00);
        DEBUG_RED_STROKE.setStyle(android.graphics.Paint.Style.STROKE);
        DEBUG_RED_STROKE.setColor(0xffff0000);
    }

    // A selector's ripple covers the whole view.
    public static final int RIPPLE_MASK_ALL = 5;

    /**
     * The radius is in pixels, unlike the dp radii of the selector helpers, and all four corners
     * get it.
     */
    public static ShapeDrawable createRoundRectDrawable(int rad, int color) {
        return createRoundRectDrawable(rad, rad, color);
    }

    // Top corners of radius topRad, bottom corners of bottomRad, in pixels.
    public static ShapeDrawable createRoundRectDrawable(int topRad, int bottomRad, int color) {
        // The eight radii are x and y pairs for top-left, top-right, bottom-right and bottom-left
        // in that order, so the first four entries take topRad.
        ShapeDrawable drawable = new ShapeDrawable(new android.graphics.drawable.shapes.RoundRectShape(new float[]{topRad, topRad, topRad, topRad, bottomRad, bottomRad, bottomRad, bottomRad}, null, null));
        drawable.getPaint().setColor(color);
        return drawable;
    }

    // A rounded rectangle in defaultColor, in pressedColor while pressed.
    public static Drawable createSimpleSelectorRoundRectDrawable(int rad, int defaultColor, int pressedColor) {
        StateListDrawable drawable = new StateListDrawable();
        // Two separate drawables, so the pressed and normal colours don't share a Paint; the
        // pressed entry again comes first.
        drawable.addState(new int[]{android.R.attr.state_pressed}, createRoundRectDrawable(rad, pressedColor));
        drawable.addState(new int[0], createRoundRectDrawable(rad, defaultColor));
        return drawable;
    }

    // A circle with a vertical gradient from top to bottom.
    public static Drawable createCircleDrawable(int size, int top, int bottom) {
        // TOP_BOTTOM puts top at the upper edge and bottom at the lower edge; setSize sets the
        // intrinsic size in pixels.
        android.graphics.drawable.GradientDrawable drawable = new android.graphics.drawable.GradientDrawable(android.graphics.drawable.GradientDrawable.Orientation.TOP_BOTTOM, new int[]{top, bottom});
        drawable.setShape(android.graphics.drawable.GradientDrawable.OVAL);
        drawable.setSize(size, size);
        return drawable;
    }

    // A background in color, in pressedColor while pressed, with top and bottom radii in dp.
    public static Drawable createRadSelectorDrawable(int color, int pressedColor, int topRad, int bottomRad) {
        // The radii are converted from dp once and used for both shapes, so the pressed and normal
        // backgrounds match in outline.
        float top = org.telegram.messenger.AndroidUtilities.dp(topRad), bottom = org.telegram.messenger.AndroidUtilities.dp(bottomRad);
        float[] radii = new float[]{top, top, top, top, bottom, bottom, bottom, bottom};
        ShapeDrawable normal = new ShapeDrawable(new android.graphics.drawable.shapes.RoundRectShape(radii, null, null));
        normal.getPaint().setColor(color);
        ShapeDrawable pressed = new ShapeDrawable(new android.graphics.drawable.shapes.RoundRectShape(radii, null, null));
        pressed.getPaint().setColor(pressedColor);
        StateListDrawable drawable = new StateListDrawable();
        // The pressed entry comes before the catch-all state; in any other state the drawable
        // shows the normal shape in color.
        drawable.addState(new int[]{android.R.attr.state_pressed}, pressed);
        drawable.addState(new int[0], normal);
        return drawable;
    }

    public static void setDrawableColor(android.graphics.drawable.Drawable drawable, int color) {
        // ShapeDrawable and GradientDrawable have their fill recoloured. Any other drawable gets
        // an SRC_IN filter, which paints color over every pixel the drawable already covers, so an
        // icon keeps its shape. Null is ignored.
        if (drawable instanceof android.graphics.drawable.ShapeDrawable) {
            ((android.graphics.drawable.ShapeDrawable) drawable).getPaint().setColor(color);
        } else if (drawable instanceof android.graphics.drawable.GradientDrawable) {
            ((android.graphics.drawable.GradientDrawable) drawable).setColor(color);
        } else if (drawable != null) {
            drawable.setColorFilter(new android.graphics.PorterDuffColorFilter(color, android.graphics.PorterDuff.Mode.SRC_IN));
        }
    }
}
