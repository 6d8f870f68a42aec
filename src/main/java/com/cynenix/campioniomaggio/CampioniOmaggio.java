/*
 * Application subclass that hands out Google Analytics trackers, one per TrackerName, each built
 * on first request from the ga_tracking_id string and then kept in a map for reuse.
 */
package com.cynenix.campioniomaggio;

import android.app.Application;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.util.HashMap;

public class CampioniOmaggio extends Application {

    public enum TrackerName {
        APP_TRACKER
    }

    private final HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Il tracker viene creato alla prima richiesta e poi riutilizzato
     */
    public synchronized Tracker getTracker(TrackerName trackerId) {
        // Synchronized together with this check, so two concurrent first calls still build only
        // one tracker per key.
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTrackers.put(trackerId, analytics.newTracker(getString(R.string.ga_tracking_id)));
        }
        return mTrackers.get(trackerId);
    }
}
