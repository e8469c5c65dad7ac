/*
 * Shows one account's contacts in three modes. Contacts is an alphabetical sticky-header list of
 * every contact. EmergencyContacts is a drag-reorderable call list. AddEmergencyContact lists only
 * the contacts not yet on that call list. popContacts loads contacts through DGADataService.
 * popEContacts loads the contact lists, and fillEContactsWithData turns the "emergency" ids into
 * model objects taken from contactItems, so contacts must be loaded first. Both adapters hold the
 * fragment's own list objects, so the code updates the screen by editing those lists and calling
 * notifyDataSetChanged. changeContactsMode switches the visible views, rebuilds
 * filteredContactItems, assigns mode and rebuilds the toolbar.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.contacts

import android.content.Context
import android.graphics.Color
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.andraskindler.quickscroll.QuickScroll
import com.andraskindler.quickscroll.Scrollable
import com.baoyz.widget.PullRefreshLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.activities.DGAActivity
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.AccountContactModel
import com.galrilix.mobileapp.models.ContactListModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.delegates.FragmentBecameVisibleInterface
import com.fenlavo.emoba.delegates.HandledOnBackPressedListener
import com.fenlavo.emoba.utils.EMDrawingUtils
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.dots.LoadingDotsOverlay
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import com.woxthebox.draglistview.DragItem
import com.woxthebox.draglistview.DragItemAdapter
import com.woxthebox.draglistview.DragListView

import java.util.ArrayList

import kotlinx.android.synthetic.main.fragment_account_contacts.*

import org.json.JSONObject

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter
import se.emilsjolander.stickylistheaders.StickyListHeadersListView

/**
 * The fragment handles back presses itself, so back can step between modes before the activity
 * handles it.
 */
