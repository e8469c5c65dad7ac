/*
 * Lets the user place a timed test on one system of the selected account, optionally limited to
 * chosen zones. On view creation, prepopSystemAndZones fills the system dropdown and selects the
 * first system. That selection listener caps the duration and rebuilds the zone checklist from
 * checkableZones, the state shared by every checkbox listener, which updates it and then redraws
 * the views. Pressing the button first asks for a verification code, then sends a PlaceTestReq
 * built from durationMins and getCurrentSystemMap. On success it flags the account detail for
 * reload, leaves a toast for the parent and pops back.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.more.test

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.CompoundButton
import android.widget.LinearLayout
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.DGACheckableItem
import com.galrilix.mobileapp.models.SystemModel
import com.galrilix.mobileapp.models.ZoneModel
import com.galrilix.mobileapp.models.req.PlaceTestReq
import com.galrilix.mobileapp.widgets.controls.DGAButton
import com.galrilix.mobileapp.widgets.controls.DurationControl
import com.galrilix.mobileapp.widgets.dropdown.Dropdown
import com.galrilix.mobileapp.widgets.dropdown.DropdownItemProtocol
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import org.json.JSONObject
import retrofit2.HttpException

class AccountPlaceTestFragment : DGABaseAccountDetailFragment()
{
    /**
     * Set by the dropdown selection listener and read when capping the duration and listing that
     * system's zones.
     */
    private var selectedItem: SystemModel? = null
    /**
     * After a system is selected, index 0 holds the "All Zones" entry with null data and each
     * later entry carries a ZoneModel; it stays empty until a selection happens.
     */
    private var checkableZones = mutableListOf<DGACheckableItem>()
    /**
     * Minutes sent in the request; starts at 60 and changes only through the duration listener,
     * within the system's limit, or when a system change lowers it to the new maximum.
     */
    var durationMins = 60

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {

        return inflater.inflate(R.layout.fragment_account_place_test, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)


        // Logs step one of the three-step analytics trail used through this flow.
        DGAUtils.logMixpanelEventForLocation(activity, "Place Test (1 of 3)")
        setupActionBar()

        DGAAppState.selectedAccount?.let {
            view.findViewById<EMTextView>(R.id.txtAccountNameTitle).text = it.name
        }

        // Every outcome of the click (success, failure, cancel) ends the dot animation started
        // here.
        view.findViewById<DGAButton>(R.id.btnPlaceTest).setOnClickListener {
            view.findViewById<DGAButton>(R.id.btnPlaceTest).animateLoginDots()

            // The first Callback receives the entered code as a String; the second runs on cancel
            // or other non-success results.
            DGAUtils.verifyVCode(activity!!, "Place Test", object : Callback {
                override fun callback(data: Any?) {

                    // Log the submission
                    val dropdown = view.findViewById<Dropdown>(R.id.dropdownSystem)
                    // Casts the dropdown's current item, so a system must already be selected.
                    val item = dropdown.selectedItem.`object` as SystemModel
                    var json = JSONObject()
                    json.put("system_id", item.cs_no)
                    json.put("minutes",durationMins)
                    DGAUtils.logMixpanelEventForLocation(activity, "Place Test (2 of 3): Submit", json)

                    val code = data as String
                    // The zone selection comes from getCurrentSystemMap; the second and third
                    // arguments are sent empty.
                    val req = PlaceTestReq(durationMins, "", arrayListOf(), getCurrentSystemMap())

                    val dataService = DGADataService.get(activity!!)
                    // The !! throws if no account is selected.
                    val csNo = DGAAppState.selectedAccount?.csNumber!!
                    // Three callbacks are passed: success, failure, and a third that does nothing
                    // here.
                    dataService.placeTest(csNo, code, req, object : Callback {
                        override fun callback(data: Any?) {
                            view.findViewById<DGAButton>(R.id.btnPlaceTest).endLoginAnimation()
                            DGAUtils.logMixpanelEventForLocation(activity, "Place Test (3 of 3): Success")

                            // The flag and the cleared cache make the account detail reload after
                            // returning.
                            DGAAppState.pendingAccountDetailReload = true
                            DGADataService.get(activity!!).clearAccountDetailCacheForCSNo(DGAAppState.selectedAccount?.csNumber!!)

                            val systemName = view.findViewById<Dropdown>(R.id.dropdownSystem).selectedItem.label

                            // The toast is stored on the parent so it appears after this fragment
                            // is popped.
                            setPendingToastForParent(
                                ToastModel(
                                    "Test placed for $systemName",
                                    3,
                                    R.drawable.checkmark
                                )
                            )

                            (parentFragmentDelegate as AccountBypassFragment).pendingReload = true

                            // Pops this fragment, then calls the parent's onResume and
                            // setupActionBar directly so it acts on the pending reload and
                            // restores its own toolbar.
                            activity!!.supportFragmentManager.popBackStack()
                            parentFragmentDelegate?.onResume()
                            parentFragmentDelegate?.setupActionBar()
                        }

                    }, object : Callback{
                        override fun callback(data: Any?) {
                            view.findViewById<DGAButton>(R.id.btnPlaceTest).endLoginAnimation()
                            DGAUtils.logMixpanelEventForLocation(activity, "Place Test (3 of 3): Failure")

                            // For HTTP errors the error body is parsed as JSON and its "error"
                            // text is shown when present; every other failure shows the generic
                            // message.
                            if (data is HttpException) {
                                val errorJson = JSONObject(data.response()?.errorBody()?.string())
                                if (errorJson.has("error")) {
                                    DGAUtils.showModal(activity!!, "Error", errorJson.getString("error"))
                                } else {
                                    DGAUtils.showModal(activity!!, "Error", "Error placing test")
                                }
                            } else {
                                DGAUtils.showModal(activity!!, "Error", "Error placing test")
                            }
                        }

                    }, object : Callback {
                        override fun callback(data: Any?) {

                        }

                    })
                }
            }, object : Callback {
                override fun callback(data: Any?) {
                    // Only a "Cancel" string is logged; any other data just stops the animation.
                    if (data is String && data == "Cancel") {
                        // The user cancelled the verification
                        DGAUtils.logMixpanelEventForLocation(activity, "Place Test (2 of 3): VCode Verification - Cancel")
                    }
                    view.findViewById<DGAButton>(R.id.btnPlaceTest).endLoginAnimation()

                }

            })
        }

        // The control starts at durationMins and is redrawn after the value is set.
        view.findViewById<DurationControl>(R.id.durationControl).setupTitle("Duration:", 2)
        view.findViewById<DurationControl>(R.id.durationControl).setMinutes(durationMins)
        view.findViewById<DurationControl>(R.id.durationControl).updateUI()
        view.findViewById<DurationControl>(R.id.durationControl).setOnTimeUpdateListener(object : DurationControl.OnTimeUpdateListener{
            override fun timeUpdated(minutes: Int) {
                val dropdown = view.findViewById<Dropdown>(R.id.dropdownSystem)
                val item = dropdown.selectedItem.`object` as SystemModel
                // test_limit is in hours. For example, a limit of 2 allows up to 120 minutes;
                // picking 150 shows the error and leaves durationMins unchanged.
                if (minutes <= item.test_limit * 60)
                    durationMins = minutes
                else
                    DGAUtils.showModal(activity!!, "Error", "Test cannot be longer than ${item.test_limit} hours.")
            }
        })

        // Runs after the duration control is set up, because selecting the first system adjusts
        // that control.
        prepopSystemAndZones()
    }

    /**
     * Returns a single-entry map from the selected system's cs_no to the list of chosen zone ids.
     */
    fun getCurrentSystemMap(): Map<String, List<String>> {
        var dict = hashMapOf<String, List<String>>()

        val dropdown = view!!.findViewById<Dropdown>(R.id.dropdownSystem)
        val item = dropdown.selectedItem.`object` as SystemModel

        var zoneGuids = mutableListOf<String>()

        // The null-data filter drops the "All Zones" entry, so only real zones are collected.
        val selectedZones = checkableZones.filter { it.isChecked && it.data != null }
            .map { it.data as ZoneModel }
        for (zone in selectedZones) {
            // Ids are trimmed, and the !! throws on a zone with no id.
            zoneGuids.add(zone.zone_id!!.trim())
        }

        // When every zone is selected, an empty list is sent instead
        val zonesToPass = (if (zoneGuids.size == (checkableZones.size - 1)) mutableListOf<String>() else zoneGuids)
        dict[item.cs_no] = zonesToPass

        return dict
    }

    private fun prepopSystemAndZones() {
        DGAAppState.accountDetail?.let {
            // Keeps systems that are not ignored, have a non-null test_status, have a test_limit
            // other than 0 and are in service.
            val systems = it.systems?.filter { !DGAUtils.isIgnoredSystem(it.cs_no) }?.filter { it.test_status != null && it.test_limit != 0 && it.in_service }
                ?.map {
                    DropdownItemProtocol(
                        DGAUtils.getDropdownLabel(it),
                        it
                    )
                }
            view!!.findViewById<Dropdown>(R.id.dropdownSystem).setItemList(systems)
            // The listener is attached before the first system is selected below, so that
            // selection fires it.
            view!!.findViewById<Dropdown>(R.id.dropdownSystem).setOnItemSelectionListener(object : Dropdown.ItemSelectionListener {
                override fun itemSelected(data: Any?) {
                    selectedItem = data as SystemModel

                    // The maximum comes from the hour limit. For example, switching to a 1-hour
                    // system with 180 minutes chosen sets the maximum to 60, lowers durationMins
                    // to 60 and resets the control.
                    view!!.findViewById<DurationControl>(R.id.durationControl).setMaxDuration(selectedItem!!.test_limit * 60)
                    if (durationMins > view!!.findViewById<DurationControl>(R.id.durationControl).getMaxDuration()) {
                        durationMins = view!!.findViewById<DurationControl>(R.id.durationControl).getMaxDuration()
                        view!!.findViewById<DurationControl>(R.id.durationControl).setMinutes(durationMins)
                    }
                    view!!.findViewById<DurationControl>(R.id.durationControl).updateUI()

                    // Reset the zone list for the newly selected system
                    checkableZones.clear()
                    // This entry has no data, which is how buildZonesList and getCurrentSystemMap
                    // tell it apart from real zones.
                    checkableZones.add(DGACheckableItem("All Zones", false))

                    val items =
                        selectedItem?.zones?.map { DGACheckableItem(it.label, false, it) }
                            ?.toMutableList()
                    // The !! throws if the selected system has null zones.
                    checkableZones.addAll(items!!)
                    buildZonesList(checkableZones)
                }
            })

            // systems is null when the account detail has no systems list, and the !! then throws.
            if (systems?.isNotEmpty()!!) {
                view!!.findViewById<Dropdown>(R.id.dropdownSystem).setSelectedItem(0)
            }
        }
    }

    /**
     * Clears and rebuilds every checkbox from checkableZones, so the views always mirror that
     * state after a change touching several boxes.
     */
    private fun buildZonesList(zones: List<DGACheckableItem>) {
        view!!.findViewById<LinearLayout>(R.id.containerZones).removeAllViews()
        for (zone in zones) {
            if (zone.data == null) // Means it's the "Select All" checkbox...
                view!!.findViewById<LinearLayout>(R.id.containerZones).addView(buildZoneCheckboxView(null, zone.label, zone.isChecked, true))
            else
                view!!.findViewById<LinearLayout>(R.id.containerZones).addView(buildZoneCheckboxView(zone.data, (zone.data as ZoneModel).label, zone.isChecked))
        }
    }

    /**
     * zoneData identifies the matching entry in checkableZones by equality, and isSelectAll marks
     * the "All Zones" row.
     */
    private fun buildZoneCheckboxView(zoneData: Any?, zoneName: String?, setChecked: Boolean = false, isSelectAll: Boolean = false): View {
        val inflater = this.activity!!.layoutInflater

        // Inflated without a parent; the container supplies layout params when the view is added.
        var cell = inflater.inflate(R.layout.item_zone_checkbox, null)

        val label = cell!!.findViewById<EMTextView>(R.id.txtZoneLabel)
        val cbZone = cell!!.findViewById<CheckBox>(R.id.cbZone)
        // Set before the listener is attached, so the initial state does not trigger it.
        cbZone.isChecked = setChecked

        cbZone.setOnCheckedChangeListener(object : CompoundButton.OnCheckedChangeListener {
            override fun onCheckedChanged(button: CompoundButton?, isChecked: Boolean) {
                if (!isSelectAll) { // Without the "!isSelectAll", you may think "all" (possibly less the "Select All" checkbox) is ready to be checked, when in reality you're just toggling one (which could be the only one, anyway)
                    // Finds this zone's entry by its data and records the new state.
                    var found = checkableZones.firstOrNull { it.data == zoneData }
                    found?.isChecked  = isChecked

                    if(isChecked) {
                        val checkedZones = checkableZones.filter { it.label != "All Zones" && it.isChecked }
                        // When the last unchecked zone gets checked, "All Zones" is checked too.
                        // For example, with 3 zones, checking the third makes 3 equal 4 - 1, and
                        // the list is rebuilt.
                        if (checkedZones.size == (checkableZones.size - 1)) {
                            var found = checkableZones.firstOrNull {
                                it.label ==  "All Zones"
                            }
                            found?.isChecked = true
                            buildZonesList(checkableZones)
                            return
                        }
                    }

                    if(!isChecked) {
                        var found = checkableZones.firstOrNull { it.label == "All Zones"}
                        // Unchecking any zone while "All Zones" is checked clears it; the !!
                        // assumes the "All Zones" entry exists, which it does after any selection.
                        if (found?.isChecked!!) {
                            checkableZones.firstOrNull {it.label == "All Zones"}?.isChecked = false
                            buildZonesList(checkableZones)
                            return
                        }
                    }
                }
                else {
                    // The "All Zones" row sets every entry, itself included, to its own state,
                    // then redraws.
                    for (item in checkableZones) {
                        item.isChecked = isChecked
                    }
                    buildZonesList(checkableZones)
                }
            }
        })

        label.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                // Tapping the label toggles the box, which runs the same change listener as a
                // direct tap.
                cbZone.isChecked = !cbZone.isChecked
            }
        })

        label.text = zoneName
        return cell
    }

    /**
     * The toolbar has one Cancel text button that logs the cancel, pops this fragment and restores
     * the parent's toolbar.
     */
    override fun setupActionBar() {

        delegate?.setupToolbar(TBOptions(
            listOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1, object : Callback {
                override fun callback(data: Any?) {
                    DGAUtils.logMixpanelEventForLocation(activity, "Place Test (2 of 3): Cancel")
                    activity!!.supportFragmentManager.popBackStack()
                    parentFragmentDelegate?.setupActionBar()
                }
            } )),
            listOf(),
            TBTitleOptions(R.color.white, R.color.colorPrimary, "Place Test")
        ))
    }
}
