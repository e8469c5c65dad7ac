/*
 * Keeps a live, editable list of daily schedules, a snapshot of it taken at construction for
 * reset, and a display list rebuilt from the live list. Edits through updateItemWithTime change
 * the live list. getScheduleDisplayModels then copies it into the display list and sets disabled
 * flags. validateSchedule, hasChanges and getScheduleRequestModels read only the display list, so
 * they see edits only after the display list has been rebuilt. Validation requires open and close
 * times to alternate across the days, with empty days allowed anywhere.
 */
package com.galrilix.mobileapp.fragments.accounts.detail.schedule

import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.DayScheduleModel
import com.galrilix.mobileapp.models.req.EditScheduleModelReq
import java.util.Date

class AccountSystemScheduleProvider(val schedule: MutableList<DayScheduleModel>) {
    /**
     * Filled once in init from copies of the constructor list, and read only by
     * resetSystemSchedule, so a reset returns to the values the provider started with.
     */
    private var storedSchedule = mutableListOf<DayScheduleModel>()
    private val displayModels = mutableListOf<DayScheduleModel>()

    /**
     * Starts valid with an empty message; validateSchedule sets isValid false and a user-facing
     * message at the first rule an entry breaks.
     */
    class ValResult(var isValid: Boolean, var message: String)

    init {
        storedSchedule.clear()
        storedSchedule.addAll(schedule.map { it.copy() as DayScheduleModel })
    }

    fun resetSystemSchedule() {
        schedule.clear()
        // Builds new entries from the snapshot instead of reusing the snapshot objects, so later
        // edits to the live list cannot alter the snapshot; the !! throws if a stored entry has a
        // null type.
        storedSchedule.forEach {
            schedule.add(DayScheduleModel(it.date, it.openTime, it.closeTime, it.secondOpenTime, it.secondCloseTime, it.type!!))
        }
    }

    fun getScheduleDisplayModels(): List<DayScheduleModel> {
        // The list is cleared and refilled on every call, so the display list always holds fresh
        // copies of the live schedule, in the same order.
        displayModels.clear()
        val _models = schedule.map { it.copy() as DayScheduleModel }

        // Reduces to not openingSeen: in the forward pass a day is disabled until some day up to
        // and including it has an opening date.
        val isDisabledForward = { openingSeen: Boolean, closingSeen: Boolean ->
            (!openingSeen && !closingSeen ) ||
                    (!openingSeen && closingSeen)

        }
        // Reduces to not closingSeen: in the backward pass a day is disabled until some day from
        // the end back to it has a closing date.
        val isDisabledReverse = { openingSeen: Boolean, closingSeen: Boolean ->
            (!openingSeen && !closingSeen) ||
                    (openingSeen && !closingSeen)
        }

        var closeOnlyDaySeen = false
        var openOnlyDaySeen = false
        //iterate items
        for (item in _models) {

            // Once set, each flag stays true; each one only decides whether its pass below runs at
            // all.
            closeOnlyDaySeen = if (closeOnlyDaySeen) true else item.openTime == null && item.closeTime != null
            openOnlyDaySeen = if (openOnlyDaySeen) true else item.openTime != null && item.closeTime == null
            displayModels.add(item)
        }


        //set disabled state
        if(closeOnlyDaySeen){
            //check first set (forward)
            var openingSeen = false
            var closingSeen = false

            // Runs from the first day and stops at the first close-only day, so later days keep
            // their copied disabled state. For example, an empty day followed by a close-only day,
            // with neither reporting an opening date, leaves both disabled.
            a@for (item in _models) {
                if (item.getOpeningDate() != null)
                    openingSeen = true
                if (item.getClosingDate() != null)
                    closingSeen = true
                item.isDisabled = isDisabledForward(openingSeen, closingSeen)
                if (item.openTime == null && item.closeTime != null) {
                    //first close-only item processed
                    break@a
                }
            }
        }

        if(openOnlyDaySeen){
            //process reversed set (backward)
            var openingSeen2 = false
            var closingSeen2 = false
            b@for (item in _models.reversed()) {
                if (item.getOpeningDate() != null)
                    openingSeen2 = true
                if (item.getClosingDate() != null)
                    closingSeen2 = true
                // Finds where this reversed entry sits in the display list, so the disabled flag
                // is set on the object that is returned.
                val index = displayModels.indexOf(item)
                if(index != -1)
                    displayModels[index].isDisabled = isDisabledReverse(openingSeen2, closingSeen2)
                // Stops at the last open-only day; earlier days are not touched by the backward
                // pass.
                if (item.openTime != null && item.closeTime == null)
                    break@b
            }
        }

        return displayModels
    }

