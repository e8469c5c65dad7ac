/*
 * Drives the account Contacts tab through its views under Robolectric, then checks both the screen
 * and the stub backend's store. Each test first seeds the store with contact() and an emergency
 * order, then signs in and opens the tab through openContacts. After that it acts through helpers
 * that find views by text or id and click them. Fragments and views are looked up again on each
 * helper call, so a fragment the app replaced is never held. The closing assertions read the store
 * back to confirm what the app saved, unlinked or deleted.
 */
package com.galrilix.mobileapp

import android.app.Dialog
import android.content.Intent
import android.os.SystemClock
import android.support.v4.app.Fragment
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.fragments.accounts.AccountDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactDetailFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactEditFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactsFragment
import com.galrilix.mobileapp.fragments.accounts.detail.contacts.AccountContactsFragment.ContactMode
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.widgets.tabbar.DGATabLayout
import com.woxthebox.draglistview.DragListView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowDialog
import stubbackend.Store

/** The Contacts tab: the list, a contact's actions and detail, add/edit/delete/unlink, and the emergency call list. */
@Config(qualifiers = "h800dp")
class ContactsTest : AppTest() {

    /**
     * Re-read on each access and throws if backend is null.
     */
    private val store get() = backend!!.data()
    /**
     * Contact numbers on account C1001's emergency list, in call order; tests compare it with
     * lists such as listOf(12, 11, 13).
     */
    private val emergency get() = store.account("C1001").emergency

