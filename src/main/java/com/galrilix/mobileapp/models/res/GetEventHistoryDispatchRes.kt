package com.galrilix.mobileapp.models.res

import com.galrilix.mobileapp.models.cells.DispatchEventHistoryModel

/**
 * Dispatch events are read from the alarm_history key, not event_history.
 */
@Suppress("unused")
class GetEventHistoryDispatchRes(var alarm_history: List<DispatchEventHistoryModel>)
{

}
