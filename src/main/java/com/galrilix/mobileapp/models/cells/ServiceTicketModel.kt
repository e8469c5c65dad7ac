/*
 * Holds one service ticket read by Gson from the JSON keys named in @SerializedName, and renders
 * it as a list row. setupCell inflates or reuses a row, then fills it from the ticket. It sets the
 * problem text, the status text, colour and icon from ticketStatus, the ticket and customer
 * numbers, and the creation date. It also shows a date chosen by status through eventDate, and a
 * resolution panel for closed tickets. Every date string goes through getDate, which parses the
 * fixed pattern "yyyy-MM-dd HH:mm:ss.SSS" and yields null for null, empty or unparseable input.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.ServiceTicketStatus
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.google.gson.annotations.SerializedName

import java.util.Date

/**
 * Every property has an initializer and the constructor takes no arguments, so Gson can build the
 * object through that constructor. Keys absent from the JSON then keep these defaults.
 */
class ServiceTicketModel : ListItemModel(R.layout.item_account_service) {

    @SerializedName("Customer_Id")
    var customerId: Int? = 0

    @SerializedName("Service_Ticket_Id")
    var ticketId: Int? = 0

    @SerializedName("Ticket_Number")
    var ticketNumber: Int? = 0

    @SerializedName("Creation_Date")
    var createdDate: String? = null

    @SerializedName("Scheduled_For")
    var scheduledDate: String? = null

    @SerializedName("Resolved_Date")
    var resolvedDate: String? = null

    @SerializedName("ClosedDate")
    var closedDate: String? = null

    @SerializedName("Problem")
    var problem: String? = ""

    @SerializedName("Sub_Problem")
    var subProblem: String? = ""

    @SerializedName("Requested_By")
    var requestedBy: String? = ""

    @SerializedName("Entered_By")
    var enteredBy: String? = ""

    @SerializedName("CustomerComments")
    var customerComments: String? = ""

    @SerializedName("Resolution_Code")
    var resolution: String? = ""

    /**
     * Holds the raw abbreviation; the row shows only the ServiceTicketStatus that ticketStatus
     * derives from it.
     */
    @SerializedName("Ticket_Status")
    var status: String? = ""

    @SerializedName("Category")
    var category: String? = ""

    /**
     * The status looked up by its abbreviation; a missing or unknown one counts as open.
     */
    val ticketStatus: ServiceTicketStatus
        get() {
            return ServiceTicketStatus.getTypeFromAbbreviation(status ?: "") ?: ServiceTicketStatus.open
        }


