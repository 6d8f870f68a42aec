/*
 * Stand-in for the Google Analytics Tracker (play-services-analytics, not served by any registry).
 */
package com.google.android.gms.analytics;

public class Tracker {

    private final String trackingId;

    Tracker(String trackingId) {
        // Only kept; this Tracker has no send method, unlike the real one.
        this.trackingId = trackingId;
    }
}
