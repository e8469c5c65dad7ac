/*
 * Builds the signup step that lists where an authentication code can be sent and sends that code
 * when the user taps an entry. The list is built when the view is created: demo mode uses fixed
 * sample entries, otherwise the entries come from contactMethods, and then setupAdapter shows
 * them. Every entry shares one tap handler. That handler runs a loading animation, requests the
 * code through DGADataService.sendTempPassword, and on success pushes
 * SignupAuthenticationCodeFragment for the chosen destination. In demo mode it skips the request
 * and goes to the next screen after one second.
 */
package com.galrilix.mobileapp.fragments.security.signup

import android.os.Bundle
import android.os.Handler
import android.view.View
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.security.DGABaseSecuritySelectionFragment
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.cells.TappableCell
import com.galrilix.mobileapp.models.res.ContactMethods
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.VCallback
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

class SignupAuthenticationCodeSelectionFragment : DGABaseSecuritySelectionFragment() {
    /**
     * Set by the caller before the view is created; if it is still null, updateListData adds
     * nothing and the list keeps whatever items already held.
     */
    var contactMethods : ContactMethods? = null

    override fun onBackPressed(): Boolean {
        return true
    }

    /**
     * Shared by every list entry. The tapping code must pass the cell, a start-animation callback
     * and a stop-animation callback at indices 0, 1 and 2; any other order fails the casts.
     */
    private val authenticationCodeWSCallback : VCallback = object : VCallback{
        override fun callback(vararg os: Any?) {
            val cell = os[0] as TappableCell
            val startAnimationCallback = os[1] as Callback
            val stopAnimationCallback = os[2] as Callback

            // The animation starts before either branch, and each branch stops it exactly once: in
            // the demo delay, or in the completion callback given to sendTempPassword.
            startAnimationCallback.callback(null)

            // Demo mode simulates a successful send after a short delay
            if(DGAAppState.inDemoMode){
                Handler().postDelayed({
                    stopAnimationCallback.callback(null)

                    val codeFragment = SignupAuthenticationCodeFragment()

                    codeFragment.codeSentToText = cell.data as String
                    delegate?.requestFragmentChange(codeFragment, TransitionType.SlideFromRight)

                }, 1000)

            }else {
                val isEmail : Boolean = (cell.data as String).contains("@")
                sendTempPassword(
                    cell.data as String,
                    if (isEmail) ContactMethodType.email else ContactMethodType.phone,
                    object : Callback{
                        override fun callback(o: Any?) {
                            // sendTempPassword opens the code screen itself on success, and
                            // shows the error modal on failure, so this just stops the animation.
                            stopAnimationCallback.callback(null)
                        }
                    })
            }
        }
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        DGAUtils.logMixpanelEvent(activity!!, "Signup (2 of 3): Request 2 Factor Code")

        setTitle(getString(R.string.select_option_for_auth_code))
        if(DGAAppState.inDemoMode){
            val email = "demo.user@mail.example"
            val phone  = "585-555-5555"
            val obfEmail = DGAUtils.obfuscateEmail(email)
            val obfPhone = DGAUtils.obfuscatePhone(phone)

            // The list is cleared before refilling, so recreating the view does not duplicate
            // entries.
            items.clear()
            items.addAll (
                    arrayListOf(
                            TappableCell(
                                "Send to email: %s".format(obfEmail), "demo.user@mail.example", authenticationCodeWSCallback),
                            TappableCell(
                                "Send to Mobile: %s".format(obfPhone), "demo.user@mail.example", authenticationCodeWSCallback)
                    ))

        }else{
            // Populate list data
            updateListData()
        }

        // Runs on both paths, so the adapter is bound only after the list is built.
        setupAdapter(null)
    }

    private fun updateListData(){
        contactMethods?.let{

            items.clear()

            val email : String? = it.email
            val phone : String? = it.phone

            // A missing address or number simply adds no entry, so the list can hold zero, one or
            // two choices.
            if(email != null){
                val obfEmail = DGAUtils.obfuscateEmail(email)
                // Put list item with callback
                items.add(TappableCell("My email %s".format(obfEmail.replace("*", "\u2022")), email,
                    authenticationCodeWSCallback))
            }
            // A phone value equal to "***" is treated like a missing one and gets no entry.
            if(phone != null && phone != "***"){
                val obfPhone = DGAUtils.obfuscatePhone(phone)
                // Put list item with callback
                items.add(TappableCell("My phone via SMS %s".format(obfPhone.replace("*", "\u2022")), phone, authenticationCodeWSCallback))
            }

        }
    }

    /**
     * contactString is used only for the next screen's text. The request itself sends
     * signupData.contactString from the app state, and the !! there throws if signupData or its
     * contactString is null.
     */
    fun sendTempPassword(contactString: String?, method: ContactMethodType, callback: Callback? = null){

        DGAUtils.logMixpanelEvent(this.activity!!, "Signup (2 of 3): 2 Factor Code Requested - Submit")

        // attempt sending
        DGADataService.get(this.activity!!).sendTempPassword(DGAAppState.get(this.activity!!).signupData?.contactString!!,
            method.name,
            successCallback = object:Callback {
                override fun callback(o: Any?) {

                    DGAUtils.logMixpanelEvent(this@SignupAuthenticationCodeSelectionFragment.activity!!, "Signup (2 of 3): 2 Factor Code Requested - Success")

                    // The caller is told the outcome first, true on success and false on failure,
                    // so the animation stops before the screen changes or the error modal opens.
                    callback?.callback(true)

                    val codeFragment = SignupAuthenticationCodeFragment()
                    // A null destination is passed on as an empty string, so the code screen
                    // always gets non-null text.
                    codeFragment.codeSentToText = contactString ?: ""
                    codeFragment.method = method

                    delegate?.requestFragmentChange(codeFragment, TransitionType.SlideFromRight)
                }
            },
            failureCallback = object : Callback{
                override fun callback(o: Any?) {

                    DGAUtils.logMixpanelEvent(this@SignupAuthenticationCodeSelectionFragment.activity!!, "Signup (2 of 3): 2 Factor Code Requested - Failure")

                    callback?.callback(false)

                    DGAUtils.showModal(this@SignupAuthenticationCodeSelectionFragment.activity!!,
                        "Error", "Error processing your request.");
                }
            })
    }

    override fun onResume() {
        super.onResume()

        // The same empty list is used for both tool groups, so the toolbar shows only its title.
        val tools : List<TBTool> = listOf()

        delegate?.setupToolbar(
            TBOptions(
                tools,
                tools,
                TBTitleOptions(R.color.white,
                    R.color.colorPrimary,
                    "Signup Step 2: Authentication Code")
            )
        )
    }
}
