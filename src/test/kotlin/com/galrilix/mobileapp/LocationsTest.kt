/*
 * Drives the signed-in location screens through the activity and the backend. It covers the My
 * Locations list with its armed and disarmed filter, pull-to-refresh and search, then an account's
 * detail tabs, its overview and its four event reports. Small helpers read the toolbar, list rows
 * and fragments straight from the view tree. A test that changes backend data adds an undo step,
 * and restoreBackend runs those steps after the test. The tall h2000dp screen lets ListView lay
 * out more rows as children, which is all the row helpers read.
 */
package com.galrilix.mobileapp

import android.os.Looper
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.fragments.accounts.AccountDetailFragment
import com.galrilix.mobileapp.fragments.accounts.AccountsFragment
import com.galrilix.mobileapp.fragments.accounts.detail.AccountOverviewFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.more.reports.AccountReportsDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.more.reports.AccountReportsFragment
import com.galrilix.mobileapp.fragments.base.DGABaseRefreshableFragment
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.galrilix.mobileapp.widgets.tabbar.DGATabLayout
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import stubbackend.Store

/** My Locations, an account's tabs, its overview and its reports, as jdoe (C1001, C1002, C1003). */
@Config(qualifiers = "h2000dp")
class LocationsTest : AppTest() {

    private fun toolbar() = view<ViewGroup>(R.id.toolbarController)
    /**
     * The toolbar's child 1 holds the title. All of its texts are joined into one string.
     */
    private fun title() = texts(toolbar().getChildAt(1)).joinToString()
    /**
     * side picks a toolbar child (0 the left tools, 2 the right tools) and i picks a tool within
     * that group.
     */
    private fun tapTool(side: Int, i: Int = 0) = (toolbar().getChildAt(side) as ViewGroup).getChildAt(i).performClick()

    private fun locations() = screen() as AccountsFragment
    private fun list(f: Fragment) = f.view!!.findViewById<ListView>(R.id.listView)
    /**
     * Reads only the rows the ListView has laid out as children. mapNotNull skips rows without an
     * account-name view.
     */
    private fun names() = list(locations()).let { lv -> (0 until lv.childCount).mapNotNull {
        lv.getChildAt(it).findViewById<TextView>(R.id.txtActName)?.text?.toString() } }
    /**
     * Picks the first laid-out row with a text equal to text. first throws when no row matches.
     */
    private fun row(text: String, f: Fragment = screen()!!) = list(f).let { lv ->
        (0 until lv.childCount).map { lv.getChildAt(it) }.first { texts(it).contains(text) } }

