/*
 * Renders a wallet card that tilts in perspective in response to device motion, touch drags, an
 * external tilt offset and a sticker kick. Each sensor event turns the reading into a light
 * direction and feeds it, as degrees, to tiltBaseline. While motion is tracked, transformUpdater
 * runs once per animation frame: it samples the baseline, adds drag and extra tilt, and calls
 * applyRotation. applyRotation decides which face is showing, projects the four card corners into
 * ProjectedCardLayout's matrix and pushes the rotation to the material. The nested surfaces then
 * draw in a 336x205 design space, clipped to the card shape. The material is built on a background
 * queue when it is not already prepared, and the card stays hidden until it arrives.
 */
package org.telegram.ui.Wallet;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Path;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.OvershootInterpolator;
import android.widget.FrameLayout;

import org.telegram.messenger.AndroidUtilities;
import org.telegram.messenger.R;
import org.telegram.ui.Components.LayoutHelper;
import org.telegram.ui.Components.ScaleStateListAnimator;

public class WalletCard2DView extends FrameLayout implements SensorEventListener {
	/**
	 * Tag marker. While the card shows its back, frontFace draws only the children tagged with
	 * this object and skips all the others.
	 */
	public static final Object BACK_PATTERN = new Object();
	public final FrameLayout frontFace;
	/**
	 * When true, sensors and touch are never used, and rotation changes only through the public
	 * setters.
	 */
	public final boolean externallyControlled;
	public final int touchSlop;
	public final SensorManager sensorManager;
	public final Sensor motionSensor;
	public final boolean usesRotationVector;
	public final WalletCardProjection faceProjection = new WalletCardProjection();
	/**
	 * Four x,y pairs written by faceProjection and passed to setPolyToPoly. They are in
	 * projectedCard coordinates, in the order top-left, top-right, bottom-right, bottom-left.
	 */
	public final float[] projectedCorners = new float[8];
	public final ProjectedCardLayout projectedCard;
	public final GradientSurface gradientSurface;
	public final CardSurface cardSurface;
	public final FaceLayout faceContent;
	public final float[] rotationMatrix = new float[9];
	public final float[] orientation = new float[3];
	public final WalletCardTiltBaseline tiltBaseline =
		new WalletCardTiltBaseline(15f);
	/**
	 * The latest icon requested. It is reapplied when an asynchronously built material arrives, so
	 * a setCardIcon call made before loading finishes is not lost.
	 */
	public int requestedCardIcon;
	public float additionalTilt;
	public boolean cardAttached;
	public boolean backFacing;
	public boolean trackingMotion;
	/**
	 * Light direction components stay within ±0.82. They come either from the orientation sines or
	 * from integrated gyroscope rates, and onSensorChanged rescales them into degrees of tilt.
	 */
	public float lightDirectionX = -0.22f;
	public float lightDirectionY = -0.28f;
	public boolean touchMoved;
	/**
	 * -1 means no pointer drives the drag; findPointerIndex then returns a negative index and
	 * ACTION_MOVE is ignored.
	 */
	public int activeDragPointer = -1;
	public long lastGyroscopeTimestamp;
	public float touchDownX;
	public float touchDownY;
	/**
	 * Multiplies only the sensor part of the rotation; drag and additionalTilt are added unscaled.
	 */
	public float gyroscopeTiltScale = 1f;
	/**
	 * NaN never compares equal, so the next applyRotation cannot hit its unchanged-input early
	 * return and always reprojects.
	 */
	public float renderedX = Float.NaN;
	public float renderedY = Float.NaN;
	public int renderedWidth;
	public int renderedHeight;
	public WalletCard2DMaterial material;
	public float sensorRotationX;
	public float sensorRotationY;
	/**
	 * Eased copies of sensorRotationX/Y. With the easing factor of 1 in transformUpdater, they
	 * equal the targets after every frame.
	 */
	public float appliedSensorRotationX;
	public float appliedSensorRotationY;
	/**
	 * The last arguments given to applyRotation, before the sticker kick is added.
	 */
	public float currentRotationX;
	public float currentRotationY;

