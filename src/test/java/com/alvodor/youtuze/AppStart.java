/*
 * Runs as a JUnit test so that Robolectric supplies the Android runtime. It points the app at
 * data.tsv, builds MainActivity and waits until the videos_found grid has items. It then prints
 * the tab names, with the selected one in brackets, and the title of every VideoItem in that grid.
 */
package com.alvodor.youtuze;

import android.app.ActionBar;
import android.widget.GridView;

import com.alvodor.youtuze.stub.YoutubeApiStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start command's launcher, not a test: with the API stand-in on 127.0.0.1 it starts
 * MainActivity in Robolectric, as the device would, and prints what the main screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        Api.start("stubs/youtube-api/data.tsv");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final GridView grid = (GridView) main.findViewById(com.alvodor.youtuze.pro.R.id.videos_found);
        // The adapter can still be null before the first answer arrives, so it is checked before
        // its count.
        Api.await(() -> grid.getAdapter() != null && grid.getAdapter().getCount() > 0);

        ActionBar bar = main.getActionBar();
        StringBuilder out = new StringBuilder("\nMain screen tabs:");
        for (int i = 0; i < bar.getTabCount(); i++) {
            // For tabs A and B with B selected, this loop gives " A [B]".
            out.append(i == bar.getSelectedNavigationIndex() ? " [" : " ").append(bar.getTabAt(i).getText())
                    .append(i == bar.getSelectedNavigationIndex() ? "]" : "");
        }
        out.append("\nShown in ").append(bar.getSelectedTab().getText()).append(":");
        for (int i = 0; i < grid.getAdapter().getCount(); i++) {
            out.append("\n  ").append(((VideoItem) grid.getAdapter().getItem(i)).getTitle());
        }
        System.out.println(out.append("\n"));
        // The server is stopped here because no @After runs for this class.
        YoutubeApiStub.stop();
    }
}
