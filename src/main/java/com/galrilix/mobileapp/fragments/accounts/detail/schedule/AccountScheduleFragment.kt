/*
 * Shows one schedule row per non-ignored system of the selected account, first from the cached
 * account detail and then from a fresh data-service load. onViewCreated binds the adapter to the
 * shared `items` list and fills it from the cache, then calls fetchData; onRefresh calls fetchData
 * with refresh set. The success callback rebuilds `items` and may place one notice header above
 * the list. Both the success and failure callbacks stop the spinner and pass null to the caller's
 * callback.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.schedule

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.cells.AccountSystemScheduleModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.dots.LoadingDotsOverlay
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

import java.util.Arrays

import kotlinx.android.synthetic.main.fragment_account_list_view.*

// SCREEN - SCHEDULE
class AccountScheduleFragment : DGABaseAccountDetailFragment(), FragmentBecameVisibleInterface {

    var adapter: BaseArrayAdapter? = null
    // The adapter holds this same list, so it is changed in place with clear and addAll; assigning
    // a new list would leave the adapter showing the old one.
    var items: MutableList<ListItemModel> = mutableListOf()

    // Holds the current notice header so it can be removed before another is added, which keeps
    // the list to at most one header.
    private var toastListViewHeader: View? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_list_view, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEventForLocation(activity, "Location: Schedule")

        ((activity as DGAActivity).activityIndicatorView as LoadingDotsOverlay).setDotColors(ContextCompat.getColor(activity!!.applicationContext, R.color.transparent_full), ContextCompat.getColor(activity!!.applicationContext, R.color.colorPrimary))

        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        adapter?.fragment = this

        listView.adapter = adapter
        txtEmptyListView.text = "No Schedules"
        listView.emptyView = txtEmptyListView

        // Cached detail fills the list at once so it is not empty while the load runs; fetchData
        // turns the spinner back on right after.
        val account = DGAAppState.accountDetail
        if (account != null) {
            if (account.systems != null) {
                swipeRefreshLayout?.isRefreshing = false

                items.clear()
                // Ignored systems are dropped by cs_no before mapping, so three systems with one
                // ignored give two rows.
                items.addAll(account.systems!!.filter{ !DGAUtils.isIgnoredSystem(it.cs_no) }.map{ AccountSystemScheduleModel(it, activity!!) })
                adapter?.notifyDataSetChanged()
            }
        }

        fetchData(null, false)
    }

    override fun onRefresh(callback: Callback) {
        fetchData(callback, true)
    }

    private fun fetchData(callback: Callback?, refresh: Boolean) {
        adapter?.notifyDataSetChanged()

        swipeRefreshLayout?.isRefreshing = true

        // The `!!` throws if no account is selected. The third callback does nothing, and
        // `refresh` is passed through unchanged.
        DGADataService.get(activity!!).getAccountDetail(DGAAppState.selectedAccount?.csNumber!!, Callback {
            if (it != null && it is AccountModel) {
                // The response can arrive after the fragment has left its activity; without this
                // check the `activity!!` calls below would throw.
                if (activity != null) {
                    items.clear()

                    val account = it
                    if (account.systems != null) {
                        items.addAll(account.systems!!.filter{ !DGAUtils.isIgnoredSystem(it.cs_no) }.map{ AccountSystemScheduleModel(it, activity!!) })
                    }

                    adapter?.notifyDataSetChanged()

                    // A notice from an earlier load goes; a system that still needs it adds it
                    // again below.
                    if (listView.headerViewsCount > 0) listView.removeHeaderView(toastListViewHeader)

                    if (account.systems != null) {
                        // This loop walks the unfiltered systems, ignored ones included. Each
                        // match calls setupListHeader, which replaces the earlier header, so with
                        // two matching systems only the second one's notice stays.
                        for (accountSystem in account.systems!!) {
                            if (activity != null) {
                                if (DGADataService.get(activity!!).shouldShowExtendSchedule(account.systems!!, accountSystem.cs_no)) {
                                    setupListHeader("SYS# ${accountSystem.cs_no}: ${DGADataService.get(activity!!).getExtendClosingString(account.systems!!.map{ AccountSystemModel(it) }.toMutableList(), accountSystem.cs_no)}")
                                }
                            }
                        }
                    }
                }
            }

            // Runs whether or not the response was an AccountModel, so the spinner always stops
            // and the caller is told.
            swipeRefreshLayout?.isRefreshing = false
            if (callback != null) {
                callback.callback(null)
            }
        }, Callback {
            // Load failure: rows already shown stay as they were.
            swipeRefreshLayout?.isRefreshing = false
            if (callback != null) { callback.callback(null) }
        }, Callback { }, refresh)
    }

    private fun setupListHeader(title: String?) {
        if (listView.headerViewsCount > 0) {
            listView.removeHeaderView(toastListViewHeader)
        }

        // Inflated without a parent; the list view lays it out once it is added as a header.
        toastListViewHeader = activity!!.layoutInflater.inflate(R.layout.widget_toast, null)

        var txtMessage = toastListViewHeader!!.findViewById(R.id.txtMessage) as EMTextView
        var container = toastListViewHeader!!.findViewById(R.id.container) as LinearLayout

        txtMessage.text = title
        // The container is set visible so the notice shows.
        container.visibility = View.VISIBLE

        listView.addHeaderView(toastListViewHeader)
    }

    override fun setupActionBar() {
        delegate?.setupToolbar(TBOptions(Arrays.asList(backToMyLocationsTool), Arrays.asList<TBTool>(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Open Close Schedule")))
    }

    // The toolbar is rebuilt each time this screen becomes visible again.
    override fun fragmentBecameVisible() {
        setupActionBar()
    }
}
