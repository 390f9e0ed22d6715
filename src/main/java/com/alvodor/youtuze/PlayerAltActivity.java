/*
 * Drives playback inside its own WebView: play() builds an HTML page around the IFrame API and
 * loads it, and the page reports the end of each video back through a JavaScript bridge bound to
 * this activity. contentPos walks CONTENT_LIST on each report, but unlike PlayerActivity nothing
 * is saved, so a recreation starts again from the intent's video and position.
 */
package com.alvodor.youtuze;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.List;

/**
 * Plays VIDEO_ID in a WebView with the YouTube IFrame player. When a video ends the page calls
 * AltPlayer.onVideoEnded(); with channelAutoPlay on it loads the next video of CONTENT_LIST.
 */
public class PlayerAltActivity extends Activity {

    private WebView webView;
    private List<VideoItem> contentList;
    private int contentPos;

    @Override
    @SuppressLint({"SetJavaScriptEnabled", "AddJavascriptInterface"})
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTheme(new PrefHelper(this).getPrefTheme());
        setTitle(getIntent().getStringExtra("CONTENT_NAME"));

        contentList = (List<VideoItem>) getIntent().getSerializableExtra("CONTENT_LIST");
        contentPos = getIntent().getIntExtra("CONTENT_POS", 0);

        // Built in code and used as the whole content view; play() reloads this same WebView for
        // every video.
        webView = new WebView(this);
        webView.getSettings().setJavaScriptEnabled(true);
        // Autoplay needs no tap on the page.
        webView.getSettings().setMediaPlaybackRequiresUserGesture(false);
        webView.setWebChromeClient(new WebChromeClient());
        // Exposes this activity to the page under the name AltPlayer; only methods marked
        // @JavascriptInterface can be called from the page.
        webView.addJavascriptInterface(this, "AltPlayer");
        setContentView(webView);

        play(getIntent().getStringExtra("VIDEO_ID"));
    }

    @Override
    protected void onDestroy() {
        // Stops the playback with the screen.
        webView.destroy();
        super.onDestroy();
    }

    /** Loads a page with the IFrame player for videoId, set to autoplay. */
    private void play(String videoId) {
        Log.d("YT:PlayerAlt", "play " + videoId);
        String html = "<html><head><meta name=\"viewport\" content=\"width=device-width\">"
                + "<style>html,body{height:100%;margin:0;background:#000}</style></head>"
                + "<body><div id=\"player\"></div>"
                + "<script src=\"https://www.youtube.com/iframe_api\"></script><script>"
                + "var player;"
                + "function onYouTubeIframeAPIReady() {"
                + " player = new YT.Player('player', {width: '100%', height: '100%',"
                + " videoId: '" + videoId + "', playerVars: {autoplay: 1},"
                + " events: {onStateChange: function(e) {"
                + "  if (e.data == YT.PlayerState.ENDED) AltPlayer.onVideoEnded(); }}});"
                + "}</script></body></html>";
        // The youtube.com base URL gives the inline HTML that origin instead of a blank one.
        webView.loadDataWithBaseURL("https://www.youtube.com", html, "text/html", "utf-8", null);
    }

    /** Called by the page when the video ends, on the page's thread. */
    @JavascriptInterface
    public void onVideoEnded() {
        // The bridge call does not arrive on the UI thread, and setTitle and WebView loads must
        // run there, so the work is posted to it.
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                boolean autoPlay = new PrefHelper(PlayerAltActivity.this).getBool("channelAutoPlay", false);
                // With autoplay off, no list, or the last item reached, nothing happens: the page
                // keeps showing the ended video and the activity stays open.
                if (autoPlay && contentList != null && contentPos + 1 < contentList.size()) {
                    contentPos++;
                    VideoItem next = contentList.get(contentPos);
                    setTitle(next.getTitle());
                    play(next.getId());
                }
            }
        });
    }
}
