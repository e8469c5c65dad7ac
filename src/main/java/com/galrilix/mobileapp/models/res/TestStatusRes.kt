/*
 * Plain holder for one test-status record with snake_case property names. Dates, times and zone
 * state stay raw strings, and nothing here parses or validates them.
 */
package com.galrilix.mobileapp.models.res

class TestStatusRes(var cs_no: String,
                    var system_no:  String,
                    var seqno: String,
                    var effective_date: String,
                    var expire_date: String,
                    var site_time: String,
                    var service_types: List<String>,
                    var zonestate_list: String,
                    var zones: List<String>,
                    var num_extended: Int) {
}
