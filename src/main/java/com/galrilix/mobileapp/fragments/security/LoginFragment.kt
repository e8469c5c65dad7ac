/*
 * Runs the sign-in screen. It reads the username and password fields and rejects empty input, then
 * either runs a timed demo sign-in that never calls the server or calls the login API through
 * RxJava. Every screen change goes through the delegate's requestFragmentChange. After a server
 * sign-in succeeds, the user and accounts are saved into shared services and a per-user flag from
 * DGAPrefs picks the next step: a verification flow through contact-method choice or an auth-code
 * request, or the accounts screen with the logged-in flag set. showError and clearError recolour
 * the same border views, and showError also stops the sign-in button animation.
 */
package com.galrilix.mobileapp.fragments.security

import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.CheckBox
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.requireView
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment
import com.galrilix.mobileapp.fragments.security.passwordrecovery.ForgotPasswordFragment
import com.galrilix.mobileapp.fragments.security.signup.SignupAuthorizationFragment
import com.galrilix.mobileapp.models.DGACacheModel
import com.galrilix.mobileapp.models.ContactMethodType
import com.galrilix.mobileapp.models.req.LoginReq
import com.galrilix.mobileapp.models.res.LoginRes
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

import mu.KLogging

/**
 * Every control is looked up through requireView(), so all wiring happens in onViewCreated, after
 * the layout inflated in onCreateView exists.
 */
class LoginFragment : DGABaseFragment() {

