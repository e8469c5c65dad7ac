/*
 * Turns one arming or disarming history record, read from JSON by Gson, into a list row built from
 * the item_event_history layout. setupCell either inflates a new row or reuses a recycled one
 * through the EventViewHolder kept in the view's tag. It then fills in the time and date from
 * event_date and an ARMED or DISARMED label from open_close_status. The area and user rows are
 * shown only when their text is non-empty. serviceType is a separate lookup that maps servtype_id
 * to a ServiceType and falls back to misc.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.galrilix.mobileapp.models.enums.ServiceType
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.google.gson.annotations.SerializedName

/**
 * Each constructor property is filled from the JSON key named in its SerializedName annotation;
 * only open_close_status is declared nullable in Kotlin.
 */
class ArmingHistoryModel(

        @SerializedName("event_date")
        var event_date: String,

        @SerializedName("seqno")
        var seqno: Int,

        @SerializedName("system_no")
        var system_no: Int,

        @SerializedName("zone_id")
        var zone_id: String,

        @SerializedName("full_clear_flag")
        var full_clear_flag: String,

        @SerializedName("test_seqno")
        var test_seqno: String,

        @SerializedName("event_id")
        var event_id: String,

        @SerializedName("event_descr")
        var event_descr: String,

        @SerializedName("user_name")
        var user_name: String,

        @SerializedName("area")
        var area: String,

        @SerializedName("zonestate_id")
        var zonestate_id: String,

        @SerializedName("match")
        var match: String,

        @SerializedName("phone")
        var phone: String,

        @SerializedName("zone_comment")
        var zone_comment: String,

        @SerializedName("additional_info")
        var additional_info: String,

        @SerializedName("servtype_id")
        var servtype_id: String,

        @SerializedName("procopt_id")
        var procopt_id: String,

        @SerializedName("cs_no")
        var cs_no: String,

        @SerializedName("site_name")
        var site_name: String,

        @SerializedName("open_close_status")
        var open_close_status: String?
) : ListItemModel(R.layout.item_event_history) {

    /**
     * A recycled view passed in must carry an EventViewHolder in its tag, because the else branch
     * casts the tag without checking it.
     */
    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {

        var view = view
        val holder: ArmingHistoryModel.EventViewHolder

        // If layoutResId was cleared, it is restored to the same layout passed to the
        // ListItemModel constructor, so the non-null assertion at inflation holds.
        if (layoutResId == null) {
            layoutResId = R.layout.item_event_history
        }

        if (view == null) {
            // The row is inflated against parent without being attached to it, so the caller adds
            // the returned view; the holder looks up its child views only once, at creation.
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            view = inflater.inflate(layoutResId!!, parent, false)
            holder = EventViewHolder(view!!)
            view!!.tag = holder
        } else
            holder = view.tag as ArmingHistoryModel.EventViewHolder

        // When event_date cannot be parsed, both the time and date fields are hidden, so a
        // recycled row never shows the previous record's timestamp.
        val eventDate = DGADateUtils.dateFromString(this.event_date)

        if (eventDate != null) {
            val timeString = DGADateUtils.SimpleTimeFormatter.get().getString(eventDate)
            val dateString = DGADateUtils.SimpleDateFormatter.get().getString(eventDate)
            holder.txtTime.text = timeString
            holder.txtDate.text = dateString
            holder.txtTime.visibility = View.VISIBLE
            holder.txtDate.visibility = View.VISIBLE
        } else {
            holder.txtTime.visibility = View.GONE
            holder.txtDate.visibility = View.GONE
        }

        // With a null open_close_status the status stays unknown, so the label depends on
        // unknown.isOpen(): "DISARMED" when it returns true, otherwise "ARMED".
        var armedDisarmed = OpenCloseStatus.unknown

        open_close_status?.let {
            armedDisarmed = OpenCloseStatus.getTypeFromAbbreviation(it)
        }

        holder.txtEventName.text = if (armedDisarmed.isOpen()) "DISARMED" else "ARMED"
        // The system container is always hidden, so the "Intrusion System #" text built from cs_no
        // is set but never seen.
        holder.systemContainer.visibility = View.GONE
        holder.txtSystem.text = "Intrusion System #${this.cs_no}"

        // Only an exactly empty string hides the area row; an area of " " still shows it. The user
        // row below follows the same rule.
        if (!this.area.equals("")) {
            holder.areaContainer.visibility = View.VISIBLE
            holder.txtArea.text = area
        } else
            holder.areaContainer.visibility = View.GONE

        if (!this.user_name.equals("")) {
            holder.userContainer.visibility = View.VISIBLE
            holder.txtUser.text = user_name
        } else
            holder.userContainer.visibility = View.GONE

        return view
    }

    /**
     * Empty or unrecognised codes both map to misc; for example, servtype_id "" returns misc
     * without any lookup. A recognised code is looked up twice, and the second lookup is asserted
     * non-null.
     */
    val serviceType: ServiceType
        get() {
            if (servtype_id == "" || ServiceType.getTypeFromAbbreviation(servtype_id) == null)
                return ServiceType.misc
            return ServiceType.getTypeFromAbbreviation(servtype_id)!!
        }

    /**
     * Each field casts the result of findViewById, so item_event_history must contain every listed
     * id with a matching widget type, or building the holder throws.
     */
    inner class EventViewHolder(v: View) {
        var txtEventName: EMTextView = v.findViewById(R.id.txtEventName) as EMTextView
        var txtTime: EMTextView = v.findViewById(R.id.txtTime) as EMTextView
        var txtDate: EMTextView = v.findViewById(R.id.txtDate) as EMTextView
        var txtSystem: EMTextView = v.findViewById(R.id.txtSystem) as EMTextView
        var txtAdditionalInfo: EMTextView = v.findViewById(R.id.txtAdditionalInfo) as EMTextView
        var txtArea: EMTextView = v.findViewById(R.id.txtArea) as EMTextView
        var txtUser: EMTextView = v.findViewById(R.id.txtUser) as EMTextView
        var txtDescription: EMTextView = v.findViewById(R.id.txtDescription) as EMTextView
        var txtArmStatus: EMTextView = v.findViewById(R.id.txtArmStatus) as EMTextView

        var descriptionContainer: LinearLayout = v.findViewById(R.id.descriptionContainer) as LinearLayout
        var armStatusContainer: LinearLayout = v.findViewById(R.id.armStatusContainer) as LinearLayout
        var additionalInfoContainer: LinearLayout = v.findViewById(R.id.additionalInfoContainer) as LinearLayout
        var areaContainer: LinearLayout = v.findViewById(R.id.areaContainer) as LinearLayout
        var userContainer: LinearLayout = v.findViewById(R.id.userContainer) as LinearLayout
        var systemContainer: LinearLayout = v.findViewById(R.id.systemContainer) as LinearLayout

    }

}
