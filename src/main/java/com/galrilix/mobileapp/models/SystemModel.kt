/*
 * Holds one monitored system that Gson fills from the JSON keys named in each SerializedName, and
 * draws it as a list row. setupCell inflates a row or reuses one, keeps its child views in a
 * SystemViewHolder stored in the view's tag, and then fills in the name, the number, the change
 * timestamp and the arm state. The row's arm state comes from looking up alarm_status in
 * OpenCloseStatus, while safeOpenCloseStatus looks up open_close_status instead. getZonesLabel
 * builds a text label from the zone descriptions.
 */
package com.galrilix.mobileapp.models

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.google.gson.annotations.SerializedName

class SystemModel(
    @SerializedName("timer_frequency") var timer_frequency: String,
    @SerializedName("acceptable_timer") var acceptable_timer: String,
    @SerializedName("fail_instructions") var fail_instructions: String,
    @SerializedName("system_type") var system_type: String,
    @SerializedName("dispatch_instructions") var dispatch_instructions: String,
    @SerializedName("oos") var oos: Any,
    @SerializedName("in_service") var in_service: Boolean,
    @SerializedName("panel_phone") var panel_phone: String,
    @SerializedName("active_date") var active_date: String,
    @SerializedName("mailfreq_id") var mailfreq_id: String,
    @SerializedName("ati_hours") var ati_hours: String,
    @SerializedName("ati_option") var ati_option: String,
    @SerializedName("ati_late_event_id") var ati_late_event_id: String,
    @SerializedName("cs_no") var cs_no: String,
    @SerializedName("descr") var descr: String,
    @SerializedName("system_no") var system_no: String,
    @SerializedName("oos_startDate") var oos_startDate: String,
    @SerializedName("event_date") var event_date: String,
    @SerializedName("change_date") var change_date: String,
    @SerializedName("alt_id") var alt_id: String,
    @SerializedName("zones") var zones: List<ZoneModel>? = null,
    @SerializedName("options") var options: SystemOptions,
    @SerializedName("alarm_status") var alarm_status: String,
    @SerializedName("test_status") var test_status: List<TestStatusModel>,
    @SerializedName("test_zones") var test_zones: List<String>,
    @SerializedName("open_close_status") var open_close_status: String?,
    @SerializedName("current_schedule") var current_schedule: CurrentScheduleModel? = null,
    @SerializedName("extend_limit") var extend_limit: Int,
    @SerializedName("test_limit") var test_limit: Int,
    @SerializedName("show_warnings") var show_warnings: Boolean
) : ListItemModel(R.layout.item_account_system_detail) {

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {

        // layoutResId comes from ListItemModel and can be null, so the row layout is set again
        // before it is force-unwrapped during inflation.
        if (layoutResId == null) {
            layoutResId = R.layout.item_account_system_detail
        }

        var v = view
        val holder: SystemViewHolder

        // A null view means nothing can be reused, so the row is inflated and its holder is stored
        // in the tag. A non-null view is expected to carry a SystemViewHolder in its tag, or the
        // cast fails.
        if (v == null) {
            val inflater: LayoutInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            v = inflater.inflate(layoutResId!!, parent, false)
            holder = SystemViewHolder(v)
            v.tag = holder
        } else {
            holder = view!!.tag as SystemViewHolder
        }

        holder.txtSystemName.text = descr

        holder.txtSystemNo.text = "SYS# $cs_no"

        holder.statusContainerView.visibility = View.GONE

        holder.statusContainerView.visibility = View.VISIBLE
        val date = DGADateUtils.dateFromString(change_date)
        // If change_date does not parse, txtTimestamp is emptied, so a recycled row drops its old
        // time.
        holder.txtTimestamp?.text = if (date != null) DGADateUtils.SimpleFormatter.get().getString(date) else ""


        // If alarm_status matches no abbreviation, the message is set to null and the let block is
        // skipped. On a reused row, the arm text, color and icon then keep whatever the view
        // showed last.
        holder.txtArmedStatusMsg?.text = openCloseStatus()?.displayText()
        openCloseStatus()?.let {
            holder.txtArmStatus?.text = it.openCloseString()
            holder.txtArmStatus?.setTextColor(it.color())
            holder.ivArmStatus?.setImageResource(it.imageName())
        }

        return v!!
    }

    // The row's status comes from alarm_status, not open_close_status.
    private fun openCloseStatus(): OpenCloseStatus? {

        return OpenCloseStatus.getTypeFromAbbreviation(alarm_status)
    }

    // Each child view is looked up once, when the row is inflated, and the holder is reused every
    // time that view is bound again.
    inner class SystemViewHolder(v: View) {
        val txtSystemName: EMTextView = v.findViewById(R.id.txtSystemName)
        val txtSystemNo: EMTextView = v.findViewById(R.id.txtSystemNo)
        val txtArmedStatusMsg: EMTextView = v.findViewById(R.id.txtArmedStatusMsg)
        val txtTimestamp: EMTextView = v.findViewById(R.id.txtTimestamp)
        var statusContainerView: LinearLayout = v.findViewById(R.id.statusContainerView)
        var txtArmStatus: EMTextView = v.findViewById(R.id.txtArmStatus)
        var ivArmStatus: ImageView = v.findViewById(R.id.ivArmStatus)

    }

    // A null open_close_status gives unknown. A non-null value goes through the abbreviation
    // lookup, which can still return null.
    val safeOpenCloseStatus: OpenCloseStatus?
        get() {

            if (open_close_status == null) {
                return OpenCloseStatus.unknown
            } else {
                return OpenCloseStatus.getTypeFromAbbreviation(open_close_status!!)
            }
        }

    // The descriptions are joined with commas, so "Front" and "Back" give "Test Zones: Front,
    // Back". An empty list gives "Test Zones: ". A null zones list makes the safe call yield null,
    // which the string append turns into "Test Zones: null".
    fun getZonesLabel(): String {

        var listStr = "Test Zones: "
        listStr += zones?.map { zone -> zone.description }?.joinToString(", ")
        return listStr

    }
}
