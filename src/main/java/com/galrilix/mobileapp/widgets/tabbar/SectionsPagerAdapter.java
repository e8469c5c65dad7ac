/*
 * Supplies the five account detail pages to a ViewPager in the same order as DGATabLayout's tabs.
 * Each getItem call creates a new fragment and hands it the parent fragment as delegate. The most
 * recently created page is also recorded in a static field shared by all adapters.
 */
package com.galrilix.mobileapp.widgets.tabbar;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.galrilix.mobileapp.fragments.accounts.detail.AccountOverviewFragment;
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactsFragment;
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountBypassFragment;
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleFragment;
import com.galrilix.mobileapp.fragments.accounts.detail.service.AccountServiceFragment;
import com.galrilix.mobileapp.fragments.base.DGABaseFragment;
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface;

public class SectionsPagerAdapter extends FragmentStatePagerAdapter {

    private static final int NUM_TAB_PAGES = 5;
    private DGABaseFragment parentFragmentDelegate;

    /**
     * Static, so it is shared by every adapter. It holds the last fragment getItem created, which
     * can be a neighbouring page the pager builds ahead rather than the one on screen.
     */
    private static FragmentBecameVisibleInterface currFragment;


    public SectionsPagerAdapter(FragmentManager fm, DGABaseFragment parentFragmentDelegate) {
        super(fm);
        this.parentFragmentDelegate = parentFragmentDelegate;
    }

    @Override
    public Fragment getItem(int position) {
        DGABaseFragment fragment = null;

        switch (position) {
            case 0:
                fragment = new AccountOverviewFragment();
                break;
            case 1:
                fragment = new AccountContactsFragment();
                break;
            case 2:
                fragment = new AccountServiceFragment();
                break;
            case 3:
                fragment = new AccountScheduleFragment();
                break;
            case 4:
                fragment = new AccountBypassFragment();
                break;
        }

        // Every page fragment must implement FragmentBecameVisibleInterface or this cast throws. A
        // position outside 0 to 4 leaves fragment null, and the next line then throws
        // NullPointerException.
        currFragment = (FragmentBecameVisibleInterface) fragment;
        fragment.setParentFragmentDelegate(parentFragmentDelegate);

        return fragment;
    }

    @Override
    public int getCount() {
        // Must stay equal to the number of positions mapped in getItem and in
        // DGATabLayout.getPageTabView.
        return NUM_TAB_PAGES;
    }
}
