/*
 * Robolectric UI tests for an account's Service, Open Close Schedule and Test Status tabs, at tab
 * indexes 2, 3 and 4. Each test signs in through openTab, taps views found by id or by their text,
 * and then checks both the screen and the backend data, which it reads and changes through store.
 * Backend edits that a tab must show are made before openTab. The latest showing dialog is read
 * through dialog(), and V-Code, list and time choosers each wait for their view before touching
 * it. The tall h1600dp screen lets long lists lay out more of their rows as children, where rowOf
 * can reach them.
 */
package com.galrilix.mobileapp

import android.app.Dialog
import android.content.DialogInterface
import android.os.Looper
import android.support.design.widget.TabLayout
import android.support.v4.app.Fragment
import android.support.v7.app.AlertDialog
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.TimePicker
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountBypassFragment
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountExtendTest
import com.galrilix.mobileapp.fragments.accounts.detail.more.test.AccountPlaceTestFragment
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleEditFragment
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleExtendClosing
import com.galrilix.mobileapp.fragments.accounts.detail.schedule.AccountScheduleFragment
import com.galrilix.mobileapp.fragments.accounts.detail.service.AccountServiceAddFragment
import com.galrilix.mobileapp.fragments.accounts.detail.service.AccountServiceFragment
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.galrilix.mobileapp.widgets.dropdown.Dropdown
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubbackend.Store
import java.time.Duration
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneOffset
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.TimeZone
import com.fenlavo.emoba.R as EM

/** Problem codes the backend fails to send: serializing them throws, and the connection drops. */
private class UnsendableCodes : ArrayList<Store.ProblemCode>() {
    /**
     * Only iterator() throws. size() and isEmpty() keep plain ArrayList behaviour on an empty
     * list, so a for-each loop over the codes fails while a count check still sees zero codes.
     */
    override fun iterator(): MutableIterator<Store.ProblemCode> = throw IllegalStateException("problem codes unavailable")
}

/**
 * Service tickets, open/close schedules and system tests on an account's tabs, as jdoe does them
 * (Main Office C1001, Doe Residence C1002, Warehouse C1003). The device is put in a time zone where
 * it is midday, so today's closing (10:30PM at Doe Residence) is ahead whenever the tests run.
 */
@Config(qualifiers = "h1600dp")
class ServiceScheduleTestsTest : AppTest() {
    /**
     * The zone is shared by all tests of this class and fixed on its first use.
     */
    companion object {
        /**
         * Being lazy, the offset is worked out once, so a run lasting hours drifts away from noon.
         */
        private val midday: TimeZone by lazy {
            // The offset is 12 minus the current UTC hour, with minutes ignored. At 15:40 UTC this
            // gives 12 - 15 = -3, "GMT-03:00", and a local time of 12:40. At 02:10 UTC it gives
            // "GMT+10:00". UTC hours 0 to 23 map to offsets +12 to -11, all valid; %+03d always
            // writes a sign and two digits.
            TimeZone.getTimeZone(String.format("GMT%+03d:00", 12 - LocalDateTime.now(ZoneOffset.UTC).hour))
        }
    }

    /**
     * Hands the shared midday zone to the base class's timeZone property.
     */
    override val timeZone: TimeZone? get() = midday

    /**
     * Locks the backend data object for the whole block and returns the block's result. sys and
     * day take no lock themselves, and every call to them here sits inside a store block.
     */
    private fun <T> store(block: Store.() -> T): T = synchronized(backend!!.data()) { backend!!.data().block() }
    private fun sys(cs: String) = backend!!.data().account(cs).systems[0]
    /**
     * first throws NoSuchElementException when no schedule entry has day number n.
     */
    private fun day(cs: String, n: Int) = sys(cs).schedule.first { it.day == n }
    /**
     * Formats today plus n days as zero-padded US month and day: with today Mar 30, n = 3 gives
     * "Apr 02". The result must match the schedule card's labels exactly.
     */
    private fun dayLabel(n: Long) = LocalDate.now().plusDays(n).format(DateTimeFormatter.ofPattern("MMM dd", Locale.US))

