/*
 * Follows the action bar's callback contract: the framework supplies and commits each transaction,
 * and this listener only adds or removes its one fragment instance.
 */
package com.alvodor.youtuze;

import android.app.ActionBar;
import android.app.Fragment;
import android.app.FragmentTransaction;

import com.alvodor.youtuze.pro.R;

/**
 * Shows a tab's fragment in R.id.fragment_container while the tab is selected, and removes it
 * when another tab is chosen.
 */
public class TabListener implements ActionBar.TabListener {
    private final Fragment fragment;

    public TabListener(Fragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction ft) {
        ft.add(R.id.fragment_container, fragment);
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction ft) {
        // Removing on unselect keeps the container holding one tab's fragment at a time.
        ft.remove(fragment);
    }

    /**
     * Reselecting changes nothing; the fragment is already shown.
     */
    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction ft) {
    }
}
