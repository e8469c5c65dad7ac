package com.galrilix.mobileapp

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.security.LoginFragment
import com.galrilix.mobileapp.models.User2FAList
import com.galrilix.mobileapp.widgets.controls.DGAButton
import org.junit.Assert.fail
import java.time.Duration
import java.util.TimeZone
import org.junit.After
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import stubbackend.StubBackend

/**
 * Runs the app as Android does, under Robolectric, against the backend replacement (stubs/backend),
 * which each test class gets fresh from its seed.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {
    companion object {
        var backend: StubBackend? = null
        private var backendOf: Class<*>? = null
    }

    lateinit var controller: ActivityController<DGAActivity>
    val activity: DGAActivity get() = controller.get()

    /** The device's time zone for the tests of this class, or null for this machine's. */
    open val timeZone: TimeZone? get() = null

    @Before
    fun pointAppAtBackend() {
        timeZone?.let { TimeZone.setDefault(it) }
        if (backendOf != javaClass) {
            backend?.stop()
            backend = StubBackend.start(0)
            backendOf = javaClass
        }
        val b = backend!!
        System.setProperty("javax.net.ssl.trustStore", b.trustStorePath())
        System.setProperty("javax.net.ssl.trustStorePassword", b.trustStorePassword())
        DGAAppState.serviceURLProd = "127.0.0.1:" + b.port()
        // What the process keeps between launches: a new process starts without it.
        DGADataService.instance = DGADataService()
        DGAAppState.currUser = null
        DGAAppState.selectedAccount = null
    }

    /** A call still under way would answer into the next test. */
    @After
    fun finishCalls() = settle()

    fun launch(): DGAActivity {
        controller = Robolectric.buildActivity(DGAActivity::class.java).setup()
        return activity
    }

    /**
     * Lets the app's clock run on the main looper until [done] holds, while the backend answers on
     * other threads (at most [seconds] of real time).
     */
    fun waitUntil(seconds: Int = 10, what: String = "the screen to change", done: () -> Boolean) {
        val end = System.currentTimeMillis() + seconds * 1000L
        while (true) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
            if (done()) return
            if (System.currentTimeMillis() > end) fail("Timed out waiting for $what")
            Thread.sleep(20)
        }
    }

    /** Waits until no call to the backend is under way (each runs on a thread of its own) and its answer is handled. */
    fun settle() {
        waitUntil(what = "the backend's answers") {
            Thread.getAllStackTraces().keys.none { it.isAlive && it.name.startsWith("RxNewThreadScheduler") }
        }
        shadowOf(Looper.getMainLooper()).idle()
    }

    /** Runs [block] while the backend holds back its answers: the calls it starts are answered after it. */
    fun <T> whileBackendWaits(block: () -> T): T = synchronized(backend!!.data()) { block() }

    /** Waits, without letting the app's main thread run, until every call under way has its answer queued. */
    fun answersQueued() {
        val end = System.currentTimeMillis() + 10_000
        while (Thread.getAllStackTraces().keys.any { it.isAlive && it.name.startsWith("RxNewThreadScheduler") }) {
            if (System.currentTimeMillis() > end) fail("Timed out waiting for the backend's answers")
            Thread.sleep(20)
        }
    }

    /** The texts of every shown TextView, in screen order. */
    fun texts(root: View = activity.window.decorView): List<String> {
        val out = ArrayList<String>()
        fun walk(v: View) {
            if (!v.isShown) return
            if (v is TextView && v.text.isNotBlank()) out.add(v.text.toString())
            if (v is ViewGroup) for (i in 0 until v.childCount) walk(v.getChildAt(i))
        }
        walk(root)
        return out
    }

    fun showsText(text: String) = texts().any { it.contains(text) }

    /** The fragment shown in the main container. */
    fun screen() = activity.supportFragmentManager.findFragmentById(R.id.fragmentContainer)

    fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!

    /** Types into a field and taps a view, as a user does. */
    fun type(id: Int, text: String) = view<EditText>(id).setText(text)
    fun tap(id: Int) = view<View>(id).performClick()

    /**
     * Launches the app and signs in through the login screen as [username], whose two-factor step
     * is already recorded on this device, so the app goes straight on to My Locations.
     */
    fun signIn(username: String = "jdoe", password: String = "Password1") {
        val prefs = DGAPrefs.get(RuntimeEnvironment.getApplication())
        prefs.setObject(prefs.USER_2FA_LIST, User2FAList(listOf(backend!!.data().user(username).id)))
        launch()
        waitUntil(what = "the login screen") { screen() is LoginFragment }
        type(R.id.etUsername, username)
        type(R.id.etPassword, password)
        view<DGAButton>(R.id.btnSignIn).findViewById<View>(R.id.button).performClick()
        waitUntil(what = "My Locations") { screen() is AccountsFragment }
    }
}
