/*
 * Lets the user extend today's scheduled closing of one selected system by a chosen number of
 * minutes. onViewCreated finds today's entry in the system's schedule, fills the labels, and wires
 * up the duration control and the submit button. updateEndDuration keeps durationMins in step with
 * the control and pulls back any extension that would pass midnight. The button repeats that
 * check, then sends csNumber, vcode and durationMins to the data service. On success the screen
 * pops itself and refreshes its parent.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.schedule

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGAAppState
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.comms.addingTimeInterval
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.DayScheduleModel
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.cells.AccountSystemScheduleModel
import com.galrilix.mobileapp.models.res.ExtendClosingRes
import com.galrilix.mobileapp.widgets.controls.DurationControl
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool
import java.util.Calendar
import java.util.Date
import kotlinx.android.synthetic.main.fragment_schedule_extend_closing.*
import org.json.JSONObject

class AccountScheduleExtendClosing: DGABaseAccountDetailFragment() {

    /**
     * Read only when the request is sent, so it must be assigned before the button is pressed;
     * otherwise Kotlin throws UninitializedPropertyAccessException.
     */
    lateinit var vcode: String
    /**
     * Must be set before the view is created. When it is null the schedule loop sees an empty
     * list, so targetDay stays null and the button is disabled.
     */
    var system: AccountSystemScheduleModel? = null
    var systems = listOf<AccountSystemModel>()
    /**
     * Stays null when no schedule entry falls on today.
     */
    var targetDay: DayScheduleModel? = null
    /**
     * Starts at 30 and is pushed into the control once the view is built; after that it mirrors
     * the control through updateEndDuration.
     */
    var durationMins = 30

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_schedule_extend_closing, container, false)
    }

    override fun onResume() {
        super.onResume()
        // Rebuilds the toolbar each time this screen returns to the front.
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        DGAUtils.logMixpanelEventForLocation(activity, "Extend Closing (2 of 4)")

        // Only show the closing that is today.
        var today = DGADateUtils.SimpleDateFormatter.get().getString(Date())
        for(day in system?.schedule ?: listOf()) {
            // Both dates pass through the same formatter, so they match when their formatted
            // strings are equal; break keeps the first match.
            if (DGADateUtils.SimpleDateFormatter.get().getString(day.date) == today) {
                targetDay = day
                break
            }
        }

        // The !! throws if no account detail is loaded in the app state.
        systems = DGAAppState.accountDetail?.getSystemsList()!!

        this.system?.let {
            txtSystemLabel.text = "SYS# ${it.csNumber}"
            // Falls back to "Intrusion System" when the description is null.
            txtSystemName.text = it.systemDescription ?: "Intrusion System"
        }

        // Check if there is a schedule for the selected system
        if (targetDay == null || system?.schedule?.size!! <= 0) {
            DGAUtils.showModal(activity!!, "Warning!", "The selected system has no schedule to extend a closing for, please re-select the correct system and try again.")

            // Disabling the button is what stops a submit when there is no schedule to extend.
            btnExtendClosing.isEnabled = false
        }

        // targetDay is today's entry when one matched, and null otherwise.
        targetDay?.let {
            val openingDate = it.getOpeningDate()
            val closingDate = it.getClosingDate()

            // Both times are needed for the label; if either is missing, the label keeps its
            // layout text and no end time is computed here.
            if (openingDate != null && closingDate != null) {
                txtOpenCloseTime.text = "Open ${DGADateUtils.getDisplayTime(openingDate!!, false)}" + ", Close ${DGADateUtils.getDisplayTime(closingDate!!, false)}"

                updateEndDuration()
            }
        } ?: run {
            txtOpenCloseTime.text = "No Open/Close Scheduled."

            // No closing to extend
            durationControl.setTitle("Cannot extend closing")
        }

        durationControl.setMinutes(durationMins)
        // Every change in the control reruns updateEndDuration, so the title and durationMins
        // follow the control.
        durationControl.setOnTimeUpdateListener(object: DurationControl.OnTimeUpdateListener {

            override fun timeUpdated(minutes: Int) {
                updateEndDuration()
            }
        })

        btnExtendClosing.setOnClickListener {
            // Check midnight
            targetDay?.getClosingDate()?.let {
                val extendedTime = it.addingTimeInterval(durationMins * 60)
                val calendar = Calendar.getInstance()
                calendar.time = extendedTime
                val closing = Calendar.getInstance()
                closing.time = it

                // Same rule as in updateEndDuration, checked again at submit. Any result on a
                // later day than the closing is rejected: 23:30 plus 45 gives 00:15 and fails, as
                // does 23:30 plus 60.
                if (calendar.get(Calendar.DAY_OF_YEAR) != closing.get(Calendar.DAY_OF_YEAR)) {
                    DGAUtils.showModal(activity!!, "Error", "Close cannot be extended past midnight.")
                    return@setOnClickListener
                }
            }

            // Each of the two service callbacks below ends this animation.
            btnExtendClosing.animateLoginDots()

            // Call Extend Closing
            val extraData = JSONObject()
            extraData.put("minutes", durationMins)
            // The !! throws if no system was set.
            extraData.put("system_id", system?.csNumber!!)
            DGAUtils.logMixpanelEventForLocation(activity, "Extend Closing (3 of 4): Submit", extraData)

            // The first Callback runs on success and the second on failure.
            DGADataService.get(activity!!).extendClosing(system?.csNumber!!, vcode, durationMins, Callback {
                btnExtendClosing.endLoginAnimation()

                DGAUtils.logMixpanelEventForLocation(activity, "Extend Closing (4 of 4): Success")

                DGAUtils.showModal(activity!!, "Verification Success", "Schedule extended", Callback {
                    // The toast is queued for the parent with an empty text and a checkmark icon.
                    setPendingToastForParent(ToastModel("", duration = -1, iconResStream = R.drawable.checkmark))

                    // Force pop
                    activity!!.supportFragmentManager.popBackStack()

                    // Force fragment refresh
                    parentFragmentDelegate?.setupActionBar()
                    (parentFragmentDelegate as DGABaseAccountDetailFragment).onRefresh(Callback {})
                })
            }, Callback {
                btnExtendClosing.endLoginAnimation()

                // The service answers a refusal (ExtendClosingRes), its text, or a Throwable.
                DGAUtils.showModal(activity!!, "Error", it as? String ?: (it as? ExtendClosingRes)?.error ?: "Error extending closing")

                DGAUtils.logMixpanelEventForLocation(activity, "Extend Closing (4 of 4): Failure")
            })
        }
    }

    /**
     * Adds the control's minutes to the closing time. If the result lands on a different day of
     * the year, it steps the control back one 30-minute step and warns. Example: a 22:45 closing
     * plus 90 gives 00:15, so the control drops to 60, which gives 23:45.
     */
    private fun updateEndDuration() {
        targetDay?.getClosingDate()?.let {
            durationMins = durationControl.getMinutes()
            val extendedTime = it.addingTimeInterval(durationMins * 60)

            // Check for midnight
            // Extended times on a later day than the closing count as past midnight
            val calendar = Calendar.getInstance()
            calendar.time = extendedTime
            val closing = Calendar.getInstance()
            closing.time = it

            if (calendar.get(Calendar.DAY_OF_YEAR) != closing.get(Calendar.DAY_OF_YEAR)) {
                // Step back by 30 minutes
                durationControl.setMinutes(durationControl.getMinutes() - 30)
                // Re-read from the control so the value sent on submit matches what is shown.
                durationMins = durationControl.getMinutes()
                DGAUtils.showModal(activity!!, "Error", "Close cannot be extended past midnight.")
            } else {
                durationControl.setTitle(
                    "Extend closing to ${DGADateUtils.SimpleTimeFormatter.get().getString(extendedTime!!)}")
            }
        } ?: run {
                // Reached when there is no target day or it has no closing date.
                durationControl.setTitle("No Closing To Extend")
        }
    }

    override fun setupActionBar() {
        // Cancel pops this screen and resets only the parent's toolbar; unlike the success path,
        // it does not refresh the parent's data.
        delegate?.setupToolbar(TBOptions(listOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1, Callback {
            DGAUtils.logMixpanelEventForLocation(activity, "Extend Closing (3 of 4): Cancel")

            // Force pop
            activity!!.supportFragmentManager.popBackStack()

            // Force fragment refresh
            parentFragmentDelegate?.setupActionBar()
        })), listOf(), TBTitleOptions(R.color.white, R.color.colorPrimary, "Extend Closing")))
    }
}
