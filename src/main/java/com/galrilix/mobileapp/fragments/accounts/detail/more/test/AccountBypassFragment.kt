/*
 * Lists the current tests on the selected account and offers an add button that opens a form for
 * placing a new test. fetchData refills the items list in place and notifies the adapter. It runs
 * on view creation, on pull-to-refresh, and on resume when pendingReload is set. In demo mode it
 * loads local test data; otherwise it requests test status by the account's csNumber. When a live
 * result is non-empty, it swaps in a fresh pair of header views above the list. The add button
 * opens AccountPlaceTestFragment only when some system on the account has a non-zero test limit.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.cells.TestModel
import com.galrilix.mobileapp.models.res.TestStatusRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import kotlinx.android.synthetic.main.fragment_account_more.*

class AccountBypassFragment : DGABaseAccountDetailFragment(), FragmentBecameVisibleInterface {
    var adapter: BaseArrayAdapter? = null
    var toastListViewHeader: View? = null
    var headerMsgView: View? = null
    // The adapter holds this same list instance, so fetchData must clear and refill it rather than
    // assign a new list, or the adapter would keep showing the old rows.
    var items: MutableList<ListItemModel> = arrayListOf()
    // When true, the next onResume clears the flag and fetches again.
    var pendingReload = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_account_more, container, false)
    }

    override fun onResume() {
        super.onResume()

        if (pendingReload) {
            pendingReload = false
            fetchData()
        }
    }

    override fun onPause() {
        super.onPause()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEventForLocation(activity, "Location: Test Status")

        // Setup List View
        txtEmptyListView.text = "There are currently no active tests. \nTap \"+\" to add a test"
        // The list shows the hint text instead of rows whenever the adapter is empty.
        listView.emptyView = txtEmptyListView
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        adapter?.fragment = this
        listView.adapter = adapter

        fetchData()
    }

    override fun onRefresh(callback: Callback) {
        fetchData()
    }

    override fun fragmentBecameVisible() {

    }

    fun fetchData() {
        if (DGAAppState.inDemoMode) {
            // In demo mode no spinner is shown. Non-null data replaces every row, and null data
            // leaves the list unchanged.
            DGADataService.get(activity!!).getCurrentTests(Callback { data ->
                if (data != null) {
                    items.clear()
                    items.addAll(data as MutableList<ListItemModel>)
                    adapter?.notifyDataSetChanged()
                }
            })
        } else {
            // The spinner started here is stopped by either the success callback or the failure
            // callback.
            swipeRefreshLayout?.isRefreshing = true

            if (activity == null) return

            // With no csNumber on the selected account, no request is made.
            if (DGAAppState.selectedAccount?.csNumber != null) {
                DGADataService.get(activity!!).getTestStatus(DGAAppState.selectedAccount?.csNumber!!, Callback { data ->
                    swipeRefreshLayout?.isRefreshing = false

                    if (data != null) {
                        items.clear()
                        // Each value in the response is a map of String to TestStatusRes. Non-null
                        // values are expanded by TestModel.toTestModelList and their rows are
                        // appended in turn, so two keys holding one test each give two rows. The
                        // keys themselves are not used.
                        for ((key, value) in (data as Map<*, *>)) {
                            if (value == null) continue
                            items.addAll(TestModel.toTestModelList(value as Map<String, TestStatusRes>))
                        }

                        // Headers are only added for a non-empty result. An empty result leaves
                        // any earlier headers as they were.
                        if (items.size > 0) {
                            setupListHeader("Current Test")
                        }

                        adapter?.notifyDataSetChanged()
                    }
                }, Callback {
                    swipeRefreshLayout?.isRefreshing = false
                }, Callback {
                })
            }
        }

    }


    private fun setupListHeader(title: String) {
        // The view may already be gone when the response arrives, so the headers are skipped in
        // that case.
        if (listView == null) return

        // Dynamic Msg
        if (listView.headerViewsCount > 0) {
            listView.removeHeaderView(toastListViewHeader)
            listView.removeHeaderView(headerMsgView)
        }

        // Toast
        toastListViewHeader = activity!!.layoutInflater.inflate(R.layout.widget_toast, null)
        val txtMessage = toastListViewHeader!!.findViewById<EMTextView>(R.id.txtMessage)
        val ivIcon = toastListViewHeader!!.findViewById<ImageView>(R.id.ivIcon)
        val container = toastListViewHeader!!.findViewById<LinearLayout>(R.id.container)

        txtMessage.text = title
        container.visibility = View.VISIBLE
        // The toast strip shows only the title text, with its icon hidden.
        ivIcon.visibility = View.GONE

        listView.addHeaderView(toastListViewHeader)


        headerMsgView = activity!!.layoutInflater.inflate(R.layout.listview_header_bypass, null)
        listView.addHeaderView(headerMsgView)
    }

    override fun setupActionBar() {
        val toolbarItemsRight = mutableListOf<TBTool>()
        toolbarItemsRight.add(TBTool(TBOptions.ToolType.IconBtn, R.drawable.nav_add_icon, -1, Callback {
            if (DGAAppState.selectedAccount?.systems != null) {
                for (system in DGAAppState.selectedAccount?.systems!!) {
                    // The first system with a non-zero limit opens the form and ends the callback.
                    // For example, limits [0, 3] open it on the second system. If every limit is 0
                    // an error modal appears, and if systems is null nothing happens.
                    if (system.testLimit != 0) {
                        showDetailFragment(AccountPlaceTestFragment(), this@AccountBypassFragment, R.id.topInnerFragmentContainerMore)
                        return@Callback
                    }
                }

                // Show an error if no system allows tests
                DGAUtils.showModal(activity!!, "Error", "No system found in account that allows tests.")
            }
        }))

        // The left tool, backToMyLocationsTool, comes from the base fragment, and the add button
        // is the only right-side tool.
        delegate?.setupToolbar(TBOptions(
                listOf(backToMyLocationsTool),
                toolbarItemsRight,
                TBTitleOptions(R.color.white, R.color.colorPrimary, "Test Status")
        ));
    }
}
