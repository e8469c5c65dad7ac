/*
 * Hosts a tabbed account screen: a pager whose pages come from SectionsPagerAdapter, driven by a
 * DGATabLayout. onViewCreated builds the adapter, then a block posted to the tab layout links the
 * tabs to the pager, installs the selection listener, selects pendingTab or else the first tab,
 * and sets up the action bar. Selecting or reselecting a tab pops the activity back stack entries
 * named after topFragmentContainer's id and restyles the tab. Action bar setup and back presses go
 * to whichever page is currently selected.
 */
package com.galrilix.mobileapp.fragments.accounts

import android.os.Bundle
import android.support.design.widget.TabLayout
import android.support.v4.app.FragmentManager
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.widgets.tabbar.DGATabLayout
import com.galrilix.mobileapp.widgets.tabbar.SectionsPagerAdapter
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.widgets.NoSwipeViewPager

class AccountDetailFragment : DGABaseFragment(), HandledOnBackPressedListener {

    private var mSectionsPagerAdapter: SectionsPagerAdapter? = null
    /**
     * Read only when the posted setup block runs. Its ordinal is used as the tab index, so a
     * constant with ordinal 2 opens the third tab.
     */
    var pendingTab: DGATabLayout.TabValues? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_detail, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupTabs()
    }

    private fun setupTabs() {
        // Create the adapter that will return a fragment for each tab
        mSectionsPagerAdapter = SectionsPagerAdapter(activity!!.supportFragmentManager, this)

        view!!.findViewById<NoSwipeViewPager>(R.id.containerViewPager).adapter = mSectionsPagerAdapter

        view!!.findViewById<DGATabLayout>(R.id.tabLayout).post {
            // The posted block can run after the fragment's view is gone; in that case setup is
            // skipped.
            if (view?.findViewById<NoSwipeViewPager>(R.id.containerViewPager) == null) {
                return@post
            }

            val tabLayout = view!!.findViewById<DGATabLayout>(R.id.tabLayout)
            val viewPager = view!!.findViewById<NoSwipeViewPager>(R.id.containerViewPager)

            tabLayout.setupWithViewPager(viewPager)
            tabLayout.setTabsFromPagerAdapter(mSectionsPagerAdapter)

            tabLayout.setOnTabSelectedListener(object: TabLayout.ViewPagerOnTabSelectedListener(viewPager) {
                override fun onTabSelected(tab: TabLayout.Tab) {
                    super.onTabSelected(tab)

                    // Always call setup when tab is selected
                    if (activeTabFragment != null) {
                        activeTabFragment?.setupActionBar()
                    }
                    (activeTabFragment as? FragmentBecameVisibleInterface)?.fragmentBecameVisible()

                    // Remove any fragments that were added to the stack
                    activity!!.supportFragmentManager.popBackStack(R.id.topFragmentContainer.toString(),
                        FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    // tab.tag must be a View, or the cast throws.
                    view!!.findViewById<DGATabLayout>(R.id.tabLayout).updateSelectedTab(tab.tag as View, true)
                }

                override fun onTabUnselected(tab: TabLayout.Tab) {
                    super.onTabUnselected(tab)

                    view!!.findViewById<DGATabLayout>(R.id.tabLayout).updateSelectedTab(tab.tag as View, false)

                }

                override fun onTabReselected(tab: TabLayout.Tab) {
                    super.onTabReselected(tab)

                    activity!!.supportFragmentManager.popBackStack(R.id.topFragmentContainer.toString(), FragmentManager.POP_BACK_STACK_INCLUSIVE)

                    view!!.findViewById<DGATabLayout>(R.id.tabLayout).updateSelectedTab(tab.tag as View, true)
                    // Only the tab at position 4 also pops the stack entries named
                    // topInnerFragmentContainer.
                    if (tab.position == 4) {
                        activity!!.supportFragmentManager.popBackStack("topInnerFragmentContainer", FragmentManager.POP_BACK_STACK_INCLUSIVE)
                    }
                }
            })

            // Change active tab if pending
            if (pendingTab != null) {
                view!!.findViewById<DGATabLayout>(R.id.tabLayout).getTabAt(pendingTab!!.ordinal)?.select()
            } else {
                // Default select 1st tab
                view!!.findViewById<DGATabLayout>(R.id.tabLayout).getTabAt(0)?.select()
            }

            // onTabSelected already sets up the action bar, but this call is still needed.
            // Selecting the tab that is already selected fires onTabReselected instead, and that
            // handler does not set up the action bar.
            setupActionBar()
        }
    }

    fun changeActiveTab(tabValue: DGATabLayout.TabValues) {
        // The early return keeps select() from firing onTabReselected, which would pop the back
        // stack. Calling this before the view exists throws on view!!.
        if (tabValue.ordinal == view!!.findViewById<DGATabLayout>(R.id.tabLayout).selectedTabPosition) {
            return
        }

        view!!.findViewById<DGATabLayout>(R.id.tabLayout).getTabAt(tabValue.ordinal)?.select()
    }

    /**
     * Finds the selected page by asking the adapter's instantiateItem for the selected tab
     * position and casting the result. Each access repeats this lookup.
     */
    val activeTabFragment: DGABaseFragment?
        get() {
            return if (view!!.findViewById<DGATabLayout>(R.id.tabLayout) != null) {
                mSectionsPagerAdapter?.instantiateItem(view!!.findViewById<NoSwipeViewPager>(R.id.containerViewPager),
                    view!!.findViewById<DGATabLayout>(R.id.tabLayout).selectedTabPosition) as DGABaseFragment
            } else {
                null
            }
        }

    override fun setupActionBar() {
        if (activeTabFragment != null) {
            activeTabFragment?.setupActionBar()
        }
    }

    override fun onBackPressed(): Boolean {
        val fragment = activeTabFragment
        return if (fragment is HandledOnBackPressedListener) {
            // Returns true only when the selected page handles the press itself; otherwise the
            // caller is told the press was not handled.
            fragment.onBackPressed() == true
        } else {
            false
        }
    }
}
