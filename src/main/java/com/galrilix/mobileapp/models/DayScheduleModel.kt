/*
 * Describes one day's opening hours as HHMM integers, with an optional second open/close pair and
 * flags for disabled or user-modified days. Each getter turns its HHMM value into a Date on the
 * same day by stripping the time from date and adding the seconds from getTimeInterval. The no-arg
 * constructor leaves date unset, so it must be assigned before copy or any getter runs, or Kotlin
 * throws UninitializedPropertyAccessException.
 */
package com.galrilix.mobileapp.models

import com.galrilix.mobileapp.comms.addingTimeInterval
import com.galrilix.mobileapp.models.enums.ScheduleType
import com.fenlavo.emoba.utils.EMDateUtils

import java.util.Date

class DayScheduleModel {
    lateinit var date: Date
    var openTime: Int?
    var closeTime: Int?
    var secondOpenTime: Int?
    var secondCloseTime: Int?
    var type: ScheduleType? = ScheduleType.regular

    /**
     * Checks if the current date belongs to disabled dates
     */
    var isDisabled: Boolean = false
    /**
     * Checks if the current date is modified by user
     */
    var modified: Boolean = false

    constructor() {
        openTime = null
        closeTime = null
        secondOpenTime = null
        secondCloseTime = null
    }

    /**
     * The secondary constructors chain down to the six-argument one, which calls the no-arg
     * constructor first, so unspecified times stay null and type defaults to regular.
     */
    constructor(date: Date, openTime: Int?, closeTime: Int?) : this(date, openTime, closeTime, ScheduleType.regular) {

    }

    constructor(date: Date, openTime: Int?, closeTime: Int?, type: ScheduleType) : this(date, openTime, closeTime, null, null, type) {

    }

    constructor(date: Date, openTime: Int?, closeTime: Int?, secondOpenTime: Int?, secondCloseTime: Int?, type: ScheduleType) : this() {
        this.date = date
        this.openTime = openTime
        this.closeTime = closeTime
        this.secondOpenTime = secondOpenTime
        this.secondCloseTime = secondCloseTime
        this.type = type
    }

    fun copy(): Any {
        // Carries modified over but not isDisabled, and throws if type has been set to null.
        val copy = DayScheduleModel(date, openTime, closeTime, secondOpenTime, secondCloseTime, type!!)
        copy.modified = this.modified

        return copy
    }

    // value is an HHMM time; result is seconds since midnight
    fun getTimeInterval(value: Int): Double{
        // Integer division splits hours from minutes, for example 1730 gives 17 * 60 + 30 = 1050
        // minutes, then 63000 seconds.
        return ((value / 100 * 60) + (value % 100)).toDouble() * 60
    }

    fun getOpeningDate(): Date? {
        // Returns null when no opening time is set; the same pattern applies to the other three
        // getters.
        openTime?.let {
            val startDate = EMDateUtils.removeTimeFromDate(date)

            return addingTimeInterval(startDate, getTimeInterval(it).toInt())
        }
        return null
    }
    fun getClosingDate(): Date? {
        closeTime?.let{
            val startDate = EMDateUtils.removeTimeFromDate(date)

            return addingTimeInterval(startDate, getTimeInterval(it).toInt())
        }
        return null
    }
    fun getSecondOpeningDate(): Date? {
        secondOpenTime?.let {
            val startDate = EMDateUtils.removeTimeFromDate(date)

            return addingTimeInterval(startDate, getTimeInterval(it).toInt())
        }
        return null
    }
    fun getSecondClosingDate(): Date? {
        secondCloseTime?.let{
            val startDate = EMDateUtils.removeTimeFromDate(date)

            return addingTimeInterval(startDate, getTimeInterval(it).toInt())
        }
        return null
    }
}
