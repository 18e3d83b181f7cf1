package app.bible.db;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics service: events and screens go to the Android log.
 */
public class Analytics {
    public static final Analytics INSTANCE = new Analytics();

    public void logEvent(Context context, String category, String action, String label) {
        Log.i("Analytics", category + " | " + action + " | " + label);
    }

    public void logScreen(Activity activity, String screenName) {
        Log.i("Analytics", "Screen | " + screenName);
    }
}