    /** Signs in, taps the location [name] on My Locations and selects the account's tab [tab]. */
    private fun openTab(name: String, tab: Int, title: String) {
        signIn()
        // The row is searched among the list's laid-out children on each check, and the click is
        // made only after it is found.
        waitUntil(what = "the row of $name") { rowOf(view(R.id.listView), name) != null }
        rowOf(view(R.id.listView), name)!!.performClick()
        // Five tabs are awaited before any is selected, because the tab indexes used by callers
        // (2, 3, 4) are only valid once all of them exist.
        waitUntil(what = "the account's tabs") { activity.findViewById<TabLayout>(R.id.tabLayout)?.tabCount == 5 }
        view<TabLayout>(R.id.tabLayout).getTabAt(tab)!!.select()
        // The toolbar title confirms that the selected tab's screen is up before the caller
        // touches its views.
        waitUntil(what = "the $title toolbar") { texts(view(R.id.toolbarController)).contains(title) }
    }

    /**
     * A fragment whose view is null has not inflated its view or has been torn down. Tests rely on
     * this to tell that a screen has closed, by checking that shown<...>() is null.
     */
    private inline fun <reified T : Fragment> shown(): T? =
        activity.supportFragmentManager.fragments.filterIsInstance<T>().firstOrNull { it.view != null }

    /**
     * Only direct children are checked, and a row matches if any text inside it matches. With
     * exact = false, "SYS# C100" would match a "SYS# C1001" row; card passes exact = true for this
     * reason.
     */
    private fun rowOf(list: ViewGroup, text: String, exact: Boolean = false): View? = (0 until list.childCount)
        .map { list.getChildAt(it) }.firstOrNull { row -> texts(row).any { if (exact) it == text else it.contains(text) } }

    /**
     * Depth-first and pre-order: the root is tested first, and the first match found in child
     * order is returned.
     */
    private fun find(root: View, match: (View) -> Boolean): View? {
        if (match(root)) return root
        if (root is ViewGroup) for (i in 0 until root.childCount) find(root.getChildAt(i), match)?.let { return it }
        return null
    }

    /**
     * The click goes to the inner view with id button inside the DGAButton, not to the DGAButton
     * itself.
     */
    private fun tapButton(root: View, id: Int) = root.findViewById<DGAButton>(id).findViewById<View>(R.id.button).performClick()
    /**
     * Compares the whole text. The !! throws when no toolbar TextView carries it.
     */
    private fun tapTool(text: String) = find(view(R.id.toolbarController)) { it is TextView && it.text == text }!!.performClick()

    /** The "+" among the toolbar's right-hand tools. */
    private fun tapAdd() = ((view<ViewGroup>(R.id.toolbarController).getChildAt(2) as ViewGroup).getChildAt(0)).performClick()

