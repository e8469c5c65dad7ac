/*
 * Builds or reuses the list row view for a titled option that can carry an arbitrary data payload
 * and an optional tap handler. setupCell inflates the layout the first time, or reuses a recycled
 * view whose tag already holds a ViewHolder, then writes the title and tints the loading overlay.
 * When a handler is present, a tap hands it this cell plus two Callback objects: the first shows
 * the loading dots and the second hides them. The receiver decides when each is invoked.
 */
package com.galrilix.mobileapp.models.cells

import android.content.Context
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.models.ListItemModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.VCallback
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.dots.LoadingDotsOverlay

class TappableCell(title: String, data: Any? = null, callback: VCallback?) : ListItemModel(R.layout.item_fp_options, title)
{
    var callback: VCallback? = null
    var data: Any? = null

    override fun setupCell(context: Context, view: View?, parent: ViewGroup, fragment: Fragment?): View
    {
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val v: View
        val holder: ViewHolder

        // Reuse is allowed only when the tag is this class's ViewHolder; any other view is ignored
        // and a new one is inflated with attachToRoot false, so the parent list attaches it.
        if (view != null && view.tag is ViewHolder)
        {
            v = view
            holder = view.tag as ViewHolder
        }
        else
        {
            v = inflater.inflate(this.layoutResId!!, parent, false)
            holder = ViewHolder(v)
            v.tag = holder
        }

        // The title is written on every call because a recycled view still shows the previous
        // row's text.
        holder.txtItemTitle!!.text = title

        // loading icon overlay color
        holder.loadingDotsOverlay?.setOverlayBackgroundColor(ContextCompat.getColor(context, R.color.overlay_transparent))

        if (callback != null)
        {
            holder.cellContainer?.setOnClickListener {
                // The handler gets the cell first, so it can read data, then the show callback,
                // then the hide callback; nothing here calls either one.
                callback?.callback(this, object : Callback
                {
                    override fun callback(o: Any?)
                    {
                        holder.loadingDotsOverlay?.visibility = View.VISIBLE
                        holder.loadingDotsOverlay?.show()
                    }

                }, object : Callback
                        {
                            override fun callback(o: Any?)
                            {
                                holder.loadingDotsOverlay?.hide()
                            }

                        })
            }
        }

        return v
    }

    /**
     * Lookups happen once per inflated view; a field stays null when the layout lacks that id,
     * which is why later uses go through safe calls.
     */
    inner class ViewHolder(v: View)
    {
        var txtItemTitle: EMTextView? = null
        var cellContainer: FrameLayout? = null
        var loadingDotsOverlay: LoadingDotsOverlay? = null

        init
        {
            this.txtItemTitle = v.findViewById(R.id.txtTitle) as EMTextView?
            this.loadingDotsOverlay = v.findViewById(R.id.loadingDotsOverlay) as LoadingDotsOverlay?
            this.cellContainer = v.findViewById(R.id.cellContainer) as FrameLayout?
        }
    }

    /**
     * This block runs after the null initializers of callback and data, so the constructor values
     * are what remain stored.
     */
    init
    {
        this.callback = callback
        this.data = data
    }
}
