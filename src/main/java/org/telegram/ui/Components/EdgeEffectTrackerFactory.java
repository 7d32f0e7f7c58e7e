/*
 * Gives RecyclerView an EdgeEffect per direction, storing each one by direction. After every pull,
 * absorb, draw and finish, the effect checks whether its glow is still running. Listeners hear
 * only the switches between showing and finished, not each frame. getDistance reads the latest
 * stored effect for a direction.
 */
package org.telegram.ui.Components;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.EdgeEffect;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;

// The list's overscroll glows, telling listeners when the glow of an edge (RecyclerView's
// DIRECTION_*) shows or goes, and how far it is pulled.
public class EdgeEffectTrackerFactory extends RecyclerView.EdgeEffectFactory {

    public interface OnEdgeEffectListener {
        void onEdgeEffect(int direction, boolean visible);
    }

    private final ArrayList<OnEdgeEffectListener> listeners = new ArrayList<>();
    /**
     * Indexed by the direction RecyclerView passes, 0 to 3; a slot stays null until the list first
     * asks for that edge.
     */
    private final TrackedEdgeEffect[] effects = new TrackedEdgeEffect[4];

    public void addListener(OnEdgeEffectListener listener) {
        // Adding the same listener twice has no effect, so it hears each change once.
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public void removeListener(OnEdgeEffectListener listener) {
        listeners.remove(listener);
    }

    // How far the glow of that edge is pulled, 0 when it shows none.
    public float getDistance(int direction) {
        // Out-of-range directions and edges not yet created read as 0 instead of throwing.
        TrackedEdgeEffect effect = direction >= 0 && direction < effects.length ? effects[direction] : null;
        return effect == null || effect.isFinished() ? 0 : effect.getDistance();
    }

    @NonNull
    @Override
    protected EdgeEffect createEdgeEffect(@NonNull RecyclerView view, int direction) {
        // A new effect replaces the stored one for its direction, so getDistance follows the
        // latest effect the list made.
        return effects[direction] = new TrackedEdgeEffect(view.getContext(), direction);
    }

    private class TrackedEdgeEffect extends EdgeEffect {
        private final int direction;
        /**
         * The last state told to listeners. It starts false, matching a fresh effect, which is
         * finished until first pulled.
         */
        private boolean visible;

        TrackedEdgeEffect(Context context, int direction) {
            super(context);
            this.direction = direction;
        }

        private void report() {
            // Only a change of state reaches listeners, so a draw on every frame sends one event
            // when the glow starts and one when it ends.
            boolean now = !isFinished();
            if (now != visible) {
                visible = now;
                // Iterates over a copy, so a listener may add or remove listeners while it is
                // being told.
                for (OnEdgeEffectListener listener : new ArrayList<>(listeners)) {
                    listener.onEdgeEffect(direction, now);
                }
            }
        }

        @Override
        public void onPull(float deltaDistance, float displacement) {
            super.onPull(deltaDistance, displacement);
            report();
        }

        @Override
        public void onAbsorb(int velocity) {
            super.onAbsorb(velocity);
            report();
        }

        @Override
        public boolean draw(Canvas canvas) {
            // draw is where a fading glow becomes finished, so checking after it catches the glow
            // going away even without a finish() call.
            boolean more = super.draw(canvas);
            report();
            return more;
        }

        @Override
        public void finish() {
            super.finish();
            report();
        }
    }
}