    var updateDate: Date? = null

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, layoutResId: Int, fragment: Fragment?): View {
        val cellView: View
        val viewHolder: EventViewHolder

        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        // A recycled view is expected to carry the EventViewHolder that was stored in its tag when
        // it was first inflated here.
        if (view == null) {
            cellView = layoutInflater.inflate(layoutResId, parent, false)
            viewHolder = EventViewHolder(cellView)
            cellView.tag = viewHolder
        } else {
            cellView = view
            viewHolder = view.tag as EventViewHolder
        }

        viewHolder.txtEventName?.text = problem
        viewHolder.txtStatus?.text = ticketStatus.displayString()
        viewHolder.txtStatus.setTextColor(ticketStatus.labelColor())

        // The icon is hidden first and shown again only when iconName gives a resource, so a
        // recycled row never keeps the previous ticket's icon.
        viewHolder.ivStatus?.visibility = View.GONE
        val imgName = ticketStatus.iconName()
        if (imgName != null) {
            viewHolder.ivStatus?.setImageResource(imgName)
            viewHolder.ivStatus?.visibility = View.VISIBLE
        }
        // Because these are nullable Ints, a null value prints as "null"; ticketNumber 42 gives
        // "Ticket: 42".
        viewHolder.txtTicketLabel.text = "Ticket: " + ticketNumber.toString()
        viewHolder.txtSystemLabel.text = "System: " + customerId.toString()

        // When createdDate is missing or unparseable the label is emptied, so a recycled row
        // drops its earlier text.
        val createDate = getDate(createdDate)
        if (createDate != null) {

            viewHolder.txtCreatedLabel.text = "Created: " +
                    DGADateUtils.SimpleDateFormatter.get().getString(createDate)
        } else viewHolder.txtCreatedLabel.text = ""

        // Which date appears here depends on the status; when nothing parses, the label is
        // cleared.
        var date = eventDate
        if (date != null) {
            viewHolder.txtDate.text = DGADateUtils.SimpleDateFormatter.get().getString(date)
        } else viewHolder.txtDate.text = ""

        // The panel is reset to hidden on every bind. It becomes visible only for a closed ticket
        // with a non-empty resolution.
        viewHolder.containerResolution.visibility = View.GONE
        // Copying the mutable property into a local lets the compiler smart-cast it to non-null
        // for the check and the assignment.
        val resolution = resolution
        if (resolution != null && resolution != "" && ticketStatus == ServiceTicketStatus.closed) {
            viewHolder.containerResolution.visibility = View.VISIBLE
            viewHolder.txtResolution.text = resolution
        }

        return cellView
    }

    inner class EventViewHolder(v: View) {
        var txtEventName: EMTextView = v.findViewById(R.id.txtEventName) as EMTextView
        var txtStatus: EMTextView = v.findViewById(R.id.txtStatus) as EMTextView
        var ivStatus: ImageView = v.findViewById(R.id.ivStatus) as ImageView
        var txtDate: EMTextView = v.findViewById(R.id.txtDate) as EMTextView
        var txtTicketLabel: EMTextView = v.findViewById(R.id.txtTicketLabel) as EMTextView
        var txtSystemLabel: EMTextView = v.findViewById(R.id.txtSystemLabel) as EMTextView
        var txtCreatedLabel: EMTextView = v.findViewById(R.id.txtCreatedLabel) as EMTextView
        var containerResolution: LinearLayout = v.findViewById(R.id.containerResolution) as LinearLayout
        var txtResolution: EMTextView = v.findViewById(R.id.txtResolution) as EMTextView
    }

    /**
     * Picks the most advanced date the status allows. Scheduled and in-progress tickets use
     * scheduled, then created. Resolved tickets use resolved, scheduled, then created. Closed
     * tickets use closed, resolved, scheduled, then created. Any other status leaves dateStr null.
     * For example, a closed ticket with only scheduledDate and createdDate set shows
     * scheduledDate.
     */
    private val eventDate: Date?
        get() {
            var dateStr: String? = null

            if (ticketStatus == ServiceTicketStatus.scheduled
                    || ticketStatus == ServiceTicketStatus.inProgress) {
                dateStr = if (scheduledDate != null) scheduledDate else createdDate
            }
            if (ticketStatus == ServiceTicketStatus.resolved) {
                dateStr = if (resolvedDate != null) {
                    resolvedDate
                } else if (scheduledDate != null) {
                    scheduledDate
                } else {
                    createdDate
                }
            }

            if (ticketStatus == ServiceTicketStatus.closed) {
                dateStr = if (closedDate != null) {
                    closedDate
                } else if (resolvedDate != null) {
                    resolvedDate
                } else if (scheduledDate != null) {
                    scheduledDate
                } else {
                    createdDate
                }
            }

            // Once a string is chosen, its parse result is returned as is; an empty or unparseable
            // choice yields null without trying createdDate. createdDate is used only when no
            // string was chosen.
            if (dateStr != null) {

                return dateStr?.let { getDate(it) }
            } else {

                return createdDate?.let { getDate(it) }
            }
        }

    /**
     * Returns null for null or empty input, and also when EMDateUtils cannot parse the string with
     * the API pattern; otherwise it returns the parsed Date.
     */
    private fun getDate(dateString: String?): Date? {

        if (dateString != null && dateString != "") {
            val api_format = "yyyy-MM-dd HH:mm:ss.SSS"

            var date = EMDateUtils.dateFromString(dateString, api_format)
            if (date != null) {

                return date
            }
        }

        return null
    }
}
