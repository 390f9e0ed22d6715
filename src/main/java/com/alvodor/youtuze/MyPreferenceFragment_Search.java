/*
 * Inflates the search preference XML into a fragment, which MyPreferenceActivity accepts as the
 * only fragment it may show.
 */
package com.alvodor.youtuze;

import android.os.Bundle;
import android.preference.PreferenceFragment;

import com.alvodor.youtuze.pro.R;

/**
 * Search preferences of the management screen: what its Playlists tab lists.
 */
public class MyPreferenceFragment_Search extends PreferenceFragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences_search);
    }
}
