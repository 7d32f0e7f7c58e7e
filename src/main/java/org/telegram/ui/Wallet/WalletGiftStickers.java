/*
 * Lets gifts from the wallet's collectible grid be peeled off as stickers and stuck on the front
 * face of a wallet card, then moved, rotated, scaled, thrown into a bin, or used to recolor the
 * card's background pattern. One animation tick steps spring-driven state for every sticker and
 * redraws three surfaces: this overlay view, a card layer and a pattern layer that are both added
 * to the card's front face. Stickers on the card draw on the card layer, and stickers moving
 * between grid and card draw on this overlay. The host must route gestures into touch(), and grid
 * cells register through bind and unbind. The layout is saved to per-wallet shared preferences and
 * pushed to the server after a debounce, and server cards are merged back through applyCard. Given
 * a server card, the view becomes a read-only display of that card.
 */
package org.telegram.ui.Wallet;

import static org.telegram.messenger.AndroidUtilities.dp;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Region;
import android.graphics.Shader;
import android.os.SystemClock;
import android.text.Layout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.OvershootInterpolator;

import androidx.core.graphics.ColorUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Random;

import org.json.JSONObject;
import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.AppGlobalConfig;
import org.telegram.messenger.ImageLocation;
import org.telegram.messenger.ImageReceiver;
import org.telegram.messenger.LocaleController;
import org.telegram.messenger.MessagesController;
import org.telegram.messenger.MessagesStorage;
import org.telegram.messenger.R;
import org.telegram.messenger.UserConfig;
import org.telegram.messenger.Utilities;
import org.telegram.tgnet.ConnectionsManager;
import org.telegram.tgnet.tl.TL_stars;
import org.telegram.tgnet.tl.TL_stories;
import org.telegram.tgnet.tl.TL_wallet;
import org.telegram.ui.ActionBar.ActionBar;
import org.telegram.ui.ActionBar.BaseFragment;
import org.telegram.ui.ActionBar.Theme;
import org.telegram.ui.Components.BulletinFactory;
import org.telegram.ui.Components.ItemOptions;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.RLottieDrawable;
import org.telegram.ui.Stories.recorder.HintView2;

import tw.nekomimi.nekogram.NekoConfig;

public final class WalletGiftStickers extends View {

    /**
     * Base sticker edge as a fraction of the card face width, which size() multiplies out: a 336
     * px wide face gives a 77.6 px sticker at user scale 1.
     */
    private static final float STICKER_SIZE = 0.231F;
    /**
     * Key in the global settings; once it is true, the first-use drag hint is never started again.
     */
    private static final String PREFERENCES_TIP = "walletcardstickerhint";

    /**
     * Subdivisions per side of the bitmap mesh used by drawCurl; the mesh arrays below hold
     * (MESH_STEPS + 1)² vertices.
     */
    private static final int MESH_STEPS = 14;
    /**
     * When a new sticker is placed, evictOverLimit sends the oldest ones home so that no more than
     * this many stay on the card.
     */
    private static final int MAX_ON_CARD = 10;
    /**
     * Edge of the square plain and art textures; the gift frame is drawn into the inset area
     * 10..278, which is where the 288 / 268 ratio in artShare and drawHintDemo comes from.
     */
    private static final int STICKER_TEXTURE = 288;
    /**
     * Upper clamp for a sticker's user scale in rotate().
     */
    private static final float MAX_USER_SCALE = 1.21F;
    /**
     * Smallest on-card sticker edge in dp; divided by size() it gives the lower clamp for user
     * scale and the minimum size fitting() will accept.
     */
    private static final float MIN_RENDERED_DP = 32F;
    /**
     * A tap counts as hitting a placed sticker within this fraction of its drawn edge from its
     * center.
     */
    private static final float HIT_RADIUS = 0.44F;

    private final BaseFragment fragment;
    private final WalletCardComponent card;
    private final boolean readOnly;
    private final Host host;

    /**
     * Last card known from the server, or the card passed in for read-only display;
     * serverSignature is its string form, compared with localSignature() so that unchanged layouts
     * are not sent.
     */
    private TL_wallet.card serverCard;
    private String serverSignature;
    /**
     * Null in read-only mode, so every prefs access is guarded by readOnly or a null check.
     */
    private final SharedPreferences prefs;
    /**
     * Address of the sticker whose backdrop colors the card; persisted under the "style" key and
     * sent as bg_nft_address.
     */
    private String styleKey;
    private boolean hintOn;
    /**
     * Set by changed() and cleared when a request is sent or the layout is found equal to the
     * server's; while it is set, applyCard records server state but leaves the local layout alone.
     */
    private boolean dirty;
    /**
     * Non-zero while a setCardStickers request is in flight; sendCard and applyCard both wait on
     * it.
     */
    private int syncRequestId;
    /**
     * Raised during applyCard so that the home() and putOnCard() calls it makes do not mark the
     * layout dirty and echo the server's own state back.
     */
    private boolean applying;
    /**
     * Only ever incremented; assigning ++zCounter to a sticker's zOrder makes it the topmost in
     * ordered() and in stickerAt().
     */
    private long zCounter;
    /**
     * Order in which stickers went onto the card; evictOverLimit removes the smallest values
     * first.
     */
    private long addedCounter;

    private final RLottieDrawable trashDrawable;
    /**
     * Keyed by NFT address; holds every sticker ever bound, whether on the card or not.
     */
    private final LinkedHashMap<String, Sticker> stickers = new LinkedHashMap<>();
    private final ArrayList<WalletGiftCell> cells = new ArrayList<>();
    private final ArrayList<Ripple> ripples = new ArrayList<>();
    private final ArrayList<Spark> sparks = new ArrayList<>();

    /**
     * Child views of the card face: patternLayer sits at index 0 behind the card content,
     * cardLayer at the card's sticker index, and both call back into drawPatterns and drawOnCard.
     */
    private final View patternLayer;
    private final View cardLayer;

    /**
     * Sticker under the current gesture; cleared on abandon, on menu dismissal and at the end of
     * finishTouch.
     */
    private Sticker touched;
    private boolean dragging;
    private boolean handling;
    /**
     * True while a peeled sticker hovers near the bin; on release it sends the sticker into the
     * bin instead of placing it.
     */
    private boolean overBin;
    /**
     * True when the gesture started on a placed sticker rather than on a grid tile.
     */
    private boolean fromCard;
    /**
     * True once this view consumes the gesture; the parent is then told not to intercept it.
     */
    private boolean ownsTouch;
    /**
     * A grid touch that has not been claimed yet: it becomes a pickup after 170 ms or a drag on a
     * move over the art, otherwise it is abandoned to the scrolling grid.
     */
    private boolean pending;
    /**
     * Set by a long press on a placed sticker; later moves then rotate and scale it around its
     * center.
     */
    private boolean holding;
    /**
     * Whether a grid touch began on the central 70% of the tile, the only region where a quick
     * move starts a drag.
     */
    private boolean onArt;

    private Sticker hintSticker;
    /**
     * Spot fitted for the hint sticker as {x, y, user scale} in face coordinates; toss() reuses it
     * so the sticker lands where the dashed outline was shown.
     */
    private float[] hintFit;

    /**
     * Size of the card front face, refreshed by geometry(); every face-space computation and every
     * saved fraction depends on it.
     */
    private float width;
    private float height;
    private float rotX, rotY;

    /**
     * Placed sticker currently showing the dashed ring and the two rotate handles.
     */
    private Sticker selected;
    private long lastFrame;
    private boolean disposed;
    /**
     * Shared springs: bin slide-in, bin hover expansion, card squash on impact, horizontal and
     * vertical card kick, and the current frame of the trash animation.
     */
    private final Spring bin = new Spring(0, 260F, 0.78F);
    private final Spring binHover = new Spring(0, 420F, 0.72F);
    private final Spring squash = new Spring(1, 420F, 0.38F);
    private final Spring kickH = new Spring(0, 170F, 0.42F);
    private final Spring kickV = new Spring(0, 170F, 0.42F);
    private final Spring trashFrame = new Spring(0, 120F, 1);

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final Paint plainPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    private final RectF plainRect = new RectF();
    private final Paint line = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF rect = new RectF();
    private final Path path = new Path();
    /**
     * Vertex positions and colors for drawBitmapMesh, reused on every curl draw to avoid
     * allocation.
     */
    private final float[] mesh = new float[(MESH_STEPS + 1) * (MESH_STEPS + 1) * 2];
    private final int[] meshColors = new int[(MESH_STEPS + 1) * (MESH_STEPS + 1)];
    private final Path sparkPath = new Path();

    private final Paint sheenPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    /**
     * Narrow white band, transparent except at its middle, that drawOnCard scales and slides
     * across each sticker; with SRC_ATOP it lightens only pixels already drawn.
     */
    private final LinearGradient sheen = new LinearGradient(0, 0, 1, 0,
            new int[]{0x00FFFFFF, 0x00FFFFFF, 0x14FFFFFF, 0x00FFFFFF, 0x00FFFFFF},
            new float[]{0, 0.36F, 0.5F, 0.64F, 1.0F},
            Shader.TileMode.CLAMP);
    private final Matrix sheenMatrix = new Matrix();

    private final Paint trashPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionDash = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionDot = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint selectionStroke = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * reveal runs from 0 to 1 during a color change; revealX and revealY are fractions of the face
     * where the circular reveal starts.
     */
    private float reveal = 1.0F, revealX = 0.5F, revealY = 0.5F;
    private boolean fadeReveal;
    /**
     * Sticker whose backdrop is fading out and sticker whose backdrop is fading in; pendingStyle
     * is a color waiting for its sticker to land before the reveal starts.
     */
    private Sticker oldStyle, shownStyle;
    private String pendingStyle;

    /**
     * Reused output of hintPose: warp, lift and flatten amounts.
     */
    private final float[] pose = new float[3];
    private final Spring hintDemo = new Spring(0, 260F, 1);
    private final Spring outlineShow = new Spring(0, 220F, 1);
    private final Paint outlinePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint outlineFill = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Matrix outlineMatrix = new Matrix();
    private final Path outlinePath = new Path();
    private final RectF outlineBounds = new RectF();
    /**
     * Grid cell currently told to draw the hint animation through drawHintDemo.
     */
    private WalletGiftCell demoCell;
    private HintView2 hintView, dragTipView;
    private boolean hintWanted;
    private float hintClock;
    private boolean hintDragOn;

    /**
     * True when the drag began on a sticker already on the card; only such drags can reach the
     * bin.
     */
    private boolean peeled;
    /**
     * State and pose recorded at touch down so that a cancelled drag can put the sticker back.
     */
    private int originalState;
    private float originalX, originalY, originalAngle, originalScale;
    private VelocityTracker velocity;
    private boolean menuOpen;
    private boolean trashClosing;
    /**
     * Vertical release velocity that home() uses to choose a shorter flight time.
     */
    private float releaseVelocityY;
    /**
     * Baseline distance and scale, last angle, starting rotation and accumulated turn for
     * rotate(); NaN distance or angle means that baseline has to be recaptured.
     */
    private float knobDistance, knobAngle, knobBase, knobScale, knobTotal;
    /**
     * Whether the rotation is currently snapped to a right angle, so the tick haptic fires only
     * when entering a snap.
     */
    private boolean snapped;
    private long downTime;
    private float downX, downY;
    private int pointerId;
    private float dragX, dragY;

    /**
     * Bounds of a sticker plus its shadow, used both for the QR overlap test and as the save-layer
     * rectangle.
     */
    private final RectF stickerBounds = new RectF();
    private final Paint erasePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect visible = new Rect();

    private final Matrix tileTransform = new Matrix();
    private final Matrix overlayTransform = new Matrix();
    /**
     * face maps card-face coordinates into this overlay's coordinates and inverse maps back; both
     * are refreshed by geometry().
     */
    private final Matrix face = new Matrix(), inverse = new Matrix();

    /**
     * Method references kept in fields so that the same instances can be removed, cancelled or
     * unregistered later.
     */
    private final Runnable sendCard = this::sendCard;
    private final ViewTreeObserver.OnScrollChangedListener hintScroll = this::wakeHint;
    private final ViewTreeObserver.OnPreDrawListener rotationSync = this::syncRotation;
    private final Runnable longPress = this::onLongPress;
    private final Runnable pickUp = this::onPickUp;

