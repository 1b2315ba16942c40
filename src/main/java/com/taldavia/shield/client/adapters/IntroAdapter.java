/*
 * Pages intro screens in a ViewPager from three string arrays: headers, titles and contents. It
 * builds one IntroInnerFragment per page and then replaces each with the instance that
 * instantiateItem actually returns, so that later calls reach the live pages. The title and
 * content visibility flags are stored and pushed to every held page, and they are also applied to
 * pages created afterwards.
 */
package com.taldavia.shield.client.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.taldavia.shield.client.R;
import com.taldavia.shield.client.fragments.IntroInnerFragment;

public class IntroAdapter extends FragmentPagerAdapter{

    /**
     * These flags are pushed to the fragments when the setters are called and when a page is
     * instantiated.
     */
    private boolean mIsTitleVisible = true;
    private boolean mIsContentVisible = true;

    /**
     * Read once in the constructor; index i of each array feeds page i.
     */
    private final String[] mHeaders;
    private final String[] mTitles;
    private final String[] mContents;
    private final IntroInnerFragment[] mInnerFragments;

    public IntroAdapter(FragmentManager fm, Context context)
    {
        super(fm);

        mHeaders = context.getResources().getStringArray(R.array.intro_headers);
        mTitles = context.getResources().getStringArray(R.array.intro_titles);
        mContents = context.getResources().getStringArray(R.array.intro_contents);

        // Only indexes 0 to 2 are read, so each array needs at least three entries or construction
        // throws ArrayIndexOutOfBoundsException.
        mInnerFragments = new IntroInnerFragment[]
        {
                IntroInnerFragment.newInstance(0, mHeaders[0], mTitles[0], mContents[0]),
                IntroInnerFragment.newInstance(1, mHeaders[1], mTitles[1], mContents[1]),
                IntroInnerFragment.newInstance(2, mHeaders[2], mTitles[2], mContents[2])
        };

    }

    @Override
    public Fragment getItem(int position)
    {
        return mInnerFragments[position];
    }

    /**
     * After a recreation the pager gets back the pages the FragmentManager restored, not the ones
     * built above, so those take their place, with the flags set so far, for the setters to reach.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position)
    {
        mInnerFragments[position] = (IntroInnerFragment) super.instantiateItem(container, position);
        mInnerFragments[position].setTitleVisible(mIsTitleVisible);
        mInnerFragments[position].setContentVisible(mIsContentVisible);
        return mInnerFragments[position];
    }

    /**
     * The page count comes from the headers array while mInnerFragments has three slots, so more
     * than three headers makes getItem and instantiateItem fail past index 2.
     */
    @Override
    public int getCount()
    {
        return mHeaders.length;
    }

    /**
     * Returns whichever instance instantiateItem stored last for the position, or the one built in
     * the constructor if that page has not been instantiated yet.
     */
    public IntroInnerFragment getInnerFragments(int position)
    {
        return mInnerFragments[position];
    }

    /**
     * Tags each page view with its index counted from the end. With three headers, a fragment
     * whose getPosition is 0 gets tag 2, and one with position 2 gets tag 0.
     */
    @Override
    public boolean isViewFromObject(View view, Object object)
    {
        if (object instanceof IntroInnerFragment)
        {
            IntroInnerFragment fragment = (IntroInnerFragment) object;
            view.setTag(mHeaders.length -1 -fragment.getPosition());
        }
        return super.isViewFromObject(view, object);
    }

    public String getHeader(int index)
    {
        return mHeaders[index];
    }

    public String getTitles(int index)
    {
        return mTitles[index];
    }

    public String getContents(int index)
    {
        return mContents[index];
    }

    public void setTitleVisible(boolean isVisible)
    {
        // Storing the flag before the loop lets pages instantiated later pick it up in
        // instantiateItem.
        this.mIsTitleVisible = isVisible;
        for(IntroInnerFragment fragment : mInnerFragments)
        {
            fragment.setTitleVisible(isVisible);
        }
    }

    public void setContentVisible(boolean isVisible)
    {
        // Stored first for the same reason as the title flag: pages created after this call also
        // get it.
        this.mIsContentVisible = isVisible;
        for(IntroInnerFragment fragment : mInnerFragments)
        {
            fragment.setContentVisible(isVisible);
        }
    }
}
