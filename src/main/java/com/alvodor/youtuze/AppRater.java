/*
 * Decides whether to show the rating dialog using a private preference file that holds a start
 * counter and a never-again flag. app_launched raises the counter, and the dialog's three buttons
 * write back to the same file to stop, restart or end the prompting.
 */
package com.alvodor.youtuze;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.alvodor.youtuze.pro.R;

/**
 * Asks the user to rate the app after a number of starts, or at once when forced. "Never" stops
 * the prompts; "Later" starts the count again.
 */
public class AppRater {
    private static final int LAUNCHES_UNTIL_PROMPT = 5;

    /** Counts a start (unless forced) and shows the prompt when due. Returns true when shown. */
    public static boolean app_launched(Context context, boolean force) {
        SharedPreferences prefs = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
        if (!force) {
            // Once Rate Now or Never has set the flag, unforced starts return here before anything
            // is counted.
            if (prefs.getBoolean("dontshowagain", false))
                return false;
            long launchCount = prefs.getLong("launch_count", 0) + 1;
            // The count is written before the check, so every unforced start is recorded even when
            // no prompt follows.
            prefs.edit().putLong("launch_count", launchCount).commit();
            // Example: starts one to four give counts 1 to 4 and return false; the fifth gives 5
            // and shows the dialog. Dismissing it without a button leaves the count at 5 or more,
            // so every later start prompts again.
            if (launchCount < LAUNCHES_UNTIL_PROMPT)
                return false;
        }
        // A forced call ignores both the flag and the count, and leaves the count unchanged.
        showRateDialog(context, prefs);
        return true;
    }

    private static void showRateDialog(final Context context, final SharedPreferences prefs) {
        new AlertDialog.Builder(context)
                .setTitle(R.string.Rate_Title)
                .setMessage(R.string.Rate_Message)
                .setPositiveButton(R.string.Rate_Now, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                        context.startActivity(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + context.getPackageName())));
                    }
                })
                .setNeutralButton(R.string.Rate_Later, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // Resetting to 0 means five more starts before the next prompt.
                        prefs.edit().putLong("launch_count", 0).commit();
                    }
                })
                .setNegativeButton(R.string.Rate_Never, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        prefs.edit().putBoolean("dontshowagain", true).commit();
                    }
                })
                .show();
    }
}
