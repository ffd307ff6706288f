/*
 * Supplies the three pages of the tabbed main screen and their titles. getItem builds a fresh
 * fragment for each position, with a section number one above the position, and getPageTitle reads
 * TAB_TITLES in the same order: reps, outlets, inventory. getCount fixes the pager at three pages.
 */
package za.co.tornerix.juicer.ui.main;

import android.content.Context;
import android.support.annotation.StringRes;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import za.co.tornerix.juicer.R;

/**
 * A [FragmentPagerAdapter] that returns a fragment corresponding to
 * one of the sections/tabs/pages.
 */
public class SectionsPagerAdapter extends FragmentPagerAdapter {

    /**
     * The order must match the cases in getItem, since both are indexed by page position.
     */
    @StringRes
    private final static int[] TAB_TITLES = new int[]{R.string.reps, R.string.outlets, R.string.inventory};
    private final Context mContext;

    public SectionsPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        mContext = context;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position){
            case 0:
                return FragmentReps.newInstance(1);
            case 1: return FragmentOutlets.newInstance(2);
            case 2: return FragmentInventory.newInstance(3);
            default: return FragmentReps.newInstance(1+position);
        }
    }

    @Override
    public CharSequence getPageTitle(int position) {
        return mContext.getResources().getString(TAB_TITLES[position]);
    }

    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }
}