	/**
	 * Holds a single pending callback; whenMaterialReady overwrites it, so only the most recent
	 * one runs.
	 */
	public Runnable onMaterialReady;
	public float dragRotationX;
	public float dragRotationY;
	public float dragStartRotationX;
	public float dragStartRotationY;
	public float stickerKickX;
	public float stickerKickY;

	public WalletCard2DView(Context context) {
		this(context, R.drawable.wallet_card_qr);
	}

	public WalletCard2DView(Context context, int cardIcon) {
		this(context, cardIcon, 46);
	}

	public WalletCard2DView(Context context, int cardIcon,
							int starCount) {
		this(context, cardIcon, starCount, false);
	}

	public WalletCard2DView(Context context, int cardIcon,
							int starCount, boolean externallyControlled) {
		super(context);

		this.externallyControlled = externallyControlled;
		requestedCardIcon = cardIcon;
		setClipChildren(false);
		setClipToPadding(false);
		setWillNotDraw(false);
		setCameraDistance(AndroidUtilities.dp(4800));
		ScaleStateListAnimator.apply(this, .02f, 1.2f);

		projectedCard = new ProjectedCardLayout(context);
		addView(projectedCard, LayoutHelper.createFrame(
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));

		faceContent = new FaceLayout(context);
		// The 2px padding together with the -2px margins makes faceContent 4px larger than
		// projectedCard, while its children cover exactly projectedCard's area.
		// getFrontFaceProjection compensates for this -2px offset.
		faceContent.setPadding(2, 2, 2, 2);
		faceContent.setLayerType(LAYER_TYPE_HARDWARE, null);
		android.widget.FrameLayout.LayoutParams faceParams =
			new android.widget.FrameLayout.LayoutParams(
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
				android.widget.FrameLayout.LayoutParams.MATCH_PARENT);
		faceParams.setMargins(-2, -2, -2, -2);
		projectedCard.addView(faceContent, faceParams);

		gradientSurface = new GradientSurface(context);
		faceContent.addView(gradientSurface, LayoutHelper.createFrame(
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));

		cardSurface = new CardSurface(context, cardIcon, starCount);
		faceContent.addView(cardSurface, LayoutHelper.createFrame(
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
			Gravity.CENTER));

		// While back facing, only BACK_PATTERN children are drawn, and every touch is intercepted
		// so the hidden front controls cannot receive it.
		frontFace = new FrameLayout(context) {
			@Override
			public boolean drawChild(Canvas canvas, View child, long drawingTime) {
				if (backFacing && child.getTag() != BACK_PATTERN) {
					return false;
				}
				return super.drawChild(canvas, child, drawingTime);
			}

			@Override
			public boolean onInterceptTouchEvent(MotionEvent event) {
				return backFacing || super.onInterceptTouchEvent(event);
			}
		};
		frontFace.setClipChildren(false);
		frontFace.setClipToPadding(false);
		frontFace.setLayerType(LAYER_TYPE_HARDWARE, null);
		// A zero pivot lets the scales set in onSizeChanged stretch the 336x205 dp layout from its
		// top-left corner to fill the card.
		frontFace.setPivotX(0);
		frontFace.setPivotY(0);
		faceContent.addView(frontFace, LayoutHelper.createFrame(
			336,
			205,
			Gravity.LEFT | Gravity.TOP));
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();

		sensorManager = (SensorManager) context.getSystemService(Context.SENSOR_SERVICE);
		// Sensors are tried in order: game rotation vector, then rotation vector, then raw
		// gyroscope. If none exists, motionSensor is null and no listener is registered, but
		// frames still run.
		Sensor sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GAME_ROTATION_VECTOR);
		if (sensor == null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		}
		if (sensor == null) {
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		}
		motionSensor = sensor;
		usesRotationVector = motionSensor != null && motionSensor.getType() != Sensor.TYPE_GYROSCOPE;
		Runnable materialInvalidate = () -> {
			gradientSurface.invalidate();
			cardSurface.invalidate();
			projectedCard.invalidate();
		};
		if (WalletCard2DMaterial.isPrepared(cardIcon)) {
			material = new WalletCard2DMaterial(context.getApplicationContext(), cardIcon, starCount, materialInvalidate);
		} else {
			// Not-yet-prepared path. The material is built off the UI thread, then installed on
			// the UI thread. The stored icon is reapplied, renderedX is set to NaN to force a
			// projection that includes the material's depth, and the card is shown. The callback
			// field is cleared before the callback runs, so the callback may register another one.
			projectedCard.setVisibility(INVISIBLE);
			WalletCard2DMaterial.ASSET_QUEUE.postRunnable(() -> {
				WalletCard2DMaterial preparedMaterial = new WalletCard2DMaterial(
					context.getApplicationContext(), cardIcon, starCount, materialInvalidate);
				AndroidUtilities.runOnUIThread(() -> {
					material = preparedMaterial;
					material.setIcon(requestedCardIcon);
					renderedX = Float.NaN;
					applyRotation(currentRotationX, currentRotationY);
					projectedCard.setVisibility(VISIBLE);
					materialInvalidate.run();
					if (onMaterialReady != null) {
						Runnable callback = onMaterialReady;
						onMaterialReady = null;
						callback.run();
					}
				});
			});
		}
	}

	public boolean isBackFacing() {
		return backFacing;
	}

	public void setStickerStyle(float[] style) {
		gradientSurface.style = style;
		projectedCard.invalidate();
		gradientSurface.invalidate();
		cardSurface.invalidate();
	}

	/**
	 * Runs the callback at once if the material exists; otherwise it becomes the single pending
	 * callback.
	 */
	public void whenMaterialReady(Runnable callback) {
		if (material != null) {
			callback.run();
			return;
		}
		onMaterialReady = callback;
	}

	/**
	 * preTranslate applies first, so a point in faceContent coordinates is shifted by
	 * faceContent's -2px offset into projectedCard coordinates and then projected.
	 */
	public void getFrontFaceProjection(Matrix out) {
		out.set(projectedCard.projection);
		out.preTranslate(faceContent.getLeft(), faceContent.getTop());
	}

	public FrameLayout getFrontFace() {
		return frontFace;
	}

	/**
	 * Swaps the old tilt for the new one inside the current X rotation. For example, with current
	 * 10, old 5 and new 8, the new X rotation is 10 + 8 - 5 = 13.
	 */
	public void setAdditionalTilt(float rotationX) {
		if (additionalTilt == rotationX) {
			return;
		}
		float current = currentRotationX + rotationX - additionalTilt;
		additionalTilt = rotationX;
		applyRotation(current, currentRotationY);
	}

	/**
	 * Scales how strongly device motion tilts the card.
	 */
	public void setUseGyroscope(float tiltScale) {
		// Reapplies the rotation immediately, because transformUpdater only runs while motion is
		// tracked.
		if (gyroscopeTiltScale == tiltScale) {
			return;
		}
		gyroscopeTiltScale = tiltScale;
		applyRotation(
			appliedSensorRotationX * tiltScale + dragRotationX + additionalTilt,
			appliedSensorRotationY * tiltScale + dragRotationY
		);
	}

	public float getCardRotationX() {
		return currentRotationX;
	}

	public float getCardRotationY() {
		return currentRotationY;
	}

	public void setHasCardNumber(boolean hasCardNumber) {
		cardSurface.setHasCardNumber(hasCardNumber);
	}

	public void setCardIcon(int cardIcon) {
		cardSurface.setCardIcon(cardIcon);
	}

	@Override
	public void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The height spec is ignored and the height follows the width at a 1.64 ratio. For
		// example, a width of 328 gives 328 / 1.64 = 200.
		int size = MeasureSpec.getSize(widthMeasureSpec);
		int height = Math.round(size / 1.64f);
		super.onMeasure(
			MeasureSpec.makeMeasureSpec(size, MeasureSpec.EXACTLY),
			MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
	}

	@Override
	public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
		super.onSizeChanged(width, height, oldWidth, oldHeight);
		// Maps frontFace's dp design size onto the real size. For example, a width of 1080px when
		// dp(336) is 1008 gives a scaleX of about 1.071.
		frontFace.setScaleX(width / (float) AndroidUtilities.dp(336));
		frontFace.setScaleY(height / (float) AndroidUtilities.dp(205));
		applyRotation(currentRotationX, currentRotationY);
	}

	@Override
	public void onAttachedToWindow() {
		super.onAttachedToWindow();
		if (externallyControlled) {
			return;
		}
		// Clears the sensor state so readings from an earlier attachment do not carry over into
		// the new one.
		cardAttached = true;
		lastGyroscopeTimestamp = 0;
		tiltBaseline.reset();
		sensorRotationX = 0f;
		sensorRotationY = 0f;
		appliedSensorRotationX = 0f;
		appliedSensorRotationY = 0f;
		updateMotionTracking();
	}

	@Override
	public void onDetachedFromWindow() {
		// cardAttached must be false before updateMotionTracking runs, so the listener is
		// unregistered. Cancelling the release animator stops it from writing to dragRotation
		// after detach.
		cardAttached = false;
		updateMotionTracking();
		cancelDragRelease();
		super.onDetachedFromWindow();
	}

	@Override
	public void onVisibilityChanged(View changedView, int visibility) {
		super.onVisibilityChanged(changedView, visibility);
		updateMotionTracking();
	}

	@Override
	public void onWindowVisibilityChanged(int visibility) {
		super.onWindowVisibilityChanged(visibility);
		updateMotionTracking();
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		updateMotionTracking();
	}

	/**
	 * Tracking is active only while the view is attached, shown, in a visible window and focused.
	 * The state changes only on transitions, so the listener is never registered twice.
	 */
	public final void updateMotionTracking() {
		if (sensorManager == null || externallyControlled) {
			return;
		}
		boolean visible = cardAttached && isShown() && getWindowVisibility() == VISIBLE && hasWindowFocus();
		if (trackingMotion == visible) {
			return;
		}
		trackingMotion = visible;
		// Removing pending callbacks in both branches keeps at most one transformUpdater chain
		// alive.
		removeCallbacks(transformUpdater);
		if (visible) {
			lastGyroscopeTimestamp = 0;
			if (motionSensor != null) {
				sensorManager.registerListener(this, motionSensor, SensorManager.SENSOR_DELAY_GAME);
			}
			// Reproject every animation frame while motion is being tracked.
			postOnAnimation(transformUpdater);
		} else {
			sensorManager.unregisterListener(this);
		}
	}

	/**
	 * Runs once per animation frame and reposts itself until trackingMotion turns false. Drag and
	 * release-animation values appear on screen only through this loop.
	 */
	public final Runnable transformUpdater = new Runnable() {
		@Override
		public void run() {
			if (!trackingMotion) {
				return;
			}
			tiltBaseline.update(System.nanoTime());
			sensorRotationX = tiltBaseline.getRotationX();
			// Amplify the horizontal tilt, limited to 15 degrees either way.
			sensorRotationY = tiltBaseline.getRotationY() * 1.5f;
			// For example, a baseline Y of 12° becomes 18° and is clamped to 15°.
			sensorRotationY = clamp(sensorRotationY, -15f, 15f);
			appliedSensorRotationX +=
				(sensorRotationX - appliedSensorRotationX)
					* 1f;
			appliedSensorRotationY +=
				(sensorRotationY - appliedSensorRotationY)
					* 1f;
			applyRotation(
				appliedSensorRotationX * gyroscopeTiltScale + dragRotationX + additionalTilt,
				appliedSensorRotationY * gyroscopeTiltScale + dragRotationY
			);
			postOnAnimation(this);
		}
	};

	@Override
	public void onSensorChanged(SensorEvent event) {
		// getOrientation yields azimuth, pitch and roll. Roll drives X, pitch drives Y, and the
		// sines are clamped to ±0.82.
		if (usesRotationVector) {
			SensorManager.getRotationMatrixFromVector(rotationMatrix, event.values);
			SensorManager.getOrientation(rotationMatrix, orientation);
			if (Float.isNaN(orientation[1]) || Float.isNaN(orientation[2])) {
				return;
			}
			lightDirectionX =
				clamp((float) Math.sin(orientation[2]), -0.82f, 0.82f);
			lightDirectionY =
				clamp(-(float) Math.sin(orientation[1]),
					-0.82f, 0.82f);
		} else {
			updateFromRawGyroscope(event);
		}
		// ±0.82 maps to ±15°. For example, a roll of 30° gives sin 0.5, so lightDirectionX is 0.5
		// and the Y rotation is 0.5 / 0.82 × 15 ≈ 9.1°.
		tiltBaseline.setSensorRotation(
			-lightDirectionY / 0.82f * 15f,
			lightDirectionX / 0.82f * 15f,
			event.timestamp);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (externallyControlled) {
			return false;
		}
		switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				// Cancelling the release lets a new drag continue from the rotation where the
				// animation stopped.
				cancelDragRelease();
				getParent().requestDisallowInterceptTouchEvent(true);
				rebaseDrag(event, 0);
				touchMoved = false;
				setPressed(true);
				return true;
			// A second finger takes over the drag, rebased so the card does not jump. Any extra
			// pointer rules out a click.
			case MotionEvent.ACTION_POINTER_DOWN:
				rebaseDrag(event, event.getActionIndex());
				touchMoved = true;
				setPressed(false);
				return true;
			case MotionEvent.ACTION_POINTER_UP:
				// When the driving finger lifts, the first remaining pointer takes over.
				if (event.getPointerId(event.getActionIndex()) == activeDragPointer) {
					for (int index = 0; index < event.getPointerCount(); index++) {
						if (index != event.getActionIndex()) {
							rebaseDrag(event, index);
							break;
						}
					}
				}
				return true;
			case MotionEvent.ACTION_MOVE:
				int pointerIndex = event.findPointerIndex(activeDragPointer);
				if (pointerIndex < 0) {
					return true;
				}
				float x = event.getX(pointerIndex);
				float y = event.getY(pointerIndex);
				if (Math.abs(x - touchDownX) > touchSlop || Math.abs(y - touchDownY) > touchSlop) {
					touchMoved = true;
					setPressed(false);
				}
				// The card rotates 0.03° per pixel, within ±32° (Y) or ±22° (X) of the drag's
				// start. For example, moving 200px right lowers dragRotationY by 6°.
				if (touchMoved) {
					dragRotationY = clamp(
						dragStartRotationY - (x - touchDownX) * 0.03f,
						dragStartRotationY - 32f,
						dragStartRotationY + 32f);
					dragRotationX = clamp(
						dragStartRotationX - (y - touchDownY) * 0.03f,
						dragStartRotationX - 22f,
						dragStartRotationX + 22f);
				}
				return true;
			case MotionEvent.ACTION_CANCEL:
				activeDragPointer = -1;
				getParent().requestDisallowInterceptTouchEvent(false);
				setPressed(false);
				if (touchMoved) {
					animateBackFromDrag();
				}
				return true;
			case MotionEvent.ACTION_UP:
				activeDragPointer = -1;
				getParent().requestDisallowInterceptTouchEvent(false);
				setPressed(false);
				if (touchMoved) {
					animateBackFromDrag();
				} else {
					// The click is held back until at least 80ms after touch-down so the pressed
					// state is visible. A 30ms tap waits 50ms more; taps of 80ms or longer click
					// at once.
					long elapsed = event.getEventTime() - event.getDownTime();
					postDelayed(this::performClick, Math.max(0, 80 - elapsed));
				}
				return true;
			default:
				return true;
		}
	}

	/**
	 * Anchors later moves to this pointer's current position and to the current drag rotation.
	 */
	public final void rebaseDrag(MotionEvent event, int index) {
		activeDragPointer = event.getPointerId(index);
		touchDownX = event.getX(index);
		touchDownY = event.getY(index);
		dragStartRotationX = dragRotationX;
		dragStartRotationY = dragRotationY;
	}

	@Override
	public boolean performClick() {
		super.performClick();
		return true;
	}

	public void setStickerKick(float x, float y) {
		if (stickerKickX == x && stickerKickY == y) {
			return;
		}
		stickerKickX = x;
		stickerKickY = y;
		applyRotation(currentRotationX, currentRotationY);
	}

	/**
	 * Rotation without the kick is stored. The card shows its back when cos x · cos y < 0. For
	 * example, (0°, 120°) gives a negative product and shows the back, while (120°, 120°) gives a
	 * positive product and shows the front.
	 */
	public void applyRotation(float rotationX, float rotationY) {
		currentRotationX = rotationX;
		currentRotationY = rotationY;
		rotationX += stickerKickX;
		rotationY += stickerKickY;
		double xRadians = Math.toRadians(rotationX);
		double yRadians = Math.toRadians(rotationY);
		boolean back = Math.cos(xRadians) * Math.cos(yRadians) < 0;
		// The face check runs before the cache check, so a face flip is handled even when nothing
		// else changed.
		if (backFacing != back) {
			backFacing = back;
			frontFace.invalidate();
			cardSurface.invalidate();
		}
		int width = getWidth();
		int height = getHeight();
		if (renderedX == rotationX && renderedY == rotationY
			&& renderedWidth == width && renderedHeight == height) {
			return;
		}
		renderedX = rotationX;
		renderedY = rotationY;
		renderedWidth = width;
		renderedHeight = height;

		// Projection needs a laid-out size, but the material rotation and surface invalidation
		// below still run without one.
		if (width > 0 && height > 0) {
			faceProjection.project(
				width, height, rotationX, rotationY, back, projectedCorners);
			if (material != null) {
				material.updateDepthProjection(faceProjection, width, height, back);
			}
			projectedCard.setProjectedCorners(projectedCorners);
		}
		if (material != null) {
			material.setRotation(rotationX, rotationY);
		}
		gradientSurface.setTilt(rotationX, rotationY);
		cardSurface.setTilt(rotationX, rotationY);
	}

	public final void animateBackFromDrag() {
		cancelDragRelease();
		float startX = dragRotationX;
		float startY = dragRotationY;
		dragReleaseAnimator = ValueAnimator.ofFloat(0f, 1f);
		dragReleaseAnimator.setDuration(600);
		// The overshoot briefly takes inverse below zero, so the drag rotation swings past zero to
		// the opposite sign before settling.
		dragReleaseAnimator.setInterpolator(new OvershootInterpolator(
			1.2f));
		dragReleaseAnimator.addUpdateListener(animation -> {
			float inverse = 1f - (float) animation.getAnimatedValue();
			dragRotationX = startX * inverse;
			dragRotationY = startY * inverse;
		});
		dragReleaseAnimator.addListener(new AnimatorListenerAdapter() {
			@Override
			public void onAnimationEnd(Animator animation) {
				// Ends exactly at zero whatever the interpolator's final value.
				dragRotationX = 0;
				dragRotationY = 0;
				dragReleaseAnimator = null;
			}
		});
		dragReleaseAnimator.start();
	}

	public final void cancelDragRelease() {
		if (dragReleaseAnimator != null) {
			// Listeners are removed before cancel, because cancel fires onAnimationEnd, which
			// would zero the drag the new touch is about to reuse.
			dragReleaseAnimator.removeAllListeners();
			dragReleaseAnimator.cancel();
			dragReleaseAnimator = null;
		}
	}

	public ValueAnimator dragReleaseAnimator;

	/**
	 * Integrates angular rates into the light direction. The first event only records its
	 * timestamp, and gaps that are non-positive or 0.1s or longer are skipped. For example,
	 * values[1] of 1 rad/s over 0.02s raises lightDirectionX by 0.015.
	 */
	public final void updateFromRawGyroscope(SensorEvent event) {
		if (lastGyroscopeTimestamp != 0) {
			float seconds = (event.timestamp - lastGyroscopeTimestamp) * 1e-9f;
			if (seconds > 0 && seconds < 0.1f) {
				lightDirectionX -= event.values[1] * seconds *
					-0.75f;
				lightDirectionY += event.values[0] * seconds *
					-0.75f;
				lightDirectionX =
					clamp(lightDirectionX, -0.82f, 0.82f);
				lightDirectionY =
					clamp(lightDirectionY, -0.82f, 0.82f);
			}
		}
		lastGyroscopeTimestamp = event.timestamp;
	}

	/**
	 * When min exceeds max, the result is min.
	 */
	public static float clamp(float value, float min, float max) {
		return Math.max(min, Math.min(max, value));
	}

	/**
	 * Paints the card background in 336x205 design units. Until the material exists, it fills with
	 * a palette edge tone derived from the sticker style.
	 */
	public final class GradientSurface extends View {
		public float[] style;

		public GradientSurface(Context context) {
			super(context);
		}

		public void setTilt(float x, float y) {
			invalidate();
		}

		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int save = canvas.save();
			canvas.scale(getWidth() / 336f, getHeight() / 205f);
			if (material != null) {
				material.drawSurface(canvas, style);
			} else {
				canvas.drawColor(WalletGiftPalette.card2DEdgeTone(
					-16216082, style));
			}
			canvas.restoreToCount(save);
		}
	}

	public final class CardSurface extends View {
		public boolean hasCardNumber;

		/**
		 * The icon and star count are not used here; the material owns them.
		 */
		public CardSurface(Context context, int cardIcon, int starCount) {
			super(context);
		}

		public void setHasCardNumber(boolean value) {
			hasCardNumber = value;
			invalidate();
		}

		public void setCardIcon(int cardIcon) {
			requestedCardIcon = cardIcon;
			if (material != null) {
				material.setIcon(cardIcon);
			}
			invalidate();
		}

		public void setTilt(float x, float y) {
			invalidate();
		}

		/**
		 * Draws stars, the QR code and the rim, in that order. The star card-number flag and the
		 * QR code apply only on the front, while the rim is always drawn.
		 */
		@Override
		public void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			int save = canvas.save();
			canvas.scale(getWidth() / 336f, getHeight() / 205f);
			if (material != null) {
				material.drawStars(canvas, !backFacing && hasCardNumber);
			}
			if (material != null && !backFacing) {
				material.drawQr(canvas);
			}
			if (material != null) {
				material.drawRim(canvas);
			}
			canvas.restoreToCount(save);
		}
	}

	public final class ProjectedCardLayout extends FrameLayout {
		public final Matrix projection = new Matrix();
		public final float[] sourceCorners = new float[8];
		public boolean validProjection;

		public ProjectedCardLayout(Context context) {
			super(context);
			setClipChildren(false);
			setClipToPadding(false);
		}

		@Override
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			// Sets renderedWidth to -1 to defeat applyRotation's cache, which compares the outer
			// view's size rather than this layout's, so the corners are recomputed for the new
			// size.
			renderedWidth = -1;
			applyRotation(currentRotationX, currentRotationY);
		}

		public void setProjectedCorners(float[] corners) {
			int width = getWidth();
			int height = getHeight();
			if (width == 0 || height == 0) {
				return;
			}
			sourceCorners[0] = 0;
			sourceCorners[1] = 0;
			sourceCorners[2] = width;
			sourceCorners[3] = 0;
			sourceCorners[4] = width;
			sourceCorners[5] = height;
			sourceCorners[6] = 0;
			sourceCorners[7] = height;
			// setPolyToPoly returns false when the four points admit no mapping; children are then
			// skipped until a valid projection arrives.
			validProjection = projection.setPolyToPoly(sourceCorners, 0, corners, 0, 4);
			invalidate();
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			// Depth is drawn unprojected and before the children, even when the projection is
			// invalid.
			if (material != null) {
				material.drawDepth(canvas, gradientSurface.style);
			}
			if (!validProjection) {
				return;
			}
			int save = canvas.save();
			canvas.concat(projection);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(save);
		}
	}

	public static final class FaceLayout extends FrameLayout {
		public final Path facePath = new Path();
		public FaceLayout(Context context) {
			super(context);
			setClipChildren(false);
			setClipToPadding(false);
		}

		@Override
		public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
			super.onSizeChanged(width, height, oldWidth, oldHeight);
			// The face path is built for the area inside the padding and then offset by it. The
			// clip therefore matches the area that projectedCard maps, and the 2px overhang is cut
			// off.
			WalletCardGeometry.setFacePath(
				facePath,
				width - getPaddingLeft() - getPaddingRight(),
				height - getPaddingTop() - getPaddingBottom());
			facePath.offset(getPaddingLeft(), getPaddingTop());
		}

		@Override
		public void dispatchDraw(Canvas canvas) {
			int save = canvas.save();
			canvas.clipPath(facePath);
			super.dispatchDraw(canvas);
			canvas.restoreToCount(save);
		}
	}
}