    /**
     * Only the most recently shown dialog is considered. Once it is dismissed this gives null,
     * even if an older dialog is still up.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * Gives an empty list when no dialog shows, so wait conditions built on it are false rather
     * than throwing.
     */
    private fun dialogTexts() = dialog()?.let { texts(it.window!!.decorView) } ?: emptyList()
    /**
     * Matches whole texts, not substrings. "Close cannot be extended past midnight." with a full
     * stop and the backend's refusal without one are therefore told apart.
     */
    private fun waitForDialog(text: String) = waitUntil(what = "a dialog saying \"$text\"") { dialogTexts().contains(text) }
    /**
     * Fails with ClassCastException if the latest dialog is not a support AlertDialog, and with a
     * NullPointerException if no dialog shows.
     */
    private fun tapOk() = (dialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()

    /**
     * The default is the code the passing tests expect to be accepted. One test passes "111111" to
     * be refused.
     */
    private fun enterVCode(code: String = "739152") {
        waitUntil(what = "the V-Code prompt") { dialog()?.findViewById<EditText>(R.id.etVCode) != null }
        dialog()!!.findViewById<EditText>(R.id.etVCode).setText(code)
        tapOk()
    }

    private fun <T : View> inDialog(id: Int): T {
        waitUntil(what = "the chooser") { dialog()?.findViewById<View>(id) != null }
        return dialog()!!.findViewById(id)
    }

    private fun pick(position: Int) {
        // Positions start at 0, so pick(4) checks the fifth entry.
        inDialog<ListView>(EM.id.emDialogList).setItemChecked(position, true)
        dialog()!!.findViewById<View>(EM.id.emDialogOk).performClick()
    }

    private fun pickTime(hour: Int, minute: Int) {
        val picker = inDialog<TimePicker>(EM.id.emDialogTimePicker)
        // Hours are 0 to 23: (9, 15) is expected to show as "9:15AM" and be stored as 915.
        picker.currentHour = hour
        picker.currentMinute = minute
        dialog()!!.findViewById<View>(EM.id.emDialogOk).performClick()
    }

    // Service

    private fun serviceTab() = shown<AccountServiceFragment>()!!.view!!

    /**
     * Waits for ticket 4102 before reading rows, since the tab can be showing before its tickets
     * arrive.
     */
    @Test
    fun serviceTabListsTicketsWithTheirStatus() {
        openTab("Main Office", 2, "Service")
        waitUntil(what = "the tickets") { texts(serviceTab()).contains("Ticket: 4102") }
        val list = serviceTab().findViewById<ListView>(R.id.listView)
        assertTrue(texts(rowOf(list, "Ticket: 4101")!!).containsAll(listOf("Low battery", "Closed", "Replaced panel battery")))
        assertTrue(texts(rowOf(list, "Ticket: 4102")!!).containsAll(listOf("Door contact trouble", "Scheduled")))
    }

    @Test
    fun requestServiceNeedsACommentThenAddsTheTicket() {
        openTab("Main Office", 2, "Service")
        tapAdd()
        // A non-null selected problem means the codes have loaded, so the first request below
        // fails only for the empty comment.
        waitUntil(what = "the problem codes") { shown<AccountServiceAddFragment>()?.view?.findViewById<Dropdown>(R.id.dropdownProblem)?.selectedItem != null }
        val form = shown<AccountServiceAddFragment>()!!.view!!
        tapButton(form, R.id.btnRequestService)
        assertTrue(form.findViewById<View>(R.id.txtError).isShown)

        form.findViewById<View>(R.id.dropdownProblem).performClick()
        // The fifth code, whose description the list shows as "Other" and whose code the store
        // holds as PC05.
        pick(4)
        form.findViewById<EditText>(R.id.etComment).setText("Siren sounds weak")
        tapButton(form, R.id.btnRequestService)
        waitUntil(what = "Service Requested") { shown<AccountServiceAddFragment>() == null && texts(serviceTab()).contains("Service Requested") }
        waitUntil(what = "the new ticket") { texts(serviceTab()).contains("Other") }
        // single throws unless exactly one ticket carries this comment.
        val ticket = store { sys("C1001").tickets.single { it.comments == "Siren sounds weak" } }
        assertEquals("PC05", ticket.problem)
    }

    /**
     * The first half swaps in codes that cannot be listed. The finally block puts the real codes
     * back even if a wait fails, and the second half then needs those codes to load again.
     */
    @Test
    fun serviceFormClosesWhenProblemCodesFailAndMayBeLeftWhileSending() {
        val codes = store { problemCodes }
        store { problemCodes = UnsendableCodes() }
        try {
            openTab("Main Office", 2, "Service")
            tapAdd()
            // The app tries three times, waiting 3 s and 6 s between.
            val notice = "An error has occurred. If this continues, please contact Customer Care at (555) 555-0100."
            // 30 seconds leaves room for the retries and their 9 seconds of waiting.
            waitUntil(seconds = 30, what = "the notice") { dialogTexts().contains(notice) }
            tapOk()
            waitUntil(what = "the form to close") { shown<AccountServiceAddFragment>() == null && texts(view(R.id.toolbarController)).contains("Service") }
        } finally {
            store { problemCodes = codes }
        }

        tapAdd()
        waitUntil(what = "the problem codes") { shown<AccountServiceAddFragment>()?.view?.findViewById<Dropdown>(R.id.dropdownProblem)?.selectedItem != null }
        val form = shown<AccountServiceAddFragment>()!!.view!!
        form.findViewById<EditText>(R.id.etComment).setText("Keypad beeps")
        // The request and the Cancel both happen within whileBackendWaits. The later assertion
        // expects the ticket to reach the store anyway: leaving the form does not drop a request
        // already sent.
        whileBackendWaits {
            tapButton(form, R.id.btnRequestService)
            tapTool("Cancel")
            waitUntil(what = "the form to close") { shown<AccountServiceAddFragment>() == null }
        }
        settle()
        // settle runs before the store is read, so the request sent while the backend waited has
        // been taken in.
        assertTrue(store { sys("C1001").tickets.any { it.comments == "Keypad beeps" } })
    }

    // Schedule

    private fun scheduleTab() = shown<AccountScheduleFragment>()!!.view!!
    /**
     * Cards are matched on their whole "SYS# <cs>" text.
     */
    private fun card(cs: String) = rowOf(scheduleTab().findViewById(R.id.listView), "SYS# $cs", exact = true)
    /**
     * Tests pair editRow(n) with day(cs, n), taking the row's position to be the day number.
     */
    private fun editRow(n: Int) = shown<AccountScheduleEditFragment>()!!.view!!.findViewById<ViewGroup>(R.id.containerSchedule).getChildAt(n)

    /**
     * Unexpanded, a card lists four days (labels 0 to 3) and not the fifth. View More brings all
     * seven days, labels 0 to 6.
     */
    @Test
    fun scheduleTabShowsEachSystemsComingDays() {
        openTab("Main Office", 3, "Open Close Schedule")
        waitUntil(what = "the schedule") { card("C1001") != null && card("F1001") != null }
        assertTrue(texts(card("C1001")!!).containsAll((0L..3).map { dayLabel(it) } + listOf("8:00AM", "5:30PM")))
        assertFalse(texts(card("C1001")!!).contains(dayLabel(4)))
        assertTrue(texts(card("F1001")!!).contains("No Open/Close Schedule"))

        card("C1001")!!.findViewById<View>(R.id.btnViewMore).performClick()
        waitUntil(what = "the whole week") { texts(card("C1001")!!).containsAll((0L..6).map { dayLabel(it) }) }
    }

    @Test
    fun aScheduleOfTwoDaysShowsBoth() {
        // Keeps only days 0 and 1. This edit comes before openTab so the tab loads the trimmed
        // schedule.
        store { sys("C1003").schedule.removeIf { it.day > 1 } }
        openTab("Warehouse", 3, "Open Close Schedule")
        waitUntil(what = "the schedule") { card("C1003") != null }
        assertTrue(texts(card("C1003")!!).containsAll(listOf(dayLabel(0), dayLabel(1), "6:00AM", "6:00PM")))
    }

    private fun openScheduleEditor(code: String = "739152") {
        waitUntil(what = "the schedule") { card("C1002") != null }
        card("C1002")!!.findViewById<View>(R.id.btnEdit).performClick()
        enterVCode(code)
    }

    /**
     * 9:15 picked on row 2 must appear as "9:15AM" in the editor and on the card, and as 915 on
     * the backend.
     */
    @Test
    fun editScheduleSavesThePickedTime() {
        openTab("Doe Residence", 3, "Open Close Schedule")
        openScheduleEditor()
        waitUntil(what = "the schedule editor") { shown<AccountScheduleEditFragment>() != null && editRow(2) != null }
        editRow(2).findViewById<View>(R.id.etStartTime).performClick()
        pickTime(9, 15)
        assertEquals("9:15AM", editRow(2).findViewById<EditText>(R.id.etStartTime).text.toString())
        tapTool("Done")

        waitUntil(what = "Schedule Updated") { shown<AccountScheduleEditFragment>() == null && texts(scheduleTab()).contains("Schedule Updated") }
        waitUntil(what = "the new opening") { texts(card("C1002")!!).contains("9:15AM") }
        assertEquals(915, store { day("C1002", 2).open })
    }

    /**
     * A wrong V-Code leaves the editor closed. Then a close of 6:00AM on row 3 is refused by the
     * app's own check. Cancel must restore both the editor's system copy, captured before the
     * edit, and the backend, each still at 2230.
     */
    @Test
    fun scheduleEditWantsTheVCodeRefusesABadScheduleAndCancelRestores() {
        openTab("Doe Residence", 3, "Open Close Schedule")
        openScheduleEditor("111111")
        waitForDialog("Please ensure you have entered the correct V-Code")
        assertNull(shown<AccountScheduleEditFragment>())
        tapOk()

        openScheduleEditor()
        waitUntil(what = "the schedule editor") { shown<AccountScheduleEditFragment>() != null && editRow(3) != null }
        // Captured while the editor is up, so it can still be checked after the editor is gone.
        val system = shown<AccountScheduleEditFragment>()!!.system!!
        editRow(3).findViewById<View>(R.id.etEndTime).performClick()
        pickTime(6, 0)
        tapTool("Done")
        waitForDialog("Close time must follow the Open time.")
        assertTrue(dialogTexts().contains("Scheduling Validation"))
        tapOk()

        tapTool("Cancel")
        waitUntil(what = "the editor to close") { shown<AccountScheduleEditFragment>() == null }
        // The tab's own copy of the schedule is back as it was, as is the backend's.
        assertEquals(2230, system.schedule!![3].closeTime)
        assertEquals(2230, store { day("C1002", 3).close })
    }

    /**
     * Day 4 starts with only a closing. Clearing the row and saving must leave the backend's close
     * null as well.
     */
    @Test
    fun clearingALoneTimeIsSaved() {
        store { day("C1002", 4).open = null }
        openTab("Doe Residence", 3, "Open Close Schedule")
        openScheduleEditor()
        waitUntil(what = "the schedule editor") { shown<AccountScheduleEditFragment>() != null && editRow(4) != null }
        editRow(4).findViewById<View>(R.id.btnClear).performClick()
        tapTool("Done")
        waitUntil(what = "Schedule Updated") { texts(scheduleTab()).contains("Schedule Updated") }
        assertNull(store { day("C1002", 4).close })
    }

    private fun extendClosing() = shown<AccountScheduleExtendClosing>()?.view

    private fun openExtendClosing() {
        // Set before openTab so the card loads it. 10:30PM plus the screen's first 30 minutes is
        // the "11:00PM" awaited below.
        store { day("C1002", 0).close = 2230 }
        openTab("Doe Residence", 3, "Open Close Schedule")
        waitUntil(what = "the schedule") { card("C1002") != null }
        tapButton(card("C1002")!!, R.id.btnExtendClosing)
        enterVCode()
        waitUntil(what = "the extend screen") { extendClosing()?.let { texts(it) }?.contains("Extend closing to 11:00PM") == true }
    }

    /**
     * One more +30 makes a 60-minute extension: 2230 becomes 22:30 + 1:00 = 23:30, stored as 2330.
     */
    @Test
    fun extendClosingMovesTodaysClose() {
        openExtendClosing()
        extendClosing()!!.findViewById<View>(R.id.btnAdd30).performClick()
        assertTrue(texts(extendClosing()!!).contains("Extend closing to 11:30PM"))
        tapButton(extendClosing()!!, R.id.btnExtendClosing)
        waitForDialog("Schedule extended")
        tapOk()
        waitUntil(what = "the later closing") { extendClosing() == null && texts(card("C1002")!!).contains("11:30PM") }
        assertEquals(2330, store { day("C1002", 0).close })
    }

    /**
     * The screen starts at 30 minutes. The first tap makes 1:00 (11:30PM), and the second would
     * reach midnight, so it is refused and "1" and "00" remain. The backend close is then moved to
     * 2300, so 23:00 plus the hour sent reaches 24:00, which the service refuses, and the close
     * stays 2300.
     */
    @Test
    fun extendClosingStopsBeforeMidnightAndShowsTheServicesRefusal() {
        openExtendClosing()
        repeat(2) { extendClosing()!!.findViewById<View>(R.id.btnAdd30).performClick() }
        waitForDialog("Close cannot be extended past midnight.")
        tapOk()
        assertEquals(listOf("1", "00"), listOf(R.id.txtHours, R.id.txtMinutes).map { extendClosing()!!.findViewById<TextView>(it).text.toString() })

        // Meanwhile the closing was moved elsewhere, so the service refuses the hour.
        store { day("C1002", 0).close = 2300 }
        tapButton(extendClosing()!!, R.id.btnExtendClosing)
        waitForDialog("Close cannot be extended past midnight")
        tapOk()
        assertEquals(2300, store { day("C1002", 0).close })
    }

    // Test Status

    private fun testsTab() = shown<AccountBypassFragment>()!!.view!!
    /**
     * One text per running test, each ending in "Remaining".
     */
    private fun remaining() = texts(testsTab()).filter { it.endsWith("Remaining") }

    @Test
    fun testStatusShowsTheTimeLeftCountingDown() {
        openTab("Main Office", 4, "Test Status")
        waitUntil(what = "the running test") { remaining().isNotEmpty() }
        assertTrue(texts(testsTab()).any { it.contains("Lobby Motion") })
        // Reads "H:MM" before the first space as minutes: "1:05 Remaining" gives 65.
        fun minutesLeft() = remaining().first().substringBefore(" ").split(":").let { it[0].toInt() * 60 + it[1].toInt() }
        val before = minutesLeft()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(2))
        // Two idled minutes must take off two, or three when a minute boundary is also crossed:
        // from 65, either 63 or 62.
        assertTrue("$before then ${remaining()}", minutesLeft() in before - 3..before - 2)
    }

