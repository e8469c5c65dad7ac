/*
 * Holds the whole schedule: hours nested under two string keys down to an open and close pair, the
 * instructions, and holidays, which defaults to an empty string.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class ScheduleModel(@SerializedName("hours") var hours : Map<String, Map<String, ScheduleHourModel>>,
                    @SerializedName("instructions") var instructions : ScheduleInstructionsModel,
                    @SerializedName("holidays") var holidays: String = ""
) {
}
