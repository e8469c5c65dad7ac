package com.galrilix.mobileapp.fragments.base

import android.os.Bundle
import android.view.View
import com.baoyz.widget.PullRefreshLayout
import com.galrilix.mobileapp.widgets.DGARefreshDrawable
import com.galrilix.mobileapp.R
import com.fenlavo.emoba.delegates.Callback

/**
 * Abstract Base Fragment class to handle refresh/sync operations etc.
 * - The fragment's layout must contain a PullRefreshLayout with the id swipeRefreshLayout
 */
abstract class DGABaseRefreshableFragment : DGABaseFragment() {

    var swipeRefreshLayout : PullRefreshLayout? = null

    /**
     * View has been created, setup swipe to refresh
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setupSwipeRefreshView()
    }

    private fun setupSwipeRefreshView() {
        // Stays null when the layout has no swipeRefreshLayout; every later use is null-safe, so
        // refresh is then simply not set up.
        swipeRefreshLayout = view?.findViewById<PullRefreshLayout>(R.id.swipeRefreshLayout)
        swipeRefreshLayout?.setRefreshDrawable(DGARefreshDrawable(activity!!.applicationContext, swipeRefreshLayout))
        swipeRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                onRefresh(object : Callback {
                    override fun callback(o: Any?) {
                        // The spinner stops only when the subclass invokes this callback; an
                        // override that never calls it leaves the spinner showing.
                        swipeRefreshLayout?.isRefreshing = false
                    }
                })
            }
        })
    }

    /**
     * Sublcasses can override this for custom refresh style (i.e, sync trigger etc.)
     */
    open fun onRefresh(callback: Callback) {
        // The default finishes at once, so a pull hides the spinner straight away.
        callback.callback(null)
    }
}
