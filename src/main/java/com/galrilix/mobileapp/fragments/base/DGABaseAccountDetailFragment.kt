/*
 * Adds account-header setup and a deferred toast hand-off to the refreshable base fragment. A
 * child screen stores a ToastModel on its parent through setPendingToastForParent. The parent
 * shows it 600 ms after its own onResume, or after the child's view is destroyed, and then clears
 * it.
 */
package com.galrilix.mobileapp.fragments.base

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.widgets.toast.ToastHeader
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.widgets.controls.EMTextView

open class DGABaseAccountDetailFragment : DGABaseRefreshableFragment() {

    /**
     * Set only by a child through setPendingToastForParent and cleared once the delayed run shows
     * it.
     */
    private var pendingToast: ToastModel? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Every subclass layout must contain txtSubtitle, or this dereference fails.
        view.findViewById<EMTextView>(R.id.txtSubtitle).visibility = View.GONE
        val selectedAccount = DGAAppState.selectedAccount
        if (selectedAccount != null) {
            view.findViewById<EMTextView>(R.id.txtAccountNameTitle).text = selectedAccount.name
        }
    }

    override fun onResume() {
        super.onResume()
        showPendingToast()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // Closing a detail screen brings back the page it was opened from without resuming it.
        (parentFragmentDelegate as? DGABaseAccountDetailFragment)?.showPendingToast()
    }

    private fun showPendingToast() {
        // Handler() binds to the current thread's looper. The run reads pendingToast when it
        // fires, not when it is posted, so a toast set during the delay is still shown.
        Handler().postDelayed(object : Runnable {
            override fun run() {
                showToast(pendingToast)
                pendingToast = null
            }
        }, 600L)
    }

    fun showToast(toast: ToastModel?) {
        // Does nothing when there is no toast or the view has no toastHeader, for example after
        // the view is gone.
        if (toast != null && view?.findViewById<ToastHeader>(R.id.toastHeader) != null) {
            view?.findViewById<ToastHeader>(R.id.toastHeader)?.buildToast(toast)?.show()
        }
    }

    /**
     * timeout defaults to 3 and goes to setTimeout unchanged.
     */
    fun showToast(message: String, timeout: Int = 3, imageResId: Int = -1) {
        if (view?.findViewById<ToastHeader>(R.id.toastHeader) != null) {
            view?.findViewById<ToastHeader>(R.id.toastHeader)?.buildToast(message)?.setTimeout(timeout)?.show()
        }
    }

    /**
     * parentFragmentDelegate must be set and be a DGABaseAccountDetailFragment, or this throws.
     * The parent shows the toast when this screen closes, or on its next onResume.
     */
    fun setPendingToastForParent(model: ToastModel) {
        (parentFragmentDelegate as DGABaseAccountDetailFragment).pendingToast = model
    }

}
