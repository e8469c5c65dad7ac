/*
 * Holds a contact's name parts, numbers and change details, all nullable, so an absent value stays
 * null instead of failing construction. Dates such as change_date and utc_date are kept as plain
 * strings and are not parsed.
 */
package com.galrilix.mobileapp.models.res

class ContactInnerModelRes(var contact_no: Int?,
                           var first_name: String?,
                           var last_name: String?,
                           var change_user: Int?,
                           var change_date: String?,
                           var change_type: String?,
                           var change_no: Int?,
                           var prefix: String?,
                           var suffix: String?,
                           var middle_initial: String?,
                           var emp_no: Int?,
                           var utc_date: String?,
                           var lang_id: String?) {
}
