/*
 * A list-cell model for one customer account: it holds the account's address, contact and status
 * fields and renders them into a reused row through a view holder. setupCell fills in the number,
 * name and address. It picks an armed, disarmed or N/A badge from the account status and isOpen,
 * then rebuilds the per-system status rows in buildSystemViews, which gets each row's icon and
 * text from buildStatusView. Tapping the row stores this model as the selected account, loads
 * account detail by csNumber, replaces systems with the loaded list and asks the delegate to show
 * the detail fragment.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.graphics.PorterDuff
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAAppearance
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountDetailFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.AccountModel
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.AccountStatus
import com.galrilix.mobileapp.models.enums.LocationType
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView

class UserAccountModel(
        var accountId: String?,
        var name: String?,
        var address1: String?,
        var address2: String? = "",
        var city: String?,
        var state: String?,
        var zipCode: String?,
        var phone1: String?,
        var active: Boolean? = true,
        var accountStatus: AccountStatus? = AccountStatus.active,
        var locationType: LocationType? = LocationType.commercial,
        var csNumber: String?,
        var authId: String?, var alternateId: String?,
        var openCloseStatus: OpenCloseStatus? = OpenCloseStatus.unknown,
        var systems: List<AccountSystemModel>?,
        var permissions: Map<String, Boolean>?,
        var delegate: DGABaseFragment.FragmentDelegate?) : ListItemModel(R.layout.item_account) {

    /**
     * address2 is appended after a space whenever it is non-null, so the default empty string
     * still adds a space, e.g. "1 Main St", "", "Springfield", "IL", "62701" gives "1 Main St
     * ,\nSpringfield, IL 62701".
     */
    val fullAddress: String?
        get() = address1 + (if (address2 != null) " " + address2 else "") + ",\n" + city + ", " + state + " " + zipCode

    /**
     * Prefers alternateId, then accountId, and falls back to an empty string so the result is
     * never null.
     */
    fun altIdOrId(): String {
        return if (alternateId != null) alternateId!! else if (accountId != null) accountId!! else ""
    }

    /**
     * With a systems list, ignored systems and systems whose status is unknown are dropped, and
     * the account counts as open if any remaining system is open. A list where every system is
     * unknown or ignored therefore yields false (armed). Without a list, the account's own status
     * decides, and a null status counts as open.
     */
    fun isOpen(): Boolean {
        if (systems != null) {
            val systemsList = systems!!.filter { !DGAUtils.isIgnoredSystem(it.csNumber) && it.openCloseStatus != OpenCloseStatus.unknown }
            val openSystems = systemsList.filter { it.openCloseStatus.isOpen() }
            return openSystems.isNotEmpty()
        }

        return if (openCloseStatus != null) openCloseStatus!!.isOpen() else true
    }

    /**
     * Reuses convertView only when its tag is an AccountViewHolder; otherwise it inflates
     * layoutResId and stores a new holder in the tag, so later binds skip the view lookups.
     */
    override fun setupCell(context: Context, convertView: View?, parent: ViewGroup, fragment: Fragment?): View {
        var view = convertView
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val holder: AccountViewHolder
        if (view != null && view.tag is AccountViewHolder) {
            holder = view.tag as AccountViewHolder
        } else {
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = AccountViewHolder(view)
            view!!.tag = holder
        }

        holder.txtActNo!!.text = "ACCT# " + accountId
        holder.txtActName!!.text = name
        holder.txtActAddress!!.text = fullAddress

        // For notAvailable the lock icon is hidden and the text reads a gray N/A; isOpen is not
        // consulted in that case.
        holder.ivArmStatus?.visibility = if (openCloseStatus == OpenCloseStatus.notAvailable) View.GONE else View.VISIBLE

        if (openCloseStatus == OpenCloseStatus.notAvailable) {
            holder.txtArmStatus?.text = "N/A"
            holder.txtArmStatus?.setTextColor(ContextCompat.getColor(context, R.color.colorMedGray))
        } else {

            // Armed means isOpen returned false, e.g. every counted system reports a closed
            // status.
            if (!isOpen()) {
                holder.txtArmStatus!!.text = "ARMED"
                holder.txtArmStatus!!.setTextColor(DGAAppearance.red)
                holder.ivArmStatus!!.setImageResource(R.drawable.armed_lock)
            } else {
                holder.txtArmStatus!!.text = "DISARMED"
                holder.txtArmStatus!!.setTextColor(DGAAppearance.green)
                holder.ivArmStatus!!.setImageResource(R.drawable.disarmed_lock)
            }

        }

        // The container is cleared inside buildSystemViews first, so a recycled row never keeps
        // status rows from the account it showed before.
        buildSystemViews(context, inflater, holder.statusContainerView!!, systems)

        // The listener is set again on every bind, so a recycled view always opens the account it
        // currently shows.
        view.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                DGAAppState.selectedAccount = this@UserAccountModel

                DGAUtils.logMixpanelEventForLocation(delegate?.activity!!, "My Locations: Location Selected")

                delegate?.showActivityIndicator()
                // csNumber must be non-null here. On success the result is cast to AccountModel
                // and stored as the app-wide detail, and this model's systems are overwritten, so
                // later binds and isOpen use the fetched list. The indicator is hidden before
                // navigation. The failure callback only hides the indicator, and the third
                // callback does nothing.
                DGADataService.get(context).getAccountDetail(csNumber!!, Callback { o ->
                    val am = o as AccountModel
                    DGAAppState.accountDetail = am
                    systems = am.getSystemsList()
                    delegate?.hideActivityIndicator()
                    val fragment = AccountDetailFragment()
                    delegate?.requestFragmentChange(fragment, DGABaseFragment.TransitionType.SlideFromRight)
                }, Callback { delegate?.hideActivityIndicator() }, Callback { })
            }
        })

        return view
    }

    /**
     * Builds in three passes. The first adds one wrapper per non-ignored system, even an empty
     * one. It adds a warning row only for statuses other than open, closed, unknown and
     * notAvailable, and only for the first system with each such status; two systems sharing one
     * alarm status give one warning row. The second pass adds at most one "On Test" row, for the
     * first system with a non-empty testStatus. The third adds at most one "Closing extended" row.
     */
    private fun buildSystemViews(context: Context, inflater: LayoutInflater, statusContainerView: LinearLayout, systemList: List<AccountSystemModel>?) {
        statusContainerView.removeAllViews()

        if (systemList != null) {
            // Alarm Status
            val systems = systemList.filter { !DGAUtils.isIgnoredSystem(it.csNumber) }
            val addedAlarmStates = mutableListOf<OpenCloseStatus?>()

            for (sys in systems) {
                val systemView = inflater.inflate(R.layout.item_account_system, null) as LinearLayout
                systemView.removeAllViews()

                if (sys.openCloseStatus != OpenCloseStatus.open &&
                        sys.openCloseStatus != OpenCloseStatus.closed &&
                        sys.openCloseStatus != OpenCloseStatus.unknown &&
                        sys.openCloseStatus != OpenCloseStatus.notAvailable &&
                        !addedAlarmStates.contains(sys.openCloseStatus)) {
                    systemView.addView(DGAUtils.buildSeparator(context))
                    systemView.addView(buildStatusView(context, inflater, StatusType.warning, sys))
                    addedAlarmStates.add(sys.openCloseStatus)
                }

                statusContainerView.addView(systemView)
            }

            // Test mode
            for (sys in systems) {
                val systemView = inflater.inflate(R.layout.item_account_system, null) as LinearLayout
                systemView.removeAllViews()
                if (sys.testStatus != null && sys.testStatus!!.isNotEmpty()) {
                    systemView.addView(DGAUtils.buildSeparator(context))
                    systemView.addView(buildStatusView(context, inflater, StatusType.test, null))
                    statusContainerView.addView(systemView)
                    break
                }
            }

            // Extended closing
            for (sys in systems) {
                val systemView = inflater.inflate(R.layout.item_account_system, null) as LinearLayout
                systemView.removeAllViews()
                // This check reads this.systems and csNumber rather than sys, so its result is the
                // same on every pass; either the first iteration adds the row and breaks, or no
                // iteration does.
                if (DGADataService.get(context).shouldShowExtendClosing(this.systems!!, csNumber!!)) {
                    systemView.addView(DGAUtils.buildSeparator(context))
                    systemView.addView(buildStatusView(context, inflater, StatusType.schedule, null, "Closing extended"))
                    statusContainerView.addView(systemView)
                    break
                }
            }
        }
    }

    /**
     * Inflates a fresh status row with its timestamp hidden. Warning rows show the system status's
     * display text. Test and schedule rows tint both icon and text with test_color, and schedule
     * rows take their text from messageOverride.
     */
    private fun buildStatusView(context: Context, inflater: LayoutInflater, statusType: StatusType, system: AccountSystemModel?, messageOverride: String? = null): View {
        var view = inflater.inflate(R.layout.item_system_status, null)
        val ivWarning = view.findViewById<ImageView>(R.id.ivWarning)
        val txtArmedStatusMsg = view.findViewById<EMTextView>(R.id.txtArmedStatusMsg)
        val txtTimestamp = view.findViewById<EMTextView>(R.id.txtTimestamp)
        txtTimestamp.visibility = View.GONE

        when (statusType) {
            // These types leave the inflated layout unchanged.
            UserAccountModel.StatusType.oos,
            UserAccountModel.StatusType.info -> {}
            UserAccountModel.StatusType.warning -> {
                ivWarning.setImageResource(R.drawable.warning_icon)
                txtArmedStatusMsg.text = system?.openCloseStatus?.displayText()
            }
            UserAccountModel.StatusType.test -> {
                var testColor = ContextCompat.getColor(context, R.color.test_color)
                ivWarning.setImageResource(R.drawable.more_bypass)
                ivWarning.setColorFilter(testColor!!, PorterDuff.Mode.SRC_ATOP)
                txtArmedStatusMsg.text = "On Test"
                txtArmedStatusMsg.setTextColor(testColor!!)
            }
            UserAccountModel.StatusType.schedule -> {
                var testColor = ContextCompat.getColor(context, R.color.test_color)
                ivWarning.setImageResource(R.drawable.schedule_icon)
                ivWarning.setColorFilter(testColor!!, PorterDuff.Mode.SRC_ATOP)
                txtArmedStatusMsg.text = messageOverride
                txtArmedStatusMsg.setTextColor(testColor!!)
            }
        }

        return view
    }

    /**
     * Chooses which icon, colour and text buildStatusView applies to a status row.
     */
    enum class StatusType {
        warning,
        test,
        info,
        schedule,
        oos
    }

    /**
     * Caches the row's child views once per inflated layout; setupCell stores it in the view tag
     * and reads it back on reuse.
     */
    inner class AccountViewHolder(v: View) {
        var txtActNo: EMTextView? = v.findViewById<EMTextView>(R.id.txtActNo)
        var txtActName: EMTextView? = v.findViewById<EMTextView>(R.id.txtActName)
        var txtActAddress: EMTextView? = v.findViewById<EMTextView>(R.id.txtActAddress)
        var txtArmStatus: EMTextView? = v.findViewById(R.id.txtArmStatus)
        var ivArmStatus: ImageView? = v.findViewById(R.id.ivArmStatus)
        var statusContainerView: LinearLayout? = v.findViewById(R.id.statusContainerView)
    }
}
