/*
 * Binds one dispatch event history record, filled by Gson from the JSON keys named in the
 * annotations, to a reusable list row. setupCell either inflates the item_event_history layout and
 * stores a new EventViewHolder in the row's tag, or reuses the holder already stored on a recycled
 * row. It then writes the title, time, date and system text, and shows or hides the zone,
 * description and resolution sections depending on whether each string is empty. getServiceType
 * maps the servtype_id abbreviation to a ServiceType, falling back to misc.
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
import com.galrilix.mobileapp.models.enums.ServiceType
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.google.gson.annotations.SerializedName

/**
 * Each SerializedName key must match the JSON field name exactly. A missing key leaves Gson free
 * to store null in these non-null String properties, so setupCell tests the optional fields for
 * both null and empty.
 */
class DispatchEventHistoryModel(@SerializedName("event_date") var event_date: String,
                                @SerializedName("seqno") var seqno: Int,
                                @SerializedName("system_no") var system_no: Int,
                                @SerializedName("zone_id") var zone_id: String,
                                @SerializedName("full_clear_flag") var full_clear_flag: String,
                                @SerializedName("test_seqno") var test_seqno: String,
                                @SerializedName("event_id") var event_id: String,
                                @SerializedName("event_descr") var event_descr: String,
                                @SerializedName("user_name") var user_name: String,
                                @SerializedName("area") var area: String,
                                @SerializedName("zonestate_id") var zonestate_id: String,
                                @SerializedName("match") var match: String,
                                @SerializedName("phone") var phone: String,
                                @SerializedName("zone_comment") var zone_comment: String,
                                @SerializedName("additional_info") var additional_info: String,
                                @SerializedName("servtype_id") var servtype_id: String,
                                @SerializedName("procopt_id") var procopt_id: String,
                                @SerializedName("cs_no") var cs_no: String,
                                @SerializedName("site_name") var site_name: String,
                                @SerializedName("open_close_status") var open_close_status: String,
                                @SerializedName("event_description") var event_description: String,
                                @SerializedName("dispatch_type") var dispatch_type: String,
                                @SerializedName("resolution") var resolution: String) : ListItemModel(R.layout.item_event_history) {

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {
        // Restores the row layout if the inherited layoutResId was cleared, because the inflate
        // call below forces it with !!.
        if (layoutResId == null)
            layoutResId = R.layout.item_event_history

        val holder: EventViewHolder
        val returnView: View

        // A null view means there is no recycled row to reuse. Inflating with attachToRoot false
        // takes layout params from the parent without adding the row to it, so the list can add it
        // itself.
        if (view == null) {
            val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
            returnView = inflater.inflate(layoutResId!!, parent, false)
            holder = EventViewHolder(returnView)
            returnView.tag = holder
        } else {
            // Only rows built by this method may be passed back here; a row whose tag is not an
            // EventViewHolder makes this cast throw.
            holder = view.tag as EventViewHolder
            returnView = view
        }

        // dateFromString returns a nullable value, and the !! makes an event_date it cannot parse
        // throw here.
        val date = DGADateUtils.dateFromString(event_date)!!

        // The one parsed date feeds both the time text and the date text.
        val time = DGADateUtils.SimpleTimeFormatter.get().getString(date)
        val dateString = DGADateUtils.SimpleDateFormatter.get().getString(date)

        holder.txtEventName.text = dispatch_type
        holder.txtTime.text = time
        holder.txtDate.text = dateString
        holder.txtSystem.text = "Intrusion System #${cs_no}"
        holder.systemContainer.visibility = View.GONE

        // Each optional section sets VISIBLE as well as GONE, because a recycled row keeps its
        // previous state. For example, a row that hid its zone for a record with an empty zone_id
        // must show it again when reused for a record whose zone_id is "5".
        if (zone_id == null || zone_id == "") {
            holder.zoneContainer.visibility = View.GONE
        } else {
            holder.zoneContainer.visibility = View.VISIBLE
            holder.txtZone.text = zone_id
        }

        if (event_description == null || event_description == "") {
            holder.descriptionContainer.visibility = View.GONE
        } else {
            holder.descriptionContainer.visibility = View.VISIBLE
            holder.txtDescription.text = event_description
        }

        if (resolution == null || resolution == "")
            holder.resolutionContainer.visibility = View.GONE
        else {
            holder.resolutionContainer.visibility = View.VISIBLE
            holder.txtResolution.text = resolution
        }

        return returnView
    }

    // An empty abbreviation, or one the lookup does not recognise, returns misc. The lookup then
    // runs a second time, so the !! is reached only after the first call gave a non-null result.
    fun getServiceType(): ServiceType {
        if (servtype_id == "" || ServiceType.getTypeFromAbbreviation(servtype_id) == null)
            return ServiceType.misc
        return ServiceType.getTypeFromAbbreviation(servtype_id)!!
    }

    // Looks up its twelve child views once per inflated row, so recycled rows skip the
    // findViewById calls.
    inner class EventViewHolder(v: View) {

        var txtEventName: EMTextView
        var txtTime: EMTextView
        var txtDate: EMTextView
        var txtSystem: EMTextView
        var txtZone: EMTextView
        var txtDescription: EMTextView
        var txtResolution: EMTextView
        var txtArmStatus: EMTextView

        var descriptionContainer: LinearLayout
        var zoneContainer: LinearLayout
        var resolutionContainer: LinearLayout
        var systemContainer: LinearLayout

        init {
            txtEventName = v.findViewById(R.id.txtEventName)
            txtTime = v.findViewById(R.id.txtTime)
            txtDate = v.findViewById(R.id.txtDate)
            txtSystem = v.findViewById(R.id.txtSystem)
            txtZone = v.findViewById(R.id.txtZone)
            txtDescription = v.findViewById(R.id.txtDescription)
            txtResolution = v.findViewById(R.id.txtResolution)
            txtArmStatus = v.findViewById(R.id.txtArmStatus)
            descriptionContainer = v.findViewById(R.id.descriptionContainer)
            zoneContainer = v.findViewById(R.id.zoneContainer)
            resolutionContainer = v.findViewById(R.id.resolutionContainer)
            systemContainer = v.findViewById(R.id.systemContainer)
        }

    }
}
