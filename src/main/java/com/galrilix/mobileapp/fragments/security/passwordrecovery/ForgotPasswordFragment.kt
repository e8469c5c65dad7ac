/*
 * First step of password recovery: once the view exists it logs an analytics event, sets the title
 * and an empty adapter, then asks the data service for the contact methods of the URL-encoded
 * username. A successful fetch fills the list with at most one email cell and one phone cell.
 * Tapping a cell calls recoverPassword, and a successful request pushes PasswordRecoveryFragment
 * with the raw contact string and a display mode. username must be assigned before the view is
 * created, because fetchData sends no request when it is null.
 */
package com.galrilix.mobileapp.fragments.security.passwordrecovery

import android.os.Bundle
import android.view.View
import android.widget.ProgressBar
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.fragments.security.DGABaseSecuritySelectionFragment
import com.galrilix.mobileapp.models.cells.TappableCell
import com.galrilix.mobileapp.models.res.ContactMethods
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.VCallback
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import java.net.URLEncoder
import mu.KLogging
import org.json.JSONObject

class ForgotPasswordFragment : DGABaseSecuritySelectionFragment() {

    companion object: KLogging()
    /**
     * Read only by fetchData and recoverPassword; a null value means no fetch is made and the list
     * stays empty.
     */
    var username: String? = null
    /**
     * Holds the latest successful forgotPassword result, which updateListData turns into list
     * cells.
     */
    var contactMethods: ContactMethods? = null

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEvent(activity!!, "Forgot Password (1 of 3): Select Contact Method")
        setTitle(getString(R.string.reset_password_opts))
        setupAdapter(null)
        fetchData()
    }

    private fun recoverPassword(contactString: String, method: String, displayMode: PasswordRecoveryFragment.DisplayMode, callback: Callback? = null) {
        // username is non-null here in practice, since cells only appear after a fetch made with a
        // non-null username.
        val encodedUsername = URLEncoder.encode(username, "UTF-8")


        // Track event
        var methodType = "sms"
        if (contactString.contains("@")) {
            methodType = "email"
        }
        val properties = JSONObject()
        properties.put("method_type", methodType)

        DGAUtils.logMixpanelEvent(activity!!, "Forgot Password (2 of 3): Password Reset Requested", properties)

        // Both outcomes call the caller's callback with null first, so the tapped cell's callback
        // runs whether the request succeeds or fails.
        DGADataService.get(activity!!).recoverPassword(encodedUsername, method, object: Callback {
            override fun callback(o: Any?) { //success
                callback?.callback(null)

                val fragment = PasswordRecoveryFragment()
                // The unmasked value is passed on, and the next screen masks it itself according
                // to mode.
                fragment.contactString = contactString
                fragment.mode = displayMode
                delegate?.requestFragmentChange(fragment, DGABaseFragment.TransitionType.SlideFromRight)

                //Track event
                DGAUtils.logMixpanelEvent(activity!!, "Forgot Password (3 of 3): Password Reset Delivery Success")
            }
        }, object: Callback {
            override fun callback(o: Any?) { //failure
                callback?.callback(null)
                DGAUtils.showModal(activity!!, "Error", "Error processing your request.")

                //Track event
                DGAUtils.logMixpanelEvent(activity!!, "Forgot Password (3 of 3): Password Reset Delivery Failure")
            }
        })
    }

    private fun fetchData() {
        // Both fetch callbacks hide the bar again.
        progressBar?.visibility = ProgressBar.VISIBLE //show on new fetches

        if (username != null) {
            val encodedUsername = URLEncoder.encode(username, "UTF-8")
            DGADataService.get(activity!!).forgotPassword(encodedUsername, object: Callback {
                override fun callback(o: Any?) { //success
                    progressBar?.visibility = ProgressBar.GONE

                    // The success payload is cast directly, so any other type throws
                    // ClassCastException here.
                    contactMethods = o as ContactMethods
                    updateListData()
                    adapter?.notifyDataSetChanged()
                }
            },
                object: Callback {
                    override fun callback(o: Any?) { //failure
                        progressBar?.visibility = ProgressBar.GONE

                        // Only the exact payload "no method available" keeps this screen open with
                        // a different title. Any other failure value shows the modal and pops this
                        // fragment.
                        when (o) {
                            "no method available" -> {
                                setTitle(getString(R.string.no_reset_password_opts))
                            }
                            else -> {
                                DGAUtils.showModal(activity!!, "Error", "Error processing your request.")
                                activity!!.supportFragmentManager.popBackStack()
                            }
                        }
                    }
            })
        }
    }

    private fun updateListData() {
        if (contactMethods != null) {
            val cm = contactMethods!!
            // Clearing first means a repeated fetch replaces the cells instead of appending
            // duplicates. The email cell, if present, always comes before the phone cell.
            items.clear()

            if (cm.email != null) {
                val email = cm.email!!
                // The label shows the helper's output with each '*' drawn as '•'. The full address
                // is stored as cell data, which cellTapListener later reads.
                items.add(TappableCell(String.format("My email %s", DGAUtils.obfuscateEmail(email).replace("*", "•")), email, cellTapListener))
            }

            if (cm.phone != null) {
                var phone = cm.phone!!
                // Only phones without a dash are reformatted, and the !! throws if formatPhoneNo
                // returns null. The formatted value becomes the cell data.
                if (!phone.contains("-")) {
                    phone = DGAUtils.formatPhoneNo(phone)!!
                }
                items.add(TappableCell(String.format("My phone via SMS %s", DGAUtils.obfuscatePhone(phone).replace("*", "•")), phone, cellTapListener))
            }
        }
    }

    /**
     * The caller must pass the tapped cell, a selection callback and a completion callback, at
     * indexes 0, 1 and 2 in that order.
     */
    var cellTapListener: VCallback = object: VCallback {
        override fun callback(os: Array<Any?>) {
            val cell = os[0] as TappableCell
            val selectCallback = os[1] as Callback
            val viewPassCallback: Callback = os[2] as Callback

            val contactString = cell.data as String
            // The selection callback runs before the network request starts.
            selectCallback.callback(null)

            // The same "@" test picks both the service method ("email" or "sms") and the
            // confirmation screen's display mode.
            val isEmail = (cell.data as String).contains("@")
            recoverPassword(contactString, if (isEmail) {"email"} else {"sms"}, if (isEmail) {PasswordRecoveryFragment.DisplayMode.Email} else {PasswordRecoveryFragment.DisplayMode.Phone}, viewPassCallback)
        }
    }

    override fun onResume() {
        super.onResume()
        // The toolbar back button pops a single back-stack entry and returns to the previous
        // screen.
        delegate?.setupToolbar(TBOptions(arrayListOf(
            TBTool(TBOptions.ToolType.IconBtn, R.drawable.back_arrow, -1, object: Callback { override fun callback(o: Any?) { activity!!.supportFragmentManager!!.popBackStack() } })
        ), arrayListOf(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Password Recovery")))
    }
}
