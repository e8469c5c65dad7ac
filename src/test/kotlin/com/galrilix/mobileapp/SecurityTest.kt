/*
 * Runs the sign-in and account-security flows against the backend through the activity. It covers
 * two-factor sign-in, refusal of bad input, leaving a screen or closing the app during a request,
 * password recovery, sign-up, the V-Code change from the drawer, the contact screen and the login
 * screen's links. Helpers wait for a modal and dismiss it, tap rows and drawer items, read the
 * last code the backend sent to an address, and capture log output. A resent code is told apart
 * from the first by passing the earlier code to codeFor.
 */
package com.galrilix.mobileapp

import android.app.Dialog
import android.content.Intent
import android.text.method.HideReturnsTransformationMethod
import android.text.method.PasswordTransformationMethod
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.security.ChangeVCodeFragment
import com.galrilix.mobileapp.fragments.security.ContactDGAFragment
import com.galrilix.mobileapp.fragments.security.LoginAuthCodeFragment
import com.galrilix.mobileapp.fragments.security.LoginAuthMethodFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import com.galrilix.mobileapp.fragments.security.passwordrecovery.ForgotPasswordFragment
import com.galrilix.mobileapp.fragments.security.passwordrecovery.PasswordRecoveryFragment
import com.galrilix.mobileapp.fragments.security.signup.SignupAuthenticationCodeFragment
import com.galrilix.mobileapp.fragments.security.signup.SignupAuthenticationCodeSelectionFragment
import com.galrilix.mobileapp.fragments.security.signup.SignupAuthorizationFragment
import com.galrilix.mobileapp.fragments.security.signup.SignupSetPassword
import com.galrilix.mobileapp.widgets.controls.DGAButton
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import java.util.logging.Handler
import java.util.logging.LogRecord
import java.util.logging.Logger

/** Sign in with a two-factor code, password recovery, sign-up, V-Code change and the contact screen. */
class SecurityTest : AppTest() {

    /**
     * A getter, so each read calls DGAPrefs.get again.
     */
    private val prefs get() = DGAPrefs.get(RuntimeEnvironment.getApplication())

