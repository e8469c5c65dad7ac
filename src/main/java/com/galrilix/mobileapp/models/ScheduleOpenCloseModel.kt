/*
 * Open and close times as nullable Ints, so either side may be absent.
 */
package com.galrilix.mobileapp.models

class ScheduleOpenCloseModel( var open_time: Int?,var close_time : Int?) {
}
