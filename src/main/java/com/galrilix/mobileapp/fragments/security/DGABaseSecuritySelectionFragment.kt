/*
 * Base screen for security selection lists: it inflates a layout holding a title and a ListView
 * and provides helpers that subclasses call once the view exists. Subclasses fill items, call
 * setTitle, and call setupAdapter to bind the list and add a footer spinner reachable through
 * progressBar.
 */
package com.galrilix.mobileapp.fragments.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ListView
import android.widget.ProgressBar
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.adapters.BaseArrayAdapter
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.fenlavo.emoba.widgets.controls.EMTextView

open class DGABaseSecuritySelectionFragment : DGABaseFragment() {

    /**
     * Points at the footer spinner once setupAdapter has run; it stays null until then.
     */
    var progressBar: ProgressBar? = null
    /**
     * This list instance is handed to BaseArrayAdapter in setupAdapter.
     */
    var items: MutableList<ListItemModel> = ArrayList()
    var adapter: BaseArrayAdapter? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_security_selection, container, false)
    }

    fun setTitle(titleText: String) {
        // view!! means this must be called between view creation and view destruction.
        val txtTitle = view!!.findViewById<EMTextView>(R.id.txtTitle)
        txtTitle?.setText(titleText)
    }

    fun setupAdapter(selectedListener: AdapterView.OnItemClickListener?) {
        adapter = BaseArrayAdapter(activity!!.applicationContext, items)
        // A null listener leaves the ListView's existing click listener in place.
        selectedListener?.let {
            view!!.findViewById<ListView>(R.id.listView).onItemClickListener = it
        }
        view!!.findViewById<ListView>(R.id.listView).adapter = adapter
        // Inflated with a null parent because the ListView attaches it as a footer in the next
        // steps.
        val footerView = activity!!.getLayoutInflater().inflate(R.layout.listview_footer_spinner, null)
        progressBar = footerView.findViewById<ProgressBar>(R.id.progressBar)
        view!!.findViewById<ListView>(R.id.listView).addFooterView(footerView)
    }
}
