// Stand-in for YouTubeIntents of the YouTube Android Player API (com.google.android.youtube.player),
// which no registry here serves. It only checks for the YouTube app and builds the intent that
// hands a video to that app's player.
package com.google.android.youtube.player;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

public class YouTubeIntents {

    private static final String YOUTUBE_PACKAGE = "com.google.android.youtube";

    /** True when the package manager knows the YouTube app (enabled or not). */
    public static boolean isYouTubeInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(YOUTUBE_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /**
     * Opens videoId in the YouTube app ("vnd.youtube:" uri). With finishOnEnd the player closes
     * and returns to the caller when the video ends.
     */
    public static Intent createPlayVideoIntentWithOptions(Context context, String videoId,
                                                          boolean fullscreen, boolean finishOnEnd) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("vnd.youtube:" + videoId));
        intent.setPackage(YOUTUBE_PACKAGE);
        intent.putExtra("force_fullscreen", fullscreen);
        intent.putExtra("finish_on_ended", finishOnEnd);
        return intent;
    }
}
