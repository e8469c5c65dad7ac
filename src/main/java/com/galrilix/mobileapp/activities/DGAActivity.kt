/*
 * Hosts the app's single-activity UI: one fragment container swapped by requestFragmentChange,
 * plus a navigation drawer, toolbar, loading overlay and connectivity snackbar that fragments
 * drive through the FragmentDelegate callbacks. onCreate sets shared widget styles, starts the
 * connectivity monitor and picks the first screen from the stored login flag, and onDestroy
 * releases the monitor again. The REST API is built lazily on first access and wires a
 * session-expired action that logs out, clears local storage and returns to login. Back presses
 * pass through the loading-overlay guard, the top and main fragments' own handlers and then the
 * back stack, with a double-press exit at the root screens.
 */
package com.galrilix.mobileapp.activities

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.support.customtabs.CustomTabsIntent
import android.support.design.widget.Snackbar
import android.support.v4.app.Fragment
import android.support.v4.content.ContextCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.support.v7.app.AppCompatActivity
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ImageView
import android.widget.Toast

import com.crashlytics.android.Crashlytics
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.comms.DGARestService
import com.galrilix.mobileapp.comms.DGARestService.DGARestApi
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseFragment.FragmentDelegate
import com.galrilix.mobileapp.fragments.base.DGABaseFragment.TransitionType
import com.galrilix.mobileapp.fragments.base.NavigationDrawerFragment
import com.galrilix.mobileapp.fragments.base.NavigationDrawerFragment.NavigationDrawerCallbacks
import com.galrilix.mobileapp.fragments.base.SplashScreenFragment
import com.galrilix.mobileapp.fragments.security.ChangeVCodeFragment
import com.galrilix.mobileapp.fragments.security.ContactDGAFragment
import com.galrilix.mobileapp.fragments.security.LoginAuthCodeFragment
import com.galrilix.mobileapp.fragments.security.LoginAuthMethodFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import com.galrilix.mobileapp.models.res.ContactMethods
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.EMNetworkConnectivityCallback
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.fragments.ActivityIndicatorFragment
import com.fenlavo.emoba.services.EMNetworkConnectivityMonitor
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.modals.enums.EMDialogAnimType
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.mixpanel.android.mpmetrics.MixpanelAPI

import io.fabric.sdk.android.Fabric

import kotlinx.android.synthetic.main.activity_dga.*

import mu.KLogging

/**
 * Acts both as the FragmentDelegate that fragments call back into and as the drawer's callback
 * target, so navigation from either side funnels through requestFragmentChange.
 */
class DGAActivity : AppCompatActivity(), FragmentDelegate, NavigationDrawerCallbacks {

    // vars
    private var restApi: DGARestApi? = null
    /**
     * Holds the session-expired modal while it is up, so repeated expiry signals see it and do not
     * stack a second dialog; the modal's own callback sets it back to null.
     */
    var alertDialog: AlertDialog? = null
        get() = field
        set(value) {
            field = value
        }

    /**
     * Assigned in this class only by toggleNavigationDrawer; until then the ?. call in onCreate
     * skips updateContent.
     */
    var navigationDrawerFragment: NavigationDrawerFragment? = null

    /**
     * Arms the double-press exit in handleAppExit; every screen change resets it, so only two back
     * presses in a row at a root screen send the app to the background.
     */
    private var pressedBackOnce = false
    var mixpanel: MixpanelAPI? = null
    /**
     * Refreshed on each requestFragmentChange to whatever sits in fragmentContainer before the new
     * transaction.
     */
    private var currFragmentInstance: Fragment? = null

    /**
     * The connectivity bar, kept so onNetworkConnected can dismiss it; each disconnect replaces it
     * with a new one.
     */
    var snackbar: Snackbar? = null

    /**
     * True between showActivityIndicator and hideActivityIndicator; onBackPressed refuses to
     * navigate while it is set.
     */
    private var indicatorActive = false

    /**
     * Registered in initializeNetworkMonitor and unregistered in onDestroy; the two calls must
     * stay paired, since unregistering a receiver that was never registered throws.
     */
    private val networkMonitor = EMNetworkConnectivityMonitor()

    // Lifecycle
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Crash reporting is started before the layout is inflated, so a failure during inflation
        // is also reported.
        Fabric.with(this, Crashlytics())
        setContentView(R.layout.activity_dga)

        // setup mixpanel
        mixpanel = MixpanelAPI.getInstance(this, getString(R.string.mixpanel_project_token))

        // init toolbar (but set to gone until it's actually needed)
        toolbarController.visibility = View.GONE

