package com.galrilix.mobileapp.models.res

import com.google.gson.annotations.SerializedName

/**
 * Only the count of temporary schedules created is read back.
 */
@Suppress("unused")
class EditScheduleRes(@SerializedName("temporary_schedules_created") var schedulesCreated: Int)
