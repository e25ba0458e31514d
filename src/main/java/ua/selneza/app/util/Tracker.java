/*
 * Lazily builds one shared Google Analytics tracker from the app_tracker XML configuration, with
 * exception reporting, automatic activity tracking and advertising id collection turned on.
 * setActivity must be called before the first getTracker, because the tracker is created from that
 * activity.
 */
package ua.selneza.app.util;

import android.app.Activity;

import com.google.android.gms.analytics.GoogleAnalytics;

import ua.selneza.app.R;

public class Tracker {
    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }
    public static int GENERAL_TRACKER = 0;
    private static final String PROPERTY_ID = "UA-XXXXXXXX-X";
    private static final String TAG = "Periodicals.example";
    private static Activity activity;
    private static com.google.android.gms.analytics.Tracker tracker;

    public static void setActivity(Activity act) {
        activity = act;
    }

    /**
     * synchronized stops two threads from both seeing null and each building a tracker.
     */
    synchronized public static com.google.android.gms.analytics.Tracker getTracker() {
        if (tracker == null) {
            tracker = GoogleAnalytics.getInstance(activity).newTracker(R.xml.app_tracker);
            tracker.enableExceptionReporting(true);
            tracker.enableAutoActivityTracking(true);
            tracker.enableAdvertisingIdCollection(true);
        }
        return tracker;
    }
}
