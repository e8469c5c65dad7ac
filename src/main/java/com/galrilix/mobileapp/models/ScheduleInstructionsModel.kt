/*
 * Holds the early and late windows around opening and closing, as Ints. It also holds a string id
 * for a missed opening and another for a missed closing, each read from its named JSON key.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class ScheduleInstructionsModel (@SerializedName("early_open_window") var early_open_window: Int,
                                 @SerializedName("late_open_window") var late_open_window: Int,
                                 @SerializedName("early_close_window") var early_close_window: Int,
                                 @SerializedName("late_close_window") var late_close_window: Int,
                                 @SerializedName("fail_to_open_gldisp_id") var fail_to_open_gldisp_id: String,
                                 @SerializedName("fail_to_close_gldisp_id")var fail_to_close_gldisp_id: String
)
