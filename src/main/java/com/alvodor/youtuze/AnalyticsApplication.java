/*
 * Keeps one lazily created Tracker for the whole process, so every caller of getDefaultTracker
 * shares the same instance.
 */
package com.alvodor.youtuze;

import android.app.Application;

import com.google.android.gms.analytics.Tracker;

/**
 * The application class. It holds the one Tracker that all screens send their hits to.
 */
public class AnalyticsApplication extends Application {

    private Tracker mTracker;

    /**
     * Gets the default Tracker for this Application, created on first use.
     */
    synchronized public Tracker getDefaultTracker() {
        // The method is synchronized, so two threads calling at once still end up with a single
        // instance.
        if (mTracker == null) {
            mTracker = new Tracker();
        }
        return mTracker;
    }
}
