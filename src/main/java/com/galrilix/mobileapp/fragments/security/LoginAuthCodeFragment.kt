/*
 * Runs the last login step, where the user enters a two-factor authentication code. onViewCreated
 * wires the screen. It shows a masked form of where the code was sent, lets the user ask for a new
 * code, submits on the keyboard's Done action or the submit button, and opens a phone call to a
 * support number. handleValidation clears the field's error border and rejects an empty code. It
 * then either fakes a login after a delay in demo mode, or verifies the code through
 * DGADataService. On success it marks the user logged in and moves to AccountsFragment; on failure
 * it shows a modal and stops the button animation. authCodeModel must be set before the view is
 * created, because the masked text, the resend button and real verification all depend on it.
 */
package com.galrilix.mobileapp.fragments.security

import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.TextView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.res.UserRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMButton
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions

class LoginAuthCodeFragment : DGABaseFragment() {
    /**
     * Set by the caller before the view is created. It is read once while wiring the view and
     * again on each non-demo submit, so a null value leaves the resend button unwired and real
     * verification skipped.
     */
    var authCodeModel: AuthCodeModel? = null

    /**
     * codeSentToText is only for display and masking. contactString and method are what get sent
     * to the data service when requesting or verifying a code.
     */
    data class AuthCodeModel(var codeSentToText: String = "", var method: ContactMethodType, var contactString: String)

    // Back press is consumed on this screen
    override fun onBackPressed(): Boolean {
        return true
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_authentication_code, container, false)
    }

// MARK: Lifecycle Functions

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Logging
        DGAUtils.logMixpanelEvent(activity!!, "Login (3 of 3): Enter 2 Factor Code")

        // Text containing "@" is masked as an email address. Anything else, for example a phone
        // number with no "@", is masked as a phone number.
        authCodeModel?.let { authCodeModel ->
            val obfuscatedString = if (authCodeModel.codeSentToText.contains("@")) DGAUtils.obfuscateEmail(authCodeModel.codeSentToText) else DGAUtils.obfuscatePhone(authCodeModel.codeSentToText)

            val txtCodeSentTo = view.findViewById<EMTextView>(R.id.txtCodeSentTo)
            txtCodeSentTo.text = "Authentication code sent to:\n $obfuscatedString"

            val btnRequestNewCode = view.findViewById<EMButton>(R.id.btnRequestCode)
            btnRequestNewCode.setOnClickListener(object : View.OnClickListener {
                override fun onClick(v: View?) {
                    if (authCodeModel.method?.name != null && authCodeModel.contactString != null) {
                        // Converts the contact type into the string the service expects. email
                        // becomes the enum's name, and every other ContactMethodType becomes
                        // "sms". The same string is passed as both the second and third arguments
                        // of requestAuthCode.
                        val method = if (authCodeModel.method == ContactMethodType.email) ContactMethodType.email.name else "sms"
                        DGADataService.get(activity!!).requestAuthCode(authCodeModel.contactString, method, method, Callback {
                            DGAUtils.showModal(activity!!, "Authentication Code Sent", "A new authentication code has been sent to ${authCodeModel.codeSentToText}")
                        }, Callback {
                            DGAUtils.showModal(activity!!, "Error", "Error occurred sending Authentication Code")
                        })
                    } else {
                        // Reached only if the guard above finds a null method name or contact
                        // string. No request is made in that case.
                        EMDialog.EMDialogBuilder(context, EMDialog.ModalType.Warning)
                                .setTitle("Error")
                                .setMsg("Error Retrieving New Authentication Code")
                                .setOkBtnText("Ok")
                                .build().show()
                    }
                }

            })
        }

        // Setup keyboard done listener
        val etAuthenticationCode = view.findViewById<EMEditText>(R.id.etAuthenticationCode)
        etAuthenticationCode.setOnEditorActionListener(object : TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {
                // Only the Done action validates and hides the keyboard. Returning true below
                // consumes every editor action, including ones other than Done.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    //handle login
                    handleValidation()
                    (activity as DGAActivity).hideKeyboard(activity)
                }
                return true
            }
        })

        // Setup Sign In Handler
        val btnSubmit = view.findViewById<DGAButton>(R.id.btnSubmit)
        btnSubmit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                handleValidation()
            }
        })

        // DGA Phone Number Handler
        val btnDGAPhoneNumber = view.findViewById<EMTextView>(R.id.btnDGAPhoneNumber)
        btnDGAPhoneNumber.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View?) {
                DGAUtils.logMixpanelEvent(activity!!, "Login (3 of 3): Contact DGA Phone Selected")
                EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
            }
        })
    }

