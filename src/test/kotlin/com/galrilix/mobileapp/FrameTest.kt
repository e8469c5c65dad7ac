/*
 * Tests the frame around the screens: the drawer, logout, session expiry, the network bar and
 * dialog, back handling, the loading overlay and hiding the keyboard. relaunch tears the activity
 * down and starts it again. With newProcess it also resets DGADataService and the DGAAppState
 * fields, which otherwise live across activities in the same JVM. The views are looked up again
 * through getters each time, so they stay valid after a relaunch. The connectivity state is faked
 * through the ConnectivityManager shadow and then broadcast to the app.
 */
package com.galrilix.mobileapp

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.os.SystemClock
import android.provider.Settings
import android.support.v4.view.GravityCompat
import android.support.v4.widget.DrawerLayout
import android.support.v7.app.AlertDialog
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.base.SplashScreenFragment
import com.galrilix.mobileapp.fragments.security.ContactDGAFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowNetworkInfo
import org.robolectric.shadows.ShadowToast

/** Closes the app and starts it again; a new process also forgets what DGADataService and DGAAppState held. */
fun AppTest.relaunch(newProcess: Boolean = true) {
    // Runs the lifecycle in order before the next launch.
    controller.pause().stop().destroy()
    // With false, the service and the signed-in state survive, so data the service cached stays
    // available after the restart.
    if (newProcess) {
        DGADataService.instance = DGADataService()
        DGAAppState.currUser = null
        DGAAppState.selectedAccount = null
    }
    launch()
}

/** The frame around the screens: drawer, logout, session expiry, connectivity, back, overlay, keyboard. */
class FrameTest : AppTest() {
    private val drawer get() = view<DrawerLayout>(R.id.drawerLayout)
    /**
     * Drawer is locked closed, which the tests expect whenever nobody is signed in.
     */
    private val drawerLocked get() = drawer.getDrawerLockMode(GravityCompat.START) == DrawerLayout.LOCK_MODE_LOCKED_CLOSED
    private val prefs get() = DGAPrefs.get(RuntimeEnvironment.getApplication())
    private val overlayShown get() = view<View>(R.id.loadingDotsOverlay).visibility == View.VISIBLE

    /** Robolectric draws no frames, so the drawer's slide is stepped here as drawing would step it. */
    private fun drawerSettled() = drawer.computeScroll()

    /**
     * The first child of the toolbar's first group is the menu button.
     */
    private fun tapMenu() = (view<ViewGroup>(R.id.toolbarController).getChildAt(0) as ViewGroup).getChildAt(0).performClick()

    private fun tapDrawerItem(position: Int) {
        val list = view<ListView>(R.id.menuContainer)
        // The item view is built from the adapter rather than taken from the list's children, so
        // the click does not depend on the list being laid out.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun tapFirstLocation() {
        val list = view<ListView>(R.id.listView)
        // Waits for more than two children, so child 1 exists.
        waitUntil(what = "the locations") { list.childCount > 2 }
        list.getChildAt(1).performClick()
    }

    private fun textView(text: String): View {
        // Needs an exact text match and, unlike a shown-only search, also matches hidden views.
        fun find(v: View): View? = if (v is TextView && v.text.toString() == text) v
            else (0 until ((v as? ViewGroup)?.childCount ?: 0)).mapNotNull { find((v as ViewGroup).getChildAt(it)) }.firstOrNull()
        // Throws if no view carries the text.
        return find(activity.window.decorView)!!
    }

