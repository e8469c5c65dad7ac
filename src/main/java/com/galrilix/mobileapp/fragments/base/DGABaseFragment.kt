/*
 * Base for the app's fragments: it takes its navigation delegate and REST api from the host
 * activity in onCreate, supplies toolbar back tools, and links detail screens to the fragment that
 * opened them through parentFragmentDelegate. showDetailFragment records that link when it opens a
 * detail screen. Going back pops the back stack and asks the parent to rebuild its toolbar. Rx
 * subscriptions gathered in compositeDisposable are cleared in onDestroy.
 */
package com.galrilix.mobileapp.fragments.base

import android.os.Bundle
import android.support.v4.app.Fragment
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGARestService
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import io.reactivex.disposables.CompositeDisposable

open class DGABaseFragment : Fragment(), HandledOnBackPressedListener {

    interface FragmentDelegate {
        /**
         * transitionType defaults to Fade and replace defaults to true when callers omit them.
         */
        fun requestFragmentChange(fragment: Fragment, transitionType: DGABaseFragment.TransitionType? = TransitionType.Fade, replace: Boolean = true)

        fun toggleNavigationDrawer(show: Boolean)

        fun showActivityIndicator()

        fun hideActivityIndicator()

        val activity: DGAActivity

        val api: DGARestService.DGARestApi

        fun setupToolbar(toolbarOptions: TBOptions?)
    }

    enum class TransitionType {
        Fade,
        SlideFromLeft,
        SlideFromRight,
        SlideFromTop
    }

    open val toggleNav = Callback {
        delegate?.toggleNavigationDrawer(true)
    }
    /**
     * The lambda reads activity only when tapped, so the tool can be built before the fragment is
     * attached; it runs the same steps as handleBackPressed.
     */
    val backTool = TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, -1, Callback {
        activity!!.supportFragmentManager.popBackStack()
        parentFragmentDelegate?.setupActionBar()
    })
    /**
     * Casts the host to DGAActivity and asks it to show a fresh AccountsFragment.
     */
    val backToMyLocationsTool = TBTool(TBOptions.ToolType.IconTextBtn, R.drawable.back_arrow, -1, Callback {
        (activity as DGAActivity).requestFragmentChange(AccountsFragment())
    })

    var delegate: FragmentDelegate? = null
    var api: DGARestService.DGARestApi? = null

    var compositeDisposable: CompositeDisposable = CompositeDisposable()

    /**
     * The fragment that opened this one, set by showDetailFragment or directly by callers; back
     * navigation uses it to restore that fragment's toolbar.
     */
    var parentFragmentDelegate: DGABaseFragment? = null

    override fun onBackPressed(): Boolean? {
        return handleBackPressed()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws ClassCastException if the host activity does not implement FragmentDelegate.
        delegate = activity as FragmentDelegate
        api = delegate?.api
    }

    override fun onDestroy() {
        // clear disposes all held subscriptions before the fragment goes away and leaves the
        // container reusable.
        compositeDisposable.clear()
        super.onDestroy()
    }

    open fun setupActionBar() {
    }

    /**
     * Always returns true, meaning the press is consumed after one back-stack entry is popped.
     */
    open fun handleBackPressed(): Boolean {
        activity!!.supportFragmentManager.popBackStack()
        parentFragmentDelegate?.setupActionBar()
        return true
    }

    fun showDetailFragment(fragment: DGABaseFragment, parentFragment: DGABaseFragment, resId: Int = -1) {
        // -1 selects topFragmentContainer, so a call with only two arguments replaces the top
        // container.
        var resId = resId
        if (resId == -1) {
            resId = R.id.topFragmentContainer
        }
        fragment.parentFragmentDelegate = parentFragment
        activity!!.supportFragmentManager.beginTransaction()
                .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                .replace(resId, fragment)
                .addToBackStack(resId.toString())
                .commit()
    }
}
