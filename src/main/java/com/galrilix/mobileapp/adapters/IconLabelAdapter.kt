/*
 * Binds IconLabelModel rows to the item_icon_label layout, showing each item's label text and icon
 * drawable. getView inflates a row only when the list has no recycled view to offer. It keeps that
 * row's looked-up child views in a ViewHolder stored as the view's tag, so later reuse skips
 * findViewById. Item data comes from the stored list by position.
 */
package com.galrilix.mobileapp.adapters

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.cells.IconLabelModel
import com.fenlavo.emoba.widgets.controls.EMTextView

class IconLabelAdapter constructor(context: Context, data: List<IconLabelModel>) : ArrayAdapter<IconLabelModel>(context, R.layout.item_icon_label, data) {

    /**
     * Looks up both child views once per inflated row, so a recycled row reaches them through its
     * tag.
     */
    inner class ViewHolder(v: View) {
        var txtLabel: EMTextView? = null
        var ivItem: ImageView? = null
        init {
            this.txtLabel = v.findViewById<EMTextView>(R.id.txtLabel)
            this.ivItem = v.findViewById<ImageView>(R.id.ivItem)
        }
    }

    internal var context: Context
    internal var data: List<IconLabelModel>? = null

    init {
        this.context = context
        this.data = data
    }

    override fun getCount(): Int {
        return this.data!!.size
    }

    override fun getItem(position: Int): IconLabelModel? {
        return this.data!![position]
    }

    @SuppressLint("ViewHolder")
    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val mInflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        var rowView: View? = null
        var holder: ViewHolder? = null
        // A null convertView means there is no row to reuse, so one is inflated with attachToRoot
        // false, leaving the parent list to attach it. A reused row must carry a ViewHolder tag,
        // which holds for rows created by this adapter.
        if (convertView == null) {
            rowView = mInflater.inflate(R.layout.item_icon_label, parent, false)
            holder = ViewHolder(rowView)
            rowView.tag = holder
        } else {
            rowView = convertView
            holder = rowView.tag as ViewHolder
        }

        val item: IconLabelModel? = getItem(position)

        // Every bind sets both the label and the icon, so a recycled row never keeps the previous
        // position's values. The icon is an Android drawable resource id.
        holder.txtLabel!!.text = item?.label
        holder.ivItem!!.setImageResource(item?.icon!!)
        return rowView!!
    }
}
