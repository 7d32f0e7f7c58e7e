/*
 * Keeps one controller per activity in a static map and holds that activity in portrait while any
 * request it handed out is unreleased. The first request saves the activity's requested
 * orientation and sets portrait, later ones just join the list, and the release that empties the
 * list restores the saved value. One set of application lifecycle callbacks, registered by the
 * first call to of, drops an activity's controller when it is destroyed.
 */
package org.telegram.ui;

import android.app.Activity;
import android.app.Application;
import android.content.pm.ActivityInfo;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.WeakHashMap;

// Locks an activity's orientation for as long as some screen holds a request; the last release
// gives back the orientation the activity had.
public class OrientationController {

    private static final WeakHashMap<Activity, OrientationController> controllers = new WeakHashMap<>();
    /**
     * Set on first use so the callbacks are registered once for the whole application, whichever
     * activity asks first.
     */
    private static boolean callbacksRegistered;

    private final Activity activity;
    private final ArrayList<Request> requests = new ArrayList<>();
    /**
     * Written only when the list goes from empty to non-empty, so a nested request cannot
     * overwrite it with portrait.
     */
    private int savedOrientation;

    public static OrientationController of(Activity activity) {
        // A null activity gives null, so callers must check before requesting.
        if (activity == null) return null;
        OrientationController controller = controllers.get(activity);
        if (controller == null) {
            if (!callbacksRegistered) {
                callbacksRegistered = true;
                activity.getApplication().registerActivityLifecycleCallbacks(new Application.ActivityLifecycleCallbacks() {
                    @Override public void onActivityCreated(Activity a, Bundle savedInstanceState) {}
                    @Override public void onActivityStarted(Activity a) {}
                    @Override public void onActivityResumed(Activity a) {}
                    @Override public void onActivityPaused(Activity a) {}
                    @Override public void onActivityStopped(Activity a) {}
                    @Override public void onActivitySaveInstanceState(Activity a, Bundle outState) {}
                    @Override public void onActivityDestroyed(Activity a) {
                        controllers.remove(a);
                    }
                });
            }
            controllers.put(activity, controller = new OrientationController(activity));
        }
        return controller;
    }

    private OrientationController(Activity activity) {
        this.activity = activity;
    }

    public Request requestPortrait() {
        if (requests.isEmpty()) {
            savedOrientation = activity.getRequestedOrientation();
            activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        Request request = new Request();
        requests.add(request);
        return request;
    }

    public class Request {
        public void release() {
            // remove returns false for a request already released, so releasing one twice cannot
            // restore early: with A and B held, releasing A twice leaves B and portrait stays.
            if (requests.remove(this) && requests.isEmpty()) {
                activity.setRequestedOrientation(savedOrientation);
            }
        }
    }
}
