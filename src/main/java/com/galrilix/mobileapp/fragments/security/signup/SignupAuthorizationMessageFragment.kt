/*
 * Shows a signup message screen whose text the caller supplies through messageText before the
 * fragment is displayed. SignupAuthorizationFragment uses it when the entered address already has
 * an account. The screen offers a phone-contact link, a back-to-login button that pops two
 * back-stack entries, and a toolbar back arrow that pops one.
 */
package com.galrilix.mobileapp.fragments.security.signup

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class SignupAuthorizationMessageFragment : DGABaseFragment() {

    /**
     * Must be assigned before onViewCreated, which is the only place it is copied into txtMessage.
     * It is a plain property, so it is not restored if the system recreates the fragment.
     */
    var messageText = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_authorization_message, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged with the "2 of 3" label, while the phone link below reuses the step-1 event name.
        DGAUtils.logMixpanelEvent(activity!!, "Signup (2 of 3): Account Exists")

        requireView().findViewById<EMTextView>(R.id.btnDGAPhoneNumber).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Signup (1 of 3): Contact DGA Phone Selected")
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
        }
        requireView().findViewById<EMTextView>(R.id.txtMessage).text = messageText
        requireView().findViewById<EMButton>(R.id.btnBackToLogin).setOnClickListener {
            // Pop this screen and the signup authorization screen
            activity!!.supportFragmentManager.popBackStack()
            // popBackStack is asynchronous, so both pops are queued and run in order after this
            // click handler returns.
            activity!!.supportFragmentManager.popBackStack()
        }
    }

    override fun onResume() {
        super.onResume()
        delegate?.setupToolbar(TBOptions(
                listOf(TBTool(
                        TBOptions.ToolType.IconBtn,
                        R.drawable.back_arrow,
                        -1,
                        Callback {
                            // The toolbar arrow pops just one entry, going back one screen rather
                            // than two like the button above.
                            activity!!.supportFragmentManager.popBackStack()
                        })
                ),
                emptyList(),
                TBTitleOptions(
                        R.color.white,
                        R.color.colorPrimary,
                        "Signup Step 1: User Authorization"
                )
        ))
    }

    override fun onBackPressed(): Boolean {
        return true
    }
}
