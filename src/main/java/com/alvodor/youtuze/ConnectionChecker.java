/*
 * Picks a failure message by asking ConnectivityManager for the active network at the moment of
 * the call, so the same failed request can yield either text depending on the device state.
 */
package com.alvodor.youtuze;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.alvodor.youtuze.pro.R;

/**
 * Gives the text to show when a request fails: no connection when offline, otherwise a general
 * request failure.
 */
public class ConnectionChecker {
    private final Context context;

    public ConnectionChecker(Context context) {
        this.context = context;
    }

    public String GetFailedReason() {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo activeNetwork = cm.getActiveNetworkInfo();
        // Having no active network at all counts as offline too.
        if (activeNetwork == null || !activeNetwork.isConnected())
            return context.getString(R.string.No_Internet_Connection);
        return context.getString(R.string.Request_Failed);
    }
}
