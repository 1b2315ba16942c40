/*
 * Supplies a view pager with settings-tab fragments and their titles. The constructor loads the
 * title array from resources, and its length becomes the page count reported to the pager. When
 * the pager asks for a page, getItem builds a new fragment for that position and records it in a
 * list indexed by position. getFragment can then return the fragment built for a tab, or null if
 * none was recorded. The titles and count are static, so the most recently constructed adapter
 * sets them for every instance.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.util.Log;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.AlarmSettingsFragment;
import com.taldavia.shield.client.fragments.BaseFragment;
import com.taldavia.shield.client.fragments.DevicesFragment;
import com.taldavia.shield.client.fragments.DummyTabFragment;
import com.taldavia.shield.client.fragments.ProfileSettingsFragment;

import java.util.ArrayList;
import java.util.List;

public class SettingsTabsAdapter extends FragmentPagerAdapter {

    private static final String TAG = SettingsTabsAdapter.class.getSimpleName();

    /**
     * These constants are positions in pager order and also indexes into the title array.
     */
    public static final int TAB_PROFILE = 0;
    public static final int TAB_ALARM = 1;
    public static final int TAB_DEVICES = 2;
    public static final int TAB_REPORTS = 3;
    public static final int TAB_MAP = 4;
    public static final int TAB_CALLS = 5;
    public static final int TAB_NOTIFICATION = 6;

    /**
     * Static and shared; each constructor call overwrites both this array and the count below.
     */
    public static String[] mTabTitles;
    public static int TAB_COUNT = 0;

    /**
     * Indexed by tab position; slots for tabs not yet built hold null.
     */
    private final List<Fragment> mFragmentList = new ArrayList<Fragment>();


    public SettingsTabsAdapter(FragmentManager fm, Context context) {
        super(fm);
        mTabTitles = context.getResources().getStringArray(R.array.setting_tab_titles);
        TAB_COUNT = mTabTitles.length;
        Log.d(TAG, "TAB_COUNT : " + TAB_COUNT);
    }

    @Override
    public Fragment getItem(int tabPosition) {

        BaseFragment fragment = null;

        // Positions outside 0 to 6 fall to the default branch and return null.
        switch (tabPosition) {
            case TAB_PROFILE :
                fragment = ProfileSettingsFragment.newInstance();
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_ALARM :
                fragment = AlarmSettingsFragment.newInstance();
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_DEVICES :
                fragment = DevicesFragment.newInstance();
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_REPORTS :
                // The argument is the position plus one, so for example TAB_REPORTS (3) passes 4.
                fragment = DummyTabFragment.newInstance(tabPosition + 1);
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_MAP :
                fragment = DummyTabFragment.newInstance(tabPosition + 1);
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_CALLS :
                fragment = DummyTabFragment.newInstance(tabPosition + 1);
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            case TAB_NOTIFICATION :
                fragment = DummyTabFragment.newInstance(tabPosition + 1);
                addFragmentAtPosition(fragment, tabPosition);
                Log.d(TAG, "Fragment added : " + fragment + " for tab : " + mTabTitles[tabPosition]);
                break;

            default:
                break;
        }
        return fragment;
    }

    /**
     * Pads with nulls until the index exists so set() cannot throw: an empty list with position 2
     * gets three nulls, then slot 2 is filled. Calling again for the same position replaces the
     * earlier fragment.
     */
    public void addFragmentAtPosition(Fragment fragment, int position){
        while (mFragmentList.size() <= position) {
            mFragmentList.add(null);
        }
        mFragmentList.set(position, fragment);
    }


    /**
     * Returns null instead of throwing for a negative, out-of-range or unfilled position.
     */
    public Fragment getFragment(int position){
        return (mFragmentList != null && position >= 0 && position < mFragmentList.size() &&
                mFragmentList.get(position) != null) ? mFragmentList.get(position) : null;
    }


    @Override
    public int getCount() {
        // The count comes from the resource array length, not from the tab constants.
        return TAB_COUNT;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Indexes the title array directly, so the position must be below its length.
        return mTabTitles[position];
    }


}
