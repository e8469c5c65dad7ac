/*
 * Shows a fixed list of four account report kinds and opens the chosen kind in a detail fragment.
 * The report models are built locally, with no fetch, and pull-to-refresh is turned off. A tap
 * copies the tapped model's type and header title into a new AccountReportsDetailFragment, puts it
 * in the top container on the back stack, and logs the choice. onResume rebuilds the toolbar each
 * time, so this screen's Close button and account-number title come back after the detail is
 * popped.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more.reports

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.cells.AccountReportModel
import com.galrilix.mobileapp.models.enums.AccountReportType
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import kotlinx.android.synthetic.main.fragment_account_more.*
import org.json.JSONObject

class AccountReportsFragment : DGABaseAccountDetailFragment() {
    var adapter: BaseArrayAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return  inflater.inflate(R.layout.fragment_account_more, container, false)
    }

    override fun onResume() {
        super.onResume()

        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEventForLocation(activity, "Location Overview: System Activity")

        txtSubtitle.visibility = View.VISIBLE
        txtSubtitle.text = "System Activity"

        // Setup List View
        val reports = arrayOf<ListItemModel>(
                AccountReportModel("Arming History", "Arming History", R.drawable.reports_open_close, AccountReportType.ArmingHistory),
                AccountReportModel("Irregular Open/Close", "Irregular Open/Close", R.drawable.reports_irregular, AccountReportType.IrregularOpenClose),
                AccountReportModel("Alarm Activity Dispatched", "Alarm Activity - Dispatched", R.drawable.reports_dispatched, AccountReportType.AlarmActivityDispatched),
                AccountReportModel("Alarm Activity No Dispatch", "Alarm Activity - No Dispatch", R.drawable.reports_no_disptach, AccountReportType.AlarmActivityNoDispatch)
        )
        // The click handler reads this list by the clicked position, so rows map to models in the
        // order they are declared above.
        val items = arrayListOf(*reports)
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        listView.adapter = adapter
        listView.setOnItemClickListener { parent, view1, position, id ->
            val item = items[position]
            val fragment = AccountReportsDetailFragment()
            // The cast holds because every entry above is an AccountReportModel; for example,
            // position 2 yields type AlarmActivityDispatched.
            fragment.type = (item as AccountReportModel).type
            fragment.toolbarTitle = item.headerTitle
            val fm = activity!!.supportFragmentManager
            // Because the transaction is added to the back stack, Back or Close pops the detail
            // and returns here. The last two animations play in reverse order on that pop.
            fm.beginTransaction()
                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                    .replace(R.id.topFragmentContainer, fragment)
                    .addToBackStack(R.id.topFragmentContainer.toString())
                    .commit()

            // The tapped model's label is sent as report_type with the selection event.
            val props = JSONObject()
            props.put("report_type", item.label)
            DGAUtils.logMixpanelEventForLocation(activity, "Location Overview: System Activity: Report Selected", props)
        }

        swipeRefreshLayout?.isEnabled = false
    }

    override fun setupActionBar() {
        // Uses alternateId when it is set and falls back to csNumber. Kotlin string concatenation
        // renders a null number as the text "null" in the title.
        var acctNumber: String? = null
        if (DGAAppState.selectedAccount?.alternateId != null) {
            acctNumber = DGAAppState.selectedAccount?.alternateId
        } else {
            acctNumber = DGAAppState.selectedAccount?.csNumber
        }

        // Sets one left Close tool and no right tools. Close pops this fragment off the activity
        // back stack, then asks the parent to rebuild its own toolbar in place of this one.
        delegate?.setupToolbar(TBOptions(
                listOf(
                        TBTool(TBOptions.ToolType.IconTextBtn, "Close", -1, Callback {
                            // Close button
                            activity!!.supportFragmentManager.popBackStack()
                            parentFragmentDelegate?.setupActionBar()
                        })
                ),
                listOf(),
                TBTitleOptions(R.color.white, R.color.colorPrimary, "ACCT# " + acctNumber)
        ));
    }
}
