// Stand-in for the me.vkryl animator (not served by a package registry): the called members only.
package me.vkryl.android.animator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.graphics.RectF;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import me.vkryl.core.lambda.Destroyable;

// A row of items laid one after another: items that join fade in and items that leave fade out,
// and each entry's place follows the visible part of the ones before it.
public class ListAnimator<T extends ListAnimator.Measurable> implements Iterable<ListAnimator.Entry<T>> {

    public interface Measurable {
        int getWidth();

        int getHeight();
    }

    public interface Callback {
        void onItemsChanged(ListAnimator<?> animator);
    }

    public static class Entry<T> {
        public final T item;
        private float visibility, fromVisibility, toVisibility;
        private final RectF rectF = new RectF();

        Entry(T item, float visibility) {
            this.item = item;
            this.visibility = fromVisibility = toVisibility = visibility;
        }

        public float getVisibility() {
            return visibility;
        }

        public RectF getRectF() {
            return rectF;
        }
    }

    public class Metadata {
        private float totalWidth, totalVisibility;

        public float getTotalWidth() {
            return totalWidth;
        }

        public float getTotalVisibility() {
            return totalVisibility;
        }
    }

    private final Callback callback;
    private final Interpolator interpolator;
    private final long duration;
    private final ArrayList<Entry<T>> entries = new ArrayList<>();
    private final Metadata metadata = new Metadata();
    private ValueAnimator animator;

    public ListAnimator(Callback callback, Interpolator interpolator, long duration) {
        this.callback = callback;
        this.interpolator = interpolator;
        this.duration = duration;
    }

    public Metadata getMetadata() {
        return metadata;
    }

    @Override
    public Iterator<Entry<T>> iterator() {
        return new ArrayList<>(entries).iterator();
    }

    private int indexOf(T item) {
        for (int i = 0; i < entries.size(); i++) {
            if (entries.get(i).item.equals(item)) {
                return i;
            }
        }
        return -1;
    }

    // Makes the given items the shown ones, in their order; leaving ones keep their place.
    public void reset(List<T> items, boolean animated) {
        if (animator != null) {
            ValueAnimator running = animator;
            animator = null;
            running.cancel();
        }
        ArrayList<Entry<T>> result = new ArrayList<>();
        for (T item : items) {
            int index = indexOf(item);
            Entry<T> entry = index >= 0 ? entries.get(index) : new Entry<>(item, animated ? 0f : 1f);
            entry.fromVisibility = entry.visibility;
            entry.toVisibility = 1f;
            result.add(entry);
        }
        for (int i = 0; i < entries.size(); i++) {
            Entry<T> entry = entries.get(i);
            if (!items.contains(entry.item)) {
                entry.fromVisibility = entry.visibility;
                entry.toVisibility = 0f;
                result.add(Math.min(i, result.size()), entry);
            }
        }
        entries.clear();
        entries.addAll(result);
        if (animated) {
            ValueAnimator animator = ValueAnimator.ofFloat(0f, 1f);
            animator.setDuration(duration);
            animator.setInterpolator(interpolator);
            animator.addUpdateListener(a -> {
                if (this.animator == a) {
                    apply((float) a.getAnimatedValue());
                    callback.onItemsChanged(this);
                }
            });
            animator.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator a) {
                    if (ListAnimator.this.animator == a) {
                        ListAnimator.this.animator = null;
                        finish();
                        callback.onItemsChanged(ListAnimator.this);
                    }
                }
            });
            this.animator = animator;
            apply(0f);
            animator.start();
        } else {
            finish();
        }
    }

    private void finish() {
        apply(1f);
        for (int i = entries.size() - 1; i >= 0; i--) {
            Entry<T> entry = entries.get(i);
            if (entry.toVisibility == 0f) {
                entries.remove(i);
                if (entry.item instanceof Destroyable) {
                    ((Destroyable) entry.item).performDestroy();
                }
            }
        }
        measure();
    }

    private void apply(float fraction) {
        for (Entry<T> entry : entries) {
            entry.visibility = entry.fromVisibility + (entry.toVisibility - entry.fromVisibility) * fraction;
        }
        measure();
    }

    private void measure() {
        float x = 0f, visibility = 0f;
        for (Entry<T> entry : entries) {
            int width = entry.item.getWidth();
            entry.rectF.set(x, 0, x + width, entry.item.getHeight());
            x += width * entry.visibility;
            visibility = Math.max(visibility, entry.visibility);
        }
        metadata.totalWidth = x;
        metadata.totalVisibility = visibility;
    }
}
