package com.renvinia.android;

import androidx.fragment.app.Fragment;

/**
 * A search tab of an add option: its fragment and its title.
 */
public class AddTuple {
    private final Fragment mFragment;
    private final String mTitle;

    public AddTuple(Fragment fragment, String title) {
        mFragment = fragment;
        mTitle = title;
    }

    public Fragment getFragment() {
        return mFragment;
    }

    public String getTitle() {
        return mTitle;
    }
}
