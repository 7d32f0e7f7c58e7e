/*
 * Handles pinch gestures on the floating panel by changing the host's scale factor, sizes and
 * target position while the pinch runs. onScaleBegin grows the window to the largest scaled size
 * so the content can be redrawn at any size in between; each onScale clamps the scale, updates
 * pipWidth and pipHeight and points both position springs at the side and height under the
 * fingers. onScaleEnd saves the scale and shrinks the window to the final size right away, or,
 * through PipSpringEndListener, once both springs have stopped.
 */
package org.telegram.utils.pip;

import static org.telegram.messenger.AndroidUtilities.cancelRunOnUIThread;
import static org.telegram.messenger.AndroidUtilities.runOnUIThread;

import android.view.ScaleGestureDetector;

import androidx.core.math.MathUtils;

import java.util.ArrayList;
import java.util.List;

import org.telegram.messenger.AndroidUtilities;

/**
 * Pinch scaling for {@link FloatingHost}. During the gesture the window is grown to
 * the max-scale size; it is shrunk to the final scaled size once both position
 * springs have settled.
 */
public class PipScaleListener implements ScaleGestureDetector.OnScaleGestureListener {

    private final FloatingHost host;

    public PipScaleListener(FloatingHost host) {
        this.host = host;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        // The scale is multiplied by the gesture's step factor and kept between 0.75 and the
        // host's display-based maximum.
        host.scaleFactor = MathUtils.clamp(
            host.scaleFactor * detector.getScaleFactor(),
            FloatingHost.MIN_SCALE_FACTOR,
            host.maxScaleFactor
        );

        host.pipWidth = (int) (host.getSuggestedWidth() * host.scaleFactor);
        host.pipHeight = (int) (host.getSuggestedHeight() * host.scaleFactor);

        // Re-layout the content at the new size on the next UI turn.
        runOnUIThread(() -> {
            host.contentView.invalidate();
            host.contentFrameLayout.requestLayout();
        });

        final float x;
        final float displaySizeX = AndroidUtilities.displaySize.x;
        // The panel moves to the display side that holds the pinch focus, at the same padding that
        // snapX() uses.
        if (detector.getFocusX() >= displaySizeX / 2f) {
            x = displaySizeX - host.pipWidth - FloatingHost.sidePadding();
        } else {
            x = FloatingHost.sidePadding();
        }
        // A spring that is not running starts from the current pipX; a running one only gets a new
        // target.
        if (!host.pipXSpring.isRunning()) {
            host.pipXSpring.setStartValue(host.pipX).getSpring().setFinalPosition(x);
        } else {
            host.pipXSpring.getSpring().setFinalPosition(x);
        }
        host.pipXSpring.start();

        final float y;
        // Vertically the panel is centred on the focus point and then clamped.
        y = FloatingHost.clampY(detector.getFocusY() - host.pipHeight / 2f, host.pipHeight);
        if (!host.pipYSpring.isRunning()) {
            host.pipYSpring.setStartValue(host.pipY).getSpring().setFinalPosition(y);
        } else {
            host.pipYSpring.getSpring().setFinalPosition(y);
        }
        host.pipYSpring.start();

        return true;
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Stop an ongoing drag and any long-press seek.
        if (host.isScrolling) {
            host.isScrolling = false;
            host.canLongClick = false;
            host.content.cancelRewind();
            cancelRunOnUIThread(host.longClickCallback);
        }
        host.isScrollDisallowed = true;
        // Grow the window to the max-scale size so the live resize has headroom.
        host.windowLayoutParams.width = (int) (host.getSuggestedWidth() * host.maxScaleFactor);
        host.windowLayoutParams.height = (int) (host.getSuggestedHeight() * host.maxScaleFactor);
        host.updateWindowLayout();
        return true;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        // The scale is saved right away, while the window size waits for the springs.
        FloatingHost.PipConfig.get().setScaleFactor(host.scaleFactor);

        if (host.pipXSpring.isRunning() || host.pipYSpring.isRunning()) {
            // Springs that have already stopped are put in the list now, and running ones add
            // themselves when they end; layout runs once the list holds both.
            final List springs = new ArrayList<>();
            final PipSpringEndListener listener = new PipSpringEndListener(this, springs);
            if (!host.pipXSpring.isRunning()) {
                springs.add(host.pipXSpring);
            } else {
                host.pipXSpring.addEndListener(listener);
            }
            if (!host.pipYSpring.isRunning()) {
                springs.add(host.pipYSpring);
            } else {
                host.pipYSpring.addEndListener(listener);
            }
        } else {
            updateLayout();
        }
    }

    /** Shrink the window to the final scaled size after the position springs settle. */
    public final void updateLayout() {
        // Window and pip sizes are set to the final scaled size together, then the system PiP
        // state is refreshed.
        host.pipWidth = host.windowLayoutParams.width = (int) (host.getSuggestedWidth() * host.scaleFactor);
        host.pipHeight = host.windowLayoutParams.height = (int) (host.getSuggestedHeight() * host.scaleFactor);
        host.updateWindowLayout();
        host.session.coordinator.invalidateSystem();
    }
}
