/*
 * Groups service type strings with before and cs_no strings, all mutable.
 */
package com.galrilix.mobileapp.models.req

class EventHistoryReq(var service_types: List<String>, var before: String, var cs_no: String)
