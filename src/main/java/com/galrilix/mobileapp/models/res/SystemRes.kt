/*
 * Holds one system record as read from JSON by Gson, whose snake_case keys are mapped to
 * properties by the annotations, and turns it into an AccountSystemModel. systemsFromMap walks a
 * map of such records and hands each entry's key to toAccountSystemModel. That method parses the
 * two date strings through DGADateUtils and resolves the status abbreviation to an
 * OpenCloseStatus.
 */
package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.comms.DGADateUtils
import com.galrilix.mobileapp.models.ScheduleItemModel
import com.galrilix.mobileapp.models.TestStatusModel
import com.galrilix.mobileapp.models.cells.AccountSystemModel
import com.galrilix.mobileapp.models.enums.OpenCloseStatus
import com.google.gson.annotations.SerializedName

class SystemRes(@SerializedName(value = "cs_no") var csNo: String,
                @SerializedName(value = "descr") var descr: String,
                @SerializedName(value = "oos_start_date") var oosStartDate: String,
                @SerializedName(value = "in_service") var inService: Boolean,
                @SerializedName(value = "event_date") var eventDate: String,
                @SerializedName(value = "test_status") var testStatus: List<TestStatusModel>,
                @SerializedName(value = "user_name") var userName: String,
                @SerializedName(value = "open_close_status") var openCloseStatus: String,
                @SerializedName(value = "schedule") var schedule: Map<String, ScheduleItemModel>,
                @SerializedName(value = "extend_limit") var extend_limit: Int,
                @SerializedName(value = "test_limit") var test_limit: Int,
                @SerializedName(value = "show_warnings") var show_warnings: Boolean) {

    companion object {
        /**
         * Returns one model per map entry, in the map's own iteration order, with the entry's key
         * passed through as the model's first argument; an empty map gives an empty list.
         */
        fun systemsFromMap(map: Map<String, SystemRes>): List<AccountSystemModel> {
            val arrayListOfSystems: ArrayList<AccountSystemModel> = ArrayList()

            for ((key, value) in map) {
                arrayListOfSystems.add(value.toAccountSystemModel(key))
            }

            return arrayListOfSystems
        }
    }

    /**
     * If getTypeFromAbbreviation returns null for the stored status, the !! makes this throw a
     * NullPointerException instead of producing a model.
     */
    fun toAccountSystemModel(key: String) : AccountSystemModel {
        return AccountSystemModel(
                key,
                csNo,
                null,
                descr,
                inService,
                DGADateUtils.dateFromString(oosStartDate),
                DGADateUtils.dateFromString(eventDate),
                userName,
                testStatus,
                schedule,
                OpenCloseStatus.getTypeFromAbbreviation(openCloseStatus)!!,
                ArrayList(),
                extend_limit,
                test_limit,
                show_warnings
        )
    }

    /**
     * Gson can leave this field null despite its non-null type when the key is missing from the
     * JSON, so the check returns unknown in that case; otherwise this does the same lookup as
     * toAccountSystemModel, with the same !! throw.
     */
    fun getSafeOpenCloseStatus(): OpenCloseStatus {
        if (openCloseStatus == null) {
            return OpenCloseStatus.unknown
        }

        return OpenCloseStatus.getTypeFromAbbreviation(openCloseStatus)!!
    }
}
