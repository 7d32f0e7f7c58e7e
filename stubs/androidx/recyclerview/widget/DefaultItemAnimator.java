/*
 * Stand-in for the item animator of the app's own build of RecyclerView, which no registry serves:
 * the served recyclerview's DefaultItemAnimator lacks the setters the project calls
 * (setDelayAnimations, setMoveInterpolator, setDurations, setInterpolator). This class takes its
 * place in the build (so every RecyclerView's default animator is this one): removed items fade
 * out, moved and changed items slide to their new places (a change cross-fades), added items fade
 * in; by default moves wait for the removals and additions for both, as the served one does.
 */
package androidx.recyclerview.widget;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.TimeInterpolator;
import android.view.View;
import android.view.ViewPropertyAnimator;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Unlike androidx's DefaultItemAnimator, this stub does not override canReuseUpdatedViewHolder, so
 * a change that carries payloads still gets a separate new holder unless change animations are off
 * or the holder is invalid.
 */
public class DefaultItemAnimator extends SimpleItemAnimator {

    private static final int REMOVE = 0, MOVE = 1, CHANGE_OLD = 2, CHANGE_NEW = 3, ADD = 4;

    private static final class Pending {
        final RecyclerView.ViewHolder holder;
        final int kind;
        final float fromX, fromY;

        Pending(RecyclerView.ViewHolder holder, int kind, float fromX, float fromY) {
            this.holder = holder;
            this.kind = kind;
            this.fromX = fromX;
            this.fromY = fromY;
        }
    }

    private final ArrayList<Pending> pending = new ArrayList<>();
    private final HashMap<RecyclerView.ViewHolder, Integer> running = new HashMap<>();
    private boolean delayAnimations = true;
    private TimeInterpolator interpolator, moveInterpolator;

    public void setDelayAnimations(boolean delay) {
        delayAnimations = delay;
    }

    public void setInterpolator(TimeInterpolator interpolator) {
        this.interpolator = interpolator;
    }

    public void setMoveInterpolator(TimeInterpolator interpolator) {
        moveInterpolator = interpolator;
    }

    public void setDurations(long duration) {
        setAddDuration(duration);
        setRemoveDuration(duration);
        setMoveDuration(duration);
        setChangeDuration(duration);
    }

    @Override
    public boolean animateRemove(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        pending.add(new Pending(holder, REMOVE, 0, 0));
        return true;
    }

    @Override
    public boolean animateAdd(RecyclerView.ViewHolder holder) {
        endAnimation(holder);
        holder.itemView.setAlpha(0);
        pending.add(new Pending(holder, ADD, 0, 0));
        return true;
    }

    @Override
    public boolean animateMove(RecyclerView.ViewHolder holder, int fromX, int fromY, int toX, int toY) {
        View view = holder.itemView;
        float startX = fromX + view.getTranslationX(), startY = fromY + view.getTranslationY();
        endAnimation(holder);
        if (startX == toX && startY == toY) {
            dispatchMoveFinished(holder);
            return false;
        }
        view.setTranslationX(startX - toX);
        view.setTranslationY(startY - toY);
        pending.add(new Pending(holder, MOVE, 0, 0));
        return true;
    }

    @Override
    public boolean animateChange(RecyclerView.ViewHolder oldHolder, RecyclerView.ViewHolder newHolder, int fromX, int fromY, int toX, int toY) {
        if (oldHolder == newHolder) {
            return animateMove(oldHolder, fromX, fromY, toX, toY);
        }
        float translationX = oldHolder.itemView.getTranslationX(), translationY = oldHolder.itemView.getTranslationY();
        float alpha = oldHolder.itemView.getAlpha();
        endAnimation(oldHolder);
        oldHolder.itemView.setTranslationX(translationX);
        oldHolder.itemView.setTranslationY(translationY);
        oldHolder.itemView.setAlpha(alpha);
        pending.add(new Pending(oldHolder, CHANGE_OLD, toX - fromX - translationX, toY - fromY - translationY));
        if (newHolder != null) {
            endAnimation(newHolder);
            newHolder.itemView.setTranslationX(-(toX - fromX - translationX));
            newHolder.itemView.setTranslationY(-(toY - fromY - translationY));
            newHolder.itemView.setAlpha(0);
            pending.add(new Pending(newHolder, CHANGE_NEW, 0, 0));
        }
        return true;
    }

