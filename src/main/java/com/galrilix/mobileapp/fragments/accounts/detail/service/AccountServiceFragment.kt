/*
 * Shows the selected account's service tickets in a list, with an empty-state message and a
 * toolbar button that opens a screen for adding a ticket. onViewCreated fills items through
 * fetchData and then binds an adapter built over that list. fetchData either builds three fixed
 * tickets in demo mode or asks DGADataService for tickets and refills items in its callback.
 * Pull-to-refresh calls fetchData again. Back presses go first to whatever fragment sits in
 * topFragmentContainer.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.service

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.addingTimeInterval
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.cells.ServiceTicketModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import java.util.Arrays
import java.util.Date

class AccountServiceFragment : DGABaseAccountDetailFragment(), FragmentBecameVisibleInterface, HandledOnBackPressedListener {

    override fun onBackPressed(): Boolean? {
        return this.handleBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_list_view, container, false)
    }

    /**
     * Shared list that fetchData clears and refills and that the adapter is built from; it is only
     * changed in place and never reassigned.
     */
    var items = mutableListOf<ListItemModel>()
    /**
     * Null until onViewCreated creates it, which happens after the first fetchData call, hence the
     * safe call in the fetch callback.
     */
    var adapter: BaseArrayAdapter? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEventForLocation(activity, "Location: Service")

        val selectedAccount = DGAAppState.selectedAccount
        if (selectedAccount != null) {
            view.findViewById<EMTextView>(R.id.txtAccountNameTitle).text = selectedAccount.name
        }

        // In demo mode items is already filled here, before the adapter exists, so the first
        // display needs no notifyDataSetChanged.
        fetchData()

        adapter = BaseArrayAdapter(activity!!.getApplicationContext(), items)
        view.findViewById<ListView>(R.id.listView).adapter = adapter
        view.findViewById<EMTextView>(R.id.txtEmptyListView).text = "There are no tickets in the last 90 days.\nTap \"+\" to create a service ticket"
        // When items is empty, the ListView shows this text view instead of rows.
        view.findViewById<ListView>(R.id.listView).emptyView = view.findViewById<EMTextView>(R.id.txtEmptyListView)
    }

    fun fetchData() {
        // Demo mode fills items synchronously and does not touch the refresh indicator.
        if (DGAAppState.inDemoMode) {
            // Demo service tickets; time intervals are in seconds before now
            items.clear()
            var m = ServiceTicketModel()
            m.customerId = 127564
            m.ticketId = 763412
            m.ticketNumber = 867432
            // Each ticket's createdDate offset reaches further back than its updateDate offset,
            // for example -518400 against -432000, so creation comes before the last update;
            // createdDate is stored as a string and updateDate as a Date.
            m.createdDate = DGADateUtils.stringFromDate(Date().addingTimeInterval(-518400)!!)
            m.updateDate = Date().addingTimeInterval(-432000)
            m.problem = "Network Trouble"
            m.status = "S"
            items.add(m)
            m = ServiceTicketModel()
            m.customerId = 127564
            m.ticketId = 763416
            m.ticketNumber = 867435
            m.createdDate = DGADateUtils.stringFromDate(Date().addingTimeInterval(-691200)!!)
            m.updateDate = Date().addingTimeInterval(-604800)
            m.problem = "System Trouble"
            m.status = "IP"
            items.add(m)
            m = ServiceTicketModel()
            m.customerId = 127564
            m.ticketId = 763418
            m.ticketNumber = 867438
            m.createdDate = DGADateUtils.stringFromDate(Date().addingTimeInterval(-1036800)!!)
            m.updateDate = Date().addingTimeInterval(-777600)
            m.problem = "Network Trouble"
            m.status = "R"
            m.resolution = "Network cable was replaced."
            items.add(m)
        }
        else {
            swipeRefreshLayout?.setRefreshing(true)
            // The !! throws if no account is selected or it has no csNumber. The first callback
            // receives the result, and the second and third both stop the refresh indicator, so it
            // stops on either of those outcomes.
            DGADataService.get(activity!!).getServiceTickets(DGAAppState.selectedAccount?.csNumber!!, Callback {
                // A null result leaves items empty after the clear, which brings up the empty-list
                // text.
                val tickets = it as MutableList<ListItemModel>?
                items.clear()
                if (tickets != null)
                    items.addAll(tickets)
                adapter?.notifyDataSetChanged()
            }, Callback {
                swipeRefreshLayout?.setRefreshing(false)
            }, Callback {
                swipeRefreshLayout?.setRefreshing(false)
            })
        }
    }

    override fun setupActionBar() {
        // The left side holds the tool that returns to the accounts list, and the right side holds
        // the add button.
        delegate?.setupToolbar(TBOptions(
                Arrays.asList(backToMyLocationsTool),
                Arrays.asList(
                        TBTool(TBOptions.ToolType.IconBtn, R.drawable.nav_add_icon, -1, Callback {
                            val fragment = AccountServiceAddFragment()

                            // Inside the lambda this is the fragment, so the add screen can
                            // rebuild this toolbar on back and can hand a toast back through
                            // setPendingToastForParent.
                            fragment.parentFragmentDelegate = this
                            activity!!.supportFragmentManager.beginTransaction()
                                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                    .replace(R.id.topFragmentContainer, fragment)
                                    .addToBackStack(R.id.topFragmentContainer.toString())
                                    .commit()
                        })
                ),
                TBTitleOptions(R.color.white, R.color.colorPrimary, "Service")
        ))
    }

    /**
     * Restores this page's toolbar tools and title whenever the page becomes visible.
     */
    override fun fragmentBecameVisible() {
        setupActionBar()
    }

    /**
     * Gives the fragment currently in topFragmentContainer the first chance at the back press.
     * False tells the caller that nothing consumed it here, unlike the base class, which always
     * pops the back stack.
     */
    override fun handleBackPressed(): Boolean {
        val detailFragment = activity!!.supportFragmentManager.findFragmentById(R.id.topFragmentContainer)
        if (detailFragment != null && detailFragment is HandledOnBackPressedListener) {
            return detailFragment.onBackPressed()
        }
        return false
    }

    /**
     * The callback is not used; fetchData's own callbacks turn off the refresh indicator instead.
     */
    override fun onRefresh(callback: Callback) {
        fetchData()
    }
}
