/*
 * Shows the selected account's name, address and arm status above a list of its systems, with a
 * footer button that opens the reports screen. Everything drawn comes from
 * DGAAppState.selectedAccount. fetchAccountDetail asks DGADataService for the account detail,
 * stores it in DGAAppState and copies its systems onto the selected account. populatedViews then
 * redraws the header and refills the systems list that the adapter shows. On resume or when the
 * fragment becomes visible, a reload runs only if pendingReload or
 * DGAAppState.pendingAccountDetailReload is set. Pull to refresh always fetches, with
 * pullToRefresh true.
 */
package com.galrilix.mobileapp.fragments.accounts.detail

import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAAppearance
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.accounts.detail.more.reports.AccountReportsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseRefreshableFragment
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions

class AccountOverviewFragment : DGABaseRefreshableFragment(), FragmentBecameVisibleInterface {

    /**
     * The adapter holds this same list instance. populatedViews clears and refills it rather than
     * replacing it, so the adapter keeps seeing the current rows.
     */
    var systems: MutableList<ListItemModel> = ArrayList()

    var adapter: BaseArrayAdapter? = null

    /**
     * When true, the next onResume or fragmentBecameVisible reloads the account detail, and
     * whichever of them runs first clears it.
     */
    var pendingReload = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_account_overview, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEventForLocation(activity, "Location: Location Overview")

        // The adapter is built before populatedViews runs, so its notifyDataSetChanged call
        // reaches a live adapter. activity!! throws if the fragment is detached.
        adapter = BaseArrayAdapter(activity!!, systems)
        adapter?.fragment = this

        val listView = requireView().findViewById<ListView>(R.id.listView)
        listView.adapter = adapter
        requireView().findViewById<ListView>(R.id.listView).addFooterView(getButtonFooterView())

