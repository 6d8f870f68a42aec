/*
 * Stand-in for Google Analytics (play-services-analytics, not served by any registry): hands out
 * trackers and counts the activities started and not yet stopped; nothing is sent.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;

public class GoogleAnalytics {

    private static GoogleAnalytics instance;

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

    public void reportActivityStart(Activity activity) {
        // Only counts; the real method reports the activity to trackers that have auto activity
        // tracking on.
        startedActivities++;
    }

    public void reportActivityStop(Activity activity) {
        startedActivities--;
    }
}
