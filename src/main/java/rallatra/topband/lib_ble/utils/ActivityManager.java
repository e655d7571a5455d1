/*
 * Holds one shared registry of activities, created on the first getManager call. addActivity
 * pushes an activity onto a stack, and removeActivity takes out its first equal entry wherever it
 * sits, so activities need not be removed in the order they were added.
 */
package rallatra.topband.lib_ble.utils;

import android.app.Activity;

import java.util.Stack;

/**
 * Keeps the activities that are alive, in the order they were created.
 */
public class ActivityManager {
    private static ActivityManager manager;
    private final Stack<Activity> activities = new Stack<>();

    public static ActivityManager getManager() {
        if (manager == null) {
            manager = new ActivityManager();
        }
        return manager;
    }

    public void addActivity(Activity activity) {
        activities.push(activity);
    }

    public void removeActivity(Activity activity) {
        activities.remove(activity);
    }
}
