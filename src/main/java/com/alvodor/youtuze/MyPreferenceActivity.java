/*
 * Applies the stored theme before the base class builds its views, then leaves fragment display to
 * PreferenceActivity whenever the intent names a fragment.
 */
package com.alvodor.youtuze;

import android.os.Bundle;
import android.preference.PreferenceActivity;

import com.alvodor.youtuze.pro.R;

/**
 * Preferences screen in the chosen theme. Opened plainly it shows every general preference;
 * AddChannels opens it on MyPreferenceFragment_Search alone.
 */
public class MyPreferenceActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(new PrefHelper(this).getPrefTheme());
        super.onCreate(savedInstanceState);
        // When the intent names a fragment, the general list is skipped so only that fragment
        // shows.
        if (getIntent().getStringExtra(EXTRA_SHOW_FRAGMENT) == null)
            addPreferencesFromResource(R.xml.preferences);
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Any other fragment name is refused.
        return MyPreferenceFragment_Search.class.getName().equals(fragmentName);
    }
}