    private fun network(connected: Boolean) {
        val cm = activity.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // A null active network reads as disconnected; otherwise a connected Wi-Fi network is set.
        shadowOf(cm).setActiveNetworkInfo(if (!connected) null else ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED))
        // The broadcast makes the app re-read the connection.
        activity.sendBroadcast(Intent(ConnectivityManager.CONNECTIVITY_ACTION))
    }

    /**
     * getShownDialogs keeps every dialog shown so far, so single() on the result proves that only
     * one expiry modal appeared.
     */
    private fun expiryModals() = ShadowDialog.getShownDialogs().filterIsInstance<AlertDialog>()
            .filter { it.findViewById<TextView>(R.id.alertTitle)?.text.toString() == "Session Expired" }

    @Test
    fun drawerShowsTheUserAndOpensItsPages() {
        signIn()
        assertFalse(drawerLocked)
        tapMenu()
        waitUntil(what = "the drawer to open") { drawerSettled(); drawer.isDrawerOpen(GravityCompat.START) }
        val shown = texts(view(R.id.navigation_drawer))
        // The drawer shows the signed-in user's name, email and phone.
        assertTrue(shown.containsAll(listOf("jdoe", "jdoe@example.com", "(555) 010-0101")))
        tap(R.id.btnClose)
        waitUntil(what = "the drawer to close") { drawerSettled(); !drawer.isDrawerOpen(GravityCompat.START) }

        // Items 2 and 3 open external web pages, while item 1 opens the in-app contact screen.
        tapDrawerItem(2)
        assertEquals("https://tools.acme.example/appfeedback/", shadowOf(activity).nextStartedActivity.dataString)
        tapDrawerItem(3)
        assertEquals("https://www.acme.example/privacy-policy/", shadowOf(activity).nextStartedActivity.dataString)
    }

    @Test
    fun logoutReturnsToLoginForThisAndTheNextLaunch() {
        signIn()
        tapMenu()
        tap(R.id.btnLogout)
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        assertTrue(drawerLocked)
        // Logout clears the stored logged-in flag, so the next launch starts at login as well.
        assertFalse(prefs.checkLoggedIn())

        relaunch()
        assertTrue(screen() is SplashScreenFragment)
        waitUntil(what = "the login screen") { screen() is LoginFragment }
    }

    @Test
    fun expiryDuringACallShowsOneModalWhoseOkLogsOut() {
        signIn()
        // Tokens expire before the next call, so the location tap triggers the expiry path.
        backend!!.expireTokens()
        tapFirstLocation()
        // The overlay shows while the call runs, and back waits for it.
        assertTrue(overlayShown)
        // Back is refused while the call runs, and the screen stays.
        activity.onBackPressed()
        assertEquals("Please wait!", ShadowToast.getTextOfLatestToast())
        assertTrue(screen() is AccountsFragment)

        waitUntil(what = "the call to end") { !overlayShown && expiryModals().isNotEmpty() }
        val modal = expiryModals().single()
        modal.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        assertFalse(prefs.checkLoggedIn())
        // The stored web session is also cleared.
        assertNull(prefs.getWebSession())
        assertTrue(drawerLocked)
    }

    @Test
    fun networkBarFollowsTheConnection() {
        // Launched without signing in, since the network bar needs no account.
        launch()
        network(false)
        waitUntil(what = "the network bar") { showsText("Network connection unavailable") }
        network(true)
        waitUntil(what = "the network bar to go") { !showsText("Network connection unavailable") }

        network(false)
        waitUntil(what = "the network bar") { showsText("Network connection unavailable") }
        // The bar's button opens the system settings for a result.
        textView("Go to settings").performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun callWithoutNetworkShowsTheNetworkDialog() {
        signIn()
        // With no network, host names no longer resolve; the locations still come from the cache.
        DGAAppState.serviceURLProd = "offline.invalid"
        // The process is kept, so the cached locations are still there.
        relaunch(newProcess = false)
        network(false)
        tapFirstLocation()
        waitUntil(what = "the call to end") { !overlayShown }
        val dialog = ShadowDialog.getLatestDialog()
        assertTrue(dialog.isShowing)
        assertEquals("Warning!", dialog.findViewById<TextView>(com.fenlavo.emoba.R.id.emDialogTitle).text.toString())
        assertTrue(dialog.findViewById<TextView>(com.fenlavo.emoba.R.id.emDialogMessage).text.startsWith("Network connection unavailable"))
        dialog.findViewById<View>(com.fenlavo.emoba.R.id.emDialogOk).performClick()
        assertEquals(Settings.ACTION_SETTINGS, shadowOf(activity).nextStartedActivityForResult.intent.action)
    }

    @Test
    fun backExitsFromMyLocationsAndPopsElsewhere() {
        signIn()
        tapMenu()
        tapDrawerItem(1)
        waitUntil(what = "the contact screen") { screen() is ContactDGAFragment }
        activity.onBackPressed()
        waitUntil(what = "My Locations") { screen() is AccountsFragment }

        activity.onBackPressed()
        assertEquals("Press again to exit", ShadowToast.getTextOfLatestToast())
        assertFalse(shadowOf(activity).isTaskMovedToBack)
        activity.onBackPressed()
        assertTrue(shadowOf(activity).isTaskMovedToBack)
    }

    @Test
    fun tapOutsideAFieldHidesTheKeyboard() {
        launch()
        // Waits for a laid-out field, so that its screen coordinates are valid.
        waitUntil(what = "the login screen") { screen() is LoginFragment && view<View>(R.id.etUsername).height > 0 }
        val field = view<EditText>(R.id.etUsername)
        val imm = activity.getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        field.requestFocus()
        // Robolectric's activity answers getCurrentFocus from its own record.
        shadowOf(activity).setCurrentFocus(field)
        imm.showSoftInput(field, 0)
        val at = IntArray(2).also { field.getLocationOnScreen(it) }
        // An ACTION_UP at the field's horizontal centre and the given screen y.
        fun touch(y: Int) = activity.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, at[0] + field.width / 2f, y.toFloat(), 0))

        // Inside the field, so the keyboard stays up.
        touch(at[1] + field.height / 2)
        assertTrue(shadowOf(imm).isSoftInputVisible)
        // Three field heights below the field's top lies below its bottom edge, so the touch falls
        // outside the field.
        touch(at[1] + field.height * 3)
        assertFalse(shadowOf(imm).isSoftInputVisible)
    }
}
