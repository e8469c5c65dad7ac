/*
 * Holds one irregular open/close event record, filled from JSON keys through Gson's SerializedName
 * annotations, and renders it as a row of the item_event_history list layout. When a list adapter
 * calls setupCell, it inflates a new row or reuses a recycled one, keeping an EventViewHolder in
 * the view's tag. It then fills the row from the model's fields, formatting the event time and
 * date and mapping the open/close abbreviation to display text. getServiceType separately resolves
 * servtype_id to a ServiceType, falling back to misc.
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
 * Each constructor property matches the JSON key named in its annotation, and every field is a
 * mutable String or Int.
 */
class IrregularOpenCloseModel(@SerializedName("event_date")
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
                                    var open_close_status: String) : ListItemModel(R.layout.item_event_history) {

    override fun setupCell(context: Context, _convertView: View?, parent: ViewGroup, fragment: Fragment?): View {
        var convertView = _convertView
        val holder: EventViewHolder

        // If layoutResId has been cleared, this restores the default row layout so the inflate
        // below has a resource to use.
        if (layoutResId == null) {
            layoutResId = R.layout.item_event_history
        }

        if (convertView == null) {
            // attachToRoot is false, so parent only supplies layout params and the caller adds the
            // returned row itself.
            convertView = layoutResId?.let { (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(it, parent, false) }
            // The holder is built only when a row is inflated and is stored in the tag. Later
            // calls with a recycled row skip the findViewById lookups.
            holder = EventViewHolder(convertView!!)
            convertView.tag = holder
        } else {
            // A recycled row must come from this class, because the tag is cast straight to
            // EventViewHolder.
            holder = convertView.tag as EventViewHolder
        }

        // event_date must parse with DGADateUtils.dateFromString. If it returns null, the non-null
        // assertion throws and the row is not built.
        val eventDateTime = DGADateUtils.dateFromString(event_date)!!

        val eventTime = DGADateUtils.SimpleTimeFormatter.get().getString(eventDateTime)
        val eventDate = DGADateUtils.SimpleDateFormatter.get().getString(eventDateTime)

        // The raw open_close_status abbreviation is converted to the enum, whose displayText
        // becomes the row title.
        val openCloseStatus = OpenCloseStatus.getTypeFromAbbreviation(open_close_status)
        val openCloseStatusText = openCloseStatus.displayText()

        holder.txtEventName.text = openCloseStatusText
        holder.txtTime.text = eventTime
        holder.txtDate.text = eventDate

        // The system label is built from cs_no. For example, cs_no "1234" shows "Intrusion System
        // #1234".
        holder.txtSystem.text = "Intrusion System #$cs_no"

        // Each optional section sets its visibility in both branches because rows are reused. For
        // example, a row that showed zone "3" and is reused for a record with an empty zone_id
        // gets its zone section set to GONE rather than keeping the old value.
        if (zone_id != null && zone_id != "") {
            holder.zoneContainer.visibility = View.VISIBLE
            holder.txtZone.text = zone_id
        } else {
            holder.zoneContainer.visibility = View.GONE
        }

        // A null or empty description hides the whole description section, not just its text.
        if (event_descr == null || event_descr == "") {
            holder.descriptionContainer.visibility = View.GONE
        } else {
            holder.descriptionContainer.visibility = View.VISIBLE
            holder.txtDescription.text = event_descr
        }

        if (additional_info == null || additional_info == "") {
            holder.additionalInfoContainer.visibility = View.GONE
        } else {
            holder.additionalInfoContainer.visibility = View.VISIBLE
            holder.txtAdditionalInfo.text = additional_info
        }

        // The user section appears only when user_name holds text.
        if (user_name == null || user_name == "") {
            holder.userContainer.visibility = View.GONE
        } else {
            holder.userContainer.visibility = View.VISIBLE
            holder.txtUser.text = user_name
        }


        return convertView
    }

    // An empty servtype_id or one the lookup does not recognise yields ServiceType.misc. Otherwise
    // the lookup runs a second time, and its non-null result is returned.
    fun getServiceType(): ServiceType {
        if (servtype_id == "" || ServiceType.getTypeFromAbbreviation(servtype_id) == null)
            return ServiceType.misc
        return ServiceType.getTypeFromAbbreviation(servtype_id)!!
    }

    // The holder resolves every view id once from the inflated row. Each property has a non-null
    // type, so a layout without one of these ids fails when the holder is constructed.
    internal inner class EventViewHolder(v: View) {
        var txtEventName: EMTextView = v.findViewById(R.id.txtEventName)
        var txtTime: EMTextView = v.findViewById(R.id.txtTime)
        var txtDate: EMTextView = v.findViewById(R.id.txtDate)

        var txtSystem: EMTextView = v.findViewById(R.id.txtSystem)
        var txtAdditionalInfo: EMTextView = v.findViewById(R.id.txtAdditionalInfo)
        var txtArea: EMTextView = v.findViewById(R.id.txtArea)
        var txtUser: EMTextView = v.findViewById(R.id.txtUser)
        var txtZone: EMTextView = v.findViewById(R.id.txtZone)
        var txtDescription: EMTextView = v.findViewById(R.id.txtDescription)
        var txtArmStatus: EMTextView = v.findViewById(R.id.txtArmStatus)
        var descriptionContainer: LinearLayout = v.findViewById(R.id.descriptionContainer)
        var armStatusContainer: LinearLayout = v.findViewById(R.id.armStatusContainer)
        var additionalInfoContainer: LinearLayout = v.findViewById(R.id.additionalInfoContainer)
        var areaContainer: LinearLayout = v.findViewById(R.id.areaContainer)
        var userContainer: LinearLayout = v.findViewById(R.id.userContainer)
        var zoneContainer: LinearLayout = v.findViewById(R.id.zoneContainer)

    }
}
