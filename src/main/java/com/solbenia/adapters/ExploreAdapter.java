package com.solbenia.adapters;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.solbenia.fragments.ExploreFragment;

/**
 * The six pages of the intro pager, one ExploreFragment per slide index 0 to 5.
 */
public class ExploreAdapter extends FragmentPagerAdapter {

    public ExploreAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        return new ExploreFragment(position);
    }

    @Override
    public int getCount() {
        return 6;
    }
}