    /**
     * The test expects one +30 tap to give a 90-minute test on the Front Door zone alone, stored
     * as zones ["1"], and one more Remaining row.
     */
    @Test
    fun placeTestOnAChosenZone() {
        openTab("Main Office", 4, "Test Status")
        waitUntil(what = "the running test") { remaining().isNotEmpty() }
        val running = remaining().size
        tapAdd()
        waitUntil(what = "the zones") { shown<AccountPlaceTestFragment>()?.view?.let { texts(it) }?.contains("All Zones") == true }
        val form = shown<AccountPlaceTestFragment>()!!.view!!
        form.findViewById<View>(R.id.btnAdd30).performClick()
        rowOf(form.findViewById(R.id.containerZones), "Front Door")!!.findViewById<View>(R.id.cbZone).performClick()
        tapButton(form, R.id.btnPlaceTest)
        enterVCode()

        waitUntil(what = "Test placed for") { shown<AccountPlaceTestFragment>() == null && texts(testsTab()).any { it.startsWith("Test placed for") } }
        waitUntil(what = "the placed test") { remaining().size == running + 1 }
        val test = store { sys("C1001").tests.single { it.zones == listOf("1") } }
        assertEquals(90, Duration.between(test.start, test.end).toMinutes())
    }

    /** The end of Main Office's running test 601 on the backend. */
    private fun end601() = store { sys("C1001").tests.first { it.no == "601" }.end }

