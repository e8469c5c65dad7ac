/*
 * Shows one report entry as a list row. setupCell inflates the row layout, or reuses a recycled
 * view that already carries a ReportViewHolder in its tag. It then parses event_date and writes
 * the title, time, date, system number and zone into the holder's text views. The holder keeps the
 * view lookups, so rebinding a recycled row skips the findViewById calls.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.ListItemModel
import com.fenlavo.emoba.widgets.controls.EMTextView

class ReportModel(
        var reportTitle: String,
        var cs_no: String,
        var zone_id: String,
        var event_date: String
) : ListItemModel(R.layout.item_account_report_detail) {

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {
        val cellView: View
        val holder: ReportViewHolder

        val layoutInflater = context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A view is reused only when its tag is a ReportViewHolder; any other view is replaced by
        // a fresh inflation, so the cast in the else branch cannot fail.
        if (view == null || view.tag !is ReportViewHolder) {
            cellView = layoutInflater.inflate(layoutResId!!, parent, false)
            holder = ReportViewHolder(cellView)
            cellView.tag = holder
        } else {
            cellView = view
            holder = view.tag as ReportViewHolder
        }

        // The non-null assertion throws if dateFromString returns null, so event_date must be
        // parseable.
        val eventDate = DGADateUtils.dateFromString(event_date)!!
        val timeString = DGADateUtils.SimpleTimeFormatter.get().getString(eventDate)
        val dateString = DGADateUtils.SimpleDateFormatter.get().getString(eventDate)

        holder.txtReportTitle!!.text = reportTitle
        holder.txtTime?.text = timeString
        holder.txtDate?.text = dateString
        // For example, cs_no "1234" gives "System: #1234".
        holder.txtSystemLabel.text = "System: " + "#" + cs_no
        holder.txtZoneLabel.text = "Zone: " + zone_id

        return cellView
    }

    /**
     * Created once per inflated row and stored in the row's tag, so later binds reuse these
     * references.
     */
    inner class ReportViewHolder(v: View) {
        var txtReportTitle: EMTextView? = v.findViewById(R.id.txtReportTitle) as EMTextView?
        var txtTime: EMTextView = v.findViewById(R.id.txtTime) as EMTextView
        var txtDate: EMTextView = v.findViewById(R.id.txtDate) as EMTextView
        var txtSystemLabel: EMTextView = v.findViewById(R.id.txtSystemLabel) as EMTextView
        var txtZoneLabel: EMTextView = v.findViewById(R.id.txtZoneLabel) as EMTextView
    }
}
