/*
 * Adapts a list of ListItemModel rows for an Android list view by handing each row's view creation
 * to the item itself. The list and context are stored at construction. A fragment can be set
 * afterwards, and getView passes it with the recycled view to each item's setupCell.
 */
package com.galrilix.mobileapp.adapters

import android.content.Context
import android.support.v4.app.Fragment
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter

import com.galrilix.mobileapp.models.ListItemModel

class BaseArrayAdapter(context: Context, data: List<ListItemModel>): ArrayAdapter<ListItemModel>(context, -1, data) {
    internal var context: Context? = null
    internal var data: List<ListItemModel>? = null
    internal var fragment: Fragment? = null

    init {
        this.context = context
        this.data = data
    }

    override fun getCount(): Int {
        return this.data!!.size
    }

    override fun getItem(position: Int): ListItemModel? {
        return this.data!![position]
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        val listItem = getItem(position)
        var view: View? = null
        if (listItem != null) {
            // The -1 layout id given to ArrayAdapter is never inflated here, because the item
            // returns its own view. The fragment field may still be null at this point and is
            // passed as it is.
            view = listItem.setupCell(context!!, convertView, parent, fragment)
        }
        return view!!
    }
}
