/*
 * Drives the second signup step, where the user enters an authentication code that was sent to
 * them and can ask for a new one. The caller sets method and codeSentToText before showing the
 * fragment, and onViewCreated wires the listeners that use them. The submit button and the
 * keyboard Done key both run handleValidation. After an empty check, it either waits in demo mode
 * or sends the code to DGADataService.verifyTempPassword. On success it stores the code in the
 * shared DGAAppState signup data and moves to SignupSetPassword with the returned email and phone.
 */
package com.galrilix.mobileapp.fragments.security.signup

import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.res.VerifyTempPasswordRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions

class SignupAuthenticationCodeFragment : DGABaseFragment() {
    
    /**
     * Contact channel whose name goes with a resend request; while it is null, the resend button
     * only shows a warning dialog.
     */
    var method: ContactMethodType? = null
    /**
     * Shown under the heading once the view is created, and repeated in the message after a
     * successful resend.
     */
    var codeSentToText: String = ""

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_authentication_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEvent(activity!!,"Signup (2 of 3): Enter 2 Factor Code")
        
        val txtCodeSentTo = getView()!!.findViewById<EMTextView>(R.id.txtCodeSentTo)
        txtCodeSentTo.text = "Authentication code sent to:\n$codeSentToText"
        
        getView()!!.findViewById<EMButton>(R.id.btnRequestCode).setOnClickListener {
            
            // A resend needs both the stored contact string and the method name, and the !!
            // assertions in the else branch depend on this check passing.
            if (DGAAppState.get(activity!!).signupData?.contactString == null
                    || method?.name == null) {
                EMDialog.EMDialogBuilder(context, EMDialog.ModalType.Warning)
                        .setTitle("Error")
                        .setMsg("Error Retrieving New Authentication Code")
                        .setOkBtnText("Ok")
                        .build().show()
            }
            else {
                // The first lambda runs when the service reports success and the second on
                // failure, and each of them only shows a modal.
                DGADataService.get(activity!!).sendTempPassword(DGAAppState.get(activity!!).signupData?.contactString!!, method?.name!!,
                        {
                            
                            DGAUtils.showModal(activity!!,"Authentication Code Sent","A new authentication code has been sent to $codeSentToText")
                        },
                        {
                            
                            DGAUtils.showModal(activity!!,"Error","Error occurred sending Authentication Code")
                        })
            }
            
        }
        
        // Done repeats the submit button's validation and also hides the keyboard, and the
        // listener returns true for every action id, not only Done.
        getView()!!.findViewById<EMEditText>(R.id.etAuthenticationCode).setOnEditorActionListener { v, actionId, event ->
            
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                
                handleValidation()
                (activity as DGAActivity).hideKeyboard(activity)
            }
            return@setOnEditorActionListener true
        }
        
        getView()!!.findViewById<DGAButton>(R.id.btnSubmit).setOnClickListener {
            
            handleValidation()
        }

        getView()!!.findViewById<EMTextView>(R.id.btnDGAPhoneNumber).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!,"Signup (2 of 3): Contact DGA Phone Selected")
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
        }
    }

    /**
     * Validates the entered code and submits it. For example, an empty field turns the border red,
     * shows a modal and sends nothing, while a value such as 123456 starts the button's dots
     * animation and goes on to demo mode or the service.
     */
    private fun handleValidation() {

        // The border goes back to gray first, so a red border left by an earlier empty submit is
        // cleared before the new check.
        resetErrors()

        var valid = true
        val enteredCode = getView()!!.findViewById<EMEditText>(R.id.etAuthenticationCode).`val`()

        if (enteredCode == "") {
            valid = false
            showErrors()
            DGAUtils.showModal(activity!!,"Error","Please ensure you have entered an Authentication Code")
        }

        if (valid) {
            
            getView()!!.findViewById<DGAButton>(R.id.btnSubmit).animateLoginDots()

            // In demo mode no request is made: after 1000 ms the flow moves to SignupSetPassword
            // without email or phone set.
            if (DGAAppState.inDemoMode) {

                Handler().postDelayed({

                    delegate?.requestFragmentChange(SignupSetPassword(), DGABaseFragment.TransitionType.SlideFromRight)
                    
                    // hide button animation
                    getView()!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                }, 1000)
            }
            else {
                
                DGAUtils.logMixpanelEvent(activity!!,"Signup (2 of 3): 2 Factor Code Entered - Submit")
                
                // The contact string saved in signup data by the earlier step identifies who the
                // code is checked for.
                DGADataService.get(activity!!).verifyTempPassword(DGAAppState.get(activity!!).signupData?.contactString!!, enteredCode,
                        {
    
                            DGAUtils.logMixpanelEvent(activity!!,"Signup (2 of 3): 2 Factor Code Entered - Success")
                            
                            // Only a VerifyTempPasswordRes result stores the code and moves on to
                            // the next page.
                            if (it is VerifyTempPasswordRes) {

                                // The entered code is kept in the shared signup data so later
                                // signup steps can read it as the temporary password.
                                DGAAppState.get(activity!!).signupData?.tempPassword = enteredCode

                                // go to set password screen
                                val nextSignupPage = SignupSetPassword()
                                nextSignupPage.email = it.email
                                nextSignupPage.phone = it.phone
                                delegate?.requestFragmentChange(nextSignupPage, DGABaseFragment.TransitionType.SlideFromRight)
                                
                                // hide button animation
                                getView()!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                            }
                        },
                        {
                            
                            DGAUtils.logMixpanelEvent(activity!!,"Signup (2 of 3): 2 Factor Code Entered - Failure")
                            // On failure the animation is ended rather than completed, which stops
                            // the dots on the submit button.
                            getView()!!.findViewById<DGAButton>(R.id.btnSubmit).endLoginAnimation()
    
                            DGAUtils.showModal(activity!!,"Error","Error occurred processing your request")
                        })
            }
        }
    }
    
    private fun resetErrors() {
        
        val etAuthenticationCode = getView()!!.findViewById<EMEditText>(R.id.etAuthenticationCode)
        val layerDrawable = etAuthenticationCode.background
        // Recolors only the fieldBorder layer of the field's background drawable, here to medium
        // gray.
        EMDrawingUtils.setDrawableLayerColor(layerDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.colorMedGray))
    }
    
    private fun showErrors() {

        val etAuthenticationCode = getView()!!.findViewById<EMEditText>(R.id.etAuthenticationCode)
        val layerDrawable = etAuthenticationCode.background
        // Same layer as resetErrors, set to red to mark the empty field.
        EMDrawingUtils.setDrawableLayerColor(layerDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.dga_red))
    }

    override fun onResume() {
        super.onResume()

        // Both button lists are empty, so the toolbar shows only the step title in white on the
        // primary color.
        delegate?.setupToolbar(TBOptions(
                listOf(),
                listOf(),
                TBTitleOptions(
                        R.color.white,
                        R.color.colorPrimary,
                        "Signup Step 2: Authentication Code")))
    }

    override fun onBackPressed(): Boolean {
        // Returns true for every back press, whatever the state of the form.
        return true
    }

}