    /** Opens the extend screen of Main Office's running test 601; returns the test's end as it was before. */
    private fun openExtendTest(): LocalDateTime {
        openTab("Main Office", 4, "Test Status")
        waitUntil(what = "the running test") { rowOf(testsTab().findViewById(R.id.listView), "Lobby Motion") != null }
        val end = end601()
        tapButton(rowOf(testsTab().findViewById(R.id.listView), "Lobby Motion")!!, R.id.btnExtendTest)
        waitUntil(what = "the extend screen") { shown<AccountExtendTest>() != null }
        return end
    }

    /**
     * Starting at 30 minutes, taps make 60, 90 and 120, and the fourth would make 150, so it is
     * refused. The 120 minutes kept must reach the backend.
     */
    @Test
    fun extendTestUpToItsSystemsLimit() {
        val end = openExtendTest()
        val form = shown<AccountExtendTest>()!!.view!!
        repeat(4) { form.findViewById<View>(R.id.btnAdd30).performClick() }
        waitForDialog("Test cannot be extended by more than 2 hours at a time.")
        tapOk()
        tapButton(form, R.id.btnExtendTest)
        enterVCode()

        waitUntil(what = "Test Extended") { shown<AccountExtendTest>() == null && texts(testsTab()).contains("Test Extended") }
        assertEquals(end.plusMinutes(120), end601())
    }

