package org.telegram.ui.Components;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;

// A GestureDetector that waits for a second tap only when the listener says a double tap can do
// something; otherwise a tap is not confirmed a second time after the double-tap timeout.
public class GestureDetectorFixDoubleTap {

    public static class OnGestureListener extends GestureDetector.SimpleOnGestureListener {
        public boolean hasDoubleTap(MotionEvent e) {
            return true;
        }
    }

    private final GestureDetector detector;
    private final OnGestureListener listener;

    public GestureDetectorFixDoubleTap(Context context, OnGestureListener listener) {
        this.listener = listener;
        detector = new GestureDetector(context, listener);
    }

    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            detector.setOnDoubleTapListener(listener.hasDoubleTap(event) ? listener : null);
        }
        return detector.onTouchEvent(event);
    }
}