    /** Pulls the screen's list down past the trigger distance and lets go, as a user refreshes. */
    private fun pull(f: DGABaseRefreshableFragment) {
        // The !! fails when the fragment has no swipe layout.
        val layout = f.swipeRefreshLayout!!
        val t = SystemClock.uptimeMillis()
        // 400 dp in pixels, so the pull covers the same distance at any screen density.
        val far = 400 * layout.resources.displayMetrics.density
        // Sends a down at y 0, a move to far and an up at far, all with the same time t. The
        // events go straight to the layout's onTouchEvent.
        for ((action, y) in listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to far, MotionEvent.ACTION_UP to far)) {
            layout.onTouchEvent(MotionEvent.obtain(t, t, action, 10f, y, 0))
        }
    }

    /**
     * Filled by status and by the search test. restoreBackend runs the steps in the order they
     * were added.
     */
    private val undo = mutableListOf<() -> Unit>()

    /** Arms or disarms the account's first system on the backend, until the test ends. */
    private fun status(cs: String, open: Boolean) = whileBackendWaits {
        val sys = backend!!.data().account(cs).systems[0]
        val was = sys.status
        // The undo keeps this system and its old status, so the value seen here is put back
        // afterwards.
        undo.add { whileBackendWaits { sys.status = was } }
        // In these tests O reads as DISARMED and C as ARMED, as the filter and overview checks
        // show.
        sys.status = if (open) "O" else "C"
    }

    @After
    fun restoreBackend() = undo.forEach { it() }

    private fun signedIn() {
        signIn()
        // Three rows means every account of the signed-in user has loaded.
        waitUntil(what = "the locations") { names().size == 3 }
    }

    private fun open(name: String): AccountDetailFragment {
        row(name).performClick()
        // The title check makes the wait last until the detail has put its account number in the
        // toolbar.
        waitUntil(what = "$name's overview") { screen() is AccountDetailFragment && title().startsWith("ACCT# A-") }
        return screen() as AccountDetailFragment
    }

    /**
     * Searches every fragment the manager holds. first throws if no overview is attached.
     */
    private fun overview() = activity.supportFragmentManager.fragments.first { it is AccountOverviewFragment } as AccountOverviewFragment

    /**
     * The fragment in the top container, where the reports list and a report's detail are shown.
     */
    private fun top() = activity.supportFragmentManager.findFragmentById(R.id.topFragmentContainer)

    @Test
    fun myLocationsListsEveryAccountSortedWithItsState() {
        signedIn()
        // The names come back sorted alphabetically.
        assertEquals(listOf("Doe Residence", "Main Office", "Warehouse"), names())
        // The row's texts are read by position: index 0 the account number, 2 the address and 3
        // the state.
        val doe = texts(row("Doe Residence"))
        assertEquals("ACCT# C1002", doe[0])
        assertTrue(doe[2], doe[2].startsWith("42 Oak Lane") && doe[2].endsWith("Springfield, IL 62704"))
        assertEquals("DISARMED", doe[3])
        assertTrue(texts(row("Main Office")).containsAll(listOf("ACCT# C1001", "ARMED", "On Test")))
        assertEquals("My Locations", title())
    }

    @Test
    fun filterShowsArmedOrDisarmedAndPullToRefreshBypassesTheCache() {
        signedIn()
        // Armed narrows the list to two accounts, and disarmed narrows it to one.
        tap(R.id.btnArmed)
        waitUntil { names() == listOf("Main Office", "Warehouse") }
        tap(R.id.btnDisarmed)
        waitUntil { names() == listOf("Doe Residence") }

        // The opened system changes the backend only. The pull has to fetch again for the account
        // to join the disarmed filter that is still selected.
        status("C1003", open = true)
        pull(locations())
        waitUntil(what = "the refreshed list") { names() == listOf("Doe Residence", "Warehouse") }
        // The spinner has to stop once the reload is done.
        assertFalse(locations().swipeRefreshLayout!!.isRefreshing)
        tap(R.id.btnAll)
        waitUntil { names().size == 3 }
    }

    @Test
    fun searchNeedsThreeCharactersShowsLocationsOrContactsAndCancelReturns() {
        signedIn()
        // The right-hand tool opens search, which swaps in the search segmented control.
        tapTool(2)
        assertTrue(view<View>(R.id.segmentedControlSearch).isShown)
        val field = view<EditText>(R.id.searchField)

        field.setText("Co")
        waitUntil { view<View>(R.id.txtSearchHint).isShown }
        // Below three characters the hint shows and the adapter holds exactly two items.
        assertEquals(0, list(locations()).adapter.count - 2)
        assertFalse(locations().swipeRefreshLayout!!.isRefreshing)

        // A contact without phones is found first; the rows it leaves show the next contacts' phones.
        whileBackendWaits {
            val nia = Store.Contact().apply { contact_no = 96; first_name = "Nia"; last_name = "Noor"; links["C1001"] = Store.Link() }
            // The contact is keyed by its number, so the undo removes the same entry.
            backend!!.data().contacts[96] = nia
            undo.add { whileBackendWaits { backend!!.data().contacts.remove(96) } }
        }
        tap(R.id.btnContacts)
        field.setText("Noor")
        waitUntil(what = "the contact found") { showsText("Nia Noor") }
        field.setText("Cole")
        // Counts laid-out rows whose phone line is visible.
        fun phonesShown() = list(locations()).let { lv -> (0 until lv.childCount).count {
            lv.getChildAt(it).findViewById<View>(R.id.txtContactPhones)?.isShown == true } }
        waitUntil(what = "the contacts found") { showsText("Ann Cole") && showsText("Bob Cole") }
        // Both matches show their phones, so a row that held the phoneless result has its phone
        // line shown again.
        assertEquals(2, phonesShown())
        // From three characters on, the hint is hidden.
        assertFalse(view<View>(R.id.txtSearchHint).isShown)
        field.setText("Main")
        // Switching back to accounts runs the same query over the locations.
        tap(R.id.btnAccounts)
        waitUntil(what = "the locations found") { names() == listOf("Main Office") }

        tapTool(2) // Cancel
        // Cancel clears the search, so all three locations return along with the normal control
        // and title.
        waitUntil { names().size == 3 }
        assertTrue(view<View>(R.id.segmentedControl).isShown)
        assertFalse(view<View>(R.id.segmentedControlSearch).isShown)
        assertEquals("My Locations", title())

        // A location opened from the search comes back to every location.
        tapTool(2)
        view<EditText>(R.id.searchField).setText("Main")
        tap(R.id.btnAccounts)
        waitUntil(what = "the locations found") { names() == listOf("Main Office") }
        open("Main Office")
        // Back from a detail opened through search lands on the full list, not on the results.
        activity.onBackPressed()
        waitUntil(what = "every location") { screen() is AccountsFragment && names().size == 3 }
        assertTrue(view<View>(R.id.segmentedControl).isShown)
        assertEquals("My Locations", title())
    }

    @Test
    fun contactFoundBySearchOpensOnItsAccountsContactsTab() {
        signedIn()
        tapTool(2)
        view<EditText>(R.id.searchField).setText("Carla")
        tap(R.id.btnContacts)
        waitUntil(what = "the contact found") { showsText("Carla Diaz") }
        // A contact result opens its detail above the detail of its account.
        row("Carla Diaz").performClick()
        waitUntil(what = "the contact's detail") { screen() is AccountContactDetailFragment }
        val detail = activity.supportFragmentManager.fragments.first { it is AccountDetailFragment } as AccountDetailFragment
        // Position 1 is the Contacts tab, as the five-tab test's label order shows.
        waitUntil(what = "the Contacts tab") { detail.view!!.findViewById<DGATabLayout>(R.id.tabLayout).selectedTabPosition == 1 }
        waitUntil(what = "the contact's name") { showsText("Diaz") }
        // Opening the contact also makes its account the selected one in app state.
        assertEquals("C1001", DGAAppState.selectedAccount!!.csNumber)
    }

    @Test
    fun openingALocationShowsFiveTabsEachSettingItsToolbar() {
        signedIn()
        val detail = open("Main Office")
        val tabs = detail.view!!.findViewById<DGATabLayout>(R.id.tabLayout)
        // Each tab's label is the first text of its custom view.
        assertEquals(listOf("Overview", "Contacts", "Service", "Schedule", "Test Status"),
            (0 until tabs.tabCount).map { texts(tabs.getTabAt(it)!!.customView!!).first() })
        assertEquals("ACCT# A-1001", title())
        // The click goes to the tab view that holds the custom view, which is the view that
        // selects the tab.
        val tab = { i: Int -> (tabs.getTabAt(i)!!.customView!!.parent as View).performClick() }
        // Each tab sets its own toolbar title, so the title is checked after every switch.
        for ((i, expected) in listOf(1 to "Location Contacts", 2 to "Service", 3 to "Open Close Schedule", 4 to "Test Status")) {
            tab(i)
            waitUntil(what = "the $expected toolbar") { title() == expected }
        }
        tab(1)
        waitUntil { title() == "Location Contacts" }

        // As Place Test leaves things: the system changed, the detail cache dropped, a reload pending.
        // The overview page stays resumed next to Contacts, so only fragmentBecameVisible can reload it.
        status("C1001", open = true)
        DGADataService.instance.clearAccountDetailCacheForCSNo("C1001")
        DGAAppState.pendingAccountDetailReload = true
        tab(0)
        // DISARMED can only come from the opened system on the backend, so the overview fetched
        // again when it was shown.
        waitUntil(what = "the overview reloaded when shown") { texts(overview().view!!).contains("DISARMED") }
        // Returning to Overview puts the account number back in the title.
        assertEquals("ACCT# A-1001", title())
    }

    @Test
    fun overviewShowsTheLocationAndPullRedrawsFromTheBackend() {
        signedIn()
        open("Doe Residence")
        // Waits for the system's name before reading the other texts.
        waitUntil { texts(overview().view!!).contains("Home Alarm") }
        val shown = texts(overview().view!!)
        assertTrue(shown.toString(), shown.containsAll(listOf("Doe Residence", "DISARMED")))
        assertTrue(shown.any { it.startsWith("42 Oak Lane") })

        status("C1002", open = false)
        pull(overview())
        // contains matches whole texts, so DISARMED does not satisfy this wait.
        waitUntil(what = "the overview redrawn") { texts(overview().view!!).contains("ARMED") }
        assertFalse(overview().swipeRefreshLayout!!.isRefreshing)
    }

    @Test
    fun closingTheAppAsALocationOpens() {
        signedIn()
        // The location's screen is up, and its tabs are not set up yet.
        row("Main Office").performClick()
        // Then main-looper tasks run one at a time, at most 200, until the detail fragment has a
        // view.
        answersQueued()
        for (i in 0 until 200) {
            if ((screen() as? AccountDetailFragment)?.view != null) break
            shadowOf(Looper.getMainLooper()).runOneTask()
        }
        // The activity is paused, stopped and destroyed while the tabs are unset. settle lets the
        // queued work run, and the test passes if nothing throws.
        controller.pause().stop().destroy()
        settle()
    }

    private fun report(name: String): List<String> {
        // Opens the reports list from the overview's Reports button, unless that list is already
        // on top.
        if (top() !is AccountReportsFragment) {
            overview().view!!.findViewById<DGAButton>(R.id.btnReports).findViewById<View>(R.id.button).performClick()
        }
        // Done once the list has laid out at least four rows, one for each report these tests
        // open.
        waitUntil(what = "the reports") { (top() as? AccountReportsFragment)?.view?.let { list(top()!!).childCount >= 4 } == true }
        val lv = list(top()!!)
        // performItemClick with the row's position runs the list's item listener, not the row's
        // own click.
        row(name, top()!!).let { lv.performItemClick(it, lv.getPositionForView(it), 0) }
        // The report counts as loaded when its pull spinner and the activity's indicator are both
        // off, and it shows more than one row or No Items.
        waitUntil(what = name) {
            val f = top() as? AccountReportsDetailFragment
            f?.view != null && !f.swipeRefreshLayout!!.isRefreshing && !activity.activityIndicatorView!!.isShown &&
                (list(f).childCount > 1 || texts(f.view!!).contains("No Items"))
        }
        val shown = texts(top()!!.view!!)
        // The left tool closes the report, so the next call finds the reports list on top or
        // reopens it from the overview.
        tapTool(0) // Close
        return shown
    }

    @Test
    fun reportsListTheSelectedAccountsEvents() {
        signedIn()
        open("Main Office")
        val arming = report("Arming History")
        assertTrue(arming.toString(), arming.containsAll(listOf("ARMED", "DISARMED", "John Doe", "Carla Diaz")))
        val irregular = report("Irregular Open/Close")
        assertTrue(irregular.toString(), irregular.containsAll(listOf("Late to open", "Early close")))
        val dispatched = report("Alarm Activity Dispatched")
        // Dispatched events name their responders and never show None.
        assertTrue(dispatched.toString(), dispatched.containsAll(listOf("Police", "Fire Dept")) && !dispatched.contains("None"))
        val notDispatched = report("Alarm Activity No Dispatch")
        assertTrue(notDispatched.toString(), notDispatched.contains("Sensor reset by technician") && !notDispatched.contains("Police"))
    }

    @Test
    fun anAccountWithNoEventsShowsNoItems() {
        signedIn()
        open("Warehouse")
        // Every report of an account that has no events shows No Items.
        for (name in listOf("Arming History", "Irregular Open/Close", "Alarm Activity Dispatched", "Alarm Activity No Dispatch")) {
            assertTrue(name, report(name).contains("No Items"))
        }
    }
}
