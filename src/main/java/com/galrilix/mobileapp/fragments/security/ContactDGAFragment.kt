/*
 * Shows a contact screen with buttons for two phone numbers and one email address. On each resume
 * it hides the host's shared toolbar and sets up this layout's inner toolbar with a back tool
 * instead. Each button logs an analytics event and then passes the string resource to
 * EMIntentUtils with the application context.
 */
package com.galrilix.mobileapp.fragments.security

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.ToolBarController

class ContactDGAFragment : DGABaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_contact_dga, container, false)
    }

    override fun onResume() {
        super.onResume()
        setupActionBar()
        // backToMyLocationsTool is not declared in this class. The inner toolbar is rebuilt on
        // every resume, and its title is empty against a fully transparent background.
        view!!.findViewById<ToolBarController>(R.id.toolbarControllerInner)
            .setup(
                activity,
                TBOptions(
                    listOf(backToMyLocationsTool), listOf(),
                    titleOptions = TBTitleOptions(R.color.white, R.color.transparent_full, "")
                )
            )
    }

    override fun setupActionBar() {
        // The host toolbar is only hidden here; this screen's own controls come from the inner
        // ToolBarController.
        delegate?.setupToolbar(TBOptions(View.GONE))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Logged once per view creation, not on every resume.
        DGAUtils.logMixpanelEvent(activity!!, "Contact Northwind")

        view.findViewById<EMButton>(R.id.btnPhone).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Contact Northwind: Customer Care Phone Selected")
            // The application context is passed rather than the activity.
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
        }

        view.findViewById<EMButton>(R.id.btnPhoneMonitoring).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Contact Northwind: Monitoring Center Support Phone Selected")
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no_monitoring))
        }

        view.findViewById<EMButton>(R.id.btnEmail).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Contact Northwind: Customer Care Email Selected")
            EMIntentUtils.showEmail(activity!!.applicationContext, "", "", getString(R.string.dga_email))
        }
    }
}
