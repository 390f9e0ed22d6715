/*
 * Hands each video to the YouTube app through startActivityForResult and treats every return from
 * it as the end of that video. contentPos indexes the intent's list and survives recreation
 * through the saved state, so a chain of videos continues from the right place.
 */
package com.alvodor.youtuze;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import com.google.android.youtube.player.YouTubeIntents;

import java.util.List;

/**
 * Plays VIDEO_ID in the YouTube app's player. When the player returns at the end of the video and
 * channelAutoPlay is on, it goes on with the next video of CONTENT_LIST; otherwise it finishes.
 */
public class PlayerActivity extends Activity {

    /**
     * Request code that ties the player's result back to play().
     */
    static final int REQUEST_PLAY = 1;

    private List<VideoItem> contentList;
    private int contentPos;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new PrefHelper(this).getPrefTheme());
        setTitle(getIntent().getStringExtra("CONTENT_NAME"));

        // CONTENT_LIST and CONTENT_POS only come from DisplayChannelsActivity.
        contentList = (List<VideoItem>) getIntent().getSerializableExtra("CONTENT_LIST");
        // Defaults to 0 when the caller sent no position.
        contentPos = getIntent().getIntExtra("CONTENT_POS", 0);

        // A recreated activity keeps its place; the player it started is still running.
        if (savedInstanceState == null) {
            play(getIntent().getStringExtra("VIDEO_ID"));
        } else {
            // The saved position wins over the intent's, since auto-played videos may have moved
            // it past that value.
            contentPos = savedInstanceState.getInt("CONTENT_POS", contentPos);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CONTENT_POS", contentPos);
    }

    private void play(String videoId) {
        Log.d("YT:Player", "play " + videoId);
        startActivityForResult(
                YouTubeIntents.createPlayVideoIntentWithOptions(this, videoId, true, true),
                REQUEST_PLAY);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_PLAY) {
            return;
        }
        boolean autoPlay = new PrefHelper(this).getBool("channelAutoPlay", false);
        // Example: with 3 items and contentPos 1, index 2 plays next; at contentPos 2 the test 3 <
        // 3 fails and the activity finishes. A missing list or autoplay turned off also finishes.
        // Any return from the player, including the user leaving it, is handled the same way.
        if (autoPlay && contentList != null && contentPos + 1 < contentList.size()) {
            contentPos++;
            VideoItem next = contentList.get(contentPos);
            setTitle(next.getTitle());
            play(next.getId());
        } else {
            finish();
        }
    }
}
