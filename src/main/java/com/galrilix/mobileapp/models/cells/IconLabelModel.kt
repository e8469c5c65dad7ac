package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.ListItemModel
import com.fenlavo.emoba.widgets.controls.EMTextView

class IconLabelModel @JvmOverloads constructor(
    var label: String,
    var icon: Int,
    var fragmentToLoad: DGABaseFragment? = null) : ListItemModel(R.layout.item_linked_row) {

    override fun setupCell(context: Context, reusableView: View?, parent: ViewGroup, fragment: Fragment?): View {
        val inflater = context.getSystemService(AppCompatActivity.LAYOUT_INFLATER_SERVICE) as LayoutInflater

        val view: View
        val holder: ViewHolder

        //check if view is not null and its tag is a ViewHolder
        if (reusableView != null && reusableView.tag is ViewHolder) {
            view = reusableView

            //get existing ViewHolder
            holder = view.tag as ViewHolder
        } else {

            //{if the view is null or tag is not ViewHolder type, then recreate view}
            //get the specific layout for the model
            val layout = layoutResId

            // Attach is false because the list's parent adds the row itself.
            view = inflater.inflate(layout!!, parent, false)

            //create an instance of ViewHolder and pass the inflated view
            holder = ViewHolder(view)

            // Storing the holder lets the reuse branch skip the findViewById lookups.
            view.tag = holder
        }

        //set up the data

        holder.ivItem.setImageResource(this.icon)
        holder.txtLabel.text = label

        // The listener is set on every bind, so a reused view drops the previous model's listener.
        // It reads fragmentToLoad when tapped, so later assignments apply.
        view.setOnClickListener {
            if (fragmentToLoad != null) {
                // Both casts run at click time, so a context that is not an AppCompatActivity, or
                // a null or other fragment, throws only when the row is tapped.
                showFragment(context as AppCompatActivity, fragment as DGABaseFragment, fragmentToLoad!!)
            }
        }

        return view
    }

    fun showFragment(activity: AppCompatActivity, parentFragment: DGABaseFragment, fragment: DGABaseFragment){
        fragment.parentFragmentDelegate = parentFragment
        // The back stack entry lets Back pop to the parent.
        activity.supportFragmentManager
            .beginTransaction()
            .setCustomAnimations(R.anim.enter_from_top, R.anim.fade_out, R.anim.fade_in, R.anim.exit_to_top)
            .replace(R.id.topInnerFragmentContainerMore, fragment)
            .addToBackStack("topInnerFragmentContainer")
            .commit()
    }

    inner class ViewHolder(v: View)  {

        val ivItem: ImageView = v.findViewById(R.id.ivItem)
        val txtLabel: EMTextView = v.findViewById(R.id.txtLabel)

    }

}
