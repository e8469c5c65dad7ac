/*
 * Wraps a mutable list of per-date schedule edits as temporary_schedule.
 */
package com.galrilix.mobileapp.models.req

class EditScheduleListReq(var temporary_schedule: List<EditScheduleModelReq>)