    @Override
    public void runPendingAnimations() {
        boolean removals = false, moves = false;
        for (Pending p : pending) {
            removals |= p.kind == REMOVE;
            moves |= p.kind == MOVE || p.kind == CHANGE_OLD || p.kind == CHANGE_NEW;
        }
        long moveDelay = delayAnimations && removals ? getRemoveDuration() : 0;
        // When there are changes but no moves, additions here wait for the longer of the move and
        // change durations, whereas androidx's DefaultItemAnimator waits only for the change
        // duration in that case.
        long addDelay = delayAnimations && (removals || moves) ? moveDelay + Math.max(moves ? getMoveDuration() : 0, moves ? getChangeDuration() : 0) : 0;
        ArrayList<Pending> list = new ArrayList<>(pending);
        pending.clear();
        for (Pending p : list) {
            start(p, p.kind == REMOVE ? 0 : p.kind == ADD ? addDelay : moveDelay);
        }
    }

    private void start(Pending p, long delay) {
        RecyclerView.ViewHolder holder = p.holder;
        View view = holder.itemView;
        ViewPropertyAnimator animation = view.animate();
        long duration;
        switch (p.kind) {
            case REMOVE:
                dispatchRemoveStarting(holder);
                animation.alpha(0);
                duration = getRemoveDuration();
                break;
            case ADD:
                dispatchAddStarting(holder);
                animation.alpha(1);
                duration = getAddDuration();
                break;
            case MOVE:
                dispatchMoveStarting(holder);
                animation.translationX(0).translationY(0);
                duration = getMoveDuration();
                break;
            case CHANGE_OLD:
                dispatchChangeStarting(holder, true);
                animation.translationX(p.fromX).translationY(p.fromY).alpha(0);
                duration = getChangeDuration();
                break;
            default:
                dispatchChangeStarting(holder, false);
                animation.translationX(0).translationY(0).alpha(1);
                duration = getChangeDuration();
                break;
        }
        TimeInterpolator used = p.kind == MOVE && moveInterpolator != null ? moveInterpolator : interpolator;
        // With no interpolator set, this stub applies none, whereas androidx's DefaultItemAnimator
        // resets each animation to its own default interpolator.
        if (used != null) {
            animation.setInterpolator(used);
        }
        running.put(holder, p.kind);
        animation.setDuration(duration).setStartDelay(delay).setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animator) {
                animation.setListener(null);
                finish(holder, p.kind);
            }
        }).start();
    }

    // Puts the view back to rest and reports the animation as finished.
    private void finish(RecyclerView.ViewHolder holder, int kind) {
        View view = holder.itemView;
        view.setAlpha(1);
        view.setTranslationX(0);
        view.setTranslationY(0);
        running.remove(holder);
        switch (kind) {
            case REMOVE: dispatchRemoveFinished(holder); break;
            case ADD: dispatchAddFinished(holder); break;
            case MOVE: dispatchMoveFinished(holder); break;
            default: dispatchChangeFinished(holder, kind == CHANGE_OLD); break;
        }
        if (!isRunning()) {
            dispatchAnimationsFinished();
        }
    }

    @Override
    public void endAnimation(RecyclerView.ViewHolder holder) {
        for (int i = pending.size() - 1; i >= 0; i--) {
            if (pending.get(i).holder == holder) {
                finish(holder, pending.remove(i).kind);
            }
        }
        if (running.containsKey(holder)) {
            // Cancelling ends the animation, whose listener finishes it.
            holder.itemView.animate().cancel();
            if (running.containsKey(holder)) {
                finish(holder, running.get(holder));
            }
        }
    }

    @Override
    public void endAnimations() {
        for (Pending p : new ArrayList<>(pending)) {
            endAnimation(p.holder);
        }
        for (RecyclerView.ViewHolder holder : new ArrayList<>(running.keySet())) {
            endAnimation(holder);
        }
    }

    @Override
    public boolean isRunning() {
        return !pending.isEmpty() || !running.isEmpty();
    }
}