    /** The shown modal (EMDialog or AlertDialog), if any. */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }

    /**
     * Joins every text in the dialog's window with newlines, so contains can match text from any
     * view in it.
     */
    private fun dialogText() = texts(dialog()!!.window!!.decorView).joinToString("\n")

    /** Waits for a modal saying [text], then taps its OK button. */
    private fun okModal(text: String) {
        // ?.let gives null while no dialog shows, and == true turns that into false.
        waitUntil(what = "a modal saying $text") { dialog()?.let { dialogText().contains(text) } == true }
        // Clicks the AlertDialog's button1 or else the library dialog's OK, whichever one the
        // dialog has.
        val d = dialog()!!
        (d.findViewById<View>(android.R.id.button1) ?: d.findViewById<View>(com.fenlavo.emoba.R.id.emDialogOk)).performClick()
        // Runs the main looper's pending tasks so the work started by OK finishes before the test
        // goes on.
        shadowOf(android.os.Looper.getMainLooper()).idle()
    }

    /**
     * A DGAButton wraps an inner button view, and that view takes the click.
     */
    private fun press(id: Int) = view<DGAButton>(id).findViewById<View>(R.id.button).performClick()

    /**
     * Counts a DGAButton as spinning while its inner button is hidden. After a refusal the tests
     * check that it is not spinning, so the user can retry.
     */
    private fun spinning(id: Int) = !view<DGAButton>(id).findViewById<View>(R.id.button).isShown

    /** Taps the list row whose text starts with [prefix]. */
    private fun tapRow(prefix: String) {
        // Waits for the text first, so the search below runs only once it is shown.
        waitUntil(what = "a row $prefix") { showsText(prefix) }
        // Depth-first search of the view tree for the first shown TextView whose text starts with
        // prefix.
        fun find(v: View): View? = if (v is TextView && v.isShown && v.text.startsWith(prefix)) v
            else (v as? android.view.ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(g.getChildAt(it)) } }
        var row = find(activity.window.decorView)!!
        // Walks up the parents to the first clickable view, which is the row that handles the tap.
        while (!row.isClickable) row = row.parent as View
        row.performClick()
    }

    private fun drawerItem(position: Int) {
        val list = view<ListView>(R.id.menuContainer)
        // Builds the item's view from the adapter and passes it with its position as id, as a tap
        // on the drawer list does.
        list.performItemClick(list.adapter.getView(position, null, list), position, position.toLong())
    }

    private fun codeFor(address: String, old: String? = null): String {
        // With old set, the wait lasts until a different code arrives, so a resend is told apart
        // from the first code.
        waitUntil(what = "a code sent to $address") { backend!!.lastCodeSentTo(address).let { it != null && it != old } }
        return backend!!.lastCodeSentTo(address)
    }

    /**
     * Takes the next activity the app asked to start and removes it from the queue, so each call
     * sees a new intent.
     */
    private fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    /** Where OkHttp logs on this JVM; held here, as the logging API keeps loggers only weakly. */
    private val okHttpLog = Logger.getLogger("okhttp3.OkHttpClient")

    /** What OkHttp and the app write to the log while [block] runs. */
    private fun logged(block: () -> Unit): List<String> {
        val lines = ArrayList<String>()
        // Collects each record's message while it is installed on the OkHttp logger.
        val handler = object : Handler() {
            override fun publish(record: LogRecord) { lines.add(record.message) }
            override fun flush() {}
            override fun close() {}
        }
        okHttpLog.addHandler(handler)
        // finally removes the handler even when block throws, so it never stays on the shared
        // logger.
        try { block() } finally { okHttpLog.removeHandler(handler) }
        // ShadowLog's messages are read after the block and are not limited to what the block
        // logged.
        return lines + ShadowLog.getLogs().map { it.msg }
    }

    private fun loginAs(username: String, password: String) {
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        type(R.id.etUsername, username)
        type(R.id.etPassword, password)
        press(R.id.btnSignIn)
    }

    @Test
    fun signInWithTwoFactorCodeByEmailAndResend() {
        loginAs("jdoe", "Password1")
        okModal("You must be verified")
        waitUntil { screen() is LoginAuthMethodFragment }
        // The method screen offers SMS as well as e-mail.
        assertTrue(showsText("My phone via SMS"))
        tapRow("My email")
        waitUntil { screen() is LoginAuthCodeFragment }
        // Keeps the first code so the resent one can be told apart from it.
        val first = codeFor("jdoe@example.com")
        tap(R.id.btnRequestCode)
        okModal("A new authentication code has been sent")
        type(R.id.etAuthenticationCode, codeFor("jdoe@example.com", first))
        press(R.id.btnSubmit)
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
        assertTrue(prefs.checkLoggedIn())
        // After a code sign-in the app records two-factor as enabled for user id 101.
        assertTrue(prefs.isUser2FAEnabled("101"))
    }

    @Test
    fun singleMethodUserGetsCodeBySmsAndWrongCodesAreRefused() {
        // This user goes straight to the code screen without a method list, and the code is sent
        // by SMS.
        loginAs("cruiz", "Welcome99")
        okModal("You must be verified")
        waitUntil { screen() is LoginAuthCodeFragment }
        // An empty code gets a prompt, and a wrong code gets the general error modal.
        press(R.id.btnSubmit)
        okModal("Please ensure you have entered an Authentication Code")
        type(R.id.etAuthenticationCode, "00000")
        press(R.id.btnSubmit)
        okModal("Error occurred processing your request")
        assertFalse(spinning(R.id.btnSubmit))
        type(R.id.etAuthenticationCode, codeFor("5550100104"))
        press(R.id.btnSubmit)
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
    }

    @Test
    fun recordedTwoFactorGoesStraightToMyLocationsAndStaysSignedIn() {
        signIn()
        assertTrue(prefs.checkLoggedIn())
        // Destroying the activity and launching again must skip both the login screen and the code
        // screen.
        controller.pause().stop().destroy()
        launch()
        waitUntil(what = "My Locations on the next launch") { screen() is AccountsFragment }
    }

    @Test
    fun signInRefusesEmptyFieldsAndWrongPassword() {
        // The empty password is refused on the screen itself, and the button does not spin.
        loginAs("jdoe", "")
        assertTrue(showsText(activity.getString(R.string.fill_in_all_fields)))
        assertFalse(spinning(R.id.btnSignIn))
        type(R.id.etPassword, "Wrong1234")
        // Logs are captured while the wrong password is sent, to check that it appears in none of
        // them.
        val lines = logged {
            press(R.id.btnSignIn)
            okModal("Invalid Credentials")
        }
        assertTrue(screen() is LoginFragment)
        assertTrue(lines.none { it.contains("Wrong1234") })
    }

    @Test
    fun leavingTheLoginScreenWhileSigningIn() {
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        type(R.id.etUsername, "jdoe")
        type(R.id.etPassword, "Password1")
        whileBackendWaits {
            // The sign-in is pressed and the login screen left while the backend waits. settle
            // then lets the answer arrive, and the app must stay on sign-up.
            press(R.id.btnSignIn)
            tap(R.id.btnSignup)
            waitUntil { screen() is SignupAuthorizationFragment }
        }
        settle()
        assertTrue(screen() is SignupAuthorizationFragment)
    }

    @Test
    fun leavingTheCodeMethodsBeforeASendFails() {
        loginAs("jdoe", "Password1")
        okModal("You must be verified")
        waitUntil { screen() is LoginAuthMethodFragment }
        // The backend's own record of the user, changed below and restored afterwards.
        val user = backend!!.data().user("jdoe")
        whileBackendWaits {
            // The address shown is no longer the user's, so the backend refuses to send to it.
            user.email = "old@example.com"
            tapRow("My email")
            activity.onBackPressed()
            waitUntil(what = "the login screen") { screen() is LoginFragment }
        }
        // Once the refused send has settled, the app must stay on login with no modal shown.
        settle()
        // Puts the address back for later tests.
        whileBackendWaits { user.email = "jdoe@example.com" }
        assertTrue(screen() is LoginFragment)
        assertTrue(dialog() == null)
    }

    @Test
    fun passwordRecoverySendsResetForTypedUsername() {
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        // Forgot Password with an empty username is refused with a modal.
        tap(R.id.btnForgotPassword)
        okModal("Please enter a username to continue.")
        type(R.id.etUsername, "jdoe")
        tap(R.id.btnForgotPassword)
        waitUntil { screen() is ForgotPasswordFragment }
        tapRow("My email")
        waitUntil { screen() is PasswordRecoveryFragment }
        assertTrue(showsText("Password recovery instructions were sent to jdo"))
        // The reset value the backend stored must equal the code it sent to the e-mail address.
        assertEquals(backend!!.data().user("jdoe").resetPassword, codeFor("jdoe@example.com"))
        tap(R.id.btnOk)
        waitUntil(what = "the login screen again") { screen() is LoginFragment }
    }

    /** Opens sign-up from the login screen and submits bwong's e-mail with [vCode]. */
    private fun startSignUp(vCode: String) {
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        tap(R.id.btnSignup)
        waitUntil { screen() is SignupAuthorizationFragment }
        type(R.id.etEmailPhone, "bwong@example.com")
        type(R.id.etVCode, vCode)
        press(R.id.btnSubmit)
    }

    /** Types [password] twice on the sign-up's password screen and submits it. */
    private fun submitPassword(password: String) {
        type(R.id.etPassword, password)
        type(R.id.etConfirmPassword, password)
        press(R.id.btnSubmit)
    }

    @Test
    fun signUpInTheApp() {
        startSignUp("861473")
        waitUntil { screen() is SignupAuthenticationCodeSelectionFragment }
        // Read before a method is chosen, so the check below shows the code screen was pushed as
        // exactly one more back-stack entry.
        val entries = activity.supportFragmentManager.backStackEntryCount
        tapRow("My phone via SMS")
        waitUntil { screen() is SignupAuthenticationCodeFragment }
        assertEquals(entries + 1, activity.supportFragmentManager.backStackEntryCount)
        val first = codeFor("5550100103")
        tap(R.id.btnRequestCode)
        okModal("A new authentication code has been sent")
        type(R.id.etAuthenticationCode, codeFor("5550100103", first))
        press(R.id.btnSubmit)
        waitUntil { screen() is SignupSetPassword }
        submitPassword("newpass123")
        // A password differing only by its missing capital is refused, and the capitalised one
        // passes.
        okModal("Please follow password requirements")
        submitPassword("Newpass123")
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
        // The backend now holds the password set through the app.
        assertEquals("Newpass123", backend!!.data().user("bwong").password)
        assertTrue(prefs.checkLoggedIn())
    }

    @Test
    fun closingTheAppWhileSigningInAfterSignUp() {
        startSignUp("861473")
        // The last code sent before this flow, so the wait below skips it.
        val old = backend!!.lastCodeSentTo("bwong@example.com")
        tapRow("My email")
        waitUntil { screen() is SignupAuthenticationCodeFragment }
        type(R.id.etAuthenticationCode, codeFor("bwong@example.com", old))
        press(R.id.btnSubmit)
        waitUntil { screen() is SignupSetPassword }
        submitPassword("Newpass456")
        answersQueued()
        // In finally the user's password goes back to null, so later tests find the sign-up user
        // without one.
        val bwong = backend!!.data().user("bwong")
        try {
            whileBackendWaits {
                // The password is set, and the sign-in with it is under way.
                shadowOf(android.os.Looper.getMainLooper()).idle()
                // The activity is destroyed while the backend holds the sign-in. After settle the
                // password must still be the one set.
                controller.pause().stop().destroy()
            }
            settle()
            assertEquals("Newpass456", bwong.password)
        } finally {
            whileBackendWaits { bwong.password = null }
        }
    }

    @Test
    fun signUpRefusesWrongVCodeAndWrongCode() {
        startSignUp("111111")
        okModal("Invalid or missing fields")
        // After the wrong V-Code the button is back for a retry.
        assertFalse(spinning(R.id.btnSubmit))
        type(R.id.etVCode, "861473")
        press(R.id.btnSubmit)
        // The corrected V-Code leads on to the method list.
        tapRow("My email")
        waitUntil { screen() is SignupAuthenticationCodeFragment }
        type(R.id.etAuthenticationCode, "00000")
        press(R.id.btnSubmit)
        okModal("Error occurred processing your request")
        assertFalse(spinning(R.id.btnSubmit))
    }

    /** Signs in as jdoe, opens Change V-Code from the drawer and has the code e-mailed. */
    private fun openChangeVCode(): String {
        signIn()
        // Read before the change flow starts, so codeFor waits for the newly sent code.
        val old = backend!!.lastCodeSentTo("jdoe@example.com")
        // Drawer item 0 opens Change V-Code through the method screen.
        drawerItem(0)
        waitUntil { screen() is LoginAuthMethodFragment }
        tapRow("My email")
        waitUntil { screen() is ChangeVCodeFragment }
        return codeFor("jdoe@example.com", old)
    }

    private fun fillVCodes(code: String, old: String, new: String, confirm: String) {
        type(R.id.etAuthenticationCode, code)
        type(R.id.etOldVCode, old)
        type(R.id.etNewVC, new)
        type(R.id.etConfirmVC, confirm)
        press(R.id.btnConfirm)
    }

    @Test
    fun changeVCodeFromTheDrawer() {
        val code = openChangeVCode()
        // The user's current V-Code, read from the backend.
        val old = backend!!.data().user("jdoe").vcode
        // A wrong old V-Code is refused, and then the real one changes the V-Code to the new
        // value.
        fillVCodes(code, "000000", "947261", "947261")
        okModal("Invalid vcode")
        fillVCodes(code, old, "947261", "947261")
        okModal("Your verification code has been changed.")
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
        assertEquals("947261", backend!!.data().user("jdoe").vcode)
    }

    @Test
    fun changeVCodeLocalRulesShowTheirMessages() {
        val code = openChangeVCode()
        // The local checks are hit in turn: empty fields, a mismatch, a short code, a sequential
        // code and a repeating code.
        fillVCodes("", "", "", "")
        okModal("Please fill in all fields")
        fillVCodes(code, "739152", "135790", "135791")
        okModal("Please make sure fields match")
        // Five digits is below the six-digit minimum.
        fillVCodes(code, "739152", "13579", "13579")
        okModal("V code needs to be 6 to 10 digits long")
        val lines = logged {
            fillVCodes(code, "739152", "123456", "123456")
            okModal("V-Code cannot be sequential characters")
        }
        // The typed V-Code reaches no log, whole or a character at a time.
        assertTrue(lines.none { it.contains("123456") || it.contains("previous: 1, current: 2") })
        // Besides the modal, the field carries its own error text.
        assertEquals("Cannot be all consecutive numbers.", view<EditText>(R.id.etNewVC).error?.toString())
        // An alternating pair is refused as repeating.
        fillVCodes(code, "739152", "484848", "484848")
        okModal("V-Code cannot be repeating characters")
        assertTrue(screen() is ChangeVCodeFragment)
    }

    @Test
    fun contactScreenFromTheDrawer() {
        signIn()
        drawerItem(1)
        waitUntil { screen() is ContactDGAFragment }
        // Each button starts a dial intent for its own number, and each intent is taken in turn.
        tap(R.id.btnPhone)
        assertEquals("tel:555-0100", startedIntent().dataString)
        tap(R.id.btnPhoneMonitoring)
        assertEquals("tel:555-0199", startedIntent().dataString)
        // E-mail goes through a chooser that wraps the send intent, and the recipient is read from
        // EXTRA_EMAIL.
        tap(R.id.btnEmail)
        val chooser = startedIntent()
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val mail = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals("customercare@alarm-service.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!![0])
    }

    @Test
    fun loginScreenLinksAndPasswordVisibility() {
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        // The phone link dials, and the terms link opens a web address.
        tap(R.id.btnDGAPhoneNumber)
        assertEquals("tel:555-0100", startedIntent().dataString)
        tap(R.id.btnTOS)
        assertEquals("https://connect.portal.example/terms/", startedIntent().dataString)
        val password = view<EditText>(R.id.etPassword)
        // Each tap flips the field between showing and hiding the password.
        tap(R.id.btnTogglePasswordVisibility)
        assertTrue(password.transformationMethod is HideReturnsTransformationMethod)
        tap(R.id.btnTogglePasswordVisibility)
        assertTrue(password.transformationMethod is PasswordTransformationMethod)
    }
}
