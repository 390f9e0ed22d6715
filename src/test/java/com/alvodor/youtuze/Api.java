/*
 * Test helper shared by the Robolectric classes. start() launches YoutubeApiStub on a data file
 * and stores its URL under the apiRoot preference. await() polls a condition while draining the
 * main looper.
 */
package com.alvodor.youtuze;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;

import com.alvodor.youtuze.stub.YoutubeApiStub;

import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/** Starts the YouTube Data API stand-in on a free port, points the app at it, and waits on the UI. */
class Api {

    static void start(String dataFile) throws Exception {
        int port = YoutubeApiStub.start(dataFile, 0);
        // The preference is written with commit rather than apply, so it is on disk before any
        // activity built next reads it.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("apiRoot", "http://127.0.0.1:" + port + "/").commit();
    }

    /** Runs the main looper until the condition holds, for the app's worker threads to answer. */
    static void await(BooleanSupplier condition) throws InterruptedException {
        // 500 rounds of 20 ms give roughly ten seconds before the AssertionError.
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            Thread.sleep(20);
        }
        throw new AssertionError("timed out");
    }
}