    /**
     * With no taps, the screen's first 30 minutes is the extension expected on the backend, even
     * though the screen is left before the answer comes.
     */
    @Test
    fun extendTestLeftBeforeItsAnswer() {
        val end = openExtendTest()
        tapButton(shown<AccountExtendTest>()!!.view!!, R.id.btnExtendTest)
        enterVCode()
        // The Ok tap runs on the main thread and sends the V-Code; the backend answers it only after.
        whileBackendWaits { shadowOf(Looper.getMainLooper()).idle() }
        answersQueued()
        whileBackendWaits {
            // The V-Code is accepted and the extension asked for; the user cancels before it is answered.
            shadowOf(Looper.getMainLooper()).idle()
            tapTool("Cancel")
            waitUntil(what = "the extend screen to close") { shown<AccountExtendTest>() == null }
        }
        settle()
        assertEquals(end.plusMinutes(30), end601())
    }

    /**
     * Adds test 690, started 10 minutes ago and ending 40 minutes from now, to the account's only
     * running test list. The times are cut to whole seconds.
     */
    @Test
    fun clearTestTakesItOffTheList() {
        store {
            sys("C1002").tests.add(Store.Test().apply {
                no = "690"
                start = LocalDateTime.now().withNano(0).minusMinutes(10)
                end = start.plusMinutes(50)
            })
        }
        openTab("Doe Residence", 4, "Test Status")
        waitUntil(what = "the running test") { remaining().size == 1 }
        // The row is found by its "Remaining" text, since it is the account's only running test.
        tapButton(rowOf(testsTab().findViewById(R.id.listView), "Remaining")!!, R.id.btnClearTest)
        enterVCode()
        waitUntil(what = "Test Cleared") { texts(testsTab()).contains("Test Cleared") && remaining().isEmpty() }
        assertTrue(texts(testsTab()).any { it.startsWith("There are currently no active tests") })
        // The clear must empty the backend's list, not only the screen.
        assertTrue(store { sys("C1002").tests.isEmpty() })
    }
}
