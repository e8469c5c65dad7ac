/*
 * Checks the rules the app relies on from its helper library and its own comms classes: stored
 * preferences, date parsing and formatting, e-mail and phone validation on a text field, and the
 * toolbar's layout and taps. Each test works on the application context. The toolbar test launches
 * the activity first, since it builds the bar through it.
 */
package com.galrilix.mobileapp

import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMValidation
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import com.fenlavo.emoba.widgets.toolbar.ToolBarController
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAPrefs
import com.galrilix.mobileapp.models.WebSession
import com.galrilix.mobileapp.models.res.UserRes
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import java.util.Calendar

/** The helper library's rules (com.fenlavo.emoba), as the app uses them. */
class LibraryTest : AppTest() {
    /**
     * A getter, so the application is looked up again on each use rather than kept in a field.
     */
    private val context get() = RuntimeEnvironment.getApplication()

    @Test
    fun prefsStoreObjectsAndAnswerFalseForAFlagNeverStored() {
        val prefs = DGAPrefs.get(context)
        // Nothing has stored the flag yet, so checkLoggedIn answers false rather than failing.
        assertFalse(prefs.checkLoggedIn())

        prefs.setUser(UserRes("101", "jdoe", "John", "Doe", "jdoe@example.com", "5550100101"))
        prefs.setWebSession(WebSession("access", "refresh"))
        prefs.setLoggedIn(true)
        // The values are read back through a new get call, not through the instance that wrote
        // them.
        val again = DGAPrefs.get(context)
        assertTrue(again.checkLoggedIn())
        assertEquals("jdoe@example.com", again.getUser().email)
        assertEquals("access", again.getWebSession()!!.AccessToken)

        again.clearLS()
        assertFalse(again.checkLoggedIn())
        assertNull(again.getWebSession())
    }

    @Test
    fun datesParseTheAppsFormatsAndAnswerNullForABadOne() {
        // Turns a parsed string into a Calendar in the default time zone. The !! fails the test
        // when the parser answers null.
        fun parsed(s: String): Calendar = Calendar.getInstance().apply { time = DGADateUtils.dateFromString(s)!! }
        val plain = parsed("2024-01-05 10:30:00")
        assertEquals(listOf(2024, Calendar.JANUARY, 5, 10, 30), listOf(plain[Calendar.YEAR], plain[Calendar.MONTH],
                plain[Calendar.DAY_OF_MONTH], plain[Calendar.HOUR_OF_DAY], plain[Calendar.MINUTE]))
        // The ISO form with milliseconds and a Z must give the same Date as the plain form, so the
        // .123 is not kept in the result.
        assertEquals(plain.time, parsed("2024-01-05T10:30:00.123Z").time)
        // In the schedule format a one-digit day is padded with a space, and 12 AM reads as hour
        // 0. The next check uses a two-digit day with PM.
        val scheduleDay = parsed("Jan  5 2024 12:00:00:000AM")
        assertEquals(5, scheduleDay[Calendar.DAY_OF_MONTH])
        assertEquals(0, scheduleDay[Calendar.HOUR_OF_DAY])
        assertEquals(15, parsed("Jan 15 2024 12:00:00:000PM")[Calendar.DAY_OF_MONTH])

        // What the app formats, it reads back.
        assertEquals(plain.time, DGADateUtils.dateFromString(DGADateUtils.stringFromDate(plain.time)))

        assertNull(DGADateUtils.dateFromString("not a date"))
        // Month 13 and day 45 give null, so the parser does not roll an out-of-range date forward.
        assertNull(DGADateUtils.dateFromString("2024-13-45 10:30:00"))
    }

    @Test
    fun emailAndPhoneChecks() {
        // One field is reused. Each helper sets its text before validating, so each check sees
        // only its own input.
        val field = EditText(context)
        fun email(s: String) = EMValidation.getInstance().fieldHasValidEmail(field.apply { setText(s) })
        fun phone(s: String) = EMValidation.getInstance().fieldHasValidPhone(field.apply { setText(s) })
        // Leading and trailing spaces still pass the e-mail check.
        assertTrue(email(" jdoe@example.com "))
        assertFalse(email("jdoe@"))
        assertFalse(email("jdoe example.com"))
        // Parentheses, dots, spaces and a +1 prefix pass. Seven digits, or a letter among the
        // digits, fail.
        assertTrue(phone("(555) 010-0101"))
        assertTrue(phone("+1 555.010.0101"))
        assertFalse(phone("555-0101"))
        assertFalse(phone("555-010-010a"))
    }

    @Test
    fun toolbarBuildsItsToolsAndCallsEachToolsAction() {
        // The activity has to exist before it can build the toolbar.
        launch()
        val tapped = ArrayList<String>()
        // Arguments are the left tools, the right tools and the title options, in that order. Each
        // tool's Callback records its own name in tapped.
        activity.setupToolbar(TBOptions(
                listOf(TBTool(TBOptions.ToolType.IconBtn, R.drawable.back_arrow, -1, Callback { tapped.add("back") })),
                listOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1, Callback { tapped.add("cancel") })),
                TBTitleOptions(R.color.white, R.color.colorPrimary, "Main Office")))
        val bar = view<ToolBarController>(R.id.toolbarController)
        // The controller's children are read by position: 0 the left tools, 1 the title, 2 the
        // right tools, with each tool the first child of its group.
        val left = (bar.getChildAt(0) as ViewGroup).getChildAt(0) as ImageView
        val right = (bar.getChildAt(2) as ViewGroup).getChildAt(0) as TextView
        assertEquals("Main Office", ((bar.getChildAt(1) as ViewGroup).getChildAt(0) as TextView).text)
        assertEquals("Cancel", right.text)
        // the app pads every icon button it is handed
        assertTrue(left.paddingLeft > 0)

        // The clicks must record back before cancel, so each click runs only its own tool's
        // callback.
        left.performClick()
        right.performClick()
        assertEquals(listOf("back", "cancel"), tapped)
    }
}
