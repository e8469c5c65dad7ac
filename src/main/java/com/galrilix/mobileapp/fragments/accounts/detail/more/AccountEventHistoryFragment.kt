/*
 * Shows the selected account's arming event history as a list that loads older pages as the user
 * scrolls. beforeDate is the paging cursor: it starts at the current time, and after each page it
 * is set to the event_date of that page's last event, so the next request asks only for earlier
 * events. items is the same list the adapter displays, so every change to it is followed by
 * notifyDataSetChanged. Pulling to refresh clears the list, resets the cursor to now and loads
 * again.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.cells.ArmingHistoryModel
import com.galrilix.mobileapp.models.res.GetArmHistoryRes
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Date
import java.util.Locale

class AccountEventHistoryFragment : DGABaseAccountDetailFragment() {


    var items: MutableList<ArmingHistoryModel> = mutableListOf()
    /**
     * It is written as "yyyy-MM-dd HH:mm:ss" in Locale.ENGLISH, and it is sent with each request
     * as the upper time bound.
     */
    var beforeDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
    var adapter: BaseArrayAdapter? = null
    var progressBar: ProgressBar? = null
    /**
     * An empty string means no service-type filter.
     */
    var serviceType: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_event_history, container, false)
    }

    override fun onResume() {
        super.onResume()
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        requireView().findViewById<ListView>(R.id.listViewEH).adapter = adapter
        requireView().findViewById<ListView>(R.id.listViewEH).emptyView = requireView().findViewById<EMTextView>(R.id.emptyListViewText)

        // Scrolling list
        val footerView = activity!!.layoutInflater.inflate(R.layout.listview_footer_spinner, null)
        progressBar = footerView.findViewById(R.id.progressBar)
        requireView().findViewById<ListView>(R.id.listViewEH).addFooterView(footerView)
        // Each load-more call fetches the next page using the current beforeDate and serviceType.
        requireView().findViewById<ListView>(R.id.listViewEH).setOnScrollListener(object: InfiniteScrollListener(30) {
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {
                fetchAccountHistory()
                return true
            }
        })

        // Refresh
        swipeRefreshLayout?.setOnRefreshListener { updateServiceTypeAndRefresh(serviceType) }

        // Fetch/display data
        swipeRefreshLayout?.isRefreshing = true
        // The first page starts from the cursor set when the fragment was created.
        fetchAccountHistory()
    }

    /**
     * The refresh listener passes in the current serviceType, so the filter is kept. Clearing
     * items and resetting the cursor makes the next fetch start again from the newest events.
     */
    private fun updateServiceTypeAndRefresh(abbr: String) {
        serviceType = abbr
        items.clear()
        adapter?.notifyDataSetChanged()
        beforeDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
        fetchAccountHistory()
    }

    private fun fetchAccountHistory() {
        swipeRefreshLayout?.isRefreshing = true
        // If no filter is set, an empty list is sent.
        var serviceTypes: MutableList<String> = mutableListOf()
        if (serviceType != "") {
            serviceTypes = mutableListOf(serviceType)
        }
        // The !! throws if there is no selected account or its csNumber is null.
        DGADataService.get(activity!!).getEventHistory(DGAAppState.selectedAccount?.csNumber!!, serviceTypes, beforeDate, successCallback = { res ->
            if (res != null) {
                val response = res as GetArmHistoryRes
                val history = response.arm_history
                // Next page starts before the oldest event received
                if (history.isNotEmpty()) {
                    // For example, if a page returns three events, the third one's event_date
                    // becomes the cursor. An empty page leaves the cursor unchanged.
                    beforeDate = history[history.size - 1].event_date
                }
                // Each page is appended after the earlier ones, never merged or deduplicated.
                items.addAll(history)
                adapter?.notifyDataSetChanged()
                swipeRefreshLayout?.isRefreshing = false
            }
        }, failureCallback = { progressBar?.visibility = View.GONE; swipeRefreshLayout?.isRefreshing = false })
    }

    /**
     * Sets a toolbar with a Cancel button on the left, no right-side tools, and the title "Event
     * History". Cancel pops this screen off the back stack and asks the parent delegate to restore
     * its own toolbar.
     */
    override fun setupActionBar() {
        delegate?.setupToolbar(TBOptions(Arrays.asList(TBTool(TBOptions.ToolType.IconTextBtn, "Cancel", -1, {
            activity!!.supportFragmentManager.popBackStack()
            parentFragmentDelegate?.setupActionBar()
        }))
                ,
                Arrays.asList(),
                TBTitleOptions(R.color.white, R.color.colorPrimary, "Event History")))
    }
}
