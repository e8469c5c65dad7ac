/*
 * Pairs a day-keyed schedule map with an additional-schedule flag.
 */
package com.galrilix.mobileapp.models

import java.util.HashMap

class CurrentScheduleModel(var additional_schedule: Boolean, var schedule: HashMap<String, ScheduleItemModel>)