    /**
     * A dialog that was already dismissed reads as null, so callers only ever see one that is
     * still on screen.
     */
    private fun dialog(): Dialog? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }
    /**
     * Joins every text in the dialog with newlines so one contains() call can match a phrase from
     * any of its views; throws if no dialog is showing.
     */
    private fun dialogText() = texts(dialog()!!.window!!.decorView).joinToString("\n")

    /** Waits for a dialog saying [text] and taps its [button] (positive by default). */
    private fun answer(text: String, button: Int = android.R.id.button1) {
        // android.R.id.button1 is the positive button and button2 the negative one.
        waitUntil(what = "a dialog saying $text") { dialog()?.let { dialogText().contains(text) } == true }
        dialog()!!.findViewById<View>(button).performClick()
        waitUntil { true }
    }

    /**
     * When several instances of T are attached, the last one in the manager's list is used; throws
     * NoSuchElementException if none is attached.
     */
    private inline fun <reified T : Fragment> frag(): T = activity.supportFragmentManager.fragments.filterIsInstance<T>().last()
    private fun contacts() = frag<AccountContactsFragment>()
    private fun edit() = frag<AccountContactEditFragment>().view!!
    /**
     * Positions here come from the adapter, which has no header row, so they are one less than
     * rows of wrappedList.
     */
    private fun names() = contacts().listView!!.adapter.let { a -> (0 until a.count).map { (a.getItem(it) as AccountContactModel).getContactName() } }
    private fun ecNames() = contacts().emergencyContacts.map { it.getContactName() }

    /**
     * Depth-first search for the first shown TextView whose text starts with the prefix; hidden
     * views are skipped, and a prefix such as "Zed " matches.
     */
    private fun find(text: String, root: View = activity.window.decorView): View? =
        if (root is TextView && root.isShown && root.text.startsWith(text)) root
        else (root as? ViewGroup)?.let { g -> (0 until g.childCount).firstNotNullOfOrNull { find(text, g.getChildAt(it)) } }

    /** Taps the clickable view that holds the text [text]. */
    private fun tapText(text: String, root: () -> View = { activity.window.decorView }) {
        waitUntil(what = "'$text' to show") { find(text, root()) != null }
        var v = find(text, root())!!
        // The matched label usually sits inside a clickable row or button, so the search climbs to
        // the nearest clickable ancestor.
        while (!v.isClickable) v = v.parent as View
        v.performClick()
        waitUntil { true }
    }

    /**
     * Limits the search to the toolbar so that the same words inside the list, such as Edit or
     * Done, are not tapped.
     */
    private fun tool(text: String) = tapText(text) { view(R.id.toolbarController) }
    /**
     * side is the index of a toolbar child; tests use 2 to open the add form and 0 to go back.
     */
    private fun toolbarSide(side: Int) = (view<ViewGroup>(R.id.toolbarController).getChildAt(side) as ViewGroup).getChildAt(0).performClick()
    private fun sheet() = dialog()!!.window!!.decorView
    /**
     * nextStartedActivity takes the intent off the queue, so each call returns the next started
     * intent.
     */
    private fun startedIntent(): Intent = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity

    private fun touch(v: View, action: Int, x: Float, y: Float) {
        val t = SystemClock.uptimeMillis()
        // Down time and event time are the same, and x and y are relative to v.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0))
    }

    /**
     * Registers the contact under its number and returns it for further setup; a phone gets type
     * "CL", and each account in cs gets an empty link.
     */
    private fun contact(no: Int, first: String, last: String, phone: String?, vararg cs: String) = Store.Contact().apply {
        contact_no = no; first_name = first; last_name = last
        phone?.let { phones.add(Store.Phone(it, "CL")) }
        cs.forEach { links[it] = Store.Link() }
        store.contacts[no] = this
    }

    /** Signs in as jdoe, opens the location [cs] from My Locations and selects its Contacts tab. */
    private fun openContacts(cs: String = "C1001", ec: List<Int> = listOf(11, 13, 12)) {
        // The order is set before sign-in so the app loads it; the default puts 13 before 12.
        emergency.apply { clear(); addAll(ec) }
        signIn()
        tapText("ACCT# $cs")
        waitUntil(what = "the account") { screen() is AccountDetailFragment }
        waitUntil(what = "the tabs") { view<DGATabLayout>(R.id.tabLayout).tabCount > 1 }
        (view<ViewGroup>(R.id.tabLayout).getChildAt(0) as ViewGroup).getChildAt(1).performClick()
        // Waits for the emergency contacts as well as the title, because later helpers read that
        // list.
        waitUntil(what = "the contacts") { showsText("Location Contacts") && contacts().emergencyContacts.isNotEmpty() }
    }

    /** The row (of the list or the emergency list) showing [name]. */
    private fun rowOf(name: String): View? {
        var v = find(name, contacts().view!!) ?: return null
        // Climbs from the name to the row's containerView; returns null when the name is not
        // shown, for example after a removal.
        while (v.id != R.id.containerView) v = v.parent as View
        return v
    }

    /** Taps the contact [name] in the list (its row 0 is the emergency header), then [button] in its action row. */
    private fun onContact(name: String, button: Int) {
        val list = contacts().listView!!.wrappedList
        // The +1 skips the emergency header. If no name matches, indexOfFirst gives -1 and i
        // becomes 0, the header row.
        val i = names().indexOfFirst { it.startsWith(name) } + 1
        // Scrolls the row into view so its action buttons get created and can be shown.
        list.setSelection(i)
        list.performItemClick(list, i, 0)
        waitUntil(what = "$name's actions") { rowOf(name)?.findViewById<View>(button)?.isShown == true }
        rowOf(name)!!.findViewById<View>(button).performClick()
        waitUntil { true }
    }

    private fun openEmergencyList() {
        tapText("Emergency Call List") { contacts().view!! }
        // Waits until the last emergency row is drawn, not just until the mode changes.
        waitUntil(what = "the emergency list") { contacts().mode == ContactMode.EmergencyContacts && rowOf(ecNames().last()) != null }
        // Entering the list reloads it, which clears a selection made meanwhile.
        settle()
    }

    /** Drags the emergency row at [from] by its handle onto the row at [to]. */
    private fun drag(from: Int, to: Int) {
        val dl = contacts().view!!.findViewById<DragListView>(R.id.listViewEC)
        // Vertical offset of v's top from the top of the DragListView, both measured in window
        // coordinates.
        fun y(v: View) = IntArray(2).also { v.getLocationInWindow(it) }[1] - IntArray(2).also { dl.getLocationInWindow(it) }[1]
        val handle = dl.recyclerView.getChildAt(from).findViewById<View>(R.id.ivDrag)
        // Touches half a handle's width in from the list's right edge.
        val x = dl.width - handle.width / 2f
        val y0 = y(handle) + handle.height / 2f
        // Aims 2 px below the top of the target row, so the drop lands on that row.
        val y1 = y(dl.recyclerView.getChildAt(to)) + 2f
        touch(dl, MotionEvent.ACTION_DOWN, x, y0)
        // Moves in ten equal steps and waits after each one. From y0 = 152 to y1 = 2 the steps are
        // 137, 122, and so on down to 2.
        for (i in 1..10) { touch(dl, MotionEvent.ACTION_MOVE, x, y0 + (y1 - y0) * i / 10); waitUntil { true } }
        touch(dl, MotionEvent.ACTION_UP, x, y1)
        waitUntil(what = "the drop") { !dl.isDragging }
    }

    private fun pick(dropdown: View, label: String) {
        dropdown.performClick()
        waitUntil(what = "the choices") { dialog()?.findViewById<ListView>(com.fenlavo.emoba.R.id.emDialogList) != null }
        val d = dialog()!!
        val list = d.findViewById<ListView>(com.fenlavo.emoba.R.id.emDialogList)
        // Needs an exact match with the label; first() throws if the choice is absent.
        val i = (0 until list.count).first { list.getItemAtPosition(it) == label }
        list.performItemClick(list, i, i.toLong())
        d.findViewById<View>(com.fenlavo.emoba.R.id.emDialogOk).performClick()
        waitUntil { true }
    }

    /** The last value field of the phone or email container. */
    private fun lastValue(container: Int) = edit().findViewById<ViewGroup>(container).let { c ->
        (0 until c.childCount).mapNotNull { c.getChildAt(it).findViewById<EditText>(R.id.etValue) }.last() }

    /** Fills the add/edit form; a phone is added in a new row, a V-Code typed twice. */
    private fun fill(first: String, last: String, phone: String? = null, vcode: String? = null, confirm: String? = vcode) {
        edit().findViewById<EditText>(R.id.etFirstName).setText(first)
        edit().findViewById<EditText>(R.id.etLastName).setText(last)
        // Add Phone appends a new row, so lastValue then finds the field of that new row.
        if (phone != null) { tapText("Add Phone") { edit() }; lastValue(R.id.containerPhones).setText(phone) }
        if (vcode != null) {
            edit().findViewById<EditText>(R.id.txtVerificationCode).setText(vcode)
            // confirm defaults to vcode; passing a different value produces a mismatch.
            edit().findViewById<EditText>(R.id.txtConfirmVerificationCode).setText(confirm)
        }
    }

    private fun addLocation(label: String) {
        tapText("Add Related Location") { edit() }
        pick(edit().findViewById(R.id.dropdownAccount), label)
    }

    /**
     * The switch in the same row as the location label.
     */
    private fun emergencySwitch(label: String) = (find(label, edit())!!.parent as View).findViewById<View>(R.id.swAccount)

    @Test
    fun contactsTabListsByLastNameAndPullRefreshes() {
        // With no last name the shown name is "Zed " with a trailing space, and it sorts ahead of
        // every seeded last name.
        contact(90, "Zed", "", null, "C1001")
        openContacts()
        val seed = listOf("Zed ", "AnnB Cole", "Bob Cole", "Carla Diaz", "Dan Evans")
        // Filtering keeps the list's order, so this checks the relative order of the seeded names.
        assertEquals(seed, names().filter { it in seed })
        // Changed after the load, so "Zack " can only appear through a refresh.
        store.contact(90).first_name = "Zack"
        val pull = contacts().swipeRefreshLayout!!
        // Pulls down from near the top by 395 px, then releases.
        touch(pull, MotionEvent.ACTION_DOWN, 10f, 5f)
        touch(pull, MotionEvent.ACTION_MOVE, 10f, 100f)
        touch(pull, MotionEvent.ACTION_MOVE, 10f, 400f)
        touch(pull, MotionEvent.ACTION_UP, 10f, 400f)
        waitUntil(what = "the refreshed list") { names().contains("Zack ") }
        waitUntil(what = "the spinner to stop") { !pull.isRefreshing }

        val list = contacts().listView!!.wrappedList
        // +1 for the header row.
        list.setSelection(names().indexOf("Carla Diaz") + 1)
        waitUntil(what = "the D letter") { texts(contacts().view!!).contains("D") && rowOf("Dan Evans") != null }
        assertTrue(texts(contacts().view!!).containsAll(listOf("Work: (555) 010-0131\nCell, no SMS: (555) 010-0132\nEmail: carla.diaz@example.com", "A", "Y")))
        // The emergency marker shows on a contact in the emergency order and stays gone on one
        // outside it.
        assertEquals(View.VISIBLE, rowOf("Carla Diaz")!!.findViewById<View>(R.id.ivEmergencyContact).visibility)
        assertEquals(View.GONE, rowOf("Dan Evans")!!.findViewById<View>(R.id.ivEmergencyContact).visibility)
        val strip = contacts().view!!.findViewById<View>(R.id.quickscroll)
        // Takes the first letter of the last adapter item's last name and uppercases it, for
        // comparison with the section letter.
        val last = (contacts().listView!!.adapter.getItem(names().size - 1) as AccountContactModel).lastName.take(1).uppercase()
        // A touch at the bottom of the quick-scroll strip should jump to the end of the list.
        touch(strip, MotionEvent.ACTION_DOWN, 5f, strip.height - 1f)
        waitUntil(what = "the last letter") { list.lastVisiblePosition == list.count - 1 && texts(view(R.id.listContainer)).contains(last) }
    }

    @Test
    fun tappingAContactCallsEmailsOrViews() {
        // This contact has two emails and no phone, so it reaches both the address picker and the
        // no-phone path.
        contact(91, "Hal", "Ives", null, "C1001").emails.addAll(listOf("hal@example.com", "hal@example.org"))
        openContacts()
        onContact("AnnB Cole", R.id.btnCall)
        waitUntil(what = "the number picker") { dialog()?.let { dialogText().contains("Select a number") } == true }
        tapText("Work: 5550100113") { sheet() }
        assertEquals("tel:5550100113", startedIntent().data.toString())
        // Dismissed so that dialog() does not see this sheet during the next steps.
        dialog()!!.dismiss()
        onContact("AnnB Cole", R.id.btnEmail)
        // Email goes through a chooser, and the real mail intent travels as its EXTRA_INTENT.
        val mail = startedIntent().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(listOf("ann.cole@example.com"), mail.getStringArrayExtra(Intent.EXTRA_EMAIL)!!.toList())
        onContact("Bob Cole", R.id.btnCall)
        // With a single number the call is started without a picker.
        assertEquals("tel:5550100121", startedIntent().data.toString())
        onContact("Bob Cole", R.id.btnEmail)
        answer("Contact has no email accounts to send to.")
        onContact("Hal Ives", R.id.btnCall)
        answer("No Phones")
        onContact("Hal Ives", R.id.btnEmail)
        waitUntil(what = "the address picker") { dialog()?.let { dialogText().contains("Select an email") && dialogText().contains("hal@example.org") } == true }
    }

    @Test
    fun contactDetailShowsTheContactAndOpensARelatedLocation() {
        openContacts()
        onContact("AnnB Cole", R.id.btnView)
        waitUntil(what = "the detail") { texts(frag<AccountContactDetailFragment>().view!!).contains("#A-1002 Doe Residence") }
        assertTrue(texts(frag<AccountContactDetailFragment>().view!!).containsAll(listOf("AnnB Cole", "Master User",
                "Cell", "(555) 010-0111", "Home", "Email", "ann.cole@example.com", "#A-1001 Main Office")))
        tapText("#A-1002 Doe Residence") { frag<AccountContactDetailFragment>().view!! }
        waitUntil(what = "Doe Residence's overview") { DGAAppState.selectedAccount?.csNumber == "C1002" && view<DGATabLayout>(R.id.tabLayout).selectedTabPosition == 0 }
        // Opening a related location pops the contact detail off the stack.
        assertTrue(activity.supportFragmentManager.fragments.none { it is AccountContactDetailFragment })
    }

    @Test
    fun addContactWithPhoneEmailAndLocations() {
        openContacts()
        toolbarSide(2)
        waitUntil(what = "the form") { showsText("Add Contact") }
        // A phone and a V-Code are filled in, and the same code goes into the confirm field.
        fill("Gina", "Park", "5550100177", "739258")
        // The type dropdown of the newly added phone row; the store keeps "Home" as "H".
        pick(lastValue(R.id.containerPhones).let { (it.parent as View).findViewById(R.id.dropdownEmailType) }, "Home")
        pick(edit().findViewById(R.id.dropdownAuthority), "Master User")
        tapText("Add Email") { edit() }
        lastValue(R.id.containerEmails).setText("gina@example.com")
        addLocation("#A-1001 Main Office")
        // Marks the contact as an emergency contact for Main Office, so the contact is appended to
        // the emergency list checked below.
        emergencySwitch("#A-1001 Main Office").performClick()
        addLocation("#A-1002 Doe Residence")
        tool("Done")
        // Linking a second location brings up this confirmation before the save.
        answer("This contact is linked to other accounts.")
        waitUntil(what = "Contact Added") { showsText("Contact Added") && names().contains("Gina Park") }
        val k = store.contacts.values.first { it.first_name == "Gina" }
        // Master User is stored as the authority id "DAIT".
        assertEquals(listOf("Park", "739258", "5550100177", "H", "gina@example.com", "DAIT"),
                listOf(k.last_name, k.passcode, k.phones[0].number, k.phones[0].type, k.emails[0], k.links["C1001"]!!.auth_id))
        assertEquals(setOf("C1001", "C1002"), k.links.keys)
        assertEquals(listOf(11, 13, 12, k.contact_no), emergency)
    }

    @Test
    fun contactFormRulesShowTheirMessages() {
        openContacts()
        toolbarSide(2)
        waitUntil(what = "the form") { showsText("Add Contact") }
        // A digit in the first name and an empty last name each raise their own message.
        fill("J0hn", "", vcode = "739258")
        tool("Done")
        assertEquals("Numbers are not allowed in names", (edit().findViewById<TextView>(R.id.etFirstNameValidation)).text.toString())
        assertEquals("Required", (edit().findViewById<TextView>(R.id.etLastNameValidation)).text.toString())
        fill("John", "Smyth", vcode = "739258", confirm = "739259")
        tool("Done")
        assertTrue(showsText("Please make sure V-Codes match."))
        // Matching codes that run in sequence are still refused.
        fill("John", "Smyth", vcode = "123456")
        tool("Done")
        assertTrue(showsText("V-Code cannot be sequential characters"))
        addLocation("#A-1001 Main Office")
        // No phone was entered, so switching on emergency is refused.
        emergencySwitch("#A-1001 Main Office").performClick()
        answer("Contact cannot be added to emergency list without a phone number")
        // None of the failed attempts reached the store.
        assertTrue(store.contacts.values.none { it.last_name == "Smyth" })
    }

    @Test
    fun editContactCancelsOrSaves() {
        // verify is a field the form never shows, so the later check proves that a save keeps it.
        contact(92, "Ivy", "Jones", "5550100192", "C1001").verify = "never"
        // Contact 92 is placed mid-list, so the check at the end shows that an edit keeps its
        // position.
        openContacts(ec = listOf(11, 92, 13))
        onContact("Ivy Jones", R.id.btnView)
        waitUntil(what = "the detail") { find("Edit", view(R.id.toolbarController)) != null && find("(555) 010-0192", frag<AccountContactDetailFragment>().view!!) != null }
        tool("Edit")
        waitUntil(what = "the form") { frag<AccountContactEditFragment>().view != null }
        edit().findViewById<EditText>(R.id.etLastName).setText("Jonas")
        tool("Cancel")
        waitUntil(what = "the detail") { find("Edit", view(R.id.toolbarController)) != null }
        // Cancel discarded the typed change.
        assertEquals("Jones", store.contact(92).last_name)
        tool("Edit")
        waitUntil(what = "the form") { frag<AccountContactEditFragment>().view != null }
        fill("Ivy", "Jonas")
        tool("Done")
        waitUntil(what = "the saved name") { find("Ivy Jonas", frag<AccountContactDetailFragment>().view!!) != null && names().contains("Ivy Jonas") }
        val k = store.contact(92)
        assertEquals(listOf("Jonas", "never", "5550100192"), listOf(k.last_name, k.verify, k.phones[0].number))
        assertEquals(listOf(11, 92, 13), emergency)
    }

    @Test
    fun unlinkOrDeleteAfterConfirming() {
        // Linked to two accounts, so delete first offers to unlink.
        contact(93, "Kim", "Lee", "5550100193", "C1001", "C1003")
        contact(94, "Max", "Moe", "5550100194", "C1001")
        openContacts()
        onContact("Kim Lee", R.id.btnView)
        tool("Edit")
        tapText("Delete Contact") { edit() }
        // The negative button leads to the unlink confirmation.
        answer("linked to other locations", android.R.id.button2)
        answer("Are you sure you would like to unlink this contact?")
        // Only this account's link is removed, and the contact stays in the store.
        waitUntil(what = "the unlink") { store.contact(93).links.keys == setOf("C1003") && !names().contains("Kim Lee") }
        // Goes back from the detail to the list.
        toolbarSide(0)
        onContact("Max Moe", R.id.btnView)
        tool("Edit")
        tapText("Delete Contact") { edit() }
        answer("Are you sure you would like to delete this contact?")
        // Deleting removes the record and returns to the Location Contacts list.
        waitUntil(what = "the delete") { store.contact(94) == null && !names().contains("Max Moe") && find("Location Contacts", view(R.id.toolbarController)) != null }
    }

    @Test
    fun deletingNeedsMoreThanTwoContacts() {
        // Account C1002 with only two emergency contacts.
        openContacts("C1002", listOf(11, 12))
        onContact("Bob Cole", R.id.btnView)
        tool("Edit")
        tapText("Delete Contact") { edit() }
        answer("DGA requires at least two contacts on a user's contact list.")
        // The refused delete leaves the link in place.
        assertTrue(store.contact(12).links.containsKey("C1002"))
    }

    @Test
    fun emergencyListReordersAndRemoves() {
        openContacts()
        openEmergencyList()
        // The seeded order 11, 13, 12 shows as these names, with the rows numbered 1 to 3.
        assertEquals(listOf("AnnB Cole", "Carla Diaz", "Bob Cole"), ecNames())
        assertTrue(texts(contacts().view!!).containsAll(listOf("1", "2", "3")) && find("Emergency Call List", view(R.id.toolbarController)) != null)
        rowOf("Bob Cole")!!.performClick()
        waitUntil(what = "Bob's actions") { rowOf("Bob Cole")!!.findViewById<View>(R.id.btnCall).isShown }
        rowOf("Bob Cole")!!.findViewById<View>(R.id.btnCall).performClick()
        assertEquals("tel:5550100121", startedIntent().data.toString())
        tool("Edit")
        // Moves the third row to the top, which gives 12, 11, 13.
        drag(2, 0)
        assertEquals(listOf("Bob Cole", "AnnB Cole", "Carla Diaz"), ecNames())
        tool("Done")
        // The store only changes once Done is tapped.
        waitUntil(what = "the new order") { emergency == listOf(12, 11, 13) }
        tool("Edit")
        rowOf("Carla Diaz")!!.findViewById<View>(R.id.ivDelete).performClick()
        // A removal reaches the store at once, before Done.
        waitUntil(what = "the removal") { emergency == listOf(12, 11) && rowOf("Carla Diaz") == null }
        rowOf("AnnB Cole")!!.findViewById<View>(R.id.ivDelete).performClick()
        // Two contacts is the floor, so this removal is refused.
        answer("DGA requires at least two contacts on a user's emergency contact list.")
        tool("Done")
        assertEquals(listOf(12, 11), emergency)
    }

    @Test
    fun cancelAndBackInEmergencyEditModeSaveNothing() {
        openContacts()
        openEmergencyList()
        tool("Edit")
        drag(2, 0)
        tool("Cancel")
        // Cancel leaves edit mode, reloads the list in its old order, and saves nothing.
        waitUntil(what = "the reloaded list") { contacts().mode == ContactMode.Contacts && ecNames() == listOf("AnnB Cole", "Carla Diaz", "Bob Cole") }
        openEmergencyList()
        tool("Edit")
        drag(2, 0)
        // Back behaves like Cancel.
        activity.onBackPressed()
        waitUntil(what = "the reloaded list") { contacts().mode == ContactMode.Contacts && ecNames() == listOf("AnnB Cole", "Carla Diaz", "Bob Cole") }
        assertEquals(listOf(11, 13, 12), emergency)
    }

    @Test
    fun addToEmergencyListFromAccountContactsOrNew() {
        // Has no phone, so it cannot be added.
        contact(95, "Nia", "Noor", null, "C1001")
        openContacts()
        openEmergencyList()
        tool("Edit")
        tapText("+ Add Emergency Contact") { contacts().view!! }
        tapText("From Account Contacts") { sheet() }
        waitUntil(what = "the contacts to pick") { contacts().mode == ContactMode.AddEmergencyContact && rowOf("Nia Noor") != null }
        // The picker offers only contacts that are not already on the emergency list.
        assertTrue(names().containsAll(listOf("Dan Evans", "Nia Noor")) && names().none { it in ecNames() })
        rowOf("Nia Noor")!!.findViewById<View>(R.id.btnAdd).performClick()
        answer("Contact cannot be added to emergency list without a phone number")
        rowOf("Dan Evans")!!.findViewById<View>(R.id.btnAdd).performClick()
        tool("Done")
        // Dan's number, 14, goes on the end of the list.
        waitUntil(what = "Dan on the list") { showsText("Contact Added") && emergency == listOf(11, 13, 12, 14) }
        assertEquals("Dan Evans", ecNames().last())

        tool("Edit")
        tapText("+ Add Emergency Contact") { contacts().view!! }
        tapText("From New") { sheet() }
        // The form opens with the current location already filled in.
        waitUntil(what = "the form") { showsText("Add Emergency Contact") && find("#A-1001 Main Office", edit()) != null }
        fill("Omar", "Ortiz", "5550100195", "739258")
        tool("Done")
        waitUntil(what = "Omar on the list") { ecNames().contains("Omar Ortiz") }
        val k = store.contacts.values.first { it.first_name == "Omar" }
        // The new contact is created and appended after 14.
        assertEquals(listOf(11, 13, 12, 14, k.contact_no), emergency)
    }
}
