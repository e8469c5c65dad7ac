/*
 * Binds a report entry to a list row: setupCell either inflates item_account_report or reuses a
 * recycled row, keeps its title and background views in a holder stored in the view tag, then
 * writes label and bgImageResId into them.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.ListItemModel
import com.galrilix.mobileapp.models.enums.AccountReportType
import com.fenlavo.emoba.widgets.controls.EMTextView

class AccountReportModel(var label: String, var headerTitle: String, var bgImageResId: Int, var type: AccountReportType)
    : ListItemModel(R.layout.item_account_report) {

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View {
        var holder: EventViewHolder
        val v: View
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        if (view == null) {
            // attachToRoot is false so the caller adds the row; layoutResId comes from the
            // ListItemModel constructor and is asserted non-null.
            v = inflater.inflate(layoutResId!!, parent, false)
            holder = EventViewHolder(v)
            // Keeping the holder in the tag lets the reuse path skip findViewById.
            v.tag = holder
        } else {
            v = view
            // The reused view must have come from this method, since any other tag makes this cast
            // throw.
            holder = v.tag as EventViewHolder
        }
        holder.txtTitle.text = label
        holder.ivBgImage.setImageResource(bgImageResId)
        return v
    }

    inner class EventViewHolder {
        var txtTitle: EMTextView
        var ivBgImage: ImageView

        constructor(v: View){
            this.txtTitle = v.findViewById(R.id.txtTitle) as EMTextView
            this.ivBgImage = v.findViewById(R.id.ivBgImage) as ImageView
        }
    }
}