class AccountContactsFragment :
        DGABaseAccountDetailFragment(), FragmentBecameVisibleInterface, HandledOnBackPressedListener {
    /**
     * This list is bound to cAdapter. A header row is added only when the view is built in
     * Contacts mode, and that header shifts click positions by one.
     */
    var listView: StickyListHeadersListView? = null
    private var alphabetView: ViewGroup? = null
    /**
     * This adapter wraps emergencyContacts itself, so clearing or adding to that list and then
     * notifying redraws the call list.
     */
    var ecAdapter: EmergencyContactAdapter? = null
    /**
     * This adapter wraps filteredContactItems rather than contactItems, so filtering for the add
     * mode needs no new adapter.
     */
    internal var cAdapter: ContactAdapter? = null

    /**
     * This is the full contact list. emergencyContacts and filteredContactItems hold the same
     * model objects, so a flag such as selected, set through one list, shows in every list.
     */
    var contactItems: MutableList<AccountContactModel> = ArrayList()
    /**
     * Position in this list is the call priority. fillEContactsWithData and the drag-end handler
     * keep each orderIdx equal to its position.
     */
    var emergencyContacts: MutableList<AccountContactModel> = ArrayList()
    /**
     * changeContactsMode refills this list: with every contact, or in AddEmergencyContact with
     * only those not already emergency contacts for the selected account.
     */
    internal var filteredContactItems: MutableList<AccountContactModel> = ArrayList()

    /**
     * While this is true, emergency rows show their drag handle and delete icon, row taps are
     * ignored, and any mode change calls editAction.
     */
    var ecInEditMode = false
    /**
     * This is set when a drag starts or when Done adds contacts. When it is set, entering
     * EmergencyContacts calls editAction instead of reloading from the server, which would
     * overwrite the local order. Cancel and back clear it.
     */
    internal var ecOrderChanged = false
    internal var ecAdded = false

    /**
     * setupActionBar reads this label each time it builds the EmergencyContacts toolbar, so a
     * change shows only after the next rebuild.
     */
    internal var toolbarEditBtnText = "Edit"
    /**
     * The mode starts as Contacts, and onViewCreated reads it once to decide whether to add the
     * list header.
     */
    var mode = ContactMode.Contacts
    /**
     * These are contacts picked in AddEmergencyContact but not yet committed. Done appends them to
     * emergencyContacts in picking order, and both Done and Cancel empty the list.
     */
    internal var ecToAdd = ArrayList<AccountContactModel>()
    /**
     * This is true while a detail fragment opened from a row is on top. It stops
     * fragmentBecameVisible from rebuilding this fragment's toolbar, and setupActionBar resets it.
     */
    private var showingDetailView = false

    /**
     * When this is set, leaving EmergencyContacts by back forces a reload with refreshCache true.
     * It is cleared there.
     */
    internal var shouldRefresh = false

    /******************************************************/
    /*                    Initialisation                  */
    /******************************************************/

    override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
    ): View? {
        // The synthetic view properties used below (swipeRefreshLayout, quickscroll,
        // listContainer, listViewEC) resolve against this inflated view, so they are usable only
        // after this returns.
        return inflater.inflate(R.layout.fragment_account_contacts, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // An analytics event is logged every time the view is created, not only on first entry.
        DGAUtils.logMixpanelEventForLocation(activity, "Location: Contacts")


        // Pull-to-refresh reloads contacts with refreshCache = true, whereas the first load and
        // Cancel use the default false.
        this.swipeRefreshLayout?.setOnRefreshListener(object : PullRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                popContacts(true)
            }
        })

        ((this.activity as DGAActivity).activityIndicatorView as LoadingDotsOverlay).apply {
            // These casts throw if the host activity is not a DGAActivity or its indicator view is
            // not a LoadingDotsOverlay. The colours apply to the shared overlay, which popContacts
            // shows when there is no swipe layout.
            val dotsColor = ContextCompat.getColor(this@AccountContactsFragment.activity!!.applicationContext, R.color.transparent_full)
            val haloColor = ContextCompat.getColor(this@AccountContactsFragment.activity!!.applicationContext, R.color.colorPrimary)
            this.setDotColors(dotsColor, haloColor)
        }


        // The load starts before the adapters exist. The adapters receive the same list objects,
        // so results can arrive before or after this method finishes.
        popContacts()


        // The non-null assertion throws if the fragment is already detached from its activity.
        cAdapter = ContactAdapter(
                this.activity?.applicationContext!!,
                filteredContactItems
        )

        //find the listview
        listView = view.findViewById(R.id.listView) as StickyListHeadersListView
        listView?.apply {
            this.setAdapter(cAdapter)
            // Taps act only in Contacts mode. Every flag is cleared before one is set, so at most
            // one row shows its call, email and view buttons.
            this.setOnItemClickListener(object : AdapterView.OnItemClickListener {
                override fun onItemClick(parent: AdapterView<*>, view: View, position: Int, id: Long) {
                    if (mode == ContactMode.Contacts) {
                        for (fItem in filteredContactItems) {
                            fItem.selected = false
                        }

                        // position 0 is the list header
                        filteredContactItems[position-1].selected = true
                        cAdapter?.notifyDataSetChanged()
                    }
                }

            })

            // The mode is checked only here. A header added now stays in the list after later mode
            // changes, and tapping it switches to the emergency list.
            if (mode == ContactMode.Contacts) {
                //Add Header EC
                val headerView = activity!!.layoutInflater.inflate(R.layout.list_header_contacts, null)

                headerView.setOnClickListener(object: View.OnClickListener {
                    override fun onClick(view: View?) {

                        DGAUtils.logMixpanelEventForLocation(activity, "Emergency Contacts")

                        changeContactsMode(ContactMode.EmergencyContacts)

                    }

                })
                addHeaderView(headerView)

            }
        }

        //quick scroll
        quickscroll.init(0, listView?.wrappedList, cAdapter, 0)
        // This sets the popup's fixed size and its dark grey colours with white text.
        quickscroll.setFixedSize(2)
        quickscroll.setPopupColor(QuickScroll.GREY_DARK, QuickScroll.GREY_DARK, 1, Color.WHITE, 10f);
        quickscroll.setTextPadding(20, 20, 20, 20);

        //track
        alphabetView = createAlphabetTrack()
        listContainer.addView(alphabetView)

        ecAdapter = EmergencyContactAdapter(
                this.activity?.applicationContext!!,
                emergencyContacts
        )

        // The drag list gets a vertical linear layout manager and the ecAdapter built from
        // emergencyContacts.
        listViewEC.setLayoutManager(LinearLayoutManager(this.activity))
        listViewEC.setAdapter(ecAdapter, false)
        // Rows may move only vertically, so a drag can only change priority.
        listViewEC.setCanDragHorizontally(false)
        // The floating row uses the same layout as a real row, and ECDragItem.onBindDragView fills
        // it.
        listViewEC.setCustomDragItem(ECDragItem(activity!!, R.layout.item_emergency_contact))

        listViewEC.recyclerView.isVerticalScrollBarEnabled = true

        listViewEC.setDragListListener(object: DragListView.DragListListenerAdapter() {
            override fun onItemDragStarted(position: Int) {
                // The order counts as changed as soon as a drag starts, even if the row is dropped
                // where it began.
                emergencyContacts[position].dragging = true
                ecAdapter?.notifyDataSetChanged()

                ecOrderChanged = true
            }

            override fun onItemDragEnded(fromPosition: Int, toPosition: Int) {

                // toPosition indexes emergencyContacts directly. This relies on the drag having
                // already moved the model inside that list, which the adapter was given as its
                // itemList.
                emergencyContacts[toPosition].dragging = false

                Log.d("DRAG", "fromPosition: " + fromPosition + " toPosition: " + toPosition)

                // The renumbering runs only when the row actually moved. For example, dragging
                // position 2 to 0 gives the moved contact orderIdx 0 and shifts the former 0 and 1
                // to 1 and 2.
                if (fromPosition != toPosition) {
                    var idx = 0
                    for (item in emergencyContacts) {
                        item.orderIdx = idx
                        idx += 1
                    }
                }
            }
        })

        // The callback receives a row position as an Int and uses it as an index into
        // emergencyContacts. Selection works as in the main list, one row at a time, and is
        // switched off in edit mode.
        ecAdapter?.setOnItemClickListener(object: Callback {
            override fun callback(parameter: Any?) {

                if (ecInEditMode) {
                    return
                }

                for (fItem in emergencyContacts) {
                    fItem.selected = false
                }

                emergencyContacts[parameter as Int].selected = true
                ecAdapter?.notifyDataSetChanged()
            }
        })

        //Add Header EC
        headerViewEC = activity!!.layoutInflater.inflate(R.layout.list_header_emergency_contacts, null)

        headerViewEC?.setOnClickListener(object: View.OnClickListener {
            override fun onClick(view: View?) {

                // The dialog receives this fragment before it is shown, so it can act back on this
                // fragment.
                val fragment = ECCreateOrSelectSheetDialogFragment()

                fragment.accountContactsFragment = this@AccountContactsFragment

                DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (1 of 4)")


                fragment.show(this@AccountContactsFragment.activity!!.supportFragmentManager, fragment.tag)
            }

        })

    }

    /******************************************************/
    /*                    Action Bar                      */
    /******************************************************/

    override fun setupActionBar() {

        // Building any toolbar here means the list is the view in front, so the detail-view flag
        // is cleared and fragmentBecameVisible may rebuild the toolbar again.
        showingDetailView = false

        // Each branch builds the left tools, the right-hand controls and a title, then hands them
        // to delegate.setupToolbar. Nothing happens if delegate is null.
        when (mode) {

            ContactMode.Contacts -> {

                //Control Btns
                var controls = ArrayList<TBTool>()

                // The add button, like the edit button in the emergency branch, appears only when
                // the "contacts" permission is held.
                if (DGAAppState.hasPermissions("contacts")) {
                    controls.add(
                            TBTool(
                                    TBOptions.ToolType.IconBtn,
                                    R.drawable.nav_add_icon, -1,
                                    object : Callback {
                                        override fun callback(parameter: Any?) {

                                            //Log Mixpanel Event ******************************
                                            DGAUtils.logMixpanelEventForLocation(activity, "Add Contact (1 of 3)")

                                            // A blank AccountContactModel is opened in Add mode.
                                            // It replaces whatever is in topFragmentContainer and
                                            // goes on the back stack, so back returns here.
                                            val fragment = AccountContactEditFragment()
                                            fragment.mode = AccountContactEditFragment.EditMode.Add
                                            fragment.parentFragmentDelegate = this@AccountContactsFragment
                                            fragment.model = AccountContactModel()

                                            this@AccountContactsFragment.activity!!.supportFragmentManager
                                                    .beginTransaction()
                                                    .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                                                    .replace(R.id.topFragmentContainer, fragment)
                                                    .addToBackStack(R.id.topFragmentContainer.toString())
                                                    .commit()
                                        }
                                    })
                    )
                }


                //Title
                val title = TBTitleOptions(
                        R.color.white,
                        R.color.colorPrimary,
                        "Location Contacts")

                // backToMyLocationsTool comes from the base class and forms the only left-hand
                // tool in this mode.
                delegate?.setupToolbar(TBOptions(listOf(backToMyLocationsTool), controls, title))
            }

            ContactMode.EmergencyContacts -> {

                var controls = ArrayList<TBTool>()

                if (DGAAppState.hasPermissions("contacts")) {
                    controls.add(
                            TBTool(
                                    TBOptions.ToolType.TextBtn,
                                    toolbarEditBtnText, -1, editAction
                            )
                    )
                }

                val toolGoBack = listOf(
                        TBTool(
                                TBOptions.ToolType.IconTextBtn,
                                "Cancel", -1, object : Callback {
                            override fun callback(parameter: Any?) {

                                // ecOrderChanged is cleared first so the switch below does not
                                // keep the changed order. Contacts are then reloaded without
                                // refreshing the cache.
                                ecOrderChanged = false
                                popContacts()
                                cAdapter?.notifyDataSetChanged()

                                changeContactsMode(ContactMode.Contacts)
                            }
                        })
                )

                //Title
                val title = TBTitleOptions(
                        R.color.white,
                        R.color.colorPrimary,
                        "Emergency Call List")

                delegate?.setupToolbar(TBOptions(toolGoBack, controls, title))
            }

            ContactMode.AddEmergencyContact -> {

                var controls = ArrayList<TBTool>()

                // Done appends the picks after the existing entries. With three emergency contacts
                // and two picks, the new ones take priority numbers 4 and 5. Their orderIdx values
                // are not renumbered here.
                val doneAction = object: Callback {
                    override fun callback(parameter: Any?) {

                        if (ecToAdd.size > 0) {

                            emergencyContacts.addAll(ecToAdd)

                            for (item in ecToAdd) {
                                // Matching is by id, so the picked contact is the one marked.
                                contactItems.firstOrNull { (it.id == item.id) }?.let {
                                    it.makeEmergencyContact()
                                }
                            }

                            //Log Mixpanel Event ******************************
                            val metaData = JSONObject()

                            metaData.put("", ecToAdd.joinToString(transform = { it.getContactName().toString() }))

                            DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (4 of 4): From Contacts - Submit", metaData)


                            // The count is read before clearing so the toast can pick the plural:
                            // 1 gives "Contact Added" and 2 gives "Contacts Added".
                            val addedCount = ecToAdd.size
                            ecToAdd.clear()

                            // With this flag set, the mode switch below calls editAction instead
                            // of popEContacts. A reload would clear emergencyContacts and lose the
                            // additions before they are sent.
                            ecOrderChanged = true
                            ecAdded = true

                            showToast("Contact${(if (addedCount > 1) "s" else "")} Added")
                        }

                        // The switch runs even when nothing was picked, in which case the
                        // emergency list is handled as before.
                        changeContactsMode(ContactMode.EmergencyContacts)
                    }

                }
                controls.add(
                        TBTool(
                                TBOptions.ToolType.TextBtn,
                                "Done", -1, doneAction
                        )
                )

                val toolCancel = listOf(
                        TBTool(
                                TBOptions.ToolType.TextBtn,
                                "Cancel", -1, object: Callback {
                            override fun callback(parameter: Any?) {

                                DGAUtils.logMixpanelEventForLocation(activity, "Add Emergency Contact (2 of 4): Cancel")

                                // Pending picks are dropped so they do not show as ticked the next
                                // time the add mode opens.
                                ecToAdd.clear()
                                changeContactsMode(ContactMode.EmergencyContacts)
                            }
                        })
                )

                //Title
                val title = TBTitleOptions(
                        R.color.white,
                        R.color.colorPrimary,
                        "Add Emergency Contact")

                delegate?.setupToolbar(TBOptions(toolCancel, controls, title))
            }
        }

    }

    /******************************************************/
    /*                    Parents Delegates               */
    /******************************************************/

    override fun fragmentBecameVisible() {
        // The toolbar is not rebuilt while a detail view is on top, so the detail fragment's
        // toolbar stays in place.
        if (!showingDetailView)
            setupActionBar()
    }

    /******************************************************/
    /*                  HandledOnBackPressedListener      */
    /******************************************************/

    override fun onBackPressed(): Boolean {

        // This is the only mode change made by back. From the call list, back saves nothing and
        // returns to Contacts.
        if (mode == ContactMode.EmergencyContacts) {
            // As with Cancel, an unsaved order is dropped (not sent) and the lists are reloaded.
            if (shouldRefresh || ecOrderChanged) popContacts(true)
            // Both flags are cleared after the optional reload, so the next entry into
            // EmergencyContacts reloads the server order.
            ecOrderChanged = false
            shouldRefresh = false

            changeContactsMode(ContactMode.Contacts)
            return true
        } else if (mode == ContactMode.AddEmergencyContact) {
            // From the add mode, back returns to the emergency list without running Done, so no
            // picks are added.
            changeContactsMode(ContactMode.EmergencyContacts)
            return true
        }

        // In Contacts mode, back passes to the fragment in topFragmentContainer if it handles back
        // itself. Returning false lets the activity handle it.
        val topFragment = this.activity!!.supportFragmentManager.findFragmentById(R.id.topFragmentContainer)
        if (topFragment != null && topFragment is HandledOnBackPressedListener) {
            return topFragment.onBackPressed()
        }
        return false
    }

    /******************************************************/
    /*                    Contact Editing                 */
    /******************************************************/

    enum class ContactMode {
        Contacts,
        EmergencyContacts,
        AddEmergencyContact
    }

    fun changeContactsMode(mode: ContactMode) {
        // Only EmergencyContacts hides the main list. AddEmergencyContact shows the main list
        // again, with the emergency list hidden by the next check.
        var hide = (mode != ContactMode.Contacts &&
                mode != ContactMode.AddEmergencyContact
                )
        listView?.visibility = if (hide) View.GONE else View.VISIBLE
        swipeRefreshLayout?.visibility = if (hide) View.GONE else View.VISIBLE
        alphabetView?.visibility = if (hide) View.GONE else View.VISIBLE
        quickscroll.visibility = if (hide) View.GONE else View.VISIBLE

        // The drag list shows only in EmergencyContacts, so AddEmergencyContact sees the filtered
        // main list instead.
        listViewEC.visibility = if (mode == ContactMode.EmergencyContacts) View.VISIBLE else View.GONE


        if (hide) {
            // When entering the call list, a changed order goes to editAction. Otherwise
            // popEContacts reloads the list from the server, which overwrites the local order.
            if (ecOrderChanged) {
                editAction.callback(null)
            } else {
                popEContacts(null)

            }
        } else {

            //List Data
            if (mode == ContactMode.AddEmergencyContact) {
                filteredContactItems.clear()
                // A contact already on the emergency list for the selected account is left out, so
                // it cannot be picked twice.
                filteredContactItems.addAll(contactItems.filter { (!it.isEmergencyContactForSelectedAccount) })
            } else {
                filteredContactItems.clear()
                filteredContactItems.addAll(contactItems)
            }

            // Selection is cleared on every switch, so no row keeps its button toolbar open across
            // modes.
            for (fItem in filteredContactItems) {
                fItem.selected = false
            }
            cAdapter?.notifyDataSetChanged()
        }


        //RESET
        if (ecInEditMode) {
            // Leaving any mode while edit mode is on calls editAction. This can be a second call
            // in one switch if the order branch above also fired.
            editAction.callback(null)
        }

        // The new mode is assigned only after the steps above, so during them the field still
        // holds the previous mode. setupActionBar then reads the new mode.
        this.mode = mode

        //Action bar
        setupActionBar()
    }


    // Toggles the emergency list edit mode; leaving it saves a changed order
    private val editAction: Callback = EditActionCallback(this)

    /**
     * The request runs only while the fragment is attached. The non-null assertion on csNumber
     * throws if no account is selected, since this method has no guard for that, unlike
     * popContacts.
     */
    internal fun popEContacts(callback: Callback?) {
        if (activity != null) {
            // The handle returned by the request is added to compositeDisposable.
            compositeDisposable.add(DGADataService.get(activity!!).getAccountContactLists(
                    DGAAppState.selectedAccount?.csNumber!!,
                    object : Callback {
                        override fun callback(parameter: Any?) {
                            // Only a ContactListModel result fills the list. The caller's callback
                            // then runs with null, after the data and adapter are updated.
                            if (parameter is ContactListModel) {
                                fillEContactsWithData(parameter)
                                callback?.callback(null)
                            }
                        }
                    },
                    PopEContactsDoneCallback(callback)
            ))
        }
    }

    /**
     * Ids are resolved against contactItems, so this needs contacts loaded first. Ids with no
     * loaded contact are skipped, and a missing "emergency" entry leaves the current list
     * untouched.
     */
    internal fun fillEContactsWithData(contacts: ContactListModel) {
        if (contacts.contact_lists != null) {

            if (contacts.contact_lists?.get("emergency") != null) {

                emergencyContacts.clear()

                for (emergencyId in contacts.contact_lists?.get("emergency")!!) {

                    // Each entry is converted to Int and back to text to compare with the model's
                    // string id. For example, an entry of 12 matches a contact whose id is "12".
                    val contact = contactItems.firstOrNull { (it.id == emergencyId.toInt().toString()) }

                    if (contact != null) {

                        emergencyContacts.add(contact)
                    }
                }

                // Renumbering from 0 in server order keeps orderIdx equal to position. The
                // adapter's stable ids and the drag view's priority number both rely on this.
                var idx = 0
                for (model in emergencyContacts) {
                    model.selected = false
                    model.orderIdx = idx
                    idx += 1
                }

                ecAdapter?.notifyDataSetChanged()

            }
        }
    }
    internal var headerViewEC: View? = null

    /**
     * Nothing happens without an activity and a selected account. The caller's callback is wrapped
     * in NullResultCallback, and the default is a no-op.
     */
    fun popContacts(refreshCache: Boolean = false, callback: Callback = PopContactsNoOpCallback) {

        if (activity != null && DGAAppState.selectedAccount != null) {

            // When the swipe layout is absent (before the view is created or after it is
            // destroyed), the activity's overlay indicator is shown instead of the pull spinner.
            if (this@AccountContactsFragment.swipeRefreshLayout == null) {
                delegate?.showActivityIndicator()
            }

            this@AccountContactsFragment.swipeRefreshLayout?.setRefreshing(true)

            DGADataService.get(activity!!).getContacts(
                    DGAAppState.selectedAccount?.csNumber!!,
                    ContactsLoadCallback(this),
                    object : Callback {
                        override fun callback(parameter: Any?) {

                            // This callback stops both the pull spinner and the overlay, so
                            // whichever one was shown is ended.
                            this@AccountContactsFragment.swipeRefreshLayout?.setRefreshing(false)
                            delegate?.hideActivityIndicator()
                        }
                    },
                    NullResultCallback(callback),
                    refreshCache)
        }
    }

    /**
     * This builds a column of letters fixed to the right edge, 30dp wide with 100dp top and bottom
     * margins. Every letter gets weight 1 against a weight sum equal to the letter count, so the
     * letters share the height equally.
     */
    private fun createAlphabetTrack(): ViewGroup {

        var panel = LinearLayout(activity)
        // The width is converted from dp to pixels. At a density of 2.0 this gives 60 px.
        val panelWidth = (30 * resources.displayMetrics.density).toInt()
        val lp = RelativeLayout.LayoutParams(panelWidth, RelativeLayout.LayoutParams.MATCH_PARENT)
        lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)

        val highPadding = EMDrawingUtils.dpToPx(activity, 100)
        lp.setMargins(0, highPadding, 0, highPadding)
        panel.layoutParams = lp
        panel.orientation = LinearLayout.VERTICAL

        val iLayout = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT
        )
        iLayout.weight = 1.0f

        var step = 2

        // Screens at least 1024 px tall show all 26 letters. Shorter screens use a step of 2,
        // which shows A, C, E and so on up to Y, 13 letters, matching weightSum 13.
        if (resources.displayMetrics.heightPixels >= 1024) {
            step = 1
            panel.weightSum = 26f
        }
        else {
            panel.weightSum = 13f
        }

        var i = 'a'
        while (i <= 'z') {
            var letter: TextView = TextView(activity)
            letter.layoutParams = iLayout
            letter.gravity = Gravity.CENTER_HORIZONTAL
            letter.text = i.toString().toUpperCase()
            letter.textSize = 10f
            panel.addView(letter)

            // Adding an Int to a Char moves through the alphabet. With a step of 2, 'y' + 2 goes
            // past 'z', so the loop ends after Y.
            i += step
        }

        return panel

    }

    /**
     * This sets up the call, email and view buttons for one row of either list. The analytics
     * label depends on the holder type, and any other holder type is ignored. The listeners
     * capture model, so each rebind replaces them with ones for the new row.
     */
    fun setupContactToolbar(viewHolder: Any, model: AccountContactModel) {

        val callListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                DGAUtils.logMixpanelEventForContacts(activity!!,
                        if (viewHolder is ContactViewHolder) "Contacts: Contact Called" else "Emergency Contacts: Contact Called",
                        model)
                // This cast assumes the host activity is an AppCompatActivity.
                DGAUtils.handlePhoneAction(activity as AppCompatActivity, model.phones)
            }
        }

        val emailListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                DGAUtils.logMixpanelEventForContacts(activity!!,
                        if (viewHolder is ContactViewHolder) "Contacts: Contact Emailed" else "Emergency Contacts: Contact Emailed",
                        model)
                DGAUtils.handleEmailAction(activity as AppCompatActivity, model.emails)
            }
        }

        val viewListener = object : View.OnClickListener {
            override fun onClick(view: View?) {
                // The flag is set before the detail fragment is shown, so fragmentBecameVisible
                // leaves the toolbar alone while the detail view is up.
                showingDetailView = true

                DGAUtils.logMixpanelEventForContacts(activity!!,
                        if (viewHolder is ContactViewHolder) "Contact Details (1 of 2): From Contacts" else "Contact Details (1 of 2): From Emergency Contacts",
                        model)

                val fragment = AccountContactDetailFragment()
                fragment.model = model
                fragment.parentFragmentDelegate = this@AccountContactsFragment

                // The detail fragment is added, not replaced, on fragmentContainer and placed on
                // the back stack, so this fragment's view stays underneath for the return.
                this@AccountContactsFragment.activity!!.supportFragmentManager
                        .beginTransaction()
                        .setCustomAnimations(R.anim.enter_from_right, R.anim.exit_to_left, R.anim.enter_from_left, R.anim.exit_to_right)
                        .add(R.id.fragmentContainer, fragment)
                        .addToBackStack(R.id.fragmentContainer.toString())
                        .commit()
            }
        }

        // The two holder classes share no type, so each needs its own branch to reach the buttons.
        if (viewHolder is ContactViewHolder) {
            viewHolder.btnCall.setOnClickListener(callListener)
            viewHolder.btnEmail.setOnClickListener(emailListener)
            viewHolder.btnView.setOnClickListener(viewListener)
        } else if (viewHolder is EmergencyContactAdapter.EContactViewHolder) {
            viewHolder.btnCall.setOnClickListener(callListener)
            viewHolder.btnEmail.setOnClickListener(emailListener)
            viewHolder.btnView.setOnClickListener(viewListener)
        }
    }

    /******************************************************/
    /*                      ContactViewHolder             */
    /******************************************************/

    open inner class ContactViewHolder(v: View) {
        var containerView: LinearLayout = v.findViewById(R.id.containerView)
        var txtContactName: EMTextView = v.findViewById(R.id.txtContactName)
        var txtPhones: EMTextView = v.findViewById(R.id.txtPhones)
        /**
         * The optional views are nullable so a row layout without those ids can still be bound.
         */
        var btnAdd: ImageView? = v.findViewById<ImageView>(R.id.btnAdd)
        var ivEmergencyContact  = v.findViewById<ImageView?>(R.id.ivEmergencyContact)
        var txtPriorityNo = v.findViewById<EMTextView?>(R.id.txtPriorityNo)
        var ivDelete = v.findViewById<ImageView?>(R.id.ivDelete)

        var btnContainer: LinearLayout = v.findViewById(R.id.btnContainer)
        var btnCall: LinearLayout = v.findViewById(R.id.btnCall)
        var btnEmail: LinearLayout = v.findViewById(R.id.btnEmail)
        var btnView: LinearLayout = v.findViewById(R.id.btnView)
    }

    /******************************************************/
    /*                    Contact Cell Adapter            */
    /******************************************************/

    inner class ContactAdapter(
            internal var context: Context,
            var data: MutableList<AccountContactModel>
    ) : BaseAdapter(), StickyListHeadersAdapter, Scrollable {
        /**
         * This accessor gives code outside the adapter a way to reach the owning fragment.
         */
        internal val fragment: AccountContactsFragment get() = this@AccountContactsFragment

        override fun getCount(): Int {
            return data.size
        }

        /**
         * The return type is nullable, but an index outside data throws here rather than returning
         * null.
         */
        override fun getItem(position: Int): AccountContactModel? {

            return data.get(position)

        }

        /**
         * Ids are plain positions, so they are not stable across list changes.
         */
        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * A recycled view keeps its holder in its tag, so each row looks up its views only once.
         */
        override fun getView(position: Int, cElementView: View?, parent: ViewGroup): View {

            val convertView: View

            var holder: ContactViewHolder
            if (cElementView == null) {

                convertView =
                        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_contact, parent, false)
                holder = ContactViewHolder(convertView)
                convertView.tag = holder
            } else {
                convertView = cElementView
                holder = cElementView.tag as ContactViewHolder
            }

            getItem(position)?.let {

                // The add button appears only in the picking mode. Its icon is a tick for contacts
                // already in ecToAdd.
                if (this@AccountContactsFragment.mode == ContactMode.AddEmergencyContact) {
                    holder.btnAdd?.visibility = View.VISIBLE
                    // The icon reflects whether this contact is pending, and each tap toggles its
                    // membership in ecToAdd (a contact without a phone is refused).
                    holder.btnAdd?.setImageResource(if (this@AccountContactsFragment.ecToAdd.contains(it)) R.drawable.checkmark else R.drawable.nav_add_icon)
                    holder.btnAdd?.setOnClickListener(ContactClickListener(it, this, holder))
                } else {
                    holder.btnAdd?.visibility = View.GONE
                }


                holder.txtContactName.text = it.getContactName()
                holder.txtPhones.text = it.getContactOptionsList().joinToString("\n")

                // A selected row shows its button bar on the form background colour. Other rows
                // are white with no buttons.
                holder.btnContainer.visibility = if (it.selected) View.VISIBLE else View.GONE
                holder.containerView.setBackgroundColor(
                        if (it.selected)
                            ContextCompat.getColor(context, R.color.dga_form_bg)
                        else
                            Color.WHITE)


                // The emergency badge is found by scanning emergencyContacts for the same id, once
                // per row drawn.
                holder.ivEmergencyContact?.apply {

                    val emergencyContact = this@AccountContactsFragment.emergencyContacts.firstOrNull { contact -> (contact.id == it.id) }

                    this.visibility = if (emergencyContact != null) View.VISIBLE else View.GONE
                }

                setupContactToolbar(holder, it)

            }

            return convertView
        }

        override fun getHeaderId(position: Int): Long {
            // The header id is the character code of the upper-cased first letter of the last
            // name, e.g. "smith" gives 'S', which is 83. An empty last name gives ' ' (32).
            return (getItem(position)?.lastName?.firstOrNull() ?: ' ').toUpperCase().toLong()
        }

        override fun getHeaderView(position: Int, convertView: View?, parent: ViewGroup): View {

            val headerView: View
            val holder: HeaderViewHolder
            if (convertView == null) {
                headerView =
                        (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.item_header_contacts, parent, false)
                holder = HeaderViewHolder(headerView)
                headerView.tag = holder
            } else {
                headerView = convertView
                holder = convertView.tag as HeaderViewHolder
            }

            getItem(position)!!.let {

                // The title uses the same letter as getHeaderId, so every row sharing a header id
                // shows the same heading.
                holder.txtTitle.text = "" + (it.lastName.firstOrNull() ?: ' ').toUpperCase()
            }

            return headerView
        }

        //Alpha scroller
        override fun getScrollPosition(childposition: Int, groupposition: Int): Int {
            // The list has no groups, so the child position is already the row to scroll to.
            return childposition
        }

        override fun getIndicatorForPosition(childposition: Int, groupposition: Int): String {
            // This reads data directly and uses the same letter rule as the section headers, so
            // the popup and the headings agree.
            return (data.get(childposition).lastName.firstOrNull() ?: ' ').toUpperCase().toString()
        }

        inner class HeaderViewHolder(v: View) {
            var txtTitle: EMTextView
            init {

                txtTitle = (v.findViewById(R.id.txtTitle) as EMTextView)

            }
        }

    }

    /******************************************************/
    /*                Emergency Contact Adapter           */
    /******************************************************/

    inner class EmergencyContactAdapter(
            var context: Context,
            var items : MutableList<AccountContactModel>
    ) : DragItemAdapter<AccountContactModel, EmergencyContactAdapter.EContactViewHolder>() {
        internal val fragment: AccountContactsFragment get() = this@AccountContactsFragment


        init {
            // The drag list needs stable ids. getItemId takes them from orderIdx, so ids are
            // unique only while orderIdx values differ.
            setHasStableIds(true)
            // The library is given the fragment's emergencyContacts list as its itemList, so drags
            // reorder that list.
            itemList = items
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EContactViewHolder {
            val cell = LayoutInflater.from(parent.context).inflate(R.layout.item_emergency_contact, parent, false)
            return EContactViewHolder(cell)
        }

        override fun onBindViewHolder(holder: EContactViewHolder, position: Int) {
            super.onBindViewHolder(holder, position)

            // The model is read from the fragment's list by position, the same list the library
            // reorders.
            val eItem = items.get(position)

            if (!ecInEditMode)
                // A tap listener is attached only outside edit mode. It reports this position to
                // onItemClickListener through EmergencyContactItemClickListener.
                holder.containerView?.setOnClickListener(EmergencyContactItemClickListener(this, position))

            holder.setupCell(eItem, position, ecInEditMode)

            // ECDragItem.onBindDragView reads this tag to fill the floating view, so it must be
            // the row's model.
            holder.itemView?.tag = eItem
        }

        override fun getItemId(position: Int): Long {
            // Ids follow orderIdx, not the contact, so renumbering after a drag changes the ids of
            // the rows that moved.
            return items.get(position).orderIdx.toLong()
        }

        internal var onItemClickListener : Callback? = null

        fun setOnItemClickListener(listener: Callback) {

            onItemClickListener = listener
        }

        /******************************************************/
        /*                      EContactViewHolder            */
        /******************************************************/

        inner class EContactViewHolder(v: View) : DragItemAdapter.ViewHolder(v, R.id.ivDrag, false) {
            internal val adapter: EmergencyContactAdapter get() = this@EmergencyContactAdapter
            var containerView: LinearLayout = v.findViewById(R.id.containerView)
            var txtContactName: EMTextView = v.findViewById(R.id.txtContactName)
            var txtPhones: EMTextView = v.findViewById(R.id.txtPhones)
            var btnAdd: ImageView? = v.findViewById<ImageView>(R.id.btnAdd)
            var ivView: ImageView? = v.findViewById<ImageView?>(R.id.ivEmergencyContact)
            /**
             * The plain and nullable properties refer to the same views, giving this holder the
             * same optional-view names as ContactViewHolder.
             */
            var ivEmergencyContact: ImageView? = ivView
            var txtView: EMTextView = v.findViewById(R.id.txtPriorityNo)
            var txtPriorityNo: EMTextView? = txtView
            var ivDelView: ImageView = v.findViewById(R.id.ivDelete)
            var ivDelete: ImageView? = ivDelView

            var btnContainer: LinearLayout = v.findViewById(R.id.btnContainer)
            var btnCall: LinearLayout = v.findViewById(R.id.btnCall)
            var btnEmail: LinearLayout = v.findViewById(R.id.btnEmail)
            var btnView: LinearLayout = v.findViewById(R.id.btnView)
            var drag: ImageView = v.findViewById(R.id.ivDrag)

            /**
             * This binds one row. The position gives the priority number, and isInEditMode
             * controls the drag handle.
             */
            fun setupCell(model: AccountContactModel, position: Int, isInEditMode: Boolean){

                drag.visibility = if (isInEditMode) View.VISIBLE else View.GONE
                txtContactName.text = model.getContactName()
                txtPhones.text = model.getContactOptionsList().joinToString("\n")

                btnContainer.visibility = if (model.selected) View.VISIBLE else View.GONE
                containerView.setBackgroundColor(
                        if (model.selected) ContextCompat.getColor(this@EmergencyContactAdapter.context, R.color.dga_form_bg) else Color.WHITE
                )


                // Priority numbers are 1-based, so the first row shows 1.
                txtPriorityNo?.text = (position + 1).toString()
                ivDelete?.visibility = if (ecInEditMode) View.VISIBLE else View.GONE
                // Each bind attaches a delete listener for this row's model, replacing the one
                // from any earlier model.
                ivDelete?.setOnClickListener(EmergencyContactClickListener(this, model))



                // The shared row toolbar is set up as an emergency-list holder, which selects the
                // emergency analytics labels.
                setupContactToolbar(this, model)
            }
        }

    }

    open inner class ECDragItem(context: Context, layoutId: Int) : DragItem(context, layoutId) {

        /**
         * The floating row is filled from the model in the pressed row's tag. Its number is
         * orderIdx + 1, and the delete and drag icons are forced visible as in edit mode.
         */
        override fun onBindDragView(clickedView: View, dragView: View) {
            val model = clickedView.tag as AccountContactModel
            (dragView.findViewById(R.id.txtContactName) as EMTextView).text = model.getContactName()
            (dragView.findViewById(R.id.txtPhones) as EMTextView).text = model.getContactOptionsList().joinToString("\n")
            (dragView.findViewById(R.id.txtPriorityNo) as EMTextView).text = (model.orderIdx + 1).toString()

            (dragView.findViewById(R.id.ivDelete) as ImageView).visibility = View.VISIBLE
            (dragView.findViewById(R.id.ivDrag) as ImageView).visibility =View.VISIBLE
        }

        override fun onStartDragAnimation(dragView: View?) {
            super.onStartDragAnimation(dragView)
            // The priority number is hidden while the row floats, because it would be wrong once
            // the row leaves its place.
            dragView?.findViewById<EMTextView>(R.id.txtPriorityNo)?.visibility = View.GONE
        }
        override fun onEndDragAnimation(dragView: View?) {
            super.onEndDragAnimation(dragView)
            // The number is shown again when the drop animation ends.
            dragView?.findViewById<EMTextView>(R.id.txtPriorityNo)?.visibility = View.VISIBLE
        }
    }

    /******************************************************/
    /*                    Mappings                        */
    /******************************************************/

    internal fun getReorderedEmergencyContactMap(): MutableMap<String, List<Int>> {
        // This builds a map under the key "emergency" listing each contact's contactNo in current
        // priority order. For example, contacts with contactNo 5, 9 and 2 in that order give
        // {"emergency": [5, 9, 2]}.
        var md: MutableMap<String, List<Int>> = mutableMapOf()

        // The map uses contactNo rather than the string id that fillEContactsWithData matches
        // against.
        var eIds = ArrayList<Int>(emergencyContacts.map { (it.contactNo) })

        md.put("emergency", eIds)

        return md
    }

    /**
     * The contact is removed by id from all three lists, then both adapters redraw. Any ids not
     * present are ignored.
     */
    fun removeContact(id: String) {
        contactItems.removeAll { it.id == id }
        filteredContactItems.removeAll { it.id == id }
        emergencyContacts.removeAll { it.id == id }

        ecAdapter?.notifyDataSetChanged()
        cAdapter?.notifyDataSetChanged()

    }


}