    /** Is Password Visible **/
    private var passwordVisible = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_login, container, false)
    }

    override fun onResume() {
        super.onResume()
        // This runs on every resume, not only on the first one, so the toolbar is set up again
        // whenever this screen returns to the front.
        setupActionBar()
    }

    override fun onDestroyView() {
        // A sign-in still under way is dropped with the view it would answer into.
        compositeDisposable.clear()
        super.onDestroyView()
    }

    override fun setupActionBar() {
        // The toolbar gets two empty lists and a title option with the primary and white colours
        // and an empty string. Because delegate is nullable, nothing is set up when there is no
        // delegate.
        delegate?.setupToolbar(TBOptions(
            listOf(),
            listOf(),
            TBTitleOptions(
                R.color.colorPrimary,
                R.color.white,
                ""
            )
        ))
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // The view event is logged each time the view is created. activity!! throws if the
        // fragment is no longer attached.
        DGAUtils.logMixpanelEvent(activity!!, "View : Login")

        /** Setup Sign In Button */
        val signInOnClick = View.OnClickListener {

            /** Clear Cache **/
            DGADataService.instance.clearCache()

            logger.info {
                "logging in with... ${DGAAppState.getPredefUsername()}"
            }

            // The dots start before validation. Each failure path ends them: showError does so for
            // local errors, and onError does so for server errors.
            requireView().findViewById<DGAButton>(R.id.btnSignIn).animateLoginDots()

            /** Clear Error */
            clearError()

            /** Get User Credentials */
            val username = requireView().findViewById<EMEditText>(R.id.etUsername).`val`()
            // val is a Kotlin keyword, so the call needs backticks. Both values are compared to ""
            // next, so only empty fields are rejected and input of only spaces passes.
            val password = requireView().findViewById<EMEditText>(R.id.etPassword).`val`()

            /** Validate */
            if (username != "" && password != "") {

                // Demo mode never contacts the server. It checks against the predefined values
                // from DGAAppState and fakes the waiting times with handlers.
                if (DGAAppState.inDemoMode) {

                    requireView().findViewById<DGAButton>(R.id.btnSignIn).animateLoginDots()

                    // The check passes if the username equals getPredefUsername() or the password
                    // equals getPredefUsername(). Anything else shows the shared
                    // invalid-credentials error.
                    if (
                        (username == DGAAppState.getPredefUsername()) ||
                        password == DGAAppState.getPredefUsername()
                    ) {
                        val multipleMethods = true

                        // Two nested delays run here. After 1000 ms the button completes its
                        // animation, and 200 ms later the screen changes, so navigation happens
                        // 1200 ms after the click. Handler() binds to the current thread's looper,
                        // which is the main thread inside a click listener.
                        Handler().postDelayed({

                            this.requireView().findViewById<DGAButton>(R.id.btnSignIn)
                                .completeLoginAnimation()

                            Handler().postDelayed({

                                if (multipleMethods) {
                                    val nextFragment = LoginAuthMethodFragment()
                                    // The chooser gets a callback instead of navigating by itself.
                                    // Whatever it passes back must be a
                                    // LoginAuthCodeFragment.AuthCodeModel, or the cast throws
                                    // ClassCastException.
                                    nextFragment.nextAction = Callback {
                                        val nextContactFragment = LoginAuthCodeFragment()
                                        nextContactFragment.authCodeModel =
                                            (it as LoginAuthCodeFragment.AuthCodeModel)
                                        delegate?.requestFragmentChange(
                                            fragment=nextContactFragment,
                                            transitionType = DGABaseFragment.TransitionType.SlideFromRight
                                        )
                                    }
                                    // No transitionType is given, so the delegate's default
                                    // transition is used.
                                    delegate?.requestFragmentChange(
                                        fragment = nextFragment
                                    )
                                } else {
                                    delegate?.requestFragmentChange(
                                        fragment=LoginAuthCodeFragment()
                                    )
                                }

                            }, 200)

                        }, 1000)

                    } else {
                        // showError also ends the login dots started above.
                        showError(getString(R.string.invalid_username_or_password))
                    }

                } else {
                    /** Login to Server */
                    api?.login(
                        LoginReq(
                            username,
                            password
                        ).getAsMap()
                    )?.subscribeOn(Schedulers.newThread())
                        ?.observeOn(AndroidSchedulers.mainThread())
                        ?.doOnSubscribe {
                            // doOnSubscribe restarts the dots when the request is subscribed.
                            requireView().findViewById<DGAButton>(R.id.btnSignIn)
                                .animateLoginDots()
                        }?.doOnComplete {
                            // doOnComplete comes after observeOn, so it runs on the main thread
                            // and can touch the button.
                            requireView().findViewById<DGAButton>(R.id.btnSignIn)
                                .completeLoginAnimation()
                        }?.subscribe(object :
                            Observer<LoginRes> {

                            // Empty because the completion work is done in doOnComplete above.
                            override fun onComplete() {

                            }

                            // observeOn makes this run on the main thread, so views, saved state
                            // and fragment changes are handled here directly.
                            override fun onNext(response: LoginRes) {

                                requireView().findViewById<DGAButton>(R.id.btnSignIn)
                                    .completeLoginAnimation()

                                /** Save user **/
                                DGAAppState.get(activity!!.applicationContext).saveUser(response.user)

                                /** Save Accounts to Cache **/
                                DGADataService.get(activity!!).accountsCache = DGACacheModel(
                                    response.accounts,
                                    DGADataService.get(activity!!).getExpDate(
                                        DGADataService.CacheType.accounts
                                    )
                                )

                                // The cast to DGAActivity throws if this fragment is hosted by
                                // another activity type.
                                DGAUtils.sendUserToMixPanel(activity as DGAActivity, response.user)

                                // The flag is read from DGAPrefs by response.user.id rather than
                                // taken from the login response, so it decides whether the
                                // verification flow is shown.
                                val user2FAEnabled = DGAPrefs.get(
                                    activity!!.applicationContext
                                ).isUser2FAEnabled(
                                    response.user.id
                                )

                                if (!user2FAEnabled) {
                                    // Navigation waits for the modal's Ok action. Until the user
                                    // taps it, the user stays on this screen.
                                    DGAUtils.showModal(
                                        activity = activity!!,
                                        title = "Verification Required",
                                        msg = "You must be verified before you can user the DGA Mobile App. Once you get a verification message, return here to login.",
                                        okBtnTxt = "Ok",
                                        action = Callback {
                                            // Email wins when it is present. With an email and a
                                            // phone, preferredMethod is email, address is
                                            // user.email and addressType is "email". With only a
                                            // phone, they are phone, user.phone and "sms".
                                            val preferredMethod = if (response.methods.email != null) ContactMethodType.email else ContactMethodType.phone
                                            val address =
                                                if (response.methods.email != null) response.user.email else response.user.phone
                                            val addressType = if (response.methods.email != null) preferredMethod.name else "sms"

                                            // With both methods, the user picks one on
                                            // LoginAuthMethodFragment. Otherwise a code is
                                            // requested directly for the single method.
                                            if (response.methods.email != null && response.methods.phone != null) {

                                                val nextFragment = LoginAuthMethodFragment()

                                                // The chooser needs contactMethods from the response
                                                // to offer both options.
                                                nextFragment.contactMethods = response.methods

                                                // This is the same callback pattern as the demo
                                                // path: the chooser returns an AuthCodeModel, which
                                                // is cast and handed to LoginAuthCodeFragment.
                                                nextFragment.nextAction = Callback {
                                                    val nextContactFragment = LoginAuthCodeFragment()
                                                    nextContactFragment.authCodeModel =
                                                        (it as LoginAuthCodeFragment.AuthCodeModel)
                                                    delegate?.requestFragmentChange(
                                                        fragment = nextContactFragment,
                                                        transitionType = DGABaseFragment.TransitionType.SlideFromRight
                                                    )
                                                }
                                                delegate?.requestFragmentChange(
                                                    fragment =  nextFragment
                                                )
                                            } else {
                                                // The same addressType string is passed as both
                                                // method and use.
                                                DGADataService.get(activity!!).requestAuthCode(
                                                    username = address,
                                                    method = addressType,
                                                    use = addressType,
                                                    successCallback = Callback {
                                                        delegate?.requestFragmentChange(
                                                            LoginAuthCodeFragment().apply {
                                                                // Email is checked first here, as in preferredMethod
                                                                // above, so the text shown and the method sent stay
                                                                // consistent. contactString is the user's own email
                                                                // or phone.
                                                                authCodeModel =
                                                                    LoginAuthCodeFragment.AuthCodeModel(
                                                                        codeSentToText = if (response.methods.email != null) response.methods.email!! else response.methods.phone!!,
                                                                        method = preferredMethod,
                                                                        contactString = address
                                                                    )
                                                            }
                                                        )
                                                    },
                                                    failureCallback = Callback {
                                                        // On failure only a modal is shown, and the user
                                                        // stays on this screen.
                                                        DGAUtils.showModal(
                                                            activity!!,
                                                            "Error",
                                                            "Error occurred sending Authentication Code"
                                                        )
                                                    }
                                                )
                                            }
                                        }
                                    )
                                } else {
                                    /** User is fully authenticated, Proceed **/
                                    DGAPrefs.get(activity!!.applicationContext).setLoggedIn(true)
                                    // The logged-in flag is set only in this branch, right before
                                    // leaving for the accounts screen.
                                    delegate?.requestFragmentChange(
                                        fragment = AccountsFragment()
                                    )
                                }
                            }

                            override fun onSubscribe(d: Disposable) {
                                // Dropped with the view, so no answer reaches a screen that is gone.
                                compositeDisposable.add(d)
                            }

                            override fun onError(e: Throwable) {
                                e.printStackTrace()
                                // The dots are ended before the dialog so the button is usable
                                // again.
                                requireView().findViewById<DGAButton>(R.id.btnSignIn)
                                    .endLoginAnimation()
                                // localizedMessage can be null. The == true checks treat null as
                                // no match, so a null message falls through to "Login Error". A
                                // message containing "401" gives "Invalid Credentials".
                                val error = e.localizedMessage
                                val errMsg: String =
                                    if (error?.contains("Unable to resolve host") == true) {
                                        "Connection Unavailable"
                                    } else if (error?.contains("401") == true) {
                                        "Invalid Credentials"
                                    } else {
                                        "Login Error"
                                    }
                                // The activity passed here is nullable.
                                EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.Warning)
                                    .setTitle("Warning!")
                                    .setMsg(errMsg)
                                    .setOkBtnText("Ok")
                                    .build()
                                    .show()
                            }
                        })
                }
            } else {
                // This branch runs when either field is an empty string.
                showError(getString(R.string.fill_in_all_fields))
            }
        }

        /** Fill predefined credentials */
        if (DGAAppState.preloadCredentials) {
            // Filling the fields here does not sign in. The user still has to press the button or
            // the Done key.
            requireView().findViewById<EMEditText>(R.id.etUsername).setText(DGAAppState.getPredefUsername())
            requireView().findViewById<EMEditText>(R.id.etPassword).setText(DGAAppState.getPredefPassword())
        }

        /** Setup Toggle Password Visibility Button */
        requireView().findViewById<ImageView>(R.id.btnTogglePasswordVisibility).setOnClickListener {

            // The field is flipped first, and its new value then chooses the transformation and
            // the icon.
            passwordVisible = !passwordVisible
            if (passwordVisible) {
                // Show the password as plain text
                requireView().findViewById<EMEditText>(R.id.etPassword).transformationMethod = HideReturnsTransformationMethod()
                // While the text is visible the button shows hide_password_icon. While the text is
                // masked it shows show_password_icon.
                requireView().findViewById<ImageView>(R.id.btnTogglePasswordVisibility).setImageResource(R.drawable.hide_password_icon)
            } else {
                // Mask the password
                requireView().findViewById<EMEditText>(R.id.etPassword).transformationMethod = PasswordTransformationMethod()
                requireView().findViewById<ImageView>(R.id.btnTogglePasswordVisibility).setImageResource(R.drawable.show_password_icon)
            }
        }

        /** Setup Password Field */
        requireView().findViewById<EMEditText>(R.id.etPassword).setOnEditorActionListener(object: TextView.OnEditorActionListener {
            override fun onEditorAction(v: TextView?, actionId: Int, event: KeyEvent?): Boolean {

                // Only the Done action runs the same listener as the sign-in button. Other editor
                // actions are ignored.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    /** Request Login **/
                    signInOnClick.onClick(v)
                }

                // Returning false lets TextView still do its default handling for the action, such
                // as hiding the keyboard on Done.
                return false
            }
        })

        /** Setup Remember Me Check Box */
        requireView().findViewById<CheckBox>(R.id.cbRememberMe).isChecked = true

        // One Custom Tabs intent is built here for the terms link.
        val builder = CustomTabsIntent.Builder()
        // One intent is built and reused by every click on the terms link.
        val customTabsIntent = builder.build()

        /** Setup Sign In Button */
        requireView().findViewById<DGAButton>(R.id.btnSignIn).setOnClickListener(signInOnClick)

        /** Setup Sign Up Button */
        requireView().findViewById<EMTextView>(R.id.btnSignup).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                // The sign-up screen slides in from the right.
                delegate?.requestFragmentChange(SignupAuthorizationFragment(), DGABaseFragment.TransitionType.SlideFromRight)
            }
        })

        /** Setup TOS Button */
        requireView().findViewById<EMTextView>(R.id.btnTOS).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                DGAUtils.logMixpanelEvent(activity!!, "Login: Terms of Service Selected")

                // The URL is read from a string resource on each click.
                customTabsIntent.launchUrl(context, Uri.parse(getString(R.string.dga_tos_url)))
            }
        })

        /** Setup Forgot Password Button */
        requireView().findViewById<EMTextView>(R.id.btnForgotPassword).setOnClickListener(object:
            View.OnClickListener {
            override fun onClick(v: View?) {
                validateAndSubmitForgotPassword()
            }
        })

        /** Setup DGA Phone Number Button */
        requireView().findViewById<EMTextView>(R.id.btnDGAPhoneNumber).setOnClickListener {
            DGAUtils.logMixpanelEvent(activity!!, "Login: Contact DGA Phone Selected")

            // The number comes from a string resource and is passed with the application context.
            EMIntentUtils.showPhone(
                activity!!.applicationContext,
                getString(R.string.dga_phone_no)
            )
        }
    }

    /**
     * Password recovery needs a username first. It takes it from the same field the sign-in uses.
     */
    private fun validateAndSubmitForgotPassword() {
        val username = requireView().findViewById<EMEditText>(R.id.etUsername).`val`()

        // Validate Username
        if (username.isEmpty()) {
            // The modal's title is empty. Because isEmpty is used, input of only spaces still
            // passes.
            DGAUtils.showModal(activity!!, "", "Please enter a username to continue.")
        } else {

            val nextFragment = ForgotPasswordFragment()
            // The username is set before the change so the next screen has it when it starts.
            nextFragment.username = username

            delegate?.requestFragmentChange(
                fragment = nextFragment,
                transitionType = DGABaseFragment.TransitionType.SlideFromRight
            )
        }
    }

    /**
     * showError is shared by the empty-field check and the demo mismatch. It shows the message,
     * turns the border views red and ends the sign-in animation.
     */
    internal fun showError(msg: String) {
        requireView().findViewById<EMTextView>(R.id.txtError).visibility = View.VISIBLE
        requireView().findViewById<EMTextView>(R.id.txtError).text = msg
        // context!! throws if the fragment is detached when an error is shown.
        requireView().findViewById<View>(R.id.formBorderMiddle).setBackgroundColor(ContextCompat.getColor(context!!, R.color.dga_red))
        // Only the layer with id fieldBorder inside each background drawable is recoloured, and
        // the top and bottom borders are handled the same way.
        EMDrawingUtils.setDrawableLayerColor(
            requireView().findViewById<RelativeLayout>(R.id.formBorderTop).background,
            R.id.fieldBorder,
            ContextCompat.getColor(context!!, R.color.dga_red)
        )
        EMDrawingUtils.setDrawableLayerColor(
            requireView().findViewById<RelativeLayout>(R.id.formBorderBottom).background,
            R.id.fieldBorder,
            ContextCompat.getColor(context!!, R.color.dga_red)
        )
        // Ending the dots here means every error shown through showError also resets the button.
        requireView().findViewById<DGAButton>(R.id.btnSignIn).endLoginAnimation()
    }

    /**
     * clearError undoes the colours and visibility set by showError. It leaves the error text and
     * the button animation as they are.
     */
    internal fun clearError() {
        requireView().findViewById<EMTextView>(R.id.txtError).visibility = View.GONE
        // The middle border goes back to edit_text_dk_border, the same colour used for the top and
        // bottom layers below.
        requireView().findViewById<View>(R.id.formBorderMiddle).setBackgroundColor(ContextCompat.getColor(context!!, R.color.edit_text_dk_border))
        EMDrawingUtils.setDrawableLayerColor(
            requireView().findViewById<RelativeLayout>(R.id.formBorderTop).background,
            R.id.fieldBorder,
            ContextCompat.getColor(context!!, R.color.edit_text_dk_border)
        )
        EMDrawingUtils.setDrawableLayerColor(
            requireView().findViewById<RelativeLayout>(R.id.formBorderBottom).background,
            R.id.fieldBorder,
            ContextCompat.getColor(context!!, R.color.edit_text_dk_border)
        )
    }

    /**
     * The KLogging companion provides the logger used in the sign-in listener.
     */
    companion object : KLogging()
}
