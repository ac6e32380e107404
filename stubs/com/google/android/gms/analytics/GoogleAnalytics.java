// A plain stand-in for Google Play services' GoogleAnalytics so the app's code runs here; it reports nothing anywhere.
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

    // Activities started and not yet stopped.
    private int startedActivities;

    public static synchronized GoogleAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new GoogleAnalytics();
        }
        return instance;
    }

    public Tracker newTracker(String trackingId) {
        return new Tracker(trackingId);
    }

    public synchronized void reportActivityStart(Activity activity) {
        startedActivities++;
    }

    public synchronized void reportActivityStop(Activity activity) {
        startedActivities--;
    }
}
