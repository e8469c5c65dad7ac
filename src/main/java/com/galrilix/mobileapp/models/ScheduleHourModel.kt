/*
 * Pairs one open time with one close time, each as an Int.
 */
package com.galrilix.mobileapp.models

import com.google.gson.annotations.SerializedName

class ScheduleHourModel (@SerializedName("open_time") var open_time: Int ,@SerializedName("close_time") var close_time: Int)
