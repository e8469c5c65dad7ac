/*
 * Edits the open and close times of one system's schedule, one row per day, and submits the
 * changes. Assigning `system` builds the AccountSystemScheduleProvider that holds the editable
 * schedule, so a system with a non-null schedule must be set before the view is created. After
 * that, every row is redrawn from the provider. A row changes in one of two ways. A time-picker
 * choice is written to the provider and all rows are redrawn. Clear edits the row's item and the
 * provider entry directly. Done checks for changes, validates, sends the changed rows through
 * DGADataService and returns to the parent; Cancel resets the provider and returns.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.schedule

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TimePicker

import com.galrilix.mobileapp.R
import com.galrilix.mobileapp.comms.DGADataService
import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.comms.DGAUtils
import com.galrilix.mobileapp.fragments.base.DGABaseAccountDetailFragment
import com.galrilix.mobileapp.models.DayScheduleModel
import com.galrilix.mobileapp.models.cells.AccountSystemScheduleModel
import com.galrilix.mobileapp.models.req.EditScheduleListReq
import com.galrilix.mobileapp.widgets.toast.ToastModel
import com.fenlavo.emoba.delegates.Callback
import com.fenlavo.emoba.utils.EMDateUtils
import com.fenlavo.emoba.widgets.controls.EMEditText
import com.fenlavo.emoba.widgets.controls.EMTextView
import com.fenlavo.emoba.widgets.modals.EMDialog
import com.fenlavo.emoba.widgets.toolbar.TBOptions
import com.fenlavo.emoba.widgets.toolbar.TBTitleOptions
import com.fenlavo.emoba.widgets.toolbar.TBTool

import java.util.Calendar
import java.util.Date

class AccountScheduleEditFragment : DGABaseAccountDetailFragment() {
    /**
     * Only the `system` setter creates this, so any use before a system with a schedule is
     * assigned throws.
     */
    lateinit var dataProvider: AccountSystemScheduleProvider
    var system: AccountSystemScheduleModel? = null
        set(value) {
            // A null system, or one with a null schedule, leaves any earlier provider in place.
            value?.let { system ->
                system.schedule?.let { schedule ->
                    this.dataProvider = AccountSystemScheduleProvider(schedule)
                }
            }
            field = value
        }

    /**
     * Sent with the edit request in saveSchedule, so it must be set before Done is tapped.
     */
    lateinit var vcode:String
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_schedule_edit, container, false)
    }

    override fun onResume() {
        super.onResume()
        // The toolbar is shared with the parent fragment, so this fragment sets its own buttons on
        // every resume.
        setupActionBar()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        DGAUtils.logMixpanelEventForLocation(activity, "Edit Schedule (2 of 4)")

        view.findViewById<EMTextView>(R.id.btnResetAll).visibility = View.GONE
        // Resets the provider to its starting schedule and redraws the rows.
        view.findViewById<EMTextView>(R.id.btnResetAll).setOnClickListener {
            dataProvider.resetSystemSchedule()
            showSystemSchedule()
        }


        // The header falls back to "Intrusion System" when the description is null.
        system?.let { system ->
            view.findViewById<EMTextView>(R.id.txtSystemLabel)?.text = "SYS# ${system.csNumber}"
            view.findViewById<EMTextView>(R.id.txtSystemName)?.text = system.systemDescription ?: "Intrusion System"
        }

        showSystemSchedule()
    }

    /**
     * Empties the container and inflates one row per display model. The picker and failed
     * validation call it again so that rows and validation labels match the provider.
     */
    private fun showSystemSchedule() {
        val scheduleItems = dataProvider.getScheduleDisplayModels()
        view?.findViewById<LinearLayout>(R.id.containerSchedule)?.removeAllViews()
        scheduleItems.forEach { scheduleItem ->
            val itemView = createEditScheduleView(scheduleItem)
            view?.findViewById<LinearLayout>(R.id.containerSchedule)?.addView(itemView)
        }
    }



    /**
     * A null model gives a row with no text and no listeners.
     */
    private fun createEditScheduleView(model: DayScheduleModel?): View {
        val inflater = activity!!.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        val itemView = inflater.inflate(R.layout.item_schedule_edit, null, false)
        val txtDate = itemView.findViewById(R.id.txtDate) as EMTextView
        val txtWeekday = itemView.findViewById(R.id.txtWeekday) as EMTextView
        val txtOpeningTime = itemView.findViewById(R.id.etStartTime) as EMEditText
        val txtClosingTime = itemView.findViewById(R.id.etEndTime) as EMEditText
        val btnClear = itemView.findViewById(R.id.btnClear) as EMTextView
        val txtScheduleValidation = itemView.findViewById<EMTextView>(R.id.txtScheduleValidation)

        model?.let { item ->
            txtDate.text = DGADateUtils.LocalMonthDayFormatter.get().getString(item.date)
            txtWeekday.text = DGADateUtils.LocalDayOfWeekFormatter.get().getString(item.date)

            if(item.isDisabled){
                txtOpeningTime.isEnabled = false
                txtClosingTime.isEnabled = false
            }

            var openDate: Date? = null
            var closeDate: Date? = null

            // A time that has already passed cannot be edited; only future times stay tappable.
            item.getOpeningDate()?.let {date ->
                if (date.before(Date())){
                    txtOpeningTime.isEnabled = false
                }
                openDate = date
                txtOpeningTime.setText(DGADateUtils.getDisplayTime(date, false))
            }


            item.getClosingDate()?.let {date ->
                if (date.before(Date())){
                    txtClosingTime.isEnabled = false
                }
                closeDate = date
                txtClosingTime.setText(DGADateUtils.getDisplayTime(date, false))
            }

            // The validation label shows only when both times exist and opening is equal to or
            // later than closing, e.g. open 18:00 and close 09:00.
            val isScheduleValidationVisible = if (openDate != null && closeDate != null) {
                openDate == closeDate || openDate!! > closeDate!!
            } else {
                false
            }

            txtScheduleValidation.visibility = if(isScheduleValidationVisible) View.VISIBLE else View.GONE
            // With both fields empty there is nothing to validate, so the label stays hidden.
            if(txtOpeningTime.`val`() == "" && txtClosingTime.`val`() == ""){
                txtScheduleValidation.visibility = View.GONE
            }

            txtOpeningTime.setOnClickListener(getOnClickListener(txtOpeningTime, item, true))
            txtClosingTime.setOnClickListener(getOnClickListener(txtClosingTime, item, false))
            //clear the open and close times that are still in the future
            btnClear.setOnClickListener {
                // Looks up the provider's entry for the same date; if none matches, only the row's
                // item and fields change. Clear does not redraw the row.
                val originalItem = dataProvider.schedule.firstOrNull { it.date == item.date }

                // Only times still in the future are cleared; each one cleared marks the day
                // modified.
                item.getClosingDate()?.let {
                    if(it.after(Date())) {
                        originalItem?.modified = true
                        item.modified = true
                        txtClosingTime.setText("")
                        item.closeTime = null
                        originalItem?.closeTime = null
                    }
                }

                item.getOpeningDate()?.let {
                    if(it.after(Date())) {
                        originalItem?.modified = true
                        item.modified = true
                        txtOpeningTime.setText("")
                        item.openTime = null
                        originalItem?.openTime = null
                    }
                }
            }
        }

        return itemView
    }

    private fun getOnClickListener(et: EMEditText, item: DayScheduleModel, isOpen: Boolean): View.OnClickListener {
        return View.OnClickListener {
            // Presets the picker from the field text parsed as "h:mma", or from midnight today
            // when the field is empty or unparsable.
            val date = EMDateUtils.dateFromString(et.`val`(), "h:mma") ?: EMDateUtils.getDateNoTime(Date())
            EMDialog.EMDialogBuilder(activity, EMDialog.ModalType.TimePicker)
                .setTitle("Select Time")
                .setPresetDate(date)
                .setCancelBtnText("Cancel")
                .setupOkButton("Done") { picker ->
                    val timePicker = picker as TimePicker
                    val newHour = timePicker.currentHour
                    val newMin = timePicker.currentMinute
                    val newCal = EMDateUtils.getCalendarNoTime()

                    // The picked time as HHMM, e.g. 7:30 gives 730.
                    val itemTime = (newHour*100) + newMin

                    // The interval is treated as seconds: it is divided by 60 for minutes, then
                    // split into hours and minutes. For example, 27000 gives 450 minutes, which is
                    // 7 hours and 30 minutes.
                    val length = item.getTimeInterval(itemTime)/60
                    val newHours = length / 60
                    val newMins = length % 60


                    newCal[Calendar.HOUR_OF_DAY] = newHours.toInt()
                    newCal[Calendar.MINUTE] = newMins.toInt()

                    // This text is short-lived, because showSystemSchedule below rebuilds every
                    // row from the provider.
                    et.setText(DGADateUtils.SimpleTimeFormatter.get().getString(newCal.time))

                    // The provider receives the same HHMM value as itemTime, with isOpen selecting
                    // opening or closing.
                    val newTime = (newHour*100) + newMin
                    dataProvider.updateItemWithTime(isOpen, item.date, newTime)
                    showSystemSchedule()
                }
                .build().show()
        }
    }

    override fun setupActionBar() {
        // Two text buttons: Cancel runs cancelEdits and Done runs validateScheduleEdits.
        delegate?.setupToolbar(
            TBOptions(
                arrayListOf(TBTool(TBOptions.ToolType.TextBtn, "Cancel", -1,
                    Callback {
                        cancelEdits()
                    }
                )),
                arrayListOf(TBTool(TBOptions.ToolType.TextBtn, "Done", -1,
                    Callback {
                        validateScheduleEdits()
                    }
                )),
                TBTitleOptions(R.color.white, R.color.colorPrimary, "Open Close Schedule")
            )
        )
    }

    private fun cancelEdits() {
        DGAUtils.logMixpanelEventForLocation(activity, "Edit Schedule (3 of 4): Cancel")
        // Edits are discarded before the parent refreshes. The cast requires the parent delegate
        // to be an AccountScheduleFragment.
        dataProvider.resetSystemSchedule()
        (parentFragmentDelegate as AccountScheduleFragment).onRefresh(Callback {})
        // After popping, the parent's toolbar is restored because this fragment had replaced it.
        activity!!.supportFragmentManager.popBackStack()
        parentFragmentDelegate?.setupActionBar()
    }

    private fun validateScheduleEdits(){
        // With no changes, the screen closes without validating or sending anything.
        if(!dataProvider.hasChanges()) {
            activity?.supportFragmentManager?.popBackStack()
            parentFragmentDelegate?.setupActionBar()
            return
        }

        val scheduleResult = dataProvider.validateSchedule()
        // On failure the provider's message is shown and the screen stays open; rows are redrawn
        // so their labels reflect the current times.
        if(!scheduleResult.isValid){
            DGAUtils.showModal(activity!!, "Scheduling Validation", scheduleResult.message)
            showSystemSchedule()
        }
        else {
            saveSchedule()
        }
    }

    private fun saveSchedule(){
        val scheduleChanges = dataProvider.getScheduleRequestModels()

        // If the provider reports changes but builds no request models, nothing is sent and the
        // screen stays open.
        if(scheduleChanges.size > 0){
            delegate?.showActivityIndicator()
            DGAUtils.logMixpanelEventForLocation(activity, "Edit Schedule (4 of 4): Submit")
            // The csNumber comes from `system`, so a null system or csNumber throws here. The
            // callbacks are success, failure and an empty third one.
            DGADataService.get(activity!!).editSchedule(system?.csNumber!!, vcode, EditScheduleListReq(scheduleChanges),
                Callback{ res ->
                    delegate?.hideActivityIndicator()
                    // On success the provider is reset and a toast is queued for the parent. The
                    // screen then closes, and the parent's toolbar and data are refreshed.
                    dataProvider.resetSystemSchedule()
                    DGAUtils.logMixpanelEventForLocation(activity, "Edit Schedule (4 of 4): Success")
                    setPendingToastForParent(ToastModel("Schedule Updated", 3, R.drawable.checkmark))
                    activity?.supportFragmentManager?.popBackStack()
                    parentFragmentDelegate?.setupActionBar()
                    (parentFragmentDelegate as DGABaseAccountDetailFragment).onRefresh(Callback {})
                },
                Callback { data ->
                    activity?.let {
                        DGAUtils.logMixpanelEventForLocation(it, "Edit Schedule (4 of 4): Failure")
                        // A String from the service becomes the message, otherwise a generic one
                        // is used; the screen stays open so the user can retry.
                        DGAUtils.showModal(it, "Warning!", data as? String ?: "Error updating schedule")
                    }
                    delegate?.hideActivityIndicator()
                },
                Callback {})
        }
    }
}
