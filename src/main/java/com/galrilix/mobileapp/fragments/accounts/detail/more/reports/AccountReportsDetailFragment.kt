/*
 * Shows one account report as a list, choosing the data service request by the report type and
 * filling a row list that the adapter shares. onViewCreated builds the list, its empty view and
 * footer spinner, wires pull-to-refresh and starts the first fetch. fetchReports clears the rows,
 * sends the request, and then appends or replaces rows in the success callback. The arming and
 * irregular reports page through beforeDate, which each non-empty reply moves to its last row's
 * event date. setupActionBar rebuilds the toolbar on every resume.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ListView
import android.widget.ProgressBar
import com.baoyz.widget.PullRefreshLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.AccountReportType
import com.galrilix.mobileapp.models.res.GetArmHistoryRes
import com.galrilix.mobileapp.models.res.GetIrregularArmHistoryRes
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.InfiniteScrollListener
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import java.text.SimpleDateFormat
import java.util.Arrays
import java.util.Collections
import java.util.Date
import java.util.Locale

class AccountReportsDetailFragment : DGABaseAccountDetailFragment() {

    var adapter: BaseArrayAdapter? = null
    var progressBar: ProgressBar? = null
    /**
     * Picks which request fetchReports sends; a value outside the four handled cases sends nothing
     * and leaves the list empty.
     */
    var type: AccountReportType? = null
    /**
     * Shown as the subtitle in onViewCreated, so it has to be set before the view is created.
     */
    var toolbarTitle: String? = ""
    /**
     * Backing list handed to the adapter: it is changed in place and followed by
     * notifyDataSetChanged, so replacing it with a new list would detach it from the adapter.
     */
    var items = mutableListOf<ListItemModel>()
    /**
     * Paging cursor for the arming and irregular requests; it starts at the current time, and the
     * English locale keeps its digits and separators independent of the device language.
     */
    var beforeDate: String = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_account_more, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so this fragment's toolbar comes back whenever it returns to the
        // foreground after another screen set its own.
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {

        super.onViewCreated(view, savedInstanceState)

        val txtSubtitle = requireView().findViewById(R.id.txtSubtitle) as EMTextView
        txtSubtitle.visibility = View.VISIBLE
        txtSubtitle.setText(toolbarTitle)


        // The adapter wraps the same items instance that fetchReports fills.
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        val listView = requireView().findViewById(R.id.listView) as ListView
        listView.setAdapter(adapter)

        val txtEmptyListView = requireView().findViewById(R.id.txtEmptyListView) as EMTextView
        txtEmptyListView.setText("No Items")
        // The list shows this "No Items" text whenever the adapter holds no rows, for example in
        // demo mode.
        listView.emptyView = txtEmptyListView

        val inflater = activity!!.layoutInflater
        val footerView = inflater.inflate(R.layout.listview_footer_spinner, null)
        // Kept in a field so the date-based callbacks can hide the footer spinner once a reply or
        // failure arrives.
        progressBar = footerView.findViewById(R.id.progressBar) as ProgressBar
        listView.addFooterView(footerView)

        listView.setOnScrollListener(object : InfiniteScrollListener(30) {
            override fun onLoadMore(page: Int, totalItemsCount: Int): Boolean {

                return true
            }
        })

        // Pull-to-refresh passes true, which resets the cursor to the current time before
        // refetching.
        swipeRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                fetchReports(true)
            }

        })

        // The first load uses the cursor value set when the fragment was created.
        fetchReports()
    }

    private fun fetchReports(refresh: Boolean = false) {
        // The rows are cleared before the demo check, so demo mode always ends with an empty list
        // and sends no request.
        items.clear()
        if (!DGAAppState.inDemoMode) {

            adapter?.notifyDataSetChanged()

            if (refresh) {
                // Resetting the cursor to now makes the next request start again from the newest
                // events rather than continuing from the last page.
                beforeDate = SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.ENGLISH).format(Date())
                items.clear()
                adapter?.notifyDataSetChanged()
            }

            // Only the success callback and the first failure callback hide this indicator again.
            delegate?.showActivityIndicator()

            if (this.type == AccountReportType.ArmingHistory) {
                swipeRefreshLayout?.setRefreshing(true)
                val dataService = DGADataService.get(activity!!)
                // The non-null assertion throws if no account is selected.
                val csNumber = DGAAppState.selectedAccount?.csNumber!!
                dataService.getArmingHistory(
                    csNumber,
                    beforeDate,
                    {
                        if (it is GetArmHistoryRes) {
                            val list = it.arm_history
                            if (list != null) {
                                if (list.isNotEmpty()) {
                                    // For example, a reply of three rows moves the cursor to the
                                    // third row's event_date. An empty list leaves the cursor
                                    // unchanged and adds no rows.
                                    beforeDate = list[list.size - 1].event_date;
                                }
                                items.addAll(list);
                                adapter?.notifyDataSetChanged();
                            }
                        }

                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    }, {
                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    }, {
                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                    }
                );
            } else if (this.type == AccountReportType.IrregularOpenClose) {
                swipeRefreshLayout?.setRefreshing(true)
                val dataService = DGADataService.get(activity!!)
                val csNumber = DGAAppState.selectedAccount?.csNumber!!
                // The request is limited to this single event code; singletonList makes the code
                // list immutable.
                val codes = Collections.singletonList("I O/C");
                dataService.getEventHistory(
                    csNumber,
                    codes,
                    beforeDate,
                    {
                        if (it is GetIrregularArmHistoryRes) {
                            val list = it.arm_history
                            if (list != null) {
                                if (list.isNotEmpty()) {
                                    // Same cursor rule as the arming history: a non-empty reply
                                    // moves beforeDate to the last row's event date.
                                    beforeDate = list[list.size - 1].event_date;
                                }
                                items.addAll(list);
                                adapter?.notifyDataSetChanged();
                            }
                        }

                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    }, {
                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    }, {
                        progressBar?.visibility = View.GONE
                        swipeRefreshLayout?.setRefreshing(false)
                    }
                );
            } else if (this.type == AccountReportType.AlarmActivityDispatched || this.type == AccountReportType.AlarmActivityNoDispatch) {
                val dataService = DGADataService.get(activity!!)
                // The flag is true only for AlarmActivityDispatched and false for
                // AlarmActivityNoDispatch.
                val dispatch =
                    if (this.type == AccountReportType.AlarmActivityDispatched) true else false

                // This request sends neither the account number nor the cursor, so this report
                // does not page.
                dataService.getEventHistoryDispatchV2(
                    dispatch,
                    {
                        if (it is MutableList<*>) {
                            // The reply replaces all rows instead of appending them; the unchecked
                            // cast assumes every element is a ListItemModel.
                            items.clear()
                            items.addAll(it as MutableList<ListItemModel>)
                            adapter?.notifyDataSetChanged()
                        }
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    },
                    {
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    },
                    {
                        swipeRefreshLayout?.setRefreshing(false)
                        delegate?.hideActivityIndicator()
                    });
            }
        }
        // This runs at once, before any callback, so the cleared list is drawn while the request
        // is still in flight.
        adapter?.notifyDataSetChanged()
    }

    override fun setupActionBar() {

        val account = DGAAppState.selectedAccount
        // The alternateId is preferred over csNumber. When no account is selected, both are null
        // and the title reads "ACCT# null".
        val acctNumber = if (account?.alternateId != null) account?.alternateId else account?.csNumber

        delegate?.setupToolbar(
            TBOptions(
                Arrays.asList<TBTool>(
                    TBTool(
                        TBOptions.ToolType.IconTextBtn,
                        "Close",
                        -1,
                        object : Callback {
                            override fun callback(result: Any?) {
                                // The Close action pops this fragment and then asks the parent to
                                // rebuild its own toolbar over this one.
                                activity!!.getSupportFragmentManager().popBackStack()

                                if (parentFragmentDelegate != null) {
                                    parentFragmentDelegate?.setupActionBar()
                                }
                            }
                        }
                    )
                ),
                Arrays.asList<TBTool>(
                ),
                TBTitleOptions(
                    R.color.white,
                    R.color.colorPrimary,
                    "ACCT# " + acctNumber
                )
            )
        )
    }
}
