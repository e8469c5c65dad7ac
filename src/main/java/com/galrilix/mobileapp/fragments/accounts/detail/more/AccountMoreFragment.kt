/*
 * Shows a "More" menu list whose rows open detail screens inside an inner container, and routes
 * back presses to whichever screen is open there. Selecting a row builds the matching fragment and
 * puts it into that container with slide animations, on the back stack. A back press first goes to
 * the fragment in that container, which may consume it. The toolbar is set up again each time this
 * screen becomes visible.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more

import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.ListView

import com.baoyz.widget.PullRefreshLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.IconLabelAdapter
import com.galrilix.mobileapp.fragments.accounts.detail.more.reports.AccountReportsFragment
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountBypassFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.cells.IconLabelModel
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class AccountMoreFragment : DGABaseFragment(), FragmentBecameVisibleInterface {

    /**
     * Returns true only when the screen in the inner container handled the press; false lets the
     * caller apply its default handling.
     */
    override fun onBackPressed():Boolean {
        return forwardBackPressed()
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_account_more, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The shared layout's title bar and pull-to-refresh are turned off, since this static list
        // needs neither.
        getView()!!.findViewById<LinearLayout>(R.id.containerTitleView).visibility = View.GONE
        getView()!!.findViewById<PullRefreshLayout>(R.id.swipeRefreshLayout).isEnabled = false

        val listView = getView()!!.findViewById<ListView>(R.id.listView)


        // Row order here must match the positions handled in the click listener below: 0 is event
        // history, 1 is reports, 2 is test status.
        listView.adapter = IconLabelAdapter(
            activity!!.applicationContext, listOf(
                IconLabelModel(
                    label = "Event History",
                    icon = R.drawable.more_event_history
                ),
                IconLabelModel(label = "Reports", icon = R.drawable.more_reports),
                IconLabelModel(label = "Test Status", icon = R.drawable.more_bypass)
            )
        )

        getView()!!.findViewById<ListView>(R.id.listView).setOnItemClickListener { _, _, position, _ ->
            when(position) {
                0 -> {
                    val fragment = AccountEventHistoryFragment()
                    showFragment(fragment)
                }
                1 -> {
                    val fragment = AccountReportsFragment()
                    showFragment(fragment)
                }
                2 -> {
                    val fragment = AccountBypassFragment()
                    showFragment(fragment)
                }
            }
        }
    }

    fun showFragment(fragment: DGABaseFragment){
        // The parent delegate is set before the transaction is committed, so the child already has
        // it when it starts.
        fragment.parentFragmentDelegate = this
        // The first two animations play on forward navigation and the last two on pop, so going
        // back slides the opposite way; addToBackStack lets back remove the child again.
        activity!!.supportFragmentManager.beginTransaction().setCustomAnimations(
            R.anim.enter_from_right,
            R.anim.exit_to_left,
            R.anim.enter_from_left,
            R.anim.exit_to_right
        )
            .replace(R.id.topInnerFragmentContainerMore, fragment).addToBackStack("topInnerFragmentContainer").commit()
    }

    override fun setupActionBar() {
        delegate?.setupToolbar(TBOptions(
            listOf(
                TBTool(
                    TBOptions.ToolType.IconBtn,
                    R.drawable.menu_icon,
                    -1,
                    toggleNav
                )
            ),
            listOf(),
            TBTitleOptions(R.color.white, R.color.colorPrimary, "More")
        ))

    }

    /**
     * The toolbar is rebuilt on each return to this screen, since a child screen may have replaced
     * it.
     */
    override fun fragmentBecameVisible() {
        setupActionBar()
    }

    fun forwardBackPressed():Boolean {
        // Null when the container is empty, which falls through to false.
        var fragment: Fragment? =
            activity!!.supportFragmentManager.findFragmentById(R.id.topInnerFragmentContainerMore)

        if (fragment is HandledOnBackPressedListener){
            return fragment.onBackPressed()
        }
        return false
    }

}
