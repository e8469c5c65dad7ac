/*
 * Runs the first signup step. It collects an email-or-phone value and a verification code and
 * rejects the attempt when either is empty. Otherwise it passes the values to
 * DGADataService.signUp or, when DGAAppState.inDemoMode is set, fakes the server answer after one
 * second. The submit button and the Done key on the code field both lead into handleValidation,
 * which calls resetErrors before each attempt and showErrors when a field is empty. On success the
 * entered values are stored in DGAAppState's signupData and the delegate is asked to slide in the
 * code-selection fragment. Server failures stop the button animation and show a warning dialog
 * whose text depends on the error type.
 */
package com.galrilix.mobileapp.fragments.security.signup

import android.app.Activity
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
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.res.ContactMethods
import com.galrilix.mobileapp.models.res.SignupRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions

import retrofit2.HttpException

class SignupAuthorizationFragment : DGABaseFragment() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_signup_authorization, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEvent(activity!!, "Signup (1 of 3): Enter ID / VCode")

        // Both field borders start gray, the same color resetErrors restores; showErrors' red is
        // the only other border color set here.
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etEmailPhone).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.colorMedGray))
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etVCode).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.colorMedGray))
        // Tapping submit runs the same validation path as pressing Done on the code field.
        requireView().findViewById<DGAButton>(R.id.btnSubmit).setOnClickListener(object: View.OnClickListener {
            override fun onClick(v: View?) {
                handleValidation()
            }
        })
        // Pops one back-stack entry, returning to whatever screen pushed this fragment.
        requireView().findViewById<EMTextView>(R.id.btnLogin).setOnClickListener {
            activity!!.supportFragmentManager.popBackStack()
        }
        // The keyboard is hidden only after handleValidation has read the fields and chosen its
        // branch.
        requireView().findViewById<EMEditText>(R.id.etVCode).setOnEditorActionListener { _, actionId, _ ->
            when (actionId) {
                EditorInfo.IME_ACTION_DONE -> {
                    handleValidation()
                    (activity as DGAActivity).hideKeyboard(activity!!)
                }
            }
            // Returning true marks every editor action as handled, not only Done, so default
            // keyboard handling is skipped for all of them.
            return@setOnEditorActionListener true
        }

        requireView().findViewById<EMTextView>(R.id.btnDGAPhoneNumber).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Signup (1 of 3): Contact DGA Phone Selected")
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
        }
    }

    /**
     * Both values are compared to the empty string. Any other text passes this check, and the
     * branch then depends on demo mode.
     */
    private fun handleValidation() {
        // Clearing the previous error state first means a later tap with both fields filled
        // removes the red borders and hides the message.
        resetErrors()
        val emailPhone = requireView().findViewById<EMEditText>(R.id.etEmailPhone).`val`()
        val vCode = requireView().findViewById<EMEditText>(R.id.etVCode).`val`()

        // A single empty field is enough to fail, and both borders turn red because the check does
        // not record which one was empty.
        if (emailPhone == "" || vCode == "") {
            showErrors()

            DGAUtils.showModal(activity!!, "Authentication Error", "Please ensure you have entered the correct information")
        }
        else {
            requireView().findViewById<DGAButton>(R.id.btnSubmit).animateLoginDots()
            // The demo branch never calls the data service and logs no events; it only simulates
            // the two outcomes.
            if (DGAAppState.inDemoMode) {
                // This logic just mocks an example of how this works in the loaded api from this request
                val existingEmails = arrayListOf("demo.user@mail.example")
                // Handler() binds to the calling thread's Looper, so for a click or editor action
                // the delayed block runs on the main thread.
                Handler().postDelayed({
                    // The user may have left this screen during the delay.
                    if (view == null) return@postDelayed
                    // Example: entering the one listed address leads to the account-exists screen;
                    // any other non-empty value is treated as a new signup.
                    if (existingEmails.contains(emailPhone)) {
                        // Load authorization exists messaging
                        val fragment = SignupAuthorizationMessageFragment()
                        fragment.messageText = "An account already exists with this email/phone. Please click below to Sign In to the account."
                        delegate?.requestFragmentChange(fragment, TransitionType.SlideFromRight)
                    }
                    else {
                        // Load 2 factor code selection
                        DGAAppState.get(activity!!).signupData = DGAAppState.SignupData(emailPhone, vCode, "")
                        val fragment = SignupAuthenticationCodeSelectionFragment()
                        delegate?.requestFragmentChange(fragment, TransitionType.SlideFromRight)
                    }
                    // Runs after the fragment change request on both demo outcomes; the server
                    // path instead relies on the fragment change alone on success.
                    requireView().findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                }, 1000)
            }
            else {
                // The entered-values event and the request event are both logged before the
                // request is sent, so they appear even when it fails.
                DGAUtils.logMixpanelEvent(activity!!, "Signup (1 of 3): ID / VCode Entered")
                DGAUtils.logMixpanelEvent(activity!!, "Signup (2 of 3): 2 Factor Code Requested - Submit")
                DGADataService.get(activity!!).signUp(
                        emailPhone,
                        vCode,
                        Callback {
                            // The success value is cast to SignupRes; a value of any other type
                            // would throw a ClassCastException here.
                            val res = it as SignupRes
                            DGAUtils.logMixpanelEvent(activity!!, "Signup (2 of 3): 2 Factor Code Requested - Success")
                            // Start the next fragment in the signup flow
                            DGAAppState.get(activity!!).signupData = DGAAppState.SignupData(emailPhone, vCode, "")
                            val fragment = SignupAuthenticationCodeSelectionFragment()
                            // The email and phone returned by the server are handed to the next
                            // fragment through contactMethods.
                            fragment.contactMethods = ContactMethods(res.email, res.phone)
                            delegate?.requestFragmentChange(fragment, TransitionType.SlideFromRight)
                        },
                        Callback {
                            DGAUtils.logMixpanelEvent(activity!!, "Signup (2 of 3): 2 Factor Code Requested - Failure")
                            // The failure path calls endLoginAnimation, whereas the demo path
                            // calls completeLoginAnimation.
                            requireView().findViewById<DGAButton>(R.id.btnSubmit).endLoginAnimation()

                            // Only an HttpException whose message() contains "Bad Request" gets
                            // the field-specific text; any other status or non-HTTP error becomes
                            // "Server Error". Example: a 400 response with reason phrase "Bad
                            // Request" yields "Invalid or missing fields".
                            val msg = if (it is HttpException) {
                                when {
                                    it.message().contains("Bad Request") -> "Invalid or missing fields"
                                    else -> "Server Error"
                                }
                            } else "Server Error"

                            EMDialog.EMDialogBuilder(context!! as Activity, EMDialog.ModalType.Warning)
                                    .setTitle("Warning!")
                                    .setMsg(msg)
                                    .setOkBtnText("Ok")
                                    .build()
                                    .show()
                        }
                )
            }
        }
    }

    /**
     * Restores the neutral state. The error text is made INVISIBLE, so it keeps its layout space,
     * and both borders return to gray.
     */
    private fun resetErrors() {
        requireView().findViewById<EMTextView>(R.id.txtErrorMessage).visibility = View.INVISIBLE
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etEmailPhone).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.colorMedGray))
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etVCode).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.colorMedGray))
    }

    /**
     * Marks both fields red together and makes the shared error message visible.
     */
    private fun showErrors() {
        requireView().findViewById<EMTextView>(R.id.txtErrorMessage).visibility = View.VISIBLE
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etEmailPhone).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.dga_red))
        EMDrawingUtils.setDrawableLayerColor(requireView().findViewById<EMEditText>(R.id.etVCode).background, R.id.fieldBorder,
                ContextCompat.getColor(context!!, R.color.dga_red))
    }

    override fun onResume() {
        super.onResume()
        // Rebuilt on every resume, so returning to this screen from a later step restores its
        // title; no tools are passed in either list.
        delegate?.setupToolbar(TBOptions(
                emptyList(),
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
