package com.alvodor.youtuze;

import static com.alvodor.youtuze.MainActivityTest.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.ListPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.alvodor.youtuze.pro.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

    @Before public void setUp() throws Exception { Api.start("src/test/resources/api.tsv"); }

    @After public void tearDown() { com.alvodor.youtuze.stub.YoutubeApiStub.stop(); }

    private static MyPreferenceActivity prefsScreen() {
        return Robolectric.buildActivity(MyPreferenceActivity.class).setup().get();
    }

    @Test
    public void bothScreensHoldTheirKeys() {
        MyPreferenceActivity plain = prefsScreen();
        for (String key : new String[] {"hashedPassword", "passOnExit", "disableBackExit", "backButtonBehaviour",
                "appTheme", "channelLayoutType", "playerStyle", "channelHideSearch", "channelShuffleSize", "apiRoot"})
            assertNotNull(key, plain.findPreference(key));
        assertTrue(plain.findPreference("hashedPassword") instanceof HashedEditTextPreference);

        Intent i = new Intent(RuntimeEnvironment.getApplication(), MyPreferenceActivity.class)
                .putExtra(PreferenceActivity.EXTRA_SHOW_FRAGMENT, MyPreferenceFragment_Search.class.getName())
                .putExtra(PreferenceActivity.EXTRA_NO_HEADERS, true);
        MyPreferenceActivity search = Robolectric.buildActivity(MyPreferenceActivity.class, i).setup().get();
        MyPreferenceFragment_Search f = null;
        for (Fragment x : search.getFragmentManager().getFragments())
            if (x instanceof MyPreferenceFragment_Search) f = (MyPreferenceFragment_Search) x;
        assertNotNull(f);
        for (String key : new String[] {"playlistChannelCheck", "playlistChannel", "playlistIDCheck", "playlistIDList"})
            assertNotNull(key, f.findPreference(key));
        assertNull(f.findPreference("hashedPassword"));
    }

    @Test
    public void valuesSetOnScreenAreWhatMainReads() throws Exception {
        MyPreferenceActivity screen = prefsScreen();
        ((ListPreference) screen.findPreference("channelLayoutType")).setValue("list");
        ((HashedEditTextPreference) screen.findPreference("hashedPassword")).setText("secret");
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(SECRET_SHA1, prefs.getString("hashedPassword", null));
        prefsScreen(); // reopening must keep the stored hash as it is, not hash it again
        assertEquals(SECRET_SHA1, prefs.getString("hashedPassword", null));

        MainActivity a = main();
        assertEquals(1, grid(a, 1).getNumColumns());
        menu(a, R.id.action_settings);
        password("secret");
        assertEquals(AddChannels.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());

        ((HashedEditTextPreference) prefsScreen().findPreference("hashedPassword")).setText("");
        assertNull(prefs.getString("hashedPassword", null));
        menu(a, R.id.action_settings); // no password now: opens directly
        assertEquals(AddChannels.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void savedKeysComeInGroupsOfFifty() {
        PrefHelper pf = new PrefHelper(RuntimeEnvironment.getApplication());
        assertNull(pf.getKeysListFromHashMap("SavedVideos", 50));
        save("SavedVideos");
        assertNull(pf.getKeysListFromHashMap("SavedVideos", 50));
        List<String> ids = new ArrayList<>();
        for (int n = 0; n < 120; n++) ids.add("v" + n);
        save("SavedVideos", ids.toArray(new String[0]));
        List<String> groups = pf.getKeysListFromHashMap("SavedVideos", 50);
        assertEquals(3, groups.size());
        assertEquals(String.join(",", ids.subList(0, 50)), groups.get(0));
        assertEquals(String.join(",", ids.subList(50, 100)), groups.get(1));
        assertEquals(String.join(",", ids.subList(100, 120)), groups.get(2));
    }
}
