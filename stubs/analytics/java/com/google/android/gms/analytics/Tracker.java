// Stand-in for Google Analytics' Tracker (com.google.android.gms.analytics), which no registry
// here serves. Hits are only written to the log (tag "Analytics"); nothing leaves the machine.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private String screenName;

    public void setScreenName(String screenName) {
        this.screenName = screenName;
    }

    /** Logs the hit built by HitBuilders together with the current screen name. */
    public void send(Map<String, String> hit) {
        Log.i("Analytics", "screen=" + screenName + " hit=" + hit);
    }
}