// MARK: Private Functions

    private fun handleValidation() {
        // Reset Errors
        resetErrors()

        // Get Field Values
        val etAuthenticationCode = view!!.findViewById<EMEditText>(R.id.etAuthenticationCode)
        // An empty string counts as nothing entered and leads to the red border and an error modal
        // instead of a submit.
        val authenticationCode = etAuthenticationCode.`val`()

        // Validate Fields
        if (authenticationCode != "") {
            // Login
            val btnSubmit = view!!.findViewById<DGAButton>(R.id.btnSubmit)

            // The loading animation starts before either branch runs. Each success path later
            // calls completeLoginAnimation, and the verification failure calls endLoginAnimation.
            btnSubmit.animateLoginDots()
            if (DGAAppState.inDemoMode) {
                // Demo mode makes no network call. After a 1000 ms delay it stores a fixed demo
                // user, marks the user logged in and navigates, which mimics a successful
                // verification.
                Handler().postDelayed({

                    // Save User Info
                    DGAPrefs.get(activity!!.applicationContext).setLoggedIn(true)

                    // A fixed demo profile saved through DGAAppState, so the screens after login
                    // have a user to show.
                    val userRes = UserRes("123", "Demo User", "Demo", "User", "demo.user@mail.example", "(555) 555-0100")
                    DGAAppState.get(activity!!.applicationContext).saveUser(userRes)
                    delegate?.requestFragmentChange(AccountsFragment(), TransitionType.SlideFromRight)

                    view!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                }, 1000)
            } else {
                authCodeModel?.let { authCodeModel ->
                    val method = if (authCodeModel.method == ContactMethodType.email) ContactMethodType.email.name else "sms"

                    DGAUtils.logMixpanelEvent(activity!!, "Login (3 of 3): 2 Factor Code Entered - Submit")


                    // Sends the contact, the same email/"sms" mapping as the resend button, and
                    // the entered code. The first callback handles success and the second handles
                    // failure.
                    DGADataService.get(activity!!).verifyAuthenticationCode(authCodeModel.contactString, method, authenticationCode, Callback {
                        DGAUtils.logMixpanelEvent(activity!!, "Login (3 of 3): 2 Factor Code Entered - Success")

                        // Save User Info
                        DGAPrefs.get(activity!!.applicationContext).setLoggedIn(true)
                        // The 2FA flag is recorded only after real verification, never in the demo
                        // path.
                        DGAPrefs.get(activity!!.applicationContext).addUser2FA()

                        delegate?.requestFragmentChange(AccountsFragment(), TransitionType.SlideFromRight)

                        view!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                    }, Callback {
                        DGAUtils.logMixpanelEvent(activity!!, "Login (3 of 3): 2 Factor Code Entered - Failure")

                        DGAUtils.showModal(activity!!, "Error", "Error occurred processing your request")
                        // Stopping the animation without navigating leaves the user on this screen
                        // so they can correct the code or request a new one.
                        view!!.findViewById<DGAButton>(R.id.btnSubmit).endLoginAnimation()
                    })
                }
            }
        } else {
            showErrors()
            DGAUtils.showModal(activity!!, "Error", "Please ensure you have entered an Authentication Code")
        }
    }

    /**
     * Sets the border layer of the field's background drawable back to gray. handleValidation
     * calls this first, so a red border from an earlier empty submit is cleared before the new
     * check.
     */
    private fun resetErrors() {
        val etAuthenticationCode = view!!.findViewById<EMEditText>(R.id.etAuthenticationCode)
        val authCodeBG = etAuthenticationCode.background
        EMDrawingUtils.setDrawableLayerColor(authCodeBG, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.colorMedGray))
    }

    /**
     * Colors the same border layer red. It is the counterpart of resetErrors and is used only when
     * the entered code is empty.
     */
    private fun showErrors() {
        val etAuthenticationCode = view!!.findViewById<EMEditText>(R.id.etAuthenticationCode)
        val authCodeBG = etAuthenticationCode.background
        EMDrawingUtils.setDrawableLayerColor(authCodeBG, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.dga_red))
    }

    //  Lifecycle
    override fun onResume() {
        // The toolbar is rebuilt on every resume with no left or right items, only the title,
        // because another screen may have changed it while this one was hidden.
        super.onResume()

        // Setup the nav bar
        delegate?.setupToolbar(TBOptions(
                listOf(), listOf(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Login Authentication")))
    }
}
