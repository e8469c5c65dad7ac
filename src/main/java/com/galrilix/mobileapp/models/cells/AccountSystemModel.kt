/*
 * Holds one system's account fields and binds them into a list row with a status panel. Each
 * secondary constructor maps a SystemModel or a SystemRes onto the primary constructor, which
 * fills in defaults. setupCell reuses or inflates the row, caches its child views in a
 * SystemViewHolder kept in the view tag, and fills in the name, number and open/close status. When
 * showWarnings is set, buildSystemViews rebuilds the status container from buildStatusView rows.
 * Binding with warnings on reads DGAAppState.accountDetail, so that must already hold its systems.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.ScheduleItemModel
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.TestStatusModel
import com.galrilix.mobileapp.models.ZoneModel
import com.galrilix.mobileapp.models.cells.UserAccountModel.StatusType
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.galrilix.mobileapp.models.res.SystemRes
import com.fenlavo.emoba.widgets.controls.EMTextView

import java.util.ArrayList
import java.util.Date

class AccountSystemModel : ListItemModel {

    /**
     * When built from a SystemRes this equals csNumber, since both come from csNo.
     */
    var systemNo: String
    /**
     * Shown in setupCell as "SYS# " plus this value, and used in getDropdownLabel.
     */
    var csNumber: String
    var altId: String?
    var systemDescription: String?
    var inService: Boolean?
    var outOfServiceStart: Date?
    var lastEventDate: Date?
    var lastEventUser: String?
    var testStatus: List<TestStatusModel>?
    var schedule: Map<String, ScheduleItemModel>?
    var openCloseStatus: OpenCloseStatus
    /**
     * Never null after construction: a null argument becomes an empty list.
     */
    var zones: List<ZoneModel>
    /**
     * The primary constructor always overwrites these three defaults with its required arguments.
     */
    var extendLimit = 0
    var testLimit = 0
    var showWarnings = false

    /**
     * Stored in the row's tag, so a recycled row skips the findViewById lookups.
     * statusContainerView is nullable here but setupCell unwraps it with !!, so the row layout
     * must contain that id.
     */
    inner class SystemViewHolder(v: View) {
        val txtSystemName: EMTextView = v.findViewById(R.id.txtSystemName)
        val txtSystemNo: EMTextView = v.findViewById(R.id.txtSystemNo)
        var txtArmStatus: EMTextView = v.findViewById(R.id.txtArmStatus)
        var ivArmStatus: ImageView = v.findViewById(R.id.ivArmStatus)
        var statusContainerView: LinearLayout? = v.findViewById(R.id.statusContainerView)
    }

    /**
     * Clears the container first, so a recycled row does not keep rows from an earlier binding.
     * Each status then appends a separator followed by its row, in a fixed order: warning, test,
     * schedule, out of service.
     */
    private fun buildSystemViews(context: Context, inflater: LayoutInflater, statusContainerView: LinearLayout) {
        statusContainerView.removeAllViews()

        // Any open/close state other than open, closed or notAvailable adds a warning row; unknown
        // is one such state.
        if (openCloseStatus != OpenCloseStatus.open && openCloseStatus != OpenCloseStatus.closed && openCloseStatus != OpenCloseStatus.notAvailable) {
            statusContainerView.addView(DGAUtils.buildSeparator(context))
            statusContainerView.addView(buildStatusView(context, inflater, StatusType.warning))
        }

        // A null or empty test list adds no row.
        if (testStatus != null && !testStatus!!.isEmpty()) {
            statusContainerView.addView(DGAUtils.buildSeparator(context))
            statusContainerView.addView(buildStatusView(context, inflater, StatusType.test))
        }

        val dataService = DGADataService.get(context)
        // Both the account detail and its systems list are unwrapped with !!, so this throws if
        // either is null.
        if (dataService.shouldShowExtendSchedule(DGAAppState.accountDetail?.systems!!, csNumber)) {

            val scheduleStr = DGADataService.get(context).getExtendClosingString(this)
            // An empty schedule string counts as nothing to show, so no separator or row is added.
            if (scheduleStr != "") {
                statusContainerView.addView(DGAUtils.buildSeparator(context))
                statusContainerView.addView(buildStatusView(context, inflater, StatusType.schedule, scheduleStr))
            }
        }

        // Copied into a local val so the smart cast holds; a null flag adds no out-of-service row.
        val inService = inService
        if (inService != null) {
            if (!inService!!) {
                statusContainerView.addView(DGAUtils.buildSeparator(context))
                statusContainerView.addView(buildStatusView(context, inflater, StatusType.oos))
            }
        }

        // Set back to visible because an earlier binding of this recycled row may have hidden it
        // with GONE.
        statusContainerView.visibility = View.VISIBLE

    }

    /**
     * Inflates a fresh row with a null parent each time; that parent is attached by the caller's
     * addView. messageOverride is read only by the schedule case.
     */
    private fun buildStatusView(context: Context, inflater: LayoutInflater, statusType: StatusType, messageOverride: String? = null): View {
        val tableRow = inflater.inflate(R.layout.item_system_status, null)
        val ivWarning: ImageView = tableRow.findViewById(R.id.ivWarning)
        val txtArmedStatusMsg: EMTextView = tableRow.findViewById(R.id.txtArmedStatusMsg)
        val txtTimestamp: EMTextView = tableRow.findViewById(R.id.txtTimestamp)

        when (statusType) {

            StatusType.warning -> {
                ivWarning.setImageResource(R.drawable.warning_icon)
                txtArmedStatusMsg.text = openCloseStatus.displayText()
                // Cleared first, so a null lastEventDate leaves the timestamp blank instead of
                // keeping old text.
                txtTimestamp.text = ""
                lastEventDate?.apply {
                    txtTimestamp.text = DGADateUtils.SimpleFormatter.get().getString(this)
                }
            }

            // These three cases share one tinted look: icon and message in test_color, and no
            // timestamp.
            StatusType.oos, StatusType.schedule, StatusType.test -> {
                // A resolved color value, used both as the icon tint and as the text color.
                val testColor = ContextCompat.getColor(context, R.color.test_color)

                when (statusType) {

                    StatusType.test -> {
                        ivWarning.setImageResource(R.drawable.more_bypass)
                        ivWarning.setColorFilter(testColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
                        txtArmedStatusMsg.text = "On Test"
                    }

                    StatusType.schedule -> {
                        ivWarning.setImageResource(R.drawable.schedule_icon)
                        ivWarning.setColorFilter(testColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
                        // The schedule text comes from the caller, which passes the extend-closing
                        // string.
                        txtArmedStatusMsg.text = messageOverride
                    }

                    StatusType.oos -> {
                        ivWarning.setImageResource(R.drawable.warning_icon)
                        ivWarning.setColorFilter(testColor, android.graphics.PorterDuff.Mode.SRC_ATOP)
                        txtArmedStatusMsg.text = "Out of Service"
                    }

                    else -> { }
                }
                txtArmedStatusMsg.setTextColor(testColor)
                txtTimestamp.text = ""
            }

            else -> { }
        }


        return tableRow
    }

    // constructors
    constructor(systemModel: SystemModel) : this(
            systemNo = systemModel.system_no,
            csNumber = systemModel.cs_no,
            altId = systemModel.alt_id,
            systemDescription = systemModel.descr,
            inService = systemModel.in_service,
            outOfServiceStart = DGADateUtils.dateFromString(systemModel.oos_startDate),
            lastEventDate = DGADateUtils.dateFromString(systemModel.event_date),
            lastEventUser = systemModel.ati_late_event_id,
            testStatus = systemModel.test_status,
            schedule = systemModel.current_schedule?.schedule,
            openCloseStatus = systemModel.safeOpenCloseStatus,
            zones = systemModel.zones,
            extendLimit = systemModel.extend_limit,
            testLimit = systemModel.test_limit,
            showWarnings = systemModel.show_warnings
    )

    /**
     * SystemRes has no system number or alternate id, so csNo fills both numbers and altId is
     * null. Zones start empty.
     */
    constructor(systemRes: SystemRes) : this(
            systemNo = systemRes.csNo,
            csNumber = systemRes.csNo,
            altId = null,
            systemDescription = systemRes.descr,
            // a system is in service unless an out-of-service start date is set
            inService = systemRes.oosStartDate == null,
            outOfServiceStart = DGADateUtils.dateFromString(systemRes.oosStartDate),
            lastEventDate = DGADateUtils.dateFromString(systemRes.eventDate),
            lastEventUser = systemRes.userName,
            testStatus = systemRes.testStatus,
            schedule = systemRes.schedule,
            openCloseStatus = systemRes.getSafeOpenCloseStatus(),
            zones = ArrayList<ZoneModel>(),
            extendLimit = systemRes.extend_limit,
            testLimit = systemRes.test_limit,
            showWarnings = systemRes.show_warnings
    )

    /**
     * Every other constructor delegates here. The description defaults to "", the in-service flag
     * to false and the status to unknown.
     */
    constructor(systemNo: String, csNumber: String, altId: String?, systemDescription: String? = "",
                inService: Boolean? = false, outOfServiceStart: Date? = null, lastEventDate: Date? = null,
                lastEventUser: String? = null, testStatus: List<TestStatusModel>? = null,
                schedule: Map<String, ScheduleItemModel>? = null, openCloseStatus: OpenCloseStatus? = OpenCloseStatus.unknown,
                zones: List<ZoneModel>? = ArrayList<ZoneModel>(),
                extendLimit: Int, testLimit: Int, showWarnings: Boolean) : super(R.layout.item_account_system_detail) {

        this.systemNo = systemNo
        this.csNumber = csNumber
        this.altId = altId
        this.systemDescription = systemDescription
        this.inService = inService
        this.outOfServiceStart = outOfServiceStart
        this.lastEventDate = lastEventDate
        this.lastEventUser = lastEventUser
        this.testStatus = testStatus
        this.schedule = schedule
        // Guards against an explicit null argument, so openCloseStatus is never null.
        this.openCloseStatus = openCloseStatus ?: OpenCloseStatus.unknown
        this.zones = zones ?: ArrayList<ZoneModel>()
        this.extendLimit = extendLimit
        this.testLimit = testLimit
        this.showWarnings = showWarnings
    }

    /**
     * For example, description "Main" with csNumber "123" gives "Main #123", and a null
     * description gives "#123". An empty description is not null, so it gives " #123" with a
     * leading space.
     */
    fun getDropdownLabel(): String? {
        if (systemDescription != null) {
            return "${systemDescription!!} #${csNumber}"
        } else {
            return "#${csNumber}"
        }
    }


    fun getZonesLabel() : String {
        // Zones without a description are skipped. With none left, the result is only the header
        // and its two newlines.
        return "Test Zones: \n\n" + zones.filter { it.description != null }.map { it.description }.joinToString("\n")
    }

    // interface methods
    override fun setupCell(context: Context, theView: View?, parent: ViewGroup, fragment: Fragment?): View {
        val v: View
        val holder: SystemViewHolder

        // Falls back to the detail layout if the base class left the id null, because the inflate
        // below unwraps it with !!.
        if (layoutResId == null) { this.layoutResId = R.layout.item_account_system_detail }

        // Reuses the given view only if its tag is this holder type. Any other view is replaced by
        // a new inflation that is not attached to parent.
        if (theView != null && theView.tag is SystemViewHolder) {
            v = theView
            holder = v.tag as SystemViewHolder
        } else {
        // set up new view
            val vi = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = vi.inflate(layoutResId!!, parent, false)

            holder = SystemViewHolder(v)
            v.tag = holder
        }

        // A null or empty description falls back to the fixed name "Intrusion System".
        holder.txtSystemName.text = if (systemDescription != null && systemDescription != "") { systemDescription } else { "Intrusion System" }

        holder.txtSystemNo.text = "SYS# ${csNumber}"
        holder.txtArmStatus.text = openCloseStatus.openCloseString()
        holder.txtArmStatus.setTextColor(openCloseStatus.color())
        holder.ivArmStatus.setImageResource(openCloseStatus.imageName())

        // Unknown and notAvailable states hide both the text and the icon. Other states make them
        // visible again, which undoes hiding left on a recycled row.
        if (openCloseStatus == OpenCloseStatus.unknown || openCloseStatus == OpenCloseStatus.notAvailable) {
            holder.txtArmStatus.visibility = View.GONE
            holder.ivArmStatus.visibility = View.GONE
        } else {
            if (openCloseStatus != OpenCloseStatus.notAvailable) {
                holder.txtArmStatus.visibility = View.VISIBLE
                holder.ivArmStatus.visibility = View.VISIBLE
            }
        }

        // set up status rows if warnings are shown
        if (showWarnings) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            buildSystemViews(context, inflater, holder.statusContainerView!!)
        } else {
            // With warnings off, the container is hidden but its old children stay in place. They
            // are removed only on the next bind that has warnings on.
            holder.statusContainerView!!.visibility = View.GONE
        }

        return v
    }

    companion object {
        /**
         * Keeps the input order and makes one cell per SystemModel through the SystemModel
         * constructor. An empty input gives an empty list.
         */
        fun toAccountSystemModelList(inList: List<SystemModel>) : List<AccountSystemModel> {
            val ret = ArrayList<AccountSystemModel>()
            inList.forEach { ret.add(AccountSystemModel(it)) }

            return ret
        }
    }
}