        // The first draw uses whatever DGAAppState.selectedAccount already holds and does not
        // fetch.
        populatedViews()
    }

    private fun getButtonFooterView(): View {
        val view = activity!!.layoutInflater.inflate(R.layout.item_dual_button_view, null)
        val btnReports = view.findViewById<DGAButton>(R.id.btnReports)

        btnReports.setOnClickListener {
            val fragment = AccountReportsFragment()

            // The reports screen is added only when the manager finds no fragment under that tag.
            if (activity!!.supportFragmentManager.findFragmentByTag("AccountReportsFragment") == null) {
                fragment.parentFragmentDelegate = this@AccountOverviewFragment
                activity!!.supportFragmentManager.beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left,
                                R.anim.enter_from_left, R.anim.exit_to_right)
                        .replace(R.id.topFragmentContainer, fragment, "AccountReportsFragment")
                        .addToBackStack(R.id.topFragmentContainer.toString())
                        .commit()
            }
        }

        return view
    }

    override fun onResume() {
        super.onResume()

        // Unlike fragmentBecameVisible, this path resets the toolbar only when a reload happens.
        if (pendingReload || DGAAppState.pendingAccountDetailReload) {
            pendingReload = false
            // Both flags are cleared before the fetch starts, so the other lifecycle hook does not
            // start a second request.
            DGAAppState.pendingAccountDetailReload = false
            fetchAccountDetail()
            setupActionBar()
        }
    }

    private fun fetchAccountDetail(pullToRefresh: Boolean = false) {
        // The spinner starts here, and each of the three callbacks below stops it.
        swipeRefreshLayout?.setRefreshing(true)

        // Both !! operators throw if no account is selected or it has no csNumber.
        DGADataService.get(activity!!).getAccountDetail(DGAAppState.selectedAccount!!.csNumber!!,
                object : com.fenlavo.emoba.delegates.Callback {
                    override fun callback(`object`: Any?) {
                        // The cast throws if the success result is not an AccountModel. The views
                        // below are redrawn from DGAAppState.selectedAccount, given the fetched systems.
                        DGAAppState.accountDetail = `object` as AccountModel
                        DGAAppState.selectedAccount?.systems = DGAAppState.accountDetail?.getSystemsList()

                        // The answer can come after the user has left, with the views gone.
                        if (view != null) populatedViews()
                        swipeRefreshLayout?.setRefreshing(false)
                    }
                }, object : com.fenlavo.emoba.delegates.Callback {
            // The other two callbacks only stop the spinner. The header and list keep their
            // earlier content.
            override fun callback(`object`: Any?) {
                swipeRefreshLayout?.setRefreshing(false)
            }
        }, object : com.fenlavo.emoba.delegates.Callback {
            override fun callback(`object`: Any?) {
                swipeRefreshLayout?.setRefreshing(false)
            }
        }, pullToRefresh)
    }

    /**
     * Does nothing when no account is selected. requireView throws once the view is gone, which is
     * why the fetch callback checks view first.
     */
    private fun populatedViews() {
        val account = DGAAppState.selectedAccount

        if (account != null) {
            if (requireView().findViewById<EMTextView>(R.id.txtAccountName) != null) {
                requireView().findViewById<EMTextView>(R.id.txtAccountName).text = account.name
            }

            if (requireView().findViewById<EMTextView>(R.id.txtAccountAddress) != null) {
                requireView().findViewById<EMTextView>(R.id.txtAccountAddress).text = account.fullAddress
            }

            // INVISIBLE hides the lock icon but keeps its space in the layout.
            requireView().findViewById<ImageView?>(R.id.ivArmStatus)?.visibility =
                    if (account.openCloseStatus == OpenCloseStatus.notAvailable) View.INVISIBLE
                    else View.VISIBLE

            // There are three cases. notAvailable shows n/a in gray and leaves the hidden icon's
            // image as it was. An open account shows disarmed in green with the open lock. Any
            // other status shows armed in red with the closed lock.
            if (account.openCloseStatus == OpenCloseStatus.notAvailable) {
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.text = getString(R.string.n_a)
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.setTextColor(
                        ContextCompat.getColor(context!!, R.color.colorMedGray))
            } else if (account.isOpen()) {
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.text = getString(R.string.disarmed)
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.setTextColor(
                        DGAAppearance.green)
                requireView().findViewById<ImageView?>(R.id.ivArmStatus)?.setImageResource(
                        R.drawable.disarmed_lock)
            } else {
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.text = getString(R.string.armed)
                requireView().findViewById<EMTextView?>(R.id.txtArmStatus)?.setTextColor(
                        DGAAppearance.red)
                requireView().findViewById<ImageView?>(R.id.ivArmStatus)?.setImageResource(
                        R.drawable.armed_lock)
            }

            // The rows are cleared first, so a null systems list leaves the list empty rather than
            // showing an earlier account's systems.
            systems.clear()

            if (account.systems != null) {
                systems.addAll(account.systems!!)
            }

            adapter?.notifyDataSetChanged()

        }

    }

    override fun setupActionBar() {
        // alternateId is preferred when present. For example, alternateId "A12" gives "ACCT# A12",
        // while a null alternateId with csNumber "5000" gives "ACCT# 5000".
        val title = "ACCT# " + (if (DGAAppState.selectedAccount?.alternateId != null) {
            DGAAppState.selectedAccount?.alternateId
        } else DGAAppState.selectedAccount?.csNumber)

        delegate?.setupToolbar(TBOptions(listOf(backToMyLocationsTool), listOf(),
                TBTitleOptions(R.color.white, R.color.colorPrimary, title)))
    }

    //=============================================================================================================
    //------------------------------------------ FragmentBecameVisibleInterface ---------------------------------------------------
    //=============================================================================================================

    override fun fragmentBecameVisible() {
        // The toolbar is reset on every visibility change, whether or not a reload follows.
        setupActionBar()

        if (pendingReload || DGAAppState.pendingAccountDetailReload) {
            pendingReload = false
            DGAAppState.pendingAccountDetailReload = false
            fetchAccountDetail()
        }
    }

    //=============================================================================================================
    //------------------------------------------ Refreshable ---------------------------------------------------
    //=============================================================================================================

    override fun onRefresh(callback: com.fenlavo.emoba.delegates.Callback) {
        // Pull to refresh runs the same fetch as a reload, but passes pullToRefresh true through
        // to getAccountDetail.
        fetchAccountDetail(true)
    }

}