    /**
     * One animation frame: steps all springs, advances per-state logic, sparks, ripples, reveal
     * and bin, pushes impact, kick and ribbon state to the card and cells, redraws all three
     * surfaces, and reposts itself until nothing moves.
     */
    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            if (disposed || !isAttachedToWindow()) return;
            long now = SystemClock.uptimeMillis();
            // The first frame after an idle stop uses 1/60 s, and longer gaps are capped at 32 ms
            // so a stall cannot launch springs; a 100 ms gap steps 0.032 s.
            float dt = lastFrame == 0 ? 1 / 60F : Math.min(0.032F, (now - lastFrame) / 1000.0F);
            lastFrame = now;
            // Nothing can be positioned before the face is laid out with an invertible transform;
            // the tick stops and the next wake() retries.
            if (!geometry()) return;
            boolean moving = false;
            for (var sticker : stickers.values()) {
                // Saved positions are fractions of the face, so stickers are restored lazily here
                // once width and height are known.
                restore(sticker);
                // Keeps the processed art in step with the animation frame for every sticker on
                // the card, even when it is not drawn this frame.
                if (sticker.onCard()) sticker.bitmap();
                for (var spring : sticker.springs) moving |= spring.step(dt);
                int state = sticker.state;
                if (state == Sticker.FLYING) {
                    float distance = Utilities.dist(sticker.x.value + sticker.arcX.value, sticker.y.value + sticker.arcY.value,
                            sticker.x.target, sticker.y.target);
                    // A single ripple is emitted once the sticker is low (lift below 0.36) and
                    // within 24 dp of its target.
                    if (!sticker.ring && sticker.lift.value < 0.36F && distance < dp(24.0F)) {
                        sticker.ring = true;
                        ripples.add(new Ripple(sticker.x.target, sticker.y.target));
                    }
                    // Touchdown, within 12 dp and lift below 0.22, fires once: it starts the
                    // impact shadow and squashes and kicks the card. Flung stickers hit harder,
                    // with stiffness 420, impulse −0.75 and kick 3.4, against 260, −0.28 and 1.4
                    // for a drop.
                    if (!sticker.contact && sticker.lift.value < 0.22F && distance < dp(12.0F)) {
                        sticker.contact = true;
                        sticker.impact.set(1.0F).to(0.0F);
                        squash.with(sticker.flewIn ? 420.0F : 260.0F, sticker.flewIn ? 0.38F : 0.85F);
                        squash.velocity -= sticker.flewIn ? 0.75F : 0.28F;
                        float kick = sticker.flewIn ? 3.4F : 1.4F;
                        // The kick points from the card center toward the landing spot: a sticker
                        // landing at the right edge of a flung toss gives (1 − 0.5) × 2 × 3.4 =
                        // 3.4 horizontal velocity.
                        kickH.velocity += (sticker.x.target / width - 0.5F) * 2.0F * kick;
                        kickV.velocity += (sticker.y.target / height - 0.5F) * 2.0F * kick;
                        if (sticker.flewIn) spawnSparks(sticker.x.target, sticker.y.target);
                        // A color chosen for a sticker that was still off the card starts
                        // revealing only now, from the landing point.
                        if (sticker.key.equals(pendingStyle)) {
                            startReveal(sticker, false);
                            pendingStyle = null;
                        }
                    }
                    // The slap happens once, when the curl has mostly flattened; the scale dip is
                    // what makes the sticker visibly press down.
                    if (!sticker.slapped && sticker.curl.value < 0.3F) {
                        sticker.slapped = true;
                        sticker.scale.velocity -= 1.4F;
                        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                    }
                    // Becomes PLACED only after the slap, within half a pixel, and with scale
                    // settled, and then snaps x and y exactly to their targets so saved and sent
                    // coordinates match what is shown.
                    if (sticker.slapped && distance < 0.5F && Math.abs(sticker.scale.value - 1.0F) < 0.004F
                            && Math.abs(sticker.scale.velocity) < 0.02F) {
                        sticker.state = Sticker.PLACED;
                        sticker.x.set(sticker.x.target);
                        sticker.y.set(sticker.y.target);
                    }
                    moving = true;
                } else if (state == Sticker.HOMING) {
                    float t = Math.min(1.0F, sticker.homeT + dt / sticker.homeDuration);
                    sticker.homeT = t;
                    float left = 1.0F - t;
                    float eased = 1.0F - left * left;
                    var cell = cell(sticker);
                    // The grid cell grows back from its drawn scale to 1 over the first half of
                    // the flight, using a smoothstep curve.
                    float grow = Utilities.clamp01(t / 0.5F);
                    float cellScale = cell != null
                            ? AndroidUtilities.lerp(sticker.homeCell, 1.0F, grow * grow * (3.0F - grow * 2.0F))
                            : 1.0F;
                    if (cell != null) {
                        cell.setScaleX(cellScale);
                        cell.setScaleY(cellScale);
                    }
                    var target = tile(sticker);
                    // Without a visible tile there is nowhere to fly to, so the sticker just
                    // shrinks away in place.
                    if (target == null) {
                        sticker.scale.set(sticker.homeScale * (1.0F - eased));
                    } else {
                        // The path bows upward by at most 90 dp or 28% of the distance; the term
                        // (1 − e) × 2 × e × bow peaks at e = 0.5 with half the bow.
                        float arc = (float) Math.sin(eased * Math.PI);
                        float bow = Math.min(dp(90.0F),
                                Utilities.dist(target.centerX(), target.centerY(), sticker.homeX, sticker.homeY) * 0.28F);
                        sticker.x.set(AndroidUtilities.lerp(sticker.homeX, target.centerX(), eased));
                        sticker.y.set(AndroidUtilities.lerp(sticker.homeY, target.centerY(), eased)
                                - (1.0F - eased) * 2.0F * eased * bow);
                        // Scale at which the sticker matches the gift art inside the tile;
                        // dividing by the cell's scale keeps the two from being applied twice,
                        // since the tween multiplies cellScale back in.
                        float tileScale = target.width() / cellScale * artShare(sticker) / size();
                        sticker.scale.set(AndroidUtilities.lerp(sticker.homeScale, tileScale, eased)
                                * (0.05F * arc + 1.0F) * AndroidUtilities.lerp(1.0F, cellScale, eased));
                        sticker.lift.set(arc * 0.8F);
                        sticker.rotation.set(sticker.homeAngle + angle(-sticker.homeAngle) * eased);
                        // The border fades out between eased 0.35 and 0.75, so the plain tile art
                        // shows as the sticker arrives.
                        sticker.border.set(Utilities.clamp01(1.0F - (eased - 0.35F) / 0.4F));
                    }
                    // On arrival the sticker is reset to OFF and the cell gets a short
                    // press-and-overshoot bounce.
                    if (t >= 1.0F) {
                        back(sticker);
                        if (cell != null) {
                            cell.animate().scaleX(0.955F).scaleY(0.955F).setDuration(70).setInterpolator(null)
                                    .withEndAction(() -> cell.animate().scaleX(1.0F).scaleY(1.0F).setDuration(260)
                                            .setInterpolator(new OvershootInterpolator(2.0F)).start())
                                    .start();
                        }
                    }
                    moving = true;
                } else if (state == Sticker.CLEARING) {
                    // A sticker thrown into the bin is dropped from the card once its scale has
                    // shrunk almost to zero.
                    if (sticker.scale.value < 0.03F) back(sticker);
                    moving = true;
                }
                // The cell ribbon turns on as soon as the sticker is on the card and stays on
                // while it is dragged or flies home; it only clears once the sticker is OFF.
                if (sticker.onCard()) {
                    sticker.ribbonOn = true;
                } else if (sticker.state == Sticker.OFF) {
                    sticker.ribbonOn = false;
                }
                // Animation playback is allowed only for presses and single-tap plays: once it
                // wraps back to its first frames it stops, except during a tap-triggered play that
                // has not yet passed frame 2, so a tap plays exactly one loop.
                if (sticker.image.isLottieRunning()) {
                    var lottie = sticker.image.getLottieAnimation();
                    int frame = lottie == null ? 0 : lottie.getCurrentFrame();
                    if (frame >= 2) sticker.playStarted = true;
                    boolean keepPlaying = sticker.playOnce && !sticker.playStarted && sticker.state == Sticker.PLACED;
                    if (sticker.press.target == 0.0F && !keepPlaying && lottie != null && frame < 2) {
                        sticker.image.stopAnimation();
                        sticker.image.setAllowStartLottieAnimation(false);
                        sticker.playOnce = false;
                    }
                    moving = true;
                }
            }
            moving |= stepHint(dt);
            // Sparks use exponential damping exp(−2.4 dt) and are removed once their age reaches
            // their life; iterating backwards keeps the removal indices valid.
            for (int i = sparks.size() - 1; i >= 0; i--) {
                var spark = sparks.get(i);
                spark.age += dt;
                float damp = (float) Math.exp(-2.4F * dt);
                spark.vx *= damp;
                spark.vy *= damp;
                spark.x += spark.vx * dt;
                spark.y += spark.vy * dt;
                spark.rot += dt * 90.0F;
                if (spark.age >= spark.life) sparks.remove(i);
            }
            if (!sparks.isEmpty()) moving = true;
            for (int i = ripples.size() - 1; i >= 0; i--) {
                // Ripples live for 0.42 s.
                if ((ripples.get(i).age += dt) > 0.42F) ripples.remove(i);
            }
            // The reveal takes 0.45 s for a fade and 1.2 s for the circular wave, and applyStyle
            // pushes the interpolated colors to the card each frame.
            if (reveal < 1.0F) {
                reveal = Math.min(1.0F, reveal + dt / (fadeReveal ? 0.45F : 1.2F));
                applyStyle();
                moving = true;
            }
            boolean clearing = false;
            for (var sticker : stickers.values()) {
                if (sticker.state == Sticker.CLEARING) clearing = true;
            }
            // The bin shows while a peeled sticker is dragged off the card, since drag() keeps
            // bin.target above zero only then, and also while any sticker is clearing or the lid
            // is closing.
            bin.to(dragging && peeled && bin.target > 0.0F || clearing || trashClosing ? 1.0F : 0.0F);
            binHover.to(overBin || clearing || trashClosing ? 1.0F : 0.0F);
            // Closing the lid plays frames forward at 60 fps up to 66 and then rewinds to 0;
            // otherwise the frame springs to 28 while hovering, showing the lid open, and back to
            // 0.
            if (trashClosing) {
                trashFrame.set(Math.min(66.0F, trashFrame.value + 60.0F * dt));
                if (trashFrame.value >= 66.0F) {
                    trashClosing = false;
                    trashFrame.set(0.0F);
                }
                moving = true;
            } else {
                trashFrame.to(overBin ? 28.0F : 0.0F);
                moving |= trashFrame.step(dt);
            }
            // Non-short-circuit | so that every spring is stepped even when moving is already
            // true.
            moving = bin.step(dt) | binHover.step(dt) | squash.step(dt) | kickH.step(dt) | kickV.step(dt) | moving;
            card.setStickerImpact(squash.value);
            // The card receives kick values clamped to [−1, 1], however many impacts have stacked
            // up.
            card.setStickerKick(Math.max(-1.0F, Math.min(1.0F, kickH.value)), Math.max(-1.0F, Math.min(1.0F, kickV.value)));
            rotX = card.getCardRotationX();
            rotY = card.getCardRotationY();
            for (var cell : cells) {
                var sticker = stickers.get(cell.nft.address);
                if (sticker != null) updateCell(cell, sticker);
            }
            invalidate();
            cardLayer.invalidate();
            patternLayer.invalidate();
            // Stops reposting when nothing animates; resetting lastFrame makes the next wake()
            // start with a 1/60 s step.
            if (!moving && ripples.isEmpty() && !ownsTouch) {
                lastFrame = 0;
                return;
            }
            postOnAnimation(this);
        }
    };

    /**
     * Editable card of the current wallet, with the activity as host.
     */
    public WalletGiftStickers(WalletActivity fragment, WalletCardComponent card, Host host) {
        this((BaseFragment) fragment, card, host, null);
    }

    /**
     * A non-null serverCard makes the view read-only: no preferences, no hint, no touch handling,
     * and only that card's stickers and color are shown.
     */
    public WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, Host host, TL_wallet.card serverCard) {
        super(fragment.getContext());
        erasePaint.setColor(0xFF000000);
        // Black with DST_OUT removes the pixels it covers; drawOnCard uses it to cut the QR button
        // shape out of stickers.
        erasePaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_OUT));
        this.fragment = fragment;
        this.readOnly = serverCard != null;
        this.trashDrawable = new RLottieDrawable(R.raw.wallet_gift_trash, dp(42), dp(42), true, null);
        this.trashDrawable.setMasterParent(this);
        this.card = card;
        this.host = host;
        sheenPaint.setShader(sheen);
        sheenPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_ATOP));
        // One preferences file per account and wallet address, so layouts of different wallets
        // never mix.
        prefs = readOnly ? null : getContext().getSharedPreferences("wallet_card_stickers_" + fragment.getCurrentAccount() + "_" + GramWallet.getInstance(fragment.getCurrentAccount()).getAddress(), Context.MODE_PRIVATE);
        styleKey = readOnly ? null : prefs.getString("style", null);
        if (!readOnly) {
            hintOn = !MessagesController.getGlobalMainSettings().getBoolean(PREFERENCES_TIP, false);
        }
        outlinePaint.setStyle(Paint.Style.STROKE);
        outlinePaint.setStrokeCap(Paint.Cap.ROUND);
        outlinePaint.setStrokeJoin(Paint.Join.ROUND);
        outlineFill.setColor(0xFFFFFFFF);
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO);
        // Raised elevation keeps stickers in flight drawn above the grid and the card.
        setTranslationZ(dp(24));
        line.setStyle(Paint.Style.STROKE);
        line.setStrokeCap(Paint.Cap.ROUND);
        text.setTypeface(AndroidUtilities.bold());

        patternLayer = new View(getContext()) { @Override public void onDraw(Canvas canvas) { drawPatterns(canvas); } };
        cardLayer = new View(getContext()) { @Override public void onDraw(Canvas canvas) { drawOnCard(canvas); } };
        patternLayer.setTag(WalletCard2DView.BACK_PATTERN);
        // The pattern layer goes first so the gift pattern sits under everything else on the face,
        // and the card layer goes at the index the card reserves for stickers.
        card.getFrontFace().addView(patternLayer, 0, LayoutHelper.createFrame(-1, -1.0F));
        card.getFrontFace().addView(cardLayer, card.getStickerLayerIndex(), LayoutHelper.createFrame(-1, -1.0F));
        // In read-only mode positions are derived from the face size at restore time, so a size
        // change marks all stickers unrestored and the tick places them again.
        if (readOnly) {
            cardLayer.addOnLayoutChangeListener((view, left, top, right, bottom,
                                                 oldLeft, oldTop, oldRight, oldBottom) -> {
                if (right - left == oldRight - oldLeft && bottom - top == oldBottom - oldTop) return;
                for (Sticker s : stickers.values()) s.restored = false;
                wake();
            });
            applyCard(serverCard);
        } else {
            loadCard();
        }
    }

    public WalletGiftStickers(BaseFragment fragment, WalletCardComponent card, TL_wallet.card serverCard) {
        this(fragment, card, null, serverCard);
    }

    /**
     * Pre-draw hook: redraws the card layer when the card rotation changed between ticks, because
     * sticker parallax depends on rotX and rotY; returning true lets the draw proceed.
     */
    private boolean syncRotation() {
        float x = card.getCardRotationX();
        float y = card.getCardRotationY();
        if (x != rotX || y != rotY) {
            rotX = x;
            rotY = y;
            cardLayer.invalidate();
        }
        return true;
    }

    /**
     * Scrolling changes which grid tile is fully visible, so the tick has to run again to re-pick
     * the hint sticker.
     */
    public void wakeHint() {
        if (hintOn) wake();
    }

    /**
     * A long press on a placed sticker enters hold mode and restarts its animation; realSize at 0
     * keeps the full 4% press enlargement until rotate() sees a size change. On a claimed grid
     * tile the press opens the options menu instead.
     */
    private void onLongPress() {
        if (touched == null || dragging) return;
        if (fromCard) {
            holding = true;
            selected = touched;
            knobAngle = Float.NaN;
            knobDistance = Float.NaN;
            knobTotal = 0;
            snapped = false;
            knobBase = touched.rotation.target;
            touched.realSize.set(0.0F);
            touched.press.with(260.0F, 0.58F).to(1.0F);
            touched.zOrder = ++zCounter;
            touched.image.setAllowStartLottieAnimation(true);
            touched.image.startAnimation();
            if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
            wake();
            return;
        }
        if (ownsTouch) {
            var cell = cell(touched);
            if (cell != null) showMenu(cell);
        }
    }

    /**
     * Runs 170 ms after a grid touch that is still pending and claims the gesture; the cell
     * shrinks slightly to show it was picked up.
     */
    private void onPickUp() {
        if (!pending || touched == null) return;
        claim();
        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        var cell = cell(touched);
        if (cell != null) {
            cell.takeDrawnScale();
            cell.animate().scaleX(0.94F).scaleY(0.94F).setDuration(100).start();
        }
        wake();
    }

    /**
     * Registers a grid cell and creates its sticker if needed; the final false pushes the current
     * ribbon state without animating it.
     */
    public void bind(WalletGiftCell cell) {
        if (!cells.contains(cell)) cells.add(cell);
        var sticker = ensure(cell.nft);
        cell.setWalletStickerState(sticker.state == 0 ? 0F : 1F, sticker.ribbonOn, false);
        wake();
    }

    public void unbind(WalletGiftCell cell) {
        cells.remove(cell);
    }

    /**
     * Gift data is required because the Sticker constructor reads the gift's attributes and
     * document.
     */
    private boolean allowed(Sticker sticker) {
        return sticker != null && sticker.nft != null && sticker.nft.gift != null;
    }

    private boolean colorAllowed(Sticker sticker) {
        return allowed(sticker)
                && isCardBgGift(fragment.getCurrentAccount(), sticker.nft.gift.slug);
    }

    /**
     * Strips a trailing "-suffix" before looking the slug up in the config list: "name-12" is
     * checked as "name", while a slug without a dash, or with one only at index 0, is checked as a
     * whole.
     */
    public static boolean isCardBgGift(int currentAccount, String slug) {
        if (TextUtils.isEmpty(slug)) return false;
        int dash = slug.lastIndexOf('-');
        var gifts = AppGlobalConfig.getInstance(currentAccount).walletCardBgGifts.get();
        return gifts != null && gifts.contains(dash > 0 ? slug.substring(0, dash) : slug);
    }

    public boolean isColorApplied(TL_wallet.nftItem nft) {
        return nft != null && nft.address != null && nft.address.equals(styleKey);
    }

    public boolean isOnCard(TL_wallet.nftItem nft) {
        if (nft == null || nft.address == null) return false;
        var sticker = stickers.get(nft.address);
        return sticker != null && sticker.onCard();
    }

    public void toggleColor(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        toggleColor(ensure(nft));
    }

    /**
     * The same key clears the color. A sticker already on the card reveals at once, while one off
     * the card is tossed and revealed on contact. If the toss could not place it, because the
     * state stayed OFF, the color choice is rolled back.
     */
    private void toggleColor(Sticker sticker) {
        if (sticker.key.equals(styleKey)) {
            clearStyle();
            return;
        }
        if (!colorAllowed(sticker)) return;
        styleKey = sticker.key;
        if (sticker.onCard()) {
            startReveal(sticker, false);
            changed();
        } else {
            pendingStyle = sticker.key;
            toss(sticker);
            if (sticker.state == 0) {
                pendingStyle = null;
                styleKey = null;
            } else {
                changed();
            }
        }
        save();
    }

    /**
     * Creates at most one sticker per address, but always replaces the stored nft so that newer
     * data is used.
     */
    private Sticker ensure(TL_wallet.nftItem nft) {
        var sticker = stickers.get(nft.address);
        if (sticker == null) {
            sticker = new Sticker(nft);
            stickers.put(nft.address, sticker);
        }
        sticker.nft = nft;
        return sticker;
    }

    /**
     * Adds stickers for gifts in the list and drops stickers whose gift the list reports as being
     * sent, unless they are being dragged. Dropping releases the image receivers and the saved
     * entry and clears the color if it came from that gift.
     */
    public void sync(GramWallet.CollectiblesList list) {
        for (var nft : list.collectibles) {
            if (nft.gift != null) ensure(nft);
        }
        boolean removed = false;
        for (var iterator = stickers.values().iterator(); iterator.hasNext(); ) {
            var sticker = iterator.next();
            if (sticker.state == Sticker.DRAGGING) continue;
            if (!list.isSending(sticker.key)) continue;
            if (sticker.key.equals(styleKey) || sticker.key.equals(pendingStyle)) {
                pendingStyle = null;
                styleKey = null;
                startReveal(null, true);
            }
            iterator.remove();
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
            if (prefs != null) prefs.edit().remove(sticker.key).apply();
            removed = true;
        }
        if (removed && !readOnly) {
            save();
            changed();
        }
        wake();
    }

    private void updateCell(WalletGiftCell cell, Sticker sticker) {
        cell.setWalletStickerState(sticker.state == 0 ? 0F : 1F, sticker.ribbonOn);
    }

    /**
     * Only cells attached to a window count, so a cell still registered for this address but
     * detached is never animated or measured.
     */
    private WalletGiftCell cell(Sticker sticker) {
        for (var cell : cells) {
            if (cell.isAttachedToWindow() && cell.nft.address.equals(sticker.key)) return cell;
        }
        return null;
    }

    /**
     * Maps the cell's bounds into this overlay by composing cell→root with the inverse of
     * overlay→root. It returns null when the cell is hidden, the matrix cannot be inverted, or the
     * tile lies entirely above or below the view.
     */
    private RectF tile(Sticker sticker) {
        var cell = cell(sticker);
        if (cell == null || !cell.isShown()) return null;
        WalletCardComponent.transformToRoot(cell, tileTransform);
        WalletCardComponent.transformToRoot(this, overlayTransform);
        if (!overlayTransform.invert(overlayTransform)) return null;
        tileTransform.postConcat(overlayTransform);
        var rect = new RectF(0, 0, cell.getWidth(), cell.getHeight());
        tileTransform.mapRect(rect);
        if (rect.bottom <= 0 || rect.top >= getHeight()) return null;
        return rect;
    }

    /**
     * Fraction of the tile width that the sticker should cover so its art lines up with the tile
     * image; with a 120 px image in a 150 px cell this is 0.8 × 288 / 268 ≈ 0.86. 0.77 is used
     * when sizes are unknown.
     */
    private float artShare(Sticker sticker) {
        var cell = cell(sticker);
        if (cell == null || cell.getWidth() <= 0 || cell.imageView.getWidth() <= 0) return 0.77F;
        return (float) cell.imageView.getWidth() / cell.getWidth() * 288.0F / 268.0F;
    }

    /**
     * Must succeed before any face-coordinate work; it refreshes the face size and both
     * transforms, and callers bail out on false.
     */
    private boolean geometry() {
        width = card.getFrontFace().getWidth();
        height = card.getFrontFace().getHeight();
        return width > 0 && height > 0 && card.getFrontFaceTransform(this, face) && face.invert(inverse);
    }

    /**
     * Overlay → face coordinates. Stickers on the card (PLACED, FLYING) keep x and y in face
     * space, while dragged, homing and clearing stickers keep them in overlay space, so every
     * state change converts with local or root.
     */
    private float[] local(float x, float y) {
        float[] point = {x, y};
        inverse.mapPoints(point);
        return point;
    }

    /**
     * Face → overlay coordinates.
     */
    private float[] root(float x, float y) {
        float[] point = {x, y};
        face.mapPoints(point);
        return point;
    }

    private float size() {
        return width * STICKER_SIZE;
    }

    /**
     * Vertical center of the bin pill: 64 dp above the bottom edge, lifted above the navigation
     * bar.
     */
    private float binY() {
        return getHeight() - dp(64) - AndroidUtilities.navigationBarHeight;
    }

    /**
     * Menu action: a sticker on the card flies home when the card is visible and snaps home
     * instantly otherwise; a sticker off the card is tossed on. Either way the layout is scheduled
     * for sending.
     */
    public void toggle(TL_wallet.nftItem nft) {
        if (!geometry()) return;
        var sticker = ensure(nft);
        if (sticker.onCard()) {
            if (host.isCardShown()) home(sticker);
            else snapHome(sticker);
        } else if (sticker.state == Sticker.OFF && allowed(sticker)) {
            toss(sticker);
        }
        changed();
    }

    /**
     * Instant return with no flight: the sticker resets to OFF and the cell bounces from 0.93 with
     * overshoot.
     */
    private void snapHome(Sticker sticker) {
        if (sticker.key.equals(styleKey)) clearStyle();
        sticker.perched = false;
        back(sticker);
        var view = cell(sticker);
        if (view != null) {
            view.setScaleX(0.93F);
            view.setScaleY(0.93F);
            view.animate().scaleX(1).scaleY(1).setDuration(260).setInterpolator(new OvershootInterpolator(2.0F)).start();
        }
        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        save();
        wake();
    }

    /**
     * Hands the gesture back to the parent before showing the menu. The color item appears only
     * for gifts that may color the card or for the one currently applied; the second item adds or
     * removes the sticker.
     */
    public void showMenu(WalletGiftCell cell) {
        removeCallbacks(longPress);
        menuOpen = true;
        ownsTouch = false;
        getParent().requestDisallowInterceptTouchEvent(false);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        cell.releaseIntoDrawnScale(150);
        var sticker = ensure(cell.nft);
        if (!allowed(sticker) && !sticker.onCard()) {
            menuOpen = false;
            return;
        }
        var options = ItemOptions.makeOptions(fragment, cell, true);
        options.setDimAlpha(51);
        if (colorAllowed(sticker) || sticker.key.equals(styleKey)) {
            options.add(R.drawable.msg_colors,
                    LocaleController.getString(sticker.key.equals(styleKey) ? R.string.WalletGiftRemoveColor : R.string.WalletGiftApplyColor),
                    () -> toggleColor(sticker));
        }
        options.add(R.drawable.msg_sticker,
                LocaleController.getString(sticker.onCard() ? R.string.WalletGiftRemoveFromCard : R.string.WalletGiftAddToCard),
                () -> toggle(sticker.nft));
        options.setOnDismiss(() -> {
            menuOpen = false;
            touched = null;
            wake();
        });
        options.show();
        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
    }

    /**
     * Gesture entry point; the return value tells the host whether this view consumes the event.
     */
    public boolean touch(MotionEvent event) {
        if (readOnly) return false;
        // With the card turned around, no new gesture can start, but one already owned or pending
        // is still finished.
        if (card.isBackFacing() && !ownsTouch && !pending) return false;
        // While the menu is open, or before layout, the event is not handled but ownership is
        // still reported so the parent keeps its current routing.
        if (disposed || menuOpen || !geometry()) return ownsTouch;
        if (hintOn) wake();
        switch (event.getActionMasked()) {
            // Touch down resets all gesture state. A rotation handle of the selected sticker has
            // priority, then the topmost placed sticker under the finger in face coordinates.
            case MotionEvent.ACTION_DOWN -> {
                removeCallbacks(longPress);
                removeCallbacks(pickUp);
                touched = null;
                peeled = false;
                handling = false;
                holding = false;
                dragging = false;
                pending = false;
                ownsTouch = false;
                pointerId = event.getPointerId(0);
                float x = event.getX();
                float y = event.getY();
                float[] point = local(x, y);
                handling = handleAt(x, y);
                touched = handling ? selected : stickerAt(point[0], point[1]);
                // Touching anywhere except the selected sticker or its handles deselects it.
                if (!handling && touched != selected) {
                    selected = null;
                    wake();
                }
                fromCard = touched != null;
                // If no placed sticker was hit, the first grid tile containing the point is used,
                // but only if its gift data is present; onArt means within 35% of the tile size
                // from its center on both axes.
                if (touched == null) {
                    for (var sticker : stickers.values()) {
                        var rect = tile(sticker);
                        if (rect == null || !rect.contains(x, y)) continue;
                        if (allowed(sticker)) {
                            onArt = Math.abs(x - rect.centerX()) < rect.width() * 0.35F
                                    && Math.abs(y - rect.centerY()) < rect.height() * 0.35F;
                            touched = sticker;
                        }
                        break;
                    }
                }
                // Stickers that are flying, homing or clearing ignore new gestures.
                if (touched == null || touched.state != Sticker.OFF && touched.state != Sticker.PLACED) {
                    touched = null;
                    return false;
                }
                downX = x;
                downY = y;
                downTime = SystemClock.uptimeMillis();
                // Snapshot of the target pose used by finishTouch when a drag of a placed sticker
                // is cancelled.
                originalState = touched.state;
                originalX = touched.x.target;
                originalY = touched.y.target;
                originalAngle = touched.rotation.target;
                originalScale = touched.user.target;
                if (velocity != null) velocity.recycle();
                velocity = VelocityTracker.obtain();
                velocity.addMovement(event);
                // Grabbing a handle starts rotating right away; otherwise a long-press timer runs,
                // 450 ms on the card and 500 ms on the grid.
                if (handling) {
                    knobAngle = Float.NaN;
                    knobDistance = Float.NaN;
                    knobTotal = 0;
                    knobBase = touched.rotation.target;
                    snapped = false;
                    touched.zOrder = ++zCounter;
                    rotate(touched, x, y);
                } else {
                    postDelayed(longPress, fromCard ? 450 : 500);
                }
                // On-card gestures are claimed immediately. Grid gestures stay pending and return
                // false so the grid and its scroll still receive the events.
                if (fromCard) {
                    ownsTouch = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    wake();
                    return true;
                }
                pending = true;
                postDelayed(pickUp, 170);
                return false;
            }
            default -> {
                if (!ownsTouch && !pending) return false;
                if (velocity != null) velocity.addMovement(event);
                // Only the pointer that went down is tracked; if it vanished from the event, the
                // gesture ends.
                int index = event.findPointerIndex(pointerId);
                boolean lifted = event.getActionMasked() == MotionEvent.ACTION_POINTER_UP
                        && event.getPointerId(event.getActionIndex()) == pointerId;
                if (index < 0) {
                    if (pending) abandon();
                    else finishTouch(true, 0, 0);
                    return true;
                }
                float x = event.getX(index);
                float y = event.getY(index);
                // While pending, moving past the touch slop over the art of an OFF sticker claims
                // the gesture and starts a drag; any other move, or lifting, abandons it to the
                // grid.
                if (pending) {
                    if (event.getActionMasked() == MotionEvent.ACTION_MOVE
                            && Utilities.dist(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        if (onArt && touched.state == Sticker.OFF) {
                            claim();
                            startDrag(touched, x, y);
                            drag(touched, x, y);
                            wake();
                            return true;
                        }
                        abandon();
                    } else if (event.getActionMasked() == MotionEvent.ACTION_UP
                            || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                            || lifted) {
                        abandon();
                    }
                    return false;
                }
                // For owned gestures, hold and handle modes rotate and scale. Otherwise, moving
                // past the slop cancels the long press and starts dragging a sticker that is on
                // the card or OFF.
                if (event.getActionMasked() == MotionEvent.ACTION_MOVE && touched != null) {
                    if (holding || handling) {
                        rotate(touched, x, y);
                    } else if (Utilities.dist(x, y, downX, downY) > ViewConfiguration.get(getContext()).getScaledTouchSlop()) {
                        removeCallbacks(longPress);
                        if (!dragging && (fromCard || touched.state == Sticker.OFF)) startDrag(touched, x, y);
                        if (dragging) drag(touched, x, y);
                    }
                    wake();
                }
                if (event.getActionMasked() == MotionEvent.ACTION_UP
                        || event.getActionMasked() == MotionEvent.ACTION_CANCEL
                        || lifted) {
                    // Velocity in px/s of the tracked pointer; finishTouch uses it to detect
                    // flings and fast downward releases.
                    float vx = 0, vy = 0;
                    if (velocity != null) {
                        velocity.computeCurrentVelocity(1000);
                        vx = velocity.getXVelocity(pointerId);
                        vy = velocity.getYVelocity(pointerId);
                    }
                    finishTouch(event.getActionMasked() == MotionEvent.ACTION_CANCEL, vx, vy);
                }
                return true;
            }
        }
    }

    /**
     * Takes the gesture over from the grid: stops the pickup timer, cancels children's touches and
     * blocks parent interception.
     */
    private void claim() {
        pending = false;
        ownsTouch = true;
        removeCallbacks(pickUp);
        host.cancelChildTouches();
        getParent().requestDisallowInterceptTouchEvent(true);
    }

    private void abandon() {
        pending = false;
        removeCallbacks(pickUp);
        removeCallbacks(longPress);
        touched = null;
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        wake();
    }

    /**
     * Scales and turns a sticker around its center. Handle drags scale proportionally: grabbed at
     * 100 px and moved to 150 px gives ×1.5. Hold drags map every 110 dp of change in distance
     * linearly across the floor..max range. Both are clamped to [floor, 1.21].
     */
    private void rotate(Sticker sticker, float x, float y) {
        var center = root(sticker.x.value, sticker.y.value);
        float distance = Utilities.dist(x, y, center[0], center[1]);
        if (Float.isNaN(knobDistance)) {
            knobDistance = distance;
            knobScale = sticker.user.target;
        }
        if (Math.abs(distance - knobDistance) > dp(5.0F)) sticker.realSize.with(700.0F, 1.0F).to(1.0F);
        // Example: 32 dp is 96 px at density 3; with size() = 300 px the floor is 0.32.
        float floor = dp(MIN_RENDERED_DP) / size();
        float scale = handling
                ? knobScale * distance / Math.max(1.0F, knobDistance)
                : knobScale + (distance - knobDistance) / dp(110.0F) * (MAX_USER_SCALE - floor);
        sticker.user.with(900.0F, 1.0F).to(Math.max(floor, Math.min(MAX_USER_SCALE, scale)));
        // Within 14 dp of the center the angle is unstable, so the angle baseline is dropped and
        // picked up again further out.
        if (distance < dp(14.0F)) {
            knobAngle = Float.NaN;
            return;
        }
        float degrees = (float) Math.toDegrees(Math.atan2(y - center[1], x - center[0]));
        // Wrapped per-move deltas are accumulated so that crossing ±180° does not jump; angle()
        // keeps each delta in (−180, 180].
        if (!Float.isNaN(knobAngle)) knobTotal += angle(degrees - knobAngle);
        knobAngle = degrees;
        float turn = knobBase + knobTotal;
        // Within 5° of a multiple of 90 the rotation snaps to it, with one haptic tick on entering
        // the snap.
        float near = Math.round(turn / 90.0F) * 90;
        boolean turned = Math.abs(turn - near) < 5.0F;
        if (turned && !snapped && !NekoConfig.disableVibration.Bool()) {
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        }
        snapped = turned;
        sticker.rotation.with(900.0F, 0.95F).to(turned ? near : turn);
    }

    /**
     * Starts a drag. From the card the sticker is peeled and converted to overlay coordinates.
     * From the grid it starts at the tile center at tile-matching scale without border, and the
     * host brings the card forward.
     */
    private void startDrag(Sticker sticker, float x, float y) {
        selected = null;
        dragging = true;
        peeled = originalState == Sticker.PLACED;
        // The first drag ends the hint for good; hintDragOn keeps the target outline visible while
        // the hint sticker itself is dragged from the grid.
        if (hintOn) {
            hintDragOn = sticker == hintSticker && !peeled;
            hintWanted = false;
            hintOn = false;
            MessagesController.getGlobalMainSettings().edit().putBoolean(PREFERENCES_TIP, true).apply();
        }
        // A perched sticker loses that flag when picked up and its user scale springs back to 1.
        if (sticker.perched) {
            sticker.perched = false;
            sticker.user.with(420.0F, 0.8F).to(1.0F);
        }
        var cell = cell(sticker);
        if (cell != null) cell.animate().scaleX(1).scaleY(1).setDuration(220).start();
        overBin = false;
        float[] point;
        if (peeled) {
            point = root(sticker.x.value, sticker.y.value);
        } else {
            var rect = tile(sticker);
            if (rect == null) return;
            point = new float[]{rect.centerX(), rect.centerY()};
            sticker.scale.with(500.0F, 0.75F).set(rect.width() * artShare(sticker) / size());
            sticker.border.set(0.0F);
            host.bringCard();
        }
        sticker.x.with(1100.0F, 0.9F).set(point[0]);
        sticker.y.with(1100.0F, 0.9F).set(point[1]);
        sticker.state = Sticker.DRAGGING;
        sticker.zOrder = ++zCounter;
        sticker.border.to(1.0F);
        sticker.lift.with(320.0F, 0.75F).to(1.0F);
        sticker.press.set(0.0F);
        // Offset from the finger to the sticker center; drag() multiplies it by 0.9 on every move
        // so the sticker drifts under the finger.
        dragX = point[0] - x;
        dragY = point[1] - y;
        bin.to(peeled ? 1.0F : 0.0F);
        if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
    }

    /**
     * Moves the dragged sticker. Hovering over the bin requires a peeled sticker outside the card
     * within 78 dp of the bin center; the sticker then parks above the bin icon at 38 dp. Over the
     * card it is drawn 1.24× size(), and off the card 1.24× the tile's art size.
     */
    private void drag(Sticker sticker, float x, float y) {
        dragX *= 0.9F;
        dragY *= 0.9F;
        float px = x + dragX;
        float py = y + dragY;
        float[] point = local(px, py);
        boolean inside = point[0] >= 0 && point[0] <= width && point[1] >= 0 && point[1] <= height;
        boolean hover = peeled && !inside && Utilities.dist(x, y, getWidth() / 2F, binY()) < dp(78.0F);
        if (hover != overBin && !NekoConfig.disableVibration.Bool())
            performHapticFeedback(HapticFeedbackConstants.CLOCK_TICK);
        overBin = hover;
        bin.to(peeled && !inside ? 1.0F : 0.0F);
        binHover.to(hover ? 1.0F : 0.0F);
        sticker.x.to(hover ? binIconX() : px);
        sticker.y.to(hover ? binY() - dp(46.0F) : py);
        var rect = tile(sticker);
        float size = rect == null ? size() : rect.width();
        sticker.scale.to(hover ? dp(38.0F) / size() : (inside ? 1.24F : 1.24F * (size * 0.77F / size())));
        if (peeled) {
            // A peeled sticker turns toward its original angle over the card and toward 0 off it,
            // always along the shorter direction.
            sticker.rotation.with(260.0F, 0.9F).to(sticker.rotation.value + angle((inside ? originalAngle : 0) - sticker.rotation.value));
        }
    }

    public boolean isInteracting() {
        return ownsTouch;
    }

    /**
     * Ends a gesture. The branches are: cancelled drag of a placed sticker flies back; other
     * cancelled drag goes home; release over the bin clears; otherwise drop or fling onto the
     * card. Handle or hold release normalizes angles, and a plain tap opens the grid item or
     * selects and plays an on-card sticker.
     */
    private void finishTouch(boolean cancel, float vx, float vy) {
        getParent().requestDisallowInterceptTouchEvent(false);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        releaseVelocityY = vy;
        if (dragging) host.onDragFinished();
        if (touched != null) {
            var cell = cell(touched);
            if (cell != null) cell.animate().scaleX(1).scaleY(1).setDuration(220).start();
            if (dragging) {
                if (cancel && originalState == Sticker.PLACED) {
                    float[] point = local(touched.x.value, touched.y.value);
                    touched.user.to(originalScale);
                    touched.rotation.to(originalAngle);
                    place(touched, point, new float[]{originalX, originalY, originalScale}, false);
                } else if (cancel) {
                    home(touched);
                } else if (overBin) {
                    touched.state = Sticker.CLEARING;
                    touched.zOrder = ++zCounter;
                    touched.added = 0;
                    trashClosing = true;
                    trashFrame.set(Math.max(30.0F, trashFrame.value));
                    touched.x.with(500.0F, 0.9F).to(binIconX());
                    touched.y.with(500.0F, 0.9F).to(binY());
                    touched.scale.with(240.0F, 0.95F).to(0.0F);
                    touched.lift.to(0.0F);
                    touched.rotation.to(0.0F);
                    if (touched.key.equals(styleKey)) clearStyle();
                    if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.CONFIRM);
                } else {
                    float[] point = local(touched.x.value, touched.y.value);
                    boolean inside = point[0] >= 0 && point[0] <= width && point[1] >= 0 && point[1] <= height;
                    // Poured means a grid sticker released faster than 700 dp/s, either over the
                    // card or flung upward faster than 600 dp/s.
                    boolean poured = !peeled
                            && (float) Math.hypot(vx, vy) > dp(700.0F)
                            && (inside || vy < -dp(600.0F));
                    // A plain drop keeps the release point and current scale. A pour searches for
                    // a free spot around the point projected 80 ms ahead, clamped into the face;
                    // if nothing fits the sticker goes home.
                    float[] finish = inside ? fitting(touched, point[0], point[1], false) : null;
                    if (poured) {
                        finish = fitting(touched,
                                Math.max(0, Math.min(width, point[0] + vx * 0.08F)),
                                Math.max(0, Math.min(height, point[1] + vy * 0.08F)),
                                true);
                    }
                    if (finish != null) place(touched, point, finish, false);
                    else home(touched);
                    if (finish != null) {
                        touched.flewIn = poured;
                        if (poured) {
                            touched.x.with(260.0F, 0.8F);
                            touched.y.with(260.0F, 0.8F);
                        }
                    }
                }
            } else if (holding || handling) {
                touched.press.with(380.0F, 0.62F).to(0.0F);
                // Angles are wrapped into (−180, 180] after a turn so the stored rotation never
                // grows without bound.
                touched.rotation.value = angle(touched.rotation.value);
                touched.rotation.target = angle(touched.rotation.target);
            } else if (!cancel) {
                if (!fromCard) {
                    ((WalletActivity) fragment).openWalletCollectible(touched.nft);
                } else {
                    selected = touched;
                    touched.scale.velocity += 3.0F;
                    touched.zOrder = ++zCounter;
                    touched.playOnce = true;
                    touched.playStarted = false;
                    touched.image.setAllowStartLottieAnimation(true);
                    touched.image.startAnimation();
                    if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
                }
            }
        }
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        // Only gestures that could have moved, turned or resized a sticker schedule a send.
        if (touched != null && (dragging || holding || handling)) changed();
        hintDragOn = false;
        peeled = overBin = handling = holding = dragging = pending = ownsTouch = false;
        touched = null;
        bin.to(0.0F);
        binHover.to(0.0F);
        save();
        wake();
    }

    /**
     * Card elements that stickers should avoid, each grown by 1.2% of the face width, with the
     * third also extended 3.5% further left.
     */
    private ArrayList<RectF> obstacles() {
        var rects = card.getStickerObstacles();
        float inset = width * 0.012F;
        for (var rect : rects) rect.inset(-inset, -inset);
        rects.get(2).left -= width * 0.035F;
        return rects;
    }

    /**
     * Distance from a point to the nearest point of the rectangle; 0 when the point is inside.
     */
    private static float distanceTo(RectF rect, float px, float py) {
        float cx = Math.max(rect.left, Math.min(rect.right, px));
        float cy = Math.max(rect.top, Math.min(rect.bottom, py));
        return Utilities.dist(px, py, cx, cy);
    }

    /**
     * Finds a spot {x, y, user scale} on the card. board = false returns the given point with the
     * current scale. Otherwise every 5 dp grid point on the face is scored for size, spacing from
     * obstacles and other stickers, clustering and randomness. It returns null if no point allows
     * at least the floor size.
     */
    private float[] fitting(Sticker sticker, float px, float py, boolean board) {
        if (!board) {
            sticker.perched = false;
            return new float[]{px, py, sticker.user.target};
        }
        var blockers = obstacles();
        float floor = dp(MIN_RENDERED_DP) / size();
        float clamp = sticker.user.target;
        sticker.perched = false;
        var placed = new ArrayList<Sticker>();
        for (var other : stickers.values()) {
            if (other != sticker && other.onCard()) placed.add(other);
        }
        boolean hasPoint = !Float.isNaN(px) && !Float.isNaN(py);
        // Reuses the hint spot so the sticker lands inside the outline the user saw, but only when
        // the card is empty, as when that spot was computed.
        if (!hasPoint && sticker == hintSticker && hintFit != null && placed.isEmpty()) return hintFit.clone();
        if (!hasPoint) {
            px = width * 0.6F;
            py = height * 0.68F;
        }
        // The seed depends on the key, the number of stickers placed and a 0.4 s time bucket, so
        // repeated attempts within one bucket pick the same layout while later ones vary.
        long bucket = System.nanoTime() / 400_000_000L;
        var random = new Random(sticker.key.hashCode() * 7919L + placed.size() * 31L + bucket);
        float shrink = random.nextFloat() * 0.04F + 0.05F;
        float centerX = width * ((random.nextFloat() - 0.5F) * 0.08F + 0.5F);
        float centerY = height * ((random.nextFloat() - 0.5F) * 0.08F + 0.55F);
        float clear = size() * floor * 0.5F;
        float bestScore = -Float.MAX_VALUE;
        float[] best = null;
        for (float y = clear; y <= height - clear; y += dp(5.0F)) {
            for (float x = clear; x <= width - clear; x += dp(5.0F)) {
                float edge = Math.min(Math.min(x, width - x), Math.min(y, height - y));
                // Room shrinks with each sticker already placed, but not below 0.74 of the current
                // scale, and is capped by edge distance: with 2 placed and shrink 0.07 it is 0.86
                // × scale, and 30 px from an edge with size 300 it is capped at 0.2.
                float room = Math.min(Math.max(0.74F, 1.0F - placed.size() * shrink) * clamp, edge / (size() * 0.5F));
                float obstacleDistance = Float.MAX_VALUE;
                for (var blocker : blockers) obstacleDistance = Math.min(obstacleDistance, distanceTo(blocker, x, y));
                float containment = Math.min(room, obstacleDistance / (size() * 0.44F));
                // Each neighbor limits the size here: 120 px away from a scale-1 sticker with size
                // 300 allows 120 / 87 − 1 ≈ 0.38.
                for (var other : placed) containment = Math.min(containment, Utilities.dist(x, y, other.x.target, other.y.target) / (size() * 0.29F) - other.user.target);
                // Within 14 dp of the edge the size is trimmed by up to 10%.
                float size = containment * (Utilities.clamp01((edge - size() * 0.5F * containment) / dp(14.0F)) * 0.1F + 0.9F);
                if (size < floor) continue;
                float score;
                // With an empty card, larger spots near an anchor at (0.6, 0.68) of the face win,
                // the anchor moved 20% of the way toward the requested point.
                if (placed.isEmpty()) {
                    score = Utilities.dist(x, y, width * 0.6F + (px - width * 0.6F) * 0.2F, height * 0.68F + (py - height * 0.68F) * 0.2F) * -0.45F
                            + 1.1F * size * size()
                            + random.nextFloat() * dp(5.0F);
                } else {
                    float affinity = Float.MAX_VALUE, reach = 0, massX = x * size * size, massY = y * size * size, mass = size * size;
                    for (var other : placed) {
                        affinity = Math.min(affinity, Utilities.dist(x, y, other.x.target, other.y.target) - size() * 0.4F * (other.user.target + size));
                        float weight = other.user.target * other.user.target;
                        massY += other.y.target * weight;
                        mass += weight;
                        reach = reach + Math.max(0, 1.0F - Math.abs(other.x.target - x) / (size() * 0.12F))
                                + Math.max(0, 1.0F - Math.abs(other.y.target - y) / (size() * 0.12F));
                        massX += other.x.target * weight;
                    }
                    // With neighbors, overlap is penalized 2.5×, a gap is rewarded up to 0.3 ×
                    // size(), and the whole group's center of mass is pulled toward a jittered
                    // center. Lining up with neighbors on either axis (reach) is penalized, and
                    // spots far from the requested point score slightly lower.
                    score = (affinity < 0 ? affinity * 2.5F : Math.min(affinity, size() * 0.3F)) * 1.2F + size * 0.9F * size()
                            + Math.min(Math.min(edge, obstacleDistance), size()) * 0.2F
                            - Utilities.dist(massX / mass, massY / mass, centerX, centerY) * 0.35F
                            - reach * size() * 0.08F
                            - Utilities.dist(x, y, width * 0.5F, height * 0.55F) * 0.04F
                            + random.nextFloat() * dp(10.0F)
                            - (hasPoint ? Utilities.dist(x, y, px, py) * 0.04F : 0.0F);
                }
                if (score > bestScore) {
                    best = new float[]{x, y, size};
                    bestScore = score;
                }
            }
        }
        return best;
    }

    /**
     * Shows the card for 2.6 s and sends the sticker from its tile to a fitted spot; if there is
     * no spot or no visible tile, the cell just wiggles.
     */
    private void toss(Sticker sticker) {
        host.showCardFor(2600);
        if (!geometry()) return;
        var finish = fitting(sticker, Float.NaN, Float.NaN, true);
        var rect = tile(sticker);
        if (finish != null && rect != null) {
            sticker.scale.set(rect.width() * artShare(sticker) / size());
            sticker.border.set(0.0F);
            sticker.lift.set(1.0F);
            place(sticker, local(rect.centerX(), rect.centerY()), finish, true);
            if (!NekoConfig.disableVibration.Bool()) performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
            return;
        }
        var cell = cell(sticker);
        if (cell != null) {
            cell.animate().rotation(3.0F).setDuration(90).withEndAction(() -> cell.animate().rotation(0.0F).setDuration(120).start()).start();
        }
    }

    /**
     * Launches a sticker from one face point to {x, y, scale}. It gets an arrival order and
     * triggers eviction the first time it is placed, then curls away from its direction of travel;
     * short moves curl downward.
     */
    private void place(Sticker sticker, float[] from, float[] to, boolean fling) {
        if (sticker.added == 0) {
            sticker.added = ++addedCounter;
            evictOverLimit(sticker);
        }
        sticker.state = Sticker.FLYING;
        sticker.slapped = false;
        sticker.ring = false;
        sticker.contact = false;
        sticker.flewIn = fling;
        sticker.tossed = fling;
        sticker.zOrder = ++zCounter;
        sticker.arcX.set(0);
        sticker.arcY.set(0);
        // A fling uses soft springs (150, 0.82) for a floaty flight; a drop uses stiff critically
        // damped ones (500, 1.0).
        sticker.x.with(fling ? 150.0F : 500.0F, fling ? 0.82F : 1.0F).set(from[0]).to(to[0]);
        sticker.y.with(fling ? 150.0F : 500.0F, fling ? 0.82F : 1.0F).set(from[1]).to(to[1]);
        sticker.user.to(to[2]);
        sticker.scale.with(300.0F, 0.5F).to(1.0F);
        sticker.lift.with(fling ? 110.0F : 150.0F, 0.9F).to(0.0F);
        sticker.border.to(1.0F);
        sticker.press.to(0.0F);
        float dx = to[0] - from[0], dy = to[1] - from[1];
        float distance = Math.max(1, (float) Math.hypot(dx, dy));
        sticker.curlX = distance > dp(6.0F) ? dx / distance : 0.0F;
        sticker.curlY = distance > dp(6.0F) ? dy / distance : 1.0F;
        sticker.curl.set(0.9F).to(0.0F);
        if (fling) {
            // The fling gets a sideways arc velocity perpendicular to its travel plus an upward
            // bias; at a distance of 400 px the reach is min(110 dp, 128 px).
            float reach = Math.min(dp(110.0F), 0.32F * distance);
            float bow = dx >= 0 ? -1.0F : 1.0F;
            sticker.arcX.set(0.0F).velocity = -dy / distance * reach * bow * 20.0F;
            sticker.arcY.set(0.0F).velocity = (dx / distance * reach * bow - reach * 0.5F) * 20.0F;
        }
        save();
        wake();
    }

    /**
     * Counts the other stickers on the card and removes the oldest so that, with the new one, at
     * most MAX_ON_CARD remain; with exactly 10 others, i runs 0..0 and one is removed.
     */
    private void evictOverLimit(Sticker keep) {
        var slotted = new ArrayList<Sticker>();
        for (var sticker : stickers.values()) {
            if (sticker != keep && sticker.onCard()) slotted.add(sticker);
        }
        if (slotted.size() < MAX_ON_CARD) return;
        slotted.sort(Comparator.comparingLong(sticker -> sticker.added));
        for (int i = 0; i <= slotted.size() - MAX_ON_CARD; i++) {
            var sticker = slotted.get(i);
            if (host.isCardShown()) home(sticker);
            else snapHome(sticker);
        }
        changed();
    }

    /**
     * Sends a sticker back to its tile. It converts on-card coordinates to overlay space and
     * records the start pose for the tick's tween. A release flung downward faster than 650 dp/s
     * uses 0.32 s instead of 0.44 s.
     */
    private void home(Sticker sticker) {
        sticker.added = 0;
        if (sticker.key.equals(styleKey)) clearStyle();
        if (sticker.onCard()) {
            float[] viewPoint = root(sticker.x.value, sticker.y.value);
            sticker.x.set(viewPoint[0]);
            sticker.y.set(viewPoint[1]);
        }
        sticker.state = Sticker.HOMING;
        sticker.homeT = 0.0F;
        sticker.homeX = sticker.x.value;
        sticker.homeY = sticker.y.value;
        sticker.homeScale = sticker.scale.value * sticker.user.value;
        sticker.homeAngle = sticker.rotation.value;
        sticker.homeDuration = releaseVelocityY > dp(650.0F) ? 0.32F : 0.44F;
        releaseVelocityY = 0.0F;
        var cell = cell(sticker);
        if (cell != null) {
            cell.animate().cancel();
            cell.takeDrawnScale();
        }
        // The cell's scale as currently drawn becomes the tween's starting cell scale, so an
        // ongoing cell animation does not jump.
        sticker.homeCell = cell != null ? cell.getScaleX() : 1.0F;
        var rect = tile(sticker);
        if (rect != null) {
            float dx = rect.centerX() - sticker.homeX, dy = rect.centerY() - sticker.homeY;
            float distance = (float) Math.hypot(dx, dy);
            sticker.curlX = distance > dp(6.0F) ? dx / distance : 0.0F;
            sticker.curlY = distance > dp(6.0F) ? dy / distance : 1.0F;
        }
        sticker.press.set(0.0F);
        sticker.user.set(1.0F);
        sticker.zOrder = ++zCounter;
        save();
        wake();
    }

    /**
     * Resets a sticker to resting OFF state and clears any scale on its cell.
     */
    private void back(Sticker sticker) {
        sticker.state = Sticker.OFF;
        sticker.added = 0;
        sticker.scale.set(1.0F);
        sticker.user.set(1.0F);
        sticker.rotation.set(0.0F);
        sticker.border.set(0.0F);
        sticker.lift.set(0.0F);
        sticker.curl.set(0.0F);
        var cell = cell(sticker);
        if (cell != null) {
            cell.animate().cancel();
            cell.setScaleX(1.0F);
            cell.setScaleY(1.0F);
        }
    }

    /**
     * Starts a color transition: the shown backdrop becomes the outgoing one. With a null sticker
     * the previous origin is kept, and fade mode is used for removals.
     */
    private void startReveal(Sticker sticker, boolean fade) {
        oldStyle = shownStyle;
        shownStyle = sticker;
        reveal = 0;
        fadeReveal = fade;
        if (sticker != null) {
            revealX = sticker.x.target / width;
            revealY = sticker.y.target / height;
        }
        wake();
    }

    private void clearStyle() {
        pendingStyle = null;
        styleKey = null;
        startReveal(null, true);
        save();
        changed();
    }

    /**
     * Skipped before layout, because positions are stored as fractions of the face: x and y as
     * fractions, r degrees, s user scale, q perched. Stickers off the card have their entries
     * removed.
     */
    private void save() {
        if (readOnly || width <= 0 || height <= 0) return;
        var editor = prefs.edit();
        for (var sticker : stickers.values()) {
            if (!sticker.onCard()) {
                editor.remove(sticker.key);
                continue;
            }
            try {
                var json = new JSONObject();
                json.put("x", sticker.x.target / width);
                json.put("y", sticker.y.target / height);
                json.put("r", sticker.rotation.target);
                json.put("s", sticker.user.target);
                json.put("q", sticker.perched);
                editor.putString(sticker.key, json.toString());
            } catch (Exception ignored) {}
        }
        if (styleKey == null) editor.remove("style");
        else editor.putString("style", styleKey);
        editor.apply();
    }

    /**
     * Runs once per sticker. In read-only mode the position comes from the server card and only
     * the perched flag from preferences, which is null there; in editable mode the position comes
     * from the saved JSON.
     */
    private void restore(Sticker sticker) {
        if (sticker.restored) return;
        sticker.restored = true;
        var saved = readOnly ? null : prefs.getString(sticker.key, null);
        if (serverCard != null) {
            var server = serverSticker(sticker.key);
            if (server != null) {
                putOnCard(sticker, server.coordinates, perched(saved));
            }
            return;
        }
        if (saved == null) return;
        try {
            var json = new JSONObject(saved);
            sticker.user.set((float) json.optDouble("s", 1));
            sticker.rotation.set((float) json.optDouble("r", 0));
            sticker.perched = json.optBoolean("q");
            // x and y are required, so an entry without them throws and the sticker stays where it
            // was.
            float[] finish = {(float) json.getDouble("x") * width, (float) json.getDouble("y") * height, sticker.user.target};
            sticker.x.set(finish[0]);
            sticker.y.set(finish[1]);
            sticker.user.set(finish[2]);
            sticker.state = Sticker.PLACED;
            sticker.zOrder = ++zCounter;
            sticker.border.set(1.0F);
            if (sticker.added == 0) sticker.added = ++addedCounter;
            if (sticker.key.equals(styleKey)) {
                shownStyle = oldStyle = sticker;
                reveal = 1.0F;
                applyStyle();
            }
        } catch (Exception ignored) {}
    }

    /**
     * Reads the perched flag from saved JSON, treating null or unparsable text as false.
     */
    private static boolean perched(String json) {
        if (json == null) return false;
        try {
            return new JSONObject(json).optBoolean("q");
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Server coordinates are percentages of the face; w divided by 23.1 turns the edge percentage
     * back into user scale, since STICKER_SIZE × 100 = 23.1, so w = 34.65 gives scale 1.5.
     */
    private void putOnCard(Sticker sticker, TL_stories.MediaAreaCoordinates coordinates, boolean perched) {
        sticker.user.set((float) (coordinates.w / 23.1F));
        sticker.rotation.set(angle((float) coordinates.rotation));
        sticker.perched = perched;
        sticker.x.set((float) coordinates.x / 100.0F * width);
        sticker.y.set((float) coordinates.y / 100.0F * height);
        sticker.scale.set(1.0F);
        sticker.lift.set(0.0F);
        sticker.curl.set(0.0F);
        sticker.arcX.set(0.0F);
        sticker.arcY.set(0.0F);
        sticker.press.set(0.0F);
        sticker.state = Sticker.PLACED;
        sticker.zOrder = ++zCounter;
        sticker.border.set(1.0F);
        if (sticker.added == 0) sticker.added = ++addedCounter;
        if (sticker.key.equals(styleKey)) {
            shownStyle = oldStyle = sticker;
            reveal = 1.0F;
            applyStyle();
        }
    }

    /**
     * Uses the cached full user if present, otherwise loads it and applies it on the UI thread; a
     * missing wallet card is treated as an empty one.
     */
    private void loadCard() {
        int account = fragment.getCurrentAccount();
        var messages = MessagesController.getInstance(account);
        long id = UserConfig.getInstance(account).getClientUserId();
        var full = messages.getUserFull(id);
        if (full != null) {
            applyCard(full.wallet_card == null ? new TL_wallet.card() : full.wallet_card);
            return;
        }
        messages.loadFullUser(messages.getUser(id), 0, true, value -> {
            AndroidUtilities.runOnUIThread(() -> {
                if (!disposed && value != null) applyCard(value.wallet_card == null ? new TL_wallet.card() : value.wallet_card);
            });
        });
    }

    /**
     * Linear search of the server card's stickers by NFT address.
     */
    private TL_wallet.cardSticker serverSticker(String address) {
        if (serverCard == null || serverCard.stickers == null) return null;
        for (var sticker : serverCard.stickers) {
            if (sticker.nft != null && address.equals(sticker.nft.address)) return sticker;
        }
        return null;
    }

    /**
     * Merges a server card. Its state is always recorded, but the local layout is left untouched
     * while edits are unsent, a request is in flight, or a gesture is active. Only restored,
     * resting stickers are reconciled: moved or new ones are placed, missing ones go home.
     */
    private void applyCard(TL_wallet.card card) {
        serverCard = card;
        serverSignature = signature(card);
        if (dirty || syncRequestId != 0 || ownsTouch) return;
        boolean sameColor = TextUtils.equals(card.bg_nft_item == null ? null : card.bg_nft_item.address, styleKey);
        if (!sameColor) {
            styleKey = card.bg_nft_item == null ? null : card.bg_nft_item.address;
            pendingStyle = null;
        }
        if (card.stickers != null) {
            for (var sticker : card.stickers) {
                if (sticker.nft != null && sticker.nft.gift != null) ensure(sticker.nft);
            }
        }
        if (readOnly) {
            shownStyle = oldStyle = card.bg_nft_item == null || card.bg_nft_item.gift == null ? null : ensure(card.bg_nft_item);
            reveal = 1.0F;
            applyStyle();
            wake();
            return;
        }
        if (!geometry()) {
            wake();
            return;
        }
        applying = true;
        for (var sticker : ordered()) {
            if (!sticker.restored) continue;
            if (sticker.state == Sticker.DRAGGING || sticker.state == Sticker.HOMING || sticker.state == Sticker.CLEARING)
                continue;
            var server = serverSticker(sticker.key);
            if (server != null) {
                // Coordinates are compared after rounding and formatting, so float noise alone
                // never re-places a sticker.
                if (!sticker.onCard() || !coordinates(sticker).equals(format(server.coordinates)))
                    putOnCard(sticker, server.coordinates, sticker.perched);
            } else if (sticker.onCard()) {
                home(sticker);
            }
        }
        // Stacking follows the server list order, with later entries on top.
        if (card.stickers != null) {
            for (var server : card.stickers) {
                var sticker = server.nft == null ? null : stickers.get(server.nft.address);
                if (sticker != null && sticker.state == Sticker.PLACED) sticker.zOrder = ++zCounter;
            }
        }
        if (!sameColor) {
            var sticker = styleKey == null ? null : stickers.get(styleKey);
            if (sticker != null && sticker.onCard()) startReveal(sticker, false);
            else startReveal(null, true);
        }
        applying = false;
        save();
        wake();
    }

    /**
     * Marks the layout dirty and restarts a 1.5 s debounce before sending.
     */
    private void changed() {
        if (readOnly || applying) return;
        dirty = true;
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        AndroidUtilities.runOnUIThread(sendCard, 1500);
    }

    /**
     * Sends the layout. It waits 1 s while a gesture is active or geometry is missing; after
     * dispose it sends regardless. The user's cached card is updated optimistically, then rolled
     * back with an error bulletin on failure. Edits made during the request cause an immediate
     * resend.
     */
    private void sendCard() {
        if (!dirty || syncRequestId != 0) return;
        if (disposed || !ownsTouch && geometry()) {
            if (localSignature().equals(serverSignature)) {
                dirty = false;
                return;
            }
            var send = new TL_wallet.setCardStickers();
            // Stickers go in z order; the background is sent only for the styled sticker if it is
            // on the card and eligible.
            for (var sticker : ordered()) {
                if (!sticker.onCard()) continue;
                var entry = new TL_wallet.inputWalletCardSticker();
                entry.nft_address = sticker.key;
                entry.coordinates = toCoordinates(sticker);
                send.stickers.add(entry);
                if (sticker.key.equals(styleKey) && colorAllowed(sticker)) send.bg_nft_address = sticker.key;
            }
            dirty = false;
            int account = fragment.getCurrentAccount();
            var previous = serverCard;
            updateUserFull(account, localCard(send));
            syncRequestId = ConnectionsManager.getInstance(account).sendRequestTyped(send, AndroidUtilities::runOnUIThread, (response, error) -> {
                syncRequestId = 0;
                if (response != null) {
                    updateUserFull(account, response);
                    if (!disposed) {
                        if (dirty) {
                            serverCard = response;
                            serverSignature = signature(response);
                            sendCard();
                        } else {
                            applyCard(response);
                        }
                    }
                } else {
                    if (previous != null) updateUserFull(account, previous);
                    if (!disposed) {
                        if (error != null) BulletinFactory.of(fragment).showForError(error);
                        dirty = false;
                        if (serverCard != null) applyCard(serverCard);
                    }
                }
            });
            return;
        }
        AndroidUtilities.runOnUIThread(sendCard, 1000);
    }

    /**
     * Builds the card the server should return, so the optimistic update shows the new layout at
     * once; address and balance are copied from the last server card.
     */
    private TL_wallet.card localCard(TL_wallet.setCardStickers send) {
        var card = new TL_wallet.card();
        if (serverCard != null) {
            card.address = serverCard.address;
            card.balance = serverCard.balance;
        }
        for (var entry : send.stickers) {
            var sticker = stickers.get(entry.nft_address);
            if (sticker == null || sticker.nft == null) continue;
            var place = new TL_wallet.cardSticker();
            place.nft = sticker.nft;
            place.coordinates = entry.coordinates;
            card.stickers.add(place);
            if (entry.nft_address.equals(send.bg_nft_address)) card.bg_nft_item = sticker.nft;
        }
        return card;
    }

    /**
     * Writes the card into the cached full user and storage; does nothing if that user is not
     * cached.
     */
    private static void updateUserFull(int account, TL_wallet.card card) {
        long id = UserConfig.getInstance(account).getClientUserId();
        var full = MessagesController.getInstance(account).getUserFull(id);
        if (full == null) return;
        full.wallet_card = card;
        MessagesStorage.getInstance(account).updateUserInfo(full, false);
    }

    /**
     * Face-relative percentages rounded to two decimals; w and h are the sticker edge relative to
     * width and height, and rotation is brought into [0, 360): a target of −30 becomes 330.
     */
    private TL_stories.MediaAreaCoordinates toCoordinates(Sticker sticker) {
        var coords = new TL_stories.TL_mediaAreaCoordinates();
        float size = size() * sticker.user.target;
        coords.x = round(sticker.x.target / width * 100.0F);
        coords.y = round(sticker.y.target / height * 100.0F);
        coords.w = round(size / width * 100.0F);
        coords.h = round(size / height * 100.0F);
        float r = sticker.rotation.target % 360;
        coords.rotation = round(r < 0 ? r + 360 : r);
        return coords;
    }

    /**
     * Two-decimal rounding: 12.3456 becomes 1234.56, rounds to 1235 and gives 12.35.
     */
    private static double round(float v) {
        return Math.round(v * 100.0F) / 100.0;
    }

    private String coordinates(Sticker sticker) {
        return format(toCoordinates(sticker));
    }

    /**
     * Canonical text for comparing coordinates: x, y, w and rotation mod 360 to two decimals, with
     * h left out because it follows from w and the face shape.
     */
    private static String format(TL_stories.MediaAreaCoordinates c) {
        if (c == null) return "";
        return String.format(Locale.US, "%.2f,%.2f,%.2f,%.2f", c.x, c.y, c.w, c.rotation % 360);
    }

    /**
     * Built in the same format as signature(), so identical local and server layouts produce equal
     * strings; stickers are listed in z order.
     */
    private String localSignature() {
        var sb = new StringBuilder();
        String bg = null;
        for (var sticker : ordered()) {
            if (sticker.onCard()) {
                sb.append(sticker.key).append(':').append(coordinates(sticker)).append(';');
                if (sticker.key.equals(styleKey) && colorAllowed(sticker)) bg = sticker.key;
            }
        }
        return sb.append("bg:").append(bg).toString();
    }

    private static String signature(TL_wallet.card card) {
        var sb = new StringBuilder();
        if (card.stickers != null) {
            for (var sticker : card.stickers) {
                if (sticker.nft == null) continue;
                sb.append(sticker.nft.address).append(':').append(format(sticker.coordinates)).append(';');
            }
        }
        return sb.append("bg:").append(card.bg_nft_item == null ? null : card.bg_nft_item.address).toString();
    }

    /**
     * Fades use smoothstep and the circular wave uses a quartic ease-out: at reveal 0.5 the fade
     * is at 0.5 and the wave at 0.9375.
     */
    private float revealProgress() {
        return fadeReveal ? reveal * reveal * (3.0F - 2.0F * reveal) : 1.0F - (float) Math.pow(1.0F - reveal, 4.0);
    }

    /**
     * Packs the transition for the card: outgoing and incoming colors (three each), reveal origin,
     * progress and fade flag in the first ten slots; putBackdrop then writes each backdrop into
     * the array, index 0 for outgoing and 1 for incoming.
     */
    private void applyStyle() {
        float[] from = WalletGiftPalette.of(oldStyle == null ? null : oldStyle.backdrop);
        float[] to = WalletGiftPalette.of(shownStyle == null ? null : shownStyle.backdrop);
        float p = revealProgress();
        float[] style = new float[18];
        System.arraycopy(new float[]{from[0], from[1], from[2], to[0], to[1], to[2], revealX, revealY, p,
                fadeReveal ? 1.0F : 0.0F}, 0, style, 0, 10);
        WalletGiftPalette.putBackdrop(style, 0, oldStyle == null ? null : oldStyle.backdrop);
        WalletGiftPalette.putBackdrop(style, 1, shownStyle == null ? null : shownStyle.backdrop);
        card.setStickerStyle(style);
    }

    /**
     * Restarts the tick on the next frame; removing it first keeps only one pending.
     */
    private void wake() {
        if (disposed || !isAttachedToWindow()) return;
        removeCallbacks(tick);
        postOnAnimation(tick);
    }

    /**
     * Fourteen sparks spread evenly around the circle with a little angular jitter, lasting
     * 0.7–1.05 s.
     */
    private void spawnSparks(float x, float y) {
        var random = new Random();
        for (int i = 0; i < 14; i++) {
            var spark = new Spark();
            float direction = (float) (i / 14.0F * Math.PI * 2.0) + random.nextFloat() * 0.35F;
            float speed = dp(265.0F) + random.nextFloat() * dp(180.0F);
            spark.x = x;
            spark.y = y;
            spark.vx = (float) Math.cos(direction) * speed;
            spark.vy = (float) Math.sin(direction) * speed;
            spark.size = dp(0.8F) + random.nextFloat() * dp(1.1F);
            spark.life = random.nextFloat() * 0.35F + 0.7F;
            spark.rot = random.nextFloat() * 360.0F;
            sparks.add(spark);
        }
    }

    /**
     * Ascending z order, so drawing in list order puts the most recent stickers on top.
     */
    private ArrayList<Sticker> ordered() {
        var list = new ArrayList<>(stickers.values());
        list.sort(Comparator.comparingLong(sticker -> sticker.zOrder));
        return list;
    }

    /**
     * Draws in face coordinates: sparks, ripples, the hint outline, then placed and landing
     * stickers with shadow, curl and sheen, then the selection ring. It also reports to the card
     * how much each text block is covered.
     */
    private void drawOnCard(Canvas canvas) {
        if (width <= 0) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        for (var spark : sparks) {
            float t = spark.age / spark.life;
            float alpha;
            // Sparks fade in over the first 10% of their life and then fade out quadratically, at
            // most alpha 130.
            if (t < 0.1F) {
                alpha = t / 0.1F;
            } else {
                float fade = 1.0F - (t - 0.1F) / 0.9F;
                alpha = fade * fade;
            }
            float size = spark.size * (0.4F * alpha + 0.6F);
            paint.setColor(0xFFFFFFFF);
            paint.setAlpha((int) (Utilities.clamp01(alpha) * 130));
            canvas.save();
            canvas.translate(spark.x, spark.y);
            canvas.rotate(spark.rot);
            sparkPath.rewind();
            sparkPath.moveTo(0, -size * 2);
            sparkPath.lineTo(size * 0.35F, -size * 0.35F);
            sparkPath.lineTo(size * 2, 0);
            sparkPath.lineTo(size * 0.35F, size * 0.35F);
            sparkPath.lineTo(0, size * 2);
            sparkPath.lineTo(-size * 0.35F, size * 0.35F);
            sparkPath.lineTo(-size * 2, 0);
            sparkPath.lineTo(-size * 0.35F, -size * 0.35F);
            sparkPath.close();
            canvas.drawPath(sparkPath, paint);
            canvas.restore();
        }
        paint.setAlpha(0xFF);
        for (var ripple : ripples) {
            float decay = 1 - Utilities.clamp01(ripple.age / 0.42F);
            line.setColor(0xFFFFFFFF);
            line.setAlpha((int) (decay * 90));
            line.setStrokeWidth(dp(2.4F) * decay);
            // Ripple radius grows from 0.42 to 0.85 of the sticker size with a cubic ease, while
            // alpha and stroke width decay.
            canvas.drawCircle(ripple.x, ripple.y, size() * ((1.0F - decay * decay * decay) * 0.43F + 0.42F), line);
        }

        drawHintOutline(canvas);
        // The sheen band is scaled to 1.5× the width, tilted −24° and slid with the card tilt, so
        // the gloss moves across stickers as the card turns.
        float tilt = (rotY + rotX * 0.6F) / 10.0F;
        sheenMatrix.setScale(width * 1.5F, 1.0F);
        sheenMatrix.postRotate(-24.0F);
        sheenMatrix.postTranslate(-width * 0.25F + tilt * width * 0.45F, 0.0F);
        sheen.setLocalMatrix(sheenMatrix);
        var obstacles = card.getStickerObstacles();
        var leftObstacle = obstacles.get(0);
        var phoneObstacle = obstacles.get(1);
        var rightObstacle = obstacles.get(2);
        var dateObstacle = obstacles.get(3);
        var topLeftObstacle = obstacles.get(4);
        var topRightObstacle = obstacles.get(5);
        float leftShadow = 0, phoneShadow = 0, rightShadow = 0, dateShadow = 0;
        for (var sticker : ordered()) {
            // Tossed stickers still high in the air (lift above 0.3) are drawn by onDraw in the
            // overlay instead of here.
            if (sticker.state != Sticker.PLACED && !(sticker.state == Sticker.FLYING && (!sticker.tossed || sticker.lift.value <= 0.3F))) continue;
            var bitmap = sticker.bitmap();
            float p = sticker.press.value;
            float alpha = Utilities.clamp01(sticker.appear.value);
            // Pressing enlarges by up to 4%, cut to 0.4% once realSize reaches 1, and a newly
            // appearing sticker grows in from 80% size.
            float fullSize = size() * sticker.scale.value * sticker.user.value
                    * ((1.0F - sticker.realSize.value * 0.9F) * (0.04F * p) + 1.0F)
                    * (0.2F * alpha + 0.8F);
            if (bitmap == null || fullSize < 1.0F) continue;
            float lift = Math.max(sticker.lift.value, 0.7F * p);
            float peel = dp(1.5F) + dp(9.0F) * lift;
            // Parallax: the raised sticker shifts with the card's rotation by sin(angle) × peel ×
            // 2.2, while its shadow shifts the opposite way at 0.3 of that.
            float driftX = (float) Math.sin(Math.toRadians(rotY)) * peel * 2.2F;
            float driftY = (float) Math.sin(Math.toRadians(rotX)) * peel * 2.2F;
            float planeX = sticker.x.value + sticker.arcX.value + driftX;
            float planeY = sticker.y.value + sticker.arcY.value + driftY - dp(4.0F) * lift;
            float groundX = sticker.x.value - driftX * 0.3F;
            float groundY = sticker.y.value - 0.3F * driftY + 0.22F * peel;
            float shadowStrength = Utilities.clamp01(3.0F * lift + p * 1.5F + sticker.impact.value + sticker.curl.value);
            stickerBounds.set(Math.min(planeX, groundX) - fullSize, Math.min(planeY, groundY) - fullSize,
                    Math.max(planeX, groundX) + fullSize, Math.max(planeY, groundY) + fullSize);
            // When the sticker's area touches the QR obstacle it is drawn into its own layer, so
            // the QR button shape can be cut out of that sticker and its shadow only.
            boolean crosses = RectF.intersects(stickerBounds, dateObstacle);
            float core = fullSize * 0.4F;
            // Coverage is measured on the central 80% of the sticker, and each text block keeps
            // the largest coverage seen across all stickers.
            rect.set(planeX - core, planeY - core, planeX + core, planeY + core);
            leftShadow = Math.max(leftShadow, Math.max(coverage(rect, leftObstacle), coverage(rect, topLeftObstacle)) * alpha);
            phoneShadow = Math.max(phoneShadow, coverage(rect, phoneObstacle) * alpha);
            rightShadow = Math.max(rightShadow, coverage(rect, topRightObstacle) * alpha);
            dateShadow = Math.max(dateShadow, coverage(rect, rightObstacle) * alpha);

            int saveCount = crosses ? canvas.saveLayer(stickerBounds, null) : -1;
            canvas.save();
            canvas.rotate(sticker.rotation.value, groundX, groundY);
            drawShadow(canvas, sticker, groundX, groundY,
                    (0.08F * lift + 0.97F + sticker.impact.value * 0.07F) * fullSize,
                    Math.max(lift, sticker.curl.value * 0.5F), sticker.impact.value, shadowStrength * alpha);
            canvas.restore();

            float dstLeft = planeX - fullSize, dstTop = planeY - fullSize, dstRight = planeX + fullSize, dstBottom = planeY + fullSize;
            // A layer per sticker lets the SRC_ATOP sheen paint only over this sticker's pixels.
            int layer = canvas.saveLayer(dstLeft, dstTop, dstRight, dstBottom, null);
            paint.setAlpha((int) (255.0F * alpha));
            float curl = sticker.curl.value;
            if (curl > 0.004F) drawCurl(canvas, sticker, bitmap, planeX, planeY, fullSize, curl, 1.0F);
            else {
                canvas.save();
                canvas.rotate(sticker.rotation.value, planeX, planeY);
                float half = fullSize / 2.0F;
                rect.set(planeX - half, planeY - half, planeX + half, planeY + half);
                canvas.drawBitmap(bitmap, null, rect, paint);
                canvas.restore();
            }
            paint.setAlpha(0xFF);
            canvas.drawRect(dstLeft, dstTop, dstRight, dstBottom, sheenPaint);
            canvas.restoreToCount(layer);

            if (crosses) {
                if (crosses) {
                    card.getQrButtonPath(path, width, height);
                    canvas.drawPath(path, erasePaint);
                }
                canvas.restoreToCount(saveCount);
            }
        }
        drawSelection(canvas);
        card.setStickerTextShadow(leftShadow, phoneShadow, rightShadow, dateShadow);
    }

    /**
     * Overlap area relative to the target's area, times 4 and clamped: covering a quarter of the
     * target already reports full coverage.
     */
    private static float coverage(RectF area, RectF target) {
        float overlapX = Math.min(area.right, target.right) - Math.max(area.left, target.left);
        float overlapY = Math.min(area.bottom, target.bottom) - Math.max(area.top, target.top);
        if (overlapX <= 0 || overlapY <= 0 || target.width() <= 0 || target.height() <= 0) return 0;
        return Utilities.clamp01(overlapX * overlapY / (target.width() * target.height()) * 4.0F);
    }

    /**
     * Draws the overlay: bin first, then dragged, homing and clearing stickers plus tossed
     * stickers still in the air. The in-air ones are converted from face coordinates and enlarged
     * by up to 15% with lift.
     */
    @Override
    public void onDraw(Canvas canvas) {
        if (!geometry()) return;
        drawBin(canvas);
        paint.setShader(null);
        paint.setColorFilter(null);
        paint.setAlpha(0xFF);
        for (var sticker : ordered()) {
            float x = sticker.x.value, y = sticker.y.value;
            float fullSize = size() * sticker.scale.value * sticker.user.value;
            float lift = sticker.lift.value;
            if (sticker.state == Sticker.FLYING && sticker.tossed && lift > 0.3F) {
                float[] viewPoint = root(x + sticker.arcX.value, y + sticker.arcY.value);
                x = viewPoint[0];
                y = viewPoint[1];
                fullSize *= 0.15F * lift + 1.0F;
            } else if (sticker.state != Sticker.DRAGGING && sticker.state != Sticker.HOMING && sticker.state != Sticker.CLEARING) continue;
            var bitmap = sticker.bitmap();
            if (bitmap == null || fullSize < 1.0F) continue;
            canvas.save();
            canvas.rotate(sticker.rotation.value, x, y);
            drawShadow(canvas, sticker, x, dp(1.5F) + y + dp(5.0F) * lift, (0.04F * lift + 1.0F) * fullSize, lift, 0.0F, 1.0F);
            canvas.restore();
            // The border value cross-fades between the plain tile art and the outlined sticker
            // art.
            float blend = Utilities.clamp01(sticker.border.value);
            // In the last 40% of a homing flight the sticker folds as it tucks into its tile,
            // unfolding from 0.45 to 0 along a smoothstep; upward travel (negative curlY) reduces
            // the bend strength.
            if (sticker.state == Sticker.HOMING && sticker.homeT > 0.6F && cell(sticker) != null) {
                float gather = Utilities.clamp01((sticker.homeT - 0.6F) / 0.4F);
                float fold = (1.0F - gather * gather * (3.0F - gather * 2.0F)) * 0.45F;
                float side = (1.0F - Utilities.clamp01(-sticker.curlY) * 0.6F) * 0.55F;
                if (blend < 1.0F) {
                    paint.setAlpha((int) ((1.0F - blend) * 255));
                    drawCurl(canvas, sticker, sticker.plain, x, y, fullSize, fold, side);
                }
                if (blend > 0) {
                    paint.setAlpha((int) (blend * 255));
                    drawCurl(canvas, sticker, bitmap, x, y, fullSize, fold, side);
                }
                paint.setAlpha(0xFF);
                continue;
            }
            canvas.save();
            canvas.rotate(sticker.rotation.value, x, y);
            float half = fullSize / 2.0F;
            rect.set(x - half, y - half, x + half, y + half);
            if (blend < 1.0F) {
                paint.setAlpha((int) ((1.0F - blend) * 255));
                canvas.drawBitmap(sticker.plain, null, rect, paint);
            }
            if (blend > 0) {
                paint.setAlpha((int) (blend * 255));
                canvas.drawBitmap(bitmap, null, rect, paint);
            }
            paint.setAlpha(0xFF);
            canvas.restore();
        }
    }

    /**
     * The shadow bitmap is 176/128 the size of the sticker and grows 5% with lift. Its alpha
     * starts at 0.16, drops with lift, rises with impact, and is scaled by border and strength.
     */
    private void drawShadow(Canvas canvas, Sticker sticker, float x, float y, float size, float lift, float impact, float strength) {
        if (strength <= 0.01F || sticker.shadow == null) return;
        float half = size * 176.0F / 128.0F * (0.05F * lift + 1.0F) / 2.0F;
        rect.set(x - half, y - half, x + half, y + half);
        int saved = paint.getAlpha();
        paint.setColor(0xFF0B2E5C);
        paint.setAlpha((int) (Utilities.clamp01(lift * -0.049999997F + 0.16F + impact * 0.12F) * 255.0F
                * Utilities.clamp01(sticker.border.value) * strength));
        canvas.drawBitmap(sticker.shadow, null, rect, paint);
        paint.setColor(0xFFFFFFFF);
        paint.setAlpha(saved);
    }

    private void drawCurl(Canvas canvas, Sticker sticker, Bitmap bitmap, float x, float y, float size, float curl, float strength) {
        drawCurl(canvas, bitmap, x, y, size, curl, strength, sticker.rotation.value, sticker.curlX, sticker.curlY);
    }

    // bends the bitmap along the line (lineX, lineY) as a page curl and draws it as a mesh
    private void drawCurl(Canvas canvas, Bitmap bitmap, float x, float y, float size, float curl, float strength, float angle, float lineX, float lineY) {
        // The fold line sits size × curl in from the trailing edge: curl 0 leaves it flat and 0.5
        // folds at the center. Points past the line wrap around a cylinder of radius 0.3 × size,
        // up to 0.72 × strength radians, and then continue flat.
        float seam = -size / 2 + size * curl;
        float roll = 0.3F * size;
        float focus = 3.2F * size;
        float limit = 0.72F * strength;
        float engaged = roll * limit;
        float cosA = (float) Math.cos(Math.toRadians(angle));
        float sinA = (float) Math.sin(Math.toRadians(angle));
        int index = 0;
        for (int zi = 0; zi <= MESH_STEPS; zi++) {
            for (int yi = 0; yi <= MESH_STEPS; yi++) {
                float rawX = (yi / (float) MESH_STEPS - 0.5F) * size;
                float rawY = (zi / (float) MESH_STEPS - 0.5F) * size;
                // Each grid point is rotated by the sticker angle and expressed along and across
                // the fold direction; after bending, it is rotated back.
                float lx = rawX * cosA - rawY * sinA;
                float ly = rawX * sinA + rawY * cosA;
                float ax = lx * lineX + ly * lineY;
                float ay = -lx * lineY + ly * lineX;
                float arc = seam - ax;
                float z = 0;
                float solid = 1.0F;
                if (arc > 0) {
                    float turn = Math.min(limit, arc / roll);
                    float flat = Math.max(0.0F, arc - engaged);
                    ax = seam - (float) Math.sin(turn) * roll - (float) Math.cos(turn) * flat;
                    z = (1.0F - (float) Math.cos(turn)) * roll + flat * (float) Math.sin(turn);
                    solid = (float) Math.cos(turn) * 0.38F + 0.62F;
                }
                // Lifted points get a slight perspective enlargement (focus / (focus − z)) and
                // move up by 15% of their height, while shading darkens them to 62% at the full
                // wrap angle.
                float scale = focus / (focus - z);
                mesh[index * 2] = x + (ax * lineX - ay * lineY) * scale;
                mesh[index * 2 + 1] = y + (ax * lineY + ay * lineX) * scale - z * 0.15F;
                int shade = (int) (255.0F * solid);
                meshColors[index] = Color.rgb(shade, shade, shade);
                index++;
            }
        }
        canvas.drawBitmapMesh(bitmap, MESH_STEPS, MESH_STEPS, mesh, 0, meshColors, 0, paint);
    }

    /**
     * Keeps the current hint sticker while it is still OFF, eligible and fully visible; otherwise
     * it picks the topmost, then leftmost, fully visible eligible tile, counting rows within 1 px
     * as equal.
     */
    private Sticker hintCandidate() {
        if (hintSticker != null && hintSticker.state == Sticker.OFF) {
            var cell = cell(hintSticker);
            if (cell != null && fullyShown(cell) && allowed(hintSticker)) return hintSticker;
        }
        Sticker best = null;
        float bestX = 0, bestY = 0;
        for (var cell : cells) {
            var sticker = stickers.get(cell.nft.address);
            if (sticker == null || sticker.state != Sticker.OFF || !allowed(sticker) || !cell.isAttachedToWindow() || !fullyShown(cell)) continue;
            var rect = tile(sticker);
            if (rect == null) continue;
            if (best == null || rect.top < bestY - 1 || Math.abs(rect.top - bestY) <= 1 && rect.left < bestX) {
                best = sticker;
                bestX = rect.left;
                bestY = rect.top;
            }
        }
        return best;
    }

    /**
     * True only when the whole cell is on screen, allowing 1 px for rounding.
     */
    private boolean fullyShown(WalletGiftCell cell) {
        return cell.isShown() && cell.getGlobalVisibleRect(visible)
                && visible.width() >= cell.getWidth() - 1 && visible.height() >= cell.getHeight() - 1;
    }

    /**
     * Advances the hint. It re-picks the candidate and fits its target spot once its art exists,
     * then steps the demo and outline springs. The loop clock runs while either spring is visible,
     * the demo flag goes to the cell only during visible poses, and both bubbles are updated.
     */
    private boolean stepHint(float dt) {
        if (readOnly) return false;
        if (hintOn) {
            var candidate = hintCandidate();
            if (candidate != null && candidate != hintSticker) {
                hintSticker = candidate;
                hintFit = null;
                hintClock = 0;
            }
        }
        var sticker = hintSticker;
        var cell = sticker == null ? null : cell(sticker);
        boolean on = hintOn && sticker != null && sticker.state == Sticker.OFF && allowed(sticker) && cell != null && fullyShown(cell) && !menuOpen && !ownsTouch;
        if (sticker != null && (on || hintDragOn)) {
            sticker.bitmap();
            if (hintFit == null && sticker.art != null) {
                hintFit = fitting(sticker, width * 0.6F, height * 0.68F, true);
                // fitting() resets perched, which is cleared again here after computing the hint
                // spot.
                sticker.perched = false;
            }
        }
        hintDemo.to(on ? 1.0F : 0.0F);
        outlineShow.to((on || hintDragOn) && hintFit != null && outlineOf(sticker) != null ? 1.0F : 0.0F);
        boolean moving = hintDemo.step(dt) | outlineShow.step(dt);
        boolean playing = hintDemo.value > 0.002F || outlineShow.value > 0.002F;
        if (playing) hintClock += dt;
        else {
            hintClock = 0;
            if (!hintOn && !hintDragOn) hintFit = null;
        }
        var next = sticker != null && sticker.state == Sticker.OFF && sticker.plain != null && hintDemo.value > 0.002F && posed() ? cell : null;
        if (demoCell != null && demoCell != next) demoCell.setHintDemo(false);
        demoCell = next;
        if (demoCell != null) demoCell.setHintDemo(true);
        updateHintBubbles(on && hintDemo.value > 0.5F ? cell : null);
        return moving || playing;
    }

    /**
     * Two-second loop: warp rises over 0.45–0.82 s and falls over 1.3–1.72 s at 90%; lift rises
     * over 0.6–0.92 s with a small bump and drops over 1.18–1.46 s; a brief flatten press comes at
     * 1.58–1.92 s.
     */
    private float[] hintPose(float time) {
        pose[0] = (ease(time, 0.45F, 0.82F) - ease(time, 1.3F, 1.72F)) * 0.9F;
        pose[1] = ease(time, 0.6F, 0.92F) - ease(time, 1.18F, 1.46F)
                + (float) Math.sin(Utilities.clamp01((time - 0.92F) / 0.26F) * Math.PI) * 0.035F;
        pose[2] = ease(time, 1.58F, 1.7F) - ease(time, 1.7F, 1.92F);
        return pose;
    }

    /**
     * Smoothstep of value between a and b: 0.635 between 0.45 and 0.82 gives x = 0.5 and returns
     * 0.5.
     */
    private static float ease(float value, float a, float b) {
        float x = Utilities.clamp01((value - a) / (b - a));
        return x * x * (3.0F - x * 2.0F);
    }

    /**
     * False during the loop's idle stretches, so the cell draws its normal image instead of the
     * demo.
     */
    private boolean posed() {
        var pose = hintPose(hintClock % 2.0F);
        return Math.max(pose[0], Math.max(pose[1], pose[2])) * Utilities.clamp01(hintDemo.value) >= 0.003F;
    }

    /**
     * Called by the demo cell in its own coordinates: draws the tile art curling and lifting in
     * place with a shadow, cross-fading from plain to outlined art as it rises.
     */
    public void drawHintDemo(Canvas canvas, WalletGiftCell cell) {
        var sticker = hintSticker;
        if (cell != demoCell || sticker == null || sticker.plain == null) return;
        paint.setShader(null);
        paint.setColorFilter(null);
        float shown = Utilities.clamp01(hintDemo.value);
        var pose = hintPose(hintClock % 2.0F);
        float warp = pose[0] * shown, lift = pose[1] * shown, flatten = pose[2] * shown;
        View image = cell.imageView;
        float cx = cell.card.getLeft() + image.getLeft() + image.getWidth() / 2.0F;
        float cy = cell.card.getTop() + image.getTop() + image.getHeight() / 2.0F;
        float size = image.getWidth() * 288 / 268.0F * (0.07F * lift + 1.0F - flatten * 0.025F);
        if (lift > 0.01F && sticker.shadow != null) {
            float half = 176.0F * size / 128.0F / 2.0F;
            float shadowY = dp(2.0F) * lift + cy;
            rect.set(cx - half, shadowY - half, cx + half, shadowY + half);
            paint.setColor(0xFF000000);
            paint.setAlpha((int) (60.0F * lift));
            canvas.drawBitmap(sticker.shadow, null, rect, paint);
            paint.setColor(0xFFFFFFFF);
        }
        float blend = sticker.art == null ? 0.0F : Utilities.clamp01(1.4F * lift);
        float raisedY = cy - dp(5.0F) * lift;
        float angle = lift * -5.0F;
        if (blend < 0.99F) {
            paint.setAlpha(0xFF);
            drawCurl(canvas, sticker.plain, cx, raisedY, size, warp, 1.0F, angle, 0.24F, 0.97F);
        }
        if (blend > 0.01F) {
            paint.setAlpha((int) (blend * 255));
            drawCurl(canvas, sticker.art, cx, raisedY, size, warp, 1.0F, angle, 0.24F, 0.97F);
        }
        paint.setAlpha(0xFF);
    }

    /**
     * Draws a faint fill and marching dashes whose phase moves 18 dp per second, with a wide dark
     * stroke under a thin white one.
     */
    private void drawHintOutline(Canvas canvas) {
        float shown = Utilities.clamp01(outlineShow.value);
        if (shown < 0.01F || !hintOutline()) return;
        outlineFill.setAlpha((int) (22.0F * shown));
        canvas.drawPath(outlinePath, outlineFill);
        float dash = dp(6.0F);
        float gap = dp(4.5F);
        float period = dash + gap;
        outlinePaint.setPathEffect(new DashPathEffect(new float[]{dash, gap}, period - hintClock * dp(18.0F) % period));
        outlinePaint.setStrokeWidth(dp(3.2F));
        outlinePaint.setColor(Color.argb((int) (40.0F * shown), 0, 18, 48));
        canvas.drawPath(outlinePath, outlinePaint);
        outlinePaint.setStrokeWidth(dp(1.8F));
        outlinePaint.setColor(Color.argb((int) (shown * 180.0F), 255, 255, 255));
        canvas.drawPath(outlinePath, outlinePaint);
    }

    // maps the hint sticker's outline to its fitted spot on the card
    private boolean hintOutline() {
        var path = hintFit == null ? null : outlineOf(hintSticker);
        if (path == null) return false;
        float scale = size() * hintFit[2];
        outlineMatrix.setScale(scale, scale);
        outlineMatrix.postTranslate(hintFit[0], hintFit[1]);
        path.transform(outlineMatrix, outlinePath);
        return true;
    }

    // traces the opaque contour of the sticker art into a smoothed unit path
    private Path outlineOf(Sticker sticker) {
        if (sticker == null || sticker.outline != null || sticker.art == null) return sticker == null ? null : sticker.outline;
        // Works on a 128×128 copy with alpha ≥ 110 counted as inside. Tracing starts at the first
        // inside pixel in row order, so the pixel to its left is outside and serves as the initial
        // backtrack.
        var source = Bitmap.createScaledBitmap(sticker.art, 128, 128, true);
        int[] out = new int[128 * 128];
        source.getPixels(out, 0, 128, 0, 0, 128, 128);
        if (source != sticker.art) source.recycle();
        boolean[] inside = new boolean[out.length];
        int start = -1;
        for (int i = 0; i < out.length; i++) {
            inside[i] = out[i] >>> 24 >= 110;
            if (start < 0 && inside[i]) start = i;
        }
        if (start < 0) return null;
        // Neighbor order left, up-left, up, up-right, right, down-right, down, down-left;
        // searching onward from the backtrack pixel follows the boundary clockwise on screen.
        int[] dx = {-1, -1, 0, 1, 1, 1, 0, -1}, dy = {0, -1, -1, -1, 0, 1, 1, 1};
        int x0 = start % 128, y0 = start / 128;
        int x = x0, y = y0, px = x0 - 1, py = y0;
        float[] contour = new float[512];
        int count = 0;
        for (int steps = 0; steps < 20000; steps++) {
            if (count * 2 + 2 > contour.length) contour = Arrays.copyOf(contour, contour.length * 2);
            contour[count * 2] = x + 0.5F;
            contour[count * 2 + 1] = y + 0.5F;
            count++;
            int search = 0;
            while (search < 8 && (dx[search] != px - x || dy[search] != py - y)) search++;
            boolean moved = false;
            for (int i = 1; i <= 8; i++) {
                int dir = (search + i) % 8;
                int nx = x + dx[dir], ny = y + dy[dir];
                if (nx < 0 || ny < 0 || nx >= 128 || ny >= 128 || !inside[ny * 128 + nx]) continue;
                int behind = (dir + 7) % 8;
                px = x + dx[behind];
                py = y + dy[behind];
                x = nx;
                y = ny;
                moved = true;
                break;
            }
            // Stops at an isolated pixel, on returning to the start pixel, or after 20000 steps.
            if (!moved || x == x0 && y == y0) break;
        }
        int kept = (count + 1) / 2;
        if (kept < 3) return null;
        float[] pts = new float[kept * 2];
        // Every second contour point is kept, averaged over 7 neighbors with wraparound and mapped
        // to [−0.5, 0.5]; point i/2 lands at index i, which is why pts holds kept pairs.
        for (int i = 0; i < count; i += 2) {
            float sx = 0, sy = 0;
            for (int j = -3; j <= 3; j++) {
                int s = ((i + j) % count + count) % count;
                sx += contour[s * 2];
                sy += contour[s * 2 + 1];
            }
            pts[i] = sx / 7 / 128.0F - 0.5F;
            pts[i + 1] = sy / 7 / 128.0F - 0.5F;
        }
        var path = new Path();
        // Quadratic curves through the midpoints between kept points give a smooth closed path
        // with the points as control points.
        path.moveTo((pts[0] + pts[2]) / 2, (pts[1] + pts[3]) / 2);
        for (int i = 1; i <= kept; i++) {
            int a = i % kept, b = (i + 1) % kept;
            path.quadTo(pts[a * 2], pts[a * 2 + 1], (pts[b * 2] + pts[a * 2]) / 2, (pts[b * 2 + 1] + pts[a * 2 + 1]) / 2);
        }
        path.close();
        sticker.outline = path;
        return path;
    }

    /**
     * Creates a bubble in the parent as a top-aligned 150 px frame above this view's elevation;
     * cutInFancyHalf picks the maximum width used to wrap its text.
     */
    private HintView2 hintBubble(int stringId, boolean close) {
        var bubble = new HintView2(getContext(), 3)
                .setMultilineText(true)
                .setInnerPadding(11F, 6F, close ? 15F : 11F, 7F)
                .setCloseButton(close)
                .setTextAlign(Layout.Alignment.ALIGN_NORMAL)
                .setRounding(12F)
                .setDuration(-1);
        var text = LocaleController.getString(stringId);
        bubble.setMaxWidthPx(HintView2.cutInFancyHalf(text, bubble.getTextPaint()));
        bubble.setText(text);
        bubble.setPadding(dp(16), 0, dp(16), 0);
        bubble.setTranslationZ(getTranslationZ() + 1);
        ((ViewGroup) getParent()).addView(bubble, LayoutHelper.createFrame(-1, 150, Gravity.TOP));
        return bubble;
    }

    // points the bubble at (x, y); y is the bubble's bottom edge
    private static void pointHint(HintView2 bubble, float x, float y) {
        // Y is the bubble's bottom edge, so the frame is shifted up by its own height.
        direct(bubble, 3);
        bubble.setJointPx(0, x - bubble.getPaddingLeft());
        bubble.setTranslationY(y - bubble.getLayoutParams().height);
        bubble.invalidate();
    }

    /**
     * Points the bubble up at (x, top), placing its frame directly below that point.
     */
    private static void pointHintBelow(HintView2 bubble, float x, float top) {
        direct(bubble, 1);
        bubble.setJointPx(0, x - bubble.getPaddingLeft());
        bubble.setTranslationY(top);
        bubble.invalidate();
    }

    /**
     * The tag remembers the direction so the direction and joint are reset only when it changes.
     */
    private static void direct(HintView2 bubble, int direction) {
        if (bubble.getTag() instanceof Integer && ((int) bubble.getTag()) == direction) return;
        bubble.setTag(direction);
        bubble.setDirection(direction);
        bubble.setJointPx(1F, 0F);
    }

    /**
     * The drag hint points at the top of the hint tile, and the user closing it ends the hint for
     * good. The drag tip points at the target outline, flipping below it when a 56 dp bubble above
     * would reach the status and action bars.
     */
    private void updateHintBubbles(WalletGiftCell leadDemo) {
        if (!(getParent() instanceof ViewGroup)) return;
        var mark = leadDemo == null ? null : tile(hintSticker);
        if (mark != null) {
            if (hintView == null) {
                hintView = hintBubble(R.string.WalletGiftDragHint, true);
            } else if (hintWanted && !hintView.shown()) {
                dismissHint();
                return;
            }
            pointHint(hintView, mark.centerX(), mark.top + dp(4));
            if (!hintView.shown()) hintView.show();
            hintWanted = true;
        } else {
            hintWanted = false;
            if (hintView != null && hintView.shown()) hintView.hide();
        }

        if (hintDragOn && outlineShow.value > 0.5F && host != null && host.isCardShown() && hintOutline()) {
            if (dragTipView == null) dragTipView = hintBubble(R.string.WalletGiftDragHere, false);
            outlinePath.computeBounds(outlineBounds, true);
            float[] top = root(outlineBounds.centerX(), outlineBounds.top);
            if (top[1] - dp(2.0F) - dp(56.0F) < AndroidUtilities.statusBarHeight + ActionBar.getCurrentActionBarHeight()) {
                float[] bottom = root(outlineBounds.centerX(), outlineBounds.bottom);
                pointHintBelow(dragTipView, bottom[0], bottom[1] + dp(2.0F));
            } else {
                pointHint(dragTipView, top[0], top[1] - dp(2.0F));
            }
            if (!dragTipView.shown()) dragTipView.show();
            return;
        }
        if (dragTipView != null && dragTipView.shown()) dragTipView.hide();
    }

    /**
     * Hides the first-use hint permanently and records that in the global settings.
     */
    private void dismissHint() {
        hintWanted = false;
        hintDragOn = false;
        hintOn = false;
        if (hintView != null && hintView.shown()) hintView.hide();
        if (!readOnly) MessagesController.getGlobalMainSettings().edit().putBoolean(PREFERENCES_TIP, true).apply();
        wake();
    }

    /**
     * Drawn edge of a sticker including the press enlargement; shared by hit testing, handle
     * placement and the selection ring.
     */
    private float selectionSize(Sticker sticker) {
        return size() * sticker.scale.value * sticker.user.value
                * (sticker.press.value * 0.04F * (1.0F - sticker.realSize.value * 0.9F) + 1.0F);
    }

    /**
     * Topmost placed sticker whose center is within HIT_RADIUS of its drawn edge from the point,
     * in face coordinates.
     */
    private Sticker stickerAt(float x, float y) {
        Sticker best = null;
        for (var sticker : stickers.values()) {
            if (sticker.state != Sticker.PLACED) continue;
            float distance = Utilities.dist(x, y, sticker.x.value, sticker.y.value);
            if (distance < selectionSize(sticker) * HIT_RADIUS && (best == null || sticker.zOrder > best.zOrder)) best = sticker;
        }
        return best;
    }

    /**
     * The two handles sit half the drawn edge plus 9 dp from the center along the sticker's
     * rotated horizontal axis; a touch within 22 dp of either, in overlay coordinates, grabs one.
     */
    private boolean handleAt(float x, float y) {
        if (selected == null || selected.state != Sticker.PLACED) return false;
        float distance = selectionSize(selected) * 0.5F + dp(9.0F);
        double radians = Math.toRadians(selected.rotation.value);
        for (float sign : new float[]{-1, 1}) {
            float hx = selected.x.value + selected.arcX.value + (float) Math.cos(radians) * (sign * distance);
            float hy = selected.y.value + selected.arcY.value + (sign * distance) * (float) Math.sin(radians);
            var where = root(hx, hy);
            if (Utilities.dist(x, y, where[0], where[1]) < dp(22.0F)) return true;
        }
        return false;
    }

    /**
     * Draws a dashed circle in two half arcs rotated with the sticker, plus two blue dots where
     * handleAt() looks for touches.
     */
    private void drawSelection(Canvas canvas) {
        var sticker = selected;
        if (sticker == null || sticker.state != Sticker.PLACED) return;
        float sx = sticker.x.value + sticker.arcX.value, sy = sticker.y.value + sticker.arcY.value;
        float radius = selectionSize(sticker) * 0.5F + dp(9.0F);
        selectionDash.setColor(0xFFFFFFFF);
        selectionDash.setStyle(Paint.Style.STROKE);
        selectionDash.setStrokeCap(Paint.Cap.ROUND);
        selectionDash.setStrokeWidth(dp(2.0F));
        if (selectionDash.getPathEffect() == null) selectionDash.setPathEffect(new DashPathEffect(new float[]{dp(10.0F), dp(10.0F)}, 0.5F));
        selectionDash.setShadowLayer(dp(0.75F), 0, 0, 0x50000000);
        selectionStroke.setColor(0xFFFFFFFF);
        selectionStroke.setStyle(Paint.Style.STROKE);
        selectionStroke.setStrokeWidth(dp(2.66F));
        selectionStroke.setShadowLayer(dp(0.75F), 0, 0, 0x50000000);
        selectionDot.setColor(0xFF1A9CFF);
        canvas.save();
        canvas.rotate(sticker.rotation.value, sx, sy);
        canvas.drawArc(sx - radius, sy - radius, sx + radius, sy + radius, 0, 180, false, selectionDash);
        canvas.drawArc(sx - radius, sy - radius, sx + radius, sy + radius, 180, 180, false, selectionDash);
        for (float sign : new float[]{-1, 1}) {
            float handleX = sign * radius + sx;
            canvas.drawCircle(handleX, sy, dp(5.66F), selectionStroke);
            canvas.drawCircle(handleX, sy, dp(4.66F), selectionDot);
        }
        canvas.restore();
    }

    /**
     * Expanded pill width: 72 dp of padding and icon plus the measured label.
     */
    private float binOpenWidth() {
        text.setTextSize(dp(15.0F));
        return dp(72.0F) + text.measureText(LocaleController.getString(R.string.Remove));
    }

    /**
     * Icon center in the expanded pill, 30 dp in from its left edge; stickers over the bin park
     * above this point.
     */
    private float binIconX() {
        return getWidth() / 2.0F - binOpenWidth() / 2.0F + dp(30.0F);
    }

    /**
     * The pill slides up 90 dp and grows from 60% scale as it appears. Hover, which can overshoot
     * to 1.2, widens it from 56 dp toward the full width and blends it to red. It also moves the
     * icon from center to the left and fades the clipped label in after 40% open.
     */
    private void drawBin(Canvas canvas) {
        float shown = bin.value;
        if (shown < 0.01F) return;
        float hover = Math.max(0.0F, Math.min(1.2F, binHover.value));
        float open = Utilities.clamp01(hover);
        float pillWidth = dp(56.0F) + (binOpenWidth() - dp(56.0F)) * hover;
        canvas.save();
        canvas.translate(getWidth() / 2.0F, binY() + (1.0F - shown) * dp(90.0F));
        float scale = shown * 0.4F + 0.6F;
        canvas.scale(scale, scale);
        paint.setColor(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhite, fragment.getResourceProvider()), 0xFFE5484D, open));
        paint.setAlpha((int) (Utilities.clamp01(shown) * 255.0F));
        float left = -pillWidth / 2.0F;
        float right = pillWidth / 2.0F;
        rect.set(left, -dp(28.0F), right, dp(28.0F));
        canvas.drawRoundRect(rect, dp(28.0F), dp(28.0F), paint);
        float iconX = (left + dp(30.0F)) * open;
        float half = dp(21.0F);
        // The lottie frame is driven by the trashFrame spring rather than by playback.
        trashDrawable.setCurrentFrame(Math.round(trashFrame.value), false);
        trashDrawable.setBounds((int) (iconX - half), (int) -half, (int) (iconX + half), (int) half);
        trashPaint.setColorFilter(new PorterDuffColorFilter(ColorUtils.blendARGB(Theme.getColor(Theme.key_windowBackgroundWhiteBlackText,
                fragment.getResourceProvider()), 0xFFFFFFFF, open), PorterDuff.Mode.SRC_IN));
        trashPaint.setAlpha((int) (Utilities.clamp01(shown) * 255.0F));
        int layer = canvas.saveLayer(iconX - half, -half, iconX + half, half, trashPaint);
        trashDrawable.draw(canvas);
        canvas.restoreToCount(layer);
        if (open > 0.02F) {
            text.setColor(0xFFFFFFFF);
            text.setAlpha((int) (Utilities.clamp01((open - 0.4F) / 0.6F) * 255.0F));
            Paint.FontMetrics metrics = text.getFontMetrics();
            canvas.save();
            canvas.clipRect(dp(22.0F) + iconX, -dp(28.0F), right - dp(16.0F), dp(28.0F));
            canvas.drawText(LocaleController.getString(R.string.Remove), iconX + dp(22.0F),
                    -(metrics.ascent + metrics.descent) / 2.0F, text);
            canvas.restore();
        }
        canvas.restore();
    }

    /**
     * In circle mode the incoming pattern is clipped to a circle of radius 1.2 × width × progress;
     * in fade mode the two patterns cross-fade.
     */
    private void drawPatterns(Canvas canvas) {
        if (width <= 0) return;
        float p = revealProgress();
        float radius = !fadeReveal && p < 1.0F ? width * 1.2F * p : -1.0F;
        if (oldStyle != null && p < 1.0F) drawPattern(canvas, oldStyle, fadeReveal ? 1.0F - p : 1.0F, radius, true);
        if (shownStyle != null) drawPattern(canvas, shownStyle, fadeReveal ? p : 1.0F, radius, false);
    }

    /**
     * Tiles sit on a 336×205 reference grid: columns every 33 units and rows every 37, alternate
     * columns shifted down by 18. Drawing is clipped to the face shape minus the QR button.
     */
    private void drawPattern(Canvas canvas, Sticker sticker, float alpha, float radius, boolean outgoing) {
        var tile = sticker.pattern.getBitmap();
        if (tile == null || sticker.backdrop == null) return;
        canvas.save();
        WalletCardGeometry.setFacePath(path, width, height);
        canvas.clipPath(path);
        card.getQrButtonPath(path, width, height);
        canvas.clipPath(path, Region.Op.DIFFERENCE);
        if (radius >= 0 && !outgoing) {
            path.rewind();
            path.addCircle(revealX * width, revealY * height, radius, Path.Direction.CW);
            canvas.clipPath(path);
        }
        paint.setColorFilter(new PorterDuffColorFilter(sticker.backdrop.pattern_color | 0xFF000000, PorterDuff.Mode.SRC_IN));
        float cell = width / 336F;
        float vertical = height / 205F;
        int columnIndex = 0;
        for (int column = 16; column < 336; column += 33, columnIndex++) {
            for (int row = columnIndex % 2 * 18 + 16; row < 205; row += 37) {
                float x = column * cell;
                float y = row * vertical;
                float size = 12.0F * cell;
                // Tiles fade toward the edges over 48 units: at column 16, row 16 the edge factor
                // is 1/3, smoothstep gives 0.26, so alpha is 0.15 × 0.26.
                float edge = Utilities.clamp01(Math.min(Math.min(column, 336 - column), Math.min(row, 205 - row)) / 48.0F);
                float tileAlpha = 0.15F * alpha * (edge * edge * (3.0F - edge * 2.0F));
                if (radius >= 0) {
                    // Within 120 dp behind the reveal wavefront, incoming tiles grow with a slight
                    // overshoot and fade in, while outgoing tiles shrink and fade out.
                    float front = Utilities.clamp01((radius - Utilities.dist(x, y, revealX * width, revealY * height)) / dp(120.0F));
                    if (outgoing) {
                        size *= 1.0F - 0.8F * front;
                        tileAlpha *= 1.0F - Utilities.clamp01(front * 1.6F);
                    } else {
                        size *= ((float) Math.sin(front * Math.PI) * 0.28F + front) * 0.8F + 0.2F;
                        tileAlpha *= Utilities.clamp01(front * 1.6F);
                    }
                }
                paint.setAlpha((int) (tileAlpha * 255));
                rect.set(x - size / 2, y - size / 2, x + size / 2, y + size / 2);
                canvas.drawBitmap(tile, null, rect, paint);
            }
        }
        paint.setColorFilter(null);
        paint.setAlpha(0xFF);
        canvas.restore();
    }

    @Override
    public void onSizeChanged(int w, int h, int oldW, int oldH) {
        super.onSizeChanged(w, h, oldW, oldH);
        wake();
    }

    /**
     * Re-registers the scroll and pre-draw listeners removed on detach and reattaches every
     * sticker's image receivers.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        getViewTreeObserver().addOnScrollChangedListener(hintScroll);
        getViewTreeObserver().addOnPreDrawListener(rotationSync);
        for (var sticker : stickers.values()) {
            sticker.image.onAttachedToWindow();
            sticker.pattern.onAttachedToWindow();
        }
        wake();
    }

    @Override
    public void onDetachedFromWindow() {
        getViewTreeObserver().removeOnScrollChangedListener(hintScroll);
        getViewTreeObserver().removeOnPreDrawListener(rotationSync);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        for (var sticker : stickers.values()) {
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
        }
        lastFrame = 0;
        super.onDetachedFromWindow();
    }

    /**
     * Final teardown: removes the hint bubbles, saves, and sends any unsent layout immediately;
     * disposed is set first so that sendCard does not wait for geometry. Afterwards it releases
     * animations and images.
     */
    public void dispose() {
        AndroidUtilities.removeFromParent(hintView);
        AndroidUtilities.removeFromParent(dragTipView);
        dragTipView = null;
        hintView = null;
        save();
        AndroidUtilities.cancelRunOnUIThread(sendCard);
        selected = null;
        disposed = true;
        if (dirty) sendCard();
        trashDrawable.recycle(false);
        removeCallbacks(tick);
        removeCallbacks(longPress);
        removeCallbacks(pickUp);
        if (velocity != null) {
            velocity.recycle();
            velocity = null;
        }
        for (var sticker : stickers.values()) {
            sticker.image.onDetachedFromWindow();
            sticker.pattern.onDetachedFromWindow();
        }
        cells.clear();
    }

    /**
     * Wraps degrees into (−180, 180]: 270 becomes −90, −190 becomes 170, and 540 becomes 180.
     */
    public static float angle(float value) {
        value %= 360;
        if (value > 180) value -= 360;
        return value < -180 ? value + 360 : value;
    }

    /**
     * One gift as a sticker: its state machine value, spring-driven pose, and the image receivers
     * and bitmaps it is drawn from.
     */
    public final class Sticker {
        /**
         * OFF rests in the grid; FLYING and PLACED are on the card in face coordinates; DRAGGING,
         * HOMING and CLEARING move in overlay coordinates.
         */
        static final int OFF = 0;
        static final int FLYING = 1;
        static final int PLACED = 2;
        static final int DRAGGING = 3;
        static final int HOMING = 4;
        static final int CLEARING = 5;

        TL_wallet.nftItem nft;
        final String key;
        TL_stars.starGiftAttributeBackdrop backdrop;
        int state = OFF;
        /**
         * Arrival order on the card, 0 when not on it; eviction removes the smallest first.
         */
        long added;
        /**
         * Persisted as "q"; cleared by fitting(), and startDrag() resets user scale to 1 when it
         * was set.
         */
        boolean perched;
        /**
         * One-shot flags for the current landing: ripple emitted, slap done, launched as a fling,
         * touchdown reached, and flung for the impact strength.
         */
        boolean ring, slapped, tossed, contact, flewIn;
        boolean restored;
        boolean ribbonOn;
        long zOrder;
        /**
         * Start pose of the homing tween in overlay coordinates; homeT is its progress from 0 to
         * 1.
         */
        float homeX, homeY, homeScale, homeAngle;
        float homeDuration;
        float homeT;
        boolean playOnce, playStarted;
        float homeCell = 1.0F;
        /**
         * Unit direction in which curls and folds bend; (0, 1), pointing down, unless set from a
         * longer move.
         */
        float curlX, curlY = 1.0F;
        /**
         * −2 matches no real frame, so the first bitmap() call always renders.
         */
        int lastImageFrame = -2;
        boolean outlineStale;

        final Spring x = new Spring(0, 900.0F, 0.86F);
        final Spring y = new Spring(0, 900.0F, 0.86F);
        final Spring scale = new Spring(1.0F, 420.0F, 0.78F);
        final Spring user = new Spring(1.0F, 700.0F, 0.9F);
        final Spring rotation = new Spring(0, 700.0F, 0.9F);
        final Spring lift = new Spring(0, 380.0F, 0.82F);
        final Spring curl = new Spring(0, 30.0F, 1.0F);
        final Spring press = new Spring(0, 520.0F, 0.62F);
        final Spring border = new Spring(0, 300.0F, 1.0F);
        final Spring arcX = new Spring(0, 150.0F, 0.82F);
        final Spring arcY = new Spring(0, 150.0F, 0.82F);
        final Spring impact = new Spring(0, 240.0F, 1.0F);
        final Spring realSize = new Spring(0, 700.0F, 1.0F);
        final Spring appear = new Spring(1.0F, 260.0F, 1.0F);
        /**
         * Every spring here is stepped by the tick, whatever the state.
         */
        final Spring[] springs = {x, y, scale, user, rotation, lift, curl, press, border, arcX, arcY, impact, realSize, appear};
        /**
         * plain holds the raw frame in a 288 px texture with a 10 px inset; art is the outlined
         * version from the worker; shadow is computed once.
         */
        Bitmap lastBitmap, plain, art, shadow;
        Path outline;
        Canvas plainCanvas;
        boolean outlining;
        int[] outlineInput, outlineOutput, outlineLine;
        int[] outlineAlpha;
        /**
         * Image updates wake the tick so new frames are picked up.
         */
        final ImageReceiver image = new ImageReceiver(WalletGiftStickers.this) {
            @Override public void invalidate() {
                super.invalidate();
                wake();
            }
        };
        /**
         * Draws into patternLayer and so invalidates that view.
         */
        final ImageReceiver pattern = new ImageReceiver(patternLayer);

        /**
         * Takes the backdrop color and pattern from the gift's attributes, the last of each kind
         * winning, and loads the pattern's first frame at 60×60.
         */
        Sticker(TL_wallet.nftItem nft) {
            this.nft = nft;
            key = nft.address;
            for (var attribute : nft.gift.attributes) {
                if (attribute instanceof TL_stars.starGiftAttributeBackdrop) backdrop = (TL_stars.starGiftAttributeBackdrop) attribute;
                if (attribute instanceof TL_stars.starGiftAttributePattern) {
                    var p = (TL_stars.starGiftAttributePattern) attribute;
                    pattern.setImage(ImageLocation.getForDocument(p.document), "60_60_firstframe", null, null, nft.gift, 1);
                }
            }
            var delegate = (ImageReceiver.ImageReceiverDelegate) (r, set, thumb, cache) -> wake();
            image.setDelegate(delegate);
            pattern.setDelegate(delegate);
            image.setCurrentAccount(fragment.getCurrentAccount());
            pattern.setCurrentAccount(fragment.getCurrentAccount());
            image.setAllowStartLottieAnimation(false);
            image.setAutoRepeat(1);
            image.setImage(ImageLocation.getForDocument(nft.gift.getDocument()), "120_120_nolimit", null, null, nft.gift, 1);
            // A sticker created while the view is already attached missed onAttachedToWindow, so
            // its receivers are attached here.
            if (isAttachedToWindow()) {
                image.onAttachedToWindow();
                pattern.onAttachedToWindow();
            }
        }

        boolean onCard() {
            return state == PLACED || state == FLYING;
        }

        /**
         * Returns the outlined art, which may be null until the first outline job finishes. The
         * plain texture is redrawn whenever the image bitmap or animation frame changes, and only
         * one outline job runs at a time; a change during a job marks it stale so it reruns
         * afterward.
         */
        Bitmap bitmap() {
            var bitmap = image.getBitmap();
            if (bitmap == null || bitmap.isRecycled()) return art;
            var lottie = image.getLottieAnimation();
            int frame = lottie == null ? 0 : lottie.getCurrentFrame();
            if (plain == null || lastBitmap != bitmap || lastImageFrame != frame) {
                lastBitmap = bitmap;
                lastImageFrame = frame;
                if (plain == null) {
                    plain = Bitmap.createBitmap(STICKER_TEXTURE, STICKER_TEXTURE, Bitmap.Config.ARGB_8888);
                    plainCanvas = new Canvas(plain);
                }
                plain.eraseColor(Color.TRANSPARENT);
                plainRect.set(10, 10, 278, 278);
                plainCanvas.drawBitmap(bitmap, null, plainRect, plainPaint);
                if (outlining) outlineStale = true;
                else outline();
            }
            return art;
        }

        /**
         * Buffers are allocated once and reused; they are safe to hand to the worker because a new
         * job only starts after the previous one's UI callback cleared outlining. The shadow is
         * computed at most once, when covered() accepts the result.
         */
        private void outline() {
            if (outlineInput == null) {
                outlineInput = new int[STICKER_TEXTURE * STICKER_TEXTURE];
                outlineOutput = new int[STICKER_TEXTURE * STICKER_TEXTURE];
                outlineAlpha = new int[STICKER_TEXTURE * STICKER_TEXTURE];
                outlineLine = new int[WalletStickerOutline.lineBufferSize()];
            }
            plain.getPixels(outlineInput, 0, STICKER_TEXTURE, 0, 0, STICKER_TEXTURE, STICKER_TEXTURE);
            outlining = true;
            outlineStale = false;
            boolean wantShadow = shadow == null;
            int[] in = outlineInput, out = outlineOutput, alpha = outlineAlpha, line = outlineLine;
            WalletStickerOutline.queue().postRunnable(() -> {
                WalletStickerOutline.compose(in, out, alpha, line);
                boolean solid = wantShadow && WalletStickerOutline.covered(out);
                var drop = solid ? WalletStickerOutline.shadow(out) : null;
                AndroidUtilities.runOnUIThread(() -> {
                    outlining = false;
                    if (disposed) return;
                    if (art == null) {
                        art = Bitmap.createBitmap(STICKER_TEXTURE, STICKER_TEXTURE, Bitmap.Config.ARGB_8888);
                        // A newly created art bitmap fades in only when the card is actually
                        // visible.
                        if (card.isShown() && card.getAlpha() > 0) appear.set(0.0F).to(1.0F);
                    }
                    art.setPixels(out, 0, STICKER_TEXTURE, 0, 0, STICKER_TEXTURE, STICKER_TEXTURE);
                    if (drop != null && shadow == null) shadow = drop;
                    if (outlineStale) outline();
                    wake();
                });
            });
        }
    }

    /**
     * Damped spring: damping is a ratio, giving a coefficient of 2 × damping × √stiffness, so 1 is
     * critically damped. Steps use semi-implicit Euler in substeps of at most 1/480 s; a 16 ms
     * frame takes 8 substeps.
     */
    private static final class Spring {
        float value, velocity, target;
        float stiffness, damping;

        Spring(float value, float stiffness, float damping) {
            this.value = this.target = value;
            this.stiffness = stiffness;
            this.damping = damping;
        }

        /**
         * Jumps to the value and zeroes velocity.
         */
        Spring set(float value) {
            this.value = this.target = value;
            velocity = 0;
            return this;
        }

        /**
         * Changes only the target, keeping the current velocity so the motion continues smoothly.
         */
        Spring to(float value) {
            target = value;
            return this;
        }

        Spring with(float stiffness, float damping) {
            this.stiffness = stiffness;
            this.damping = damping;
            return this;
        }

        boolean step(float dt) {
            float d = damping * 2 * (float) Math.sqrt(stiffness);
            while (dt > 0) {
                float h = Math.min(dt, 1 / 480F);
                velocity += (-stiffness * (value - target) - d * velocity) * h;
                value += velocity * h;
                dt -= h;
            }
            // Once within 0.002 of the target and slower than 0.02, it snaps exactly to the target
            // and reports that it stopped.
            boolean alive = Math.abs(value - target) > 0.002F || Math.abs(velocity) > 0.02F;
            if (!alive) set(target);
            return alive;
        }
    }

    private static final class Spark {
        float age, life, rot, size, vx, vy, x, y;
    }

    private static final class Ripple {
        float x, y, age;

        Ripple(float x, float y) {
            this.x = x;
            this.y = y;
        }
    }

    /**
     * Callbacks from the hosting screen: bringCard when a grid drag starts, showCardFor when a
     * sticker is tossed, cancelChildTouches when a grid gesture is claimed, onDragFinished after
     * any drag, and isCardShown to choose an animated or instant return.
     */
    public interface Host {
        void bringCard();

        void showCardFor(long duration);

        void cancelChildTouches();

        void onDragFinished();

        boolean isCardShown();
    }
}
