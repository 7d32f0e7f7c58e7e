package org.telegram.ui;

import android.app.Activity;
import android.content.pm.ActivityInfo;

import java.util.ArrayList;
import java.util.WeakHashMap;

// Locks an activity's orientation for as long as some screen holds a request; the last release
// gives back the orientation the activity had.
public class OrientationController {

    private static final WeakHashMap<Activity, OrientationController> controllers = new WeakHashMap<>();

    private final Activity activity;
    private final ArrayList<Request> requests = new ArrayList<>();
    private int savedOrientation;

    public static OrientationController of(Activity activity) {
        if (activity == null) return null;
        OrientationController controller = controllers.get(activity);
        if (controller == null) controllers.put(activity, controller = new OrientationController(activity));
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
            if (requests.remove(this) && requests.isEmpty()) {
                activity.setRequestedOrientation(savedOrientation);
            }
        }
    }
}
