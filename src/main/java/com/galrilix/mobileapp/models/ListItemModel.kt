/*
 * Base class for list rows that inflate a layout and write title into its txtLabel. A recycled
 * convertView is reused through a ListViewHolder kept in the view's tag, so findViewById runs only
 * when a row is first inflated. The shorter setupCell overloads forward the stored layoutResId,
 * and a null id gives a blank View.
 */
package com.galrilix.mobileapp.models

import android.content.Context
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.fenlavo.emoba.widgets.controls.EMTextView

/**
 * Abstract class for custom list item models
 *
 */
abstract class ListItemModel {
    var title: String? = ""
    /**
     * Non-null by default, so the shorter overloads inflate this id unless it is set to null.
     */
    var layoutResId: Int? = -1

    constructor() {

    }

    constructor(layoutResId: Int) {
        this.layoutResId = layoutResId
    }

    constructor(title: String) {
        this.title = title
    }

    constructor(layoutResId: Int, title: String) {
        this.title = title
        this.layoutResId = layoutResId
    }

    open fun setupCell(context: Context, convertView: View?, parent: ViewGroup): View {
        val resId = layoutResId
        return if (resId == null) {
            View(context)
        } else setupCell(context, convertView, parent, resId, null)
    }

    open fun setupCell(context: Context, convertView: View?, parent: ViewGroup, fragment: Fragment?): View {
        val resId = layoutResId
        return if (resId == null) {
            View(context)
        } else setupCell(context, convertView, parent, resId, fragment)
    }

    open fun setupCell(context: Context, convertView: View?, parent: ViewGroup, layoutResId: Int, fragment: Fragment?): View {
        var view = convertView
        var holder: ListViewHolder? = null

        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // A new view is inflated with attachToRoot false, so the adapter can add it to the list
        // itself.
        if (view == null) {
            view = inflater.inflate(layoutResId, parent, false)
            holder = ListViewHolder(view)
            view!!.tag = holder
        } else {
            // Assumes every recycled view came from this method; any other tag type makes the cast
            // throw ClassCastException.
            holder = view.tag as ListViewHolder
        }

        holder.txtLabel.text = this.title
        return view
    }

    /**
     * Default Holder class
     *
     */
    inner class ListViewHolder(v: View) {
        var txtLabel: EMTextView

        init {
            // The inflated layout must contain an EMTextView with id txtLabel, or the cast fails.
            this.txtLabel = v.findViewById<View>(R.id.txtLabel) as EMTextView
        }
    }


}
