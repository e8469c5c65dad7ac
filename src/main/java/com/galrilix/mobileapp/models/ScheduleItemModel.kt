/*
 * Bundles a schedule type with its main open and close times and an optional second set, which is
 * null when absent.
 */
package com.galrilix.mobileapp.models

class ScheduleItemModel(var schedule_times: ScheduleOpenCloseModel,
                        var additional_schedule_times : ScheduleOpenCloseModel? ,
                        var schedule_type: String) {
}
