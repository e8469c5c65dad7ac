/*
 * Carries one event record for a site: account, system, zone, event, user, match and service
 * identifiers, plus the event date as a string. It has no logic of its own.
 */
package com.galrilix.mobileapp.models

class RecentHistoryModel(var cs_no: String, var site_name: String,
                         var event_date: String, var system_no: Int, var zone_id: String,
                         var full_clear_flag: String, var test_seqno: Int, var event_id: String,
                         var event_descr: String, var user_name: String, var match: String,
                         var phone: String, var zone_comment: String, var additional_info: String,
                         var servtype_id: String, var procopt_id: String){
}
