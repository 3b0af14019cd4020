/*
 * Keeps the pages and their tab titles in two parallel lists that addFragment fills together, so
 * position i of one always matches position i of the other. The pager reads getCount, getItem and
 * getPageTitle by that position.
 */
package com.pribeza.simplemusicalarm.deskclock.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The main screen's tabs, in the order addFragment is called; the titles are the tab labels.
 */
public class AlarmFragmentPagerAdapter extends FragmentPagerAdapter {
    private final List<Fragment> mFragments = new ArrayList<Fragment>();
    private final List<String> mTitles = new ArrayList<String>();

    public AlarmFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    public void addFragment(String title, Fragment fragment) {
        mTitles.add(title);
        mFragments.add(fragment);
    }

    @Override
    public Fragment getItem(int position) {
        // A position past the last added page throws from the list, so getCount bounds what the
        // pager may ask for.
        return mFragments.get(position);
    }

    @Override
    public int getCount() {
        return mFragments.size();
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mTitles.get(position);
    }
}
