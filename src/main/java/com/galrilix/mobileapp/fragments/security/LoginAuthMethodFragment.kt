/*
 * Shows a selectable list of contact choices, email and phone, for receiving an authentication
 * code, and requests that code when one is tapped. onViewCreated builds the toolbar and fills the
 * inherited items list, either from fixed demo values or from contactMethods via updateListData,
 * and then binds the adapter. Every cell shares authenticationCodeWSCallback. On a tap, that
 * callback either waits a second in demo mode or calls DGADataService.requestAuthCode, and then
 * hands a LoginAuthCodeFragment.AuthCodeModel to nextAction. Callers should set mode,
 * contactMethods, toolbarTitle and nextAction before the view is created, because those values are
 * read there.
 */
package com.galrilix.mobileapp.fragments.security

import android.os.Bundle
import android.os.Handler
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.cells.TappableCell
import com.galrilix.mobileapp.models.res.ContactMethods
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.VCallback
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

// This class handles presentation of choose authentication method and then makes the web service call to
// send the code.
// A callback is then called to indicate user has sent code:
// (model: LoginAuthCodeFragment.AuthCodeModel): Model returned in call back that contains contact method data
class LoginAuthMethodFragment : DGABaseSecuritySelectionFragment() {
    /**
     * Receives the AuthCodeModel once a code has been requested; if it is null, a tap still sends
     * the request but nothing follows it.
     */
    var nextAction: Callback? = null
    var toolbarTitle: String = "Login Authentication"
    /**
     * Outside demo mode, a null value leaves items untouched, so the list shows whatever it
     * already held.
     */
    var contactMethods: ContactMethods? = null
    // Startup mode, either login or vcode
    var mode = AuthMethodMode.login

    /**
     * login shows no right-hand toolbar tool and sends "email" or "sms" as the request's method;
     * vcode adds backToMyLocationsTool and sends "vcode" instead.
     */
    enum class AuthMethodMode {
        login, vcode
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_login_authentication, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEvent(activity!!, "Login (2 of 3): Request 2 Factor Code")

        val rightTools: MutableList<TBTool> =
            if (mode == AuthMethodMode.login) mutableListOf() else mutableListOf(backToMyLocationsTool)

        val options = TBOptions(
            rightTools,
            listOf(),
            TBTitleOptions(R.color.white, R.color.colorPrimary, toolbarTitle)
        )
        delegate?.setupToolbar(options)

        setTitle(getString(R.string.select_option_for_auth_code))

        // Demo mode never reads contactMethods and always offers both an email cell and a phone
        // cell built from fixed strings.
        if (DGAAppState.inDemoMode) {
            val obfuscatedEmail = DGAUtils.obfuscateEmail("demo.user@mail.example")
            val obfuscatedPhone = DGAUtils.obfuscatePhone("555-555-0100")
            items.clear()
            items.addAll(listOfNotNull(
                TappableCell(
                    String.format("Send to email: %s", obfuscatedEmail),
                    "demo.user@mail.example",
                    authenticationCodeWSCallback
                ),
                TappableCell(
                    String.format("Send to Mobile: %s", obfuscatedPhone),
                    "555-555-0100",
                    authenticationCodeWSCallback
                )
            ))

        } else {
            updateListData()
        }
        // Runs after items is filled so the adapter is bound to the final list.
        setupAdapter(null)

    }


    /**
     * Adds at most one email cell and one phone cell, email first, with each '*' in the displayed
     * text swapped for '•'; the raw value is stored as the cell's data.
     */
    private fun updateListData() {
        if (contactMethods != null) {
            items.clear()
            val email = contactMethods?.email
            val phone = contactMethods?.phone
            if (email != null) {
                val obfuscated = DGAUtils.obfuscateEmail(email).replace("*", "•")
                items.add(TappableCell(
                    String.format("My email %s", obfuscated),
                    email,
                    authenticationCodeWSCallback))
            }


            // A phone value that is exactly "***" gets no cell.
            if (phone != null && phone != "***" ) {

                val obfuscated = DGAUtils.obfuscatePhone(phone).replace("*","•")
                items.add(TappableCell(
                    String.format("My phone via SMS %s", obfuscated),
                    phone,
                    authenticationCodeWSCallback)
                )
            }

        }
    }

    private val authenticationCodeWSCallback =  object : VCallback {
        override fun callback(vararg options: Any?) {
            // Expects options to hold the tapped cell, a start callback and an end callback, in
            // that order; any other shape throws on the cast.
            val cell = options[0] as TappableCell
            val startActivityCallback = options[1] as Callback
            val endActivityCallback = options[2] as Callback
            // Signals the start of work before the request is built.
            startActivityCallback.callback(null)
            val contactString = cell.data as String
            val emailMode = contactString.contains("@")
            val ct = if (emailMode) ContactMethodType.email else ContactMethodType.phone
            val ctOutString = if (emailMode) ContactMethodType.email.name else "sms"

            // The same contact string fills both the first and the third fields of the model.
            val dataModel = LoginAuthCodeFragment.AuthCodeModel(contactString, ct, contactString)

            if (DGAAppState.inDemoMode) {
                // Simulates the round trip: after 1000 ms on this thread's looper, it ends the
                // activity and passes the model on.
                Handler().postDelayed({
                    endActivityCallback.callback(null)
                    this@LoginAuthMethodFragment.nextAction?.callback(dataModel)
                }, 1000)

            } else {

                //Request Code via Web Service with callback
                val contact_method = if (mode == AuthMethodMode.login) {
                    // ctOutString stays "email" or "sms" in both modes; only this third argument
                    // becomes "vcode" in vcode mode.
                    if (emailMode) ContactMethodType.email.name else "sms"
                } else {
                    "vcode"
                }

                DGADataService.get(activity!!)
                    .requestAuthCode(
                        contactString,
                        ctOutString,
                        contact_method,
                        object : Callback {
                            override fun callback(data: Any?) {
                                //Upon successful sending of code pass the model on
                                this@LoginAuthMethodFragment.nextAction?.callback(dataModel)
                            }

                        },
                        object : Callback {
                            override fun callback(data: Any?) {
                                //Upon Failure, unless the user has left this screen
                                activity?.let {
                                    // The modal is skipped when the fragment is no longer
                                    // attached, but the end callback below still runs.
                                    DGAUtils.showModal(
                                        it,
                                        "Error",
                                        "Error occurred sending Authentication Code"
                                    )
                                }
                                endActivityCallback.callback(null)
                            }

                        })
            }
        }

    }
}