        // setup navigation drawer
        updateNavDrawerLocked()
        navigationDrawerFragment?.updateContent()

        // setup dialog model style
        setupModalStyle()

        // setup activity indicator (but don't show it)
        initializeActivityIndicator()

        // start monitoring Network Connectivity
        initializeNetworkMonitor()

        // The stored login flag picks the first screen: splash when logged out, accounts when
        // logged in. The container is empty at this point, so requestFragmentChange takes its
        // add-and-back-stack branch.
        if (!DGAPrefs.get(this@DGAActivity).checkLoggedIn()) {
            requestFragmentChange(SplashScreenFragment())
        } else {
            // we are already logged in so skip to the accounts screen
            DGAAppState.get(applicationContext).getUser()
            requestFragmentChange(AccountsFragment())
        }

        // Pads custom image buttons handed to this TBOptions handler by 8 dp on each side; dpToPx
        // turns that into pixels for the screen density, e.g. 16 px at a 2x density.
        TBOptions.customImageButtonHandler = Callback {
            (it as ImageView).setPadding(EMDrawingUtils.dpToPx(this@DGAActivity, 8),
                    EMDrawingUtils.dpToPx(this@DGAActivity, 8),
                    EMDrawingUtils.dpToPx(this@DGAActivity, 8),
                    EMDrawingUtils.dpToPx(this@DGAActivity, 8))
        }
    }

    override fun onDestroy() {
        // Pending analytics events are sent before the activity goes away.
        mixpanel?.flush()
        // The connectivity receiver and callback would otherwise keep this activity alive.
        unregisterReceiver(networkMonitor)
        EMNetworkConnectivityMonitor.setNetConnectivityCallback(null)

        super.onDestroy()
    }

    // Snackbars
    fun showSnackBar(text: String, actionText: String, actionCallback: View.OnClickListener): Snackbar {
        // LENGTH_INDEFINITE keeps the bar up until it is dismissed, which for the connectivity bar
        // happens in onNetworkConnected.
        var snackbar = Snackbar.make(coordinatorLayout, text, Snackbar.LENGTH_INDEFINITE)
                .setAction(actionText, actionCallback)

        snackbar.show()

        return snackbar
    }

    // Setup
    private fun setupModalStyle() {
        // Sets EMDialog's shared style once at startup: a grow animation and app color resources,
        // passed in the order of setupStyle's parameters.
        EMDialog.setupStyle(EMDialogAnimType.Grow, 5,
                R.color.white,
                R.color.colorMedGray,
                R.color.white,
                R.color.colorPrimaryDark,
                R.color.colorPrimaryDark,
                R.color.white, true)
    }

    /**
     * Styles ActivityIndicatorFragment through static setters: a primary-dark spinner on a white
     * background of radius 100, over a fully transparent veil.
     */
    private fun initializeActivityIndicator() {
        ActivityIndicatorFragment.setSpinnerColor(R.color.colorPrimaryDark)
        ActivityIndicatorFragment.setIndicatorBackgroundColor(R.color.white)
        ActivityIndicatorFragment.setIndicatorBackgroundRadius(100)
        ActivityIndicatorFragment.setVeilBackgroundColor(R.color.transparent_full)
        ActivityIndicatorFragment.setActivityIndicatorType(ActivityIndicatorFragment.ActivityIndicatorType.Holo)
    }

    private fun initializeNetworkMonitor() {
        // Seeds the shared flag from the current state, so it holds a value before any callback
        // arrives.
        EMNetworkConnectivityMonitor.hasNetworkConnection = EMNetworkConnectivityMonitor.isNetworkAvailable(this@DGAActivity)
        EMNetworkConnectivityMonitor.setNetConnectivityCallback(object : EMNetworkConnectivityCallback {
            override fun onNetworkConnected() {
                EMNetworkConnectivityMonitor.hasNetworkConnection = true
                // Only a bar that is still on screen is dismissed.
                snackbar?.apply {
                    if (isShown) { dismiss() }
                }
            }

            override fun onNetworkDisconnected() {
                EMNetworkConnectivityMonitor.hasNetworkConnection = false
                // Each disconnect shows a fresh indefinite bar and stores it, so the next connect
                // can dismiss it; its action opens the system Settings screen.
                snackbar = showSnackBar("Network connection unavailable",
                        "Go to settings",
                        object : View.OnClickListener {
                            override fun onClick(view: View?) {
                                startActivityForResult(Intent(Settings.ACTION_SETTINGS), 0);
                            }
                        })
            }
        })
        // Registers for connectivity-change broadcasts; onDestroy unregisters the same receiver.
        registerReceiver(networkMonitor, IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    // Toolbar
    override fun setupToolbar(options: TBOptions?) {
        fun showToolbar() {
            toolbarController.visibility = View.VISIBLE
        }
        fun hideToolbar(isUndersized: Boolean = false) {
            if (isUndersized) {
                toolbarController.visibility = View.INVISIBLE
            } else {
                toolbarController.visibility = View.GONE
            }
        }

        // The toolbar is shown first and then hidden again unless the options ask for VISIBLE.
        // Null options give INVISIBLE, which keeps the toolbar's layout space, while options whose
        // visibility is null or anything other than VISIBLE give GONE, which removes it.
        showToolbar()

        // hide the toolbar
        if (options == null) {
            hideToolbar(true)
            return
        } else if (options.visibility == null || options.visibility != View.VISIBLE) {
            hideToolbar()
            return
        }

        // Only options marked VISIBLE reach setup.
        toolbarController.setup(this@DGAActivity, options)
    }

    override fun requestFragmentChange(fragment: Fragment, transitionType: TransitionType?, replace: Boolean) {
        try {
            // The keyboard is closed on every navigation.
            hideKeyboard(this@DGAActivity)
            // The drawer's lock follows the stored login flag, which sign-in, logout and session
            // expiry change before they move to their next screen.
            updateNavDrawerLocked()
            // The simple class name serves as the tag, the back-stack name and the breadcrumb
            // title, and it is also how a repeat request for the screen already shown is detected.
            val tag = fragment::class.java.simpleName
            pressedBackOnce = false

            var fragmentManager = supportFragmentManager
            var fragmentTransaction = fragmentManager.beginTransaction()

            // Animations apply to the add or replace operations added after this call, so they
            // must be set first; the third and fourth ids of the slide cases are the pop
            // animations used when going back.
            when (transitionType) {
                TransitionType.SlideFromLeft -> fragmentTransaction.setCustomAnimations(R.anim.enter_from_left, R.anim.exit_to_right, R.anim.enter_from_right, R.anim.exit_to_left)
                TransitionType.SlideFromRight -> fragmentTransaction.setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                TransitionType.SlideFromTop -> fragmentTransaction.setCustomAnimations(R.anim.anim_modal_bounce_from_top, R.anim.anim_modal_to_bottom)
                TransitionType.Fade -> fragmentTransaction.setCustomAnimations(R.anim.fade_in, R.anim.fade_out)
                else -> {
                    // No additional params required
                }
            }

            currFragmentInstance = fragmentManager.findFragmentById(R.id.fragmentContainer)
            if (currFragmentInstance != null) {
                // Screens are compared by class name only, so requesting a new ContactDGAFragment
                // while one is shown commits nothing, even if the new instance was set up
                // differently.
                var SameFragment = currFragmentInstance?.javaClass?.simpleName.equals(tag)
                logger.debug { "requestFragmentChange: currFragmentInstance: ${currFragmentInstance?.javaClass?.simpleName}" }
                logger.debug { "requestFragmentChange: fragment: ${tag}" }
                logger.debug { "requestFragmentChange: SameFragment: ${SameFragment}" }

                if (!SameFragment) {
                    // replace removes the current fragment, while add stacks the new one over it
                    // and leaves the old view in the container.
                    if(replace) {
                        fragmentTransaction.replace(R.id.fragmentContainer, fragment, tag).setBreadCrumbTitle(tag)
                    } else {
                        fragmentTransaction.add(R.id.fragmentContainer, fragment, tag).setBreadCrumbTitle(tag)
                    }
                    // A transaction that leaves ChangeVCodeFragment or ContactDGAFragment is not
                    // put on the back stack, so going back from the next screen does not return to
                    // them.
                    if(!(currFragmentInstance is ChangeVCodeFragment) && !(currFragmentInstance is ContactDGAFragment)){
                        fragmentTransaction.addToBackStack(tag)
                    }
                    fragmentTransaction.commit()
                }
            } else {
                // With an empty container the first screen is added and its transaction is put on
                // the back stack, which is why onBackPressed sees a count above zero even on the
                // first screen.
                fragmentTransaction.add(R.id.fragmentContainer, fragment, tag).addToBackStack(tag)
                        .setBreadCrumbTitle(tag)
                        .commit()
            }
        } catch (e: Exception) {
            // Any failure, e.g. committing after the state has been saved, is only printed, and
            // the current screen stays.
            e.printStackTrace()
        }
    }

    // Nav Drawer
    fun updateNavDrawerLocked() {
        // Logged out locks the drawer closed, so it cannot be swiped open on the login screens.
        if (!DGAPrefs.get(this@DGAActivity).checkLoggedIn()) {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        } else {
            drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED)
        }
    }

    /**
     * Handles positions 0 to 3 and 99; any other value only closes the drawer.
     */
    override fun onNavigationDrawerItemSelected(position: Int) {
        val currentFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
        val customTabsIntent = CustomTabsIntent.Builder()
                .build()

        when (position) {
            0 -> {
                // Change V-Code Authentication
                if (currentFragment !is LoginAuthMethodFragment) {
                    var loginAuthMethodFragment = LoginAuthMethodFragment()
                    loginAuthMethodFragment.toolbarTitle = "Change V-Code Authentication"
                    loginAuthMethodFragment.nextAction = Callback { data ->
                        if (data is LoginAuthCodeFragment.AuthCodeModel) {
                            requestFragmentChange(ChangeVCodeFragment(), TransitionType.SlideFromRight)
                        }
                    }
                    loginAuthMethodFragment.mode = LoginAuthMethodFragment.AuthMethodMode.vcode
                    loginAuthMethodFragment.contactMethods = ContactMethods(
                            DGAPrefs.get(this@DGAActivity).getUser().email,
                            DGAPrefs.get(this@DGAActivity).getUser().phone)
                    requestFragmentChange(loginAuthMethodFragment)
                }
            }
            1 -> {
                // Contact
                if(currentFragment !is ContactDGAFragment){
                    requestFragmentChange(ContactDGAFragment())
                }
            }
            2 -> {
                // Give Feedback
                customTabsIntent.launchUrl(this@DGAActivity, Uri.parse("https://tools.acme.example/appfeedback/"))
            }
            3 -> {
                // Privacy Policy
                customTabsIntent.launchUrl(this@DGAActivity, Uri.parse("https://www.acme.example/privacy-policy/"))
            }
            99 -> {
                // Logout
                DGAAppState.get(this@DGAActivity).logout()
                DGAUtils.logMixpanelEvent(this@DGAActivity, "Logout")
                supportFragmentManager.popBackStack()
                requestFragmentChange(LoginFragment())
            }
        }

        // Runs after every selection, including the Custom Tab launches.
        drawerLayout.closeDrawer(Gravity.START)
    }

    override fun onNavigationDrawerClose() {
        drawerLayout.closeDrawer(Gravity.START)
    }

    // API
    override val api: DGARestApi get() {
        // Built once on first access; the same api instance is also handed to DGADataService.
        if (restApi == null) {
            val dgaRestService = DGARestService(this@DGAActivity)
            restApi = dgaRestService.api
            DGADataService.get(this@DGAActivity).api = restApi
            // runOnUiThread moves the dialog work to the main thread, whichever thread calls the
            // action.
            dgaRestService.setReturnToLoginAction(Callback {
                runOnUiThread {
                    // A null dialog and a hidden dialog both count as not showing; while one is
                    // up, further expiry signals are dropped.
                    if (!(alertDialog?.isShowing ?: false)) {
                        alertDialog = DGAUtils.showModal(this@DGAActivity,
                                "Session Expired",
                                "Your session has expired. Please log in to continue.",
                                Callback {
                                    // On dismiss the stored dialog is forgotten, the user is
                                    // logged out, local storage is cleared, and login slides in
                                    // from the left.
                                    alertDialog = null
                                    DGAAppState.get(this@DGAActivity).logout()
                                    DGAPrefs.get(this@DGAActivity).clearLS()
                                    requestFragmentChange(LoginFragment(), TransitionType.SlideFromLeft)
                                })
                    }
                }
            })
        }
        return restApi!!
    }

    override fun toggleNavigationDrawer(show: Boolean) {
        // The drawer fragment is looked up again on every toggle, and its content is refreshed
        // before the drawer opens or closes.
        navigationDrawerFragment = supportFragmentManager.findFragmentById(R.id.navigation_drawer) as NavigationDrawerFragment
        navigationDrawerFragment?.updateContent()
        if (show) {
            DGAUtils.logMixpanelEvent(this@DGAActivity, "Nav Menu")
            drawerLayout.openDrawer(Gravity.START)
        } else {
            drawerLayout.closeDrawer(Gravity.START)
        }
    }

    // Activity Indicator
    override fun showActivityIndicator() {
        // Dot colors are applied again on every show: transparent and the primary color.
        loadingDotsOverlay.setDotColors(ContextCompat.getColor(applicationContext, R.color.transparent_full),
                ContextCompat.getColor(applicationContext, R.color.colorPrimary))
        loadingDotsOverlay.visibility = View.VISIBLE
        loadingDotsOverlay.show()

        indicatorActive = true
    }

    override fun hideActivityIndicator() {
        loadingDotsOverlay.visibility = View.GONE
        loadingDotsOverlay.hide()

        indicatorActive = false
    }

    /**
     * Exposes the overlay view so callers can inspect it; setActivityIndicatorLayoutParams below
     * replaces its layout params.
     */
    val activityIndicatorView: View? get() {
        return loadingDotsOverlay
    }

    fun setActivityIndicatorLayoutParams(lp: ViewGroup.LayoutParams) {
        loadingDotsOverlay.layoutParams = lp
    }

    // Android specific
    override fun onBackPressed() {
        var supportFragmentManager = supportFragmentManager

        logger.debug { "onBackPressed: [count: ${supportFragmentManager.backStackEntryCount}, indicatorActive: ${indicatorActive}]" }

        // While the loading overlay is shown, back only shows a toast and cannot change screens.
        if (indicatorActive) {
            Toast.makeText(this@DGAActivity, "Please wait!",Toast.LENGTH_SHORT).show()
            return
        }

        if (supportFragmentManager.backStackEntryCount > 0) {
            var lastFragment = supportFragmentManager.findFragmentById(R.id.fragmentContainer)
            var topFragment = supportFragmentManager.findFragmentById(R.id.topFragmentContainer)

            // Accounts and login are root screens, so back there goes to the double-press exit,
            // even though the initial add left one back-stack entry.
            if (lastFragment is AccountsFragment
                    || lastFragment is LoginFragment) {
                handleAppExit()
                return
            }

            // give priority to top fragment
            if (topFragment is HandledOnBackPressedListener) {
                var handled = topFragment.onBackPressed()
                if (handled) { return }
            }

            if (lastFragment is HandledOnBackPressedListener) {
                var handled = lastFragment.onBackPressed()
                if (handled) { return }
            }

            // Pops synchronously so the count check below sees the new state. For example, a
            // logged-out user on the splash screen has a count of 1; back pops it to 0, the
            // container empties and the accounts screen is added.
            supportFragmentManager.popBackStackImmediate()

            // bottom of the stack was reached, go to accounts
            if (supportFragmentManager.backStackEntryCount == 0) {
                requestFragmentChange(AccountsFragment())
            }

        } else {
            handleAppExit()
            return
        }
    }

    private fun handleAppExit() {
        // The first press only warns and arms the flag; the second moves the task to the back
        // instead of finishing the activity. Any navigation in between clears the flag.
        if (pressedBackOnce) {
            // send the app to the background
            moveTaskToBack(true)
        } else {
            Toast.makeText(this@DGAActivity, "Press again to exit", Toast.LENGTH_SHORT)
                    .show()
            pressedBackOnce = true
        }
    }

    override fun dispatchTouchEvent(ev: MotionEvent): Boolean {
        var currView = currentFocus

        // Only up and move events are checked, and only while an EditText has focus; views whose
        // class name starts with android.webkit. are skipped.
        if (currView != null && ((ev.action == MotionEvent.ACTION_UP) || (ev.action == MotionEvent.ACTION_MOVE)) && currView is EditText) {
            if (!currView.javaClass.getName().startsWith("android.webkit.")) {
                var currViewEditText = currView
                val scrolcords = IntArray(2)

                currView.getLocationOnScreen(scrolcords)
                // Maps the screen point into the field's parent coordinates: rawX minus the
                // field's screen x gives an offset inside the field, and adding getLeft shifts it
                // to parent space. For example, left 40, screen x 100 and rawX 90 give x = 30,
                // which is below 40, so the keyboard hides.
                var x = ev.rawX + currViewEditText.getLeft() - scrolcords[0]
                var y = ev.rawY + currViewEditText.getTop() - scrolcords[1]

                if (x < currViewEditText.getLeft() || x > currViewEditText.getRight() || y < currViewEditText.getTop() || y > currViewEditText.getBottom()) {
                    hideKeyboard(this@DGAActivity)
                }
            }
        }
        // The event is passed on in every case, so hiding the keyboard never consumes the touch.
        return super.dispatchTouchEvent(ev)
    }

    fun hideKeyboard(act: Activity?) {
        if (act == null) {
            return
        }
        // Uses the decor view's window token, so no particular focused view is needed to close the
        // keyboard.
        val imm = act.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        val view = act.getWindow().getDecorView()
        imm.hideSoftInputFromWindow(view.getApplicationWindowToken(), 0)
    }

    // Companion
    companion object : KLogging()

    // Accessors
    override val activity: DGAActivity get() { return this@DGAActivity }
}
