/*
 * One date string with nullable open and close times held as integers.
 */
package com.galrilix.mobileapp.models.req

class EditScheduleModelReq(var schedule_date: String, var open_time: Int?, var close_time: Int?)
