/*
 * Confirmation screen that tells the user where the recovery message went, showing contactString
 * masked by the helper that matches mode. The caller sets mode and contactString before the view
 * is created. The OK button, system back and toolbar back each pop two back-stack entries, leaving
 * both this screen and the contact-method selection.
 */
package com.galrilix.mobileapp.fragments.security.passwordrecovery

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class PasswordRecoveryFragment : DGABaseFragment() {

    /**
     * This default applies only if the caller never assigns a mode.
     */
    var mode = DisplayMode.Email
    var contactString: String = ""

    /**
     * It pops twice so that the selection screen beneath is skipped too. This assumes both
     * fragments were added to the back stack.
     */
    var backButtonPress = object: Callback {
        override fun callback(o: Any?) {
            activity!!.supportFragmentManager!!.popBackStack()
            activity!!.supportFragmentManager!!.popBackStack()
        }
    }

    override fun onBackPressed(): Boolean {
        backButtonPress.callback(null)
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_password_recovery, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This local shadows the property: this.contactString stays raw, and the local holds the
        // masked text.
        var contactString = ""

        when (mode) {
            DisplayMode.Email -> {
                contactString = DGAUtils.obfuscateEmail(this.contactString)
            }
            DisplayMode.Phone -> {
                contactString = DGAUtils.obfuscatePhone(this.contactString)
            }
        }

        // The masked text, with each '*' shown as '•', is inserted into the string resource's
        // format placeholder.
        view!!.findViewById<EMTextView>(R.id.txtRecoveryInfo).text = String.format(getString(R.string.password_recovery_sent_to),
            contactString.replace("*", "•"))

        view!!.findViewById<EMButton>(R.id.btnOk).setOnClickListener { backButtonPress.callback(null) }
    }

    override fun onResume() {
        super.onResume()
        // It repeats backButtonPress's two pops inline, so the toolbar and the OK button leave the
        // same way.
        delegate?.setupToolbar(TBOptions(arrayListOf(
            TBTool(TBOptions.ToolType.IconBtn, R.drawable.back_arrow, -1, object: Callback { override fun callback(o: Any?) { activity!!.supportFragmentManager!!.popBackStack() ; activity!!.supportFragmentManager!!.popBackStack() } })
        ), arrayListOf(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Password Recovery")))
    }

    enum class DisplayMode { Email, Phone }
}
