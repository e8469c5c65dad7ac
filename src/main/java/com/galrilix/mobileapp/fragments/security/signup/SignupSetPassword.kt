/*
 * Runs the third sign-up step, where the user types a new password twice and submits it.
 * handleValidation checks both fields, builds one combined error message and turns the field
 * borders red; resetErrors undoes this at the start of every check. When the input passes in demo
 * mode, a one-second delay stands in for the network, a fixed user is saved and the accounts
 * screen opens. Otherwise the password goes to the data service with the sign-up data kept in
 * DGAAppState, and on success login() signs in with the contact string and new password, saves the
 * returned user and opens the accounts screen. Login subscriptions are held in
 * compositeDisposable, which onDestroyView clears.
 */
package com.galrilix.mobileapp.fragments.security.signup

import android.os.Bundle
import android.os.Handler
import android.support.v4.content.ContextCompat
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.models.req.LoginReq
import com.galrilix.mobileapp.models.res.LoginRes
import com.galrilix.mobileapp.models.res.UserRes
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.utils.EMIntentUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions

import io.reactivex.Observer
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.Disposable
import io.reactivex.schedulers.Schedulers

import org.json.JSONException
import org.json.JSONObject

class SignupSetPassword : DGABaseFragment() {
    /**
     * Set by the caller before the view is created and read only in onViewCreated to fill the
     * user-id label; a null value leaves that label unchanged.
     */
    var email: String? = null
    var phone: String? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?,
                              savedInstanceState: Bundle?) =
            inflater.inflate(R.layout.fragment_set_password, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEvent(activity!!, "Signup (3 of 3): Set Password")

        // The submit button and the keyboard's done action both run the same validation.
        this.view!!.findViewById<DGAButton>(R.id.btnSubmit).setOnClickListener { handleValidation() }

        this.view!!.findViewById<EMEditText>(R.id.etConfirmPassword)
                .setOnEditorActionListener { _, actionId, _ ->
                    when (actionId) {
                        // Only IME_ACTION_DONE validates and hides the keyboard, but the listener
                        // returns true for every action, so each editor action on this field
                        // counts as consumed.
                        EditorInfo.IME_ACTION_DONE -> {
                            handleValidation()
                            (activity as DGAActivity).hideKeyboard(activity)
                        }
                    }
                    true
                }
        this.view!!.findViewById<EMTextView>(R.id.btnDGAPhoneNumber).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Signup (3 of 3): Contact DGA Phone Selected")
            EMIntentUtils.showPhone(activity!!.applicationContext, getString(R.string.dga_phone_no))
        }

        // With both set, the label reads "<email>\nor\n<formatted phone>"; with only phone set,
        // the label's existing text is kept and "or" plus the phone is added after it.
        if(email != null)
        {
            this.view!!.findViewById<EMTextView>(R.id.txtUserIdLabel).text = email!!
        }
        if(phone != null)
        {
            this.view!!.findViewById<EMTextView>(R.id.txtUserIdLabel).text = "${this.view!!.findViewById<EMTextView>(R.id.txtUserIdLabel).text}\nor\n${DGAUtils.formatPhoneNo(phone)}"
        }
    }

    private fun handleValidation() {
        resetErrors()

        val password = view!!.findViewById<EMEditText>(R.id.etPassword).`val`()
        val confirmPass = view!!.findViewById<EMEditText>(R.id.etConfirmPassword).`val`()
        var errors = ""

        // An empty field and a mismatch give the same message, so two empty fields report
        // "Passwords do not match" along with the pattern error below.
        if (password == "" ||
                confirmPass == "" ||
                password != confirmPass) {
            errors += "Passwords do not match"
        }

        // At least 8 characters, with an uppercase letter, a lowercase letter and a digit
        val isValidPattern = Regex("^(?=.*?[A-Z])(?=.*?[a-z])(?=.*?[0-9]).{8,}\$").matches(password)
        // Examples: "Abcdefg1" passes, while "abcdefg1", "ABCDEFG1", "Abcdefgh" or any input
        // under 8 characters fails.
        if(!isValidPattern)
        {
            // The newline joins both messages when both apply. For example, "abc" in both fields
            // gives only the pattern error, while "Abcdefg1" and "Abcdefg2" give only the mismatch
            // error. The pattern is tested on the first field alone.
            if(errors != "")
                errors += "\n"
            errors += "Password must contain at least 8 characters, 1 uppercase letter, 1 lowercase letter and 1 number"
        }

        if (errors != "") {
            // Inline errors and a modal are both shown; the modal carries a general hint, and the
            // inline text carries the specific reasons.
            showErrors(errors)
            DGAUtils.showModal(activity!!, "Set Password Error", "Please follow password requirements")
        } else {
            // The button's loading dots start before either branch, so each path below must
            // complete or end the animation itself.
            view!!.findViewById<DGAButton>(R.id.btnSubmit).animateLoginDots()

            if(DGAAppState.inDemoMode)
            {
                // Fake our data service delay like we
                // have to do a network call.
                Handler().postDelayed({
                    // Save data
                    DGAPrefs.get(activity!!.applicationContext).setLoggedIn(true)
                    // The demo user is a fixed record, saved together with the logged-in flag
                    // before the screen changes.
                    DGAAppState.get(activity!!.applicationContext).saveUser(UserRes("123","Jane Doe","Jane","Doe","jdoe@demo.example","(555) 555-0100"))

                    delegate?.requestFragmentChange(AccountsFragment())
                }, 1000)
            }else {
                DGAUtils.logMixpanelEvent(activity!!, "Signup (3 of 3): Set Password - Submit")
                // signupData and its temporary password, contact string and code must all be
                // non-null here, because each !! throws otherwise. The first callback handles
                // success and the second handles a service error.
                DGADataService.get(activity!!).setPassword(DGAAppState.get(activity!!).signupData?.tempPassword!!, password, confirmPass, DGAAppState.get(activity!!).signupData?.contactString!!, DGAAppState.get(activity!!).signupData?.vCode!!,
                        Callback {
                            // Valid Set Password
                            sendUserToMixPanel(DGAAppState.get(activity!!).signupData?.contactString!!)
                            DGAUtils.logMixpanelEvent(activity!!, "Signup (3 of 3): Signup Success")
                            // The animation is completed here, and login() starts it again through
                            // doOnSubscribe while the sign-in request runs.
                            view!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()

                            login(DGAAppState.get(activity!!).signupData?.contactString!!, password)
                        },
                        Callback {
                            // Error Setting Password
                            DGAUtils.logMixpanelEvent(activity!!, "Signup (3 of 3): Set Password - Failure")
                            // endLoginAnimation rather than completeLoginAnimation is used on
                            // failure, and the user stays on this screen.
                            view!!.findViewById<DGAButton>(R.id.btnSubmit).endLoginAnimation()

                            DGAUtils.showModal(activity!!, "Warning", "Set Password Service Error")
                        })
            }
        }
    }

    /**
     * Builds a one-key JSON object that maps "username" to the given value; a JSONException is
     * logged under the "MYAPP" tag and is not rethrown.
     */
    private fun sendUserToMixPanel(username: String) {
        val jsonObjectUser: JSONObject? = JSONObject()
        try
        {
            jsonObjectUser?.put("username", username)
        }
        catch (e: JSONException)
        {
            Log.e("MYAPP", "Unable to add properties to JSONObject", e)
        }
    }

    private fun login(username: String, password: String){
        // If api is null, the ?. chain yields null and no request or callback happens. The work
        // runs on a new thread, and results are delivered on the main thread, so the callbacks
        // below can touch views.
        api?.login(LoginReq(username, password).getAsMap())
                ?.subscribeOn(Schedulers.newThread())
                ?.observeOn(AndroidSchedulers.mainThread())
                ?.doOnSubscribe{
                    view!!.findViewById<DGAButton>(R.id.btnSubmit).animateLoginDots()
                }
                ?.doOnComplete{
                    view!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                }
                ?.subscribe(object: Observer<LoginRes> {
                    // Left empty because doOnComplete above already finishes the button animation.
                    override fun onComplete() {

                    }

                    override fun onSubscribe(d: Disposable) {
                        // Dropped with the view, so no answer reaches a screen that is gone.
                        compositeDisposable.add(d)
                    }

                    override fun onNext(value: LoginRes) {
                        Log.d("LOGIN", "onNext: ${value.toString()}")
                        // The logged-in flag and the user returned by the server are saved before
                        // the screen changes to the accounts list.
                        DGAPrefs.get(activity!!.applicationContext).setLoggedIn(true)
                        DGAAppState.get(activity!!.applicationContext).saveUser(value.user)
                        DGAUtils.logMixpanelEvent(activity!!, "Post Signup Sign In - Success")
                        delegate?.requestFragmentChange(AccountsFragment())
                    }

                    override fun onError(e: Throwable) {
                        e.printStackTrace()

                        // Calls completeLoginAnimation and then endLoginAnimation, leaving the
                        // button out of its loading state before the warning appears.
                        view!!.findViewById<DGAButton>(R.id.btnSubmit).completeLoginAnimation()
                        view!!.findViewById<DGAButton>(R.id.btnSubmit).endLoginAnimation()
                        DGAUtils.logMixpanelEvent(activity!!, "Post Signup Sign In - Failure")
                        // The dialog's OK callback is empty, so pressing it adds nothing beyond
                        // whatever the dialog does on its own.
                        val builder = EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                .setTitle("Warning!")
                                .setMsg("Set Password Error.")
                                .setupOkButton("OK", Callback {

                                })
                        builder.build().show()
                    }
                })
    }

    private fun resetErrors() {
        // INVISIBLE keeps the space of the error text, so the layout does not shift when errors
        // appear or clear.
        view!!.findViewById<EMTextView>(R.id.txtErrorMessage).visibility = View.INVISIBLE

        val field = view!!.findViewById<EMEditText>(R.id.etPassword)
        val fieldDrawable = field.background
        // Recolors only the fieldBorder layer of each field's background; showErrors paints the
        // same layer in dga_red, and this method returns it to medium gray.
        EMDrawingUtils.setDrawableLayerColor(fieldDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.colorMedGray))

        val confirmField = view!!.findViewById<EMEditText>(R.id.etConfirmPassword)
        val confirmFieldDrawable = confirmField.background
        EMDrawingUtils.setDrawableLayerColor(confirmFieldDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.colorMedGray))
    }

    private fun showErrors(errors: String) {
        view!!.findViewById<EMTextView>(R.id.txtErrorMessage).text = errors
        view!!.findViewById<EMTextView>(R.id.txtErrorMessage).visibility = View.VISIBLE

        val field = view!!.findViewById<EMEditText>(R.id.etPassword)
        val fieldDrawable = field.background
        EMDrawingUtils.setDrawableLayerColor(fieldDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.dga_red))

        val confirmField = view!!.findViewById<EMEditText>(R.id.etConfirmPassword)
        val confirmFieldDrawable = confirmField.background
        EMDrawingUtils.setDrawableLayerColor(confirmFieldDrawable, R.id.fieldBorder, ContextCompat.getColor(context!!, R.color.dga_red))
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is set up on every resume with no left or right tools and with the step
        // title.
        delegate?.setupToolbar(TBOptions(
                leftTools = listOf(),
                rightTools = listOf(),
                titleOptions = TBTitleOptions(
                        txtColor = R.color.white,
                        bgColor = R.color.colorPrimary,
                        title = "Signup Step 3: Set Password")))
    }

    override fun onDestroyView() {
        // The sign-in after sign-up is dropped with the view it would answer into.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    /**
     * Returns true for every back press, without any other action.
     */
    override fun onBackPressed(): Boolean {
        return true
    }
}
