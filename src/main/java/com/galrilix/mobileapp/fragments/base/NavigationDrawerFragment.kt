/*
 * Shows a navigation drawer with a fixed list of four menu entries, a close button, a logout
 * button and a header with the current user's name, email and formatted phone number. The hosting
 * activity must implement NavigationDrawerCallbacks. onAttach stores it, onDetach clears it, and
 * menu taps, logout and close are passed on to it. Menu taps report their list position and logout
 * reports 99. onViewCreated wires the list and buttons, then fills the header through
 * updateContent, which needs the fragment's view to exist.
 */
package com.galrilix.mobileapp.fragments.base

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.support.v4.app.Fragment
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.MenuItemModel
import com.fenlavo.emoba.widgets.controls.EMTextView

class NavigationDrawerFragment : Fragment(), AdapterView.OnItemClickListener {

    interface NavigationDrawerCallbacks {

        /**
         * position is the tapped row index, 0 to 3 here, or 99 when logout is pressed.
         */
        fun onNavigationDrawerItemSelected(position: Int)
        fun onNavigationDrawerClose()

    }

    private var mCallbacks: NavigationDrawerCallbacks? = null
    private var mDrawerContainer: ListView? = null

    /**
     * Serves a fixed array of MenuItemModel rows. Each row keeps a ViewHolder in its tag so its
     * child views are looked up only once, and getItem reads straight from the array passed in.
     */
    inner class NavigationArrayAdapter(context: Context, private val values: Array<MenuItemModel>) : ArrayAdapter<MenuItemModel>(context, R.layout.item_navigation, values) {

        internal var context: Context

        init {
            this.context = context
        }

        override fun getItem(position: Int): MenuItemModel? {
            return values[position]
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            var convertView = convertView
            val model = values[position]
            var holder: ViewHolder
            // Only newly inflated rows create a ViewHolder; recycled rows reuse the one stored in
            // their tag, so every row's tag must hold a ViewHolder.
            if (convertView == null) {
                val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater

                convertView = inflater.inflate(R.layout.item_navigation, parent, false)
                holder = ViewHolder()
                holder.textView = convertView.findViewById<View>(R.id.txtLabel) as EMTextView?
                holder.ivItem = convertView.findViewById<View>(R.id.ivItem) as ImageView?
                convertView.tag = holder
            } else {
                holder = convertView.tag as ViewHolder
            }
            val textView = holder.textView
            if (textView != null) {
                textView.text = model.title
            }

            // -1 marks an item with no icon; the image view is then cleared, so a recycled row
            // drops its earlier drawable.
            if (model.icon != -1) {
                // icon is used as a drawable resource id, e.g. R.drawable.feedback_icon for the
                // Feedback row.
                holder.ivItem?.setImageDrawable(resources.getDrawable(model.icon))
            } else {
                holder.ivItem?.setImageDrawable(null)
            }


            // Never null at this point: the row was either passed in for reuse or inflated above.
            return convertView!!
        }

        inner class ViewHolder {
            var textView: EMTextView? = null
            var ivItem: ImageView? = null
        }
    }

    private var adapter: NavigationArrayAdapter? = null


    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_navigation_drawer, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        mDrawerContainer = view.findViewById<View>(R.id.menuContainer) as ListView?
        mDrawerContainer!!.onItemClickListener = this

        // The order of this array fixes the positions reported on tap: 0 is Change V-Code, 1
        // Contact DGA, 2 Feedback and 3 Privacy Policy. Privacy Policy has icon -1, so its row
        // shows no image.
        adapter = NavigationArrayAdapter(activity!!, arrayOf(
                MenuItemModel("Change V-Code", R.color.colorPrimaryDark, R.color.white, R.drawable.change_code_icon),
                MenuItemModel("Contact DGA", R.color.colorPrimaryDark, R.color.white, R.drawable.contact_icon),
                MenuItemModel("Feedback", R.color.colorPrimaryDark, R.color.white, R.drawable.feedback_icon),
                MenuItemModel("Privacy Policy", R.color.colorPrimaryDark, R.color.white, -1)
        ))
        mDrawerContainer!!.adapter = adapter
        (mDrawerContainer!!.adapter as NavigationArrayAdapter).notifyDataSetChanged()


        val close = view.findViewById<View>(R.id.btnClose) as LinearLayout?
        close?.setOnClickListener { mCallbacks!!.onNavigationDrawerClose() }

        // 99 is the item position used for logout
        this.view!!.findViewById<LinearLayout>(R.id.btnLogout).setOnClickListener {
            mCallbacks?.onNavigationDrawerItemSelected(99)
        }

        // Fills the user header now that the view exists; updateContent reads view with !!, so it
        // throws if called before onViewCreated or after the view is destroyed.
        this.updateContent()
    }

    override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
        if (mCallbacks != null) {
            mCallbacks!!.onNavigationDrawerItemSelected(position)
        }
    }

    override fun onAttach(activity: Activity) {
        super.onAttach(activity)
        try {
            // A host that does not implement the interface makes this cast throw. The exception is
            // rethrown with a message naming the requirement, so a wrong host fails when the
            // fragment attaches, not on the first tap.
            mCallbacks = activity as NavigationDrawerCallbacks?
        } catch (e: ClassCastException) {
            throw ClassCastException("MCActivity must implement NavigationDrawerCallbacks.")
        }

    }

    override fun onDetach() {
        super.onDetach()
        // Cleared so later taps reach no activity; onItemClick and logout check for null before
        // calling.
        mCallbacks = null
    }

    fun updateContent() {
        // When no user is set, the three header fields keep whatever text they already had.
        val user = DGAAppState.currUser

        if (user != null) {
            val username: EMTextView = this.view!!.findViewById<EMTextView>(R.id.txtUsername)
            username.text = user.username

            val email: EMTextView = this.view!!.findViewById<EMTextView>(R.id.txtEmail)
            email.text = user.email

            val phoneNumber: EMTextView = this.view!!.findViewById<EMTextView>(R.id.txtPhoneNumber)
            phoneNumber.text = DGAUtils.formatPhoneNo(user.phone)
        }
    }
}