    /*
        Get the models for submission after editing.
     */
    fun getScheduleRequestModels(): List<EditScheduleModelReq> {
        //get modified items for submission
        return displayModels.asSequence().filter{ it.modified }.map {
            // Only days flagged modified are sent; each becomes its formatted date plus its open
            // and close times, and nulls pass through unchanged.
            EditScheduleModelReq(DGADateUtils.ScheduleDateFormatter.get().getString(it.date),
                it.openTime, it.closeTime)
        }.toMutableList()

    }

    fun validateSchedule(): ValResult {
        val result = ValResult(true, "")
        val _models = displayModels
        // True while no open day is waiting for its close; false between an open-only day and the
        // close-only day that ends it.
        var isYieldingSection = true
        // a close-only item is accepted once at the start and after each closed section
        var closeAllowed = true
        for (item in _models) {

            // Open must be strictly earlier than close on a day that has both.
            if (item.openTime != null && item.closeTime != null) {
                if (item.openTime!! >= item.closeTime!!) {
                    result.isValid = false
                    result.message = "Close time must follow the Open time."
                    break
                } else if (item.openTime!! == item.closeTime!!) {
                    result.isValid = false
                    result.message = "Close time must follow the Open time."
                    break
                }
            }

            if (isYieldingSection) {
                // A day with both times, or a close-only day while a close is still allowed, is
                // accepted and stops further closes. For example, [both, close-only] fails at the
                // second day, while [close-only, open-only, empty, close-only] passes.
                if ((item.openTime != null && item.closeTime != null) ||
                    (item.closeTime != null && closeAllowed)
                ) {
                    closeAllowed = false
                    continue
                } else if (item.closeTime != null && !closeAllowed) {
                    //error closed definition not valid here
                    result.isValid = false
                    result.message =
                        "Schedules must be continuous. \n\nAn Open time must be followed by a Close time before another Open time may be entered. \n\nEmpty days and multi-day schedules are valid."
                    break
                } else if (item.openTime != null) {
                    //new valid section started - yielding set
                    isYieldingSection = false
                    continue
                } else if (item.openTime == null && item.closeTime == null) {
                    //null (empty days are valid)
                    continue
                }
            }

            // Inside an open section only empty days, or a close-only day that ends the section,
            // are allowed; any other open time fails.
            if (!isYieldingSection) {
                //only closed definitions allowed until slot is yielded
                if (item.openTime != null && item.closeTime != null) {
                    result.isValid = false
                    result.message =
                        "Schedules must be continuous. \n\nAn Open time must be followed by a Close time before another Open time may be entered. \n\nEmpty days and multi-day schedules are valid."
                    break
                } else if (item.openTime != null) {
                    result.isValid = false
                    result.message =
                        "Schedules must be continuous. \n\nAn Open time must be followed by a Close time before another Open time may be entered. \n\nEmpty days and multi-day schedules are valid."
                    break
                } else if (item.openTime == null && item.closeTime == null) {
                    //null valid
                    continue
                } else {
                    //yeilding set
                    isYieldingSection = true
                    // Closing a section allows one more close-only day before the next open.
                    closeAllowed = true
                    continue
                }
            }
        }

        return result
    }

    /**
     * Reflects the display list as last rebuilt, not edits made since.
     */
    fun hasChanges() = displayModels.any{it.modified }

    fun updateItemWithTime(isStart: Boolean, date: Date, time: Int){

        // Matches on exact Date equality; when no day matches, nothing changes and no error is
        // raised.
        var item: DayScheduleModel? = schedule.firstOrNull { it.date == date }
        if(isStart){
            item?.openTime = time
        } else {
            item?.closeTime = time
        }

        // Marks the day as changed even if the new time equals the old one, so it is included in
        // the request models.
        item?.modified = true
    }
}
